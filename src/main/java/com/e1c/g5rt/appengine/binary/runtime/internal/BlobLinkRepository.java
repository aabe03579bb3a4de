/*
 * Keeps a table that links blob ids to the entity, property and entity type that reference them,
 * and moves linked blobs out of the transient generation. Each query and change is a tree-SQL
 * statement built once in the Statements holder. Each call runs that statement through the
 * executor with its own named-parameter container. Most write methods require an open transaction,
 * and the per-entity ones hold an exclusive entity lock while they touch the database. Links are
 * added for one property or in bulk. They are removed per link, per entity, per entity type, or by
 * joining a source the caller supplies. Lookups return existing ids, locators or type ids.
 */
package com.e1c.g5rt.appengine.binary.runtime.internal;

import static com.e1c.g5.treesql.ast.misc.DeepCopyableKt.deepCopy;
import static com.e1c.g5.treesql.dsl.Expressions.and;
import static com.e1c.g5.treesql.dsl.Expressions.constant;
import static com.e1c.g5.treesql.dsl.Expressions.namedParameter;
import static com.e1c.g5.treesql.dsl.HostParameterContainer.of;
import static com.e1c.g5.treesql.dsl.QueryConstruct.columns;
import static com.e1c.g5.treesql.dsl.QueryConstruct.delete;
import static com.e1c.g5.treesql.dsl.QueryConstruct.field;
import static com.e1c.g5.treesql.dsl.QueryConstruct.fieldValue;
import static com.e1c.g5.treesql.dsl.QueryConstruct.from;
import static com.e1c.g5.treesql.dsl.QueryConstruct.insert;
import static com.e1c.g5.treesql.dsl.QueryConstruct.into;
import static com.e1c.g5.treesql.dsl.QueryConstruct.parameters;
import static com.e1c.g5.treesql.dsl.QueryConstruct.selectQuery;
import static com.e1c.g5.treesql.dsl.QueryConstruct.set;
import static com.e1c.g5.treesql.dsl.QueryConstruct.target;
import static com.e1c.g5.treesql.dsl.QueryConstruct.update;
import static com.e1c.g5.treesql.dsl.QueryConstruct.where;
import static com.e1c.g5.treesql.dsl.SelectList.select;
import static com.e1c.g5.treesql.dsl.SelectList.selectDistinct;
import static com.e1c.g5.treesql.dsl.ViewWithoutAlias.view;

import com.e1c.annotations.Nullable;
import com.e1c.g5.datalayer.misc.ShortName;
import com.e1c.g5.treesql.ast.expressions.CompareExpression;
import com.e1c.g5.treesql.ast.expressions.CompareOperator;
import com.e1c.g5.treesql.ast.expressions.IExpression;
import com.e1c.g5.treesql.ast.expressions.logical.LogicalMultiExpression;
import com.e1c.g5.treesql.ast.expressions.logical.LogicalOperator;
import com.e1c.g5.treesql.ast.expressions.value.FieldExpression;
import com.e1c.g5.treesql.ast.statements.DeleteStatement;
import com.e1c.g5.treesql.ast.statements.IFromListItem;
import com.e1c.g5.treesql.ast.statements.InsertValuesStatement;
import com.e1c.g5.treesql.ast.statements.JoinFromListItem;
import com.e1c.g5.treesql.ast.statements.JoinType;
import com.e1c.g5.treesql.ast.statements.NamedFromListItem;
import com.e1c.g5.treesql.ast.statements.SelectStatement;
import com.e1c.g5.treesql.ast.statements.UpdateStatement;
import com.e1c.g5.treesql.dsl.HostParameterContainer;
import com.e1c.g5.treesql.dsl.RowsSourcePlaceHolder;
import com.e1c.g5.treesql.execution.ITreeSqlExecutor;
import com.e1c.g5.treesql.execution.ITreeSqlRow;
import com.e1c.g5.treesql.execution.ITreeSqlRowSet;
import com.e1c.g5.treesql.execution.TreeSqlExecuteOptions;
import com.e1c.g5.treesql.parameters.IHostParameterContainer;
import com.e1c.g5rt.appengine.binary.common.BinaryCommonConstants;
import com.e1c.g5rt.appengine.binary.runtime.BlobIndex;
import com.e1c.g5rt.appengine.core.entity.common.EntityRef;
import com.e1c.g5rt.appengine.core.entity.common.EntityReference;
import com.e1c.g5rt.appengine.core.lock.espi.LockMode;
import com.e1c.g5rt.appengine.core.lock.runtime.LockHandle;
import com.e1c.g5rt.appengine.core.lock.runtime.LockManager;
import com.e1c.g5rt.appengine.core.lock.runtime.LockRequest;
import com.e1c.g5rt.appengine.core.runtime.api.RuntimeApi;
import com.e1c.g5rt.appengine.core.runtime.api.RuntimeComponent;
import com.e1c.g5rt.appengine.core.runtime.api.transaction.TransactionManager;
import com.e1c.g5rt.blobstorage.api.BlobId;
import com.e1c.g5rt.bytes.ByteString;
import com.e1c.g5rt.utils.common.G5Preconditions;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

import javax.inject.Inject;

@RuntimeComponent
public final class BlobLinkRepository implements BlobIndex {

    /**
     * The class name serves as the lock namespace in lockEntity, so every lock taken here is
     * scoped to this repository's keys.
     */
    private static final String className = BlobLinkRepository.class.getName();
    private static final String entityIdLockName = "EntityId";

    /**
     * Alias of the links table in the join built by registerColumnAccess. The DELETE targets this
     * alias, so the same name has to appear in the NamedFromListItem and in the entity filter's
     * FieldExpression.
     */
    private static final ShortName linksTableAlias = ShortName.unqualified("BLOBS"); //NON-NLS

    /**
     * These parameter names also serve as result column names. The selects alias their columns
     * "blobId", "entityId", "propertyId" and "entityTypeId", and the row readers fetch by these
     * constants, so renaming one without changing the matching alias breaks row reads.
     */
    private static final String blobIdParam = "blobId"; //NON-NLS
    private static final String entityIdParam = "entityId"; //NON-NLS
    private static final String propertyIdParam = "propertyId"; //NON-NLS
    private static final String entityTypeIdParam = "entityTypeId"; //NON-NLS
    private static final String blobIdsParam = "blobIds"; //NON-NLS

    /**
     * Holder for the prebuilt statements. Java initializes these static fields the first time
     * Statements is used, and every call reuses the same trees with its own parameter container.
     */
    private static final class Statements {
        /**
         * Inserts one link row. Columns and parameters are matched by position, so both lists must
         * stay in the same order.
         */
        static final InsertValuesStatement insertBlobLinkStatement = insert(
            into(BinaryCommonConstants.BLOB_LINKS_TABLE.getTableName()),
            columns(
                BinaryCommonConstants.BLOB_ID,
                BinaryCommonConstants.ENTITY_ID,
                BinaryCommonConstants.PROPERTY_ID,
                BinaryCommonConstants.ENTITY_TYPE_ID
            ),
            parameters(
                blobIdParam,
                entityIdParam,
                propertyIdParam,
                entityTypeIdParam
            )
        );

        /**
         * Removes a single link matched by blob, entity and property. The entity type column plays
         * no part in the match.
         */
        static final DeleteStatement deleteBlobLinkStatement = delete(
            from(BinaryCommonConstants.BLOB_LINKS_TABLE.getTableName()),
            where(
                and(
                    field(BinaryCommonConstants.BLOB_ID).eq(namedParameter(blobIdParam)),
                    field(BinaryCommonConstants.ENTITY_ID).eq(namedParameter(entityIdParam)),
                    field(BinaryCommonConstants.PROPERTY_ID).eq(namedParameter(propertyIdParam))
                )
            )
        );

        /**
         * Removes every link of one entity, across all its properties.
         */
        static final DeleteStatement deleteEntityLinksStatement = delete(
            from(BinaryCommonConstants.BLOB_LINKS_TABLE.getTableName()),
            where(
                field(BinaryCommonConstants.ENTITY_ID).eq(namedParameter(entityIdParam))
            )
        );

        /**
         * Removes every link recorded under one entity type.
         */
        static final DeleteStatement deleteEntityTypeLinksStatement = delete(
            from(BinaryCommonConstants.BLOB_LINKS_TABLE.getTableName()),
            where(
                field(BinaryCommonConstants.ENTITY_TYPE_ID).eq(namedParameter(entityTypeIdParam))
            )
        );

        /**
         * Finds which of a given list of blob ids are already linked to one entity property. The
         * list binds to blobIds as an IN set.
         */
        static final SelectStatement selectExistingBlobIdsStatement = selectQuery(
            select(
                RowsSourcePlaceHolder.t1().field(BinaryCommonConstants.BLOB_ID).as("blobId")
            ),
            from(
                view(BinaryCommonConstants.BLOB_LINKS_TABLE.getTableName())
                    .as(RowsSourcePlaceHolder.t1())
            ),
            where(
                and(
                    RowsSourcePlaceHolder.t1().field(BinaryCommonConstants.BLOB_ID)
                        .in(namedParameter(blobIdsParam)),
                    RowsSourcePlaceHolder.t1().field(BinaryCommonConstants.ENTITY_ID).eq(namedParameter(entityIdParam)),
                    RowsSourcePlaceHolder.t1().field(BinaryCommonConstants.PROPERTY_ID).eq(namedParameter(propertyIdParam))
                )
            )
        );

        /**
         * Lists blob, entity and property for every link of one entity type; findBlobLocators
         * reads its rows.
         */
        static final SelectStatement selectEntityBlobsStatement = selectQuery(
            select(
                RowsSourcePlaceHolder.t1().field(BinaryCommonConstants.BLOB_ID).as("blobId"),
                RowsSourcePlaceHolder.t1().field(BinaryCommonConstants.ENTITY_ID).as("entityId"),
                RowsSourcePlaceHolder.t1().field(BinaryCommonConstants.PROPERTY_ID).as("propertyId")
            ),
            from(
                view(BinaryCommonConstants.BLOB_LINKS_TABLE.getTableName())
                    .as(RowsSourcePlaceHolder.t1())
            ),
            where(
                    field(BinaryCommonConstants.ENTITY_TYPE_ID).eq(namedParameter(entityTypeIdParam))
            )
        );

        /**
         * Moves blobs to the persistent generation and clears their expiry, but only for rows
         * still in the transient generation. Running it again on a blob that was already moved
         * changes nothing.
         */
        static final UpdateStatement markBlobsPersistentStatement = update(
            target(BinaryCommonConstants.BLOBS_TABLE.getTableName()),
            set(
                fieldValue(BinaryCommonConstants.GENERATION, constant(BlobGeneration.PERSISTENT.id())),
                fieldValue(BinaryCommonConstants.EXPIRES_AT, constant(null))
            ),
            where(
                and(
                    field(BinaryCommonConstants.GENERATION).eq(
                        constant(BlobGeneration.TRANSIENT.id())),
                    field(BinaryCommonConstants.BLOB_ID).in(
                        namedParameter(blobIdsParam))
                )
            )
        );

        /**
         * Returns distinct entity type ids among links whose property id equals the fixed UUID
         * constant built here.
         */
        static final SelectStatement selectEntityTypeIdsStatement = selectQuery(
            selectDistinct(
                field(BinaryCommonConstants.ENTITY_TYPE_ID).as("entityTypeId")
            ),
            from(
                view(BinaryCommonConstants.BLOB_LINKS_TABLE.getTableName())
                    .as(RowsSourcePlaceHolder.t1())
            ),
            where(
                RowsSourcePlaceHolder.t1().field(BinaryCommonConstants.PROPERTY_ID)
                    .eq(constant(new UUID(0, 0)))
            )
        );
    }

    private final ITreeSqlExecutor executor;
    private final LockManager lockManager;
    private final TransactionManager transactionManager;
    /**
     * Owner key taken from the runtime; every lock this repository acquires is held under it.
     */
    private final String ownerKey;

    @Inject
    BlobLinkRepository(
        RuntimeApi runtimeApi,
        ITreeSqlExecutor executor,
        LockManager lockManager,
        TransactionManager transactionManager
    ) {
        ownerKey = runtimeApi.getOwnerKey();
        this.executor = executor;
        this.lockManager = lockManager;
        this.transactionManager = transactionManager;
    }

    /**
     * Links new blob ids to one entity property without adding a second row for a link already
     * stored. It looks up the ids already linked, inserts only the rest and moves just those to
     * persistent. Example: request ids A, B and C with B already linked gives a capacity of 3 - 1
     * = 2, inserts A and C, and the update sees only A and C.
     */
    void insertNewBlobLinks(EntityBlobRequest request) {
        // An empty request returns before the transaction check, so it is allowed outside a
        // transaction.
        if (request.getBlobIds().isEmpty()) {
            return;
        }

        Preconditions.checkState(transactionManager.isInTransaction());

        // The exclusive entity lock covers both the lookup and the insert, so two callers for the
        // same entity cannot both see an id as missing and both insert it. Closing the handle at
        // the end of the block releases the lock.
        try (LockHandle ignored = lockEntity(request.getEntity())) {

            Set<BlobId> existingIds = findBlobIds(
                request.getEntity(),
                request.getModel().getId(),
                request.getBlobIds()
            );

            // existingIds holds only ids drawn from the request, so this capacity is never
            // negative.
            List<IHostParameterContainer> inserts =
                new ArrayList<>(request.getBlobIds().size() - existingIds.size());

            String entityId = request.getEntity().getEntityId();
            UUID propertyId = request.getModel().getId();
            String entityTypeId = request.getEntity().getType().getUniqueId();

            List<ByteString> blobIds = new ArrayList<>(request.getBlobIds().size());

            for (BlobId blobId : request.getBlobIds()) {
                if (!existingIds.contains(blobId)) {
                    ByteString blobIdBytes = blobId.getBytes();
                    inserts.add(
                        of(
                            blobIdParam, blobIdBytes,
                            entityIdParam, entityId,
                            propertyIdParam, propertyId,
                            entityTypeIdParam, entityTypeId
                        )
                    );
                    blobIds.add(blobIdBytes);
                }
            }

            // When every id was already linked, both statements are skipped and no blob generation
            // is changed.
            if (!inserts.isEmpty()) {
                executor.executeDmlBatch(Statements.insertBlobLinkStatement, inserts);

                HostParameterContainer updateParams =
                    of(blobIdsParam, blobIds);

                // Only ids that just got a link are moved; ids linked earlier keep whatever
                // generation they have.
                executor.executeDml(Statements.markBlobsPersistentStatement, updateParams);
            }
        }
    }

    /**
     * Bulk linking that inserts one link for each blob reference of each entity. Unlike
     * insertNewBlobLinks, it neither looks up existing links nor takes entity locks. Blob ids are
     * gathered in a set, so a blob referenced by several entities or properties appears only once
     * in the update.
     */
    @Override
    public void registerBlobs(Collection<BlobIndex.EntityBlobs> requests) {
        Preconditions.checkState(transactionManager.isInTransaction());

        List<IHostParameterContainer> inserts =
            new ArrayList<>(requests.size());

        Set<ByteString> blobIds = new HashSet<>(requests.size());

        for (BlobIndex.EntityBlobs entityBlobs : requests) {

            String entityId = entityBlobs.getEntity().getEntityId();
            String entityTypeId = entityBlobs.getEntity().getType().getUniqueId();

            for (BlobIndex.BlobRef blob : entityBlobs.getBlobs()) {
                ByteString blobIdBytes = blob.getBlobId().getBytes();
                inserts.add(
                    of(
                        blobIdParam, blobIdBytes,
                        entityIdParam, entityId,
                        propertyIdParam, blob.getModel().getId(),
                        entityTypeIdParam, entityTypeId
                    )
                );

                blobIds.add(blobIdBytes);
            }
        }

        executor.executeDmlBatch(Statements.insertBlobLinkStatement, inserts);

        HostParameterContainer updateParams =
            of(blobIdsParam, blobIds);

        executor.executeDml(Statements.markBlobsPersistentStatement, updateParams);
    }

    /**
     * Deletes one link per blob reference of each entity, matched by blob, entity and property. It
     * takes no lock and leaves the blobs' generation unchanged. An empty collection returns before
     * the transaction check.
     */
    public void removeBlobLinks(Collection<BlobIndex.EntityBlobs> requests) {
        if (requests.isEmpty()) {
            return;
        }

        Preconditions.checkState(transactionManager.isInTransaction());

        List<IHostParameterContainer> deletes =
            new ArrayList<>(requests.size());

        for (BlobIndex.EntityBlobs entityBlobs : requests) {

            String entityId = entityBlobs.getEntity().getEntityId();

            for (BlobIndex.BlobRef blob : entityBlobs.getBlobs()) {
                deletes.add(
                    of(
                        blobIdParam, blob.getBlobId().getBytes(),
                        entityIdParam, entityId,
                        propertyIdParam, blob.getModel().getId()
                    )
                );
            }
        }

        executor.executeDmlBatch(Statements.deleteBlobLinkStatement, deletes);
    }

    /**
     * Removes the given blob ids from one entity property. The parameters are built before
     * locking, so the lock covers only the batch delete. An empty id list returns before the
     * transaction check.
     */
    void clearBlobLinks(EntityBlobRequest request) {
        if (request.getBlobIds().isEmpty()) {
            return;
        }

        Preconditions.checkState(transactionManager.isInTransaction());

        List<IHostParameterContainer> deletes =
            new ArrayList<>(request.getBlobIds().size());

        String entityId = request.getEntity().getEntityId();
        UUID propertyId = request.getModel().getId();

        for (BlobId blobId : request.getBlobIds()) {
            deletes.add(
                of(
                    blobIdParam, blobId.getBytes(),
                    entityIdParam, entityId,
                    propertyIdParam, propertyId
                )
            );
        }

        try (LockHandle ignored = lockEntity(request.getEntity())) {
            executor.executeDmlBatch(Statements.deleteBlobLinkStatement, deletes);
        }
    }

    /**
     * Drops every link of the entity, whatever the property, while holding the entity lock. A null
     * entity fails the argument check before the transaction is checked.
     */
    void removeEntityBlobLinks(EntityReference entity) {
        G5Preconditions.checkArgumentNotNull(entity);
        Preconditions.checkState(transactionManager.isInTransaction());

        try (LockHandle ignored = lockEntity(entity)) {
            HostParameterContainer parameters = of(
                entityIdParam, entity.getEntityId()
            );
            executor.executeDml(Statements.deleteEntityLinksStatement, parameters);
        }
    }

    /**
     * Builds a fresh delete statement on each call from the caller's tree pieces instead of from
     * Statements. The caller's hostParameters go straight to the executor, so any named parameters
     * used inside source, condition or entityId must be bound in them.
     */
    @Override
    public void registerColumnAccess(
        IHostParameterContainer hostParameters,
        IFromListItem source,
        @Nullable IExpression condition,
        IExpression entityId
    ) {
        Preconditions.checkState(transactionManager.isInTransaction());

        // The entity filter is always part of the join condition, so even a null condition limits
        // the delete to links of the given entity id.
        CompareExpression realEntityFilter = new CompareExpression(
                CompareOperator.EQ,
                new FieldExpression(linksTableAlias, BinaryCommonConstants.ENTITY_ID),
                deepCopy(entityId, true),
                true
        );

        IExpression realCondition;
        if (condition == null) {
            realCondition = realEntityFilter;
        } else {
            // A condition is combined with the filter by AND; for example, condition X gives X AND
            // BLOBS.entityId = entityId.
            realCondition = LogicalMultiExpression.Description.create(
                    LogicalOperator.AND,
                    Arrays.asList(
                            deepCopy(condition, true),
                            realEntityFilter
                    )
            );
        }

        // deletes the links aliased as BLOBS that join the given source on the combined condition
        JoinFromListItem join = new JoinFromListItem(
            new NamedFromListItem(BinaryCommonConstants.BLOB_LINKS_TABLE.getTableName(), linksTableAlias),
            deepCopy(source, true),
            JoinType.INNER,
            realCondition
        );

        // The join is the only FROM item, and the alias being deleted names the links table inside
        // it.
        List<IFromListItem> fromList = new ArrayList<>(1);
        fromList.add(join);

        DeleteStatement deleteStatement = new DeleteStatement(
            null,
            linksTableAlias,
            fromList,
            null
        );

        executor.executeDml(deleteStatement, hostParameters);
    }

    /**
     * Returns the subset of blobIds already linked to the entity and property. It makes no
     * transaction check. insertNewBlobLinks calls it while holding the entity lock and relies on
     * BlobId equality to match these results against its own ids.
     */
    @Override
    public Set<BlobId> findBlobIds(EntityRef entity, UUID propertyId, Collection<BlobId> blobIds) {
        HostParameterContainer parameters = of(
            blobIdsParam, StreamSupport.stream(blobIds).map(BlobId::getBytes).collect(Collectors.toList()),
            entityIdParam, entity.getEntityId(),
            propertyIdParam, propertyId
        );

        // The row set is closed when this block ends, after every row has been copied into the
        // result.
        try (ITreeSqlRowSet rows = executor.executeQuery(
                Statements.selectExistingBlobIdsStatement, parameters, TreeSqlExecuteOptions.NO_CURSOR)) {
            Set<BlobId> result = new HashSet<>(blobIds.size());

            for (ITreeSqlRow row : rows) {
                result.add(BlobId.fromBytes(row.getBytes(blobIdParam)));
            }

            return result;
        }
    }

    /**
     * Collects a locator for each link of the entity type; a type with no links gives an empty
     * set.
     */
    @Override
    public Set<BlobIndex.BlobLocator> findBlobLocators(String entityTypeId) {

        Set<BlobIndex.BlobLocator> result = new HashSet<>();

        try (
            ITreeSqlRowSet rows = executor.executeQuery(
                Statements.selectEntityBlobsStatement,
                of(entityTypeIdParam, entityTypeId),
                TreeSqlExecuteOptions.NO_CURSOR
            )
        ) {
            for (ITreeSqlRow row : rows) {

                result.add(new BlobIndex.BlobLocator(
                    BlobId.fromBytes(row.getBytes(blobIdParam)),
                    row.getString(entityIdParam),
                    row.getUuid(propertyIdParam)
                ));
            }
        }

        return result;
    }

    /**
     * Returns distinct entity type ids in the order the query returns them. The statement takes no
     * parameters, so the executor overload without a container is used.
     */
    public List<String> listEntityTypeIds() {
        List<String> result = new ArrayList<>();

        try (ITreeSqlRowSet rs = executor.executeQuery(
                Statements.selectEntityTypeIdsStatement,
                TreeSqlExecuteOptions.NO_CURSOR
        )) {
            for (ITreeSqlRow row : rs) {
                result.add(row.getString(entityTypeIdParam));
            }
        }

        return result;
    }

    /**
     * Removes all links of one entity type with neither a transaction check nor an entity lock,
     * and leaves blob generations unchanged.
     */
    public void removeEntityType(String entityTypeId) {
        HostParameterContainer parameters = of(
                entityTypeIdParam, entityTypeId
        );

        executor.executeDml(Statements.deleteEntityTypeLinksStatement, parameters);
    }

    /**
     * The lock key is this class name, "EntityId" and the entity id. Calls for the same entity id
     * therefore wait for each other while different entities proceed, and the entity type is not
     * part of the key. The caller owns the returned handle and must close it.
     */
    private LockHandle lockEntity(EntityReference entity) {
        LockRequest.Builder lockRequestBuilder = new LockRequest.Builder();
        lockRequestBuilder.add(className, entityIdLockName, entity.getEntityId());
        return lockManager.acquire(ownerKey, lockRequestBuilder.build(), LockMode.EXCLUSIVE);
    }
}
