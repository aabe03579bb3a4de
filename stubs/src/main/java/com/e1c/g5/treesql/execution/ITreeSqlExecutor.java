// Stand-in for the platform's TreeSQL execution: runs queries and statements, and keeps temp tables.
package com.e1c.g5.treesql.execution;

import com.e1c.g5.datalayer.misc.LongName;
import com.e1c.g5.datalayer.misc.ShortName;
import com.e1c.g5.datalayer.views.impl.TempTableRegularFieldData;
import com.e1c.g5.treesql.ast.statements.DmlStatement;
import com.e1c.g5.treesql.ast.statements.SelectStatement;
import com.e1c.g5.treesql.parameters.IHostParameterContainer;

import java.util.List;

/**
 * The forms with a scope also see the temp tables of that scope. The DML forms return the number
 * of rows the statement touched (for a batch, the sum over its parameter sets).
 */
public interface ITreeSqlExecutor {

	ITreeSqlRowSet executeQuery(SelectStatement query, TreeSqlExecuteOptions options);

	ITreeSqlRowSet executeQuery(SelectStatement query, IHostParameterContainer parameters, TreeSqlExecuteOptions options);

	ITreeSqlRowSet executeQuery(ITreeSqlTempTablesScope scope, SelectStatement query);

	ITreeSqlRowSet executeQuery(ITreeSqlTempTablesScope scope, SelectStatement query, TreeSqlExecuteOptions options);

	int executeDml(DmlStatement statement, IHostParameterContainer parameters);

	int executeDml(ITreeSqlTempTablesScope scope, DmlStatement statement);

	int executeDml(ITreeSqlTempTablesScope scope, DmlStatement statement, IHostParameterContainer parameters);

	int executeDmlBatch(DmlStatement statement, List<? extends IHostParameterContainer> parameters);

	int executeDmlBatch(ITreeSqlTempTablesScope scope, DmlStatement statement,
			List<? extends IHostParameterContainer> parameters);

	void createTempTable(ITreeSqlTempTablesScope scope, LongName name, List<TempTableRegularFieldData> fields);

	void createTempTableIndex(ITreeSqlTempTablesScope scope, LongName index, LongName table, List<ShortName> columns);

	/** Deletes all rows of the temp table. */
	void truncateTempTable(ITreeSqlTempTablesScope scope, LongName name);
}
