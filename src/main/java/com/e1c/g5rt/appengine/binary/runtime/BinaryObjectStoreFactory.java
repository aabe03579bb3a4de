/*
 * Dagger factory that builds BinaryObjectStore from a BlobRepository, an IContentStorageProvider
 * and a TransactionManager. The constructor only keeps the three providers. They are resolved
 * inside get(), in constructor order, and passed positionally to newInstance, which calls the
 * BinaryObjectStore constructor with the same order. Changing that constructor's parameter order
 * therefore means changing newInstance too. create is the static entry point that wraps three
 * providers in a new factory without resolving any of them.
 */
package com.e1c.g5rt.appengine.binary.runtime;

import com.e1c.g5rt.appengine.binary.runtime.internal.BlobRepository;
import com.e1c.g5rt.appengine.core.runtime.api.transaction.TransactionManager;
import com.e1c.g5rt.blobstorage.api.IContentStorageProvider;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;

import javax.inject.Provider;

@DaggerGenerated
public final class BinaryObjectStoreFactory implements Factory<BinaryObjectStore> {
  private final Provider<BlobRepository> repositoryProvider;

  private final Provider<IContentStorageProvider> storageProvider;

  private final Provider<TransactionManager> transactionManagerProvider;

  public BinaryObjectStoreFactory(
      Provider<BlobRepository> repositoryProvider,
      Provider<IContentStorageProvider> storageProvider,
      Provider<TransactionManager> transactionManagerProvider) {
    this.repositoryProvider = repositoryProvider;
    this.storageProvider = storageProvider;
    this.transactionManagerProvider = transactionManagerProvider;
  }

  @Override
  public BinaryObjectStore get() {
    // Every call resolves all three providers and builds a fresh store. Sharing depends on the
    // providers' scopes, not on this factory.
    return newInstance(repositoryProvider.get(), storageProvider.get(), transactionManagerProvider.get());
  }

  public static BinaryObjectStoreFactory create(Provider<BlobRepository> repositoryProvider,
      Provider<IContentStorageProvider> storageProvider,
      Provider<TransactionManager> transactionManagerProvider) {
    return new BinaryObjectStoreFactory(repositoryProvider, storageProvider, transactionManagerProvider);
  }

  public static BinaryObjectStore newInstance(BlobRepository repository,
      IContentStorageProvider storageProvider, TransactionManager transactionManager) {
    // Argument order must match the BinaryObjectStore constructor exactly.
    return new BinaryObjectStore(repository, storageProvider, transactionManager);
  }
}
