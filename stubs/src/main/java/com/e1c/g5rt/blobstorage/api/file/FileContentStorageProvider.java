// Stand-in for the platform's content storage provider: file storages under one root folder.
package com.e1c.g5rt.blobstorage.api.file;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.blobstorage.api.BlobProperties;
import com.e1c.g5rt.blobstorage.api.ContentStorageId;
import com.e1c.g5rt.blobstorage.api.IContentStorage;
import com.e1c.g5rt.blobstorage.api.IContentStorageProvider;
import com.e1c.g5rt.blobstorage.api.legacy.ILegacyObjectStorePartition;
import com.e1c.g5rt.utils.common.io.UncheckedIOException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.threeten.bp.Instant;

/**
 * Each storage is a folder named by its id. New content goes to the default storage. A storage
 * stays active, so content in it stays where it is, until another storage is made the default;
 * the legacy partition's storage is never active.
 */
public final class FileContentStorageProvider implements IContentStorageProvider {
	private final Path root;
	private final Path tempFolder;
	private final Map<ContentStorageId, FileContentStorage> storages = new LinkedHashMap<>();
	private final Set<ContentStorageId> active = new HashSet<>();
	private ContentStorageId defaultId;
	private FileLegacyPartition legacyPartition;

	public FileContentStorageProvider(Path root) {
		this.root = root;
		this.tempFolder = createFolder(root.resolve("temp"));
		defaultId = addStorage().getId();
	}

	/**
	 * Adds an active storage in a new folder.
	 */
	public synchronized FileContentStorage addStorage() {
		FileContentStorage storage = newStorage(UUID.randomUUID().toString());
		active.add(storage.getId());
		return storage;
	}

	/**
	 * New content goes to the given storage from now on, and the previous default is no longer
	 * active.
	 */
	public synchronized void setDefaultStorage(ContentStorageId storageId) {
		if (!storages.containsKey(storageId))
			throw new IllegalArgumentException("Unknown storage " + storageId);
		active.remove(defaultId);
		active.add(storageId);
		defaultId = storageId;
	}

	public synchronized FileContentStorage getDefaultStorage() {
		return storages.get(defaultId);
	}

	@Override
	public synchronized ContentStorageId getStorageId(long contentLength, String contentType,
			boolean uploadedFromClient, Instant uploadTime, Instant now, @Nullable BlobProperties properties) {
		return defaultId;
	}

	@Override
	public synchronized ContentStorageId getValidStorageId(ContentStorageId currentStorageId, long contentLength,
			String contentType, boolean uploadedFromClient, Instant uploadTime, Instant now,
			@Nullable BlobProperties properties) {
		return active.contains(currentStorageId) ? currentStorageId : defaultId;
	}

	@Nullable
	@Override
	public synchronized IContentStorage getStorage(ContentStorageId storageId) {
		return storages.get(storageId);
	}

	@Override
	public String getTempStorageDirectoryPath() {
		return tempFolder.toString();
	}

	@Nullable
	@Override
	public synchronized ILegacyObjectStorePartition getLegacyObjectStorePartition(boolean create) {
		if (legacyPartition == null && create)
			legacyPartition = new FileLegacyPartition(newStorage("legacy"), getTempStorageDirectoryPath());
		return legacyPartition;
	}

	private FileContentStorage newStorage(String folderName) {
		ContentStorageId id = ContentStorageId.fromUUID(UUID.randomUUID());
		FileContentStorage storage = new FileContentStorage(id, createFolder(root.resolve(folderName)));
		storages.put(id, storage);
		return storage;
	}

	private static Path createFolder(Path folder) {
		try {
			return Files.createDirectories(folder);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
