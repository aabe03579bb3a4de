// Stand-in for the platform's retention policy of unreferenced binary data.
package com.e1c.g5.runtime.core.binary.espi;

import org.threeten.bp.Duration;

public final class EmptyBinaryValue {
	/**
	 * Rows that keep a timestamp instead of an expiration time expire this long after it.
	 */
	public static final Duration EXPIRATION_OFFSET = BinaryEnvironment.DEFAULT_BINARY_COMMIT_TIMEOUT;

	private final Duration retentionPeriod;
	private final Duration batchRetentionPeriod;

	public EmptyBinaryValue(Duration retentionPeriod, Duration batchRetentionPeriod) {
		this.retentionPeriod = retentionPeriod;
		this.batchRetentionPeriod = batchRetentionPeriod;
	}

	/**
	 * How long a blob that nothing references is kept.
	 */
	public Duration getRetentionPeriod() {
		return retentionPeriod;
	}

	/**
	 * The same for blobs whose expiration is extended in a batch.
	 */
	public Duration getBatchRetentionPeriod() {
		return batchRetentionPeriod;
	}
}
