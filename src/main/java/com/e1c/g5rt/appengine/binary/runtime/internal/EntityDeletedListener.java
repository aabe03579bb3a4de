/*
 * Subscribes to entity deletion events and, for each event, has the repository drop every blob
 * link of the deleted entity through its reference. This happens under the entity lock and needs
 * an open transaction.
 */
package com.e1c.g5rt.appengine.binary.runtime.internal;

import com.e1c.g5rt.appengine.core.entity.runtime.events.EntityDeletedEvent;
import com.e1c.g5rt.appengine.core.eventbus.EventSubscriber;
import com.e1c.g5rt.appengine.core.runtime.api.RuntimeComponent;

import javax.inject.Inject;

@RuntimeComponent
public final class EntityDeletedListener implements EventSubscriber<EntityDeletedEvent> {

    private final BlobLinkRepository repository;

    @Inject
    public EntityDeletedListener(BlobLinkRepository repository) {
        this.repository = repository;
    }

    @Override
    public void onEvent(EntityDeletedEvent event) {
        repository.removeEntityBlobLinks(event.getEntity().getReference());
    }
}
