// Stand-in for the storage API's kinds of import problems an error handler may accept.
package com.e1c.g5rt.blobstorage.api;

public enum ObjectImportError {
	CONTENT_SIGNATURE_MISMATCH,
	CONTENT_NOT_FOUND,
	METADATA_MISMATCH
}
