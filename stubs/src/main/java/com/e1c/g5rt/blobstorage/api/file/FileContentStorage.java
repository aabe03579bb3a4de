// Stand-in for a content storage of the platform: content blocks kept as files in one folder.
package com.e1c.g5rt.blobstorage.api.file;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.blobstorage.api.BlobContentLoadException;
import com.e1c.g5rt.blobstorage.api.ContentId;
import com.e1c.g5rt.blobstorage.api.ContentStorageId;
import com.e1c.g5rt.blobstorage.api.IContentFile;
import com.e1c.g5rt.blobstorage.api.IContentStorage;
import com.e1c.g5rt.blobstorage.api.InsufficientBlobContentException;
import com.e1c.g5rt.utils.common.io.IOUtils;
import com.e1c.g5rt.utils.common.io.UncheckedIOException;
import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;

import org.threeten.bp.Duration;

/**
 * Available while its folder exists. A block is written to a temporary file first and appears
 * under its name only when complete.
 */
public final class FileContentStorage implements IContentStorage {
	private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool(task -> {
		Thread thread = new Thread(task, "file-content-storage");
		thread.setDaemon(true);
		return thread;
	});

	private final ContentStorageId id;
	private final Path folder;

	FileContentStorage(ContentStorageId id, Path folder) {
		this.id = id;
		this.folder = folder;
	}

	public Path getFolder() {
		return folder;
	}

	@Override
	public ContentStorageId getId() {
		return id;
	}

	@Override
	public boolean isAvailable() {
		return Files.isDirectory(folder);
	}

	@Nullable
	@Override
	public Long tryGetContentLength(ContentId contentId) {
		Path file = file(contentId);
		return Files.isRegularFile(file) ? file.toFile().length() : null;
	}

	@Override
	public void upload(InputStream data, ContentId contentId, String contentType, long contentLength) {
		Path temp = newTempFile();
		try {
			long copied;
			try (OutputStream output = Files.newOutputStream(temp)) {
				copied = IOUtils.copy(data, output, contentLength);
			}
			if (copied < contentLength)
				throw new InsufficientBlobContentException(contentLength, copied);
			Files.move(temp, file(contentId), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} finally {
			temp.toFile().delete();
		}
	}

	@Override
	public void upload(File file, ContentId contentId, String contentType) {
		try (InputStream data = Files.newInputStream(file.toPath())) {
			upload(data, contentId, contentType, file.length());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public Future<?> uploadAsync(InputStream data, ContentId contentId, String contentType, long contentLength,
			@Nullable Consumer<Throwable> callback) {
		return BACKGROUND.submit(() -> {
			try {
				upload(data, contentId, contentType, contentLength);
			} catch (RuntimeException e) {
				report(callback, e);
				throw e;
			}
			report(callback, null);
			return null;
		});
	}

	@Override
	public Future<Duration> copyAsync(ContentId contentId, IContentStorage target, ContentId targetContentId,
			String contentType, long contentLength, @Nullable Consumer<Throwable> callback) {
		return BACKGROUND.submit(() -> {
			long start = System.nanoTime();
			try (InputStream input = openInputStream(contentId)) {
				target.upload(input, targetContentId, contentType, contentLength);
			} catch (RuntimeException e) {
				report(callback, e);
				throw e;
			}
			report(callback, null);
			return Duration.ofNanos(System.nanoTime() - start);
		});
	}

	@Override
	public IContentFile downloadAsync(ContentId contentId, Path targetFolder) {
		Future<Path> download = BACKGROUND.submit(() -> {
			Path target = Files.createTempFile(targetFolder, contentId.toString(), ".blk");
			Files.copy(existingFile(contentId), target, StandardCopyOption.REPLACE_EXISTING);
			return target;
		});
		return () -> {
			try {
				return download.get();
			} catch (ExecutionException e) {
				throw new BlobContentLoadException(e.getCause());
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new BlobContentLoadException(e);
			}
		};
	}

	@Override
	public InputStream openInputStream(ContentId contentId) {
		try {
			return Files.newInputStream(existingFile(contentId));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public InputStream openInputStreamRange(ContentId contentId, long startPos, long endPos) {
		if (startPos < 0 || endPos < startPos)
			throw new IllegalArgumentException("Invalid range " + startPos + ".." + endPos);
		InputStream input = openInputStream(contentId);
		try {
			ByteStreams.skipFully(input, startPos);
		} catch (IOException e) {
			try {
				input.close();
			} catch (IOException suppressed) {
				e.addSuppressed(suppressed);
			}
			throw new UncheckedIOException(e);
		}
		return ByteStreams.limit(input, endPos - startPos + 1);
	}

	/**
	 * The file's URI; a parameter becomes its query.
	 */
	@Override
	public String getUrl(ContentId contentId, @Nullable String param) {
		String url = existingFile(contentId).toUri().toString();
		return param == null ? url : url + "?" + param;
	}

	@Override
	public void delete(ContentId contentId) {
		checkAvailable();
		try {
			Files.deleteIfExists(file(contentId));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public Map<ContentId, Exception> delete(Set<ContentId> contentIds) {
		checkAvailable();
		Map<ContentId, Exception> failed = new HashMap<>();
		for (ContentId contentId : contentIds) {
			try {
				Files.deleteIfExists(file(contentId));
			} catch (IOException e) {
				failed.put(contentId, e);
			}
		}
		return failed;
	}

	@Override
	public String toString() {
		return "file storage " + id + " (" + folder + ")";
	}

	private Path file(ContentId contentId) {
		return folder.resolve(contentId.getBlockFileName());
	}

	Path existingFile(ContentId contentId) {
		Path file = file(contentId);
		if (!Files.isRegularFile(file)) {
			checkAvailable();
			throw new UncheckedIOException(new NoSuchFileException(file.toString(), null,
					"content " + contentId + " not found in " + this));
		}
		return file;
	}

	private Path newTempFile() {
		checkAvailable();
		try {
			return Files.createTempFile(folder, "upload", ".tmp");
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private void checkAvailable() {
		if (!isAvailable())
			throw new IllegalStateException("Storage not available: " + this);
	}

	private static void report(@Nullable Consumer<Throwable> callback, @Nullable Throwable error) {
		if (callback != null)
			callback.accept(error);
	}
}
