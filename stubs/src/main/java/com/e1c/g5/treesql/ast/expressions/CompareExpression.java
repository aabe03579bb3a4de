// Stand-in for the platform's TreeSQL query tree: a comparison of two values.
package com.e1c.g5.treesql.ast.expressions;

import com.e1c.g5.treesql.ast.IQueryNode;
import com.e1c.g5.treesql.ast.IQueryNodeKt;
import com.e1c.g5.treesql.ast.QueryNode;
import com.e1c.g5.treesql.ast.misc.DeepCopyableKt;

import java.util.List;

public final class CompareExpression extends QueryNode implements IExpression {
	private final CompareOperator operator;
	private final IExpression left;
	private final IExpression right;

	/** @param sealed whether the new node and the tree below it are sealed at once */
	public CompareExpression(CompareOperator operator, IExpression left, IExpression right, boolean sealed) {
		this.operator = operator;
		this.left = left;
		this.right = right;
		if (sealed) {
			IQueryNodeKt.sealDeep(this);
		}
	}

	public CompareOperator getOperator() {
		return operator;
	}

	public IExpression getLeft() {
		return left;
	}

	public IExpression getRight() {
		return right;
	}

	@Override
	public List<IQueryNode> children() {
		return nodes(left, right);
	}

	@Override
	public IQueryNode copy() {
		return new CompareExpression(operator, DeepCopyableKt.copyOf(left), DeepCopyableKt.copyOf(right), false);
	}
}
