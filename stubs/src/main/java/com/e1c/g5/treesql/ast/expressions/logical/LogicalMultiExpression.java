// Stand-in for the platform's TreeSQL query tree: AND or OR over several operands.
package com.e1c.g5.treesql.ast.expressions.logical;

import com.e1c.g5.treesql.ast.IQueryNode;
import com.e1c.g5.treesql.ast.QueryNode;
import com.e1c.g5.treesql.ast.expressions.IExpression;
import com.e1c.g5.treesql.ast.misc.DeepCopyableKt;

import java.util.ArrayList;
import java.util.List;

public final class LogicalMultiExpression extends QueryNode implements IExpression {
	private final LogicalOperator operator;
	private final List<IExpression> operands;

	private LogicalMultiExpression(LogicalOperator operator, List<IExpression> operands) {
		this.operator = operator;
		this.operands = operands;
	}

	public LogicalOperator getOperator() {
		return operator;
	}

	public List<IExpression> getOperands() {
		return operands;
	}

	@Override
	public List<IQueryNode> children() {
		return nodes(operands);
	}

	@Override
	public IQueryNode copy() {
		return new LogicalMultiExpression(operator, DeepCopyableKt.copyAll(operands));
	}

	public static final class Description {
		private Description() {
		}

		public static LogicalMultiExpression create(LogicalOperator operator, List<? extends IExpression> operands) {
			if (operands.isEmpty()) {
				throw new IllegalArgumentException(operator + " needs at least one operand");
			}
			return new LogicalMultiExpression(operator, new ArrayList<>(operands));
		}
	}
}
