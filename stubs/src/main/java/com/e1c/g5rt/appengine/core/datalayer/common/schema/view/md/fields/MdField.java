// Stand-in for the platform's schema metadata: a field of a table with its data type.
package com.e1c.g5rt.appengine.core.datalayer.common.schema.view.md.fields;

import com.e1c.g5.datalayer.misc.ShortName;
import com.e1c.g5.datalayer.types.DataType;

public final class MdField {

	private final ShortName name;
	private final DataType dataType;

	public MdField(ShortName name, DataType dataType) {
		this.name = name;
		this.dataType = dataType;
	}

	public ShortName getName() {
		return name;
	}

	public DataType getDataType() {
		return dataType;
	}

	/** Same as getDataType. */
	public DataType getFieldType() {
		return getDataType();
	}
}
