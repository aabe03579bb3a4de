// Stand-in for the binary subsystem's own types.
package com.e1c.g5rt.appengine.binary.common;

import com.e1c.g5rt.types.G5Type;
import com.e1c.g5rt.types.IG5Type;

public final class BinaryTypes {
	/**
	 * The type of the binary service as a runtime value.
	 */
	public static final IG5Type OBJECT_STORE_TYPE = new G5Type("ObjectStore");

	private BinaryTypes() {
	}
}
