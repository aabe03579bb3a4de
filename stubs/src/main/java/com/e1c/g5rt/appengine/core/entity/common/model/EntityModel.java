// Stand-in for the platform's entity model: an entity type's attributes and the view its entities live in.
package com.e1c.g5rt.appengine.core.entity.common.model;

import com.e1c.g5.datalayer.misc.LongName;

import java.util.List;

public interface EntityModel {

	LongName getViewName();

	List<? extends AttributeModel> properties();
}
