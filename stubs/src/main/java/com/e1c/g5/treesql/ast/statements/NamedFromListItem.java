// Stand-in for the platform's TreeSQL query tree: a table or view as a row source.
package com.e1c.g5.treesql.ast.statements;

import com.e1c.g5.datalayer.misc.LongName;
import com.e1c.g5.datalayer.misc.ShortName;
import com.e1c.g5.treesql.ast.IQueryNode;
import com.e1c.g5.treesql.ast.QueryNode;

import java.util.Collections;
import java.util.List;

public final class NamedFromListItem extends QueryNode implements IFromListItem {
	private final LongName name;
	private final ShortName alias;

	/** @param alias may be null: the source is then named by the table */
	public NamedFromListItem(LongName name, ShortName alias) {
		this.name = name;
		this.alias = alias;
	}

	public LongName getName() {
		return name;
	}

	public ShortName getAlias() {
		return alias;
	}

	@Override
	public List<IQueryNode> children() {
		return Collections.emptyList();
	}

	@Override
	public IQueryNode copy() {
		return new NamedFromListItem(name, alias);
	}
}
