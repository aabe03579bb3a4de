// Stand-in for the platform's TreeSQL query tree: a constant value.
package com.e1c.g5.treesql.ast.expressions.value;

import com.e1c.g5.treesql.ast.IQueryNode;
import com.e1c.g5.treesql.ast.QueryNode;
import com.e1c.g5.treesql.ast.expressions.IExpression;

import java.util.Collections;
import java.util.List;

public final class ConstantExpression extends QueryNode implements IExpression {
	private final Object value;

	private ConstantExpression(Object value) {
		this.value = value;
	}

	public Object getValue() {
		return value;
	}

	@Override
	public List<IQueryNode> children() {
		return Collections.emptyList();
	}

	@Override
	public IQueryNode copy() {
		return new ConstantExpression(value);
	}

	public static final class Description {
		private Description() {
		}

		/** A constant holding a Java value as it is (null too). */
		public static ConstantExpression host(Object value) {
			return new ConstantExpression(value);
		}
	}
}
