// Stand-in for the platform's application format versions at which stored data changed shape.
package com.e1c.g5rt.appengine.core.variant.shared.application;

public final class ApplicationFormat {
	/**
	 * First format whose binary data lives in the blob tables; older applications keep it in the
	 * legacy object store.
	 */
	public static final ApplicationVersion VERSION_02_00_000 = ApplicationVersion.of(2, 0, 0);
	/**
	 * First format whose blob rows keep an expiration time instead of a timestamp.
	 */
	public static final ApplicationVersion VERSION_02_00_052 = ApplicationVersion.of(2, 0, 52);

	private ApplicationFormat() {
	}
}
