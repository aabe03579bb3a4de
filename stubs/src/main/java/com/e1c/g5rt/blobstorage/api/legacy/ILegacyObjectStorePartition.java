// Stand-in for the storage API's legacy object store partition: holds legacy blobs and imports them.
package com.e1c.g5rt.blobstorage.api.legacy;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.blobstorage.api.BlobId;
import com.e1c.g5rt.blobstorage.api.IBinaryDataImporter;

import java.util.List;

public interface ILegacyObjectStorePartition extends IBinaryDataImporter {
	/**
	 * At most {@code limit} blobs with ids after {@code after} (null: from the first), in id order.
	 */
	List<ILegacyBlob> getLegacyBlobs(int limit, @Nullable BlobId after);
}
