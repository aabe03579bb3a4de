// Stand-in for the platform's TreeSQL query tree: a subquery as a row source.
package com.e1c.g5.treesql.ast.statements;

import com.e1c.g5.datalayer.misc.ShortName;
import com.e1c.g5.treesql.ast.IQueryNode;
import com.e1c.g5.treesql.ast.QueryNode;
import com.e1c.g5.treesql.ast.misc.DeepCopyableKt;

import java.util.List;

public final class QueryFromListItem extends QueryNode implements IFromListItem {
	private final SelectStatement query;
	private final ShortName alias;

	public QueryFromListItem(SelectStatement query, ShortName alias) {
		this.query = query;
		this.alias = alias;
	}

	public SelectStatement getQuery() {
		return query;
	}

	public ShortName getAlias() {
		return alias;
	}

	@Override
	public List<IQueryNode> children() {
		return nodes(query);
	}

	@Override
	public IQueryNode copy() {
		return new QueryFromListItem(DeepCopyableKt.copyOf(query), alias);
	}
}
