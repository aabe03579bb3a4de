// Stand-in for the platform's TreeSQL execution: the temp table scopes of a connection.
package com.e1c.g5.treesql.execution;

public interface ITreeSqlConnectionTempTablesManager {

	ITreeSqlTempTablesScope createTempTablesScope();
}
