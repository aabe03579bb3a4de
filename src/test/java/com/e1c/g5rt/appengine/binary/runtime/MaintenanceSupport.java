/*
 * Static helpers that the maintenance tests combine to set up and inspect state. They fix the
 * host's clock, store text as blobs and read it back, and add or delete links-table rows directly
 * through TreeSQL, so a test can make a blob look referenced or unreferenced without entity code.
 * contentRecords then shows which content-table rows remain. ImportObject builds archive objects
 * in memory. Its signatures come from sha256, the same SHA-256 over UTF-8 bytes that the store
 * tests compare a blob's signature against.
 */
package com.e1c.g5rt.appengine.binary.runtime;

import static com.e1c.g5.treesql.dsl.RowsSourcePlaceHolder.t1;
import static com.e1c.g5.treesql.dsl.ViewWithoutAlias.view;

import com.e1c.g5.treesql.dsl.Expressions;
import com.e1c.g5.treesql.dsl.HostParameterContainer;
import com.e1c.g5.treesql.dsl.QueryConstruct;
import com.e1c.g5.treesql.dsl.SelectList;
import com.e1c.g5.treesql.execution.ITreeSqlRow;
import com.e1c.g5.treesql.execution.ITreeSqlRowSet;
import com.e1c.g5.treesql.execution.TreeSqlExecuteOptions;
import com.e1c.g5rt.appengine.binary.common.BinaryCommonConstants;
import com.e1c.g5rt.appengine.binary.example.ExampleHost;
import com.e1c.g5rt.blobstorage.api.BlobId;
import com.e1c.g5rt.blobstorage.api.BlobProperties;
import com.e1c.g5rt.blobstorage.api.ContentId;
import com.e1c.g5rt.blobstorage.api.IBlob;
import com.e1c.g5rt.blobstorage.api.IImportObject;
import com.e1c.g5rt.bytes.ByteString;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.threeten.bp.Clock;
import org.threeten.bp.Instant;
import org.threeten.bp.ZoneOffset;

/**
 * Rows of the links and content tables, the host's clock, and import objects, for the maintenance
 * tests.
 */
final class MaintenanceSupport {
	/**
	 * Private because the class only holds static helpers and is never instantiated.
	 */
	private MaintenanceSupport() {
	}

	/**
	 * Replaces the host's clock with one frozen at the given instant in UTC, so every time the
	 * host reads afterwards is exactly now until the next call.
	 */
	static void at(ExampleHost host, Instant now) {
		host.getCommons().setClock(Clock.fixed(now, ZoneOffset.UTC));
	}

	/**
	 * Stores the text through the object store, passing false as given, and keeps only the blob of
	 * the result.
	 */
	static IBlob store(ExampleHost host, String text) {
		return host.getObjectStore().createFromText(text, false).getBlob();
	}

	static String read(IBlob blob) {
		// The range ends at length minus one, so for the five bytes of "alpha" it asks for bytes 0
		// to 4, the whole content.
		try (InputStream content = blob.readContentRange(0, blob.contentLength() - 1)) {
			return new String(content.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			// Wraps the checked exception so loops and assertion lambdas in the tests need not
			// declare IOException.
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * A link from an entity property to the blob, as the links table keeps it.
	 */
	static void link(ExampleHost host, BlobId id) {
		// Inserts one row keyed by the blob id's bytes. Entity id and type are fixed, and the
		// property id is random on each call, so linking the same blob twice gives two rows that
		// differ only in property.
		host.getDatabase().executeDml(QueryConstruct.insert(
				QueryConstruct.into(BinaryCommonConstants.BLOB_LINKS_TABLE.getTableName()),
				QueryConstruct.columns(BinaryCommonConstants.BLOB_ID, BinaryCommonConstants.ENTITY_ID,
						BinaryCommonConstants.PROPERTY_ID, BinaryCommonConstants.ENTITY_TYPE_ID),
				QueryConstruct.parameters("id", "entity", "property", "type")),
				HostParameterContainer.of("id", id.getBytes(), "entity", "1", "property", UUID.randomUUID(),
						"type", "Catalog.Goods"));
	}

	/**
	 * Deletes every links-table row whose blob id matches, so it also undoes repeated link calls
	 * for the same blob.
	 */
	static void unlink(ExampleHost host, BlobId id) {
		host.getDatabase().executeDml(QueryConstruct.delete(
				QueryConstruct.from(BinaryCommonConstants.BLOB_LINKS_TABLE.getTableName()),
				QueryConstruct.where(QueryConstruct.field(BinaryCommonConstants.BLOB_ID)
						.eq(Expressions.namedParameter("id")))),
				HostParameterContainer.of("id", id.getBytes()));
	}

	/**
	 * The content ids the content table records.
	 */
	static List<ContentId> contentRecords(ExampleHost host) {
		List<ContentId> records = new ArrayList<>();
		// Selects the content id column of every content-table row under alias t1, without a
		// cursor. The row set is closed by try-with-resources after all rows are copied.
		try (ITreeSqlRowSet rows = host.getDatabase().executeQuery(QueryConstruct.selectQuery(
				SelectList.select(t1().field(BinaryCommonConstants.CONTENT_ID).as("contentId")),
				QueryConstruct.from(view(BinaryCommonConstants.CONTENT_TABLE.getTableName()).as(t1()))),
				TreeSqlExecuteOptions.NO_CURSOR)) {
			for (ITreeSqlRow row : rows) {
				// Each id is rebuilt from its stored bytes. Duplicates are kept, so the list
				// length equals the row count.
				records.add(ContentId.fromBytes(row.getBytes("contentId")));
			}
		}
		return records;
	}

	static ByteString sha256(String text) {
		try {
			// Hashes the UTF-8 bytes of the text and wraps the digest as a ByteString, the form a
			// blob signature or an import signature takes.
			return ByteString.wrap(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide SHA-256, so this only turns the checked exception
			// into an unchecked one.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * One object of an archive: its metadata and, unless it only names content imported before, its
	 * bytes.
	 */
	static final class ImportObject implements IImportObject {
		final BlobId id;
		final String contentType;
		final long contentLength;
		final ByteString signature;
		final Instant uploadTime;
		final BlobProperties properties;
		final Instant expirationTime;
		/**
		 * Null when the object only names content imported before. hasContent reports this, and
		 * asInputStream would then fail inside the ByteArrayInputStream constructor.
		 */
		final byte[] content;

		ImportObject(BlobId id, String contentType, long contentLength, ByteString signature, Instant uploadTime,
				BlobProperties properties, Instant expirationTime, byte[] content) {
			this.id = id;
			this.contentType = contentType;
			this.contentLength = contentLength;
			this.signature = signature;
			this.uploadTime = uploadTime;
			this.properties = properties;
			this.expirationTime = expirationTime;
			this.content = content;
		}

		/**
		 * Builds a plain-text object with a new id, the UTF-8 byte length, its SHA-256 signature,
		 * a fixed upload time and no properties. "Grüße", for example, gives length 7, because ü
		 * and ß take two bytes each.
		 */
		static ImportObject text(String text, Instant expirationTime) {
			byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
			return new ImportObject(BlobId.createNew(), "text/plain", bytes.length, sha256(text),
					Instant.parse("2024-01-01T00:00:00Z"), null, expirationTime, bytes);
		}

		/**
		 * Copies the metadata under a new id with no bytes, so the copy's length and signature
		 * describe this object's content while hasContent is false.
		 */
		ImportObject withoutContent() {
			return new ImportObject(BlobId.createNew(), contentType, contentLength, signature, uploadTime,
					properties, expirationTime, null);
		}

		/**
		 * Keeps the id, bytes and all other metadata, and replaces only the content type.
		 */
		ImportObject withContentType(String type) {
			return new ImportObject(id, type, contentLength, signature, uploadTime, properties, expirationTime,
					content);
		}

		@Override
		public BlobId getId() {
			return id;
		}

		@Override
		public String getContentType() {
			return contentType;
		}

		@Override
		public long getContentLength() {
			return contentLength;
		}

		@Override
		public ByteString getSignature() {
			return signature;
		}

		@Override
		public boolean isUploadedFromClient() {
			// Always false: objects built here are reported as not uploaded from a client.
			return false;
		}

		@Override
		public Instant getUploadTime() {
			return uploadTime;
		}

		@Override
		public BlobProperties getProperties() {
			return properties;
		}

		@Override
		public Instant expirationTime() {
			return expirationTime;
		}

		@Override
		public boolean hasContent() {
			// True exactly when bytes were given; copies made by withoutContent report false.
			return content != null;
		}

		@Override
		public InputStream asInputStream() {
			return new ByteArrayInputStream(content);
		}
	}
}
