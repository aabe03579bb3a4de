// Stand-in for the storage API's binary data exporter: pages objects by id and fetches their content.
package com.e1c.g5rt.blobstorage.api;

import com.e1c.annotations.Nullable;

import java.util.List;

public interface IBinaryDataExporter extends AutoCloseable {
	/**
	 * At most {@code exportObjectsCount} objects with ids after {@code startBlobId} (null: from the
	 * first), in id order.
	 */
	List<IExportObject> export(int exportObjectsCount, @Nullable BlobId startBlobId);

	IContentFile getContent(IExportObject obj);

	@Override
	void close();
}
