// Stand-in for the platform's storable structure registry: declares structure types and answers their layouts.
package com.e1c.g5rt.appengine.core.mdd.common.struct.storable;

import com.e1c.g5rt.types.struct.StructLayout;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class StorableDescriptor {

	private final Map<StorableStructType, StructLayout> layouts = new ConcurrentHashMap<>();

	public StorableStructType declare(String name, StructLayout layout) {
		StorableStructType type = new StorableStructType(name);
		layouts.put(type, layout);
		return type;
	}

	public StructLayout getLayout(StorableStructType type) {
		StructLayout layout = layouts.get(type);
		if (layout == null)
			throw new IllegalArgumentException("Unknown structure type " + type);
		return layout;
	}
}
