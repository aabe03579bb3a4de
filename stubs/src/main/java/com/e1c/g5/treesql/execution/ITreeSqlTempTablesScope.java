// Stand-in for the platform's TreeSQL execution: a scope whose temp tables are dropped when it closes.
package com.e1c.g5.treesql.execution;

import com.e1c.g5.datalayer.misc.LongName;
import com.e1c.g5.datalayer.views.impl.TempTableRegularFieldData;

import java.util.List;
import java.util.Map;

public interface ITreeSqlTempTablesScope extends AutoCloseable {

	/** The temp tables of this scope with their columns. */
	Map<LongName, List<TempTableRegularFieldData>> getTempTables();

	@Override
	void close();
}
