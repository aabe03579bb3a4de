// Stand-in for the storage API's legacy blob: a blob kept by the legacy object store.
package com.e1c.g5rt.blobstorage.api.legacy;

import com.e1c.g5rt.blobstorage.api.IExportObject;

public interface ILegacyBlob extends IExportObject {
}
