// Stand-in for the storage API's binary data importer.
package com.e1c.g5rt.blobstorage.api;

import com.e1c.annotations.Nullable;

import java.util.List;

public interface IBinaryDataImporter extends AutoCloseable {
	void batchImport(List<IImportObject> importObjects, @Nullable IImportObjectErrorHandler errorHandler);

	/**
	 * Where the caller may unpack content before importing it.
	 */
	String getTempStorageDirectoryPath();

	@Override
	void close();
}
