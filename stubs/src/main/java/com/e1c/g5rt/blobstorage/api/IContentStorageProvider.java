// Stand-in for the storage API's provider of content storages.
package com.e1c.g5rt.blobstorage.api;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.blobstorage.api.legacy.ILegacyObjectStorePartition;

import org.threeten.bp.Instant;

public interface IContentStorageProvider {
	/**
	 * The storage new content of this kind goes to.
	 */
	ContentStorageId getStorageId(long contentLength, String contentType, boolean uploadedFromClient,
			Instant uploadTime, Instant now, @Nullable BlobProperties properties);

	/**
	 * The storage content of this kind should be in now, given the storage it is in.
	 */
	ContentStorageId getValidStorageId(ContentStorageId currentStorageId, long contentLength, String contentType,
			boolean uploadedFromClient, Instant uploadTime, Instant now, @Nullable BlobProperties properties);

	/**
	 * Null for an unknown id.
	 */
	@Nullable
	IContentStorage getStorage(ContentStorageId storageId);

	String getTempStorageDirectoryPath();

	/**
	 * Null when there is no partition and {@code create} is false.
	 */
	@Nullable
	ILegacyObjectStorePartition getLegacyObjectStorePartition(boolean create);
}
