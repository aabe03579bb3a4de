// Stand-in for the platform's type system: the UUID type.
package com.e1c.g5rt.types.base;

import com.e1c.g5rt.types.G5Type;

public final class UuidG5Type extends G5Type {

	public static final UuidG5Type INSTANCE = new UuidG5Type();

	private UuidG5Type() {
		super("Uuid");
	}
}
