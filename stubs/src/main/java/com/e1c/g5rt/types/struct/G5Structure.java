// Stand-in for the platform's structure value: a value per field of its layout, equal by layout and values.
package com.e1c.g5rt.types.struct;

import com.e1c.g5rt.types.QNames;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public final class G5Structure {

	private final StructLayout layout;
	private final Map<QNames, Object> values = new HashMap<>();

	public G5Structure(StructLayout layout) {
		this.layout = layout;
	}

	public StructLayout getLayout() {
		return layout;
	}

	public Object getFieldValue(StructLayout.Field field) {
		return getFieldValue(field.getQNames());
	}

	/** The value of the field with these names; null when unset or when the layout has no such field. */
	public Object getFieldValue(QNames names) {
		return values.get(names);
	}

	public G5Structure setFieldValue(QNames names, Object value) {
		if (layout.fields().stream().noneMatch(f -> f.getQNames().equals(names)))
			throw new IllegalArgumentException("No field " + names);
		values.put(names, value);
		return this;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof G5Structure && layout == ((G5Structure) o).layout
				&& values.equals(((G5Structure) o).values);
	}

	@Override
	public int hashCode() {
		return Objects.hash(System.identityHashCode(layout), values);
	}
}
