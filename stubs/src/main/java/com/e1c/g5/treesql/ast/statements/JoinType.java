// Stand-in for the platform's TreeSQL join kinds.
package com.e1c.g5.treesql.ast.statements;

public enum JoinType {
	INNER,
	LEFT
}
