// Stand-in for the platform's blob read session under its second name.
package com.e1c.g5rt.appengine.core.binary;

public interface BlobSetSource extends IBlobReadSession {
}
