// Stand-in for the storage API's object store inspector and the handler it reports problems to.
package com.e1c.g5rt.blobstorage.api;

import com.e1c.annotations.Nullable;

public interface IObjectStoreInspector {
	/**
	 * @return true when no problem was found
	 */
	boolean check(boolean checkHashSum, @Nullable IErrorHandler handler);

	interface IErrorHandler {
		void storageNotAvailable(IContentStorage storage);

		void blobNotFoundInStorage(IBlob blob, IContentStorage storage, String fileName);

		void blobLengthNotEqualMetadata(IBlob blob, IContentStorage storage, String fileName);

		void blobSignatureNotEqualMetadata(IBlob blob, IContentStorage storage, String fileName);

		void blobCheckError(IBlob blob, IContentStorage storage, String fileName, Exception error);

		void entityBlobNotFoundInStorage(String entityName, String entityTypeId, String propertyName,
				String propertyId, String entity, String entityId, BlobId blobId);

		void entityBlobSignatureNotEqualMetadata(String entityName, String entityTypeId, String propertyName,
				String propertyId, String entity, String entityId, BlobId blobId);

		void entityBlobPersistentReferenceNotFound(String entityName, String entityTypeId, String propertyName,
				String propertyId, String entity, BlobId blobId, boolean blobExists);

		void persistentReferenceEntityNotFound(String entityName, String entityTypeId, String propertyName,
				String propertyId, String entity, BlobId blobId, boolean blobExists);
	}
}
