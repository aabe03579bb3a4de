// Stand-in for the platform's data migration: fills the views of a new configuration from the old one through the bound converters.
package com.e1c.g5rt.datalayer.migration;

import static com.e1c.g5.treesql.dsl.QueryConstruct.columns;
import static com.e1c.g5.treesql.dsl.QueryConstruct.insert;
import static com.e1c.g5.treesql.dsl.QueryConstruct.parameters;
import static com.e1c.g5.treesql.dsl.QueryConstruct.selectQuery;
import static com.e1c.g5.treesql.dsl.QueryConstruct.where;

import com._1c.dmf.comparator.contexts.IAttributeComparisonContext;
import com._1c.dmf.comparator.parametersholders.IEntityParametersHolder;
import com._1c.dmf.model.configuration.ParameterCollection;
import com.e1c.g5.datalayer.misc.LongName;
import com.e1c.g5.datalayer.misc.ShortName;
import com.e1c.g5.datalayer.views.IField;
import com.e1c.g5.datalayer.views.ITableView;
import com.e1c.g5.treesql.ast.expressions.IExpression;
import com.e1c.g5.treesql.dsl.Expressions;
import com.e1c.g5.treesql.dsl.HostParameterContainer;
import com.e1c.g5.treesql.dsl.QueryConstruct;
import com.e1c.g5.treesql.dsl.SelectList;
import com.e1c.g5.treesql.execution.ITreeSqlRow;
import com.e1c.g5.treesql.execution.ITreeSqlRowSet;
import com.e1c.g5.treesql.execution.InMemoryTreeSqlExecutor;
import com.e1c.g5.treesql.execution.TreeSqlExecuteOptions;
import com.e1c.g5rt.datalayer.migration.comparison.contexts.IFieldComparisonContext;
import com.e1c.g5rt.datalayer.migration.comparison.converters.IFieldConverter;
import com.e1c.g5rt.datalayer.migration.comparison.converters.IFilterG5Converter;
import com.e1c.g5rt.datalayer.migration.comparison.converters.IViewConverter;
import com.e1c.g5rt.datalayer.migration.comparison.model.ConfigurationMigrationModel;
import com.e1c.g5rt.datalayer.migration.comparison.parameterholders.IFromListItemFieldParametersHolder;
import com.e1c.g5rt.datalayer.migration.comparison.parameterholders.IFromListItemParametersHolder;
import com.e1c.g5rt.datalayer.migration.comparison.parameterholders.ParametersHolders;
import com.e1c.g5rt.datalayer.migration.comparison.parameterholders.model.newmodel.INewFieldParametersHolder;
import com.e1c.g5rt.datalayer.migration.comparison.parameterholders.model.newmodel.INewViewParametersHolder;
import com.e1c.g5rt.datalayer.migration.comparison.parameterholders.model.oldmodel.IOldFieldParametersHolder;
import com.e1c.g5rt.datalayer.migration.comparison.parameterholders.model.oldmodel.IOldViewParametersHolder;
import com.e1c.g5rt.types.TypeDomain;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * For each view of the new model: the first view converter whose condition holds gives its row
 * sources, else the old view of that name is the row source, else the view starts empty. Each new
 * field takes the value of the row source's column of its name (or null), converted by the first
 * field converter (in priority order) whose condition holds; the filter converters whose condition
 * holds give conditions the rows must meet. When every view is read, the old tables are replaced by
 * the new ones.
 */
public class DataMigrator {

	private final InMemoryTreeSqlExecutor database;
	private final List<IFieldConverter> fieldConverters;
	private final Set<IViewConverter> viewConverters;
	private final Set<IFilterG5Converter> filterConverters;

	public DataMigrator(InMemoryTreeSqlExecutor database, Set<IFieldConverter> fieldConverters,
			Set<IViewConverter> viewConverters, Set<IFilterG5Converter> filterConverters) {
		this.database = database;
		this.fieldConverters = fieldConverters.stream()
				.sorted(Comparator.comparing(IFieldConverter::getPriority))
				.collect(Collectors.toList());
		this.viewConverters = viewConverters;
		this.filterConverters = filterConverters;
	}

	public void migrate(ConfigurationMigrationModel oldModel, ConfigurationMigrationModel newModel, boolean skipConversion) {
		Context context = new Context(oldModel, newModel, skipConversion, null);
		Map<NewView, List<Map<String, Object>>> rows = new LinkedHashMap<>();
		for (ITableView view : newModel.getEntitiesModel().getEntities()) {
			NewView holder = new NewView(newModel, view);
			rows.put(holder, read(context, holder));
		}
		for (ITableView view : oldModel.getEntitiesModel().getEntities()) {
			database.dropTable(view.getName());
		}
		rows.forEach(this::write);
	}

	private List<Map<String, Object>> read(Context context, NewView view) {
		List<Map<String, Object>> rows = new ArrayList<>();
		for (IFromListItemParametersHolder source : rowSources(context, view)) {
			Context sourceContext = context.over(source);
			List<IExpression> items = new ArrayList<>();
			for (NewField field : view.fields) {
				items.add(value(sourceContext, source, field).as(field.getName().getNamePlain()));
			}
			List<IExpression> conditions = new ArrayList<>();
			for (IFilterG5Converter converter : filterConverters) {
				if (converter.getConvertCondition().test(sourceContext, view)) {
					conditions.add((IExpression) converter.createFilter(sourceContext, view));
				}
			}
			IExpression condition = conditions.isEmpty() ? null
					: where(Expressions.and(conditions.toArray(new IExpression[0])));
			try (ITreeSqlRowSet rowSet = database.executeQuery(
					selectQuery(SelectList.select(items), QueryConstruct.from(source.getFromListItem()), condition),
					TreeSqlExecuteOptions.NO_CURSOR)) {
				for (ITreeSqlRow row : rowSet) {
					Map<String, Object> values = new HashMap<>();
					for (NewField field : view.fields) {
						String name = field.getName().getNamePlain();
						values.put(name, row.get(name));
					}
					rows.add(values);
				}
			}
		}
		return rows;
	}

	private Collection<IFromListItemParametersHolder> rowSources(Context context, NewView view) {
		for (IViewConverter converter : viewConverters) {
			if (converter.getConvertCondition().test(context, view)) {
				return converter.createRowSources(context, view);
			}
		}
		IOldViewParametersHolder oldView = context.getOldView(view);
		return oldView == null ? List.of() : List.of(ParametersHolders.fromView(oldView));
	}

	private IExpression value(Context context, IFromListItemParametersHolder source, NewField field) {
		IFromListItemFieldParametersHolder column = source.getField(field.getName());
		IExpression value = column != null ? column.getExpression() : Expressions.constant(null);
		for (IFieldConverter converter : fieldConverters) {
			if (converter.getConvertCondition().test(context, field)) {
				return converter.getConvertExpression(context, value, field);
			}
		}
		return value;
	}

	private void write(NewView view, List<Map<String, Object>> rows) {
		List<ShortName> names = view.fields.stream().map(NewField::getName).collect(Collectors.toList());
		database.createTable(view.view.getName(), names);
		if (!rows.isEmpty()) {
			String[] parameterNames = names.stream().map(ShortName::getNamePlain).toArray(String[]::new);
			database.executeDmlBatch(insert(view.view.getName(), columns(names), parameters(parameterNames)),
					rows.stream().map(HostParameterContainer::new).collect(Collectors.toList()));
		}
	}

	private static final class Context implements IFieldComparisonContext {

		private final ConfigurationMigrationModel oldModel;
		private final ConfigurationMigrationModel newModel;
		private final boolean skipConversion;
		private final IFromListItemParametersHolder rowSource;

		Context(ConfigurationMigrationModel oldModel, ConfigurationMigrationModel newModel, boolean skipConversion,
				IFromListItemParametersHolder rowSource) {
			this.oldModel = oldModel;
			this.newModel = newModel;
			this.skipConversion = skipConversion;
			this.rowSource = rowSource;
		}

		Context over(IFromListItemParametersHolder source) {
			return new Context(oldModel, newModel, skipConversion, source);
		}

		@Override
		public ConfigurationMigrationModel getOldConfigurationModel() {
			return oldModel;
		}

		@Override
		public ConfigurationMigrationModel getNewConfigurationModel() {
			return newModel;
		}

		@Override
		public IOldViewParametersHolder getOldView(INewViewParametersHolder view) {
			for (ITableView oldView : oldModel.getEntitiesModel().getEntities()) {
				if (oldView.getName().equals(view.getName())) {
					return new OldView(oldModel, oldView);
				}
			}
			return null;
		}

		@Override
		public boolean isSkipConversion() {
			return skipConversion;
		}

		@Override
		public IEntityParametersHolder getRowSource() {
			return rowSource;
		}
	}

	private static final class NewView implements INewViewParametersHolder {

		private final ConfigurationMigrationModel model;
		private final ITableView view;
		private final List<NewField> fields = new ArrayList<>();

		NewView(ConfigurationMigrationModel model, ITableView view) {
			this.model = model;
			this.view = view;
			view.getFields().forEach(field -> fields.add(new NewField(this, field)));
		}

		@Override
		public LongName getName() {
			return view.getName();
		}

		@Override
		public ParameterCollection getParameters() {
			return model.getParameters(view);
		}

		@Override
		public List<NewField> getItems() {
			return fields;
		}
	}

	private static final class NewField implements INewFieldParametersHolder {

		private final NewView owner;
		private final IField field;

		NewField(NewView owner, IField field) {
			this.owner = owner;
			this.field = field;
		}

		@Override
		public ShortName getName() {
			return field.getName();
		}

		@Override
		public ParameterCollection getParameters() {
			return owner.model.getParameters(owner.view, field);
		}

		@Override
		public NewView getOwner(IAttributeComparisonContext context) {
			return owner;
		}
	}

	private static final class OldView implements IOldViewParametersHolder {

		private final ConfigurationMigrationModel model;
		private final ITableView view;
		private final List<OldField> fields = new ArrayList<>();

		OldView(ConfigurationMigrationModel model, ITableView view) {
			this.model = model;
			this.view = view;
			view.getFields().forEach(field -> fields.add(new OldField(this, field)));
		}

		@Override
		public LongName getName() {
			return view.getName();
		}

		@Override
		public ParameterCollection getParameters() {
			return model.getParameters(view);
		}

		@Override
		public List<OldField> getItems() {
			return fields;
		}

		@Override
		public IOldFieldParametersHolder getField(ShortName name) {
			return fields.stream().filter(field -> field.getName().equals(name)).findFirst().orElse(null);
		}
	}

	private static final class OldField implements IOldFieldParametersHolder {

		private final OldView owner;
		private final IField field;

		OldField(OldView owner, IField field) {
			this.owner = owner;
			this.field = field;
		}

		@Override
		public ShortName getName() {
			return field.getName();
		}

		@Override
		public ParameterCollection getParameters() {
			return owner.model.getParameters(owner.view, field);
		}

		@Override
		public OldView getOwner(IAttributeComparisonContext context) {
			return owner;
		}

		@Override
		public TypeDomain getTypeDomain() {
			return field.getTypeDomain();
		}
	}
}
