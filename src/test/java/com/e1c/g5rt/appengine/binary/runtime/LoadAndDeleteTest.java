/*
 * Checks loading, reading, deleting and expiry changes around one ten-byte text blob "0123456789"
 * that setUp stores. Loading through the object store or the binary provider inserts a new
 * transient row on the same content, while loadBinaryObject keeps the original id. Content is read
 * whole, by inclusive byte range or through a file URL on ImmutableBlob; a row without a signature
 * refuses every read, and content removed from storage fails to load. Deletion and
 * updateExpiration are checked for known, unknown and persistent rows.
 */
package com.e1c.g5rt.appengine.binary.runtime;

import static com.e1c.g5rt.appengine.binary.runtime.StoreContentTest.bytes;
import static com.e1c.g5rt.appengine.binary.runtime.StoreContentTest.read;
import static com.e1c.g5rt.appengine.binary.runtime.StoreContentTest.stream;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e1c.g5rt.appengine.binary.example.ExampleHost;
import com.e1c.g5rt.appengine.binary.runtime.internal.BlobGeneration;
import com.e1c.g5rt.appengine.binary.runtime.internal.ImmutableBlob;
import com.e1c.g5rt.appengine.core.binary.BinaryObject;
import com.e1c.g5rt.appengine.core.binary.BinaryObjectException;
import com.e1c.g5rt.appengine.core.binary.G5BinaryObjectRef;
import com.e1c.g5rt.blobstorage.api.BlobContentLoadException;
import com.e1c.g5rt.blobstorage.api.BlobId;
import com.e1c.g5rt.blobstorage.api.IBlob;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.threeten.bp.Instant;

/** J5 and J6: loading and reading blobs, deleting them and changing their expiration. */
class LoadAndDeleteTest {
	@TempDir
	Path folder;
	ExampleHost host;
	BinaryObjectStore store;
	IBlob blob;

	@BeforeEach
	void setUp() {
		host = new ExampleHost(folder);
		store = host.getObjectStore();
		// Ten bytes whose characters match their indexes 0 to 9, so range results read off
		// directly.
		blob = store.createFromText("0123456789", "text/plain", null, false, null).getBlob();
	}

	@Test
	void loadInsertsATransientCopyOnTheSameContent() {
		// Each load inserts its own row; with the original this makes the 3 rows counted below.
		for (IBlob loaded : new IBlob[] { store.load(blob.id()), host.getBinaryProvider().load(blob.id()) }) {
			ImmutableBlob row = find(loaded.id());
			assertNotEquals(blob.id(), loaded.id());
			assertEquals(BlobGeneration.TRANSIENT, row.getGeneration());
			assertEquals(blob.contentId(), row.contentId());
			assertEquals(blob.signature(), row.signature());
			assertEquals(blob.expirationTime(), row.expirationTime());
			assertEquals("text/plain", row.contentType());
		}
		assertEquals(3, host.getBinaryService().listBlobs(10, null).size());

		// Unlike load, loadBinaryObject keeps the stored blob's id.
		BinaryObject object = host.getBinaryService().loadBinaryObject(blob.id(), true);
		assertEquals(blob.id(), object.getBlob().id());
	}

	@Test
	void contentIsReadWholeOrByInclusiveRange() throws IOException {
		ImmutableBlob loaded = (ImmutableBlob) store.load(blob.id());

		assertArrayEquals(bytes("0123456789"), read(loaded));
		// Both ends are inclusive: 2 to 4 gives three bytes, 9 to 9 gives the last byte, and an
		// end of 10 is past the last index and is refused.
		try (InputStream range = loaded.readContentRange(2, 4)) {
			assertArrayEquals(bytes("234"), range.readAllBytes());
		}
		try (InputStream range = loaded.readContentRange(9, 9)) {
			assertArrayEquals(bytes("9"), range.readAllBytes());
		}
		assertThrows(IllegalArgumentException.class, () -> loaded.readContentRange(5, 10));
		assertEquals(10L, loaded.getActualContentLength());
		String url = loaded.getContentUrl(null);
		// The URL is a file URI that points straight at the stored content.
		assertArrayEquals(bytes("0123456789"), Files.readAllBytes(Path.of(URI.create(url))));
	}

	@Test
	void unknownIdsAreRefused() {
		BlobId unknown = BlobId.createNew();
		assertThrows(BinaryObjectException.class, () -> store.load(unknown));
		assertThrows(BinaryObjectException.class, () -> host.getBinaryProvider().load(unknown));
		assertThrows(BinaryObjectException.class, () -> host.getBinaryService().loadBinaryObject(unknown, false));
	}

	@Test
	void aBlobWithoutSignatureRefusesContentReads() {
		// A blob created from a stream this way has no signature, so every read below is refused.
		IBlob upload = host.getBinaryProvider().createBlob(3, "text/plain", false, null, stream("abc"), true, null);
		ImmutableBlob row = find(upload.id());

		assertThrows(IllegalStateException.class, row::readContent);
		assertThrows(IllegalStateException.class, row::getActualContentLength);
		assertThrows(IllegalStateException.class, () -> row.getContentUrl(null));
		assertThrows(IllegalStateException.class, () -> store.load(upload.id()));
	}

	@Test
	void contentMissingFromStorageFailsToLoad() {
		ImmutableBlob row = find(blob.id());
		// Deleting the content straight from storage leaves the row: its length becomes null and
		// reading throws.
		row.getStorage().delete(row.contentId());

		assertNull(row.getActualContentLength());
		assertThrows(BlobContentLoadException.class, row::readContent);
	}

	@Test
	void deleteRemovesOnlyTheRowsNamed() {
		IBlob second = store.createFromText("second", false).getBlob();
		IBlob third = store.createFromText("third", false).getBlob();

		store.delete(blob.id());
		assertNull(host.getBinaryService().findBlob(blob.id()));
		assertNotNull(find(second.id()).getActualContentLength());

		// The unknown id in the set is passed over without an error while both real rows go.
		store.deleteAll(Set.of(second.id(), third.id(), BlobId.createNew()));
		assertEquals(0, host.getBinaryService().listBlobs(10, null).size());
	}

	@Test
	void expirationChangesOnlyForATransientRow() {
		Instant later = Instant.parse("2030-01-01T00:00:00Z");
		// True for the existing transient row, false for an id with no row.
		assertTrue(store.updateExpiration(blob.id(), later));
		assertEquals(later, find(blob.id()).expirationTime());
		assertFalse(store.updateExpiration(BlobId.createNew(), later));

		// The hold plus a collection run make the row persistent, after which the update is
		// refused and the expiration stays null.
		host.getCoreReferences().hold(new G5BinaryObjectRef(blob.id(), false));
		host.getBinaryService().collectGarbage(false, null);
		assertSame(BlobGeneration.PERSISTENT, find(blob.id()).getGeneration());
		assertFalse(store.updateExpiration(blob.id(), later));
		assertNull(find(blob.id()).expirationTime());
	}

	private ImmutableBlob find(BlobId id) {
		return (ImmutableBlob) host.getBinaryService().findBlob(id);
	}
}
