// Stand-in for the platform's transaction manager: transactions of the current thread over the in-memory database.
package com.e1c.g5rt.appengine.core.runtime.api.transaction;

import com.e1c.g5.treesql.execution.InMemoryTreeSqlExecutor;

/**
 * A transaction belongs to the thread that began it. A begin inside a transaction joins it: the
 * inner handle's commit leaves the decision to the outer one, and closing the inner handle
 * without commit makes the whole transaction roll back.
 */
public final class TransactionManager {
	private final InMemoryTreeSqlExecutor database;
	private final ThreadLocal<Transaction.State> current = new ThreadLocal<>();

	public TransactionManager(InMemoryTreeSqlExecutor database) {
		this.database = database;
	}

	public Transaction beginTransaction() {
		Transaction.State state = current.get();
		if (state != null) {
			return new Transaction(state, false);
		}
		state = new Transaction.State(database.startUndoLog(), () -> current.remove());
		current.set(state);
		return new Transaction(state, true);
	}

	public boolean isInTransaction() {
		return current.get() != null;
	}
}
