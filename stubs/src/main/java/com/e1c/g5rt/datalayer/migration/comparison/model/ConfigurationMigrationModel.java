// Stand-in for the data migration's model of one configuration: its views and their parameters.
package com.e1c.g5rt.datalayer.migration.comparison.model;

import com._1c.dmf.model.configuration.ParameterCollection;
import com.e1c.g5.datalayer.views.IField;
import com.e1c.g5.datalayer.views.ITableView;

import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class ConfigurationMigrationModel {

	private static final ParameterCollection NONE = new ParameterCollection(Map.of());

	private final Map<ITableView, ParameterCollection> views = new LinkedHashMap<>();
	private final Map<ITableView, Map<IField, ParameterCollection>> fields = new IdentityHashMap<>();

	public ConfigurationMigrationModel addView(ITableView view, Map<String, ?> parameters) {
		views.put(view, new ParameterCollection(parameters));
		return this;
	}

	public ConfigurationMigrationModel setParameters(ITableView view, IField field, Map<String, ?> parameters) {
		fields.computeIfAbsent(view, v -> new IdentityHashMap<>()).put(field, new ParameterCollection(parameters));
		return this;
	}

	public EntitiesModel getEntitiesModel() {
		return () -> Collections.unmodifiableSet(views.keySet());
	}

	public ParameterCollection getParameters(ITableView view) {
		return views.getOrDefault(view, NONE);
	}

	public ParameterCollection getParameters(ITableView view, IField field) {
		return fields.getOrDefault(view, Map.of()).getOrDefault(field, NONE);
	}

	public interface EntitiesModel {

		Collection<ITableView> getEntities();
	}
}
