// Stand-in for the platform's TreeSQL query tree: logical NOT.
package com.e1c.g5.treesql.ast.expressions;

import com.e1c.g5.treesql.ast.IQueryNode;
import com.e1c.g5.treesql.ast.QueryNode;
import com.e1c.g5.treesql.ast.misc.DeepCopyableKt;

import java.util.List;

public final class NotExpression extends QueryNode implements IExpression {
	private final IExpression operand;

	public NotExpression(IExpression operand) {
		this.operand = operand;
	}

	public IExpression getOperand() {
		return operand;
	}

	@Override
	public List<IQueryNode> children() {
		return nodes(operand);
	}

	@Override
	public IQueryNode copy() {
		return new NotExpression(DeepCopyableKt.copyOf(operand));
	}
}
