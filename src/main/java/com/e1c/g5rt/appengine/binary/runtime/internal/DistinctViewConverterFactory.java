/*
 * Dagger factory for DistinctViewConverter: create always returns the same lazily initialized
 * factory held by InstanceHolder, and each get or provideConverter call returns a new converter
 * instance.
 */
package com.e1c.g5rt.appengine.binary.runtime.internal;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;

@DaggerGenerated
public final class DistinctViewConverterFactory implements Factory<DistinctViewConverter> {
  @Override
  public DistinctViewConverter get() {
    return provideConverter();
  }

  public static DistinctViewConverterFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static DistinctViewConverter provideConverter() {
    return new DistinctViewConverter();
  }

  private static final class InstanceHolder {
    private static final DistinctViewConverterFactory INSTANCE = new DistinctViewConverterFactory();
  }
}
