// Stand-in for the platform's TreeSQL function that adds a duration to an instant.
package com.e1c.g5.treesql.lang.functions.datetime;

import com.e1c.g5.treesql.ast.IQueryNode;
import com.e1c.g5.treesql.ast.QueryNode;
import com.e1c.g5.treesql.ast.expressions.IExpression;
import com.e1c.g5.treesql.ast.misc.DeepCopyableKt;

import java.util.List;

public final class InstantAddDurationFunctionExpression extends QueryNode implements IExpression {
	private final IExpression instant;
	private final IExpression duration;

	public InstantAddDurationFunctionExpression(IExpression instant, IExpression duration) {
		this.instant = instant;
		this.duration = duration;
	}

	public IExpression getInstant() {
		return instant;
	}

	public IExpression getDuration() {
		return duration;
	}

	@Override
	public List<IQueryNode> children() {
		return nodes(instant, duration);
	}

	@Override
	public IQueryNode copy() {
		return new InstantAddDurationFunctionExpression(DeepCopyableKt.copyOf(instant), DeepCopyableKt.copyOf(duration));
	}
}
