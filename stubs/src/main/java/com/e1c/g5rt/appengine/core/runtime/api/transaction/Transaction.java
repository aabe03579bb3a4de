// Stand-in for the platform's transaction handle.
package com.e1c.g5rt.appengine.core.runtime.api.transaction;

import com.e1c.g5.treesql.execution.InMemoryTreeSqlExecutor;

/** Closing a handle that was not committed takes back what the transaction changed. */
public final class Transaction implements AutoCloseable {
	private final State state;
	private final boolean outer;
	private boolean committed;

	Transaction(State state, boolean outer) {
		this.state = state;
		this.outer = outer;
	}

	public void commit() {
		if (committed || state.ended) {
			throw new IllegalStateException("The transaction has already ended");
		}
		committed = true;
		if (outer) {
			if (state.rollbackOnly) {
				state.end(false);
				throw new IllegalStateException("The transaction was rolled back: a joined part of it did not commit");
			}
			state.end(true);
		}
	}

	@Override
	public void close() {
		if (committed || state.ended) {
			return;
		}
		if (outer) {
			state.end(false);
		} else {
			state.rollbackOnly = true;
		}
	}

	static final class State {
		private final InMemoryTreeSqlExecutor.UndoLog log;
		private final Runnable onEnd;
		private boolean rollbackOnly;
		private boolean ended;

		State(InMemoryTreeSqlExecutor.UndoLog log, Runnable onEnd) {
			this.log = log;
			this.onEnd = onEnd;
		}

		void end(boolean keep) {
			ended = true;
			if (keep) {
				log.release();
			} else {
				log.rollback();
			}
			onEnd.run();
		}
	}
}
