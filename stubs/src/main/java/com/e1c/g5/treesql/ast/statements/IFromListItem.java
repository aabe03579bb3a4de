// Stand-in for the platform's TreeSQL query tree: a row source of a FROM list, with the join builder calls.
package com.e1c.g5.treesql.ast.statements;

import com.e1c.g5.treesql.ast.IQueryNode;
import com.e1c.g5.treesql.ast.expressions.IExpression;

public interface IFromListItem extends IQueryNode {

	default JoinFromListItem.Pending innerJoin(IFromListItem right) {
		return new JoinFromListItem.Pending(this, right, JoinType.INNER);
	}

	default JoinFromListItem.Pending leftJoin(IFromListItem right) {
		return new JoinFromListItem.Pending(this, right, JoinType.LEFT);
	}
}
