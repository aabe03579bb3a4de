/*
 * Supplies BinaryPropertyListener instances to Dagger from a BlobLinkRepository provider and a
 * StorableDescriptor provider. get() takes one value from each provider and passes both to
 * newInstance, which calls the listener's constructor directly. create only stores the two
 * providers and builds nothing until get() runs.
 */
package com.e1c.g5rt.appengine.binary.runtime.internal;

import com.e1c.g5rt.appengine.core.mdd.common.struct.storable.StorableDescriptor;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;

import javax.inject.Provider;

@DaggerGenerated
public final class BlobCleanupFactory implements Factory<BinaryPropertyListener> {
  private final Provider<BlobLinkRepository> repositoryProvider;

  private final Provider<StorableDescriptor> storableProvider;

  public BlobCleanupFactory(Provider<BlobLinkRepository> repositoryProvider,
      Provider<StorableDescriptor> storableProvider) {
    this.repositoryProvider = repositoryProvider;
    this.storableProvider = storableProvider;
  }

  @Override
  public BinaryPropertyListener get() {
    // Both providers are asked again on every call, so how the providers are scoped decides
    // whether the same listener inputs come back.
    return newInstance(repositoryProvider.get(), storableProvider.get());
  }

  public static BlobCleanupFactory create(Provider<BlobLinkRepository> repositoryProvider,
      Provider<StorableDescriptor> storableProvider) {
    return new BlobCleanupFactory(repositoryProvider, storableProvider);
  }

  public static BinaryPropertyListener newInstance(BlobLinkRepository repository,
      StorableDescriptor storable) {
    return new BinaryPropertyListener(repository, storable);
  }
}
