// Stand-in for the platform's entity object: an entity's reference, its type's model and its attribute values.
package com.e1c.g5rt.appengine.core.entity.common;

import com.e1c.g5rt.appengine.core.entity.common.model.AttributeModel;
import com.e1c.g5rt.appengine.core.entity.common.model.EntityModel;

import java.util.HashMap;
import java.util.Map;

public final class EntityObject {

	private final EntityRef reference;
	private final Map<AttributeModel, Object> values = new HashMap<>();

	public EntityObject(EntityRef reference) {
		this.reference = reference;
	}

	public EntityRef getReference() {
		return reference;
	}

	public EntityModel getModel() {
		return reference.getHolder().getEntityType();
	}

	/** The attribute's value; null while unset. */
	public Object getValue(AttributeModel attribute) {
		return values.get(attribute);
	}

	public EntityObject setValue(AttributeModel attribute, Object value) {
		if (!getModel().properties().contains(attribute))
			throw new IllegalArgumentException("No attribute " + attribute.getName() + " in " + reference);
		values.put(attribute, value);
		return this;
	}
}
