// Stand-in for the platform's TreeSQL builder: the aliases t1, t2, t3 of row sources.
package com.e1c.g5.treesql.dsl;

import com.e1c.g5.datalayer.misc.ShortName;
import com.e1c.g5.treesql.ast.expressions.value.FieldExpression;

public final class RowsSourcePlaceHolder {
	private static final RowsSourcePlaceHolder T1 = new RowsSourcePlaceHolder("t1");
	private static final RowsSourcePlaceHolder T2 = new RowsSourcePlaceHolder("t2");
	private static final RowsSourcePlaceHolder T3 = new RowsSourcePlaceHolder("t3");

	private final ShortName alias;

	private RowsSourcePlaceHolder(String alias) {
		this.alias = ShortName.unqualified(alias);
	}

	public static RowsSourcePlaceHolder t1() {
		return T1;
	}

	public static RowsSourcePlaceHolder t2() {
		return T2;
	}

	public static RowsSourcePlaceHolder t3() {
		return T3;
	}

	public ShortName getAlias() {
		return alias;
	}

	public FieldExpression field(ShortName name) {
		return new FieldExpression(alias, name);
	}

	public FieldExpression field(String name) {
		return new FieldExpression(alias, ShortName.unqualified(name));
	}
}
