// Stand-in for the platform's TreeSQL builder: statements and their clauses.
package com.e1c.g5.treesql.dsl;

import com.e1c.g5.datalayer.misc.LongName;
import com.e1c.g5.datalayer.misc.ShortName;
import com.e1c.g5.treesql.ast.expressions.IExpression;
import com.e1c.g5.treesql.ast.expressions.value.ConstantExpression;
import com.e1c.g5.treesql.ast.expressions.value.FieldExpression;
import com.e1c.g5.treesql.ast.expressions.value.NamedParameterExpression;
import com.e1c.g5.treesql.ast.statements.DeleteStatement;
import com.e1c.g5.treesql.ast.statements.IFromListItem;
import com.e1c.g5.treesql.ast.statements.InsertSelectStatement;
import com.e1c.g5.treesql.ast.statements.InsertValuesStatement;
import com.e1c.g5.treesql.ast.statements.NamedFromListItem;
import com.e1c.g5.treesql.ast.statements.SelectStatement;
import com.e1c.g5.treesql.ast.statements.UpdateStatement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class QueryConstruct {
	private QueryConstruct() {
	}

	/** An unqualified field: it names a field of whichever row source has it. */
	public static FieldExpression field(ShortName name) {
		return new FieldExpression(null, name);
	}

	public static SelectStatement selectQuery(SelectList select, List<IFromListItem> from) {
		return selectQuery(select, from, null, null, null, null);
	}

	public static SelectStatement selectQuery(SelectList select, List<IFromListItem> from, IExpression where) {
		return selectQuery(select, from, where, null, null, null);
	}

	public static SelectStatement selectQuery(SelectList select, List<IFromListItem> from, IExpression where,
			GroupList groupBy) {
		return selectQuery(select, from, where, groupBy, null, null);
	}

	/** Where, group by, having and top may be null. */
	public static SelectStatement selectQuery(SelectList select, List<IFromListItem> from, IExpression where,
			GroupList groupBy, IExpression having, IExpression top) {
		return new SelectStatement(select.isDistinct(), select.getItems(), from, where,
				groupBy == null ? null : groupBy.getItems(), having, top);
	}

	public static List<IFromListItem> from(LongName table) {
		return from(new NamedFromListItem(table, null));
	}

	public static List<IFromListItem> from(IFromListItem item) {
		return new ArrayList<>(Collections.singletonList(item));
	}

	public static IExpression where(IExpression condition) {
		return condition;
	}

	public static GroupList groupBy(IExpression... items) {
		return new GroupList(Arrays.asList(items));
	}

	public static IExpression top(int rows) {
		return ConstantExpression.Description.host(rows);
	}

	public static IExpression top(IExpression rows) {
		return rows;
	}

	public static InsertValuesStatement insert(LongName table, List<ShortName> columns, List<IExpression> values) {
		return new InsertValuesStatement(table, columns, values);
	}

	public static InsertSelectStatement insert(LongName table, List<ShortName> columns, SelectStatement query) {
		return new InsertSelectStatement(table, columns, query);
	}

	public static LongName into(LongName table) {
		return table;
	}

	public static List<ShortName> columns(ShortName... columns) {
		return Arrays.asList(columns);
	}

	public static List<ShortName> columns(List<ShortName> columns) {
		return new ArrayList<>(columns);
	}

	/** One named parameter per name, in order. */
	public static List<IExpression> parameters(String... names) {
		List<IExpression> result = new ArrayList<>(names.length);
		for (String name : names) {
			result.add(new NamedParameterExpression(name));
		}
		return result;
	}

	public static UpdateStatement update(LongName table, List<UpdateStatement.Assignment> assignments, IExpression where) {
		return new UpdateStatement(table, assignments, where);
	}

	public static LongName target(LongName table) {
		return table;
	}

	public static List<UpdateStatement.Assignment> set(UpdateStatement.Assignment... assignments) {
		return Arrays.asList(assignments);
	}

	public static UpdateStatement.Assignment fieldValue(ShortName field, IExpression value) {
		return new UpdateStatement.Assignment(field, value);
	}

	/** DELETE from the one table of the FROM list. */
	public static DeleteStatement delete(List<IFromListItem> from, IExpression where) {
		if (from.size() != 1 || !(from.get(0) instanceof NamedFromListItem)) {
			throw new IllegalArgumentException("DELETE takes one table");
		}
		return new DeleteStatement(((NamedFromListItem) from.get(0)).getName(), null, null, where);
	}
}
