// Stand-in for the platform's TreeSQL query tree: a SELECT query.
package com.e1c.g5.treesql.ast.statements;

import com.e1c.g5.treesql.ast.IQueryNode;
import com.e1c.g5.treesql.ast.QueryNode;
import com.e1c.g5.treesql.ast.expressions.IExpression;
import com.e1c.g5.treesql.ast.misc.DeepCopyableKt;
import com.e1c.g5.treesql.dsl.RowsSourcePlaceHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class SelectStatement extends QueryNode {
	private final boolean distinct;
	private final List<IExpression> items;
	private final List<IFromListItem> from;
	private final IExpression where;
	private final List<IExpression> groupBy;
	private final IExpression having;
	private final IExpression top;
	private final List<IExpression> orderBy = new ArrayList<>();

	/** Where, group by, having and top may be null. */
	public SelectStatement(boolean distinct, List<IExpression> items, List<IFromListItem> from, IExpression where,
			List<IExpression> groupBy, IExpression having, IExpression top) {
		this.distinct = distinct;
		this.items = items;
		this.from = from;
		this.where = where;
		this.groupBy = groupBy;
		this.having = having;
		this.top = top;
	}

	/** Adds the ordering of the result, ascending by each expression in turn. */
	public SelectStatement orderBy(IExpression... expressions) {
		checkNotSealed();
		orderBy.addAll(Arrays.asList(expressions));
		return this;
	}

	/** This query as a row source under the placeholder's alias. */
	public QueryFromListItem as(RowsSourcePlaceHolder alias) {
		return new QueryFromListItem(this, alias.getAlias());
	}

	public boolean isDistinct() {
		return distinct;
	}

	public List<IExpression> getItems() {
		return items;
	}

	public List<IFromListItem> getFrom() {
		return from;
	}

	public IExpression getWhere() {
		return where;
	}

	public List<IExpression> getGroupBy() {
		return groupBy;
	}

	public IExpression getHaving() {
		return having;
	}

	public IExpression getTop() {
		return top;
	}

	public List<IExpression> getOrderBy() {
		return orderBy;
	}

	@Override
	public List<IQueryNode> children() {
		return nodes(items, from, where, groupBy, having, top, orderBy);
	}

	@Override
	public IQueryNode copy() {
		SelectStatement copy = new SelectStatement(distinct, DeepCopyableKt.copyAll(items), DeepCopyableKt.copyAll(from),
				DeepCopyableKt.copyOf(where), DeepCopyableKt.copyAll(groupBy), DeepCopyableKt.copyOf(having),
				DeepCopyableKt.copyOf(top));
		copy.orderBy.addAll(DeepCopyableKt.copyAll(orderBy));
		return copy;
	}
}
