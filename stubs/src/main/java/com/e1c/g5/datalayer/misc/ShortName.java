// Stand-in for the platform's data layer short name: the name of a field, column or alias.
package com.e1c.g5.datalayer.misc;

import java.util.Objects;

public final class ShortName {
	private final String name;

	private ShortName(String name) {
		this.name = Objects.requireNonNull(name);
	}

	public static ShortName unqualified(String name) {
		return new ShortName(name);
	}

	public String getNamePlain() {
		return name;
	}

	public String toUnqualified() {
		return name;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ShortName && ((ShortName) o).name.equals(name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	public String toString() {
		return name;
	}
}
