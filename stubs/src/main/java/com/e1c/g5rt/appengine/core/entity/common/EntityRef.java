// Stand-in for the platform's entity reference: an entity type and the key of one entity, equal by both.
package com.e1c.g5rt.appengine.core.entity.common;

import java.util.Objects;

public final class EntityRef implements EntityReference {

	private final EntityRefHolder holder;
	private final String key;

	public EntityRef(EntityRefHolder holder, String key) {
		this.holder = holder;
		this.key = key;
	}

	public EntityRefHolder getHolder() {
		return holder;
	}

	public String getKeyString() {
		return key;
	}

	@Override
	public String getEntityId() {
		return getKeyString();
	}

	@Override
	public EntityRefHolder getType() {
		return getHolder();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof EntityRef && holder.getUniqueId().equals(((EntityRef) o).holder.getUniqueId())
				&& key.equals(((EntityRef) o).key);
	}

	@Override
	public int hashCode() {
		return Objects.hash(holder.getUniqueId(), key);
	}

	@Override
	public String toString() {
		return holder.getQNames() + "(" + key + ")";
	}
}
