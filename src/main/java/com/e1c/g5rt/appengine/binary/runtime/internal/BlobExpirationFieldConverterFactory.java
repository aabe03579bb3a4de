/*
 * Supplies BlobExpirationFieldConverter instances for injection. get() and newConverter() create a
 * fresh converter on every call. getInstance returns one shared factory.
 */
package com.e1c.g5rt.appengine.binary.runtime.internal;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;

@DaggerGenerated
public final class BlobExpirationFieldConverterFactory implements Factory<BlobExpirationFieldConverter> {

	@Override
	public BlobExpirationFieldConverter get() {
		return newConverter();
	}

	public static BlobExpirationFieldConverterFactory getInstance() {
		return InstanceHolder.INSTANCE;
	}

	/**
	 * The JVM initializes this nested class only on the first getInstance call, so the shared
	 * factory is created lazily and only once.
	 */
	private static final class InstanceHolder {
		private static final BlobExpirationFieldConverterFactory INSTANCE = new BlobExpirationFieldConverterFactory();
	}

	public static BlobExpirationFieldConverter newConverter() {
		return new BlobExpirationFieldConverter();
	}
}
