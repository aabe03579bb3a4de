// Stand-in for the platform's TreeSQL query tree: INSERT of the rows of a query.
package com.e1c.g5.treesql.ast.statements;

import com.e1c.g5.datalayer.misc.LongName;
import com.e1c.g5.datalayer.misc.ShortName;
import com.e1c.g5.treesql.ast.IQueryNode;
import com.e1c.g5.treesql.ast.misc.DeepCopyableKt;

import java.util.List;

public final class InsertSelectStatement extends DmlStatement {
	private final LongName table;
	private final List<ShortName> columns;
	private final SelectStatement query;

	/** The n-th column of the query goes to the n-th column. */
	public InsertSelectStatement(LongName table, List<ShortName> columns, SelectStatement query) {
		this.table = table;
		this.columns = columns;
		this.query = query;
	}

	public LongName getTable() {
		return table;
	}

	public List<ShortName> getColumns() {
		return columns;
	}

	public SelectStatement getQuery() {
		return query;
	}

	@Override
	public List<IQueryNode> children() {
		return nodes(query);
	}

	@Override
	public IQueryNode copy() {
		return new InsertSelectStatement(table, columns, DeepCopyableKt.copyOf(query));
	}
}
