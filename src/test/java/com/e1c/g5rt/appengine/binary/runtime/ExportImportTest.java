/*
 * Exercises the binary service's exporter and importer under three application versions: CURRENT,
 * BEFORE_EXPIRATIONS and LEGACY. Each test starts from a fresh host in a "first" subfolder of the
 * temp directory; one test builds a second host in "second" to carry an export across. Blobs come
 * from the MaintenanceSupport helpers and ImportObject builders, and every exporter and importer
 * is used in try-with-resources, since the tests expect closing an exporter to remove its
 * temporary content folder. Import errors are checked two ways: a recording handler collects them
 * in order, while a null handler makes the same error throw ObjectImportException.
 */
package com.e1c.g5rt.appengine.binary.runtime;

import static com.e1c.g5rt.appengine.binary.runtime.MaintenanceSupport.link;
import static com.e1c.g5rt.appengine.binary.runtime.MaintenanceSupport.read;
import static com.e1c.g5rt.appengine.binary.runtime.MaintenanceSupport.store;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e1c.g5rt.appengine.binary.example.ExampleHost;
import com.e1c.g5rt.appengine.binary.runtime.MaintenanceSupport.ImportObject;
import com.e1c.g5rt.appengine.core.variant.shared.application.ApplicationVersion;
import com.e1c.g5rt.blobstorage.api.BlobId;
import com.e1c.g5rt.blobstorage.api.IBinaryDataExporter;
import com.e1c.g5rt.blobstorage.api.IBinaryDataImporter;
import com.e1c.g5rt.blobstorage.api.IBlob;
import com.e1c.g5rt.blobstorage.api.IExportObject;
import com.e1c.g5rt.blobstorage.api.IImportObject;
import com.e1c.g5rt.blobstorage.api.IImportObjectErrorHandler;
import com.e1c.g5rt.blobstorage.api.ObjectImportError;
import com.e1c.g5rt.blobstorage.api.ObjectImportException;
import com.e1c.g5rt.bytes.ByteString;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.threeten.bp.Instant;

class ExportImportTest {
	private static final ApplicationVersion CURRENT = ApplicationVersion.of(2, 1, 0);
	/**
	 * One below 2.0.52; under it the tests expect an import to leave the row without an expiration
	 * and an export to give back the imported instant.
	 */
	private static final ApplicationVersion BEFORE_EXPIRATIONS = ApplicationVersion.of(2, 0, 51);
	private static final ApplicationVersion LEGACY = ApplicationVersion.of(1, 9, 0);
	/**
	 * The one expiration instant given to every imported object, so each test can compare against
	 * it.
	 */
	private static final Instant EXPIRES = Instant.parse("2024-06-01T12:00:00Z");

	@TempDir
	Path folder;
	private ExampleHost host;
	private BinaryService service;

	@BeforeEach
	void setUp() {
		// A subfolder, so a second host can live beside this one under the same temp directory.
		host = new ExampleHost(folder.resolve("first"));
		service = host.getBinaryService();
	}

	@Test
	void exportGivesSignedRowsInIdOrderWithTheirContent() throws IOException {
		List<IBlob> blobs = new ArrayList<>();
		for (String text : List.of("one", "two", "three")) {
			blobs.add(store(host, text));
		}
		// An upload made this way is not expected among the exported rows: the test asserts
		// exactly the three stored blobs.
		host.getObjectStore().createMultipartUpload(3, "text/plain", false, null,
				ByteString.copyFromUtf8("abc").newInput(), null);
		// Only the first blob is linked, so after collection it becomes persistent and the export
		// must report each row's own current expiration.
		link(host, blobs.get(0).id());
		service.collectGarbage(false, null);
		// Sorted by id because the exporter is expected to return rows in id order.
		blobs.sort((a, b) -> a.id().compareTo(b.id()));

		Path temp;
		try (IBinaryDataExporter exporter = service.createExporter(CURRENT)) {
			// Two pages: two rows with no cursor, then up to ten rows after the id of the last row
			// already received, giving 2 + 1 = 3.
			List<IExportObject> exported = new ArrayList<>(exporter.export(2, null));
			exported.addAll(exporter.export(10, exported.get(1).id()));
			assertEquals(3, exported.size());
			for (int i = 0; i < 3; i++) {
				IBlob blob = blobs.get(i);
				IExportObject object = exported.get(i);
				assertEquals(blob.id(), object.id());
				assertEquals(blob.signature(), object.signature());
				assertEquals(service.findBlob(blob.id()).expirationTime(), object.expirationTime());
				Path content = exporter.getContent(object).getPath();
				assertEquals(read(blob), Files.readString(content));
				assertTrue(content.startsWith(host.getStorageProvider().getTempStorageDirectoryPath()));
			}
			// The parent folder of one content file is kept so its removal can be checked once the
			// exporter is closed.
			temp = exporter.getContent(exported.get(0)).getPath().getParent();
		}
		assertFalse(Files.exists(temp));
	}

	@Test
	void versionsBefore2_0_52KeepExpirationsAsTimestamps() {
		ImportObject transientOne = ImportObject.text("transient", EXPIRES);
		ImportObject persistentOne = ImportObject.text("persistent", EXPIRES);
		try (IBinaryDataImporter importer = service.createImporter(BEFORE_EXPIRATIONS)) {
			importer.batchImport(List.of(transientOne, persistentOne), null);
		}
		// Imported under this version, the transient row reports no expiration, yet exporting it
		// below gives back EXPIRES.
		assertNull(service.findBlob(transientOne.getId()).expirationTime());
		// Linking and collecting make the second object persistent, so its export carries no
		// expiration while the transient one keeps the imported instant.
		link(host, persistentOne.getId());
		service.collectGarbage(false, null);

		try (IBinaryDataExporter exporter = service.createExporter(BEFORE_EXPIRATIONS)) {
			Map<BlobId, IExportObject> exported = byId(exporter.export(10, null));
			assertEquals(EXPIRES, exported.get(transientOne.getId()).expirationTime());
			assertNull(exported.get(persistentOne.getId()).expirationTime());
		}
	}

	@Test
	void legacyVersionsUseTheLegacyPartition() throws IOException {
		// A fresh host has nothing in the legacy partition.
		try (IBinaryDataExporter exporter = service.createExporter(LEGACY)) {
			assertTrue(exporter.export(10, null).isEmpty());
		}
		ImportObject object = ImportObject.text("legacy", EXPIRES);
		try (IBinaryDataImporter importer = service.createImporter(LEGACY)) {
			importer.batchImport(List.of(object), null);
		}
		// An import under LEGACY creates no row in the service; the object is read back only
		// through a LEGACY exporter.
		assertNull(service.findBlob(object.getId()));

		try (IBinaryDataExporter exporter = service.createExporter(LEGACY)) {
			List<IExportObject> exported = exporter.export(10, null);
			assertEquals(1, exported.size());
			assertEquals(object.getId(), exported.get(0).id());
			assertEquals("legacy", Files.readString(exporter.getContent(exported.get(0)).getPath()));
		}
	}

	@Test
	void importUploadsEachDistinctContentOnceAndReusesStoredContent() throws IOException {
		ImportObject first = ImportObject.text("same", EXPIRES);
		ImportObject second = ImportObject.text("same", EXPIRES);
		// third and later carry no content bytes, so the importer must find their content among
		// content already stored: in the same batch for third, in an earlier batch for later.
		ImportObject third = first.withoutContent();
		ImportObject other = ImportObject.text("other", EXPIRES);
		ImportObject later = other.withoutContent();
		try (IBinaryDataImporter importer = service.createImporter(CURRENT)) {
			importer.batchImport(List.of(first, second, third, other), null);
			importer.batchImport(List.of(later), null);
		}

		Set<Object> contentIds = new HashSet<>();
		for (ImportObject object : List.of(first, second, third)) {
			IBlob blob = service.findBlob(object.getId());
			assertEquals("same", read(blob));
			assertEquals(EXPIRES, blob.expirationTime());
			contentIds.add(blob.contentId());
		}
		// The two "same" objects and the contentless third all end up on one content id.
		assertEquals(1, contentIds.size());
		assertEquals(service.findBlob(other.getId()).contentId(), service.findBlob(later.getId()).contentId());
		try (var files = Files.list(host.getStorageProvider().getDefaultStorage().getFolder())) {
			// Two files in the default storage: one for "same" and one for "other", each written
			// once.
			assertEquals(2, files.count());
		}
	}

	@Test
	void existingIdsAreSkippedAndConflictsGoToTheHandler() {
		ImportObject object = ImportObject.text("kept", EXPIRES);
		// Same id and content as object but a different content type, so it collides with the row
		// object creates.
		ImportObject conflict = object.withContentType("application/json");
		IBlob unsigned = host.getObjectStore().createMultipartUpload(3, "text/plain", false, null,
				ByteString.copyFromUtf8("abc").newInput(), null);
		// Metadata aimed at the id of an existing upload that has no signature, which the test
		// expects to be reported as a mismatch.
		ImportObject onUnsigned = new ImportObject(unsigned.id(), "text/plain", 3, MaintenanceSupport.sha256("abc"),
				EXPIRES, null, EXPIRES, new byte[] {'a', 'b', 'c'});
		List<ObjectImportError> errors = new ArrayList<>();
		try (IBinaryDataImporter importer = service.createImporter(CURRENT)) {
			importer.batchImport(List.of(object), null);
			// Importing the same object again raises nothing, since the row already exists with
			// matching metadata.
			importer.batchImport(List.of(object), null);
			importer.batchImport(List.of(conflict), recording(errors));
			assertThrows(ObjectImportException.class, () -> importer.batchImport(List.of(conflict), null));
			importer.batchImport(List.of(onUnsigned), recording(errors));
		}
		// One mismatch for the content type clash and one for the upload's id; the throwing import
		// added nothing to the list.
		assertEquals(List.of(ObjectImportError.METADATA_MISMATCH, ObjectImportError.METADATA_MISMATCH), errors);
		assertEquals("text/plain", service.findBlob(object.getId()).contentType());
		// Two rows: the imported object and the upload; neither conflicting import created a row.
		assertEquals(2, service.listBlobs(10, null).size());
	}

	@Test
	void aSignatureMismatchAndMissingContentGoToTheHandler() throws IOException {
		ImportObject forged = forged("forged");
		// No content and none stored under its signature, so the importer cannot find any content
		// for it.
		ImportObject missing = ImportObject.text("never stored", EXPIRES).withoutContent();
		List<ObjectImportError> errors = new ArrayList<>();
		try (IBinaryDataImporter importer = service.createImporter(CURRENT)) {
			// Both objects go in one batch with a handler, so errors are recorded in batch order.
			importer.batchImport(List.of(forged, missing), recording(errors));
			assertThrows(ObjectImportException.class,
					() -> importer.batchImport(List.of(forged("forged again")), null));
			assertThrows(ObjectImportException.class,
					() -> importer.batchImport(List.of(ImportObject.text("lost", EXPIRES).withoutContent()), null));
		}
		assertEquals(List.of(ObjectImportError.CONTENT_SIGNATURE_MISMATCH, ObjectImportError.CONTENT_NOT_FOUND), errors);
		try (var files = Files.list(host.getStorageProvider().getDefaultStorage().getFolder())) {
			// Neither failed object left a file in the default storage.
			assertEquals(0, files.count());
		}
	}

	@Test
	void anExportImportedIntoASecondHostGivesTheSameBlobs() {
		// Two blobs share the text "alpha", so the export holds shared content.
		List<IBlob> blobs = List.of(store(host, "alpha"), store(host, "beta"), store(host, "alpha"));
		List<IImportObject> archive = new ArrayList<>();
		try (IBinaryDataExporter exporter = service.createExporter(CURRENT)) {
			for (IExportObject object : exporter.export(10, null)) {
				// Content is read from the exporter's temp file inside the try block, because
				// closing the exporter removes that folder.
				archive.add(new ImportObject(object.id(), object.contentType(), object.contentLength(),
						object.signature(), object.uploadTime(), object.properties(), object.expirationTime(),
						readAll(exporter.getContent(object).getPath())));
			}
		}

		ExampleHost second = new ExampleHost(folder.resolve("second"));
		try (IBinaryDataImporter importer = second.getBinaryService().createImporter(CURRENT)) {
			importer.batchImport(archive, null);
		}
		// Each original id is looked up in the second host and compared on metadata and content.
		for (IBlob blob : blobs) {
			IBlob copy = second.getBinaryService().findBlob(blob.id());
			assertEquals(blob.contentType(), copy.contentType());
			assertEquals(blob.signature(), copy.signature());
			assertEquals(blob.uploadTime(), copy.uploadTime());
			assertEquals(blob.expirationTime(), copy.expirationTime());
			assertEquals(read(blob), read(copy));
		}
	}

	private static ImportObject forged(String text) {
		ImportObject object = ImportObject.text(text, EXPIRES);
		// Overwrites the bytes but keeps the length, so the content no longer matches the
		// signature computed from the text.
		Arrays.fill(object.content, (byte) 'x');
		return object;
	}

	private static IImportObjectErrorHandler recording(List<ObjectImportError> errors) {
		// Ignores the object and records only the error, in call order.
		return (object, error) -> errors.add(error);
	}

	private static Map<BlobId, IExportObject> byId(List<IExportObject> objects) {
		// LinkedHashMap keeps the export order; a repeated id would keep its last object.
		Map<BlobId, IExportObject> result = new LinkedHashMap<>();
		objects.forEach(object -> result.put(object.id(), object));
		return result;
	}

	private static byte[] readAll(Path file) {
		try {
			return Files.readAllBytes(file);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
