// Stand-in for the platform's TreeSQL query tree: a query used inside an expression.
package com.e1c.g5.treesql.ast.expressions;

import com.e1c.g5.treesql.ast.IQueryNode;
import com.e1c.g5.treesql.ast.QueryNode;
import com.e1c.g5.treesql.ast.misc.DeepCopyableKt;
import com.e1c.g5.treesql.ast.statements.SelectStatement;

import java.util.List;

public final class SubqueryExpression extends QueryNode implements IExpression {
	private final SelectStatement query;

	public SubqueryExpression(SelectStatement query) {
		this.query = query;
	}

	public SelectStatement getQuery() {
		return query;
	}

	@Override
	public List<IQueryNode> children() {
		return nodes(query);
	}

	@Override
	public IQueryNode copy() {
		return new SubqueryExpression(DeepCopyableKt.copyOf(query));
	}
}
