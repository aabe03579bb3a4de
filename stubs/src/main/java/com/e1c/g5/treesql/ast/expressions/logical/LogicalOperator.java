// Stand-in for the platform's TreeSQL logical operators.
package com.e1c.g5.treesql.ast.expressions.logical;

public enum LogicalOperator {
	AND,
	OR
}
