// Stand-in for the platform's type system: a generic type applied to its type arguments.
package com.e1c.g5rt.types;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public final class G5GenType implements IG5Type {

	private final IG5Type spec;
	private final List<Set<? extends IG5Type>> typeArgs;

	@SafeVarargs
	public G5GenType(IG5Type spec, Set<? extends IG5Type>... typeArgs) {
		this.spec = spec;
		this.typeArgs = Arrays.asList(typeArgs);
	}

	@Override
	public IG5Type getSpec() {
		return spec;
	}

	@Override
	public boolean hasBaseWithSpec(IG5Type spec) {
		return this.spec.hasBaseWithSpec(spec);
	}

	/** The types allowed for the type argument at index. */
	public Set<? extends IG5Type> typeArg(int index) {
		return typeArgs.get(index);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof G5GenType && spec.equals(((G5GenType) o).spec)
				&& typeArgs.equals(((G5GenType) o).typeArgs);
	}

	@Override
	public int hashCode() {
		return Objects.hash(spec, typeArgs);
	}

	@Override
	public String toString() {
		return spec + "" + typeArgs;
	}
}
