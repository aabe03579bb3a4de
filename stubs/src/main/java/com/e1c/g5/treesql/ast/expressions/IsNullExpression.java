// Stand-in for the platform's TreeSQL query tree: IS NULL and IS NOT NULL.
package com.e1c.g5.treesql.ast.expressions;

import com.e1c.g5.treesql.ast.IQueryNode;
import com.e1c.g5.treesql.ast.QueryNode;
import com.e1c.g5.treesql.ast.misc.DeepCopyableKt;

import java.util.List;

public final class IsNullExpression extends QueryNode implements IExpression {
	private final IExpression operand;
	private final boolean negated;

	public IsNullExpression(IExpression operand, boolean negated) {
		this.operand = operand;
		this.negated = negated;
	}

	public IExpression getOperand() {
		return operand;
	}

	/** True for IS NOT NULL. */
	public boolean isNegated() {
		return negated;
	}

	@Override
	public List<IQueryNode> children() {
		return nodes(operand);
	}

	@Override
	public IQueryNode copy() {
		return new IsNullExpression(DeepCopyableKt.copyOf(operand), negated);
	}
}
