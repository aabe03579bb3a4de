/*
 * Fills the legacy partition by importing text objects under version 1.9.0, then checks the two
 * ways the binary service brings legacy blobs in. migrateLegacyBlobs makes each object loadable
 * through the object store with its metadata and content, while importLegacyBlobs copies them page
 * by page into the service's rows and returns how many it imported. Each test starts from a fresh
 * host in its own temp folder.
 */
package com.e1c.g5rt.appengine.binary.runtime;

import static com.e1c.g5rt.appengine.binary.runtime.MaintenanceSupport.read;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.e1c.g5rt.appengine.binary.example.ExampleHost;
import com.e1c.g5rt.appengine.binary.runtime.MaintenanceSupport.ImportObject;
import com.e1c.g5rt.appengine.core.variant.shared.application.ApplicationVersion;
import com.e1c.g5rt.blobstorage.api.BlobId;
import com.e1c.g5rt.blobstorage.api.IBinaryDataImporter;
import com.e1c.g5rt.blobstorage.api.IBlob;
import com.e1c.g5rt.blobstorage.api.IImportObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.threeten.bp.Instant;

class LegacyMigrationTest {
	private static final ApplicationVersion LEGACY = ApplicationVersion.of(1, 9, 0);

	@TempDir
	Path folder;
	private ExampleHost host;
	private BinaryService service;

	@BeforeEach
	void setUp() {
		host = new ExampleHost(folder);
		service = host.getBinaryService();
	}

	@Test
	void legacyBlobsBecomeReadableThroughTheStore() {
		List<ImportObject> legacy = fillLegacyPartition(3);

		service.migrateLegacyBlobs();
		for (ImportObject object : legacy) {
			// Loaded by the id the object was imported under into the legacy partition.
			IBlob blob = host.getObjectStore().load(object.getId());
			assertEquals(object.getContentType(), blob.contentType());
			assertEquals(object.getSignature(), blob.signature());
			assertEquals(new String(object.content, StandardCharsets.UTF_8), read(blob));
		}
	}

	@Test
	void importPagesThroughThePartitionAndCounts() {
		List<BlobId> ids = new ArrayList<>();
		fillLegacyPartition(5).forEach(object -> ids.add(object.getId()));
		// Natural id order, the order listBlobs is expected to return the imported rows in.
		ids.sort(null);

		// Pages of 2 over five objects still import all five, and the count returned is 5.
		assertEquals(5, service.importLegacyBlobs(2));
		List<BlobId> imported = new ArrayList<>();
		service.listBlobs(10, null).forEach(blob -> imported.add(blob.id()));
		assertEquals(ids, imported);
	}

	@Test
	void withoutAPartitionNothingIsImported() {
		assertEquals(0, service.importLegacyBlobs(10));
		// No partition exists after the call, so importing found nothing and created nothing.
		assertNull(host.getStorageProvider().getLegacyObjectStorePartition(false));
	}

	private List<ImportObject> fillLegacyPartition(int count) {
		List<ImportObject> objects = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			objects.add(ImportObject.text("legacy " + i, Instant.parse("2024-06-01T00:00:00Z")));
		}
		try (IBinaryDataImporter importer = service.createImporter(LEGACY)) {
			// Copied into a list of the interface type because batchImport takes IImportObject
			// elements and List<ImportObject> is not a subtype of that.
			importer.batchImport(new ArrayList<IImportObject>(objects), null);
		}
		return objects;
	}
}
