// Stand-in for the storage API's exported object: the metadata of one blob in an export.
package com.e1c.g5rt.blobstorage.api;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.bytes.ByteString;

import org.threeten.bp.Instant;

public interface IExportObject {
	BlobId id();

	String contentType();

	long contentLength();

	ByteString signature();

	boolean uploadedFromClient();

	Instant uploadTime();

	@Nullable
	Instant expirationTime();

	@Nullable
	BlobProperties properties();

	ContentStorageId storageId();

	ContentId contentId();
}
