// Stand-in for the platform's TreeSQL query tree: DELETE from a table, or from one aliased source of a join.
package com.e1c.g5.treesql.ast.statements;

import com.e1c.g5.datalayer.misc.LongName;
import com.e1c.g5.datalayer.misc.ShortName;
import com.e1c.g5.treesql.ast.IQueryNode;
import com.e1c.g5.treesql.ast.expressions.IExpression;
import com.e1c.g5.treesql.ast.misc.DeepCopyableKt;

import java.util.List;

public final class DeleteStatement extends DmlStatement {
	private final LongName table;
	private final ShortName alias;
	private final List<IFromListItem> from;
	private final IExpression where;

	/**
	 * Either a table (and no alias): its rows that meet the condition are deleted; or an alias: the
	 * rows of the table under that alias in the FROM list are deleted where the joined rows meet the
	 * condition. The condition may be null.
	 */
	public DeleteStatement(LongName table, ShortName alias, List<IFromListItem> from, IExpression where) {
		if ((table == null) == (alias == null)) {
			throw new IllegalArgumentException("DELETE needs either a table or an alias of its FROM list");
		}
		this.table = table;
		this.alias = alias;
		this.from = from;
		this.where = where;
	}

	public LongName getTable() {
		return table;
	}

	public ShortName getAlias() {
		return alias;
	}

	public List<IFromListItem> getFrom() {
		return from;
	}

	public IExpression getWhere() {
		return where;
	}

	@Override
	public List<IQueryNode> children() {
		return nodes(from, where);
	}

	@Override
	public IQueryNode copy() {
		return new DeleteStatement(table, alias, DeepCopyableKt.copyAll(from), DeepCopyableKt.copyOf(where));
	}
}
