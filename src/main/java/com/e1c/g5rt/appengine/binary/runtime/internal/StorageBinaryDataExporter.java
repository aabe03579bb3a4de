/*
 * Chooses and implements how blob contents are exported for a given application version. create
 * returns one of three exporters. For legacy storage it returns the legacy object store partition
 * cast to an exporter, or an empty exporter when there is none. For versions below 02.00.052 it
 * returns a LegacyBinaryDataExporter, and otherwise a StorageBinaryDataExporter. Both non-legacy
 * exporters list export objects from the blob repository and download content into a temp
 * directory that lives from construction until close deletes it.
 */
package com.e1c.g5rt.appengine.binary.runtime.internal;

import com.e1c.g5rt.appengine.core.binary.BinaryApplicationChecks;
import com.e1c.g5rt.appengine.core.variant.shared.application.ApplicationFormat;
import com.e1c.g5rt.appengine.core.variant.shared.application.ApplicationVersion;
import com.e1c.g5rt.blobstorage.api.BlobId;
import com.e1c.g5rt.blobstorage.api.IBinaryDataExporter;
import com.e1c.g5rt.blobstorage.api.IContentFile;
import com.e1c.g5rt.blobstorage.api.IContentStorageProvider;
import com.e1c.g5rt.blobstorage.api.IExportObject;
import com.e1c.g5rt.blobstorage.api.legacy.ILegacyObjectStorePartition;
import com.e1c.g5rt.utils.common.io.FileUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;

public class StorageBinaryDataExporter implements IBinaryDataExporter {
	/**
	 * Returned when legacy storage has no partition: it lists no objects, returns null content,
	 * and close does nothing.
	 */
	private static final IBinaryDataExporter EMPTY_EXPORTER = new IBinaryDataExporter() {
		@Override
		public List<IExportObject> export(int exportObjectsCount, BlobId startBlobId) {
			return Collections.emptyList();
		}

		@Override
		public IContentFile getContent(IExportObject obj) {
			return null;
		}

		@Override
		public void close() {
		}
	};

	/**
	 * Protected so the nested subclass can call a different listing method on the same repository.
	 */
	protected final BlobRepository delegate;
	private final IContentStorageProvider contentStorageProvider;
	private final Logger logger;
	private final Path tempDirectory;

	public static IBinaryDataExporter create(BlobRepository delegate, IContentStorageProvider contentStorageProvider,
			ApplicationVersion applicationVersion, Logger logger) {
		if (BinaryApplicationChecks.usesLegacyStorage(applicationVersion)) {
			final ILegacyObjectStorePartition legacyObjectStorePartition =
					contentStorageProvider.getLegacyObjectStorePartition(false);
			// The cast assumes the partition object also implements the exporter interface.
			return legacyObjectStorePartition != null ? (IBinaryDataExporter) legacyObjectStorePartition : EMPTY_EXPORTER;
		} else if (applicationVersion.toLong() < ApplicationFormat.VERSION_02_00_052.toLong()) {
			return new LegacyBinaryDataExporter(delegate, contentStorageProvider, logger);
		} else {
			return new StorageBinaryDataExporter(delegate, contentStorageProvider, logger);
		}
	}

	private StorageBinaryDataExporter(BlobRepository delegate, IContentStorageProvider contentStorageProvider,
			Logger logger) {
		this.delegate = delegate;
		this.contentStorageProvider = contentStorageProvider;
		this.logger = logger;
		try {
			// A uniquely named directory with prefix "export" is created inside the storage's temp
			// path. On failure the error is logged and rethrown unchecked, so create fails rather
			// than returning an exporter without a directory.
			this.tempDirectory = Files.createTempDirectory(
					Paths.get(contentStorageProvider.getTempStorageDirectoryPath()),
					"export"
			);
		} catch (IOException e) {
			logger.warn("Temp directory create failed", e);
			throw new RuntimeException(e);
		}
	}

	@Override
	public IContentFile getContent(IExportObject obj) {
		// Downloads into the shared temp directory, so returned files stay usable only until close
		// removes that directory.
		return contentStorageProvider.getStorage(obj.storageId()).downloadAsync(obj.contentId(), tempDirectory);
	}

	@Override
	public List<IExportObject> export(int exportObjectsCount, BlobId startBlobId) {
		return delegate.export(exportObjectsCount, startBlobId);
	}

	@Override
	public void close() {
		try {
			// Deletion errors are only logged, so close never throws.
			FileUtils.deleteDir(tempDirectory.toFile());
		} catch (Exception e) {
			logger.warn("Temp directory delete failed", e);
		}
	}

	/**
	 * Keeps the parent's download and cleanup behavior and changes only how export objects are
	 * listed.
	 */
	private static class LegacyBinaryDataExporter extends StorageBinaryDataExporter {
		private LegacyBinaryDataExporter(BlobRepository delegate, IContentStorageProvider contentStorageProvider,
				Logger logger) {
			super(delegate, contentStorageProvider, logger);
		}

		@Override
		public List<IExportObject> export(int exportObjectsCount, BlobId startBlobId) {
			return delegate.listExportObjectsWithTimestamp(exportObjectsCount, startBlobId);
		}
	}
}
