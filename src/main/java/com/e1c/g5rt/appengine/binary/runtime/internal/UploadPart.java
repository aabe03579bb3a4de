/*
 * Immutable record of one numbered part of stored content: its number, its length and its content
 * id. Jackson writes it as JSON with properties partNumber, contentLength and partId, the last
 * holding the content id's raw bytes, and fromJson reads it back. of builds a part directly from a
 * ContentId.
 */
package com.e1c.g5rt.appengine.binary.runtime.internal;

import com.e1c.g5rt.blobstorage.api.ContentId;
import com.e1c.g5rt.blobstorage.api.ContentStorageId;
import com.e1c.g5rt.bytes.ByteString;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.UUID;

/**
 * One numbered part of content stored in several parts, serialized to JSON.
 */
public final class UploadPart {
	public static final String PART_ID_PREFIX = "m_";
	/**
	 * A fixed storage id built from a constant UUID string.
	 */
	public static final ContentStorageId STORAGE_ID =
			ContentStorageId.fromUUID(UUID.fromString("d41349a5-8d92-47a7-b17d-9f9c07d72805"));

	private final long partNumber;
	private final ContentId partId;
	private final long contentLength;

	public static UploadPart of(long partNumber, long contentLength, ContentId partId) {
		return new UploadPart(partNumber, contentLength, partId);
	}

	@JsonCreator
	public static UploadPart fromJson(@JsonProperty("partNumber") long partNumber,
			@JsonProperty("contentLength") long contentLength,
			@JsonProperty("partId") ByteString partId) {
		// Converting the bytes back with ContentId.fromBytes makes getPartId output and this input
		// round-trip to the same content id.
		return new UploadPart(partNumber, contentLength, ContentId.fromBytes(partId));
	}

	private UploadPart(long partNumber, long contentLength, ContentId partId) {
		this.partNumber = partNumber;
		this.contentLength = contentLength;
		this.partId = partId;
	}

	@JsonGetter("partNumber")
	public long getPartNumber() {
		return partNumber;
	}

	@JsonGetter("contentLength")
	public long contentLength() {
		return contentLength;
	}

	/**
	 * Excluded from JSON so the content id is written only once, as the partId bytes.
	 */
	@JsonIgnore
	public ContentId getContentId() {
		return partId;
	}

	@JsonGetter("partId")
	public ByteString getPartId() {
		return partId.getBytes();
	}
}
