// Stand-in for the platform's TreeSQL query tree: a field of a row source, by alias or unqualified.
package com.e1c.g5.treesql.ast.expressions.value;

import com.e1c.g5.datalayer.misc.ShortName;
import com.e1c.g5.treesql.ast.IQueryNode;
import com.e1c.g5.treesql.ast.QueryNode;
import com.e1c.g5.treesql.ast.expressions.IExpression;

import java.util.Collections;
import java.util.List;

public final class FieldExpression extends QueryNode implements IExpression {
	private final ShortName source;
	private final ShortName name;

	/** @param source the alias (or table name) of the row source, null for an unqualified field */
	public FieldExpression(ShortName source, ShortName name) {
		this.source = source;
		this.name = name;
	}

	public ShortName getSource() {
		return source;
	}

	public ShortName getName() {
		return name;
	}

	@Override
	public List<IQueryNode> children() {
		return Collections.emptyList();
	}

	@Override
	public IQueryNode copy() {
		return new FieldExpression(source, name);
	}
}
