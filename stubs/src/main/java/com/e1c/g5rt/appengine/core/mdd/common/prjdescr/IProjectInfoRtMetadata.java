// Stand-in for the platform's project description: the entity types a project declares.
package com.e1c.g5rt.appengine.core.mdd.common.prjdescr;

import com.e1c.g5rt.appengine.core.entity.runtime.EntityType;

import java.util.Collection;

public interface IProjectInfoRtMetadata {

	Collection<EntityType> getEntityTypes();
}
