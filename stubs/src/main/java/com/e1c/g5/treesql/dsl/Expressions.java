// Stand-in for the platform's TreeSQL builder: expressions.
package com.e1c.g5.treesql.dsl;

import com.e1c.g5.treesql.ast.expressions.AggregateExpression;
import com.e1c.g5.treesql.ast.expressions.CaseExpression;
import com.e1c.g5.treesql.ast.expressions.IExpression;
import com.e1c.g5.treesql.ast.expressions.IsNullExpression;
import com.e1c.g5.treesql.ast.expressions.NotExpression;
import com.e1c.g5.treesql.ast.expressions.logical.LogicalMultiExpression;
import com.e1c.g5.treesql.ast.expressions.logical.LogicalOperator;
import com.e1c.g5.treesql.ast.expressions.value.ConstantExpression;
import com.e1c.g5.treesql.ast.expressions.value.NamedParameterExpression;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Expressions {
	private Expressions() {
	}

	public static IExpression and(IExpression... operands) {
		return LogicalMultiExpression.Description.create(LogicalOperator.AND, Arrays.asList(operands));
	}

	public static IExpression or(IExpression... operands) {
		return LogicalMultiExpression.Description.create(LogicalOperator.OR, Arrays.asList(operands));
	}

	public static IExpression or(List<? extends IExpression> operands) {
		return LogicalMultiExpression.Description.create(LogicalOperator.OR, operands);
	}

	public static IExpression not(IExpression operand) {
		return new NotExpression(operand);
	}

	public static IExpression eq(IExpression left, IExpression right) {
		return left.eq(right);
	}

	public static ConstantExpression constant(Object value) {
		return ConstantExpression.Description.host(value);
	}

	public static NamedParameterExpression namedParameter(String name) {
		return new NamedParameterExpression(name);
	}

	public static AggregateExpression sum(IExpression argument) {
		return new AggregateExpression(AggregateExpression.Function.SUM, argument);
	}

	public static AggregateExpression maximum(IExpression argument) {
		return new AggregateExpression(AggregateExpression.Function.MAXIMUM, argument);
	}

	public static IsNullExpression isNull(IExpression operand) {
		return operand.isNull();
	}

	/** CASE with the WHEN branches tried in order and the ELSE value when none holds. */
	public static CaseExpression caseExpr(Else elseValue, WhenThen... branches) {
		List<IExpression> conditions = new ArrayList<>();
		List<IExpression> results = new ArrayList<>();
		for (WhenThen branch : branches) {
			conditions.add(branch.condition);
			results.add(branch.result);
		}
		return new CaseExpression(conditions, results, elseValue.value);
	}

	public static Else elseExpr(IExpression value) {
		return new Else(value);
	}

	public static When when(IExpression condition) {
		return new When(condition);
	}

	public static final class Else {
		private final IExpression value;

		private Else(IExpression value) {
			this.value = value;
		}
	}

	public static final class When {
		private final IExpression condition;

		private When(IExpression condition) {
			this.condition = condition;
		}

		public WhenThen then(IExpression result) {
			return new WhenThen(condition, result);
		}
	}

	public static final class WhenThen {
		private final IExpression condition;
		private final IExpression result;

		private WhenThen(IExpression condition, IExpression result) {
			this.condition = condition;
			this.result = result;
		}
	}
}
