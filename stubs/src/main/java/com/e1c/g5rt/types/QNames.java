// Stand-in for the platform's qualified names of a metadata object (here one default-language name).
package com.e1c.g5rt.types;

public final class QNames {

	private final String name;

	public QNames(String name) {
		this.name = name;
	}

	public String inDefault() {
		return name;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof QNames && name.equals(((QNames) o).name);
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
