// Stand-in for the platform's binary engine: stores, uploads, loads and deletes blobs.
package com.e1c.g5rt.appengine.core.binary;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.blobstorage.api.BlobId;
import com.e1c.g5rt.blobstorage.api.BlobProperties;
import com.e1c.g5rt.blobstorage.api.IBlob;

import java.io.InputStream;

import org.threeten.bp.Instant;

public interface BinaryProvider {
	/**
	 * Stores content under the given id unless the same content is there already.
	 */
	void uploadContent(BlobId id, InputStream content, long contentLength);

	void uploadContent(BlobId id, InputStream content, long contentLength, @Nullable String contentType);

	/**
	 * Stores a new blob, or with {@code multipart} starts a multipart upload whose part 0 is the
	 * given content.
	 */
	IBlob createBlob(long contentLength, @Nullable String contentType, boolean uploadedFromClient,
			@Nullable BlobProperties properties, InputStream content, boolean multipart,
			@Nullable Instant expirationTime);

	void uploadPart(BlobId id, long partNumber, long contentLength, InputStream content);

	void completeMultipartUpload(BlobId id);

	void abortMultipartUpload(BlobId id);

	void delete(BlobId id);

	/**
	 * A transient copy of the blob under a new id.
	 */
	IBlob load(BlobId id);
}
