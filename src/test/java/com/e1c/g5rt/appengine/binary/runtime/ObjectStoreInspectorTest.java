/*
 * Tests the object store inspector, which checks each blob's stored content against its metadata
 * and compares the blob references entities hold with the links table, in both directions. Each
 * test builds an EntityFixture in a temporary folder, damages the store in one chosen way, and
 * runs check with or without hashing. Recorder turns every callback into a short string, and the
 * assertions compare sorted lists, so report order does not matter. In every damaged case here
 * check returns false, with or without a handler.
 */
package com.e1c.g5rt.appengine.binary.runtime;

import static com.e1c.g5.treesql.dsl.RowsSourcePlaceHolder.t1;
import static com.e1c.g5.treesql.dsl.ViewWithoutAlias.view;
import static com.e1c.g5rt.appengine.binary.runtime.EntityFixture.ref;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e1c.g5.treesql.dsl.Expressions;
import com.e1c.g5.treesql.dsl.HostParameterContainer;
import com.e1c.g5rt.appengine.binary.runtime.internal.ImmutableBlob;
import com.e1c.g5rt.appengine.core.binary.G5BinaryObjectRef;
import com.e1c.g5rt.appengine.core.entity.common.EntityObject;
import com.e1c.g5rt.appengine.core.entity.runtime.EntityType;
import com.e1c.g5rt.blobstorage.api.BlobId;
import com.e1c.g5rt.blobstorage.api.IBlob;
import com.e1c.g5rt.blobstorage.api.IContentStorage;
import com.e1c.g5rt.blobstorage.api.IObjectStoreInspector;
import com.e1c.g5rt.blobstorage.api.file.FileContentStorage;
import com.e1c.g5rt.utils.common.io.FileUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J14: the inspector checks the blobs against their storages and the entities against the links. */
class ObjectStoreInspectorTest {

	@TempDir
	Path folder;

	@Test
	void consistentStoreReportsNothing() {
		EntityFixture f = new EntityFixture(folder);
		// One document holds three blobs, one of them inside f.pair with a null partner, and one
		// more blob is held by no entity. A clean store yields no reports and true, even with a
		// null handler.
		f.write(f.doc("e1", f.newBlob("a"), f.pair(f.newBlob("b"), null), f.newBlob("c")));
		f.newBlob("unlinked");
		Recorder recorder = new Recorder();

		assertTrue(f.host.getObjectStoreInspector().check(true, recorder));
		assertEquals(List.of(), recorder.reports);
		assertTrue(f.host.getObjectStoreInspector().check(false, null));
	}

	@Test
	void contentProblemsAreReportedForTheBlobAndTheEntityHoldingIt() throws IOException {
		EntityFixture f = new EntityFixture(folder);
		G5BinaryObjectRef missing = f.newBlob("missing"), longer = f.newBlob("longer"), altered = f.newBlob("altered");
		// Empty content means the replacement file below passes the length check, so only a
		// hashing read can fail on it.
		G5BinaryObjectRef unreadable = f.newBlob("");
		f.write(f.doc("e1", missing, null, altered));
		// missing's file is deleted and longer gets one extra byte. "ALTERED" has the same 7 bytes
		// as "altered", so only a hash can notice that change.
		Files.delete(contentFile(f, missing));
		Files.write(contentFile(f, longer), new byte[1], StandardOpenOption.APPEND);
		Files.write(contentFile(f, altered), "ALTERED".getBytes(StandardCharsets.UTF_8));
		// a file of the same (empty) length whose reading fails
		Path empty = contentFile(f, unreadable);
		Files.delete(empty);
		Files.createSymbolicLink(empty, Paths.get("/proc/self/mem"));
		IObjectStoreInspector inspector = f.host.getObjectStoreInspector();

		Recorder withoutHash = new Recorder();
		// Without hashing, only absence and length are checked: missing and longer are reported,
		// plus e1, which holds missing. altered and the unreadable file give no report.
		assertFalse(inspector.check(false, withoutHash));
		assertEquals(sorted("missing " + missing.id(), "length " + longer.id(),
				"entity missing Doc e1 File " + missing.id()), sorted(withoutHash.reports));

		Recorder withHash = new Recorder();
		// Hashing adds the signature mismatch of altered, the read error of unreadable, and the
		// signature report for e1's Files property. longer and unreadable belong to no entity, so
		// they give blob reports only.
		assertFalse(inspector.check(true, withHash));
		assertEquals(sorted("missing " + missing.id(), "length " + longer.id(), "signature " + altered.id(),
				"error " + unreadable.id(), "entity missing Doc e1 File " + missing.id(),
				"entity signature Doc e1 Files " + altered.id()), sorted(withHash.reports));
		assertFalse(inspector.check(true, null));
	}

	@Test
	void unavailableStorageIsReportedOncePerStorage() {
		EntityFixture f = new EntityFixture(folder);
		f.newBlob("kept");
		// Blobs one and two go to a second storage whose folder is then deleted; kept stays in the
		// first storage.
		FileContentStorage second = f.host.getStorageProvider().addStorage();
		f.host.getStorageProvider().setDefaultStorage(second.getId());
		f.newBlob("one");
		f.newBlob("two");
		FileUtils.deleteDir(second.getFolder().toFile());
		Recorder recorder = new Recorder();

		assertFalse(f.host.getObjectStoreInspector().check(true, recorder));
		// Two blobs in the lost storage produce a single unavailable report and no per-blob
		// missing reports.
		assertEquals(List.of("unavailable " + second.getId()), recorder.reports);
	}

	@Test
	void entityReferencesAndLinksAreComparedBothWays() {
		EntityFixture f = new EntityFixture(folder);
		G5BinaryObjectRef a = f.newBlob("a"), stale = f.newBlob("stale");
		// Both refs carry fresh ids that were never stored, so their reports end with false for
		// blob existence.
		G5BinaryObjectRef ghost = new G5BinaryObjectRef(BlobId.createNew(), false);
		G5BinaryObjectRef ghostLinked = new G5BinaryObjectRef(BlobId.createNew(), false);
		EntityObject e1 = f.doc("e1", a, null);
		EntityObject e2 = f.doc("e2", ghost, null);
		f.write(e1, e2);
		f.inTransaction(() -> {
			// drop the links of e1, then link blobs that no entity holds
			f.host.getBlobIndex().registerColumnAccess(HostParameterContainer.of(), view(f.doc.getViewName()).as(t1()),
					t1().field(EntityType.ID).eq(Expressions.constant("e1")), t1().field(EntityType.ID));
			// e9 is never written, so the link registered for it, like the one for stale against
			// e1, matches no entity value.
			f.host.getBlobIndex().registerBlobs(List.of(
					new BlobIndex.EntityBlobs(e1.getReference(), List.of(ref(stale, f.file))),
					new BlobIndex.EntityBlobs(f.entity(f.doc, "e9").getReference(), List.of(ref(ghostLinked, f.files)))));
		});
		Recorder recorder = new Recorder();

		assertFalse(f.host.getObjectStoreInspector().check(false, recorder));
		// e1 holds a, but its links were dropped, and e2 holds ghost with no link. The links for
		// stale and ghostLinked match no entity value. The last field of each report tells whether
		// the blob exists.
		assertEquals(sorted("no link Doc e1 File " + a.id() + " true", "no link Doc e2 File " + ghost.id() + " false",
				"no entity Doc e1 File " + stale.id() + " true", "no entity Doc e9 Files " + ghostLinked.id() + " false"),
				sorted(recorder.reports));
	}

	private static Path contentFile(EntityFixture f, G5BinaryObjectRef ref) {
		ImmutableBlob blob = (ImmutableBlob) f.host.getBinaryService().findBlob(ref.id());
		// The content file is the blob's block file name inside its file storage folder, which
		// lets the tests damage content directly.
		return ((FileContentStorage) blob.getStorage()).getFolder().resolve(blob.contentId().getBlockFileName());
	}

	private static List<String> sorted(String... reports) {
		return sorted(List.of(reports));
	}

	private static List<String> sorted(List<String> reports) {
		List<String> result = new ArrayList<>(reports);
		// Sorting a copy by natural order makes the comparison independent of the order in which
		// reports arrive.
		result.sort(null);
		return result;
	}

	/**
	 * Keeps one line per callback with only the fields the assertions compare: the storage id, the
	 * blob id, or the entity name, entity, property name and blob id.
	 */
	private static final class Recorder implements IObjectStoreInspector.IErrorHandler {

		final List<String> reports = new ArrayList<>();

		@Override
		public void storageNotAvailable(IContentStorage storage) {
			reports.add("unavailable " + storage.getId());
		}

		@Override
		public void blobNotFoundInStorage(IBlob blob, IContentStorage storage, String fileName) {
			reports.add("missing " + blob.id());
		}

		@Override
		public void blobLengthNotEqualMetadata(IBlob blob, IContentStorage storage, String fileName) {
			reports.add("length " + blob.id());
		}

		@Override
		public void blobSignatureNotEqualMetadata(IBlob blob, IContentStorage storage, String fileName) {
			reports.add("signature " + blob.id());
		}

		@Override
		public void blobCheckError(IBlob blob, IContentStorage storage, String fileName, Exception error) {
			reports.add("error " + blob.id());
		}

		@Override
		public void entityBlobNotFoundInStorage(String entityName, String entityTypeId, String propertyName,
				String propertyId, String entity, String entityId, BlobId blobId) {
			reports.add("entity missing " + entityName + " " + entityId + " " + propertyName + " " + blobId);
		}

		@Override
		public void entityBlobSignatureNotEqualMetadata(String entityName, String entityTypeId, String propertyName,
				String propertyId, String entity, String entityId, BlobId blobId) {
			reports.add("entity signature " + entityName + " " + entityId + " " + propertyName + " " + blobId);
		}

		@Override
		public void entityBlobPersistentReferenceNotFound(String entityName, String entityTypeId, String propertyName,
				String propertyId, String entity, BlobId blobId, boolean blobExists) {
			// Uses entity rather than an entity id and appends whether the blob exists, matching
			// the expected strings.
			reports.add("no link " + entityName + " " + entity + " " + propertyName + " " + blobId + " " + blobExists);
		}

		@Override
		public void persistentReferenceEntityNotFound(String entityName, String entityTypeId, String propertyName,
				String propertyId, String entity, BlobId blobId, boolean blobExists) {
			reports.add("no entity " + entityName + " " + entity + " " + propertyName + " " + blobId + " " + blobExists);
		}
	}
}
