// Stand-in for the platform's binary value types.
package com.e1c.g5rt.appengine.core.binary.types;

import com.e1c.g5rt.types.G5Type;
import com.e1c.g5rt.types.IG5Type;

public final class BinaryTypes {
	/**
	 * The type of a binary object value: an attribute of this type holds a G5BinaryObjectRef.
	 */
	public static final IG5Type BINARY_OBJECT = new G5Type("BinaryObject");
	/**
	 * The same type, named for the reference values it holds.
	 */
	public static final IG5Type BINARY_OBJECT_REF = BINARY_OBJECT;
	/**
	 * The same type, as field types of stored views name it.
	 */
	public static final IG5Type BINARY = BINARY_OBJECT;

	private BinaryTypes() {
	}
}
