/*
 * Value key for stored blob content, made of a SHA-256 signature and a content storage id, both
 * checked for null. Two keys are equal only when both parts are equal. hashCode combines the same
 * two fields, so the pair can serve as a map or set key.
 */
package com.e1c.g5rt.appengine.binary.runtime.internal;

import com.e1c.g5rt.blobstorage.api.ContentStorageId;
import com.e1c.g5rt.bytes.ByteString;
import com.e1c.g5rt.utils.crypto.Sha256Signature;
import com.google.common.base.Preconditions;

import java.util.Objects;

public final class StoredBlobKey {

    private final Sha256Signature signature;
    private final ContentStorageId storageId;

    public StoredBlobKey(Sha256Signature signature, ContentStorageId storageId) {
        this.signature = Preconditions.checkNotNull(signature);
        this.storageId = Preconditions.checkNotNull(storageId);
    }

    public Sha256Signature getSignature() {
        return signature;
    }

    public ContentStorageId getStorageId() {
        return storageId;
    }

    /**
     * Signature bytes come first and storage id bytes follow, so keys for the same content in
     * different storages share the same leading bytes.
     */
    public ByteString getKeyBytes() {
        return signature.getBytes().concat(storageId.getBytes());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        StoredBlobKey that = (StoredBlobKey) o;
        return signature.equals(that.signature) && storageId.equals(that.storageId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(signature, storageId);
    }
}
