/*
 * Exposes blob creation, upload, multipart, delete and load operations through IBinaryEngine by
 * forwarding each call to one injected BinaryObjectStore, which holds all the storage logic. The
 * engine adds no state or checks of its own. Its only decisions are the content type passed on the
 * short upload overload and the choice, in createBlob, between a multipart upload and an ordinary
 * blob. Arguments are reordered for the store, which takes the length and type before the stream.
 */
package com.e1c.g5rt.appengine.binary.runtime;

import com.e1c.g5rt.appengine.core.binary.IBinaryEngine;
import com.e1c.g5rt.appengine.core.runtime.api.RuntimeComponent;
import com.e1c.g5rt.blobstorage.api.BlobId;
import com.e1c.g5rt.blobstorage.api.BlobProperties;
import com.e1c.g5rt.blobstorage.api.IBlob;

import java.io.InputStream;

import javax.inject.Inject;

import org.threeten.bp.Instant;

@RuntimeComponent
public final class BinaryEngine implements IBinaryEngine {
  /**
   * The only collaborator. It is supplied once through the constructor and every method delegates
   * to it.
   */
  private final BinaryObjectStore binaryObjectStore;

  @Inject
  BinaryEngine(BinaryObjectStore binaryObjectStore) {
    this.binaryObjectStore = binaryObjectStore;
  }

  @Override
  public void uploadContent(BlobId id, InputStream content, long contentLength) {
    // This overload has no content type, so null is passed in the type position; the store's
    // parameter order is id, length, type, stream.
    binaryObjectStore.uploadContent(id, contentLength, null, content);
  }

  @Override
  public void uploadContent(BlobId id, InputStream content, long contentLength, String contentType) {
    binaryObjectStore.uploadContent(id, contentLength, contentType, content);
  }

  @Override
  public IBlob createBlob(long contentLength, String contentType, boolean uploadedFromClient, BlobProperties properties,
                 InputStream content, boolean multipart, Instant expirationTime) {
    // Multipart blobs start as multipart uploads. All others are created as ordinary blobs with
    // the same arguments.
    if (multipart) {
      return binaryObjectStore.createMultipartUpload(contentLength, contentType, uploadedFromClient, properties, content,
          expirationTime);
    } else {
      return binaryObjectStore.createBlob(contentLength, contentType, uploadedFromClient, properties, content, expirationTime);
    }
  }

  @Override
  public void uploadPart(BlobId id, long partNumber, long contentLength, InputStream content) {
    binaryObjectStore.uploadPart(id, partNumber, contentLength, content);
  }

  @Override
  public void completeMultipartUpload(BlobId id) {
    binaryObjectStore.completeMultipartUpload(id);
  }

  @Override
  public void abortMultipartUpload(BlobId id) {
    binaryObjectStore.abortMultipartUpload(id);
  }

  @Override
  public void delete(BlobId id) {
    binaryObjectStore.delete(id);
  }

  @Override
  public IBlob load(BlobId id) {
    return binaryObjectStore.load(id);
  }
}
