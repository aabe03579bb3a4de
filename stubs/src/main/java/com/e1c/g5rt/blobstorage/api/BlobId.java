// Stand-in for the storage API's blob id: 32 random bytes, ordered as unsigned bytes.
package com.e1c.g5rt.blobstorage.api;

import com.e1c.g5rt.bytes.ByteString;

import java.security.SecureRandom;

public final class BlobId implements Comparable<BlobId> {
	private static final SecureRandom RANDOM = new SecureRandom();
	private static final int LENGTH = 32;

	private final ByteString bytes;

	private BlobId(ByteString bytes) {
		this.bytes = bytes;
	}

	public static BlobId createNew() {
		byte[] bytes = new byte[LENGTH];
		RANDOM.nextBytes(bytes);
		return new BlobId(ByteString.wrap(bytes));
	}

	public static BlobId fromBytes(ByteString bytes) {
		if (bytes.size() != LENGTH)
			throw new IllegalArgumentException("Blob id must have " + LENGTH + " bytes, got " + bytes.size());
		return new BlobId(bytes);
	}

	public ByteString getBytes() {
		return bytes;
	}

	@Override
	public int compareTo(BlobId other) {
		return bytes.compareTo(other.bytes);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof BlobId && bytes.equals(((BlobId) o).bytes);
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
