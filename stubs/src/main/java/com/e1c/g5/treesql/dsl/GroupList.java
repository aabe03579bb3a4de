// Stand-in for the platform's TreeSQL builder: the GROUP BY list of a query.
package com.e1c.g5.treesql.dsl;

import com.e1c.g5.treesql.ast.expressions.IExpression;

import java.util.ArrayList;
import java.util.List;

public final class GroupList {
	private final List<IExpression> items;

	public GroupList(List<? extends IExpression> items) {
		this.items = new ArrayList<>(items);
	}

	List<IExpression> getItems() {
		return items;
	}
}
