/*
 * Dagger factory for TypedFieldFilterConverter: create hands out one lazily initialized factory
 * kept in InstanceHolder, and each get or provideConverter call constructs a new converter.
 */
package com.e1c.g5rt.appengine.binary.runtime.internal;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;

@DaggerGenerated
public final class TypedFieldFilterConverterFactory implements Factory<TypedFieldFilterConverter> {
  @Override
  public TypedFieldFilterConverter get() {
    return provideConverter();
  }

  public static TypedFieldFilterConverterFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static TypedFieldFilterConverter provideConverter() {
    return new TypedFieldFilterConverter();
  }

  private static final class InstanceHolder {
    private static final TypedFieldFilterConverterFactory INSTANCE = new TypedFieldFilterConverterFactory();
  }
}
