// Stand-in for the platform's runtime entity metadata: an entity type's attributes by name and by id.
package com.e1c.g5rt.appengine.core.entity.common.rtmetadata;

import com.e1c.g5rt.appengine.core.entity.common.EntityRefHolder;
import com.e1c.g5rt.appengine.core.rtmetadata.api.RtMetadataKey;

import java.util.UUID;

public interface RuntimeEntityMetadata {

	/** Names the kind of every entity type's metadata. */
	Key MD_KEY = new Key();

	/** The attribute of that name, or null. */
	IAttributeMetadata getProperty(String name);

	/** The attribute of that id, or null. */
	IAttributeMetadata getProperty(UUID id);

	final class Key extends RtMetadataKey<RuntimeEntityMetadata> {

		private Key() {
			super("Entity", null);
		}

		/** The key of one entity type's metadata. */
		public RtMetadataKey<RuntimeEntityMetadata> forEntity(EntityRefHolder holder) {
			return new RtMetadataKey<>(getKind(), holder.getQNames().inDefault());
		}
	}
}
