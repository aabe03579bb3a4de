// Stand-in for the platform's binary object reference: the value an attribute or variable holds.
package com.e1c.g5rt.appengine.core.binary;

import com.e1c.g5rt.blobstorage.api.BlobId;

public final class G5BinaryObjectRef {
	private final BlobId id;
	private final boolean isPublic;

	public G5BinaryObjectRef(BlobId id, boolean isPublic) {
		if (id == null)
			throw new IllegalArgumentException("Blob id must not be null");
		this.id = id;
		this.isPublic = isPublic;
	}

	public BlobId id() {
		return id;
	}

	/**
	 * Whether the reference may be handed to anyone, not only to the principal it was made for.
	 */
	public boolean isPublic() {
		return isPublic;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof G5BinaryObjectRef))
			return false;
		G5BinaryObjectRef that = (G5BinaryObjectRef) o;
		return id.equals(that.id) && isPublic == that.isPublic;
	}

	@Override
	public int hashCode() {
		return id.hashCode() * 31 + (isPublic ? 1 : 0);
	}

	@Override
	public String toString() {
		return "G5BinaryObjectRef[" + id + (isPublic ? ", public]" : "]");
	}
}
