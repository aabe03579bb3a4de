/*
 * Drives the lookup, listing, read-session and storage queries of the service through its
 * BinaryApplicationChecks interface. Each test gets a new host over a fresh folder and stores text
 * blobs with its store helper.
 */
package com.e1c.g5rt.appengine.binary.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e1c.g5rt.appengine.binary.example.ExampleHost;
import com.e1c.g5rt.appengine.binary.runtime.internal.BlobInfo;
import com.e1c.g5rt.appengine.core.binary.BinaryApplicationChecks;
import com.e1c.g5rt.appengine.core.binary.G5BinaryObjectRef;
import com.e1c.g5rt.appengine.core.binary.IBlobReadSession;
import com.e1c.g5rt.blobstorage.api.BlobId;
import com.e1c.g5rt.blobstorage.api.ContentStorageId;
import com.e1c.g5rt.blobstorage.api.ContentStorageSizeInfo;
import com.e1c.g5rt.blobstorage.api.IBlob;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.threeten.bp.Instant;

/** J9: finding, listing and reading blobs, and what the storages hold. */
class BlobQueriesTest {
	@TempDir
	Path folder;
	ExampleHost host;
	BinaryApplicationChecks service;

	@BeforeEach
	void setUp() {
		host = new ExampleHost(folder);
		service = host.getBinaryChecks();
	}

	@Test
	void listingPagesThroughAllBlobsInIdOrder() {
		List<BlobId> ids = new ArrayList<>();
		for (int i = 0; i < 5; i++)
			ids.add(store("blob " + i).id());
		// Natural order, to match the id order that the listing is expected to follow.
		ids.sort(null);

		List<BlobId> listed = new ArrayList<>();
		List<Integer> pages = new ArrayList<>();
		BlobId last = null;
		// Keyset paging: each call passes the last id listed so far, starting from null. With 5
		// blobs and a page size of 2 the pages are 2, 2 and 1, and the next page comes back empty,
		// which ends the loop.
		for (List<IBlob> page; !(page = service.listBlobs(2, last)).isEmpty(); last = listed.get(listed.size() - 1)) {
			pages.add(page.size());
			page.forEach(blob -> listed.add(blob.id()));
		}
		assertEquals(List.of(2, 2, 1), pages);
		assertEquals(ids, listed);
		// "blob 0" is 6 characters, so its content length is 6.
		assertEquals("blob 0".length(), service.findBlob(ids.get(0)).contentLength());
		// An id that was never stored gives null, not an exception.
		assertNull(service.findBlob(BlobId.createNew()));
	}

	@Test
	void aReadSessionReadsEachSetAfreshUntilClosed() {
		IBlob a = store("a"), b = store("bb"), c = store("ccc");
		try (IBlobReadSession session = service.openReadSession()) {
			// An unknown id is left out of the result without any error.
			assertEquals(Set.of(a.id(), b.id()), ids(session.readBlobs(Set.of(a.id(), b.id(), BlobId.createNew()))));
			assertEquals(Set.of(c.id()), ids(session.readBlobs(Set.of(c.id()))));

			List<?> infos = session.readBlobInfos(Set.of(b.id()));
			assertEquals(1, infos.size());
			// readBlobInfos returns an untyped list; the cast shows that its items are BlobInfo.
			BlobInfo info = (BlobInfo) infos.get(0);
			assertEquals(b.id(), info.id());
			assertEquals(2, info.contentLength());
			assertEquals("text/plain", info.contentType());
			assertEquals(b.signature(), info.getSignature().getBytes());
			assertEquals(host.getStorageProvider().getDefaultStorage().getId(), info.storageId());
			// An empty id set gives an empty list.
			assertEquals(List.of(), session.readBlobs(Set.of()));
		}
	}

	@Test
	void aStorageIsReferencedByBlobRowsThenByContentRows() throws Exception {
		ContentStorageId storage = host.getStorageProvider().getDefaultStorage().getId();
		assertFalse(service.isStorageReferenced(storage));
		IBlob blob = store("x");
		assertTrue(service.isStorageReferenced(storage));
		// A storage added just now holds no rows, so it is not referenced.
		assertFalse(service.isStorageReferenced(host.getStorageProvider().addStorage().getId()));

		// Garbage collection deletes the expired row but, with the storage away, keeps its content row.
		host.getObjectStore().updateExpiration(blob.id(), Instant.parse("2000-01-01T00:00:00Z"));
		Path storageFolder = host.getStorageProvider().getDefaultStorage().getFolder();
		// With the storage folder moved away the content cannot be reached during the collection
		// below.
		Path away = Files.move(storageFolder, folder.resolve("away"));
		service.collectGarbage(false, null);
		assertNull(service.findBlob(blob.id()));
		assertTrue(service.isStorageReferenced(storage));

		// Once the folder is back, the next collection clears the content row as well, and the
		// storage is no longer referenced.
		Files.move(away, storageFolder);
		service.collectGarbage(false, null);
		assertFalse(service.isStorageReferenced(storage));
	}

	@Test
	void sizesCountSharedContentOnceWithTransientAndExpiredParts() {
		// One 10-byte blob and two identical 100-byte blobs; the total of 110 is 10 plus 100,
		// since the shared content counts once.
		IBlob kept = store("0123456789");
		IBlob expired = store("x".repeat(100));
		store("x".repeat(100));
		// Holding the 10-byte blob through coreReferences keeps it referenced during the
		// collection.
		host.getCoreReferences().hold(new G5BinaryObjectRef(kept.id(), false));
		service.collectGarbage(false, null);
		host.getObjectStore().updateExpiration(expired.id(), Instant.parse("2000-01-01T00:00:00Z"));

		List<ContentStorageSizeInfo> sizes = service.getStorageSizes();
		assertEquals(1, sizes.size());
		ContentStorageSizeInfo size = sizes.get(0);
		assertEquals(host.getStorageProvider().getDefaultStorage().getId(), size.getStorageId());
		assertEquals(110, size.getSize());
		assertEquals(100, size.getTransientSize());
		assertEquals(100, size.getExpiredSize());
	}

	private IBlob store(String text) {
		// The two-argument createFromText; the read-session test expects these blobs to get the
		// type text/plain.
		return host.getObjectStore().createFromText(text, false).getBlob();
	}

	private static Set<BlobId> ids(List<? extends IBlob> blobs) {
		return blobs.stream().map(IBlob::id).collect(Collectors.toSet());
	}
}
