// Stand-in for the storage API's content file: content fetched into a local file.
package com.e1c.g5rt.blobstorage.api;

import java.nio.file.Path;

public interface IContentFile {
	/**
	 * Waits until the file is complete.
	 *
	 * @throws BlobContentLoadException when fetching the content failed
	 */
	Path getPath();
}
