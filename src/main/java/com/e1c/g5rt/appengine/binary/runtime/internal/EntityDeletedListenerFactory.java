/*
 * Supplies EntityDeletedListener instances to Dagger, passing in a BlobLinkRepository taken from
 * the stored provider. get() asks the provider on each call and hands the result to newInstance,
 * which calls the listener's constructor. create only stores the provider.
 */
package com.e1c.g5rt.appengine.binary.runtime.internal;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;

import javax.inject.Provider;

@DaggerGenerated
public final class EntityDeletedListenerFactory implements Factory<EntityDeletedListener> {
  private final Provider<BlobLinkRepository> repositoryProvider;

  public EntityDeletedListenerFactory(Provider<BlobLinkRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public EntityDeletedListener get() {
    return newInstance(repositoryProvider.get());
  }

  public static EntityDeletedListenerFactory create(
      Provider<BlobLinkRepository> repositoryProvider) {
    return new EntityDeletedListenerFactory(repositoryProvider);
  }

  public static EntityDeletedListener newInstance(BlobLinkRepository repository) {
    return new EntityDeletedListener(repository);
  }
}
