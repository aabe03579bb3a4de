// Stand-in for the platform's TreeSQL query tree: an aggregate function over the rows of a group.
package com.e1c.g5.treesql.ast.expressions;

import com.e1c.g5.treesql.ast.IQueryNode;
import com.e1c.g5.treesql.ast.QueryNode;
import com.e1c.g5.treesql.ast.misc.DeepCopyableKt;

import java.util.List;

public final class AggregateExpression extends QueryNode implements IExpression {

	public enum Function {
		SUM,
		MAXIMUM
	}

	private final Function function;
	private final IExpression argument;

	public AggregateExpression(Function function, IExpression argument) {
		this.function = function;
		this.argument = argument;
	}

	public Function getFunction() {
		return function;
	}

	public IExpression getArgument() {
		return argument;
	}

	@Override
	public List<IQueryNode> children() {
		return nodes(argument);
	}

	@Override
	public IQueryNode copy() {
		return new AggregateExpression(function, DeepCopyableKt.copyOf(argument));
	}
}
