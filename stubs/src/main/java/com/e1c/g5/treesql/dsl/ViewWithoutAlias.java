// Stand-in for the platform's TreeSQL builder: a table or view that still needs its alias.
package com.e1c.g5.treesql.dsl;

import com.e1c.g5.datalayer.misc.LongName;
import com.e1c.g5.treesql.ast.statements.NamedFromListItem;

public final class ViewWithoutAlias {
	private final LongName name;

	private ViewWithoutAlias(LongName name) {
		this.name = name;
	}

	public static ViewWithoutAlias view(LongName name) {
		return new ViewWithoutAlias(name);
	}

	public NamedFromListItem as(RowsSourcePlaceHolder alias) {
		return new NamedFromListItem(name, alias.getAlias());
	}
}
