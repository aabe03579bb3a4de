/*
 * Dagger factory that builds BinaryEngine instances. Each get() asks the provider for a
 * BinaryObjectStore and wraps it through newInstance, so every call yields a new engine. Whether
 * engines share a store depends only on the provider's scope.
 */
package com.e1c.g5rt.appengine.binary.runtime;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;

import javax.inject.Provider;

@DaggerGenerated
public final class BinaryEngineFactory implements Factory<BinaryEngine> {
  private final Provider<BinaryObjectStore> binaryObjectStoreProvider;

  public BinaryEngineFactory(Provider<BinaryObjectStore> binaryObjectStoreProvider) {
    this.binaryObjectStoreProvider = binaryObjectStoreProvider;
  }

  @Override
  public BinaryEngine get() {
    return newInstance(binaryObjectStoreProvider.get());
  }

  public static BinaryEngineFactory create(Provider<BinaryObjectStore> binaryObjectStoreProvider) {
    return new BinaryEngineFactory(binaryObjectStoreProvider);
  }

  public static BinaryEngine newInstance(BinaryObjectStore binaryObjectStore) {
    return new BinaryEngine(binaryObjectStore);
  }
}
