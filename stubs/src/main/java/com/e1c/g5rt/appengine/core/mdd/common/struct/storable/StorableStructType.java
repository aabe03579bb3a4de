// Stand-in for the platform's metadata: the type of a storable structure (its fields are kept by StorableDescriptor).
package com.e1c.g5rt.appengine.core.mdd.common.struct.storable;

import com.e1c.g5rt.types.G5Type;

public final class StorableStructType extends G5Type {

	StorableStructType(String name) {
		super(name);
	}
}
