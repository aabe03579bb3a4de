/*
 * After-apply handler that rebuilds the blob link index for every entity type the link repository
 * already lists. Each type is handled by applyEntity in its own transaction. Its stored links are
 * removed and the type id is resolved through the types provider. Binary references are then
 * collected from the entity's runtime metadata and registered before commit.
 */
package com.e1c.g5rt.appengine.binary.runtime.internal;

import com.e1c.g5rt.appengine.binary.runtime.BlobIndex;
import com.e1c.g5rt.appengine.core.entity.common.EntityRef;
import com.e1c.g5rt.appengine.core.entity.common.EntityRefHolder;
import com.e1c.g5rt.appengine.core.entity.common.rtmetadata.RuntimeEntityMetadata;
import com.e1c.g5rt.appengine.core.mdd.common.prjdescr.IProjectInfoRtMetadata;
import com.e1c.g5rt.appengine.core.mdd.common.types.providers.MddTypesProvider;
import com.e1c.g5rt.appengine.core.prjapplier.api.spi.IAfterApplyHandler;
import com.e1c.g5rt.appengine.core.rtmetadata.api.IRtMetadataProvider;
import com.e1c.g5rt.appengine.core.runtime.api.RuntimeComponent;
import com.e1c.g5rt.appengine.core.runtime.api.transaction.Transaction;
import com.e1c.g5rt.appengine.core.runtime.api.transaction.TransactionManager;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

import javax.inject.Inject;

@RuntimeComponent
public class EntityAfterApplyHandler implements IAfterApplyHandler {

    private final IRtMetadataProvider metadataProvider;
    private final BlobLinkRepository repository;
    private final MddTypesProvider typesProvider;
    private final TransactionManager transactionManager;
    private final BinaryReferenceCollector referenceCollector;


    @Inject
    public EntityAfterApplyHandler(IRtMetadataProvider metadataProvider, BlobLinkRepository repository,
          MddTypesProvider typesProvider, TransactionManager transactionManager,
          BinaryReferenceCollector referenceCollector) {

        this.metadataProvider = metadataProvider;
        this.repository = repository;
        this.typesProvider = typesProvider;
        this.transactionManager = transactionManager;
        this.referenceCollector = referenceCollector;
    }

    @Override
    public HandlerOrder order() {
        return HandlerOrder.THIRD;
    }

    @Override
    public void handle(IProjectInfoRtMetadata newManifestMetadata) {
        // The manifest argument is not used, since the work list comes from the repository; an
        // empty list returns without opening any transaction.
        List<String> entityTypes = repository.listEntityTypeIds();
        if (entityTypes.isEmpty()) {
            return;
        }
        for (String typeId : entityTypes) {
            // Each call commits separately, so an exception for one type stops the loop while
            // types already handled stay committed.
            applyEntity(typeId);
        }
    }

    public void applyEntity(String entityTypeId) {
        try (Transaction transaction = transactionManager.beginTransaction()) {
            // Removal comes first, inside the same transaction as re-registration, so a type's
            // links are replaced rather than added to and links to blobs no longer referenced do
            // not survive.
            repository.removeEntityType(entityTypeId);

            EntityRefHolder entityRefHolder = (EntityRefHolder) typesProvider.findByTypeId(entityTypeId);

            // The type id no longer resolves: the removal of its links is committed and nothing is
            // rebuilt.
            if (entityRefHolder == null) {
                transaction.commit();
                return;
            }

            // get entity metadata by entity's ref
            RuntimeEntityMetadata entityMetadata = metadataProvider.getRtMetadata(RuntimeEntityMetadata.MD_KEY.forEntity(entityRefHolder));

            // Each entity reference with its set of blob references becomes one EntityBlobs entry;
            // an entity type with no binary references registers an empty list.
            Map<EntityRef, Set<BlobIndex.BlobRef>> binaryLinks =
                referenceCollector.collectBinaryReferences(entityRefHolder, entityMetadata);
            repository.registerBlobs(
                StreamSupport.stream(binaryLinks.entrySet())
                    .map(entry -> new BlobIndex.EntityBlobs(entry.getKey(), entry.getValue()))
                    .collect(Collectors.toList()));
            transaction.commit();
        }
    }
}
