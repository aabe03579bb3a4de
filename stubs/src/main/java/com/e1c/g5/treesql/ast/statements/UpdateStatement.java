// Stand-in for the platform's TreeSQL query tree: UPDATE of the rows of one table.
package com.e1c.g5.treesql.ast.statements;

import com.e1c.g5.datalayer.misc.LongName;
import com.e1c.g5.datalayer.misc.ShortName;
import com.e1c.g5.treesql.ast.IQueryNode;
import com.e1c.g5.treesql.ast.QueryNode;
import com.e1c.g5.treesql.ast.expressions.IExpression;
import com.e1c.g5.treesql.ast.misc.DeepCopyableKt;

import java.util.List;

public final class UpdateStatement extends DmlStatement {
	private final LongName table;
	private final List<Assignment> assignments;
	private final IExpression where;

	/** @param where may be null: every row is updated */
	public UpdateStatement(LongName table, List<Assignment> assignments, IExpression where) {
		this.table = table;
		this.assignments = assignments;
		this.where = where;
	}

	public LongName getTable() {
		return table;
	}

	public List<Assignment> getAssignments() {
		return assignments;
	}

	public IExpression getWhere() {
		return where;
	}

	@Override
	public List<IQueryNode> children() {
		return nodes(assignments, where);
	}

	@Override
	public IQueryNode copy() {
		return new UpdateStatement(table, DeepCopyableKt.copyAll(assignments), DeepCopyableKt.copyOf(where));
	}

	/** One SET item: a field and its new value. */
	public static final class Assignment extends QueryNode {
		private final ShortName field;
		private final IExpression value;

		public Assignment(ShortName field, IExpression value) {
			this.field = field;
			this.value = value;
		}

		public ShortName getField() {
			return field;
		}

		public IExpression getValue() {
			return value;
		}

		@Override
		public List<IQueryNode> children() {
			return nodes(value);
		}

		@Override
		public IQueryNode copy() {
			return new Assignment(field, DeepCopyableKt.copyOf(value));
		}
	}
}
