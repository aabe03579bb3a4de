/*
 * Imports a batch of blob objects. Each signed object gets a storage id and is checked against
 * blob records already in the repository. It is then either uploaded to content storage, or only
 * registered against content already stored under the same signature and storage. The static
 * factory chooses between the legacy store partition, a subclass that registers objects with
 * timestamps, and this class, by application version. A read session is opened at construction and
 * released by close(), so each instance must be closed after use.
 */
package com.e1c.g5rt.appengine.binary.runtime.internal;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.appengine.core.binary.BinaryApplicationChecks;
import com.e1c.g5rt.appengine.core.binary.IMessageList.Messages;
import com.e1c.g5rt.appengine.core.variant.shared.application.ApplicationFormat;
import com.e1c.g5rt.appengine.core.variant.shared.application.ApplicationVersion;
import com.e1c.g5rt.blobstorage.api.BlobId;
import com.e1c.g5rt.blobstorage.api.ContentId;
import com.e1c.g5rt.blobstorage.api.ContentStorageId;
import com.e1c.g5rt.blobstorage.api.IBinaryDataImporter;
import com.e1c.g5rt.blobstorage.api.IContentStorage;
import com.e1c.g5rt.blobstorage.api.IContentStorageProvider;
import com.e1c.g5rt.blobstorage.api.IImportObject;
import com.e1c.g5rt.blobstorage.api.IImportObjectErrorHandler;
import com.e1c.g5rt.blobstorage.api.InsufficientBlobContentException;
import com.e1c.g5rt.blobstorage.api.ObjectImportError;
import com.e1c.g5rt.blobstorage.api.ObjectImportException;
import com.e1c.g5rt.utils.common.G5Exceptions;
import com.e1c.g5rt.utils.crypto.Sha256Signature;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

import org.slf4j.Logger;
import org.threeten.bp.Instant;

public class BlobDataImporter implements IBinaryDataImporter {

    protected final BlobRepository store;
    private final IContentStorageProvider storageProvider;
    private final Logger log;
    private final BlobRepository.BlobReadSession session;

    /**
     * Versions that need the legacy store get the provider's legacy partition, versions below
     * ApplicationFormat.VERSION_02_00_052 get LegacyImporter, and newer versions get this class.
     */
    public static IBinaryDataImporter create(BlobRepository store, IContentStorageProvider storageProvider, ApplicationVersion version, Logger log) {
        if (BinaryApplicationChecks.requiresLegacyStore(version)) {
            return storageProvider.getLegacyObjectStorePartition(true);
        }
        if (version.toLong() < ApplicationFormat.VERSION_02_00_052.toLong()) {
            return new LegacyImporter(store, storageProvider, log);
        }
        return new BlobDataImporter(store, storageProvider, log);
    }

    private BlobDataImporter(BlobRepository store, IContentStorageProvider storageProvider, Logger log) {
        this.store = store;
        this.storageProvider = storageProvider;
        this.log = log;
        // The session is an inner instance of the repository, held for the importer's lifetime.
        this.session = store.new BlobReadSession();
    }

    @Override
    public void batchImport(List<IImportObject> importObjects, IImportObjectErrorHandler errorHandler) {
        // One timestamp is used for every storage id decision in the batch.
        Instant now = store.now();
        List<ImportTask> importTasks = new ArrayList<>();
        List<ImportTask> deduplicatedImportTasks = new ArrayList<>();
        Set<StoredBlobKey> uniqueKeys = new HashSet<>();
        // Existing blob infos for all ids in the batch are read in one call and keyed by id;
        // addOrVerify adds new objects to this map, so a repeated id later in the batch is checked
        // against the first one.
        Map<BlobId, BlobInfo> dbObjects = StreamSupport.stream(session.readBlobInfos(StreamSupport.stream(importObjects)
                .map(IImportObject::getId).collect(Collectors.toSet())))
                .collect(Collectors.toMap(BlobInfo::id, info -> info));

        for (IImportObject importObject : importObjects) {
            // Objects without a signature get no storage id, no upload and no registration.
            if (importObject.getSignature() == null) {
                continue;
            }

            ContentStorageId storageId = storageProvider.getStorageId(importObject.getContentLength(), importObject.getContentType(),
                    importObject.isUploadedFromClient(), importObject.getUploadTime(), now, importObject.getProperties());
            ImportTask task = new ImportTask(importObject, storageId);

            // Only ids not already in the database or earlier in this batch go on; those with
            // content are uploaded, and those without must reuse stored content.
            if (addOrVerify(dbObjects, importObject, task.signature, errorHandler, storageId)) {
                uniqueKeys.add(new StoredBlobKey(Sha256Signature.fromBytes(importObject.getSignature()), storageId));
                if (importObject.hasContent()) {
                    importTasks.add(task);
                } else {
                    deduplicatedImportTasks.add(task);
                }
            }
        }

        // Order matters here: uploadContents adds keys for new uploads and removes failed ones
        // before registerObjects reads the map.
        HashMap<StoredBlobKey, ContentId> uniqueKeyToContentId = store.findContentIds(uniqueKeys);
        uploadContents(importTasks, deduplicatedImportTasks, uniqueKeyToContentId, errorHandler);
        registerObjects(deduplicatedImportTasks, uniqueKeyToContentId, errorHandler);
    }

    @Override
    public String getTempStorageDirectoryPath() {
        return storageProvider.getTempStorageDirectoryPath();
    }

    @Override
    public void close() {
        session.close();
    }

    /**
     * Runs in two passes. The first registers each task whose key has no content yet and starts
     * its asynchronous upload. The second waits for the uploads in order, cancels the rest after
     * the first failure and then rethrows that failure.
     */
    private void uploadContents(List<ImportTask> tasksWithContent, List<ImportTask> tasksWithoutContent,
            HashMap<StoredBlobKey, ContentId> keyToContentIdMap, IImportObjectErrorHandler errorHandler){

        for (ImportTask task : tasksWithContent) {
            StoredBlobKey currentKey = new StoredBlobKey(task.signature, task.storageId);
            // Example: two tasks in one batch with the same signature and storage id; the first
            // publishes its key below, so the second is moved to the content-less list and later
            // registered with the first one's content id.
            if (keyToContentIdMap.containsKey(currentKey)) {
                tasksWithoutContent.add(task);
                continue;
            }

            if (!task.importObject.hasContent()) {
                throw new IllegalStateException(); // Only tasks with content are expected here
            }

            // Tasks whose contentId stays null were moved to the content-less list and are skipped
            // in the second pass.
            task.contentId = ContentId.createNew();

            try {
                // The object is registered and its key published before the upload starts, so
                // later identical tasks reuse this content.
                registerObject(task.importObject, task.storageId, task.contentId);
                keyToContentIdMap.put(currentKey, task.contentId);

                startUpload(task);
            } catch (RuntimeException error) {
                // Uploads already started are cancelled and their streams closed.
                StreamSupport.stream(tasksWithContent).filter(started -> started.uploadFuture != null)
                        .forEach(this::cancelUpload);
                // The original error is rethrown unchanged after the cancellations.
                throw error;
            }
        }

        Exception firstError = null;
        for (ImportTask task : tasksWithContent) {
            if (task.contentId == null) {
                continue;
            }

            if (firstError == null) {
                try {
                    if (!finishUpload(task, errorHandler)) {
                        // A false result means the content was deleted for a signature mismatch,
                        // so its key is dropped and content-less tasks with that key take the
                        // content-not-found path.
                        keyToContentIdMap.remove(new StoredBlobKey(task.signature, task.storageId));
                    }
                } catch (Exception error) {
                    firstError = error;
                }
            } else {
                // Once one upload has failed, the remaining uploads are cancelled rather than
                // awaited.
                cancelUpload(task);
            }
        }

        if (firstError != null) {
            // The first failure is rethrown as unchecked, even if it is a checked exception.
            G5Exceptions.throwAsUnchecked(firstError);
        }
    }

    /**
     * The content stream is wrapped so a SHA-256 is computed over the bytes as the storage reads
     * them. The callback stores that signature only when the upload ends without error, so
     * actualSignature otherwise stays null. The raw stream is kept on the task so that
     * finishUpload or cancelUpload can close it.
     */
    private void startUpload(ImportTask task) {
        IContentStorage storage = storageProvider.getStorage(task.storageId);

        task.contentStream = task.importObject.asInputStream();

        Sha256Signature.Input signatureInput = Sha256Signature.newInput(task.contentStream);
        task.uploadFuture = storage.uploadAsync(new BufferedInputStream(signatureInput), task.contentId,
                task.importObject.getContentType(), task.importObject.getContentLength(),
                (error) -> {
                    if (error == null) {
                        task.actualSignature = signatureInput.getSignature();
                    }
                });
    }

    /**
     * Returns true when the declared and computed signatures match, and false after deleting the
     * content when the error handler accepts a mismatch. Any other failure deletes stored content,
     * is logged and is rethrown as ObjectImportException.
     */
    private boolean finishUpload(ImportTask task, IImportObjectErrorHandler errorHandler) {
        IContentStorage storage = storageProvider.getStorage(task.storageId);
        try {
            // Client may supply less content than declared: insufficient content exception
            try (InputStream ignored = task.contentStream) {
                task.uploadFuture.get();
            } catch (ExecutionException e) {
                // Insufficient content does not fail here; the signature comparison below then
                // decides the outcome.
                if (!(e.getCause() instanceof InsufficientBlobContentException)) {
                    throw e;
                }
            }

            if (task.signature.equals(task.actualSignature)) {
                return true;
            }

            // A null handler, or one that returns false, makes the mismatch fatal.
            if (errorHandler != null && errorHandler.onError(task.importObject, ObjectImportError.CONTENT_SIGNATURE_MISMATCH)) {
                log.warn("Blob import failed: metadata signature not equal content signature for object {}", task.importObject.getId());

                storage.delete(task.contentId);

                return false;
            }
            throw new ObjectImportException(Messages.error_content_signature_not_equal_archive_signature(task.importObject.getId()));
        } catch (Exception error) {
            Exception exception = error;

            // Failures from the upload future are unwrapped, so the storage error itself is
            // reported or rethrown.
            if (error instanceof ExecutionException && error.getCause() instanceof Exception) {
                exception = (Exception) error.getCause();
            }

            try {
                // Content is deleted only if the storage reports a length for it; a failure while
                // deleting is attached to the caught error as suppressed rather than thrown.
                if (storage.tryGetContentLength(task.contentId) != null) {
                    storage.delete(task.contentId);
                }
            } catch (Exception suppressed) {
                error.addSuppressed(suppressed);
            }

            log.warn("Failed upload to storage " + storage, error);
            // An ObjectImportException, including the fatal mismatch above, is rethrown as is;
            // anything else is wrapped with a message naming the storage.
            if (exception instanceof ObjectImportException) {
                throw (ObjectImportException) exception;
            }
            throw new ObjectImportException(Messages.failed_upload_object_to_storage(storage), exception);
        }
    }

    /**
     * Cancels the upload with interruption and closes its stream; an IOException from closing is
     * swallowed so cancelling several tasks carries on.
     */
    private void cancelUpload(ImportTask task) {
        try (InputStream ignored = task.contentStream) {
            task.uploadFuture.cancel(true);
        } catch (IOException error) {
            // Second exception is ignored
        }
    }

    /**
     * Registers objects that rely on already stored content, finding the content id by signature
     * and storage id. When none is found, an accepting error handler lets the object be registered
     * against a newly created content id with nothing stored; otherwise the import fails.
     */
    private void registerObjects(List<ImportTask> tasks, HashMap<StoredBlobKey, ContentId> keyToContentIdMap, IImportObjectErrorHandler errorHandler) {
        for (ImportTask task : tasks) {
            IImportObject importObject = task.importObject;
            ContentStorageId storageId = task.storageId;
            Sha256Signature signature = task.signature;
            ContentId contentId = keyToContentIdMap.get(new StoredBlobKey(signature, storageId));
            if (contentId == null) {
                if (errorHandler != null && errorHandler.onError(importObject, ObjectImportError.CONTENT_NOT_FOUND)) {
                    String errorMessage = Messages.error_register_object_content_not_found(signature.toString());
                    log.debug(errorMessage);
                    contentId = ContentId.createNew();
                } else {
                    throw new ObjectImportException(Messages.error_register_object_content_not_found(signature.toString()));
                }
            }
            registerObject(importObject, storageId, contentId);
        }
    }

    /**
     * This class registers through insertImportedBlob and LegacyImporter through
     * insertImportedBlobWithTimestamp, both passing true as the last argument.
     */
    protected void registerObject(IImportObject importObject, ContentStorageId storageId, ContentId contentId) {
        store.insertImportedBlob(importObject, storageId, contentId, true);
    }

    /**
     * Returns true only for an id absent from dbObjects and records that id. For a known id it
     * compares signature, content length and content type. A mismatch throws unless the handler
     * accepts it, in which case it is logged at debug level. A known id always returns false, so
     * it is neither uploaded nor registered again.
     */
    private boolean addOrVerify(Map<BlobId, BlobInfo> dbObjects, IImportObject importObject, Sha256Signature signature,
            @Nullable IImportObjectErrorHandler errorHandler, ContentStorageId storageId) {
        BlobInfo blobInfo = dbObjects.get(importObject.getId());
        if (blobInfo == null) {
            dbObjects.put(importObject.getId(), new BlobInfo(importObject.getId(), signature, importObject.getContentLength(), importObject.getContentType(), storageId));
            return true;
        }
        boolean match = signature.equals(blobInfo.getSignature()) && blobInfo.contentLength() == importObject.getContentLength()
                && blobInfo.contentType().equals(importObject.getContentType());

        if (!match && (errorHandler == null || !errorHandler.onError(importObject, ObjectImportError.METADATA_MISMATCH))) {
            throw new ObjectImportException(Messages.error_import_object_conflict(importObject.getId()));
        }
        if (!match) {
            log.debug(Messages.error_import_object_conflict(importObject.getId()));
        }

        return false;
    }

    /**
     * Per-object state across the passes: the final fields are set at creation, contentId and
     * uploadFuture when an upload starts, contentStream for closing later, and actualSignature by
     * the upload callback.
     */
    private static final class ImportTask {
        public final IImportObject importObject;
        public final ContentStorageId storageId;
        public final Sha256Signature signature;

        public ContentId contentId = null;
        public Future<?> uploadFuture = null;
        public InputStream contentStream = null;
        public Sha256Signature actualSignature = null;

        public ImportTask(IImportObject importObject, ContentStorageId storageId) {
            this.importObject = importObject;
            this.storageId = storageId;
            // The declared signature is parsed once from the metadata bytes; batchImport creates
            // tasks only for objects with a non-null signature.
            this.signature = Sha256Signature.fromBytes(importObject.getSignature());
        }
    }

    /**
     * Chosen for application versions below VERSION_02_00_052; it differs from its parent only in
     * how objects are registered.
     */
    private static final class LegacyImporter extends BlobDataImporter {
        private LegacyImporter(BlobRepository store, IContentStorageProvider storageProvider, Logger log) {
            super(store, storageProvider, log);
        }

        @Override
        protected void registerObject(IImportObject importObject, ContentStorageId storageId, ContentId contentId) {
            store.insertImportedBlobWithTimestamp(importObject, storageId, contentId, true);
        }
    }
}
