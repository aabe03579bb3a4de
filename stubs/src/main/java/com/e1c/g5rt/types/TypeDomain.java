// Stand-in for the platform's type domain: the set of types a field may hold.
package com.e1c.g5rt.types;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public final class TypeDomain {

	private final Set<IG5Type> types;

	public TypeDomain(Set<? extends IG5Type> types) {
		this.types = Collections.unmodifiableSet(new LinkedHashSet<>(types));
	}

	public static TypeDomain of(IG5Type... types) {
		return new TypeDomain(new LinkedHashSet<>(Arrays.asList(types)));
	}

	public Set<IG5Type> getTypesSet() {
		return types;
	}
}
