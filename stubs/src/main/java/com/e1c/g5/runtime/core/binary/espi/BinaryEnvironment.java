// Stand-in for the platform's binary environment constants.
package com.e1c.g5.runtime.core.binary.espi;

import org.threeten.bp.Duration;

public final class BinaryEnvironment {
	/**
	 * How long uploaded binary data waits to be committed (referenced) before it may expire.
	 */
	public static final Duration DEFAULT_BINARY_COMMIT_TIMEOUT = Duration.ofHours(1);

	private BinaryEnvironment() {
	}
}
