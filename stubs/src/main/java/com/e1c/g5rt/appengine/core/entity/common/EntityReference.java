// Stand-in for the platform's entity reference, as some callers name it; EntityRef is the reference and answers these from its own members.
package com.e1c.g5rt.appengine.core.entity.common;

public interface EntityReference {

	/** Same as EntityRef.getKeyString. */
	String getEntityId();

	/** Same as EntityRef.getHolder. */
	EntityRefHolder getType();
}
