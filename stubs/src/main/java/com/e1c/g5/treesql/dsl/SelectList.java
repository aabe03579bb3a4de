// Stand-in for the platform's TreeSQL builder: the select list of a query.
package com.e1c.g5.treesql.dsl;

import com.e1c.g5.treesql.ast.expressions.IExpression;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class SelectList {
	private final boolean distinct;
	private final List<IExpression> items;

	private SelectList(boolean distinct, List<? extends IExpression> items) {
		this.distinct = distinct;
		this.items = new ArrayList<>(items);
	}

	public static SelectList select(IExpression... items) {
		return new SelectList(false, Arrays.asList(items));
	}

	public static SelectList select(List<? extends IExpression> items) {
		return new SelectList(false, items);
	}

	public static SelectList selectDistinct(IExpression... items) {
		return new SelectList(true, Arrays.asList(items));
	}

	boolean isDistinct() {
		return distinct;
	}

	List<IExpression> getItems() {
		return items;
	}
}
