// Stand-in for the platform's TreeSQL query tree: a statement that changes rows.
package com.e1c.g5.treesql.ast.statements;

import com.e1c.g5.treesql.ast.QueryNode;

public abstract class DmlStatement extends QueryNode {
}
