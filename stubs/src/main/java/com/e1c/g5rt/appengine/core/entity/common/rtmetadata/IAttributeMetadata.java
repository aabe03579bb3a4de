// Stand-in for the platform's runtime entity metadata: an attribute as the metadata describes it.
package com.e1c.g5rt.appengine.core.entity.common.rtmetadata;

import com.e1c.g5rt.appengine.core.entity.common.model.AttributeModel;

public interface IAttributeMetadata extends AttributeModel {
}
