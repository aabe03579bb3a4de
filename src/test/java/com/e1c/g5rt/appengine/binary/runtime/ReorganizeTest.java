/*
 * Tests BinaryService.reorganize, which moves blob content to the storage now current for it, and
 * the garbage collection that follows. Each test keeps the host's first default storage in first.
 * switchStorage adds a storage and makes it the default, so content stored before the switch is
 * due to move. contentRecords shows the content rows that remain for moved content until
 * collection removes them.
 */
package com.e1c.g5rt.appengine.binary.runtime;

import static com.e1c.g5rt.appengine.binary.runtime.MaintenanceSupport.contentRecords;
import static com.e1c.g5rt.appengine.binary.runtime.MaintenanceSupport.link;
import static com.e1c.g5rt.appengine.binary.runtime.MaintenanceSupport.read;
import static com.e1c.g5rt.appengine.binary.runtime.MaintenanceSupport.store;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e1c.g5rt.appengine.binary.example.ExampleHost;
import com.e1c.g5rt.appengine.binary.runtime.internal.FailingBlobRepository;
import com.e1c.g5rt.appengine.binary.runtime.internal.ImmutableBlob;
import com.e1c.g5rt.appengine.core.runtime.api.RuntimeEnvironment;
import com.e1c.g5rt.blobstorage.api.IBlob;
import com.e1c.g5rt.blobstorage.api.file.FileContentStorage;
import com.e1c.g5rt.blobstorage.api.file.FileContentStorageProvider;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReorganizeTest {
	@TempDir
	Path folder;
	private ExampleHost host;
	private BinaryService service;
	private FileContentStorage first;

	@BeforeEach
	void setUp() {
		host = new ExampleHost(folder);
		service = host.getBinaryService();
		first = host.getStorageProvider().getDefaultStorage();
	}

	@Test
	void contentMovesToTheStorageNowValidForIt() {
		IBlob alpha = store(host, "alpha");
		IBlob beta = store(host, "beta");
		// Only beta is linked, yet both blobs move, so a link does not decide whether content is
		// moved.
		link(host, beta.id());
		FileContentStorage second = switchStorage();

		service.reorganize();
		for (IBlob blob : List.of(alpha, beta)) {
			ImmutableBlob moved = find(blob);
			assertEquals(second.getId(), moved.storageId());
			assertEquals(blob.contentLength(), second.tryGetContentLength(moved.contentId()));
			assertEquals(read(blob), read(moved));
		}
		assertEquals(Set.of(alpha.contentId(), beta.contentId()), Set.copyOf(contentRecords(host)));

		// Collection deletes the old copies from first along with their content rows, and beta
		// still reads from the second storage.
		service.collectGarbage(false, null);
		assertNull(first.tryGetContentLength(alpha.contentId()));
		assertNull(first.tryGetContentLength(beta.contentId()));
		assertTrue(contentRecords(host).isEmpty());
		assertEquals("beta", read(find(beta)));
	}

	@Test
	void contentTheTargetAlreadyHoldsIsReused() throws IOException {
		IBlob old = store(host, "same");
		FileContentStorage second = switchStorage();
		// fresh stores the same bytes directly in the second storage. Moving old reuses that
		// content, leaving one file and a content row only for the old copy.
		IBlob fresh = store(host, "same");

		service.reorganize();
		ImmutableBlob moved = find(old);
		assertEquals(second.getId(), moved.storageId());
		assertEquals(fresh.contentId(), moved.contentId());
		try (var files = Files.list(second.getFolder())) {
			assertEquals(1, files.count());
		}
		assertEquals(List.of(old.contentId()), contentRecords(host));
	}

	@Test
	void aFailedCopyLeavesTheBlobWhereItWas() throws IOException {
		IBlob lost = store(host, "lost");
		IBlob kept = store(host, "kept");
		// With lost's file deleted its copy fails, but reorganize goes on with kept, and only
		// kept's old content gets a row.
		Files.delete(first.getFolder().resolve(lost.contentId().getBlockFileName()));
		FileContentStorage second = switchStorage();

		service.reorganize();
		assertEquals(first.getId(), find(lost).storageId());
		assertEquals(second.getId(), find(kept).storageId());
		assertEquals(List.of(kept.contentId()), contentRecords(host));
	}

	@Test
	void aCopyThatFailsToStartReleasesItsSignatureLock() {
		IBlob blob = store(host, "alpha");
		FileContentStorage second = switchStorage();
		FailingBlobRepository repository = new FailingBlobRepository(host);
		// The service runs over FailingBlobRepository, so the copy fails to start and the blob
		// stays in first. Taking the same signature lock within 5 seconds shows the failed attempt
		// released it.
		new BinaryService(repository, host.getStorageProvider(), host.getTransactionManager(), host.getCommons(),
				new RuntimeEnvironment(), Set::of).reorganize();

		assertEquals(first.getId(), find(blob).storageId());
		assertTimeoutPreemptively(Duration.ofSeconds(5),
				() -> repository.lockSignature(find(blob).signatureInfo(), second.getId()).close());
	}

	private ImmutableBlob find(IBlob blob) {
		return (ImmutableBlob) service.findBlob(blob.id());
	}

	private FileContentStorage switchStorage() {
		// Adds a storage and makes it the default, so content stored earlier is no longer in the
		// current storage.
		FileContentStorageProvider provider = host.getStorageProvider();
		FileContentStorage storage = provider.addStorage();
		provider.setDefaultStorage(storage.getId());
		return storage;
	}
}
