// Stand-in for the platform's entity model: an attribute (property) of an entity type.
package com.e1c.g5rt.appengine.core.entity.common.model;

import com.e1c.g5rt.types.IG5Type;
import com.e1c.g5rt.types.QNames;

import java.util.Set;
import java.util.UUID;

public interface AttributeModel {

	UUID getId();

	String getName();

	QNames getQNames();

	Set<? extends IG5Type> getTypeSet();
}
