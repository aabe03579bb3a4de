// Stand-in for the platform's type system: a named type that is its own definition.
package com.e1c.g5rt.types;

public class G5Type implements IG5Type {

	private final String name;

	public G5Type(String name) {
		this.name = name;
	}

	@Override
	public IG5Type getSpec() {
		return this;
	}

	@Override
	public boolean hasBaseWithSpec(IG5Type spec) {
		return this.equals(spec);
	}

	@Override
	public String toString() {
		return name;
	}
}
