// Stand-in for the storage API's import error handler: decides whether an import problem is tolerated.
package com.e1c.g5rt.blobstorage.api;

public interface IImportObjectErrorHandler {
	/**
	 * @return true to skip the problem and go on, false to fail the import
	 */
	boolean onError(IImportObject importObject, ObjectImportError error);
}
