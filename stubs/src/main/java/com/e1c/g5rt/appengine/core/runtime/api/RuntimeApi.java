// Stand-in for the platform's runtime API: identifies the runtime instance that owns locks.
package com.e1c.g5rt.appengine.core.runtime.api;

public final class RuntimeApi {
	private final String ownerKey;

	public RuntimeApi(String ownerKey) {
		this.ownerKey = ownerKey;
	}

	/**
	 * Locks taken under this key belong to this runtime, whichever of its threads takes them.
	 */
	public String getOwnerKey() {
		return ownerKey;
	}
}
