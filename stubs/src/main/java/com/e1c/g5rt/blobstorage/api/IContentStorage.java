// Stand-in for the storage API's content storage: keeps content blocks by content id.
package com.e1c.g5rt.blobstorage.api;

import com.e1c.annotations.Nullable;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.function.Consumer;

import org.threeten.bp.Duration;

public interface IContentStorage {
	ContentStorageId getId();

	boolean isAvailable();

	/**
	 * Null when the storage holds no such content.
	 */
	@Nullable
	Long tryGetContentLength(ContentId contentId);

	/**
	 * Reads exactly contentLength bytes from the stream; bytes beyond it stay unread.
	 *
	 * @throws InsufficientBlobContentException when the stream ends first; nothing is kept then
	 */
	void upload(InputStream data, ContentId contentId, String contentType, long contentLength);

	void upload(File file, ContentId contentId, String contentType);

	/**
	 * Runs {@link #upload(InputStream, ContentId, String, long)} in the background. The callback
	 * gets the failure, or null on success, before the future completes.
	 */
	Future<?> uploadAsync(InputStream data, ContentId contentId, String contentType, long contentLength,
			@Nullable Consumer<Throwable> callback);

	/**
	 * Copies content into another storage in the background; the future gives the time it took.
	 */
	Future<Duration> copyAsync(ContentId contentId, IContentStorage target, ContentId targetContentId,
			String contentType, long contentLength, @Nullable Consumer<Throwable> callback);

	/**
	 * Copies content into a new file of the folder in the background.
	 */
	IContentFile downloadAsync(ContentId contentId, Path folder);

	InputStream openInputStream(ContentId contentId);

	/**
	 * Bytes from startPos to endPos, both included.
	 */
	InputStream openInputStreamRange(ContentId contentId, long startPos, long endPos);

	@Nullable
	String getUrl(ContentId contentId, @Nullable String param);

	/**
	 * Deleting content that is not there does nothing.
	 */
	void delete(ContentId contentId);

	/**
	 * Returns the ids that could not be deleted, with the failure of each.
	 */
	Map<ContentId, Exception> delete(Set<ContentId> contentIds);
}
