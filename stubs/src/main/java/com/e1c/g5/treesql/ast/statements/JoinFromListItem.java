// Stand-in for the platform's TreeSQL query tree: two row sources joined on a condition.
package com.e1c.g5.treesql.ast.statements;

import com.e1c.g5.treesql.ast.IQueryNode;
import com.e1c.g5.treesql.ast.QueryNode;
import com.e1c.g5.treesql.ast.expressions.IExpression;
import com.e1c.g5.treesql.ast.misc.DeepCopyableKt;

import java.util.List;

public final class JoinFromListItem extends QueryNode implements IFromListItem {
	private final IFromListItem left;
	private final IFromListItem right;
	private final JoinType type;
	private final IExpression condition;

	public JoinFromListItem(IFromListItem left, IFromListItem right, JoinType type, IExpression condition) {
		this.left = left;
		this.right = right;
		this.type = type;
		this.condition = condition;
	}

	public IFromListItem getLeft() {
		return left;
	}

	public IFromListItem getRight() {
		return right;
	}

	public JoinType getType() {
		return type;
	}

	public IExpression getCondition() {
		return condition;
	}

	@Override
	public List<IQueryNode> children() {
		return nodes(left, right, condition);
	}

	@Override
	public IQueryNode copy() {
		return new JoinFromListItem(DeepCopyableKt.copyOf(left), DeepCopyableKt.copyOf(right), type,
				DeepCopyableKt.copyOf(condition));
	}

	/** A join still waiting for its condition. */
	public static final class Pending {
		private final IFromListItem left;
		private final IFromListItem right;
		private final JoinType type;

		Pending(IFromListItem left, IFromListItem right, JoinType type) {
			this.left = left;
			this.right = right;
			this.type = type;
		}

		public JoinFromListItem on(IExpression condition) {
			return new JoinFromListItem(left, right, type, condition);
		}
	}
}
