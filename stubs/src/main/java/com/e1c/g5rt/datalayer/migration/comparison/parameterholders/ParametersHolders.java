// Stand-in for the data migration's factory of row sources.
package com.e1c.g5rt.datalayer.migration.comparison.parameterholders;

import com._1c.dmf.comparator.contexts.IAttributeComparisonContext;
import com._1c.dmf.comparator.parametersholders.IAttributeParametersHolder;
import com._1c.dmf.model.configuration.ParameterCollection;
import com.e1c.g5.datalayer.misc.LongName;
import com.e1c.g5.datalayer.misc.ShortName;
import com.e1c.g5.treesql.ast.expressions.IExpression;
import com.e1c.g5.treesql.ast.expressions.value.FieldExpression;
import com.e1c.g5.treesql.ast.statements.IFromListItem;
import com.e1c.g5.treesql.ast.statements.NamedFromListItem;
import com.e1c.g5.treesql.ast.statements.QueryFromListItem;
import com.e1c.g5.treesql.ast.statements.SelectStatement;
import com.e1c.g5rt.datalayer.migration.comparison.parameterholders.model.newmodel.INewViewParametersHolder;
import com.e1c.g5rt.datalayer.migration.comparison.parameterholders.model.oldmodel.IOldViewParametersHolder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;

public final class ParametersHolders {

	private ParametersHolders() {
	}

	/** Rows of the query, whose columns are named as the fields of the new view. */
	public static IFromListItemParametersHolder fromQuery(SelectStatement query, INewViewParametersHolder view) {
		ShortName alias = ShortName.unqualified(view.getName().getNamePlain());
		return new RowSource(view.getName(), view.getParameters(), view.getItems(),
				() -> new QueryFromListItem(query, alias));
	}

	/** Rows of the old view as they are. */
	public static IFromListItemParametersHolder fromView(IOldViewParametersHolder view) {
		return new RowSource(view.getName(), view.getParameters(), view.getItems(),
				() -> new NamedFromListItem(view.getName(), null));
	}

	private static final class RowSource implements IFromListItemParametersHolder {

		private final LongName name;
		private final ParameterCollection parameters;
		private final List<Column> columns = new ArrayList<>();
		private final Supplier<IFromListItem> fromListItem;

		RowSource(LongName name, ParameterCollection parameters, Collection<? extends IAttributeParametersHolder> fields,
				Supplier<IFromListItem> fromListItem) {
			this.name = name;
			this.parameters = parameters;
			this.fromListItem = fromListItem;
			for (IAttributeParametersHolder field : fields) {
				columns.add(new Column((ShortName) field.getName(), field.getParameters()));
			}
		}

		@Override
		public LongName getName() {
			return name;
		}

		@Override
		public ParameterCollection getParameters() {
			return parameters;
		}

		@Override
		public Collection<Column> getItems() {
			return columns;
		}

		@Override
		public IFromListItemFieldParametersHolder getField(ShortName fieldName) {
			return columns.stream().filter(c -> c.name.equals(fieldName)).findFirst().orElse(null);
		}

		@Override
		public IFromListItem getFromListItem() {
			return fromListItem.get();
		}

		private final class Column implements IFromListItemFieldParametersHolder {

			private final ShortName name;
			private final ParameterCollection parameters;

			Column(ShortName name, ParameterCollection parameters) {
				this.name = name;
				this.parameters = parameters;
			}

			@Override
			public ShortName getName() {
				return name;
			}

			@Override
			public ParameterCollection getParameters() {
				return parameters;
			}

			@Override
			public RowSource getOwner(IAttributeComparisonContext context) {
				return RowSource.this;
			}

			@Override
			public IExpression getExpression() {
				return new FieldExpression(null, name);
			}
		}
	}
}
