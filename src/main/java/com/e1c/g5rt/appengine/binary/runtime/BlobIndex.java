/*
 * Declares the contract for tracking which blobs each entity points to, together with the value
 * types passed in and out of it. Callers register an entity's blobs through EntityBlobs batches,
 * each holding BlobRef pairs of a blob id and the attribute model it belongs to. Lookups answer by
 * entity and property or by entity type, and return sets whose duplicates are collapsed by the
 * value equality of BlobId and BlobLocator.
 */
package com.e1c.g5rt.appengine.binary.runtime;

import com.e1c.annotations.Nullable;
import com.e1c.g5.treesql.ast.expressions.IExpression;
import com.e1c.g5.treesql.ast.statements.IFromListItem;
import com.e1c.g5.treesql.parameters.IHostParameterContainer;
import com.e1c.g5rt.appengine.core.entity.common.EntityRef;
import com.e1c.g5rt.appengine.core.entity.common.model.AttributeModel;
import com.e1c.g5rt.appengine.core.runtime.api.RuntimeComponent;
import com.e1c.g5rt.blobstorage.api.BlobId;

import java.util.Collection;
import java.util.Set;
import java.util.UUID;

import java8.util.Objects;

/**
 * Index of binaries used by entity.
 */
@RuntimeComponent
public interface BlobIndex {

    /**
     * Update collection of blob ids for the entities.
     *
     * @param allBlobs blob ids to set for the entity
     */
    void registerBlobs(Collection<EntityBlobs> allBlobs);

    /**
     * Removes the links of the entities whose ids entityId gives for the rows of source. condition
     * may be null when there is no filter.
     */
    void registerColumnAccess(IHostParameterContainer hostParameters, IFromListItem source, @Nullable IExpression condition,
            IExpression entityId);

    /**
     * Takes an entity reference, a property UUID and a set of candidate blob ids, and returns a
     * set of blob ids.
     */
    Set<BlobId> findBlobIds(EntityRef entity, UUID propertyId, Collection<BlobId> blobIds);

    /**
     * Takes the entity type as a plain string; duplicates in the result are decided by
     * BlobLocator.equals, which compares all three fields.
     */
    Set<BlobLocator> findBlobLocators(String entityTypeId);

    /**
     * Keeps the collection it is given without copying it, so later changes the caller makes to
     * that collection show through getBlobs(). It has no equals or hashCode, so two batches are
     * equal only when they are the same object.
     */
    final class EntityBlobs {

        private final EntityRef entity;
        private final Collection<BlobRef> blobs;

        public EntityBlobs(EntityRef entity, Collection<BlobRef> blobs) {
            this.entity = entity;
            this.blobs = blobs;
        }

        public EntityRef getEntity() {
            return entity;
        }

        public Collection<BlobRef> getBlobs() {
            return blobs;
        }
    }

    /**
     * Value type whose equality needs both the blob id and the attribute model to match; the same
     * blob under two different attributes gives two distinct refs. Both fields may be null, since
     * Objects.equals and Objects.hash accept null.
     */
    final class BlobRef {
        private final BlobId blobId;
        private final AttributeModel model;

        public BlobRef(BlobId blobId, AttributeModel model) {
            this.blobId = blobId;
            this.model = model;
        }

        public BlobId getBlobId() {
            return blobId;
        }

        public AttributeModel getModel() {
            return model;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            // getClass() is compared rather than instanceof; the class is final, so the two checks
            // give the same result here.
            if (o == null || getClass() != o.getClass())
                return false;
            BlobRef blobRef = (BlobRef) o;
            return Objects.equals(blobId, blobRef.blobId) && Objects.equals(model, blobRef.model);
        }

        @Override
        public int hashCode() {
            return Objects.hash(blobId, model);
        }
    }

    /**
     * Equality covers blob id, name and UUID together, so two locators for the same blob that
     * differ only in name both stay in a Set.
     */
    final class BlobLocator {
        private final BlobId blobId;
        private final String name;
        private final UUID uuid;

        public BlobLocator(BlobId blobId, String name, UUID uuid) {
            this.blobId = blobId;
            this.name = name;
            this.uuid = uuid;
        }

        public BlobId getBlobId() {
            return blobId;
        }

        public String getName() {
            return name;
        }

        public UUID getUuid() {
            return uuid;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;
            BlobLocator that = (BlobLocator) o;
            return Objects.equals(blobId, that.blobId) && Objects.equals(name, that.name)
                    && Objects.equals(uuid, that.uuid);
        }

        @Override
        public int hashCode() {
            return Objects.hash(blobId, name, uuid);
        }
    }
}
