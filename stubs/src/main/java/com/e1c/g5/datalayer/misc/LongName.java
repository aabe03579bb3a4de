// Stand-in for the platform's data layer long name: the name of a table or view.
package com.e1c.g5.datalayer.misc;

import java.util.Objects;

public final class LongName {
	private final String name;

	private LongName(String name) {
		this.name = Objects.requireNonNull(name);
	}

	public static LongName unqualified(String name) {
		return new LongName(name);
	}

	public String getNamePlain() {
		return name;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof LongName && ((LongName) o).name.equals(name);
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
