// Stand-in for the platform's TreeSQL comparison operators.
package com.e1c.g5.treesql.ast.expressions;

public enum CompareOperator {
	EQ,
	NOT_EQ,
	LT,
	GT
}
