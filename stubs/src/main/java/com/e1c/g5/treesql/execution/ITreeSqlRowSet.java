// Stand-in for the platform's TreeSQL execution: the rows a query returned.
package com.e1c.g5.treesql.execution;

public interface ITreeSqlRowSet extends Iterable<ITreeSqlRow>, AutoCloseable {

	@Override
	void close();
}
