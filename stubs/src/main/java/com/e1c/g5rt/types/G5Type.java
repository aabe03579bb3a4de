// Stand-in for the platform's type system: a named type, optionally derived from a base type.
package com.e1c.g5rt.types;

public class G5Type implements IG5Type {

	private final String name;
	private final IG5Type base;

	public G5Type(String name) {
		this(name, null);
	}

	public G5Type(String name, IG5Type base) {
		this.name = name;
		this.base = base;
	}

	@Override
	public IG5Type getSpec() {
		return this;
	}

	@Override
	public boolean hasBaseWithSpec(IG5Type spec) {
		return this.equals(spec) || base != null && base.hasBaseWithSpec(spec);
	}

	@Override
	public String toString() {
		return name;
	}
}
