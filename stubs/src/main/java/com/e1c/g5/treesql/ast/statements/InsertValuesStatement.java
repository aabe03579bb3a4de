// Stand-in for the platform's TreeSQL query tree: INSERT of one row of values.
package com.e1c.g5.treesql.ast.statements;

import com.e1c.g5.datalayer.misc.LongName;
import com.e1c.g5.datalayer.misc.ShortName;
import com.e1c.g5.treesql.ast.IQueryNode;
import com.e1c.g5.treesql.ast.expressions.IExpression;
import com.e1c.g5.treesql.ast.misc.DeepCopyableKt;

import java.util.List;

public final class InsertValuesStatement extends DmlStatement {
	private final LongName table;
	private final List<ShortName> columns;
	private final List<IExpression> values;

	/** The n-th value goes to the n-th column. */
	public InsertValuesStatement(LongName table, List<ShortName> columns, List<IExpression> values) {
		if (columns.size() != values.size()) {
			throw new IllegalArgumentException("INSERT lists " + columns.size() + " columns and " + values.size() + " values");
		}
		this.table = table;
		this.columns = columns;
		this.values = values;
	}

	public LongName getTable() {
		return table;
	}

	public List<ShortName> getColumns() {
		return columns;
	}

	public List<IExpression> getValues() {
		return values;
	}

	@Override
	public List<IQueryNode> children() {
		return nodes(values);
	}

	@Override
	public IQueryNode copy() {
		return new InsertValuesStatement(table, columns, DeepCopyableKt.copyAll(values));
	}
}
