/*
 * Verifies that binary storage is consistent, in two passes. The first pass pages through the blob
 * records. For each one it checks that its storage is reachable and that the stored content length
 * matches the record. On request it also checks that a SHA-256 of the content matches the recorded
 * signature, and it puts each problem blob into a map as UNAVAILABLE or CORRUPTED. The second pass
 * collects the blob references held by each entity type, loads them into a temporary table, and
 * runs two left-join queries. These find references missing from the persisted reference table or
 * lacking a blob record, and persisted references that no collected reference matches. Each
 * finding goes to the optional error handler and to the log.
 */
package com.e1c.g5rt.appengine.binary.runtime;

import static com.e1c.g5.treesql.dsl.Expressions.and;
import static com.e1c.g5.treesql.dsl.Expressions.isNull;
import static com.e1c.g5.treesql.dsl.Expressions.or;
import static com.e1c.g5.treesql.dsl.QueryConstruct.columns;
import static com.e1c.g5.treesql.dsl.QueryConstruct.from;
import static com.e1c.g5.treesql.dsl.QueryConstruct.insert;
import static com.e1c.g5.treesql.dsl.QueryConstruct.into;
import static com.e1c.g5.treesql.dsl.QueryConstruct.parameters;
import static com.e1c.g5.treesql.dsl.QueryConstruct.selectQuery;
import static com.e1c.g5.treesql.dsl.QueryConstruct.where;
import static com.e1c.g5.treesql.dsl.RowsSourcePlaceHolder.t1;
import static com.e1c.g5.treesql.dsl.RowsSourcePlaceHolder.t2;
import static com.e1c.g5.treesql.dsl.RowsSourcePlaceHolder.t3;
import static com.e1c.g5.treesql.dsl.SelectList.select;
import static com.e1c.g5.treesql.dsl.ViewWithoutAlias.view;

import com.e1c.annotations.Nullable;
import com.e1c.g5.datalayer.misc.LongName;
import com.e1c.g5.datalayer.misc.ShortName;
import com.e1c.g5.datalayer.views.impl.TempTableRegularFieldData;
import com.e1c.g5.treesql.ast.statements.InsertValuesStatement;
import com.e1c.g5.treesql.ast.statements.SelectStatement;
import com.e1c.g5.treesql.dsl.HostParameterContainer;
import com.e1c.g5.treesql.execution.ITreeSqlConnectionTempTablesManager;
import com.e1c.g5.treesql.execution.ITreeSqlExecutor;
import com.e1c.g5.treesql.execution.ITreeSqlRow;
import com.e1c.g5.treesql.execution.ITreeSqlRowSet;
import com.e1c.g5.treesql.execution.ITreeSqlTempTablesScope;
import com.e1c.g5.treesql.execution.TreeSqlExecuteOptions;
import com.e1c.g5rt.appengine.binary.common.BinaryCommonConstants;
import com.e1c.g5rt.appengine.binary.runtime.internal.BlobRepository;
import com.e1c.g5rt.appengine.binary.runtime.internal.BinaryReferenceCollector;
import com.e1c.g5rt.appengine.binary.runtime.internal.ImmutableBlob;
import com.e1c.g5rt.appengine.core.entity.common.rtmetadata.IAttributeMetadata;
import com.e1c.g5rt.appengine.core.entity.common.rtmetadata.RuntimeEntityMetadata;
import com.e1c.g5rt.appengine.core.entity.common.EntityRef;
import com.e1c.g5rt.appengine.core.entity.common.EntityRefHolder;
import com.e1c.g5rt.appengine.core.entity.common.model.AttributeModel;
import com.e1c.g5rt.appengine.core.mdd.common.types.MddType;
import com.e1c.g5rt.appengine.core.mdd.common.types.providers.MddTypesProvider;
import com.e1c.g5rt.appengine.core.mdd.model.rtmetadata.RtMetadataItem;
import com.e1c.g5rt.appengine.core.rtmetadata.api.IRtMetadataProvider;
import com.e1c.g5rt.appengine.core.runtime.api.RuntimeComponent;
import com.e1c.g5rt.blobstorage.api.BlobId;
import com.e1c.g5rt.blobstorage.api.ContentStorageId;
import com.e1c.g5rt.blobstorage.api.IContentStorage;
import com.e1c.g5rt.blobstorage.api.IObjectStoreInspector;
import com.e1c.g5rt.exceptions.common.G5InterruptedException;
import com.e1c.g5rt.utils.crypto.Sha256Signature;
import com.google.common.collect.ImmutableList;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import java8.util.stream.StreamSupport;

import javax.inject.Inject;

@RuntimeComponent
public final class G5ObjectStoreInspector implements IObjectStoreInspector {

    /**
     * Number of blob records fetched per page; a page shorter than this is taken as the last one.
     */
    private static final int BATCH_SIZE = 1000;

    private final BlobRepository blobRecordStore;
    private final IRtMetadataProvider metadataProvider;
    private final MddTypesProvider typeProvider;
    private final BinaryReferenceCollector referenceCollector;
    private final ITreeSqlExecutor executor;
    private final ITreeSqlConnectionTempTablesManager tempTablesManager;

    @Inject
    G5ObjectStoreInspector(BlobRepository blobRecordStore,
                           IRtMetadataProvider metadataProvider,
                           MddTypesProvider typeProvider,
                           BinaryReferenceCollector referenceCollector,
                           ITreeSqlExecutor executor,
                           ITreeSqlConnectionTempTablesManager tempTablesManager) {
        this.blobRecordStore = blobRecordStore;
        this.metadataProvider = metadataProvider;
        this.typeProvider = typeProvider;
        this.referenceCollector = referenceCollector;
        this.executor = executor;
        this.tempTablesManager = tempTablesManager;
    }

    @Override
    public boolean check(boolean checkHashSum, @Nullable IErrorHandler handler) {
        Map<BlobId, BlobContentState> blobsState = checkBlobs(checkHashSum, handler);
        boolean entityBlobMappingIsValid = checkEntityBlobReferences(blobsState, handler);
        return blobsState.isEmpty() && entityBlobMappingIsValid;
    }

    /**
     * Returns only the blobs with problems; a blob absent from the map either passed or was
     * skipped for having no signature. With 2500 records the pages hold 1000, 1000 and 500 rows,
     * and the short third page ends the loop; with exactly 2000, a third call returns an empty
     * page and ends it.
     */
    private Map<BlobId, BlobContentState> checkBlobs(boolean checkHashSum, IErrorHandler handler) {
        Map<BlobId, BlobContentState> content = new HashMap<>();
        BlobId lastBlobId = null;
        // Caches each storage's availability by storage id, so isAvailable is asked once per
        // storage. The warning and handler call happen only the first time a storage is found
        // down, and later blobs on it are marked unavailable silently.
        Map<ContentStorageId, Boolean> availableStorages = new HashMap<>();

        while (true) {

            List<ImmutableBlob> page = blobRecordStore.listBlobs(BATCH_SIZE, lastBlobId);

            for (ImmutableBlob blob : page) {

                // Checked once per blob, so a long scan can be stopped between blobs.
                G5InterruptedException.throwOnThreadInterrupted();

                // Blobs without a recorded signature are left out of every check and are later
                // treated as normal.
                if (blob.isSignatureMissing()) {
                    continue;
                }

                final IContentStorage storage = blob.getStorage();

                try {

                    Boolean storageAvailable = availableStorages.get(blob.storageId());

                    if (storageAvailable == null) {
                        storageAvailable = storage.isAvailable();
                        availableStorages.put(blob.storageId(), storageAvailable);
                        if (!storageAvailable) {
                            if (handler != null) {
                                handler.storageNotAvailable(storage);
                            }
                            BinaryService.LOG.warn("Storage not available - storage id: {}, storage {}",
                                storage.getId(), storage);
                        }
                    }

                    if (!storageAvailable) {
                        content.put(blob.id(), BlobContentState.UNAVAILABLE);
                        continue;
                    }

                    // A null length means the content is absent from the storage, as opposed to
                    // present with a different size.
                    Long realBytesCount = storage.tryGetContentLength(blob.contentId());

                    G5InterruptedException.throwOnThreadInterrupted();

                    if (realBytesCount == null) {

                        if (handler != null) {
                            handler.blobNotFoundInStorage(blob, storage, blob.contentId().getBlockFileName());
                        }
                        BinaryService.LOG.info("Blob not found in storage - "
                                + "id: {}, storage: {} ({}), file name: {}",
                            blob.id().getBytes().toHexString(), storage, storage.getId(),
                            blob.contentId().getBlockFileName());
                        content.put(blob.id(), BlobContentState.UNAVAILABLE);
                        continue;
                    }

                    // Compared with equals since the value is boxed; a mismatch marks the blob
                    // corrupted without reading its content.
                    if (!realBytesCount.equals(blob.contentLength())) {

                        if (handler != null) {
                            handler.blobLengthNotEqualMetadata(blob, storage, blob.contentId().getBlockFileName());
                        }
                        BinaryService.LOG.info("Blob length not equal metadata - "
                                + "id: {}, length: {} / actual {}, storage: {} ({}), file name: {}",
                            blob.id().getBytes().toHexString(), blob.contentLength(), realBytesCount,
                            storage, storage.getId(), blob.contentId().getBlockFileName());
                        content.put(blob.id(), BlobContentState.CORRUPTED);
                        continue;
                    }

                    // Hashing reads the whole content, so it runs only on request and only after
                    // the cheaper length check has passed.
                    if (checkHashSum) {
                        Sha256Signature signature = computeSignature(blob);

                        if (!blob.signatureInfo().equals(signature)) {

                            if (handler != null) {
                                handler.blobSignatureNotEqualMetadata(blob, storage, blob.contentId().getBlockFileName());
                            }
                            BinaryService.LOG.info("Blob signature not equal metadata - "
                                    + "id: {}, storage: {} ({}), file name: {}",
                                blob.id().getBytes().toHexString(), storage, storage.getId(),
                                blob.contentId().getBlockFileName());
                            content.put(blob.id(), BlobContentState.CORRUPTED);
                        }
                    }

                } catch (Exception e) {

                    // Called before anything is recorded, so an exception it throws ends the whole
                    // check instead of marking this blob.
                    G5InterruptedException.throwOnInterrupted(e);

                    // Any other failure while probing, including an error rethrown from
                    // computeSignature, marks the blob unavailable rather than corrupted.
                    content.put(blob.id(), BlobContentState.UNAVAILABLE);

                    if (handler != null) {
                        handler.blobCheckError(blob, storage, blob.contentId().getBlockFileName(), e);
                    }
                    BinaryService.LOG.warn("Blob check error occurred - id: {}, storage: {} ({}), file name: {}",
                        blob.id().getBytes().toHexString(), storage, storage.getId(),
                        blob.contentId().getBlockFileName(), e);
                }
            }

            if (page.size() < BATCH_SIZE) {
                break;
            }
            // The next page is requested after the last id of this one, relying on listBlobs to
            // continue from that id.
            lastBlobId = page.get(page.size() - 1).id();
        }

        return content;
    }

    /**
     * Streams the content through a SHA-256 input wrapper and discards the bytes read into the
     * buffer. Reading until a negative count, which marks end of stream, lets the wrapper see
     * every byte before the signature is taken. Any failure, including one when closing the
     * stream, is rethrown unchecked.
     */
    private Sha256Signature computeSignature(ImmutableBlob blob) {
        final byte[] buf = new byte[8096];
        try (InputStream is = blob.readContent()) {
            Sha256Signature.Input input = Sha256Signature.newInput(is);

            int n;
            do {
                n = input.read(buf, 0, buf.length);
            } while (n >= 0);

            return input.getSignature();
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast lets the original exception propagate unchanged. The RuntimeException
        // return type exists only so callers can write throw sneakyThrow(e); the method never
        // returns.
        throw (T) thrown;
    }

    /**
     * Returns false if either query finds a mismatch. References to blobs already marked
     * unavailable or corrupted are reported but do not change the result here. The temporary table
     * exists only inside the scope, so every insert and both queries must run before the scope
     * closes.
     */
    private boolean checkEntityBlobReferences(Map<BlobId, BlobContentState> blobsState, IErrorHandler handler) {

        Collection<RtMetadataItem> entities = metadataProvider
            .getChildObjects(RuntimeEntityMetadata.MD_KEY);

        boolean valid = true;

        try (ITreeSqlTempTablesScope scope = tempTablesManager.createTempTablesScope()) {

            // Column types are copied from the persisted reference table's fields, so the joins
            // below compare values of the same types.
            executor.createTempTable(scope, BlobRefStatements.tempTableName,
                // @formatter:off
                StreamSupport.stream(BlobRefStatements.tempTableColumns)
                    .map(n -> new TempTableRegularFieldData(n,
                        BinaryCommonConstants.BLOB_REFS_TABLE.getField(n).getDataType(), null))
                    .toList()
                // @formatter:on
            );

            // Keyed by entity type unique id. These maps let the query loops turn the type id in a
            // row back into names; a type id not found here is reported as missing.
            Map<String, EntityRefHolder> entityRefHolderById = new HashMap<>();
            Map<String, RuntimeEntityMetadata> entityMetadataById = new HashMap<>();

            for (RtMetadataItem item : entities) {

                // A metadata item whose type is not an EntityRefHolder yields no references and is
                // skipped.
                MddType type = typeProvider.findType(item.getQualifiedName().getLastSegment());

                if (!(type instanceof EntityRefHolder)) {
                    continue;
                }

                EntityRefHolder entityRefHolder = (EntityRefHolder) type;
                entityRefHolderById.put(entityRefHolder.getUniqueId(), entityRefHolder);
                entityMetadataById.put(entityRefHolder.getUniqueId(), (RuntimeEntityMetadata) item.getMetadata());

                // @formatter:off
                Map<EntityRef, Set<BlobIndex.BlobRef>> refsMap = referenceCollector
                    .collectBinaryReferences(entityRefHolder, (RuntimeEntityMetadata) item.getMetadata());

                // Nothing to insert for this type; skipping it also avoids sending an empty batch.
                if (refsMap.isEmpty()) {
                    continue;
                }

                List<HostParameterContainer> params = new ArrayList<>(refsMap.size());
                for (Map.Entry<EntityRef, Set<BlobIndex.BlobRef>> entry : refsMap.entrySet()) {

                    EntityRef entityRef = entry.getKey();

                    String entityId = entityRef.getKeyString();
                    String entityTypeId = entityRef.getHolder().getUniqueId();

                    for (BlobIndex.BlobRef blobRef : entry.getValue()) {

                        AttributeModel md = blobRef.getModel();

                        BlobId blobId = blobRef.getBlobId();
                        // Blobs absent from the state map, including those skipped for having no
                        // signature, count as normal.
                        BlobContentState contentState = blobsState.getOrDefault(blobId, BlobContentState.NORMAL);

                        if (contentState == BlobContentState.UNAVAILABLE) {

                            if (handler != null) {
                                handler.entityBlobNotFoundInStorage(type.getQNames().toString(), entityTypeId,
                                    md.getName().toString(), md.getId().toString(),
                                    entityRef.toString(), entityId, blobId);
                            }
                            BinaryService.LOG.info("Entity blob not found in storage - "
                                    + "entity {} ({}), property: {} ({}), key: {} ({}), blob id: {}",
                                type.getQNames(), entityTypeId, md.getName(), md.getId(),
                                entityRef, entityId, blobId.getBytes().toHexString());

                        } else if (contentState == BlobContentState.CORRUPTED) {

                            if (handler != null) {
                                handler.entityBlobSignatureNotEqualMetadata(type.getQNames().toString(), entityTypeId,
                                    md.getName().toString(), md.getId().toString(),
                                    entityRef.toString(), entityId, blobId);
                            }

                            BinaryService.LOG.info("Entity blob signature not equal metadata - "
                                    + "entity {} ({}), property: {} ({}), key: {} ({}), blob id: {}",
                                type.getQNames(), entityTypeId, md.getName(), md.getId(),
                                entityRef, entityId, blobId.getBytes().toHexString());
                        }

                        // Every reference is inserted whatever its blob state, so the queries
                        // below still compare it against the persisted references.
                        params.add(HostParameterContainer.of(
                            "blobId", blobId.getBytes(),
                            "entityId", entityId,
                            "propertyId", md.getId(),
                            "typeId", entityTypeId));
                    }
                }

                // One batch per entity type, sending all of that type's references in a single
                // call.
                executor.executeDmlBatch(scope, BlobRefStatements.insertTempRefs, params);
            }

            // Suppose a collected row (blob A, entity E, property P) has no persisted reference
            // row. It comes back with noBlob false if blob A still has a record, or true if that
            // record is gone as well.
            try (ITreeSqlRowSet rowSet = executor.executeQuery(scope, BlobRefStatements.selectUnmatchedRefs,
                    TreeSqlExecuteOptions.NO_CURSOR)) {

                for (ITreeSqlRow row : rowSet) {

                    BlobId blobId = BlobId.fromBytes(row.getBytes(BinaryCommonConstants.BLOB_ID.toUnqualified()));
                    String entityId = row.getString(BinaryCommonConstants.ENTITY_ID.toUnqualified());
                    UUID attributeId = row.getUuid(BinaryCommonConstants.PROPERTY_ID.toUnqualified());
                    String entityTypeId = row.getString(BinaryCommonConstants.TYPE_ID.toUnqualified());
                    // noBlob is true when the blobs table has no row for this id; the handler
                    // receives its negation, meaning that the blob exists.
                    boolean blobNotFound = row.getBoolean("noBlob");

                    EntityRefHolder entityRefHolder = entityRefHolderById.get(entityTypeId);
                    RuntimeEntityMetadata entityMd = entityMetadataById.get(entityTypeId);
                    // Either lookup may yield null, for example for a type id that was not
                    // collected above. That case is reported as missing instead of failing.
                    IAttributeMetadata attrMd = entityMd == null ? null : entityMd.getProperty(attributeId);

                    if (handler != null) {
                        handler.entityBlobPersistentReferenceNotFound(
                            entityRefHolder == null ? "missing" : entityRefHolder.getQNames().toString(),
                            entityTypeId,
                            attrMd == null ? "missing" : attrMd.getName().toString(),
                            attributeId.toString(),
                            entityId,
                            blobId, !blobNotFound);
                    }
                    BinaryService.LOG.info("Entity blob persistent reference not found - "
                            + "entity {} ({}), property: {} ({}), key: {}, blob id: {}",
                        entityRefHolder == null ? "missing" : entityRefHolder.getQNames(), entityTypeId,
                        attrMd == null ? "missing" : attrMd.getName(), attributeId,
                        entityId, blobId.getBytes().toHexString()
                            + (blobNotFound ? " - blob not found" : ""));

                    valid = false;
                }
            }

            // Finds the reverse case: persisted reference rows that match no reference collected
            // from the entities.
            try (ITreeSqlRowSet rowSet = executor.executeQuery(scope, BlobRefStatements.selectMissingEntityRefs,
                    TreeSqlExecuteOptions.NO_CURSOR)) {

                for (ITreeSqlRow row : rowSet) {

                    BlobId blobId = BlobId.fromBytes(row.getBytes(BinaryCommonConstants.BLOB_ID.toUnqualified()));
                    String entityId = row.getString(BinaryCommonConstants.ENTITY_ID.toUnqualified());
                    UUID attributeId = row.getUuid(BinaryCommonConstants.PROPERTY_ID.toUnqualified());
                    String entityTypeId = row.getString(BinaryCommonConstants.TYPE_ID.toUnqualified());
                    boolean blobNotFound = row.getBoolean("noBlob");

                    EntityRefHolder entityRefHolder = entityRefHolderById.get(entityTypeId);
                    RuntimeEntityMetadata entityMd = entityMetadataById.get(entityTypeId);
                    IAttributeMetadata attrMd = entityMd == null ? null : entityMd.getProperty(attributeId);

                    if (handler != null) {
                        handler.persistentReferenceEntityNotFound(
                            entityRefHolder == null ? "missing" : entityRefHolder.getQNames().toString(),
                            entityTypeId,
                            attrMd == null ? "missing" : attrMd.getName().toString(),
                            attributeId.toString(),
                            entityId,
                            blobId, !blobNotFound);
                    }

                    BinaryService.LOG.info("Persistent reference entity not found - entity {} ({}), property: {} ({}), key: "
                            + "{}, blob id: {}",
                        entityRefHolder == null ? "missing" : entityRefHolder.getQNames(), entityTypeId,
                        attrMd == null ? "missing" : attrMd.getName(), attributeId, entityId,
                        blobId.getBytes().toHexString() + (blobNotFound ? " - blob not found" : ""));

                    valid = false;
                }
            }
        }

        return valid;
    }

    /**
     * Only UNAVAILABLE and CORRUPTED are ever stored in the state map; NORMAL is the default for
     * blobs absent from it.
     */
    private enum BlobContentState {
        NORMAL,
        UNAVAILABLE,
        CORRUPTED,
    }

    /**
     * Statements are built once as constants and reused by every check; all of them use the one
     * temporary table name.
     */
    private static final class BlobRefStatements {

        public static final LongName tempTableName = LongName.unqualified("BlobRefTemp");

        /**
         * Order matters: insertTempRefs lists its parameters blobId, entityId, propertyId and
         * typeId in this same order.
         */
        public static final List<ShortName> tempTableColumns = ImmutableList.of(
            BinaryCommonConstants.BLOB_ID,
            BinaryCommonConstants.ENTITY_ID,
            BinaryCommonConstants.PROPERTY_ID,
            BinaryCommonConstants.TYPE_ID);

        public static final InsertValuesStatement insertTempRefs = insert(
            into(tempTableName),
            columns(tempTableColumns),
            parameters("blobId", "entityId", "propertyId", "typeId"));

        /**
         * Left-joins each collected reference to the persisted references on blob, entity and
         * property, and to the blobs table on blob id; type id is not part of the match. Rows are
         * kept where either join found nothing.
         */
        public static final SelectStatement selectUnmatchedRefs = selectQuery(
            select(
                t1().field(BinaryCommonConstants.BLOB_ID),
                t1().field(BinaryCommonConstants.ENTITY_ID),
                t1().field(BinaryCommonConstants.PROPERTY_ID),
                t1().field(BinaryCommonConstants.TYPE_ID),
                isNull(t3().field(BinaryCommonConstants.BLOB_ID)).as("noBlob")),
            from(view(tempTableName).as(t1())
                .leftJoin(view(BinaryCommonConstants.BLOB_REFS_TABLE.getTableName()).as(t2())).on(and(
                    t1().field(BinaryCommonConstants.BLOB_ID).eq(t2().field(BinaryCommonConstants.BLOB_ID)),
                    t1().field(BinaryCommonConstants.ENTITY_ID).eq(t2().field(BinaryCommonConstants.ENTITY_ID)),
                    t1().field(BinaryCommonConstants.PROPERTY_ID).eq(t2().field(BinaryCommonConstants.PROPERTY_ID))))
                .leftJoin(view(BinaryCommonConstants.BLOBS_TABLE.getTableName()).as(t3()))
                .on(t1().field(BinaryCommonConstants.BLOB_ID).eq(t3().field(BinaryCommonConstants.BLOB_ID)))),
            where(or(
                t2().field(BinaryCommonConstants.BLOB_ID).isNull(),
                t3().field(BinaryCommonConstants.BLOB_ID).isNull())));

        /**
         * Starts from the persisted references, left-joins the collected ones on the same three
         * columns and keeps rows with no collected match. Here the blobs join only fills the
         * noBlob flag and does not filter rows.
         */
        public static final SelectStatement selectMissingEntityRefs = selectQuery(
            select(t1().field(BinaryCommonConstants.BLOB_ID), t1().field(BinaryCommonConstants.ENTITY_ID),
                t1().field(BinaryCommonConstants.PROPERTY_ID), t1().field(BinaryCommonConstants.TYPE_ID),
                isNull(t3().field(BinaryCommonConstants.BLOB_ID)).as("noBlob")),
            from(view(BinaryCommonConstants.BLOB_REFS_TABLE.getTableName()).as(t1())
                .leftJoin(view(tempTableName).as(t2())).on(and(
                    t1().field(BinaryCommonConstants.BLOB_ID).eq(t2().field(BinaryCommonConstants.BLOB_ID)),
                    t1().field(BinaryCommonConstants.ENTITY_ID).eq(t2().field(BinaryCommonConstants.ENTITY_ID)),
                    t1().field(BinaryCommonConstants.PROPERTY_ID).eq(t2().field(BinaryCommonConstants.PROPERTY_ID))))
                .leftJoin(view(BinaryCommonConstants.BLOBS_TABLE.getTableName()).as(t3()))
                .on(t1().field(BinaryCommonConstants.BLOB_ID).eq(t3().field(BinaryCommonConstants.BLOB_ID)))),
            where(t2().field(BinaryCommonConstants.BLOB_ID).isNull()));
    }
}
