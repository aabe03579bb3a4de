/*
 * Implements the service-level blob operations. These are loading blobs as BinaryObjects, garbage
 * collection of content and leftover multipart upload directories, moving blobs to the storage the
 * provider reports as valid, importing legacy blobs, and building exporters and importers. Blob
 * and content-reference records go through BlobRepository, while content bytes live in
 * IContentStorage instances obtained from storageProvider. Signature locks from the repository are
 * held while content references for a signature are checked and changed. Garbage collection and
 * reorganize page through the repository and check thread interruption between steps. Each keeps a
 * per-run broken set so an unavailable storage is skipped after its first failure, and logs
 * progress through the statistics classes every ten minutes.
 */
package com.e1c.g5rt.appengine.binary.runtime;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.appengine.binary.common.BinaryTypes;
import com.e1c.g5rt.appengine.binary.runtime.internal.BlobDataImporter;
import com.e1c.g5rt.appengine.binary.runtime.internal.BlobInfo;
import com.e1c.g5rt.appengine.binary.runtime.internal.BlobRepository;
import com.e1c.g5rt.appengine.binary.runtime.internal.ContentLocator;
import com.e1c.g5rt.appengine.binary.runtime.internal.ImmutableBlob;
import com.e1c.g5rt.appengine.binary.runtime.internal.StorageBinaryDataExporter;
import com.e1c.g5rt.appengine.binary.runtime.internal.StoredBlobKey;
import com.e1c.g5rt.appengine.binary.runtime.internal.UploadPart;
import com.e1c.g5rt.appengine.core.binary.BinaryHandler;
import com.e1c.g5rt.appengine.core.binary.BinaryObject;
import com.e1c.g5rt.appengine.core.binary.BinaryObjectException;
import com.e1c.g5rt.appengine.core.binary.CoreBlobReferenceProvider;
import com.e1c.g5rt.appengine.core.binary.IBinaryService;
import com.e1c.g5rt.appengine.core.binary.IBlobReadSession;
import com.e1c.g5rt.appengine.core.binary.IMessageList;
import com.e1c.g5rt.appengine.core.commons.ApplicationCommons;
import com.e1c.g5rt.appengine.core.lock.runtime.LockHandle;
import com.e1c.g5rt.appengine.core.runtime.api.RuntimeComponent;
import com.e1c.g5rt.appengine.core.runtime.api.RuntimeEnvironment;
import com.e1c.g5rt.appengine.core.runtime.api.transaction.Transaction;
import com.e1c.g5rt.appengine.core.runtime.api.transaction.TransactionManager;
import com.e1c.g5rt.appengine.core.variant.shared.application.ApplicationVersion;
import com.e1c.g5rt.blobstorage.api.BlobId;
import com.e1c.g5rt.blobstorage.api.ContentId;
import com.e1c.g5rt.blobstorage.api.ContentStorageId;
import com.e1c.g5rt.blobstorage.api.ContentStorageSizeInfo;
import com.e1c.g5rt.blobstorage.api.IBinaryDataExporter;
import com.e1c.g5rt.blobstorage.api.IBinaryDataImporter;
import com.e1c.g5rt.blobstorage.api.IBlob;
import com.e1c.g5rt.blobstorage.api.IContentStorage;
import com.e1c.g5rt.blobstorage.api.IContentStorageProvider;
import com.e1c.g5rt.blobstorage.api.legacy.ILegacyBlob;
import com.e1c.g5rt.blobstorage.api.legacy.ILegacyObjectStorePartition;
import com.e1c.g5rt.bytes.ByteString;
import com.e1c.g5rt.exceptions.common.G5InterruptedException;
import com.e1c.g5rt.types.IG5Type;
import com.e1c.g5rt.types.utils.DateTimeUtils;
import com.e1c.g5rt.types.vals.IG5TypeHolder;
import com.e1c.g5rt.utils.common.LangAlias;
import com.e1c.g5rt.utils.crypto.Sha256Signature;
import com.google.common.base.Stopwatch;
import com.google.common.io.BaseEncoding;

import dagger.Lazy;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import java8.util.Lists;
import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.threeten.bp.Duration;
import org.threeten.bp.Instant;

@RuntimeComponent
public final class BinaryService implements IBinaryService, IG5TypeHolder {

  /**
   * Public and shared: the statistics classes log through it, and createExporter and
   * createImporter hand it to the objects they build.
   */
  public static final Logger LOG = LoggerFactory.getLogger("ObjectStore");

  /**
   * Batch size handed to the repository GC session when collectGarbage gets a null batch size.
   */
  public static final int DEFAULT_GC_BATCH_SIZE = 100000;
  /**
   * Content references read per page in the deletion loop. Each page is checked, deleted and
   * unreferenced under one set of signature locks.
   */
  private static final int GC_PAGE_SIZE = 100;
  /**
   * Blobs read per page in reorganize. A page shorter than this ends the loop.
   */
  private static final int REORGANIZE_PAGE_SIZE = 1_000;
  /**
   * Page size used by migrateLegacyBlobs when importing legacy blobs.
   */
  private static final int LEGACY_PAGE_SIZE = 10_000;

  private final BlobRepository repository;
  private final IContentStorageProvider storageProvider;
  private final TransactionManager transactionManager;
  private final ApplicationCommons applicationCommons;
  private final RuntimeEnvironment environment;
  /**
   * Lazy, so the handler set is resolved only when garbage collection or ensureCoreStorage first
   * needs it.
   */
  private final Lazy<Set<BinaryHandler>> handlers;
  /**
   * Cached by ensureCoreStorage on the first isBlobReferenced call. Null until then.
   */
  private CoreBlobReferenceProvider coreStorage;

  @Inject
  public BinaryService(
      BlobRepository repository,
      IContentStorageProvider storageProvider,
      TransactionManager transactionManager,
      ApplicationCommons applicationCommons,
      RuntimeEnvironment environment,
      Lazy<Set<BinaryHandler>> handlers
      ) {
    this.repository = repository;
    this.storageProvider = storageProvider;
    this.environment = environment;
    this.applicationCommons = applicationCommons;
    this.transactionManager = transactionManager;
    this.handlers = handlers;
  }

  @Override
  public IG5Type getG5Type() {
    return BinaryTypes.OBJECT_STORE_TYPE;
  }

  @Override
  public BinaryObject loadBinaryObject(BlobId id, boolean constraints) {
    // An unknown id gives null here, which is turned into a BinaryObjectException rather than
    // returned.
    ImmutableBlob blob = repository.findBlob(id);
    if (blob == null) {
      throw new BinaryObjectException(IMessageList.Messages.blob_object_load_error_occurred());
    }
    return new BinaryObject(blob, constraints);
  }

  @Override
  public void collectGarbage(boolean fullScan, @Nullable Integer batchSize) {
    G5InterruptedException.throwOnThreadInterrupted();

    LOG.info("GC started");

    Stopwatch stopwatch = Stopwatch.createStarted();
    // First phase: the repository session processes blob references with the handler set, using
    // the default batch size when none is given.
    repository.createSession(transactionManager, handlers.get()).collectGarbage(fullScan,
        batchSize == null ? DEFAULT_GC_BATCH_SIZE : batchSize);
    stopwatch.stop();
    if (LOG.isInfoEnabled()) {
      LOG.info("GC blob references processed: {}",
          DateTimeUtils.getDurationLiteral(
              Duration.ofNanos(stopwatch.elapsed(TimeUnit.NANOSECONDS)), LangAlias.English));
    }

    // Second phase: gather blob ids encoded in multipart upload directory names under the temp
    // storage directory.
    Set<BlobId> blobIds = new HashSet<>();
    stopwatch.reset().start();
    File tmpDir = new File(storageProvider.getTempStorageDirectoryPath());
    // listFiles returns null when the path is missing or not a directory, and then this phase
    // finds nothing.
    File[] tmpFiles = tmpDir.listFiles();
    if (tmpFiles != null) {
      for (File file : tmpFiles) {
        G5InterruptedException.throwOnThreadInterrupted();
        // multipart upload directories are named "m_" followed by the hex form of the blob id
        if (file.isDirectory() && file.getName().startsWith("m_")
            && file.getName().length() == 64 + "m_".length()) {
          // A matching name is 66 characters: "m_" plus 64 hex characters, which decode to a
          // 32-byte id. Upper-casing is needed because Guava's base16 decoder only accepts
          // upper-case digits. A 66-character name that is not hex makes decode throw, and that
          // ends the run.
          blobIds.add(BlobId.fromBytes(ByteString.wrap(BaseEncoding.base16()
              .decode(file.getName().substring("m_".length()).toUpperCase()))));
        }
      }
    }

    if (!blobIds.isEmpty()) {
      // Only the blobs in the set are read. A directory is kept when its blob's record still names
      // the upload-part storage.
      try (BlobRepository.BlobReadSession readSession = repository.new BlobReadSession()) {
        for (BlobInfo blobInfo : readSession.readBlobInfos(blobIds)) {
          // Such a blob is still an open multipart upload. Ids with no record, or with any other
          // storage, stay in the set and their directories are deleted.
          if (UploadPart.STORAGE_ID.equals(blobInfo.storageId())) {
            blobIds.remove(blobInfo.id());
          }
        }
      }

      for (BlobId blobId : blobIds) {
        G5InterruptedException.throwOnThreadInterrupted();
        // The directory name is rebuilt from the id's hex form rather than taken from the listed
        // File.
        BinaryObjectStore.deleteMultipartDirectory(new File(tmpDir,
            "m_" + blobId.getBytes().toHexString()));
      }
    }

    stopwatch.stop();
    if (LOG.isInfoEnabled()) {
      LOG.info("GC multipart uploads processed: {}",
          DateTimeUtils.getDurationLiteral(
              Duration.ofNanos(stopwatch.elapsed(TimeUnit.NANOSECONDS)), LangAlias.English));
    }

    // Third phase: page through every content reference and delete content that no signature maps
    // to.
    DeleteStatistics totalTime = new DeleteStatistics();
    DeleteStatistics batchTime = new DeleteStatistics();
    Set<ContentStorageId> broken = new HashSet<>();
    ContentLocator lastLocator = null;
    while (true) {
      G5InterruptedException.throwOnThreadInterrupted();
      // Keyset paging: each page starts after the last locator of the previous page, and an empty
      // page ends the loop.
      List<ContentLocator> locatorList = repository.listContentRefs(GC_PAGE_SIZE, lastLocator);
      if (locatorList.isEmpty()) {
        break;
      }

      // Only locators with a signature can be looked up. Those without one are always deletion
      // candidates unless they belong to the upload-part storage.
      List<StoredBlobKey> keys = StreamSupport.stream(locatorList)
          .filter(locator -> locator.getSignature() != null)
          .map(ContentLocator::toKey)
          .collect(Collectors.toList());

      // The locks cover the lookup, the storage deletes and the reference removal for the whole
      // page, so the signature mapping read here stays as checked until the references are gone.
      try (LockHandle signaturesLock = repository.lockSignatures(keys)) {
        HashMap<StoredBlobKey, ContentId> signatures = repository.findContentIds(keys);
        Map<ContentStorageId, Set<ContentId>> deleted = new HashMap<>();
        Map<ContentStorageId, Set<ContentId>> undeleted = new HashMap<>();
        for (ContentLocator locator : locatorList) {
          G5InterruptedException.throwOnThreadInterrupted();
          ContentStorageId storageId = locator.getStorageId();
          // Locators in a storage that failed earlier in this run are skipped entirely, so their
          // references stay for a later run.
          if (broken.contains(storageId)) {
            continue;
          }

          // Upload-part content is never sent for storage deletion. For example, a locator with
          // signature S that findContentIds maps goes to undeleted, while one with no signature,
          // or an unmapped one, goes to deleted.
          if (!storageId.equals(UploadPart.STORAGE_ID)) {
            if (locator.getSignature() == null || !signatures.containsKey(locator.toKey())) {
              Set<ContentId> contentIds = deleted.computeIfAbsent(storageId, t -> new HashSet<>());
              contentIds.add(locator.getContentId());
              continue;
            }
          }

          Set<ContentId> contentIds = undeleted.computeIfAbsent(storageId, t -> new HashSet<>());
          contentIds.add(locator.getContentId());
        }

        for (Map.Entry<ContentStorageId, Set<ContentId>> deletedEntry : deleted.entrySet()) {
          IContentStorage contentStorage = storageProvider.getStorage(deletedEntry.getKey());
          try {
            stopwatch.reset().start();
            // Ids present as keys in the returned map keep their references. Every other id sent
            // is added to undeleted below.
            Map result = contentStorage.delete(deletedEntry.getValue());
            stopwatch.stop();
            // Count and time cover every id sent, including any that the result map reports back.
            batchTime.count += deletedEntry.getValue().size();
            batchTime.deleteNanos += stopwatch.elapsed(TimeUnit.NANOSECONDS);
            undeleted.computeIfAbsent(deletedEntry.getKey(), t -> new HashSet<>())
                .addAll(StreamSupport.stream(deletedEntry.getValue())
                    .filter(id -> !result.containsKey(id))
                    .collect(Collectors.toList()));
          } catch (Exception e) {
            // Interruption is rethrown before logging, so it stops the whole run.
            G5InterruptedException.throwOnInterrupted(e);
            environment.logException(e, LOG);
            // A storage is marked broken only when it reports itself unavailable. Otherwise the
            // error is logged and later pages try that storage again. The failed ids are not added
            // to undeleted, so their references remain.
            if (!contentStorage.isAvailable()) {
              broken.add(contentStorage.getId());
            }
          }
        }

        G5InterruptedException.throwOnThreadInterrupted();
        // undeleted now holds upload-part refs, refs whose signature still maps, and content that
        // the storage deleted. All of these references are removed from the repository.
        for (Map.Entry<ContentStorageId, Set<ContentId>> undeletedEntry : undeleted.entrySet()) {
          repository.deleteContentRefs(undeletedEntry.getKey(), undeletedEntry.getValue());
        }
      }

      // Every ten minutes the batch is folded into the totals and logged, and logProgress restarts
      // the batch counters and timer.
      if (batchTime.stopIfElapsed(10, TimeUnit.MINUTES)) {
        totalTime.add(batchTime);
        batchTime.logProgress("GC object deleted");
      }

      lastLocator = locatorList.get(locatorList.size() - 1);
    }

    totalTime.add(batchTime);
    // Logs the final batch only if earlier batches were logged. For example, batches of 500 and
    // then a tail of 30 give a total of 530, which is more than 30, so the tail is logged. If no
    // batch was logged earlier, the total equals the batch and the duplicate line is skipped.
    if (totalTime.count > batchTime.count) {
      batchTime.logProgress("GC object deleted");
    }
    totalTime.logProgress("GC object delete complete");
  }

  @Override
  public void reorganize() {
    LOG.info("Reorganize started");

    Set<ContentStorageId> broken = new HashSet<>();
    // Paging cursor: the id of the last blob of the previous page, null for the first page.
    BlobId blobId = null;
    ReorganizeStatistics totalTime = new ReorganizeStatistics();
    ReorganizeStatistics batchTime = new ReorganizeStatistics();

    boolean interrupted = false;
    // Interruption is recorded rather than thrown at once. Started copies are still awaited and
    // their locks closed, statistics are logged, and G5InterruptedException is thrown at the end.
    while (!interrupted) {
      G5InterruptedException.throwOnThreadInterrupted();

      List<ImmutableBlob> blobs = repository.listBlobs(REORGANIZE_PAGE_SIZE, blobId);
      // One clock reading per page is passed to getValidStorageId for every blob on that page.
      Instant now = applicationCommons.getClock().instant();

      // The count includes blobs that are later skipped, so speed reflects blobs examined, not
      // blobs copied.
      batchTime.count += blobs.size();

      List<CopyTask> copyTasks = new LinkedList<>();
      for (ImmutableBlob blob : blobs) {
        if (Thread.currentThread().isInterrupted()) {
          interrupted = true;
          break;
        }

        if (blob.isSignatureMissing()) {
          continue;
        }

        LockHandle signatureLock = null;
        try {
          ContentStorageId srcStorageId = blob.storageId();
          // The provider decides where the blob belongs now. When that is its current storage,
          // nothing moves.
          ContentStorageId dstStorageId  = storageProvider.getValidStorageId(srcStorageId, blob.contentLength(),
              blob.contentType(), blob.uploadedFromClient(), blob.uploadTime(), now, blob.properties());
          if (srcStorageId.equals(dstStorageId)) {
            continue;
          }

          Sha256Signature signature = blob.signatureInfo();
          if (signature == null) {
            continue;
          }

          // The lock is closed on each skip path and on failure. Otherwise it passes to the CopyTask
          // and is released only after its copy is awaited.
          signatureLock = repository.lockSignature(signature, dstStorageId);
          ContentId contentId = repository.findContentId(signature, dstStorageId);
          // Content with the same signature already exists in the destination, so no copy is made.
          // The blob is passed to deleteBlobMapping with that existing content id.
          if (contentId != null) {
            repository.deleteBlobMapping(blob.id(), dstStorageId, contentId);
            signatureLock.close();
            continue;
          }

          // Either storage failed earlier in this run, so the blob is left where it is.
          if (broken.contains(srcStorageId) || broken.contains(dstStorageId)) {
            signatureLock.close();
            continue;
          }

          IContentStorage src = storageProvider.getStorage(srcStorageId);
          IContentStorage dst = storageProvider.getStorage(dstStorageId);
          ContentId dstContentId = ContentId.createNew();

          // The new reference is recorded before the copy starts, so a failed copy can be cleaned
          // up through deleteContentRef.
          repository.insertContentRef(dstContentId, dstStorageId, signature);
          Future<Duration> future = src.copyAsync(blob.contentId(), dst, dstContentId, blob.contentType(),
              blob.contentLength(), null);
          // The task owns the signature lock from here on.
          copyTasks.add(new CopyTask(blob, dst, dstContentId, future, signatureLock));
        } catch (G5InterruptedException e) {
          interrupted = true;
          if (signatureLock != null) {
            signatureLock.close();
          }
          break;
        } catch (Exception e) {
          if (signatureLock != null) {
            signatureLock.close();
          }
          environment.logException(e, LOG);
        }
      }

      for (CopyTask task : copyTasks) {
        // Copies are awaited in the order they started. The try-with-resources releases each
        // task's lock whether the copy succeeded or failed.
        try (LockHandle ignored = task.lock) {
          Duration duration = task.copyResult.get();
          batchTime.copyTimeNanos += duration.toNanos();
          batchTime.copiedBytes += task.blob.contentLength();
          ++batchTime.copied;

          // Both repository calls use the new content id and are committed only after both
          // succeed.
          try (Transaction transaction = transactionManager.beginTransaction()) {
            repository.deleteBlobMapping(task.blob.id(), task.target.getId(), task.contentId);
            repository.deleteContentRef(task.target.getId(), task.contentId);
            transaction.commit();
          }
        } catch (Exception e) {
          Exception exception = e;
          // future.get wraps copy failures in ExecutionException, so the cause is unwrapped for
          // the checks and logging below.
          if (exception instanceof ExecutionException && e.getCause() instanceof Exception) {
            exception = (Exception) e.getCause();
          }

          try {
            // When the target is reachable, any partly written content and its reference are
            // removed. Otherwise the target is marked broken so later blobs skip it. Cleanup
            // errors are attached to the main exception as suppressed.
            if (task.target.isAvailable()) {
              if (task.target.tryGetContentLength(task.contentId) != null) {
                task.target.delete(task.contentId);
              }
              repository.deleteContentRef(task.target.getId(), task.contentId);
            } else {
              broken.add(task.target.getId());
            }
          } catch (Exception suppressed) {
            exception.addSuppressed(suppressed);
          }

          // Interruption ends the run without logging. Other copy errors are logged and the
          // remaining tasks are processed.
          if (exception instanceof InterruptedException || exception instanceof G5InterruptedException) {
            interrupted = true;
          } else {
            environment.logException(exception, LOG);
          }
        }
      }

      if (batchTime.stopIfElapsed(10, TimeUnit.MINUTES)) {
        totalTime.add(batchTime);
        batchTime.logProgress("Reorganized");
      }

      if (blobs.size() < REORGANIZE_PAGE_SIZE) {
        break;
      }

      blobId = blobs.get(blobs.size() - 1).id();
    }

    totalTime.add(batchTime);
    if (totalTime.count > batchTime.count) {
      batchTime.logProgress("Reorganized");
    }
    totalTime.logProgress("Reorganize complete");

    // Thrown only after all started copies are awaited and the final statistics are logged.
    if (interrupted) {
      throw new G5InterruptedException();
    }
  }

  @Nullable
  @Override
  public IBlob findBlob(BlobId blobId) {
    return repository.findBlob(blobId);
  }

  @Override
  public IBlobReadSession openReadSession() {
    return repository.new BlobReadSession();
  }

  @Override
  public List<IBlob> listBlobs(int limit, BlobId start) {
    // Copies the repository's list into a List<IBlob>, which widens the element type.
    return Lists.copyOf(repository.listBlobs(limit, start));
  }

  @Override
  public boolean isStorageReferenced(ContentStorageId storageId) {
    return repository.isStorageReferenced(storageId);
  }

  @Override
  public List<ContentStorageSizeInfo> getStorageSizes() {
    return repository.getStorageSizes();
  }

  @Override
  public void migrateLegacyBlobs() {
    importLegacyBlobs(LEGACY_PAGE_SIZE);
  }

  /**
   * Returns the number of legacy blobs inserted, or 0 when the provider has no legacy partition.
   * Each page starts after the last id of the previous one, and a page shorter than limit ends the
   * loop. For example, with limit 10000, pages of 10000, 10000 and 3 give 20003 after three calls.
   * An exact multiple costs one extra empty call.
   */
  public int importLegacyBlobs(int limit) {
    ILegacyObjectStorePartition partition = storageProvider.getLegacyObjectStorePartition(false);
    if (partition == null) {
      return 0;
    }

    int count = 0;
    BlobId after = null;
    while (true) {
      List<ILegacyBlob> legacyBlobList = partition.getLegacyBlobs(limit, after);
      if (!legacyBlobList.isEmpty()) {
        repository.insertLegacyBlobs(legacyBlobList);
        count += legacyBlobList.size();
      }
      if (legacyBlobList.size() < limit) {
        break;
      }
      after = legacyBlobList.get(legacyBlobList.size() - 1).id();
    }

    return count;
  }

  @Override
  public IBinaryDataExporter createExporter(ApplicationVersion version) {
    return StorageBinaryDataExporter.create(repository, storageProvider, version, LOG);
  }

  @Override
  public IBinaryDataImporter createImporter(ApplicationVersion version) {
    return BlobDataImporter.create(repository, storageProvider, version, LOG);
  }

  @Override
  public boolean isBlobReferenced(BlobId id) {
    // Answered by the first handler that is a CoreBlobReferenceProvider.
    ensureCoreStorage();
    return coreStorage.isReferenced(id);
  }

  private void ensureCoreStorage() {
    if (coreStorage == null) {
      // The no-argument orElseThrow throws NoSuchElementException when no handler matches. Nothing
      // is cached in that case, so the next call searches again.
      coreStorage = StreamSupport.stream(handlers.get())
          .filter((handler) -> handler instanceof CoreBlobReferenceProvider)
          .map((handler) -> (CoreBlobReferenceProvider) handler)
          .findFirst()
          .orElseThrow();
    }
  }

  /**
   * Progress counters for reorganize. The batch instance is logged and reset each period, while
   * the total instance accumulates batches through add. Since add does not merge stopwatches, the
   * total's timer runs from its creation and so measures the whole run.
   */
  private static final class ReorganizeStatistics {
    public Stopwatch stopwatch = Stopwatch.createStarted();
    public int count = 0;
    public int copied = 0;
    public long copyTimeNanos = 0;
    public long copiedBytes = 0;

    public void add(ReorganizeStatistics that) {
      this.count += that.count;
      this.copied += that.copied;
      this.copyTimeNanos += that.copyTimeNanos;
      this.copiedBytes += that.copiedBytes;
    }

    /**
     * Stopping the timer here freezes the elapsed time that logProgress reports next.
     */
    public boolean stopIfElapsed(long time, TimeUnit units) {
      if (stopwatch.elapsed(units) >= time) {
        stopwatch.stop();
        return true;
      }

      return false;
    }

    public void logProgress(String action) {
      // An empty period logs nothing and only restarts the timer.
      if (count == 0) {
        stopwatch.reset().start();
        return;
      }

      if (LOG.isInfoEnabled()) {
        long nanos = stopwatch.elapsed(TimeUnit.NANOSECONDS);
        // Objects per second to three decimals. For example, 2000 blobs over 4,000,000,000 ns
        // gives 500.000.
        BigDecimal speed = nanos == 0 ? BigDecimal.ZERO
            : new BigDecimal(count).multiply(BigDecimal.valueOf(1_000_000_000L))
            .divide(BigDecimal.valueOf(nanos), 3, RoundingMode.HALF_UP);
        BigDecimal copySpeed = copyTimeNanos == 0 ? BigDecimal.ZERO
            : new BigDecimal(copied).multiply(BigDecimal.valueOf(1_000_000_000L))
            .divide(BigDecimal.valueOf(copyTimeNanos), 3, RoundingMode.HALF_UP);
        // Dividing with only a rounding mode keeps the dividend's scale of 0, so the result is
        // whole bytes per second. For example, 10,000,000 bytes over 2,000,000,000 ns gives
        // 5000000.
        BigDecimal avgCopy = copyTimeNanos == 0 ? BigDecimal.ZERO
            : BigDecimal.valueOf(copiedBytes).multiply(BigDecimal.valueOf(1_000_000_000L))
            .divide(BigDecimal.valueOf(copyTimeNanos), RoundingMode.HALF_UP);
        LOG.info("{} - count: {}, speed: {} object/s, copied: {}, copy speed {} object/s, size: {} B, avg copy speed: {} B/s, overall copy time: {}, total time: {}",
            action, count, speed, copied, copySpeed, copiedBytes, avgCopy,
            DateTimeUtils.getDurationLiteral(Duration.ofNanos(copyTimeNanos), LangAlias.English),
            DateTimeUtils.getDurationLiteral(Duration.ofNanos(nanos), LangAlias.English));
      }

      // Counters and timer restart after every log, so each batch line covers only its own period.
      count = 0;
      copied = 0;
      copyTimeNanos = 0;
      copiedBytes = 0;
      stopwatch.reset().start();
    }
  }

  /**
   * Progress counters for the content-deletion phase of collectGarbage, used like
   * ReorganizeStatistics with batch and total instances.
   */
  private static final class DeleteStatistics {
    public Stopwatch stopwatch = Stopwatch.createStarted();
    public int count = 0;
    public long deleteNanos = 0;

    public void add(DeleteStatistics that) {
      this.count += that.count;
      this.deleteNanos += that.deleteNanos;
    }

    public boolean stopIfElapsed(long time, TimeUnit units) {
      if (stopwatch.elapsed(units) >= time) {
        stopwatch.stop();
        return true;
      }

      return false;
    }

    public void logProgress(String action) {
      if (count == 0) {
        stopwatch.reset().start();
        return;
      }

      if (LOG.isInfoEnabled()) {
        long nanos = stopwatch.elapsed(TimeUnit.NANOSECONDS);
        BigDecimal speed = nanos == 0 ? BigDecimal.ZERO
            : new BigDecimal(count).multiply(BigDecimal.valueOf(1_000_000_000L))
            .divide(BigDecimal.valueOf(nanos), 3, RoundingMode.HALF_UP);
        // Uses only the time spent inside storage delete calls, so it is at least as high as the
        // overall speed when deleteNanos is not 0.
        BigDecimal deleteSpeed = deleteNanos == 0 ? BigDecimal.ZERO
            : new BigDecimal(count).multiply(BigDecimal.valueOf(1_000_000_000L))
            .divide(BigDecimal.valueOf(deleteNanos), 3, RoundingMode.HALF_UP);
        LOG.info("{} - count: {}, speed: {} object/s, delete speed: {} object/s, delete time {}, total time: {}",
            action, count, speed, deleteSpeed,
            DateTimeUtils.getDurationLiteral(Duration.ofNanos(deleteNanos), LangAlias.English),
            DateTimeUtils.getDurationLiteral(Duration.ofNanos(nanos), LangAlias.English));
      }

      count = 0;
      deleteNanos = 0;
      stopwatch.reset().start();
    }
  }

  /**
   * Everything needed to await one asynchronous copy: the source blob, the target storage, the new
   * content id, the future giving the copy's duration, and the signature lock the task owns until
   * it is awaited.
   */
  private static final class CopyTask {
    public final ImmutableBlob blob;
    public final IContentStorage target;
    public final ContentId contentId;
    public final Future<Duration> copyResult;
    public final LockHandle lock;

    private CopyTask(ImmutableBlob blob, IContentStorage target, ContentId contentId, Future<Duration> copyResult,
                     LockHandle lock) {
      this.blob = blob;
      this.target = target;
      this.contentId = contentId;
      this.copyResult = copyResult;
      this.lock = lock;
    }
  }
}
