// Stand-in for the platform's description of one column of a temp table.
package com.e1c.g5.datalayer.views.impl;

import com.e1c.g5.datalayer.misc.ShortName;
import com.e1c.g5.datalayer.types.DataType;

public final class TempTableRegularFieldData {
	private final ShortName name;
	private final DataType type;
	private final Object defaultValue;

	/** @param defaultValue the value an insert that leaves the column out stores, may be null */
	public TempTableRegularFieldData(ShortName name, DataType type, Object defaultValue) {
		this.name = name;
		this.type = type;
		this.defaultValue = defaultValue;
	}

	public ShortName getName() {
		return name;
	}

	public Object getDefaultValue() {
		return defaultValue;
	}
}
