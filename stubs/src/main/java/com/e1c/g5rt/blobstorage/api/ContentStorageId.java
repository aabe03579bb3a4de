// Stand-in for the storage API's content storage id: a UUID.
package com.e1c.g5rt.blobstorage.api;

import com.e1c.g5rt.bytes.ByteString;

import java.nio.ByteBuffer;
import java.util.UUID;

public final class ContentStorageId {
	private final UUID uuid;

	private ContentStorageId(UUID uuid) {
		this.uuid = uuid;
	}

	public static ContentStorageId fromUUID(UUID uuid) {
		if (uuid == null)
			throw new IllegalArgumentException("Storage id must not be null");
		return new ContentStorageId(uuid);
	}

	public UUID toUUID() {
		return uuid;
	}

	/**
	 * The 16 bytes of the UUID, most significant first.
	 */
	public ByteString getBytes() {
		return ByteString.wrap(ByteBuffer.allocate(16)
				.putLong(uuid.getMostSignificantBits())
				.putLong(uuid.getLeastSignificantBits())
				.array());
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ContentStorageId && uuid.equals(((ContentStorageId) o).uuid);
	}

	@Override
	public int hashCode() {
		return uuid.hashCode();
	}

	@Override
	public String toString() {
		return uuid.toString();
	}
}
