// Stand-in for the platform's TreeSQL query tree: a select list item with its column name.
package com.e1c.g5.treesql.ast.expressions;

import com.e1c.g5.treesql.ast.IQueryNode;
import com.e1c.g5.treesql.ast.QueryNode;
import com.e1c.g5.treesql.ast.misc.DeepCopyableKt;

import java.util.List;

public final class AliasedExpression extends QueryNode implements IExpression {
	private final IExpression expression;
	private final String alias;

	public AliasedExpression(IExpression expression, String alias) {
		this.expression = expression;
		this.alias = alias;
	}

	public IExpression getExpression() {
		return expression;
	}

	public String getAlias() {
		return alias;
	}

	@Override
	public List<IQueryNode> children() {
		return nodes(expression);
	}

	@Override
	public IQueryNode copy() {
		return new AliasedExpression(DeepCopyableKt.copyOf(expression), alias);
	}
}
