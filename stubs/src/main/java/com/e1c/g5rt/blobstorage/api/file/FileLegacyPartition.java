// Stand-in for the platform's legacy object store partition: legacy blobs over one file storage.
package com.e1c.g5rt.blobstorage.api.file;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.blobstorage.api.BlobContentLoadException;
import com.e1c.g5rt.blobstorage.api.BlobId;
import com.e1c.g5rt.blobstorage.api.BlobProperties;
import com.e1c.g5rt.blobstorage.api.ContentId;
import com.e1c.g5rt.blobstorage.api.ContentStorageId;
import com.e1c.g5rt.blobstorage.api.IBinaryDataExporter;
import com.e1c.g5rt.blobstorage.api.IContentFile;
import com.e1c.g5rt.blobstorage.api.IExportObject;
import com.e1c.g5rt.blobstorage.api.IImportObject;
import com.e1c.g5rt.blobstorage.api.IImportObjectErrorHandler;
import com.e1c.g5rt.blobstorage.api.InsufficientBlobContentException;
import com.e1c.g5rt.blobstorage.api.ObjectImportError;
import com.e1c.g5rt.blobstorage.api.ObjectImportException;
import com.e1c.g5rt.blobstorage.api.legacy.ILegacyBlob;
import com.e1c.g5rt.blobstorage.api.legacy.ILegacyObjectStorePartition;
import com.e1c.g5rt.bytes.ByteString;
import com.e1c.g5rt.utils.common.io.UncheckedIOException;
import com.e1c.g5rt.utils.crypto.Sha256Signature;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.NavigableMap;
import java.util.TreeMap;

import org.threeten.bp.Instant;

/**
 * Keeps legacy blobs in id order; their content lives in the partition's own storage. It imports
 * them as an importer and hands them out as an exporter.
 */
final class FileLegacyPartition implements ILegacyObjectStorePartition, IBinaryDataExporter {
	private final FileContentStorage storage;
	private final String tempFolder;
	private final NavigableMap<BlobId, LegacyBlob> blobs = new TreeMap<>();

	FileLegacyPartition(FileContentStorage storage, String tempFolder) {
		this.storage = storage;
		this.tempFolder = tempFolder;
	}

	@Override
	public synchronized List<ILegacyBlob> getLegacyBlobs(int limit, @Nullable BlobId after) {
		return new ArrayList<>(page(limit, after));
	}

	@Override
	public synchronized List<IExportObject> export(int exportObjectsCount, @Nullable BlobId startBlobId) {
		return new ArrayList<>(page(exportObjectsCount, startBlobId));
	}

	@Override
	public IContentFile getContent(IExportObject obj) {
		// The stored block itself, so nothing is left to clean up after the export.
		return () -> {
			try {
				return storage.existingFile(obj.contentId());
			} catch (RuntimeException e) {
				throw new BlobContentLoadException(e);
			}
		};
	}

	/**
	 * Objects without a signature are skipped, an id already held is kept as it is (a different
	 * length, type or signature is a conflict), content that arrives must match its signature, and
	 * an object without content shares the content of a blob with its signature.
	 */
	@Override
	public synchronized void batchImport(List<IImportObject> importObjects,
			@Nullable IImportObjectErrorHandler errorHandler) {
		for (IImportObject object : importObjects) {
			if (object.getSignature() == null)
				continue;
			Sha256Signature signature = Sha256Signature.fromBytes(object.getSignature());
			LegacyBlob existing = blobs.get(object.getId());
			if (existing != null) {
				if (!(existing.signature.equals(object.getSignature())
						&& existing.contentLength == object.getContentLength()
						&& existing.contentType.equals(object.getContentType())))
					fail(errorHandler, object, ObjectImportError.METADATA_MISMATCH, "conflicts with the stored blob");
				continue;
			}
			ContentId contentId = object.hasContent() ? upload(object, signature, errorHandler) : findContent(signature);
			if (contentId == null) {
				if (!object.hasContent())
					fail(errorHandler, object, ObjectImportError.CONTENT_NOT_FOUND, "has no content");
				continue;
			}
			blobs.put(object.getId(), new LegacyBlob(object, contentId, storage.getId()));
		}
	}

	@Override
	public String getTempStorageDirectoryPath() {
		return tempFolder;
	}

	/**
	 * The partition lives as long as its provider; importing or exporting holds nothing to release.
	 */
	@Override
	public void close() {
	}

	private List<LegacyBlob> page(int limit, @Nullable BlobId after) {
		List<LegacyBlob> page = new ArrayList<>();
		for (LegacyBlob blob : (after == null ? blobs : blobs.tailMap(after, false)).values()) {
			if (page.size() >= limit)
				break;
			page.add(blob);
		}
		return page;
	}

	/**
	 * Null when the content did not match its signature and the handler let it be skipped.
	 */
	@Nullable
	private ContentId upload(IImportObject object, Sha256Signature signature,
			@Nullable IImportObjectErrorHandler errorHandler) {
		ContentId contentId = ContentId.createNew();
		Sha256Signature actual;
		try (InputStream content = object.asInputStream();
				Sha256Signature.Input signed = Sha256Signature.newInput(content)) {
			storage.upload(signed, contentId, object.getContentType(), object.getContentLength());
			actual = signed.getSignature();
		} catch (InsufficientBlobContentException e) {
			actual = null;
		} catch (IOException e) {
			storage.delete(contentId);
			throw new UncheckedIOException(e);
		}
		if (signature.equals(actual))
			return contentId;
		storage.delete(contentId);
		fail(errorHandler, object, ObjectImportError.CONTENT_SIGNATURE_MISMATCH, "has content that differs from its signature");
		return null;
	}

	@Nullable
	private ContentId findContent(Sha256Signature signature) {
		for (LegacyBlob blob : blobs.values()) {
			if (blob.signature.equals(signature.getBytes()))
				return blob.contentId;
		}
		return null;
	}

	private static void fail(@Nullable IImportObjectErrorHandler errorHandler, IImportObject object,
			ObjectImportError error, String problem) {
		if (errorHandler == null || !errorHandler.onError(object, error))
			throw new ObjectImportException("Legacy blob " + object.getId() + " " + problem + ".");
	}

	private static final class LegacyBlob implements ILegacyBlob {
		private final BlobId id;
		private final String contentType;
		private final long contentLength;
		private final ByteString signature;
		private final boolean uploadedFromClient;
		private final Instant uploadTime;
		@Nullable
		private final Instant expirationTime;
		@Nullable
		private final BlobProperties properties;
		private final ContentStorageId storageId;
		private final ContentId contentId;

		LegacyBlob(IImportObject object, ContentId contentId, ContentStorageId storageId) {
			this.id = object.getId();
			this.contentType = object.getContentType();
			this.contentLength = object.getContentLength();
			this.signature = object.getSignature();
			this.uploadedFromClient = object.isUploadedFromClient();
			this.uploadTime = object.getUploadTime();
			this.expirationTime = object.expirationTime();
			this.properties = object.getProperties();
			this.storageId = storageId;
			this.contentId = contentId;
		}

		@Override
		public BlobId id() {
			return id;
		}

		@Override
		public String contentType() {
			return contentType;
		}

		@Override
		public long contentLength() {
			return contentLength;
		}

		@Override
		public ByteString signature() {
			return signature;
		}

		@Override
		public boolean uploadedFromClient() {
			return uploadedFromClient;
		}

		@Override
		public Instant uploadTime() {
			return uploadTime;
		}

		@Nullable
		@Override
		public Instant expirationTime() {
			return expirationTime;
		}

		@Nullable
		@Override
		public BlobProperties properties() {
			return properties;
		}

		@Override
		public ContentStorageId storageId() {
			return storageId;
		}

		@Override
		public ContentId contentId() {
			return contentId;
		}
	}
}
