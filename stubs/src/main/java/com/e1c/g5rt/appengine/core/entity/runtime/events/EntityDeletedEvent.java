// Stand-in for the platform's entity event published when an entity is deleted.
package com.e1c.g5rt.appengine.core.entity.runtime.events;

import com.e1c.g5rt.appengine.core.entity.common.EntityObject;

public final class EntityDeletedEvent {

	private final EntityObject entity;

	public EntityDeletedEvent(EntityObject entity) {
		this.entity = entity;
	}

	public EntityObject getEntity() {
		return entity;
	}
}
