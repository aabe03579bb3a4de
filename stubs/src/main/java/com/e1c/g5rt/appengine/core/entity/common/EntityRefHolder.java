// Stand-in for the platform's entity model: the type of references to one entity type.
package com.e1c.g5rt.appengine.core.entity.common;

import com.e1c.g5rt.appengine.core.entity.common.model.EntityModel;
import com.e1c.g5rt.appengine.core.mdd.common.types.MddType;

public interface EntityRefHolder extends MddType {

	String getUniqueId();

	EntityModel getEntityType();
}
