// Stand-in for the platform's entity event published when an entity is written (some callers name it EntityWriteEvent).
package com.e1c.g5rt.appengine.core.entity.runtime.events;

import com.e1c.g5rt.appengine.core.entity.common.EntityObject;
import com.e1c.g5rt.types.struct.G5Structure;

public final class EntityChangedEvent {

	private final EntityObject entity;
	private final G5Structure oldState;

	public EntityChangedEvent(EntityObject entity, G5Structure oldState) {
		this.entity = entity;
		this.oldState = oldState;
	}

	public EntityObject getEntity() {
		return entity;
	}

	/** The attribute values stored before this write, by attribute names; null for a new entity. */
	public G5Structure getOldState() {
		return oldState;
	}
}
