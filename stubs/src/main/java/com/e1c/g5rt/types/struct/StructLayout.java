// Stand-in for the platform's structure layout: the ordered fields of a structure type.
package com.e1c.g5rt.types.struct;

import com.e1c.g5rt.types.IG5Type;
import com.e1c.g5rt.types.QNames;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public final class StructLayout {

	private final List<Field> fields;

	public StructLayout(List<Field> fields) {
		this.fields = Collections.unmodifiableList(fields);
	}

	public static StructLayout of(Field... fields) {
		return new StructLayout(Arrays.asList(fields));
	}

	public List<Field> fields() {
		return fields;
	}

	public static final class Field {

		private final QNames names;
		private final Set<? extends IG5Type> types;

		public Field(QNames names, Set<? extends IG5Type> types) {
			this.names = names;
			this.types = types;
		}

		public QNames getQNames() {
			return names;
		}

		public Set<? extends IG5Type> types() {
			return types;
		}
	}
}
