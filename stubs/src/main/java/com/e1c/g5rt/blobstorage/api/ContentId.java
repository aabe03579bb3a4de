// Stand-in for the storage API's content id: 16 random bytes naming one stored block.
package com.e1c.g5rt.blobstorage.api;

import com.e1c.g5rt.bytes.ByteString;

import java.security.SecureRandom;

public final class ContentId {
	private static final SecureRandom RANDOM = new SecureRandom();

	private final ByteString bytes;

	private ContentId(ByteString bytes) {
		this.bytes = bytes;
	}

	public static ContentId createNew() {
		byte[] bytes = new byte[16];
		RANDOM.nextBytes(bytes);
		return new ContentId(ByteString.wrap(bytes));
	}

	public static ContentId fromBytes(ByteString bytes) {
		if (bytes.size() == 0)
			throw new IllegalArgumentException("Content id must not be empty");
		return new ContentId(bytes);
	}

	public ByteString getBytes() {
		return bytes;
	}

	/**
	 * Name of the file that holds this content inside a storage folder.
	 */
	public String getBlockFileName() {
		return bytes.toHexString() + ".blk";
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ContentId && bytes.equals(((ContentId) o).bytes);
	}

	@Override
	public int hashCode() {
		return bytes.hashCode();
	}

	@Override
	public String toString() {
		return bytes.toHexString();
	}
}
