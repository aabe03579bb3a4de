// Stand-in for the platform's TreeSQL execution options.
package com.e1c.g5.treesql.execution;

public enum TreeSqlExecuteOptions {
	/** All rows are read before the row set is returned. */
	NO_CURSOR
}
