// Stand-in for the platform's runtime metadata provider.
package com.e1c.g5rt.appengine.core.rtmetadata.api;

import com.e1c.g5rt.appengine.core.mdd.model.rtmetadata.RtMetadataItem;

import java.util.Collection;

public interface IRtMetadataProvider {

	/** The metadata of the object the key names, or null. */
	<T> T getRtMetadata(RtMetadataKey<T> key);

	/** Every object of the key's kind. */
	Collection<RtMetadataItem> getChildObjects(RtMetadataKey<?> kind);
}
