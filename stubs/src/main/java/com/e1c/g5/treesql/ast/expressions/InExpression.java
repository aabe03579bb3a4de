// Stand-in for the platform's TreeSQL query tree: IN over a collection value or a subquery.
package com.e1c.g5.treesql.ast.expressions;

import com.e1c.g5.treesql.ast.IQueryNode;
import com.e1c.g5.treesql.ast.QueryNode;
import com.e1c.g5.treesql.ast.misc.DeepCopyableKt;

import java.util.List;

public final class InExpression extends QueryNode implements IExpression {
	private final IExpression value;
	private final IExpression values;

	public InExpression(IExpression value, IExpression values) {
		this.value = value;
		this.values = values;
	}

	public IExpression getValue() {
		return value;
	}

	/** A {@link SubqueryExpression} or an expression that gives a collection. */
	public IExpression getValues() {
		return values;
	}

	@Override
	public List<IQueryNode> children() {
		return nodes(value, values);
	}

	@Override
	public IQueryNode copy() {
		return new InExpression(DeepCopyableKt.copyOf(value), DeepCopyableKt.copyOf(values));
	}
}
