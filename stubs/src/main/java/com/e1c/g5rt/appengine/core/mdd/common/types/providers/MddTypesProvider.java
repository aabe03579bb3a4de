// Stand-in for the platform's metadata types provider: finds the application's types.
package com.e1c.g5rt.appengine.core.mdd.common.types.providers;

import com.e1c.g5rt.appengine.core.mdd.common.types.MddType;

public interface MddTypesProvider {

	/** The type of that name, or null. */
	MddType findType(String name);

	/** The type of that unique id, or null. */
	MddType findByTypeId(String typeId);
}
