/*
 * Bundles one entity, one attribute model and the blob ids to link or unlink for that attribute.
 * BlobLinkRepository's per-property methods read these values.
 */
package com.e1c.g5rt.appengine.binary.runtime.internal;

import com.e1c.g5rt.appengine.core.entity.common.EntityRef;
import com.e1c.g5rt.appengine.core.entity.common.model.AttributeModel;
import com.e1c.g5rt.blobstorage.api.BlobId;
import com.e1c.g5rt.utils.common.G5Preconditions;

import java.util.Collection;

final class EntityBlobRequest {

    private final Collection<BlobId> blobIds;
    private final EntityRef entity;
    private final AttributeModel model;

    /**
     * All three arguments are checked for null. The id collection is stored as given, not copied,
     * and an empty one makes the repository methods return early.
     */
    EntityBlobRequest(EntityRef entity, AttributeModel model, Collection<BlobId> blobIds) {
        G5Preconditions.checkArgumentNotNull(entity);
        G5Preconditions.checkArgumentNotNull(model);
        G5Preconditions.checkArgumentNotNull(blobIds);

        this.entity = entity;
        this.model = model;
        this.blobIds = blobIds;
    }

    EntityRef getEntity() {
        return entity;
    }

    AttributeModel getModel() {
        return model;
    }

    Collection<BlobId> getBlobIds() {
        return blobIds;
    }
}
