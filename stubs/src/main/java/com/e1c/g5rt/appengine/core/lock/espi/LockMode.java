// Stand-in for the platform's lock modes.
package com.e1c.g5rt.appengine.core.lock.espi;

public enum LockMode {
	/**
	 * One holder at a time; the holder may take the same lock again.
	 */
	EXCLUSIVE
}
