// Stand-in for the platform's TreeSQL builder: named parameter values.
package com.e1c.g5.treesql.dsl;

import com.e1c.g5.treesql.parameters.IHostParameterContainer;

import java.util.HashMap;
import java.util.Map;

public final class HostParameterContainer implements IHostParameterContainer {
	private final Map<String, Object> values;

	public HostParameterContainer(Map<String, Object> values) {
		this.values = new HashMap<>(values);
	}

	/** Names and values in turn: {@code of("id", id, "limit", 10)}. */
	public static HostParameterContainer of(Object... namesAndValues) {
		if (namesAndValues.length % 2 != 0) {
			throw new IllegalArgumentException("Each parameter name needs a value");
		}
		Map<String, Object> values = new HashMap<>();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			values.put((String) namesAndValues[i], namesAndValues[i + 1]);
		}
		return new HostParameterContainer(values);
	}

	@Override
	public Object getValue(String name) {
		if (!values.containsKey(name)) {
			throw new IllegalArgumentException("No value for the parameter " + name);
		}
		return values.get(name);
	}
}
