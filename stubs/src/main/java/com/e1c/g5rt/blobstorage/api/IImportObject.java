// Stand-in for the storage API's import object: one blob to import, with or without its content.
package com.e1c.g5rt.blobstorage.api;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.bytes.ByteString;

import java.io.InputStream;

import org.threeten.bp.Instant;

public interface IImportObject {
	BlobId getId();

	String getContentType();

	long getContentLength();

	/**
	 * SHA-256 of the content; objects without one are not imported.
	 */
	@Nullable
	ByteString getSignature();

	boolean isUploadedFromClient();

	Instant getUploadTime();

	@Nullable
	BlobProperties getProperties();

	@Nullable
	Instant expirationTime();

	/**
	 * False when the content is not carried, being the same as content imported before.
	 */
	boolean hasContent();

	InputStream asInputStream();
}
