/*
 * Keeps blob link records in step with entity changes. On each entity-changed event it walks the
 * entity's properties whose type set includes a binary type and compares each property's current
 * value with its value in the event's old state. It then passes the blob ids that appeared or
 * disappeared to the link repository. A property with no old value has all its current blob ids
 * inserted; otherwise the two id sets are diffed.
 */
package com.e1c.g5rt.appengine.binary.runtime.internal;

import com.e1c.g5rt.appengine.binary.runtime.BlobReferences;
import com.e1c.g5rt.appengine.core.entity.common.EntityObject;
import com.e1c.g5rt.appengine.core.entity.common.model.AttributeModel;
import com.e1c.g5rt.appengine.core.entity.runtime.events.EntityChangedEvent;
import com.e1c.g5rt.appengine.core.eventbus.EventHandler;
import com.e1c.g5rt.appengine.core.mdd.common.struct.storable.StorableDescriptor;
import com.e1c.g5rt.appengine.core.runtime.api.RuntimeComponent;
import com.e1c.g5rt.blobstorage.api.BlobId;
import com.e1c.g5rt.types.struct.G5Structure;
import com.google.common.collect.Sets;

import java.util.Objects;
import java.util.Set;

import javax.inject.Inject;

@RuntimeComponent
public final class BinaryPropertyListener implements EventHandler<EntityChangedEvent> {

    private final BlobLinkRepository repository;

    private final StorableDescriptor storableDescriptor;

    @Inject
    BinaryPropertyListener(BlobLinkRepository repository, StorableDescriptor storableDescriptor) {
        this.repository = repository;
        this.storableDescriptor = storableDescriptor;
    }

    public void dispatchPropertyChanges(EntityChangedEvent event) {
        EntityObject entity = event.getEntity();
        for (AttributeModel property : entity.getModel().properties()) {
            // Only properties whose declared types include a binary type are considered; their
            // values are never read otherwise.
            if (BlobReferences.containsBinaryType(property.getTypeSet(), storableDescriptor)) {
                Object newObject = entity.getValue(property);

                G5Structure oldState = event.getOldState();
                // A null old state is treated as a null old value for every property.
                Object oldObject = oldState == null ? null : oldState.getFieldValue(property.getQNames());

                // Equal values, including both null, need no link changes for this property.
                if (Objects.equals(newObject, oldObject)) {
                    continue;
                }

                // With no old value, every blob id of the new value is inserted and nothing is
                // cleared.
                if (oldObject == null) {
                    insertBlobIds(entity, property, newObject);
                } else {
                    Set<BlobId> newBlobIds = BlobReferences.collectBlobIds(newObject);
                    Set<BlobId> oldBlobIds = BlobReferences.collectBlobIds(oldObject);

                    // Example: old ids {a,b} and new ids {b,c} give created {c} and deleted {a},
                    // while b keeps its link; Sets.difference returns views of the two sets.
                    Set<BlobId> createdBlobIds = Sets.difference(newBlobIds, oldBlobIds);
                    Set<BlobId> deletedBlobIds = Sets.difference(oldBlobIds, newBlobIds);

                    // New links are inserted before old ones are cleared, and both calls are made
                    // even when a set is empty.
                    repository.insertNewBlobLinks(new EntityBlobRequest(entity.getReference(), property, createdBlobIds));
                    repository.clearBlobLinks(new EntityBlobRequest(entity.getReference(), property, deletedBlobIds));
                }
            }
        }
    }

    @Override
    public void handle(EntityChangedEvent event) {
        dispatchPropertyChanges(event);
    }

    private void insertBlobIds(EntityObject entity, AttributeModel attributeModel, Object object) {
        Set<BlobId> createdBlobIds = BlobReferences.collectBlobIds(object);
        EntityBlobRequest entityBlobRequest = new EntityBlobRequest(entity.getReference(), attributeModel, createdBlobIds);
        repository.insertNewBlobLinks(entityBlobRequest);
    }

}
