// Stand-in for the storage API's blob: a stored binary object and access to its content.
package com.e1c.g5rt.blobstorage.api;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.bytes.ByteString;

import java.io.InputStream;

import org.threeten.bp.Instant;

public interface IBlob {
	BlobId id();

	String contentType();

	long contentLength();

	/**
	 * SHA-256 of the content.
	 */
	ByteString signature();

	boolean uploadedFromClient();

	Instant uploadTime();

	@Nullable
	BlobProperties properties();

	/**
	 * Null when the blob does not expire.
	 */
	@Nullable
	Instant expirationTime();

	ContentId contentId();

	/**
	 * Bytes from startPos to endPos, both included.
	 */
	InputStream readContentRange(long startPos, long endPos);

	/**
	 * An address the content can be fetched from; the parameter is passed on to it.
	 */
	@Nullable
	String getContentUrl(@Nullable String param);

	/**
	 * The length the storage holds now, or null when it holds no such content.
	 */
	@Nullable
	Long getActualContentLength();
}
