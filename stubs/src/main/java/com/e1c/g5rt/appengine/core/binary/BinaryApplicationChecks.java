// Stand-in for the platform's binary service: maintenance of the blob store, and version checks.
package com.e1c.g5rt.appengine.core.binary;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.appengine.core.variant.shared.application.ApplicationFormat;
import com.e1c.g5rt.appengine.core.variant.shared.application.ApplicationVersion;
import com.e1c.g5rt.blobstorage.api.BlobId;
import com.e1c.g5rt.blobstorage.api.ContentStorageId;
import com.e1c.g5rt.blobstorage.api.ContentStorageSizeInfo;
import com.e1c.g5rt.blobstorage.api.IBinaryDataExporter;
import com.e1c.g5rt.blobstorage.api.IBinaryDataImporter;
import com.e1c.g5rt.blobstorage.api.IBlob;

import java.util.List;

public interface BinaryApplicationChecks {
	/**
	 * Whether an application of this version keeps its binary data in the legacy object store.
	 */
	static boolean usesLegacyStorage(ApplicationVersion version) {
		return version.toLong() < ApplicationFormat.VERSION_02_00_000.toLong();
	}

	/**
	 * The same check as {@link #usesLegacyStorage(ApplicationVersion)}.
	 */
	static boolean requiresLegacyStore(ApplicationVersion version) {
		return usesLegacyStorage(version);
	}

	BinaryObject loadBinaryObject(BlobId id, boolean constraints);

	void collectGarbage(boolean fullScan, @Nullable Integer batchSize);

	void reorganize();

	@Nullable
	IBlob findBlob(BlobId id);

	IBlobReadSession openReadSession();

	List<IBlob> listBlobs(int limit, @Nullable BlobId start);

	boolean isStorageReferenced(ContentStorageId storageId);

	List<ContentStorageSizeInfo> getStorageSizes();

	void migrateLegacyBlobs();

	IBinaryDataExporter createExporter(ApplicationVersion version);

	IBinaryDataImporter createImporter(ApplicationVersion version);

	boolean isBlobReferenced(BlobId id);
}
