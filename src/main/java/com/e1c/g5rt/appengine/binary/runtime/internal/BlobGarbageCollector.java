/*
 * Reclaims blob rows that are no longer referenced, under an exclusive named lock, by running
 * three paged passes of tree SQL statements over the blob table inside one temp-table scope.
 * collectGarbage gathers referenced blob ids from every BinaryHandler, prepares them as a
 * temporary id list, creates the GC_BLOB_ID_LIST scratch table, then calls moveToPersistent,
 * moveToTransient and deleteExpired in that order. Each pass fills the scratch table with up to
 * gcPageSize ids through an insert-select, applies an update or delete to the listed blobs, and
 * truncates the scratch table before the next page. The deletion pass runs each page in its own
 * transaction and copies the content columns of deleted blobs into the content table, then drops
 * those still used by remaining blobs of the same storage. GcStatements builds the DML and query
 * statements once as static constants.
 */
package com.e1c.g5rt.appengine.binary.runtime.internal;

import static com.e1c.g5.treesql.dsl.QueryConstruct.columns;
import static com.e1c.g5.treesql.dsl.QueryConstruct.delete;
import static com.e1c.g5.treesql.dsl.QueryConstruct.field;
import static com.e1c.g5.treesql.dsl.QueryConstruct.fieldValue;
import static com.e1c.g5.treesql.dsl.QueryConstruct.from;
import static com.e1c.g5.treesql.dsl.QueryConstruct.insert;
import static com.e1c.g5.treesql.dsl.QueryConstruct.into;
import static com.e1c.g5.treesql.dsl.QueryConstruct.selectQuery;
import static com.e1c.g5.treesql.dsl.QueryConstruct.set;
import static com.e1c.g5.treesql.dsl.QueryConstruct.target;
import static com.e1c.g5.treesql.dsl.QueryConstruct.top;
import static com.e1c.g5.treesql.dsl.QueryConstruct.update;
import static com.e1c.g5.treesql.dsl.QueryConstruct.where;
import static com.e1c.g5.treesql.dsl.RowsSourcePlaceHolder.t1;
import static com.e1c.g5.treesql.dsl.RowsSourcePlaceHolder.t2;
import static com.e1c.g5.treesql.dsl.RowsSourcePlaceHolder.t3;
import static com.e1c.g5.treesql.dsl.ViewWithoutAlias.view;
import static com.e1c.g5rt.appengine.binary.common.BinaryCommonConstants.expirationColumn;
import static com.e1c.g5rt.appengine.binary.common.BinaryCommonConstants.generationColumn;
import static com.e1c.g5rt.appengine.binary.common.BinaryCommonConstants.idColumn;
import static com.e1c.g5rt.appengine.binary.common.BinaryCommonConstants.storageIdColumn;

import com.e1c.g5.datalayer.misc.LongName;
import com.e1c.g5.datalayer.types.G5DateTimeConstraints;
import com.e1c.g5.datalayer.views.impl.TempTableRegularFieldData;
import com.e1c.g5.runtime.core.binary.espi.EmptyBinaryValue;
import com.e1c.g5.treesql.ast.statements.DeleteStatement;
import com.e1c.g5.treesql.ast.statements.InsertSelectStatement;
import com.e1c.g5.treesql.ast.statements.SelectStatement;
import com.e1c.g5.treesql.ast.statements.UpdateStatement;
import com.e1c.g5.treesql.dsl.Expressions;
import com.e1c.g5.treesql.dsl.GroupList;
import com.e1c.g5.treesql.dsl.HostParameterContainer;
import com.e1c.g5.treesql.dsl.SelectList;
import com.e1c.g5.treesql.execution.ITreeSqlConnectionTempTablesManager;
import com.e1c.g5.treesql.execution.ITreeSqlExecutor;
import com.e1c.g5.treesql.execution.ITreeSqlRow;
import com.e1c.g5.treesql.execution.ITreeSqlRowSet;
import com.e1c.g5.treesql.execution.ITreeSqlTempTablesScope;
import com.e1c.g5rt.appengine.binary.common.BinaryCommonConstants;
import com.e1c.g5rt.appengine.binary.runtime.BinaryService;
import com.e1c.g5rt.appengine.core.binary.BinaryHandler;
import com.e1c.g5rt.appengine.core.commons.ApplicationCommons;
import com.e1c.g5rt.appengine.core.datalayer.common.schema.view.md.fields.MdField;
import com.e1c.g5rt.appengine.core.lock.espi.LockMode;
import com.e1c.g5rt.appengine.core.lock.runtime.LockHandle;
import com.e1c.g5rt.appengine.core.lock.runtime.LockManager;
import com.e1c.g5rt.appengine.core.runtime.api.transaction.Transaction;
import com.e1c.g5rt.appengine.core.runtime.api.transaction.TransactionManager;
import com.e1c.g5rt.blobstorage.api.BlobId;
import com.e1c.g5rt.exceptions.common.G5InterruptedException;
import com.e1c.g5rt.types.utils.DateTimeUtils;
import com.e1c.g5rt.utils.common.LangAlias;
import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableList;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import java8.util.stream.StreamSupport;

import org.threeten.bp.Duration;
import org.threeten.bp.Instant;

/**
 * <p>Collects unused binary data: marks blobs as persistent or transient depending on references
 * and deletes expired transient blobs.</p>
 */
public final class BlobGarbageCollector {
    /**
     * Scratch table shared by all three passes; it holds one page of blob ids at a time, and each
     * page that inserts rows ends with a truncate so the next insert starts from an empty list.
     */
    private static final LongName blobIdListTable = LongName.unqualified("GC_BLOB_ID_LIST");
    /**
     * Passed as both the first and second lock argument; being a constant, it gives every
     * collector instance the same exclusive lock name.
     */
    private static final String gcLockName = "BlobGarbageCollector";

    private final ITreeSqlExecutor            executor;
    private final ITreeSqlConnectionTempTablesManager tempTablesManager;

    /**
     * Only getRetentionPeriod is used; it is added to the run's start instant to give the
     * expiration stamped on blobs that become transient.
     */
    private final EmptyBinaryValue  retentionPolicy;
    /**
     * Read once per run through getClock().instant(); that single instant is the base for new
     * expirations and the deletion cutoff.
     */
    private final ApplicationCommons             clock;

    private final TransactionManager transactionManager;
    private final LockManager lockManager;

    /**
     * Iterated once per run; the union of their getReferencedBlobIds results counts as references
     * in addition to rows in the reference table.
     */
    private final Set<BinaryHandler> binaries;

    /**
     * <p>Constructor for instances of this class.</p>
     *
     * @param executor tree SQL executor
     * @param tempTablesManager Temporary tables manager
     * @param retentionPolicy  provides the time to live of unused blobs
     * @param clock            source of the current time
     * @param transactionManager transaction manager
     * @param lockManager lock manager
     * @param binaries sources of referenced blob ids
     */
    public BlobGarbageCollector(
            ITreeSqlExecutor executor,
            ITreeSqlConnectionTempTablesManager tempTablesManager,
            TransactionManager transactionManager,
            EmptyBinaryValue retentionPolicy,
            ApplicationCommons clock,
            LockManager lockManager, Set<BinaryHandler> binaries) {
        this.executor = executor;
        this.tempTablesManager = tempTablesManager;
        this.transactionManager = transactionManager;
        this.retentionPolicy = retentionPolicy;
        this.clock = clock;
        this.lockManager = lockManager;
        this.binaries = binaries;
    }

    /**
     * <p>Marks referenced transient blobs as persistent, unreferenced persistent blobs as transient
     * with an expiration time, and deletes expired transient blobs.</p>
     *
     * @param forPlatformTests whether all transient blobs should be treated as already expired
     * @param gcPageSize       maximum number of blobs processed in one batch
     */
    public void collectGarbage(boolean forPlatformTests, int gcPageSize) {
        // Only one garbage collection runs at a time
        try (LockHandle ignored = lockManager.lock(gcLockName, gcLockName, 1, LockMode.EXCLUSIVE)) {
            // Checked right after the lock is taken, so an interrupted thread leaves before any
            // query runs and the lock is released by try-with-resources.
            G5InterruptedException.throwOnThreadInterrupted();

            // Captured once, so every page of moveToTransient and deleteExpired uses the same
            // instant even if the run takes long.
            Instant now = clock.getClock().instant();
            // The prepared id list and GC_BLOB_ID_LIST are both created within this scope, which
            // is closed when the run ends.
            try (ITreeSqlTempTablesScope tempTablesScope = tempTablesManager.createTempTablesScope()) {
                // A HashSet merges ids reported by several handlers, so an id returned twice is
                // passed on only once.
                Set<BlobId> referencedBlobIds = new HashSet<>();
                for (BinaryHandler binary : binaries) {
                    referencedBlobIds.addAll(binary.getReferencedBlobIds());
                }
                // The selects for referenced and unreferenced blobs left-join
                // BlobRepository.BLOB_ID_LIST_NAME, so this preparation must come before all three
                // passes.
                BlobRepository.prepareTempBlobIds(executor, referencedBlobIds, tempTablesScope);

                // Give a chance to exit gc as soon as possible by checking that thread is not interrupted
                G5InterruptedException.throwOnThreadInterrupted();

                // Must precede the passes, since each of them inserts into and truncates
                // GC_BLOB_ID_LIST.
                createGcTables(tempTablesScope);
                // Promoting referenced transient blobs first means a blob referenced again before
                // expiring is persistent by the time deleteExpired looks for expired transient
                // rows.
                moveToPersistent(gcPageSize, tempTablesScope);
                // Demoted blobs get now plus the retention period, so with a positive period this
                // run's deleteExpired does not pick them unless forPlatformTests moves the cutoff
                // to MAX_G5_INSTANT.
                moveToTransient(gcPageSize, now, tempTablesScope);
                // With forPlatformTests every transient blob whose expiration lies below the
                // largest G5 instant qualifies, regardless of the clock.
                deleteExpired(
                    gcPageSize,
                    forPlatformTests ? G5DateTimeConstraints.MAX_G5_INSTANT : now,
                    tempTablesScope);
            }
        }
    }

    /**
     * The single column takes the data type of the blob table's id column, so it can hold any id
     * read from that table.
     */
    private void createGcTables(ITreeSqlTempTablesScope tempTablesScope) {
        executor.createTempTable(
            tempTablesScope,
            blobIdListTable,
            ImmutableList.of(
                new TempTableRegularFieldData(
                    BinaryCommonConstants.idColumn,
                    BinaryCommonConstants.blobTable.getField(BinaryCommonConstants.idColumn).getDataType(),
                    null)));

        // The index serves the IN subqueries and inner joins that match blob ids against the
        // scratch table in every pass.
        executor.createTempTableIndex(
            tempTablesScope,
            LongName.unqualified("IX_GC_BLOB_ID_LIST"),
            blobIdListTable,
            ImmutableList.of(BinaryCommonConstants.idColumn));
    }

    /**
     * Promotes referenced transient blobs page by page and stops after the first page with fewer
     * than gcPageSize rows: with gcPageSize 100 and 250 candidates the pages hold 100, 100 and 50
     * ids; with exactly 200 a third, empty page ends the loop. A promoted blob no longer matches
     * the TRANSIENT filter, so each page sees new candidates.
     */
    private void moveToPersistent(int gcPageSize, ITreeSqlTempTablesScope tempTablesScope) {
        int refsMoved;
        // Started once before the loop, so each debug line reports time since the pass began,
        // while the other two passes restart the timer per page.
        Stopwatch timer = Stopwatch.createStarted();
        do {
            // executeDml returns the number of ids inserted into the scratch table, which is the
            // size of the page actually obtained.
            refsMoved = executor.executeDml(
                tempTablesScope,
                GcStatements.selectReferencedTransient,
                HostParameterContainer.of(
                    "gcPageSize",
                    new BigDecimal(gcPageSize)));
            // On an empty page nothing was inserted, so the update and the truncate are both
            // skipped and the loop ends.
            if (refsMoved > 0) {
                G5InterruptedException.throwOnThreadInterrupted();
                executor.executeDml(tempTablesScope, GcStatements.markReferencedPersistent);
                // Clearing the list before the next iteration keeps already promoted ids out of
                // the next page's update.
                executor.truncateTempTable(tempTablesScope, blobIdListTable);
            }
            // Checked once per page even when nothing moved, so a long pass can be abandoned
            // between pages.
            G5InterruptedException.throwOnThreadInterrupted();
            if (BinaryService.LOG.isDebugEnabled()) {
                BinaryService.LOG.debug(
                    "GC {} references moved to PERSISTENT, {}",
                    refsMoved, DateTimeUtils.getDurationLiteral(
                    Duration.ofNanos(timer.elapsed(TimeUnit.NANOSECONDS)),
                    LangAlias.English));
            }
        } while (refsMoved >= gcPageSize);
    }

    /**
     * Demotes persistent blobs that match neither the prepared id list nor the reference table,
     * paged like moveToPersistent; a run at instant T with a one-hour period stamps T plus one
     * hour on every demoted blob of every page. Demoted rows leave the PERSISTENT filter, so pages
     * advance.
     */
    private void moveToTransient(int gcPageSize, Instant now, ITreeSqlTempTablesScope tempTablesScope) {
        int refsMoved;
        do {
            // Restarted each page, so the logged time covers only the current page.
            Stopwatch timer = Stopwatch.createStarted();
            refsMoved =
                executor.executeDml(
                    tempTablesScope,
                    GcStatements.selectUnreferencedPersistent,
                    HostParameterContainer.of(
                        "gcPageSize",
                        new BigDecimal(gcPageSize)));
            // Skipped on an empty page for the same reason as in moveToPersistent.
            if (refsMoved > 0) {
                G5InterruptedException.throwOnThreadInterrupted();
                // The expiration comes from the run's fixed now rather than the current clock, so
                // all blobs demoted in one run share one expiration.
                executor.executeDml(
                    tempTablesScope,
                    GcStatements.markTransient,
                    HostParameterContainer.of(
                        "expirationTime",
                        now.plus(retentionPolicy.getRetentionPeriod())));
                // Without this, the next page's update would also restamp ids already demoted.
                executor.truncateTempTable(tempTablesScope, blobIdListTable);
            }
            G5InterruptedException.throwOnThreadInterrupted();
            if (BinaryService.LOG.isDebugEnabled()) {
                BinaryService.LOG.debug(
                    "GC {} references moved to TRANSIENT, {}",
                    refsMoved, DateTimeUtils.getDurationLiteral(
                    Duration.ofNanos(timer.elapsed(TimeUnit.NANOSECONDS)),
                    LangAlias.English));
            }
        } while (refsMoved >= gcPageSize);
    }

    /**
     * Deletes transient blobs expiring before expirationTime, one page per transaction. Per page:
     * list expired ids, read their distinct storage ids, copy their grouped content columns into
     * the content table, delete the blob rows, then per storage remove content rows whose content
     * storage id is still used by a remaining blob of that storage. Storage ids must be read
     * before the delete because selectReferencedIds joins the blob table, and the per-storage
     * cleanup must follow it or deleted blobs would still count as users.
     */
    private void deleteExpired(int gcPageSize, Instant expirationTime, ITreeSqlTempTablesScope tempTablesScope) {
        int deleted;
        do {
            Stopwatch timer = Stopwatch.createStarted();
            // Net content rows this page leaves in the content table: rows added by copyToUnused
            // minus rows removed by deleteUnusedByStorage; 5 copied with 2 still in use gives 3.
            int unused = 0;
            // Commit is reached only when the page found expired blobs; on an empty page the
            // transaction closes without commit after running only the selecting insert.
            try (Transaction tx = transactionManager.beginTransaction()) {
                // select expired blobIds into blobIdListTable
                deleted =
                    executor.executeDml(
                        tempTablesScope,
                        GcStatements.selectExpiredTransient,
                        HostParameterContainer.of(
                            "now",
                            expirationTime,
                            "gcPageSize",
                            new BigDecimal(gcPageSize)));

                // With nothing expired there is nothing to copy or delete, and the loop ends since
                // 0 is below any positive gcPageSize.
                if (deleted > 0) {
                    G5InterruptedException.throwOnThreadInterrupted();

                    // find referenced storageIds (by blobIds)
                    List<UUID> referencedStorageIds = new ArrayList<>();
                    // The row set is drained into a list and closed before the next statement
                    // runs.
                    try (
                        ITreeSqlRowSet storageIds =
                            executor.executeQuery(
                                tempTablesScope,
                                GcStatements.selectReferencedIds)) {
                        // Column 0 holds one distinct storage id per row.
                        for (ITreeSqlRow storageId : storageIds) {
                            referencedStorageIds.add(storageId.getUuid(0));
                        }
                    }

                    G5InterruptedException.throwOnThreadInterrupted();

                    // copy expired
                    unused +=
                        executor.executeDml(
                            tempTablesScope,
                            GcStatements.copyToUnused);

                    // Checked before the delete so an interrupt here leaves the page uncommitted.
                    G5InterruptedException.throwOnThreadInterrupted();
                    // delete listed blobs, then remove from the unused contents
                    // those still used by the remaining blobs of the same storage
                    executor.executeDml(tempTablesScope, GcStatements.deleteListedBlobs);
                    // One delete per distinct storage of the deleted blobs, each scoped by its
                    // storageId parameter.
                    for (UUID storageId : referencedStorageIds) {
                        G5InterruptedException.throwOnThreadInterrupted();
                        // Rows removed here were just copied but are still in use, so they are
                        // taken off the unused count.
                        unused -=
                            executor.executeDml(
                                tempTablesScope,
                                GcStatements.deleteUnusedByStorage,
                                HostParameterContainer.of(
                                    "storageId",
                                    storageId));
                    }
                    // Emptied inside the transaction so the next page starts with a clean list.
                    executor.truncateTempTable(tempTablesScope, blobIdListTable);
                    G5InterruptedException.throwOnThreadInterrupted();
                    // Commit comes last so the copy, the deletions and the content cleanup of one
                    // page take effect together; an interrupt thrown earlier leaves the block
                    // before commit.
                    tx.commit();
                }
            }
            // Logged after the transaction block closes, also for the final empty page, where both
            // counts are zero.
            if (BinaryService.LOG.isDebugEnabled()) {
                BinaryService.LOG.debug(
                    "GC {} objects deleted, {} added to UNUSED, {}",
                    deleted, unused, DateTimeUtils.getDurationLiteral(
                    Duration.ofNanos(timer.elapsed(TimeUnit.NANOSECONDS)),
                    LangAlias.English));
            }
        } while (deleted >= gcPageSize);
    }

    /**
     * Statements read table and column names from BinaryCommonConstants and take values only
     * through named parameters, so the same objects serve every page with fresh
     * HostParameterContainer values.
     */
    private static final class GcStatements {

        /**
         * Up to gcPageSize TRANSIENT blob ids, ordered by id, with a match in the prepared id list
         * or the reference table; the left joins keep every blob, and a non-null joined column
         * marks a match.
         */
        public static final InsertSelectStatement selectReferencedTransient =
            insert(
                into(blobIdListTable),
                columns(idColumn),
                selectQuery(
                    SelectList.select(
                        t1().field(idColumn)
                    ),
                    from(view(BinaryCommonConstants.blobTable.getTableName()).as(t1())
                        .leftJoin(view(BlobRepository.BLOB_ID_LIST_NAME).as(t2())).on(
                            t1().field(idColumn).eq(t2().field(BlobRepository.BLOB_ID_COLUMN))
                        )
                        .leftJoin(view(BinaryCommonConstants.referenceTable.getTableName()).as(t3())).on(
                            t1().field(idColumn).eq(t3().field(idColumn))
                        )),
                    where(
                        Expressions.and(
                            t1().field(generationColumn).eq(Expressions.constant(BlobGeneration.TRANSIENT.id())),
                            Expressions.or(
                                t2().field(BlobRepository.BLOB_ID_COLUMN).isNotNull(),
                                t3().field(idColumn).isNotNull()
                            )
                        )
                    ),
                    null,
                    null,
                    top(Expressions.namedParameter("gcPageSize"))
                ).orderBy(
                    t1().field(BinaryCommonConstants.idColumn)
                )
            );

        /**
         * Sets PERSISTENT with a null expiration on exactly the blobs listed in the scratch table,
         * which is the current page.
         */
        public static final UpdateStatement markReferencedPersistent =
            update(
                target(BinaryCommonConstants.blobTable.getTableName()),
                set(
                    fieldValue(
                        generationColumn,
                        Expressions.constant(BlobGeneration.PERSISTENT.id())
                    ),
                    fieldValue(
                        expirationColumn,
                        Expressions.constant(null)
                    )
                ),
                where(
                    field(idColumn).in(
                        selectQuery(
                            SelectList.select(
                                t1().field(idColumn)
                            ),
                            from(view(blobIdListTable).as(t1()))
                        )
                    )
                )
            );

        /**
         * Mirrors selectReferencedTransient: PERSISTENT blobs with no match in either joined
         * source, shown by both joined columns being null, limited to gcPageSize and ordered by
         * id.
         */
        public static final InsertSelectStatement selectUnreferencedPersistent =
            insert(
                into(blobIdListTable),
                columns(idColumn),
                selectQuery(
                    SelectList.select(
                        t1().field(idColumn)
                    ),
                    from(view(BinaryCommonConstants.blobTable.getTableName()).as(t1())
                        .leftJoin(view(BlobRepository.BLOB_ID_LIST_NAME).as(t2())).on(
                            t1().field(idColumn).eq(t2().field(BlobRepository.BLOB_ID_COLUMN))
                        )
                        .leftJoin(view(BinaryCommonConstants.referenceTable.getTableName()).as(t3())).on(
                            t1().field(idColumn).eq(t3().field(idColumn))
                        )),
                    where(
                        Expressions.and(
                            t1().field(BinaryCommonConstants.generationColumn).eq(Expressions.constant(BlobGeneration.PERSISTENT.id())),
                            t2().field(BlobRepository.BLOB_ID_COLUMN).isNull(),
                            t3().field(BinaryCommonConstants.idColumn).isNull()
                        )
                    ),
                    null,
                    null,
                    top(Expressions.namedParameter("gcPageSize"))
                ).orderBy(
                    t1().field(BinaryCommonConstants.idColumn)
                )
            );

        /**
         * Sets TRANSIENT and the expirationTime parameter on the listed blobs; the caller must
         * bind that parameter, as moveToTransient does.
         */
        public static final UpdateStatement markTransient =
            update(
                target(BinaryCommonConstants.blobTable.getTableName()),
                set(
                    fieldValue(
                        generationColumn,
                        Expressions.constant(BlobGeneration.TRANSIENT.id())
                    ),
                    fieldValue(
                        expirationColumn,
                        Expressions.namedParameter("expirationTime")
                    )
                ),
                where(
                    field(idColumn).in(
                        selectQuery(
                            SelectList.select(
                                t1().field(idColumn)
                            ),
                            from(view(blobIdListTable).as(t1()))
                        )
                    )
                )
            );

        /**
         * Up to gcPageSize TRANSIENT ids, ordered by id, with expiration strictly before the now
         * parameter; a blob expiring exactly at the cutoff waits for a later run.
         */
        public static final InsertSelectStatement selectExpiredTransient =
            insert(
                into(blobIdListTable),
                columns(idColumn),
                selectQuery(
                    SelectList.select(
                        t1().field(idColumn)
                    ),
                    from(view(BinaryCommonConstants.blobTable.getTableName()).as(t1())),
                    where(
                        Expressions.and(
                            t1().field(BinaryCommonConstants.generationColumn).eq(Expressions.constant(BlobGeneration.TRANSIENT.id())),
                            t1().field(BinaryCommonConstants.expirationColumn).lt(Expressions.namedParameter("now"))
                        )
                    ),
                    null,
                    null,
                    top(Expressions.namedParameter("gcPageSize"))
                ).orderBy(
                    t1().field(BinaryCommonConstants.idColumn)
                )
            );

        /**
         * Distinct storage ids of the listed blobs through an inner join with the scratch table,
         * so it returns nothing once those blob rows are deleted.
         */
        public static final SelectStatement selectReferencedIds =
            selectQuery(
                SelectList.selectDistinct(
                    t1().field(storageIdColumn)
                ),
                from(view(BinaryCommonConstants.blobTable.getTableName()).as(t1()).innerJoin(view(blobIdListTable).as(t3())).on(
                    t1().field(idColumn).eq(t3().field(idColumn))
                ))
            );

        /**
         * Takes column names from the content table's fields and reads same-named columns from the
         * listed blob rows; grouping by all of them merges blobs with identical values, so three
         * listed blobs equal in every content column insert one row.
         */
        public static final InsertSelectStatement copyToUnused =
            insert(
                into(BinaryCommonConstants.contentTable.getTableName()),
                columns(StreamSupport.stream(BinaryCommonConstants.contentTable.getFields()).map(MdField::getName).toList()),
                selectQuery(
                    SelectList.select(
                        StreamSupport.stream(BinaryCommonConstants.contentTable.getFields()).map(c -> t1().field(c.getName())).toList()
                    ),
                    from(view(BinaryCommonConstants.blobTable.getTableName()).as(t1()).innerJoin(view(blobIdListTable).as(t3())).on(
                        t1().field(idColumn).eq(t3().field(idColumn))
                    )),
                    null,
                    new GroupList(StreamSupport.stream(BinaryCommonConstants.contentTable.getFields()).map(c -> t1().field(c.getName())).toList())
                )
            );

        /**
         * Removes exactly the blob rows whose ids are in the scratch table.
         */
        public static final DeleteStatement deleteListedBlobs =
            delete(
                from(BinaryCommonConstants.blobTable.getTableName()),
                where(
                    field(idColumn).in(
                        selectQuery(
                            SelectList.select(
                                t1().field(idColumn)
                            ),
                            from(view(blobIdListTable).as(t1()))
                        )
                    )
                )
            );

        /**
         * For one storageId, deletes content rows whose content storage id still appears on a blob
         * row of that storage, undoing the copy for content in use; it reads the blob table, so it
         * gives this result only after deleteListedBlobs.
         */
        public static final DeleteStatement deleteUnusedByStorage =
            delete(
                from(BinaryCommonConstants.contentTable.getTableName()),
                where(
                    Expressions.and(
                        field(storageIdColumn).eq(Expressions.namedParameter("storageId")),
                        field(BinaryCommonConstants.contentStorageIdColumn).in(
                            selectQuery(
                                SelectList.select(
                                    t1().field(BinaryCommonConstants.contentStorageIdColumn)
                                ),
                                from(view(BinaryCommonConstants.blobTable.getTableName()).as(t1())),
                                where(
                                    t1().field(storageIdColumn).eq(Expressions.namedParameter("storageId"))
                                )
                            )
                        )
                    )
                )
            );
    }
}
