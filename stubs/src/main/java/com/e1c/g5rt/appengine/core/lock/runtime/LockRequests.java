// Stand-in for the platform's lock request helpers: the builder under its second name.
package com.e1c.g5rt.appengine.core.lock.runtime;

public final class LockRequests {
	private LockRequests() {
	}

	/**
	 * The same builder as {@link LockRequest.Builder}.
	 */
	public static final class LockRequestBuilder extends LockRequest.Builder {
	}
}
