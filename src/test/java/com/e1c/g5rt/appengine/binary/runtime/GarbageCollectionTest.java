/*
 * Drives BinaryService.collectGarbage on a host whose clock is set through MaintenanceSupport.at,
 * starting at T0. The tests trace a blob's life: a blob with a link row or held by the core
 * reference provider becomes PERSISTENT without an expiration; once its reference is gone a later
 * run makes it TRANSIENT again, expiring RETENTION after that run's clock; and a run after the
 * expiration deletes the row and its content, unless another remaining row of that storage shares
 * it. The tests expect a run with true to remove transient rows before they expire; the integer
 * argument is a batch size. Content records, multipart temp folders and storage that is away are
 * checked too.
 */
package com.e1c.g5rt.appengine.binary.runtime;

import static com.e1c.g5rt.appengine.binary.runtime.MaintenanceSupport.at;
import static com.e1c.g5rt.appengine.binary.runtime.MaintenanceSupport.contentRecords;
import static com.e1c.g5rt.appengine.binary.runtime.MaintenanceSupport.link;
import static com.e1c.g5rt.appengine.binary.runtime.MaintenanceSupport.read;
import static com.e1c.g5rt.appengine.binary.runtime.MaintenanceSupport.store;
import static com.e1c.g5rt.appengine.binary.runtime.MaintenanceSupport.unlink;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e1c.g5.treesql.dsl.HostParameterContainer;
import com.e1c.g5.treesql.dsl.QueryConstruct;
import com.e1c.g5rt.appengine.binary.common.BinaryCommonConstants;
import com.e1c.g5rt.appengine.binary.example.ExampleHost;
import com.e1c.g5rt.appengine.binary.runtime.internal.BlobGeneration;
import com.e1c.g5rt.appengine.binary.runtime.internal.ImmutableBlob;
import com.e1c.g5rt.appengine.core.binary.G5BinaryObjectRef;
import com.e1c.g5rt.blobstorage.api.BlobId;
import com.e1c.g5rt.blobstorage.api.IBlob;
import com.e1c.g5rt.bytes.ByteString;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.threeten.bp.Duration;
import org.threeten.bp.Instant;

class GarbageCollectionTest {
	private static final Instant T0 = Instant.parse("2024-03-01T10:00:00Z");
	/**
	 * The tests assume a new transient blob, and a blob losing its last reference, expires this
	 * long after the clock time of its creation or of the run.
	 */
	private static final Duration RETENTION = Duration.ofHours(1);

	@TempDir
	Path folder;
	private ExampleHost host;
	private BinaryService service;

	@BeforeEach
	void setUp() {
		host = new ExampleHost(folder);
		// The clock is set before any blob is stored, so every stored blob expires at T0 +
		// RETENTION.
		at(host, T0);
		service = host.getBinaryService();
	}

	@Test
	void referencesDecideWhichBlobsStayAndWhichGo() {
		IBlob plain = store(host, "plain");
		IBlob linked = store(host, "linked");
		IBlob held = store(host, "held");
		link(host, linked.id());
		G5BinaryObjectRef ref = new G5BinaryObjectRef(held.id(), false);
		// A hold by the core reference provider counts as a reference just as a link row does.
		host.getCoreReferences().hold(ref);

		service.collectGarbage(false, null);
		for (IBlob blob : List.of(linked, held)) {
			assertEquals(BlobGeneration.PERSISTENT, find(blob).getGeneration());
			// Becoming persistent clears the expiration.
			assertNull(find(blob).expirationTime());
		}
		assertEquals(BlobGeneration.TRANSIENT, find(plain).getGeneration());

		unlink(host, linked.id());
		host.getCoreReferences().release(ref);
		// later is T0 + 10 min, so the two freed blobs should expire at T0 + 1 h 10 min.
		Instant later = T0.plus(Duration.ofMinutes(10));
		at(host, later);
		service.collectGarbage(false, null);
		for (IBlob blob : List.of(linked, held)) {
			assertEquals(BlobGeneration.TRANSIENT, find(blob).getGeneration());
			assertEquals(later.plus(RETENTION), find(blob).expirationTime());
		}

		// plain expired at T0 + 1h, the others expire ten minutes later
		at(host, T0.plus(RETENTION).plus(Duration.ofMinutes(5)));
		service.collectGarbage(false, null);
		// The clock is now T0 + 1 h 5 min: plain, expired at T0 + 1 h, is gone while linked and
		// held remain.
		assertNull(service.findBlob(plain.id()));
		assertFalse(hasContent(plain));
		assertNotNull(service.findBlob(linked.id()));
		// Deleting plain's content left no content record behind.
		assertTrue(contentRecords(host).isEmpty());

		// Forced run: linked and held are removed although their expiration has not yet come.
		service.collectGarbage(true, null);
		assertNull(service.findBlob(linked.id()));
		assertNull(service.findBlob(held.id()));
		assertFalse(hasContent(linked));
		assertFalse(hasContent(held));
	}

	@Test
	void anExpiringBlobAtTheBoundaryWaitsForALaterRun() {
		IBlob blob = store(host, "boundary");
		// With the clock exactly at the expiration the row survives, so only rows whose expiration
		// lies strictly before the clock are collected.
		at(host, blob.expirationTime());
		service.collectGarbage(false, null);
		assertNotNull(service.findBlob(blob.id()));
	}

	@Test
	void contentSharedWithARemainingBlobOfItsStorageStays() {
		IBlob kept = store(host, "same");
		IBlob dropped = store(host, "same");
		// Identical text is stored once, so both rows point at one content.
		assertEquals(kept.contentId(), dropped.contentId());
		link(host, kept.id());

		// dropped is unlinked and transient, so the forced run removes it; its content stays
		// because linked kept shares it.
		service.collectGarbage(true, null);
		assertNull(service.findBlob(dropped.id()));
		assertTrue(contentRecords(host).isEmpty());
		assertEquals("same", read(find(kept)));
	}

	@Test
	void aRecordOfContentStillInUseLosesOnlyItsRecord() {
		ImmutableBlob blob = (ImmutableBlob) store(host, "in use");
		// Adds a content record by hand for content a row still uses; the run must remove only the
		// record and leave the content readable.
		host.getDatabase().executeDml(QueryConstruct.insert(
				QueryConstruct.into(BinaryCommonConstants.CONTENT_TABLE.getTableName()),
				QueryConstruct.columns(BinaryCommonConstants.CONTENT_ID, BinaryCommonConstants.STORAGE_ID,
						BinaryCommonConstants.SIGNATURE),
				QueryConstruct.parameters("contentId", "storageId", "signature")),
				HostParameterContainer.of("contentId", blob.contentId().getBytes(), "storageId",
						blob.storageId().toUUID(), "signature", blob.signature()));

		service.collectGarbage(false, null);
		assertTrue(contentRecords(host).isEmpty());
		assertEquals("in use", read(find(blob)));
	}

	@Test
	void batchesSmallerThanTheRowsPageThroughAllOfThem() {
		List<IBlob> blobs = new ArrayList<>();
		for (int i = 0; i < 5; i++) {
			blobs.add(store(host, "blob " + i));
			link(host, blobs.get(i).id());
		}
		// A batch of 2 over five rows runs as pages of 2, 2 and 1, and every row is still
		// processed.
		service.collectGarbage(false, 2);
		blobs.forEach(blob -> assertEquals(BlobGeneration.PERSISTENT, find(blob).getGeneration()));

		blobs.forEach(blob -> unlink(host, blob.id()));
		service.collectGarbage(false, 2);
		blobs.forEach(blob -> assertEquals(BlobGeneration.TRANSIENT, find(blob).getGeneration()));

		// One second past the T0 + 1 h expiration all five rows got when unlinked at T0.
		at(host, T0.plus(RETENTION).plusSeconds(1));
		service.collectGarbage(false, 2);
		for (IBlob blob : blobs) {
			assertNull(service.findBlob(blob.id()));
			assertFalse(hasContent(blob));
		}
		assertTrue(contentRecords(host).isEmpty());
	}

	@Test
	void multipartFoldersWithoutALiveUploadAreRemoved() throws IOException {
		IBlob upload = host.getObjectStore().createMultipartUpload(3, "text/plain", false, null,
				ByteString.copyFromUtf8("abc").newInput(), null);
		Path temp = Path.of(host.getStorageProvider().getTempStorageDirectoryPath());
		// A live upload's folder is named m_ plus the hex of its id; the orphan uses a fresh id
		// with no row, and m_other does not follow the id pattern, so the test expects it kept.
		Path live = temp.resolve("m_" + upload.id().getBytes().toHexString());
		Path orphan = Files.createDirectories(temp.resolve("m_" + BlobId.createNew().getBytes().toHexString()));
		Path otherName = Files.createDirectories(temp.resolve("m_other"));

		service.collectGarbage(false, null);
		assertTrue(Files.isDirectory(live));
		assertFalse(Files.exists(orphan));
		assertTrue(Files.isDirectory(otherName));

		// the upload expires: its row goes, and with it its folder
		at(host, T0.plus(RETENTION).plusSeconds(1));
		service.collectGarbage(false, null);
		assertNull(service.findBlob(upload.id()));
		assertFalse(Files.exists(live));
		assertTrue(contentRecords(host).isEmpty());
	}

	@Test
	void recordsOfAnUnavailableStorageWaitForItToReturn() throws IOException {
		IBlob blob = store(host, "away");
		Path storageFolder = host.getStorageProvider().getDefaultStorage().getFolder();
		Path moved = storageFolder.resolveSibling("moved");
		at(host, T0.plus(RETENTION).plusSeconds(1));

		// Moving the folder makes the default storage unavailable: the expired row still goes, but
		// its content record stays until the content can be deleted.
		Files.move(storageFolder, moved);
		service.collectGarbage(false, null);
		assertNull(service.findBlob(blob.id()));
		assertEquals(List.of(blob.contentId()), contentRecords(host));

		// With the folder back, the next run deletes the content and then its record.
		Files.move(moved, storageFolder);
		service.collectGarbage(false, null);
		assertTrue(contentRecords(host).isEmpty());
		assertFalse(hasContent(blob));
	}

	@Test
	void aBlobIsReferencedWhileTheCoreProviderHoldsIt() {
		IBlob blob = store(host, "held");
		G5BinaryObjectRef ref = new G5BinaryObjectRef(blob.id(), false);
		host.getCoreReferences().hold(ref);
		assertTrue(service.isBlobReferenced(blob.id()));

		host.getCoreReferences().release(ref);
		link(host, blob.id());
		// The tests expect false here even with a link row present, so this check answers only for
		// holds of the core provider.
		assertFalse(service.isBlobReferenced(blob.id()));
	}

	private ImmutableBlob find(IBlob blob) {
		// Cast to reach the generation of the row.
		return (ImmutableBlob) service.findBlob(blob.id());
	}

	private boolean hasContent(IBlob blob) {
		// Content counts as present while the storage reports a length for it; null means it is
		// gone.
		return host.getStorageProvider().getDefaultStorage().tryGetContentLength(blob.contentId()) != null;
	}
}
