/*
 * Dagger factory for BlobGenerationFieldConverter: the factory itself is a lazily created
 * singleton held in InstanceHolder, while every get or provideConverter call constructs a new
 * converter.
 */
package com.e1c.g5rt.appengine.binary.runtime.internal;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;

@DaggerGenerated
public final class BlobGenerationFieldConverterFactory implements Factory<BlobGenerationFieldConverter> {
  @Override
  public BlobGenerationFieldConverter get() {
    return provideConverter();
  }

  public static BlobGenerationFieldConverterFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static BlobGenerationFieldConverter provideConverter() {
    return new BlobGenerationFieldConverter();
  }

  private static final class InstanceHolder {
    private static final BlobGenerationFieldConverterFactory INSTANCE = new BlobGenerationFieldConverterFactory();
  }
}
