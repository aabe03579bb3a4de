/*
 * Tests storing content through BinaryObjectStore: the four creation forms, content types,
 * expiration, properties, failures that must leave no trace, and uploadContent under a
 * caller-given id. Each test builds an ExampleHost in a temporary folder with its clock fixed at
 * NOW, so upload and expiration times are exact. The static helpers read, stream, bytes and sha256
 * are also used by MultipartUploadTest. contentFiles counts files in the default storage to show
 * deduplication, and files counts every regular file under the test folder.
 */
package com.e1c.g5rt.appengine.binary.runtime;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.e1c.g5rt.appengine.binary.example.ExampleHost;
import com.e1c.g5rt.appengine.binary.runtime.internal.BlobGeneration;
import com.e1c.g5rt.appengine.binary.runtime.internal.FailingBlobRepository;
import com.e1c.g5rt.appengine.binary.runtime.internal.ImmutableBlob;
import com.e1c.g5rt.appengine.core.binary.BinaryObjectSettings;
import com.e1c.g5rt.appengine.core.binary.BinaryObjectUploadException;
import com.e1c.g5rt.appengine.core.binary.G5BinaryObjectRef;
import com.e1c.g5rt.appengine.core.binary.IMessageList.Messages;
import com.e1c.g5rt.blobstorage.api.BlobId;
import com.e1c.g5rt.blobstorage.api.BlobProperties;
import com.e1c.g5rt.blobstorage.api.IBlob;
import com.e1c.g5rt.blobstorage.api.IContentStorage;
import com.e1c.g5rt.bytes.ByteString;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.threeten.bp.Clock;
import org.threeten.bp.Duration;
import org.threeten.bp.Instant;
import org.threeten.bp.ZoneOffset;

/** J1 to J3: storing content, setting properties and uploading under a given id. */
class StoreContentTest {
	/**
	 * The fixed instant of the host clock, from which every expected upload time and expiration is
	 * derived.
	 */
	static final Instant NOW = Instant.parse("2024-03-01T10:00:00Z");

	@TempDir
	Path folder;
	ExampleHost host;
	BinaryObjectStore store;

	@BeforeEach
	void setUp() {
		host = new ExampleHost(folder);
		host.getCommons().setClock(Clock.fixed(NOW, ZoneOffset.UTC));
		store = host.getObjectStore();
	}

	@Test
	void everyFormStoresATransientRowOnSignedContentInTheProviderStorage() {
		// "Grüße" is 7 UTF-8 bytes, not 5, because ü and ß take two bytes each.
		byte[] bytes = "Grüße".getBytes(StandardCharsets.UTF_8);
		// Stream, text, MIME base64 and ByteString all carry the same bytes; only the stream form
		// passes true.
		List<IBlob> blobs = List.of(
				store.createFromStream(new ByteArrayInputStream(bytes), bytes.length, true).getBlob(),
				store.createFromText("Grüße", false).getBlob(),
				store.createFromBase64(Base64.getMimeEncoder().encodeToString(bytes), false).getBlob(),
				store.createFromByteString(ByteString.copyFrom(bytes), false).getBlob());
		// Without a timeout, expiration is NOW plus the host's retention period.
		Instant expiration = NOW.plus(host.getRetentionPolicy().getRetentionPeriod());

		for (IBlob blob : blobs) {
			ImmutableBlob row = find(blob.id());
			assertEquals(BlobGeneration.TRANSIENT, row.getGeneration());
			assertEquals(expiration, row.expirationTime());
			assertEquals(expiration, blob.expirationTime());
			assertEquals(NOW, row.uploadTime());
			assertEquals(bytes.length, row.contentLength());
			assertEquals(host.getStorageProvider().getDefaultStorage().getId(), row.storageId());
			assertEquals(ByteString.wrap(sha256(bytes)), row.signature());
			// All four rows share the first blob's content, so a single file holds it.
			assertEquals(blobs.get(0).contentId(), row.contentId());
			assertArrayEquals(bytes, read(row));
		}
		assertEquals(1, contentFiles());
		// The stream form, given no type, gets application/octet-stream, and the other three forms
		// default to text/plain.
		assertEquals(List.of("application/octet-stream", "text/plain", "text/plain", "text/plain"),
				blobs.stream().map(IBlob::contentType).toList());
	}

	@Test
	void aTimeoutSetsTheExpirationAndAGivenTypeIsKept() {
		// A five-minute timeout gives expiration NOW plus five minutes, and text/csv is kept. On
		// this overload an empty type falls back to text/plain.
		IBlob blob = store.createFromText("x", "text/csv", null, false, Duration.ofMinutes(5)).getBlob();
		assertEquals(NOW.plus(Duration.ofMinutes(5)), find(blob.id()).expirationTime());
		assertEquals("text/csv", find(blob.id()).contentType());
		assertEquals("text/plain", store.createFromText("y", "", null, false, null).getBlob().contentType());
	}

	@Test
	void anEmptyTypeIsRefusedByTheTypedForms() {
		// The overloads that take a type without a timeout refuse an empty one instead, and no row
		// is left.
		assertThrows(IllegalArgumentException.class,
				() -> store.createFromStream(new ByteArrayInputStream(new byte[1]), 1, "", false));
		assertThrows(IllegalArgumentException.class, () -> store.createFromText("x", "", false));
		assertThrows(IllegalArgumentException.class, () -> store.createFromBase64("eA==", "", false));
		assertThrows(IllegalArgumentException.class,
				() -> store.createFromByteString(ByteString.copyFromUtf8("x"), "", false));
		assertEquals(List.of(), host.getBinaryService().listBlobs(10, null));
	}

	@Test
	void aShortStreamLeavesNoRowAndNoContent() {
		// Ten bytes are declared but the stream gives 3. The cause carries the message, and not a
		// single file remains anywhere under the test folder.
		BinaryObjectUploadException e = assertThrows(BinaryObjectUploadException.class,
				() -> store.createFromStream(new ByteArrayInputStream(new byte[3]), 10, false));

		assertEquals(Messages.content_stream_does_not_contain_enough_bytes(), e.getCause().getMessage());
		assertEquals(List.of(), host.getBinaryService().listBlobs(10, null));
		assertEquals(0, files());
	}

	@Test
	void aFailedRecordUpdateKeepsTheContentItWasDeduplicatedOnto() {
		IBlob kept = store.createFromText("shared", false).getBlob();
		// This store records rows through FailingBlobRepository. Its failed attempt with the same
		// text must neither add a blob nor remove the one content file that kept still reads.
		BinaryObjectStore failing = new BinaryObjectStore(new FailingBlobRepository(host), host.getStorageProvider(),
				host.getTransactionManager());

		assertThrows(BinaryObjectUploadException.class, () -> failing.createFromText("shared", false));
		assertEquals(List.of(kept.id()), host.getBinaryService().listBlobs(10, null).stream().map(IBlob::id).toList());
		assertArrayEquals(bytes("shared"), read(find(kept.id())));
		assertEquals(1, contentFiles());
	}

	@Test
	void propertiesComeBackEqualAndNullClearsThem() {
		IBlob blob = store.createFromText("x", false).getBlob();
		BlobProperties defaults = BlobProperties.builder().build();
		BlobProperties changed = BlobProperties.builder()
				.code("invoice")
				.temporary(true)
				.personalData(true)
				.frequentAccess(false)
				.frequentAccessDuration(Duration.ofSeconds(90))
				.confidentiality(BlobProperties.ConfidentialityType.CONFIDENTIAL)
				.storageReliability(BlobProperties.StorageReliabilityType.HIGH)
				.build();

		// Properties set through a reference come back equal, and defaults set through the id
		// overload round-trip too. Null clears them to null rather than to defaults.
		store.setProperties(new G5BinaryObjectRef(blob.id(), false), new BinaryObjectSettings(changed));
		assertEquals(changed, find(blob.id()).properties());
		store.setProperties(blob.id(), defaults);
		assertEquals(defaults, find(blob.id()).properties());
		store.setProperties(new G5BinaryObjectRef(blob.id(), false), null);
		assertNull(find(blob.id()).properties());

		// Settings given at creation are stored as well.
		IBlob created = store.createFromText("y", null, new BinaryObjectSettings(changed), false, null).getBlob();
		assertEquals(changed, find(created.id()).properties());
	}

	@Test
	void uploadStoresAnUnknownIdAndAcceptsTheSameContentAgain() {
		BlobId id = BlobId.createNew();
		// Uploading under an id never used before creates the blob with that id.
		store.uploadContent(id, 5, "text/plain", stream("hello"));
		ImmutableBlob blob = find(id);
		assertEquals("text/plain", blob.contentType());
		assertArrayEquals(bytes("hello"), read(blob));

		BlobId untyped = BlobId.createNew();
		// The provider overload without a type stores application/octet-stream and deduplicates
		// onto the same content.
		host.getBinaryProvider().uploadContent(untyped, stream("hello"), 5);
		assertEquals("application/octet-stream", find(untyped).contentType());
		assertEquals(blob.contentId(), find(untyped).contentId());

		// Uploading the same id, length, type and bytes again is accepted, and one content file
		// remains.
		host.getBinaryProvider().uploadContent(id, stream("hello"), 5, "text/plain");
		assertEquals(blob.contentId(), find(id).contentId());
		assertEquals(1, contentFiles());
	}

	@Test
	void uploadRestoresContentMissingFromStorage() {
		BlobId id = BlobId.createNew();
		store.uploadContent(id, 5, "text/plain", stream("hello"));
		IContentStorage storage = find(id).getStorage();
		// The content file is removed while the row stays.
		storage.delete(find(id).contentId());

		// Other bytes are refused even though the file is missing, and nothing is written. The
		// original bytes then restore the file, and its actual length is 5 again.
		assertThrows(BinaryObjectUploadException.class, () -> store.uploadContent(id, 5, "text/plain", stream("HELLO")));
		assertNull(storage.tryGetContentLength(find(id).contentId()));
		store.uploadContent(id, 5, "text/plain", stream("hello"));
		assertEquals(5L, find(id).getActualContentLength());
		assertArrayEquals(bytes("hello"), read(find(id)));
	}

	@Test
	void uploadRefusesAnotherLengthTypeOrContent() {
		BlobId id = BlobId.createNew();
		store.uploadContent(id, 5, "text/plain", stream("hello"));

		// Another length (6) or another type gives the conflict message. The same length and type
		// with other bytes gives the signature message, and the stored content stays "hello".
		String conflict = Messages.error_import_object_conflict(id);
		assertEquals(conflict, assertThrows(BinaryObjectUploadException.class,
				() -> store.uploadContent(id, 6, "text/plain", stream("hello!"))).getMessage());
		assertEquals(conflict, assertThrows(BinaryObjectUploadException.class,
				() -> host.getBinaryProvider().uploadContent(id, stream("hello"), 5, "text/html")).getMessage());
		assertEquals(Messages.error_content_signature_not_equal_archive_signature(id),
				assertThrows(BinaryObjectUploadException.class,
						() -> store.uploadContent(id, 5, "text/plain", stream("HELLO"))).getMessage());
		assertArrayEquals(bytes("hello"), read(find(id)));
	}

	private ImmutableBlob find(BlobId id) {
		return (ImmutableBlob) host.getBinaryService().findBlob(id);
	}

	private long contentFiles() {
		// Counts entries in the current default storage folder, so two blobs on shared content
		// count once.
		try (Stream<Path> files = Files.list(host.getStorageProvider().getDefaultStorage().getFolder())) {
			return files.count();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private long files() {
		// Walks the whole test folder, catching leftovers in temporary storage as well as in
		// content storage.
		try (Stream<Path> files = Files.walk(folder)) {
			return files.filter(Files::isRegularFile).count();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	static byte[] read(ImmutableBlob blob) {
		// Reads the full content through the blob's own stream, closed by try-with-resources.
		try (InputStream content = blob.readContent()) {
			return content.readAllBytes();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	static InputStream stream(String text) {
		return new ByteArrayInputStream(bytes(text));
	}

	static byte[] bytes(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}

	static byte[] sha256(byte[] bytes) {
		try {
			// Raw SHA-256 digest; callers wrap it as a ByteString to compare with a blob
			// signature.
			return MessageDigest.getInstance("SHA-256").digest(bytes);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
