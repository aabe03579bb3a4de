/*
 * Ties the binary runtime's implementations to the interfaces the rest of the runtime depends on,
 * with every binding marked RuntimeComponent. Four bindings map a single key
 * (BinaryApplicationChecks, BinaryProvider, BlobIndex, IObjectStoreInspector) to one
 * implementation each, so each of those keys can have only that one binding in the graph. The
 * other four add elements to multibound sets: listeners for entity changed and deleted events, a
 * serialization support registrar and an after-apply handler, which live alongside any other
 * contributions to the same sets.
 */
package com.e1c.g5rt.appengine.binary.runtime.component;

import com.e1c.g5rt.appengine.binary.runtime.BinaryEngine;
import com.e1c.g5rt.appengine.binary.runtime.BinaryService;
import com.e1c.g5rt.appengine.binary.runtime.BlobIndex;
import com.e1c.g5rt.appengine.binary.runtime.G5ObjectStoreInspector;
import com.e1c.g5rt.appengine.binary.runtime.internal.BinaryPropertyListener;
import com.e1c.g5rt.appengine.binary.runtime.internal.BlobLinkRepository;
import com.e1c.g5rt.appengine.binary.runtime.internal.EntityAfterApplyHandler;
import com.e1c.g5rt.appengine.binary.runtime.internal.EntityDeletedListener;
import com.e1c.g5rt.appengine.binary.runtime.internal.serialization.SerializationSupportRegistrar;
import com.e1c.g5rt.appengine.core.binary.BinaryApplicationChecks;
import com.e1c.g5rt.appengine.core.binary.BinaryProvider;
import com.e1c.g5rt.appengine.core.entity.runtime.events.EntityChangedEvent;
import com.e1c.g5rt.appengine.core.entity.runtime.events.EntityDeletedEvent;
import com.e1c.g5rt.appengine.core.eventbus.EventListener;
import com.e1c.g5rt.appengine.core.prjapplier.api.spi.IAfterApplyHandler;
import com.e1c.g5rt.appengine.core.runtime.api.RuntimeComponent;
import com.e1c.g5rt.appengine.core.runtime.spi.SerializationSupport;
import com.e1c.g5rt.blobstorage.api.IObjectStoreInspector;

import dagger.Binds;
import dagger.Module;
import dagger.multibindings.IntoSet;

@Module
public interface RuntimeBindingsModule {

    /**
     * BinaryService is bound as the BinaryApplicationChecks interface, whatever the method name
     * says; consumers that need the checks receive the service.
     */
    @RuntimeComponent
    @Binds
    BinaryApplicationChecks bindBinaryService(BinaryService binaryService);

    /**
     * The listener goes into the set of EntityChangedEvent listeners, while the next binding feeds
     * the separate EntityDeletedEvent set, because the generic type is part of the key.
     */
    @RuntimeComponent
    @Binds
    @IntoSet
    EventListener<EntityChangedEvent> bindBinaryEventListener(BinaryPropertyListener listener);

    @RuntimeComponent
    @Binds
    @IntoSet
    EventListener<EntityDeletedEvent> bindEntityEventListener(EntityDeletedListener listener);

    @RuntimeComponent
    @Binds
    @IntoSet
    SerializationSupport bindSerializationSupport(SerializationSupportRegistrar support);

    @RuntimeComponent
    @Binds
    BinaryProvider bindBinaryEngine(BinaryEngine engine);

    /**
     * Any BlobIndex consumer receives the BlobLinkRepository implementation.
     */
    @RuntimeComponent
    @Binds
    BlobIndex bindBlobIndex(BlobLinkRepository blobIndex);

    /**
     * Set contribution, so the handler runs among any other after-apply handlers bound into the
     * same set.
     */
    @RuntimeComponent
    @Binds
    @IntoSet
    IAfterApplyHandler bindAfterApplyHandler(EntityAfterApplyHandler afterApplyHandler);

    /**
     * Exposes G5ObjectStoreInspector, built by G5ObjectStoreInspectorFactory, under the
     * IObjectStoreInspector interface.
     */
    @RuntimeComponent
    @Binds
    IObjectStoreInspector bindObjectStoreInspector(G5ObjectStoreInspector objectStoreInspector);
}
