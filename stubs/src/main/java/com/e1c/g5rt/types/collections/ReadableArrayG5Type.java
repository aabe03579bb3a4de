// Stand-in for the platform's type system: the generic readable array type (its argument 0 is the element type).
package com.e1c.g5rt.types.collections;

import com.e1c.g5rt.types.G5GenType;
import com.e1c.g5rt.types.G5Type;
import com.e1c.g5rt.types.IG5Type;

import java.util.Set;

public final class ReadableArrayG5Type extends G5Type {

	public static final ReadableArrayG5Type INSTANCE = new ReadableArrayG5Type();

	private ReadableArrayG5Type() {
		super("ReadableArray");
	}

	/** The array type with elements of the given types. */
	public static G5GenType of(Set<? extends IG5Type> elementTypes) {
		return new G5GenType(INSTANCE, elementTypes);
	}
}
