// Stand-in for the platform's type system: a type of a runtime value.
package com.e1c.g5rt.types;

public interface IG5Type {

	/** The definition this type is built from: a generic type's definition, else the type itself. */
	IG5Type getSpec();

	/** True when this type is built from spec. */
	boolean hasBaseWithSpec(IG5Type spec);
}
