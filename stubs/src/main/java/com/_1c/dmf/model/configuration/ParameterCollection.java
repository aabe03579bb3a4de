// Stand-in for the migration framework's named parameters of a configuration element.
package com._1c.dmf.model.configuration;

import java.util.Map;

public final class ParameterCollection {

	private final Map<String, ?> values;

	public ParameterCollection(Map<String, ?> values) {
		this.values = Map.copyOf(values);
	}

	public boolean has(String name) {
		return values.containsKey(name);
	}

	public Object getValue(String name) {
		return values.get(name);
	}
}
