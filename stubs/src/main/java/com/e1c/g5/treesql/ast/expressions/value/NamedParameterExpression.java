// Stand-in for the platform's TreeSQL query tree: a named host parameter.
package com.e1c.g5.treesql.ast.expressions.value;

import com.e1c.g5.treesql.ast.IQueryNode;
import com.e1c.g5.treesql.ast.QueryNode;
import com.e1c.g5.treesql.ast.expressions.IExpression;

import java.util.Collections;
import java.util.List;

public final class NamedParameterExpression extends QueryNode implements IExpression {
	private final String name;

	public NamedParameterExpression(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public List<IQueryNode> children() {
		return Collections.emptyList();
	}

	@Override
	public IQueryNode copy() {
		return new NamedParameterExpression(name);
	}
}
