// Stand-in for the platform's lock handle: closing it releases what it holds.
package com.e1c.g5rt.appengine.core.lock.runtime;

public interface LockHandle extends AutoCloseable {
	@Override
	void close();
}
