/*
 * Stores blob metadata rows in the blob table and content references in the content table, using
 * TreeSQL statements that BlobQueries builds once as constants. It also takes exclusive locks
 * through the LockManager, keyed by signature, multipart id or blob id. Reads turn result rows
 * into ImmutableBlob, BlobInfo, BlobExportObject or ContentLocator objects, and properties and
 * upload parts are kept as JSON text through one shared Jackson mapper. Lookups by a set of ids
 * first fill a BLOB_ID_LIST temp table in a scope and then query against it, so prepareTempBlobIds
 * must run in that same scope right before the dependent statement. Default expirations are the
 * injected clock's instant plus a retention period.
 */
package com.e1c.g5rt.appengine.binary.runtime.internal;

import static com.e1c.g5.treesql.dsl.Expressions.and;
import static com.e1c.g5.treesql.dsl.Expressions.constant;
import static com.e1c.g5.treesql.dsl.Expressions.maximum;
import static com.e1c.g5.treesql.dsl.Expressions.namedParameter;
import static com.e1c.g5.treesql.dsl.Expressions.or;
import static com.e1c.g5.treesql.dsl.Expressions.sum;
import static com.e1c.g5.treesql.dsl.QueryConstruct.field;
import static com.e1c.g5.treesql.dsl.RowsSourcePlaceHolder.t1;
import static com.e1c.g5.treesql.dsl.RowsSourcePlaceHolder.t2;
import static com.e1c.g5.treesql.dsl.ViewWithoutAlias.view;
import static com.e1c.g5rt.appengine.binary.common.BinaryCommonConstants.BLOB_TABLE;
import static com.e1c.g5rt.appengine.binary.common.BinaryCommonConstants.CONTENT_ID;
import static com.e1c.g5rt.appengine.binary.common.BinaryCommonConstants.CONTENT_LENGTH;
import static com.e1c.g5rt.appengine.binary.common.BinaryCommonConstants.CONTENT_TABLE;
import static com.e1c.g5rt.appengine.binary.common.BinaryCommonConstants.CONTENT_TYPE;
import static com.e1c.g5rt.appengine.binary.common.BinaryCommonConstants.EXPIRATION_TIME;
import static com.e1c.g5rt.appengine.binary.common.BinaryCommonConstants.GENERATION;
import static com.e1c.g5rt.appengine.binary.common.BinaryCommonConstants.ID;
import static com.e1c.g5rt.appengine.binary.common.BinaryCommonConstants.PARTS;
import static com.e1c.g5rt.appengine.binary.common.BinaryCommonConstants.PROPERTIES;
import static com.e1c.g5rt.appengine.binary.common.BinaryCommonConstants.SIGNATURE;
import static com.e1c.g5rt.appengine.binary.common.BinaryCommonConstants.STORAGE_ID;
import static com.e1c.g5rt.appengine.binary.common.BinaryCommonConstants.UPLOADED_FROM_CLIENT;
import static com.e1c.g5rt.appengine.binary.common.BinaryCommonConstants.UPLOAD_TIME;

import com.e1c.annotations.Nullable;
import com.e1c.g5.datalayer.misc.LongName;
import com.e1c.g5.datalayer.misc.ShortName;
import com.e1c.g5.datalayer.views.impl.TempTableRegularFieldData;
import com.e1c.g5.runtime.core.binary.espi.EmptyBinaryValue;
import com.e1c.g5.treesql.ast.statements.DeleteStatement;
import com.e1c.g5.treesql.ast.statements.InsertSelectStatement;
import com.e1c.g5.treesql.ast.statements.InsertValuesStatement;
import com.e1c.g5.treesql.ast.statements.SelectStatement;
import com.e1c.g5.treesql.ast.statements.UpdateStatement;
import com.e1c.g5.treesql.dsl.HostParameterContainer;
import com.e1c.g5.treesql.dsl.QueryConstruct;
import com.e1c.g5.treesql.dsl.SelectList;
import com.e1c.g5.treesql.execution.ITreeSqlConnectionTempTablesManager;
import com.e1c.g5.treesql.execution.ITreeSqlExecutor;
import com.e1c.g5.treesql.execution.ITreeSqlRow;
import com.e1c.g5.treesql.execution.ITreeSqlRowSet;
import com.e1c.g5.treesql.execution.ITreeSqlTempTablesScope;
import com.e1c.g5.treesql.execution.TreeSqlExecuteOptions;
import com.e1c.g5rt.appengine.binary.common.BinaryCommonConstants;
import com.e1c.g5rt.appengine.binary.runtime.internal.serialization.BlobPropertiesDeserializer;
import com.e1c.g5rt.appengine.binary.runtime.internal.serialization.BlobPropertiesSerializer;
import com.e1c.g5rt.appengine.core.binary.BinaryHandler;
import com.e1c.g5rt.appengine.core.binary.BlobSetSource;
import com.e1c.g5rt.appengine.core.commons.ApplicationCommons;
import com.e1c.g5rt.appengine.core.lock.espi.LockMode;
import com.e1c.g5rt.appengine.core.lock.runtime.LockHandle;
import com.e1c.g5rt.appengine.core.lock.runtime.LockManager;
import com.e1c.g5rt.appengine.core.lock.runtime.LockRequests;
import com.e1c.g5rt.appengine.core.runtime.api.RuntimeComponent;
import com.e1c.g5rt.appengine.core.runtime.api.transaction.TransactionManager;
import com.e1c.g5rt.blobstorage.api.BlobId;
import com.e1c.g5rt.blobstorage.api.BlobProperties;
import com.e1c.g5rt.blobstorage.api.ContentId;
import com.e1c.g5rt.blobstorage.api.ContentStorageId;
import com.e1c.g5rt.blobstorage.api.ContentStorageSizeInfo;
import com.e1c.g5rt.blobstorage.api.IBlob;
import com.e1c.g5rt.blobstorage.api.IContentStorageProvider;
import com.e1c.g5rt.blobstorage.api.IExportObject;
import com.e1c.g5rt.blobstorage.api.IImportObject;
import com.e1c.g5rt.blobstorage.api.legacy.ILegacyBlob;
import com.e1c.g5rt.bytes.ByteString;
import com.e1c.g5rt.utils.common.collections.Pair;
import com.e1c.g5rt.utils.common.io.UncheckedIOException;
import com.e1c.g5rt.utils.crypto.Sha256Signature;
import com.e1c.g5rt.utils.jackson.CommonsTypesModule;
import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import java8.util.Sets;
import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

import javax.inject.Inject;

import org.threeten.bp.Instant;

/**
 * One instance serves every caller; the only mutable state it touches is database rows and temp
 * tables in scopes it is handed or creates.
 */
@RuntimeComponent
public class BlobRepository {

	/**
	 * Name of the temp table that prepareTempBlobIds fills and that FIND_BY_TEMP_IDS,
	 * FIND_INFOS_BY_TEMP_IDS and UPDATE_EXPIRATION_BY_TEMP_IDS read; whether it already exists in
	 * a scope is decided by comparing getNamePlain strings.
	 */
	public static final LongName BLOB_ID_LIST_NAME =
			LongName.unqualified("BLOB_ID_LIST");
	/**
	 * Single column of BLOB_ID_LIST; the queries compare it with the blob table's ID field through
	 * a join or an IN subquery.
	 */
	public static final ShortName BLOB_ID_COLUMN =
			ShortName.unqualified("BLOB_ID");

	private final ITreeSqlExecutor executor;
	private final ITreeSqlConnectionTempTablesManager tempTablesManager;
	/**
	 * Supplies getRetentionPeriod for single-blob defaults and getBatchRetentionPeriod for
	 * setExpirationBatch; its static EXPIRATION_OFFSET converts between expiration time and the
	 * stored timestamp field.
	 */
	private final EmptyBinaryValue retentionPolicy;
	/**
	 * Passed into every ImmutableBlob built by readBlobRecords; the repository never calls it
	 * directly.
	 */
	private final IContentStorageProvider contentStorageProvider;
	/**
	 * Read only through now(), and also handed to each BlobGarbageCollector made by createSession.
	 */
	private final ApplicationCommons clock;
	private final LockManager lockManager;
	/**
	 * Static and shared by all instances; the static block configures it before any instance can
	 * exist, and each use builds a reader or writer from it per call.
	 */
	private static final ObjectMapper mapper = new ObjectMapper();

	/**
	 * Table and key names given to the LockManager; the variable part of each lock is the bytes of
	 * the StoredBlobKey or BlobId being locked.
	 */
	private static final String SIGNATURE_LOCK_TABLE = "BlobRepositorySignature";
	private static final String SIGNATURE_LOCK_KEY = "Signature";
	private static final String MULTIPART_LOCK_TABLE = "BlobRepositoryMultipart";
	private static final String MULTIPART_LOCK_KEY = "Multipart";
	private static final String BLOB_ID_LOCK_TABLE = "BlobRepositoryBlobId";
	private static final String BLOB_ID_LOCK_KEY = "BlobId";

	static {
		// Registers CommonsTypesModule first, then a module that routes BlobProperties through
		// BlobPropertiesSerializer and BlobPropertiesDeserializer instead of default bean mapping;
		// both serializeProperties and deserializeProperties depend on this setup.
		mapper.registerModule(
				new CommonsTypesModule());
		mapper.registerModule(
				new SimpleModule("BlobRepositoryTypesModule",
						Version.unknownVersion(),
						Collections.singletonMap(BlobProperties.class, new BlobPropertiesDeserializer()),
						Collections.singletonList(new BlobPropertiesSerializer())));
	}

	/**
	 * Package-private and injected; it only stores the dependencies and does no I/O.
	 */
	@Inject
	BlobRepository(
			final ITreeSqlExecutor executor,
			final ITreeSqlConnectionTempTablesManager tempTablesManager,
			final EmptyBinaryValue retentionPolicy,
			final IContentStorageProvider contentStorageProvider,
			final ApplicationCommons clock,
			final LockManager lockManager) {

		this.executor = executor;
		this.tempTablesManager = tempTablesManager;
		this.retentionPolicy = retentionPolicy;
		this.contentStorageProvider = contentStorageProvider;
		this.clock = clock;
		this.lockManager = lockManager;
	}

	/**
	 * Every default expiration and the cutoff in EXPIRED_STORAGE_SIZES come from here, so all of
	 * them follow the application clock, not the system clock.
	 */
	public Instant now() {
		return clock.getClock().instant();
	}

	/**
	 * Each call builds a new collector that shares this repository's executor, temp-table manager,
	 * retention policy, clock and lock manager, combined with the caller's transaction manager and
	 * handlers; the repository keeps no reference to it.
	 */
	public BlobGarbageCollector createSession(
			final TransactionManager txManager,
			final Set<BinaryHandler> binaryHandlers) {

		return new BlobGarbageCollector(
				executor,
				tempTablesManager,
				txManager,
				retentionPolicy,
				clock,
				lockManager,
				binaryHandlers);
	}

	/**
	 * Wraps the pair in a one-element list so single and bulk signature locks go through the same
	 * request building.
	 */
	public LockHandle lockSignature(final Sha256Signature signature, final ContentStorageId storageId) {
		return lockSignatures(Collections.singletonList(new StoredBlobKey(signature, storageId)));
	}

	/**
	 * Builds one request with one entry per key, in iteration order, and asks for all of them in a
	 * single exclusive lock call, so the returned handle covers the whole collection.
	 */
	public LockHandle lockSignatures(final Collection<StoredBlobKey> storedKeys) {
		final LockRequests.LockRequestBuilder builder = new LockRequests.LockRequestBuilder();
		for (final StoredBlobKey storedKey : storedKeys) {
			builder.add(SIGNATURE_LOCK_TABLE, SIGNATURE_LOCK_KEY, storedKey.getKeyBytes());
		}
		return lockManager.lock(
				builder.build(),
				LockMode.EXCLUSIVE);
	}

	/**
	 * Locks on the id bytes under the multipart table and key names, which differ from the ones
	 * lockBlobId uses for the same bytes.
	 */
	public LockHandle lockMultipart(final BlobId id) {
		return lockManager.lock(MULTIPART_LOCK_TABLE, MULTIPART_LOCK_KEY, id.getBytes(), LockMode.EXCLUSIVE);
	}

	/**
	 * Exclusive lock on the id bytes under the blob-id table and key names.
	 */
	public LockHandle lockBlobId(final BlobId id) {
		return lockManager.lock(BLOB_ID_LOCK_TABLE, BLOB_ID_LOCK_KEY, id.getBytes(), LockMode.EXCLUSIVE);
	}

	/**
	 * Runs FIND_BY_ID with the id bytes and returns the first mapped record, or null when no row
	 * matches; the try block closes the row set either way.
	 */
	@Nullable
	public ImmutableBlob findBlob(final BlobId id) {
		try (final ITreeSqlRowSet rows = executor.executeQuery(
				BlobQueries.FIND_BY_ID,
				HostParameterContainer.of("id", id.getBytes()),
				TreeSqlExecuteOptions.NO_CURSOR)) {
			final List<ImmutableBlob> blobRecords = readBlobRecords(rows);
			return blobRecords.isEmpty() ? null : blobRecords.get(0);
		}
	}

	/**
	 * Truncates or creates BLOB_ID_LIST in the given scope, fills it with the ids, then selects
	 * the five info columns of blob rows whose ID is in that list. Ids with no row are simply
	 * missing from the result, and an empty set leaves the list empty and yields an empty result.
	 */
	public List<BlobInfo> findBlobInfos(final Set<BlobId> blobIds, final ITreeSqlTempTablesScope tempTablesScope) {
		prepareTempBlobIds(executor, blobIds, tempTablesScope);
		try (final ITreeSqlRowSet rows = executor.executeQuery(
				tempTablesScope,
				BlobQueries.FIND_INFOS_BY_TEMP_IDS,
				TreeSqlExecuteOptions.NO_CURSOR)) {
			final List<BlobInfo> result = new ArrayList<>();
			for (final ITreeSqlRow row : rows) {
				// The signature column can be null, because insertBlob and the import inserts may
				// store none, so the null case is mapped instead of parsed.
				final ByteString signature = row.getBytesOrNull("signature");
				result.add(new BlobInfo(
						BlobId.fromBytes(row.getBytes("id")),
						signature == null ? null : Sha256Signature.fromBytes(signature),
						row.getNumber("length").longValue(),
						row.getString("ct"),
						ContentStorageId.fromUUID(row.getUuid("storageId"))));
			}
			return result;
		}
	}

	/**
	 * Uses the same temp list as findBlobInfos but inner-joins it to return full records including
	 * parts. Because the list is truncated on every call, a later call in the same scope replaces
	 * the ids of an earlier one.
	 */
	public List<? extends IBlob> findBlobs(final Set<BlobId> blobIds, final ITreeSqlTempTablesScope tempTablesScope) {
		prepareTempBlobIds(executor, blobIds, tempTablesScope);
		try (final ITreeSqlRowSet rows = executor.executeQuery(
				tempTablesScope,
				BlobQueries.FIND_BY_TEMP_IDS,
				TreeSqlExecuteOptions.NO_CURSOR)) {
			return readBlobRecords(rows);
		}
	}

	/**
	 * Keyset paging by ID: a null lastId starts at the lowest ID, and later pages pass the last ID
	 * already seen. Example: with rows=2 and ids A<B<C, the first call returns A,B; lastId=B
	 * returns C; lastId=C returns an empty list, which marks the end.
	 */
	public List<ImmutableBlob> listBlobs(final int rows, @Nullable final BlobId lastId) {
		final SelectStatement statement;
		final HostParameterContainer parameters;
		if (lastId == null) {
			statement = BlobQueries.LIST_FIRST;
			parameters = HostParameterContainer.of("limit", rows);
		} else {
			statement = BlobQueries.LIST_AFTER;
			parameters = HostParameterContainer.of(
					"limit", rows,
					"lastId", lastId.getBytes());
		}
		try (final ITreeSqlRowSet rowSet = executor.executeQuery(statement, parameters, TreeSqlExecuteOptions.NO_CURSOR)) {
			return readBlobRecords(rowSet);
		}
	}

	/**
	 * Same paging as listBlobs, but both statements keep only rows with a non-null signature, and
	 * the expiration is taken as stored in EXPIRATION_TIME.
	 */
	public List<IExportObject> export(final int rows, @Nullable final BlobId lastId) {
		final SelectStatement statement;
		final HostParameterContainer parameters;
		if (lastId == null) {
			statement = BlobQueries.EXPORT_FIRST;
			parameters = HostParameterContainer.of("limit", rows);
		} else {
			statement = BlobQueries.EXPORT_AFTER;
			parameters = HostParameterContainer.of(
				"limit", rows,
				"lastId", lastId.getBytes());
		}
		try (final ITreeSqlRowSet rowSet = executor.executeQuery(statement, parameters, TreeSqlExecuteOptions.NO_CURSOR)) {
			final List<IExportObject> result = new ArrayList<>();
			for (final ITreeSqlRow row : rowSet) {
				result.add(new BlobExportObject(
						BlobId.fromBytes(row.getBytes("id")),
						row.getString("ct"),
						row.getNumber("length").longValue(),
						row.getBoolean("fromClient"),
						row.getInstant("uploadTime"),
						deserializeProperties(row.getStringOrNull("properties")),
						row.getInstantOrNull("expirationTime"),
						ContentId.fromBytes(row.getBytes("contentId")),
						Sha256Signature.fromBytes(row.getBytes("signature")),
						ContentStorageId.fromUUID(row.getUuid("storageId"))));
			}
			return result;
		}
	}

	/**
	 * Pages like export, but reads the raw TIMESTAMP field and generation and works out the
	 * expiration in code instead of reading EXPIRATION_TIME.
	 */
	public List<IExportObject> listExportObjectsWithTimestamp(final int rows, @Nullable final BlobId lastId) {
		final SelectStatement statement;
		final HostParameterContainer parameters;
		if (lastId == null) {
			statement = BlobQueries.EXPORT_WITH_TIMESTAMP_FIRST;
			parameters = HostParameterContainer.of("limit", rows);
		} else {
			statement = BlobQueries.EXPORT_WITH_TIMESTAMP_AFTER;
			parameters = HostParameterContainer.of(
				"limit", rows,
				"lastId", lastId.getBytes());
		}
		try (final ITreeSqlRowSet rowSet = executor.executeQuery(statement, parameters, TreeSqlExecuteOptions.NO_CURSOR)) {
			final List<IExportObject> result = new ArrayList<>();
			for (final ITreeSqlRow row : rowSet) {
				@Nullable final Instant expirationTime;
				// Persistent blobs export with no expiration. Otherwise the expiration is
				// timestamp plus EXPIRATION_OFFSET, the inverse of
				// insertImportedBlobWithTimestamp, which stores expiration minus that offset; a
				// stored t with offset d exports as t+d and imports back as t.
				if (BlobGeneration.fromId(row.getNumber("generation")).equals(BlobGeneration.PERSISTENT)) {
					expirationTime = null;
				} else {
					expirationTime = row.getInstant("timestamp").plus(EmptyBinaryValue.EXPIRATION_OFFSET);
				}
				result.add(new BlobExportObject(
						BlobId.fromBytes(row.getBytes("id")),
						row.getString("ct"),
						row.getNumber("length").longValue(),
						row.getBoolean("fromClient"),
						row.getInstant("uploadTime"),
						deserializeProperties(row.getStringOrNull("properties")),
						expirationTime,
						ContentId.fromBytes(row.getBytes("contentId")),
						Sha256Signature.fromBytes(row.getBytes("signature")),
						ContentStorageId.fromUUID(row.getUuid("storageId"))));
			}
			return result;
		}
	}

	/**
	 * Always inserts a TRANSIENT row. A null expirationTime becomes now plus the retention period,
	 * and the effective value is returned so the caller learns what was stored.
	 */
	public Instant insertBlob(
			final BlobId id,
			final String contentType,
			final long contentLength,
			final boolean uploadedFromClient,
			final Instant uploadTime,
			@Nullable final BlobProperties properties,
			final ContentId contentId,
			@Nullable final Sha256Signature signature,
			final ContentStorageId storageId,
			@Nullable final List<UploadPart> parts,
			@Nullable Instant expirationTime) {

		if (expirationTime == null) {
			// Reassigns the parameter, so the value returned at the end is the default whenever
			// none was given.
			expirationTime = now().plus(retentionPolicy.getRetentionPeriod());
		}
		final Map<String, Object> params = new HashMap<>(12);
		params.put("id", id.getBytes());
		params.put("contentType", contentType);
		// The length goes to the numeric column as BigDecimal.
		params.put("contentLength", BigDecimal.valueOf(contentLength));
		params.put("contentId", contentId.getBytes());
		params.put("signature", signature == null ? null : signature.getBytes());
		// New rows are always transient; UPDATE_EXPIRATION_BY_IDS and
		// UPDATE_EXPIRATION_BY_TEMP_IDS only change rows of this generation.
		params.put("generation", BlobGeneration.TRANSIENT.id());
		params.put("expirationTime", expirationTime);
		params.put("uploadedFromClient", uploadedFromClient);
		params.put("uploadTime", uploadTime);
		params.put("properties", serializeProperties(properties));
		// A null list stores null, while an empty list stores the JSON text of an empty array.
		params.put("parts", serializeParts(parts));
		params.put("storageId", storageId.toUUID());
		executor.executeDml(
				BlobQueries.INSERT_BLOB,
				new HostParameterContainer(params));
		return expirationTime;
	}

	/**
	 * The content and storage ids come from the import target, not from the import object. When
	 * persistSignature is false the signature column is null, so the row is skipped by EXPORT_*
	 * and never matched by FIND_CONTENT_ID or FIND_CONTENT_IDS. Parts are always null.
	 */
	public void insertImportedBlob(
			final IImportObject importObject,
			final ContentStorageId importStorageId,
			final ContentId importStorageContentId,
			final boolean persistSignature) {

		// A null expiration on the import object falls back to now plus the retention period, the
		// same default insertBlob uses.
		final Instant expirationTime = importObject.expirationTime() == null
				? now().plus(retentionPolicy.getRetentionPeriod())
				: importObject.expirationTime();
		final Map<String, Object> params = new HashMap<>(12);
		params.put("id", importObject.getId().getBytes());
		params.put("contentType", importObject.getContentType());
		params.put("contentLength", BigDecimal.valueOf(importObject.getContentLength()));
		params.put("contentId", importStorageContentId.getBytes());
		params.put("signature", persistSignature ? importObject.getSignature() : null);
		params.put("generation", BlobGeneration.TRANSIENT.id());
		params.put("expirationTime", expirationTime);
		params.put("uploadedFromClient", importObject.isUploadedFromClient());
		params.put("uploadTime", importObject.getUploadTime());
		params.put("properties", serializeProperties(importObject.getProperties()));
		params.put("parts", null);
		params.put("storageId", importStorageId.toUUID());
		executor.executeDml(
				BlobQueries.INSERT_BLOB,
				new HostParameterContainer(params));
	}

	/**
	 * Same as insertImportedBlob, except that it writes the TIMESTAMP field through
	 * INSERT_BLOB_WITH_TIMESTAMP instead of EXPIRATION_TIME.
	 */
	public void insertImportedBlobWithTimestamp(
			final IImportObject importObject,
			final ContentStorageId importStorageId,
			final ContentId importStorageContentId,
			final boolean persistSignature) {

		final Instant expirationTime = importObject.expirationTime() == null
			? now().plus(retentionPolicy.getRetentionPeriod())
			: importObject.expirationTime();
		final Map<String, Object> params = new HashMap<>(12);
		params.put("id", importObject.getId().getBytes());
		params.put("contentType", importObject.getContentType());
		params.put("contentLength", BigDecimal.valueOf(importObject.getContentLength()));
		params.put("contentId", importStorageContentId.getBytes());
		params.put("signature", persistSignature ? importObject.getSignature() : null);
		params.put("generation", BlobGeneration.TRANSIENT.id());
		// Stores expiration minus EXPIRATION_OFFSET, so listExportObjectsWithTimestamp adds the
		// offset back and returns the same instant for transient rows.
		params.put(
				"timestamp",
				expirationTime.minus(EmptyBinaryValue.EXPIRATION_OFFSET));
		params.put("uploadedFromClient", importObject.isUploadedFromClient());
		params.put("uploadTime", importObject.getUploadTime());
		params.put("properties", serializeProperties(importObject.getProperties()));
		params.put("parts", null);
		params.put("storageId", importStorageId.toUUID());
		executor.executeDml(
			BlobQueries.INSERT_BLOB_WITH_TIMESTAMP,
			new HostParameterContainer(params));
	}

	/**
	 * Computes one expiration before the loop, so every blob in the list shares it, and sends all
	 * rows as one batch of INSERT_BLOB with one parameter container per blob.
	 */
	public void insertLegacyBlobs(final List<ILegacyBlob> blobs) {
		final Instant expirationTime = now().plus(retentionPolicy.getRetentionPeriod());
		final List<HostParameterContainer> allParams = new ArrayList<>(blobs.size());
		for (final ILegacyBlob blob : blobs) {
			final Map<String, Object> params = new HashMap<>(12);
			params.put("id", blob.id().getBytes());
			params.put("contentType", blob.contentType());
			params.put("contentLength", BigDecimal.valueOf(blob.contentLength()));
			params.put("contentId", blob.contentId().getBytes());
			params.put("signature", blob.signature());
			params.put("generation", BlobGeneration.TRANSIENT.id());
			params.put("expirationTime", expirationTime);
			params.put("uploadedFromClient", blob.uploadedFromClient());
			params.put("uploadTime", blob.uploadTime());
			params.put("properties", serializeProperties(blob.properties()));
			params.put("parts", null);
			params.put("storageId", blob.storageId().toUUID());
			allParams.add(new HostParameterContainer(params));
		}
		executor.executeDmlBatch(BlobQueries.INSERT_BLOB, allParams);
	}

	/**
	 * A null properties value clears the column, because serializeProperties returns null for it.
	 */
	public void updateProperties(final BlobId id, @Nullable final BlobProperties properties) {
		executor.executeDml(
				BlobQueries.UPDATE_PROPERTIES,
				HostParameterContainer.of(
						"properties", serializeProperties(properties),
						"id", id.getBytes()));
	}

	/**
	 * The order of steps matters. INSERT_ORPHANED_CONTENT_REF first copies the blob's current
	 * content id, storage id and signature into the content table, but only if the current storage
	 * differs from the new storageId and no other blob row shares that storage and content pair.
	 * UPDATE_STORAGE then points the row at the new pair; after that update the old pair could no
	 * longer be read from the row.
	 */
	public void deleteBlobMapping(final BlobId id, final ContentStorageId storageId, final ContentId contentId) {
		executor.executeDml(
				BlobQueries.INSERT_ORPHANED_CONTENT_REF,
				HostParameterContainer.of(
						"id", id.getBytes(),
						"storageId", storageId.toUUID()));
		executor.executeDml(
				BlobQueries.UPDATE_STORAGE,
				HostParameterContainer.of(
						"storageId", storageId.toUUID(),
						"contentId", contentId.getBytes(),
						"id", id.getBytes()));
	}

	/**
	 * Ignores setExpiration's result, so an unknown or persistent id passes silently.
	 */
	public void extendExpiration(final BlobId id) {
		setExpiration(id, now().plus(retentionPolicy.getRetentionPeriod()));
	}

	/**
	 * Wraps the one id in a set for the IN parameter. Returns true only when a row changed, and
	 * false when the id is missing or its generation is not TRANSIENT.
	 */
	public boolean setExpiration(final BlobId id, final Instant expirationTime) {
		return executor.executeDml(
				BlobQueries.UPDATE_EXPIRATION_BY_IDS,
				HostParameterContainer.of(
						"ids", Sets.of(id.getBytes()),
						"expirationTime", expirationTime)) > 0;
	}

	/**
	 * An empty set returns before the clock is read. Otherwise every id gets now plus the batch
	 * retention period, which is distinct from the single-blob period used by extendExpiration.
	 */
	public void setExpirationBatch(final Set<BlobId> ids) {
		if (ids.isEmpty()) {
			return;
		}
		final Instant expirationTime = now().plus(retentionPolicy.getBatchRetentionPeriod());
		// small sets are passed as a parameter, larger ones through a temp table
		if (ids.size() <= 10) {
			executor.executeDml(
					BlobQueries.UPDATE_EXPIRATION_BY_IDS,
					HostParameterContainer.of(
							"ids", StreamSupport.stream(ids)
									.map(BlobId::getBytes)
									.collect(Collectors.toSet()),
							"expirationTime", expirationTime));
		} else {
			// The scope is created from the manager here and closed when the try block ends, so
			// its BLOB_ID_LIST exists only for this update.
			try (final ITreeSqlTempTablesScope tableScope =
										 tempTablesManager.createTempTablesScope()) {
				prepareTempBlobIds(executor, ids, tableScope);
				executor.executeDml(
						tableScope,
						BlobQueries.UPDATE_EXPIRATION_BY_TEMP_IDS,
						HostParameterContainer.of("expirationTime", expirationTime));
			}
		}
	}

	/**
	 * Replaces the whole JSON parts array; it does not merge with the stored one.
	 */
	public void updateParts(final BlobId id, final List<UploadPart> parts) {
		executor.executeDml(
				BlobQueries.UPDATE_PARTS,
				HostParameterContainer.of(
						"parts", serializeParts(parts),
						"id", id.getBytes()));
	}

	/**
	 * Sets length, signature, storage and content id in one update and clears PARTS to null. The
	 * signature is required here, since getBytes is called on it.
	 */
	public void updateContent(
			final BlobId id,
			final long contentLength,
			final Sha256Signature signature,
			final ContentStorageId storageId,
			final ContentId contentId) {
		executor.executeDml(
				BlobQueries.UPDATE_CONTENT,
				HostParameterContainer.of(
						"contentLength", contentLength,
						"signature", signature.getBytes(),
						"storageId", storageId.toUUID(),
						"contentId", contentId.getBytes(),
						"id", id.getBytes()));
	}

	/**
	 * Checks blob rows first and returns true on the first hit without running the second query;
	 * only when no blob uses the storage is the content table checked. Each query returns at most
	 * one row holding a constant true, so an empty row set means no reference.
	 */
	public boolean isStorageReferenced(final ContentStorageId storageId) {
		try (final ITreeSqlRowSet rowSet = executor.executeQuery(
				BlobQueries.BLOB_STORAGE_EXISTS,
				HostParameterContainer.of("storageId", storageId.toUUID()),
				TreeSqlExecuteOptions.NO_CURSOR)) {
			final ITreeSqlRow row = Iterables.getFirst(rowSet, null);
			if (row != null && row.getBoolean(0)) {
				return true;
			}
		}
		try (final ITreeSqlRowSet rowSet = executor.executeQuery(
				BlobQueries.CONTENT_REF_STORAGE_EXISTS,
				HostParameterContainer.of("storageId", storageId.toUUID()),
				TreeSqlExecuteOptions.NO_CURSOR)) {
			final ITreeSqlRow row = Iterables.getFirst(rowSet, null);
			return row != null && row.getBoolean(0);
		}
	}

	/**
	 * Runs three aggregate queries and merges them per storage. Each result entry holds the total
	 * size, the size of transient blobs and the size of transient blobs already expired at now().
	 * Only storages returned by STORAGE_SIZES appear, in that query's row order; missing values in
	 * the other two maps become 0. Content-table refs are not counted.
	 */
	public List<ContentStorageSizeInfo> getStorageSizes() {
		final List<Pair<ContentStorageId, Long>> storageSizes = new ArrayList<>();
		try (final ITreeSqlRowSet rowSet = executor.executeQuery(
				BlobQueries.STORAGE_SIZES,
				TreeSqlExecuteOptions.NO_CURSOR)) {
			for (final ITreeSqlRow row : rowSet) {
				final ContentStorageId currentStorageId = ContentStorageId.fromUUID(row.getUuid("storageId"));
				final long currentSize = row.getNumber("size").longValue();
				storageSizes.add(new Pair<>(currentStorageId, currentSize));
			}
		}

		// Per-storage totals over TRANSIENT rows only; one row per storage, so put never
		// overwrites.
		final Map<ContentStorageId, Long> sizesPossibleOwnedByClients = new HashMap<>();
		try (final ITreeSqlRowSet rowSet = executor.executeQuery(
				BlobQueries.TRANSIENT_STORAGE_SIZES,
				TreeSqlExecuteOptions.NO_CURSOR)) {
			for (final ITreeSqlRow row : rowSet) {
				final ContentStorageId currentStorageId = ContentStorageId.fromUUID(row.getUuid("storageId"));
				final long currentSize = row.getNumber("size").longValue();
				sizesPossibleOwnedByClients.put(currentStorageId, currentSize);
			}
		}

		// Like the transient totals, but limited further to rows whose expiration is before now().
		final Map<ContentStorageId, Long> expiredTransientSizes = new HashMap<>();
		try (final ITreeSqlRowSet rowSet = executor.executeQuery(
				BlobQueries.EXPIRED_STORAGE_SIZES,
				HostParameterContainer.of("now", now()),
				TreeSqlExecuteOptions.NO_CURSOR)) {
			for (final ITreeSqlRow row : rowSet) {
				final ContentStorageId currentStorageId = ContentStorageId.fromUUID(row.getUuid("storageId"));
				final long currentSize = row.getNumber("size").longValue();
				expiredTransientSizes.put(currentStorageId, currentSize);
			}
		}

		final List<ContentStorageSizeInfo> result = new ArrayList<>(storageSizes.size());
		for (final Pair<ContentStorageId, Long> storageAndActualSize : storageSizes) {
			result.add(new ContentStorageSizeInfo(
					storageAndActualSize.getFirst(),
					storageAndActualSize.getSecond(),
					sizesPossibleOwnedByClients.getOrDefault(storageAndActualSize.getFirst(), 0L),
					expiredTransientSizes.getOrDefault(storageAndActualSize.getFirst(), 0L)));
		}
		return result;
	}

	/**
	 * TOP 1 has no ordering, so when several blob rows share the signature and storage any one of
	 * their content ids may come back; returns null when none match.
	 */
	@Nullable
	public ContentId findContentId(final Sha256Signature signature, final ContentStorageId storageId) {
		try (final ITreeSqlRowSet rowSet = executor.executeQuery(
				BlobQueries.FIND_CONTENT_ID,
				HostParameterContainer.of(
						"signature", signature.getBytes(),
						"storageId", storageId.toUUID()),
				TreeSqlExecuteOptions.NO_CURSOR)) {
			final ITreeSqlRow row = Iterables.getFirst(rowSet, null);
			if (row == null) {
				return null;
			} else {
				return ContentId.fromBytes(row.getBytes("contentId"));
			}
		}
	}

	/**
	 * Filters signature and storage with two separate IN sets, so any row whose signature is among
	 * the requested ones and whose storage is among the requested ones matches. Example: keys
	 * (s1,A) and (s2,B) can also return (s1,B), so callers should look up results by their own
	 * keys. When several rows share a key, the last one read wins in the map.
	 */
	public HashMap<StoredBlobKey, ContentId> findContentIds(final Collection<StoredBlobKey> storedKeys) {
		final HostParameterContainer parameters = HostParameterContainer.of(
				"signatures",
				StreamSupport.stream(storedKeys)
						.map(StoredBlobKey::getSignature)
						.map(Sha256Signature::getBytes)
						.collect(Collectors.toSet()),
				"storageIds",
				StreamSupport.stream(storedKeys)
						.map(StoredBlobKey::getStorageId)
						.map(ContentStorageId::toUUID)
						.collect(Collectors.toSet()));
		final HashMap<StoredBlobKey, ContentId> result = new HashMap<>();
		try (final ITreeSqlRowSet rows = executor.executeQuery(BlobQueries.FIND_CONTENT_IDS, parameters,
				TreeSqlExecuteOptions.NO_CURSOR)) {
			for (final ITreeSqlRow row : rows) {
				result.put(
						new StoredBlobKey(
								Sha256Signature.fromBytes(row.getBytes("signature")),
								ContentStorageId.fromUUID(row.getUuid("storageId"))),
						ContentId.fromBytes(row.getBytes("contentId")));
			}
		}
		return result;
	}

	/**
	 * Keyset paging over the content table ordered by storage id, then content id. Example: after
	 * (S1,C5) the next page starts with (S1,C6) if it exists, then continues into storages greater
	 * than S1.
	 */
	public List<ContentLocator> listContentRefs(final int maxRows, @Nullable final ContentLocator lastRef) {
		final SelectStatement statement;
		final HostParameterContainer parameters;
		if (lastRef == null) {
			statement = BlobQueries.LIST_CONTENT_REFS_FIRST;
			parameters = HostParameterContainer.of("limit", maxRows);
		} else {
			statement = BlobQueries.LIST_CONTENT_REFS_AFTER;
			parameters = HostParameterContainer.of(
					"limit", maxRows,
					"storageId", lastRef.getStorageId().toUUID(),
					"contentId", lastRef.getContentId().getBytes());
		}

		final List<ContentLocator> result = new ArrayList<>();
		try (final ITreeSqlRowSet rowSet = executor.executeQuery(statement, parameters, TreeSqlExecuteOptions.NO_CURSOR)) {
			for (final ITreeSqlRow row : rowSet) {
				final ByteString signatureBytes = row.getBytesOrNull("signature");
				final ContentLocator contentRef = new ContentLocator(
						ContentId.fromBytes(row.getBytes("contentId")),
						ContentStorageId.fromUUID(row.getUuid("storageId")),
						signatureBytes == null ? null : Sha256Signature.fromBytes(signatureBytes));
				result.add(contentRef);
			}
		}
		return result;
	}

	/**
	 * Inserts one content-table row with the given content id, storage and optional signature.
	 */
	public ContentLocator insertContentRef(
			final ContentId contentId,
			final ContentStorageId storageId,
			@Nullable final Sha256Signature signature) {

		executor.executeDml(
				BlobQueries.INSERT_CONTENT_REF,
				HostParameterContainer.of(
						"contentId", contentId.getBytes(),
						"storageId", storageId.toUUID(),
						"signature", signature == null ? null : signature.getBytes()));
		return new ContentLocator(contentId, storageId, null);
	}

	/**
	 * Deletes the content-table row matching both content id and storage; no match deletes
	 * nothing.
	 */
	public void deleteContentRef(final ContentStorageId storageId, final ContentId contentId) {
		executor.executeDml(
				BlobQueries.DELETE_CONTENT_REF,
				HostParameterContainer.of(
						"contentId", contentId.getBytes(),
						"storageId", storageId.toUUID()));
	}

	/**
	 * Deletes, in one statement, every content ref in the given storage whose content id is in the
	 * set; duplicate ids collapse in the set.
	 */
	public void deleteContentRefs(final ContentStorageId storageId, final Collection<ContentId> contentIds) {
		final Set<ByteString> contentIdSet = StreamSupport.stream(contentIds)
				.map(ContentId::getBytes)
				.collect(Collectors.toSet());
		executor.executeDml(
				BlobQueries.DELETE_CONTENT_REFS,
				HostParameterContainer.of(
						"contentIds", contentIdSet,
						"storageId", storageId.toUUID()));
	}

	/**
	 * Removes only the blob row; any content-table refs and the stored content itself are left as
	 * they are.
	 */
	public void deleteBlob(final BlobId id) {
		executor.executeDml(
				BlobQueries.DELETE_BLOB,
				HostParameterContainer.of("id", id.getBytes()));
	}

	@Nullable
	private BlobProperties deserializeProperties(@Nullable final String json) {
		if (json == null) {
			return null;
		} else {
			try {
				return mapper.readerFor(BlobProperties.class).readValue(json);
			} catch (final IOException e) {
				throw new UncheckedIOException(e);
			}
		}
	}

	@Nullable
	private String serializeProperties(@Nullable final BlobProperties properties) {
		if (properties == null) {
			return null;
		} else {
			try {
				return mapper.writerFor(BlobProperties.class).writeValueAsString(properties);
			} catch (final IOException e) {
				throw new UncheckedIOException(e);
			}
		}
	}

	@Nullable
	private UploadPart[] deserializeParts(@Nullable final String json) {
		if (json == null) {
			return null;
		} else {
			try {
				return mapper.readerFor(UploadPart[].class).readValue(json);
			} catch (final IOException e) {
				throw new UncheckedIOException(e);
			}
		}
	}

	@Nullable
	private String serializeParts(@Nullable final List<UploadPart> parts) {
		if (parts == null) {
			return null;
		} else {
			try {
				return mapper.writerFor(UploadPart[].class).writeValueAsString(parts.toArray(new UploadPart[0]));
			} catch (final IOException e) {
				throw new UncheckedIOException(e);
			}
		}
	}

	// fills the BLOB_ID_LIST temp table of the scope with the given ids, creating the table on first use
	public static void prepareTempBlobIds(
			final ITreeSqlExecutor executor,
			final Set<BlobId> blobIds,
			final ITreeSqlTempTablesScope tempTablesScope) {

		// When the scope already has the table, it is truncated so ids from an earlier call cannot
		// leak into this one. Otherwise the table and its index are created once for the scope.
		if (StreamSupport.stream(tempTablesScope.getTempTables().keySet())
				.anyMatch(k -> k.getNamePlain().equals(BLOB_ID_LIST_NAME.getNamePlain()))) {
			executor.truncateTempTable(tempTablesScope, BLOB_ID_LIST_NAME);
		} else {
			// The column type is taken from the first field of BLOB_TABLE, and the column allows
			// no extra data beyond name and type.
			executor.createTempTable(
					tempTablesScope,
					BLOB_ID_LIST_NAME,
					ImmutableList.of(new TempTableRegularFieldData(
							BLOB_ID_COLUMN,
							BinaryCommonConstants.BLOB_TABLE.getFields().get(0).getFieldType(),
							null)));
			// Index on the single id column, which the join and IN subqueries look up against.
			executor.createTempTableIndex(
					tempTablesScope,
					LongName.unqualified("IX_BLOB_ID_LIST"),
					BLOB_ID_LIST_NAME,
					ImmutableList.of(BLOB_ID_COLUMN));
		}

		// An empty set skips the insert, leaving the table empty so the dependent queries match
		// nothing.
		if (!blobIds.isEmpty()) {
			final InsertValuesStatement insert = QueryConstruct.insert(
					QueryConstruct.into(BLOB_ID_LIST_NAME),
					QueryConstruct.columns(BLOB_ID_COLUMN),
					QueryConstruct.parameters("id"));
			// One batch insert with one parameter container per id; because the input is a Set,
			// the list holds no duplicate ids.
			executor.executeDmlBatch(
					tempTablesScope,
					insert,
					StreamSupport.stream(blobIds)
							.map(id -> HostParameterContainer.of("id", id.getBytes()))
							.collect(Collectors.toList()));
		}
	}

	/**
	 * Reads rows by the aliases that blobColumns defines, so renaming an alias there breaks this
	 * mapping. Signature, properties, expiration time and parts may be null; the other columns are
	 * read as required.
	 */
	private List<ImmutableBlob> readBlobRecords(final ITreeSqlRowSet rows) {
		final List<ImmutableBlob> result = new ArrayList<>();
		for (final ITreeSqlRow row : rows) {
			final ByteString signature = row.getBytesOrNull("signature");
			result.add(new ImmutableBlob(
					BlobId.fromBytes(row.getBytes("id")),
					row.getString("ct"),
					row.getNumber("length").longValue(),
					row.getBoolean("fromClient"),
					row.getInstant("uploadTime"),
					deserializeProperties(row.getStringOrNull("properties")),
					BlobGeneration.fromId(row.getNumber("generation")),
					row.getInstantOrNull("expirationTime"),
					ContentId.fromBytes(row.getBytes("contentId")),
					signature == null ? null : Sha256Signature.fromBytes(signature),
					ContentStorageId.fromUUID(row.getUuid("storageId")),
					deserializeParts(row.getStringOrNull("parts")),
					contentStorageProvider));
		}
		return result;
	}

	/**
	 * Every statement is built once at class initialization and reused with named parameters; t1
	 * and t2 are the row-source aliases used inside each statement.
	 */
	public static final class BlobQueries {

		/**
		 * Full column list with the aliases that readBlobRecords reads by name.
		 */
		private static SelectList blobColumns() {
			return SelectList.select(
					t1().field(ID).as("id"),
					t1().field(CONTENT_TYPE).as("ct"),
					t1().field(CONTENT_LENGTH).as("length"),
					t1().field(UPLOADED_FROM_CLIENT).as("fromClient"),
					t1().field(UPLOAD_TIME).as("uploadTime"),
					t1().field(PROPERTIES).as("properties"),
					t1().field(GENERATION).as("generation"),
					t1().field(EXPIRATION_TIME).as("expirationTime"),
					t1().field(CONTENT_ID).as("contentId"),
					t1().field(SIGNATURE).as("signature"),
					t1().field(STORAGE_ID).as("storageId"),
					t1().field(PARTS).as("parts"));
		}

		/**
		 * Export column list without generation and parts, matching what export reads.
		 */
		private static SelectList exportColumns() {
			return SelectList.select(
					t1().field(ID).as("id"),
					t1().field(CONTENT_TYPE).as("ct"),
					t1().field(CONTENT_LENGTH).as("length"),
					t1().field(UPLOADED_FROM_CLIENT).as("fromClient"),
					t1().field(UPLOAD_TIME).as("uploadTime"),
					t1().field(PROPERTIES).as("properties"),
					t1().field(EXPIRATION_TIME).as("expirationTime"),
					t1().field(CONTENT_ID).as("contentId"),
					t1().field(SIGNATURE).as("signature"),
					t1().field(STORAGE_ID).as("storageId"));
		}

		/**
		 * Reads the raw TIMESTAMP field and includes generation, so listExportObjectsWithTimestamp
		 * can work out the expiration itself.
		 */
		private static SelectList exportTimestampColumns() {
			return SelectList.select(
				t1().field(ID).as("id"),
				t1().field(CONTENT_TYPE).as("ct"),
				t1().field(CONTENT_LENGTH).as("length"),
				t1().field(UPLOADED_FROM_CLIENT).as("fromClient"),
				t1().field(UPLOAD_TIME).as("uploadTime"),
				t1().field(PROPERTIES).as("properties"),
				t1().field(GENERATION).as("generation"),
				t1().field(BlobExpirationFieldConverter.TIMESTAMP).as("timestamp"),
				t1().field(CONTENT_ID).as("contentId"),
				t1().field(SIGNATURE).as("signature"),
				t1().field(STORAGE_ID).as("storageId"));
		}
		/**
		 * Exact match on the id parameter; ID is expected to be unique, as findBlob returns only
		 * the first row.
		 */
		public static final SelectStatement FIND_BY_ID = QueryConstruct.selectQuery(
				blobColumns(),
				QueryConstruct.from(view(BLOB_TABLE.getView()).as(t1())),
				QueryConstruct.where(t1().field(ID).eq(namedParameter("id"))));

		/**
		 * Inner join with BLOB_ID_LIST, so listed ids without a blob row produce nothing.
		 */
		public static final SelectStatement FIND_BY_TEMP_IDS = QueryConstruct.selectQuery(
				blobColumns(),
				QueryConstruct.from(view(BLOB_TABLE.getView()).as(t1())
						.innerJoin(view(BLOB_ID_LIST_NAME)
								.as(t2()))
						.on(t1().field(ID).eq(t2().field(BLOB_ID_COLUMN)))));

		/**
		 * Filters through an IN subquery over BLOB_ID_LIST and returns only the five columns
		 * BlobInfo needs.
		 */
		public static final SelectStatement FIND_INFOS_BY_TEMP_IDS = QueryConstruct.selectQuery(
				SelectList.select(
						t1().field(ID).as("id"),
						t1().field(CONTENT_TYPE).as("ct"),
						t1().field(CONTENT_LENGTH).as("length"),
						t1().field(SIGNATURE).as("signature"),
						t1().field(STORAGE_ID).as("storageId")),
				QueryConstruct.from(view(BLOB_TABLE.getView()).as(t1())),
				QueryConstruct.where(t1().field(ID).in(
						QueryConstruct.selectQuery(
								SelectList.select(t2().field(BLOB_ID_COLUMN)),
								QueryConstruct.from(view(BLOB_ID_LIST_NAME)
										.as(t2()))))));

		/**
		 * No filter; the first limit rows in ID order form the first page.
		 */
		public static final SelectStatement LIST_FIRST = QueryConstruct.selectQuery(
				blobColumns(),
				QueryConstruct.from(view(BLOB_TABLE.getView()).as(t1())),
				null,
				null,
				null,
				QueryConstruct.top(namedParameter("limit")))
			.orderBy(field(ID));

		/**
		 * Strictly greater than lastId, so the last row of the previous page is not repeated.
		 */
		public static final SelectStatement LIST_AFTER = QueryConstruct.selectQuery(
				blobColumns(),
				QueryConstruct.from(view(BLOB_TABLE.getView()).as(t1())),
				QueryConstruct.where(t1().field(ID).gt(namedParameter("lastId"))),
				null,
				null,
				QueryConstruct.top(namedParameter("limit")))
			.orderBy(field(ID));

		/**
		 * Rows without a signature are never exported.
		 */
		public static final SelectStatement EXPORT_FIRST = QueryConstruct.selectQuery(
			exportColumns(),
			QueryConstruct.from(view(BLOB_TABLE.getView()).as(t1())),
			QueryConstruct.where(t1().field(SIGNATURE).isNotNull()),
			null,
			null,
			QueryConstruct.top(namedParameter("limit")))
			.orderBy(field(ID));

		/**
		 * Same signature filter as EXPORT_FIRST, combined with the ID paging condition.
		 */
		public static final SelectStatement EXPORT_AFTER = QueryConstruct.selectQuery(
			exportColumns(),
			QueryConstruct.from(view(BLOB_TABLE.getView()).as(t1())),
			QueryConstruct.where(and(
				t1().field(ID).gt(namedParameter("lastId")),
				t1().field(SIGNATURE).isNotNull())),
			null,
			null,
			QueryConstruct.top(namedParameter("limit")))
			.orderBy(field(ID));

		/**
		 * First page of timestamp-based export, with the same signature filter as EXPORT_FIRST.
		 */
		public static final SelectStatement EXPORT_WITH_TIMESTAMP_FIRST = QueryConstruct.selectQuery(
			exportTimestampColumns(),
			QueryConstruct.from(view(BLOB_TABLE.getView()).as(t1())),
			QueryConstruct.where(t1().field(SIGNATURE).isNotNull()),
			null,
			null,
			QueryConstruct.top(namedParameter("limit")))
			.orderBy(field(ID));

		/**
		 * Later pages of timestamp-based export, keyed on ID like EXPORT_AFTER.
		 */
		public static final SelectStatement EXPORT_WITH_TIMESTAMP_AFTER = QueryConstruct.selectQuery(
			exportTimestampColumns(),
			QueryConstruct.from(view(BLOB_TABLE.getView()).as(t1())),
			QueryConstruct.where(and(
				t1().field(ID).gt(namedParameter("lastId")),
				t1().field(SIGNATURE).isNotNull())),
			null,
			null,
			QueryConstruct.top(namedParameter("limit")))
			.orderBy(field(ID));

		/**
		 * Columns and parameter names pair up by position, so adding a column needs a parameter in
		 * the same place and a matching entry in each params map.
		 */
		public static final InsertValuesStatement INSERT_BLOB = QueryConstruct.insert(
				QueryConstruct.into(BLOB_TABLE.getView()),
				QueryConstruct.columns(
						ID,
						CONTENT_TYPE,
						CONTENT_LENGTH,
						CONTENT_ID,
						SIGNATURE,
						GENERATION,
						EXPIRATION_TIME,
						UPLOADED_FROM_CLIENT,
						UPLOAD_TIME,
						PROPERTIES,
						PARTS,
						STORAGE_ID),
				QueryConstruct.parameters(
						"id",
						"contentType",
						"contentLength",
						"contentId",
						"signature",
						"generation",
						"expirationTime",
						"uploadedFromClient",
						"uploadTime",
						"properties",
						"parts",
						"storageId"));

		/**
		 * Same positional pairing as INSERT_BLOB, with the TIMESTAMP field where EXPIRATION_TIME
		 * was.
		 */
		public static final InsertValuesStatement INSERT_BLOB_WITH_TIMESTAMP = QueryConstruct.insert(
				QueryConstruct.into(BLOB_TABLE.getView()),
				QueryConstruct.columns(
						ID,
						CONTENT_TYPE,
						CONTENT_LENGTH,
						CONTENT_ID,
						SIGNATURE,
						GENERATION,
						BlobExpirationFieldConverter.TIMESTAMP,
						UPLOADED_FROM_CLIENT,
						UPLOAD_TIME,
						PROPERTIES,
						PARTS,
						STORAGE_ID),
				QueryConstruct.parameters(
					"id",
					"contentType",
					"contentLength",
					"contentId",
					"signature",
					"generation",
					"timestamp",
					"uploadedFromClient",
					"uploadTime",
					"properties",
					"parts",
					"storageId"));

		/**
		 * Replaces the properties JSON of the row with the given id.
		 */
		public static final UpdateStatement UPDATE_PROPERTIES = QueryConstruct.update(
				QueryConstruct.target(BLOB_TABLE.getView()),
				QueryConstruct.set(
						QueryConstruct.fieldValue(PROPERTIES, namedParameter("properties"))),
				QueryConstruct.where(field(ID).eq(namedParameter("id"))));

		// keeps the blob's old content as a content ref if no other blob refers to it
		public static final InsertSelectStatement INSERT_ORPHANED_CONTENT_REF = QueryConstruct.insert(
				QueryConstruct.into(CONTENT_TABLE.getView()),
				QueryConstruct.columns(
						CONTENT_ID,
						STORAGE_ID,
						SIGNATURE),
				QueryConstruct.selectQuery(
						SelectList.select(
								t1().field(CONTENT_ID),
								t1().field(STORAGE_ID),
								t1().field(SIGNATURE)),
						QueryConstruct.from(view(BLOB_TABLE.getView()).as(t1())
								.leftJoin(view(BLOB_TABLE.getView()).as(t2()))
								.on(and(
										t1().field(ID).notEq(t2().field(ID)),
										t1().field(STORAGE_ID).eq(t2().field(STORAGE_ID)),
										t1().field(CONTENT_ID).eq(t2().field(CONTENT_ID)))
								)),
						QueryConstruct.where(and(
								t1().field(ID).eq(namedParameter("id")),
								t1().field(STORAGE_ID).notEq(namedParameter("storageId")),
								t2().field(ID).isNull()))
				));

		/**
		 * Changes only the storage and content pointers; size, signature and expiration stay as
		 * they were.
		 */
		public static final UpdateStatement UPDATE_STORAGE = QueryConstruct.update(
				QueryConstruct.target(BLOB_TABLE.getView()),
				QueryConstruct.set(
						QueryConstruct.fieldValue(STORAGE_ID, namedParameter("storageId")),
						QueryConstruct.fieldValue(CONTENT_ID, namedParameter("contentId"))),
				QueryConstruct.where(field(ID).eq(namedParameter("id"))));

		/**
		 * The generation check leaves persistent rows untouched even when their ids are listed.
		 */
		public static final UpdateStatement UPDATE_EXPIRATION_BY_IDS = QueryConstruct.update(
				QueryConstruct.target(BLOB_TABLE.getView()),
				QueryConstruct.set(
						QueryConstruct.fieldValue(EXPIRATION_TIME, namedParameter("expirationTime"))),
				QueryConstruct.where(and(
						field(ID).in(namedParameter("ids")),
						field(GENERATION).eq(constant(BlobGeneration.TRANSIENT.id())))));

		/**
		 * Same update as UPDATE_EXPIRATION_BY_IDS, but the ids come from BLOB_ID_LIST in the
		 * executing scope.
		 */
		public static final UpdateStatement UPDATE_EXPIRATION_BY_TEMP_IDS = QueryConstruct.update(
				QueryConstruct.target(BLOB_TABLE.getView()),
				QueryConstruct.set(
						QueryConstruct.fieldValue(EXPIRATION_TIME, namedParameter("expirationTime"))),
				QueryConstruct.where(and(
						field(ID).in(
								QueryConstruct.selectQuery(
										SelectList.select(t1().field(BLOB_ID_COLUMN)),
										QueryConstruct.from(view(BLOB_ID_LIST_NAME)
												.as(t1())))),
						field(GENERATION).eq(constant(BlobGeneration.TRANSIENT.id())))));

		/**
		 * Replaces the parts JSON of the row with the given id.
		 */
		public static final UpdateStatement UPDATE_PARTS = QueryConstruct.update(
				QueryConstruct.target(BLOB_TABLE.getView()),
				QueryConstruct.set(
						QueryConstruct.fieldValue(PARTS, namedParameter("parts"))),
				QueryConstruct.where(field(ID).eq(namedParameter("id"))));

		/**
		 * Writing a constant null to PARTS clears the upload parts as part of the same content
		 * update.
		 */
		public static final UpdateStatement UPDATE_CONTENT = QueryConstruct.update(
				QueryConstruct.target(BLOB_TABLE.getView()),
				QueryConstruct.set(
						QueryConstruct.fieldValue(CONTENT_LENGTH, namedParameter("contentLength")),
						QueryConstruct.fieldValue(SIGNATURE, namedParameter("signature")),
						QueryConstruct.fieldValue(STORAGE_ID, namedParameter("storageId")),
						QueryConstruct.fieldValue(CONTENT_ID, namedParameter("contentId")),
						QueryConstruct.fieldValue(PARTS, constant(null))),
				QueryConstruct.where(field(ID).eq(namedParameter("id"))));

		/**
		 * Selects a constant true from at most one blob row that uses the storage.
		 */
		public static final SelectStatement BLOB_STORAGE_EXISTS = QueryConstruct.selectQuery(
				SelectList.select(constant(true)),
				QueryConstruct.from(view(BLOB_TABLE.getView()).as(t1())),
				QueryConstruct.where(t1().field(STORAGE_ID).eq(namedParameter("storageId"))),
				null,
				null,
				QueryConstruct.top(1));

		/**
		 * Same existence test against the content table.
		 */
		public static final SelectStatement CONTENT_REF_STORAGE_EXISTS = QueryConstruct.selectQuery(
				SelectList.select(constant(true)),
				QueryConstruct.from(view(CONTENT_TABLE.getView()).as(t1())),
				QueryConstruct.where(t1().field(STORAGE_ID).eq(namedParameter("storageId"))),
				null,
				null,
				QueryConstruct.top(1));

		/**
		 * The inner query counts each (storage, content) pair once using its maximum length, and
		 * the outer query sums per storage. Example: two blobs in S sharing content C of length
		 * 100 plus one blob with content D of length 50 give rows (S,100) and (S,50), so size is
		 * 150, not 250.
		 */
		public static final SelectStatement STORAGE_SIZES = QueryConstruct.selectQuery(
				SelectList.select(
						t1().field("storageId"),
						sum(t1().field("length")).as("size")),
				QueryConstruct.from(QueryConstruct.selectQuery(
						SelectList.select(
								t2().field(STORAGE_ID).as("storageId"),
								maximum(t2().field(CONTENT_LENGTH)).as("length")),
						QueryConstruct.from(view(BLOB_TABLE.getView())
								.as(t2())),
						null,
						QueryConstruct.groupBy(
								t2().field(STORAGE_ID),
								t2().field(CONTENT_ID))
				).as(t1())),
				null,
				QueryConstruct.groupBy(t1().field("storageId")));

		/**
		 * Same deduplicated sum restricted to TRANSIENT rows.
		 */
		public static final SelectStatement TRANSIENT_STORAGE_SIZES = QueryConstruct.selectQuery(
				SelectList.select(
						t1().field("storageId"),
						sum(t1().field("length")).as("size")),
				QueryConstruct.from(QueryConstruct.selectQuery(
						SelectList.select(
								t2().field(STORAGE_ID).as("storageId"),
								maximum(t2().field(CONTENT_LENGTH)).as("length")),
						QueryConstruct.from(view(BLOB_TABLE.getView())
								.as(t2())),
						QueryConstruct.where(t2().field(GENERATION).eq(constant(BlobGeneration.TRANSIENT.id()))),
						QueryConstruct.groupBy(
								t2().field(STORAGE_ID),
								t2().field(CONTENT_ID))
				).as(t1())),
				null,
				QueryConstruct.groupBy(t1().field("storageId")));

		/**
		 * Transient rows whose expiration is strictly before the now parameter; a row expiring
		 * exactly at now is not counted.
		 */
		public static final SelectStatement EXPIRED_STORAGE_SIZES = QueryConstruct.selectQuery(
				SelectList.select(
						t1().field("storageId"),
						sum(t1().field("length")).as("size")),
				QueryConstruct.from(QueryConstruct.selectQuery(
						SelectList.select(
								t2().field(STORAGE_ID).as("storageId"),
								maximum(t2().field(CONTENT_LENGTH)).as("length")),
						QueryConstruct.from(view(BLOB_TABLE.getView())
								.as(t2())),
						QueryConstruct.where(and(
								t2().field(GENERATION).eq(constant(BlobGeneration.TRANSIENT.id())),
								t2().field(EXPIRATION_TIME).lt(namedParameter("now")))),
						QueryConstruct.groupBy(
								t2().field(STORAGE_ID),
								t2().field(CONTENT_ID))
				).as(t1())),
				null,
				QueryConstruct.groupBy(t1().field("storageId")));

		/**
		 * At most one row matching both signature and storage.
		 */
		public static final SelectStatement FIND_CONTENT_ID = QueryConstruct.selectQuery(
				SelectList.select(
						t1().field(CONTENT_ID).as("contentId")),
				QueryConstruct.from(view(BLOB_TABLE.getView()).as(t1())),
				QueryConstruct.where(and(
						t1().field(SIGNATURE).eq(namedParameter("signature")),
						t1().field(STORAGE_ID).eq(namedParameter("storageId")))),
				null,
				null,
				QueryConstruct.top(1));

		/**
		 * Two independent IN filters rather than a match on pairs; findContentIds turns the rows
		 * into key entries.
		 */
		public static final SelectStatement FIND_CONTENT_IDS = QueryConstruct.selectQuery(
				SelectList.select(
						t1().field(SIGNATURE).as("signature"),
						t1().field(STORAGE_ID).as("storageId"),
						t1().field(CONTENT_ID).as("contentId")),
				QueryConstruct.from(view(BLOB_TABLE.getView()).as(t1())),
				QueryConstruct.where(and(
						t1().field(SIGNATURE).in(namedParameter("signatures")),
						t1().field(STORAGE_ID).in(namedParameter("storageIds")))));

		/**
		 * Ordered by storage, then content id, the same composite key that LIST_CONTENT_REFS_AFTER
		 * continues from.
		 */
		public static final SelectStatement LIST_CONTENT_REFS_FIRST = QueryConstruct.selectQuery(
				SelectList.select(
						t1().field(CONTENT_ID).as("contentId"),
						t1().field(STORAGE_ID).as("storageId"),
						t1().field(SIGNATURE).as("signature")),
				QueryConstruct.from(view(CONTENT_TABLE.getView()).as(t1())),
				null,
				null,
				null,
				QueryConstruct.top(namedParameter("limit")))
			.orderBy(field(STORAGE_ID), field(CONTENT_ID));

		/**
		 * Continues after the (storageId, contentId) pair: same storage with a greater content id,
		 * or any greater storage.
		 */
		public static final SelectStatement LIST_CONTENT_REFS_AFTER = QueryConstruct.selectQuery(
				SelectList.select(
						t1().field(CONTENT_ID).as("contentId"),
						t1().field(STORAGE_ID).as("storageId"),
						t1().field(SIGNATURE).as("signature")),
				QueryConstruct.from(view(CONTENT_TABLE.getView()).as(t1())),
				QueryConstruct.where(or(
						and(t1().field(STORAGE_ID).eq(namedParameter("storageId")),
								t1().field(CONTENT_ID).gt(namedParameter("contentId"))),
						t1().field(STORAGE_ID).gt(namedParameter("storageId")))),
				null,
				null,
				QueryConstruct.top(namedParameter("limit")))
			.orderBy(field(STORAGE_ID), field(CONTENT_ID));

		/**
		 * Plain insert of one ref; the signature parameter may be null.
		 */
		public static final InsertValuesStatement INSERT_CONTENT_REF = QueryConstruct.insert(
				QueryConstruct.into(CONTENT_TABLE.getView()),
				QueryConstruct.columns(
						CONTENT_ID,
						STORAGE_ID,
						SIGNATURE),
				QueryConstruct.parameters("contentId", "storageId", "signature"));

		/**
		 * Both content id and storage must match.
		 */
		public static final DeleteStatement DELETE_CONTENT_REF = QueryConstruct.delete(
				QueryConstruct.from(CONTENT_TABLE.getView()),
				QueryConstruct.where(and(
						field(CONTENT_ID).eq(namedParameter("contentId")),
						field(STORAGE_ID).eq(namedParameter("storageId")))));

		/**
		 * Deletes refs in one storage whose content id is in the given set.
		 */
		public static final DeleteStatement DELETE_CONTENT_REFS = QueryConstruct.delete(
				QueryConstruct.from(CONTENT_TABLE.getView()),
				QueryConstruct.where(and(
						field(CONTENT_ID).in(namedParameter("contentIds")),
						field(STORAGE_ID).eq(namedParameter("storageId")))));

		/**
		 * Deletes only the blob row with the given id.
		 */
		public static final DeleteStatement DELETE_BLOB = QueryConstruct.delete(
				QueryConstruct.from(BLOB_TABLE.getView()),
				QueryConstruct.where(field(ID).eq(namedParameter("id"))));
	}

	// BlobReadSession must be closed after use
	public final class BlobReadSession implements BlobSetSource {

		/**
		 * One scope for the whole session, so every read reuses the same BLOB_ID_LIST, truncating
		 * it before each fill.
		 */
		private final ITreeSqlTempTablesScope tempScope;

		/**
		 * The scope is acquired as soon as the session is constructed, not on the first read, so
		 * every session needs close().
		 */
		public BlobReadSession() {
			tempScope = tempTablesManager.createTempTablesScope();
		}

		@Override
		public List<? extends IBlob> readBlobs(final Set<BlobId> ids) {
			return findBlobs(ids, tempScope);
		}

		@Override
		public List<BlobInfo> readBlobInfos(final Set<BlobId> ids) {
			return findBlobInfos(ids, tempScope);
		}

		@Override
		public void close() {
			tempScope.close();
		}
	}
}
