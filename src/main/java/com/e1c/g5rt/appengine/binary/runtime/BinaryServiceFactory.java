/*
 * Builds a BinaryService from six injected providers for the Dagger graph. Each call to get()
 * pulls the repository, storage provider, transaction manager, commons and runtime environment at
 * once, but passes the handler set as a Lazy, so that set is not built until the service first
 * asks for it. The factory holds no instance of its own, so any caching comes from the scope the
 * graph puts around it.
 */
package com.e1c.g5rt.appengine.binary.runtime;

import com.e1c.g5rt.appengine.binary.runtime.internal.BlobRepository;
import com.e1c.g5rt.appengine.core.binary.BinaryHandler;
import com.e1c.g5rt.appengine.core.commons.ApplicationCommons;
import com.e1c.g5rt.appengine.core.runtime.api.RuntimeEnvironment;
import com.e1c.g5rt.appengine.core.runtime.api.transaction.TransactionManager;
import com.e1c.g5rt.blobstorage.api.IContentStorageProvider;

import dagger.Lazy;
import dagger.internal.DaggerGenerated;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import java.util.Set;

import javax.inject.Provider;

@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class BinaryServiceFactory implements Factory<BinaryService> {
  // Provider for the BlobRepository; it is read on every get(), so an unscoped binding yields a
  // fresh repository for each service built.
  private final Provider<BlobRepository> repositoryProvider;

  private final Provider<IContentStorageProvider> storageProviderProvider;

  private final Provider<TransactionManager> transactionManagerProvider;

  private final Provider<ApplicationCommons> applicationCommonsProvider;

  private final Provider<RuntimeEnvironment> runtimeEnvironmentProvider;

  // Unlike the other five, this provider is never called directly in get(); it is only wrapped by
  // DoubleCheck.lazy.
  private final Provider<Set<BinaryHandler>> binaryHandlersProvider;

  public BinaryServiceFactory(Provider<BlobRepository> repositoryProvider,
      Provider<IContentStorageProvider> storageProviderProvider,
      Provider<TransactionManager> transactionManagerProvider,
      Provider<ApplicationCommons> applicationCommonsProvider,
      Provider<RuntimeEnvironment> runtimeEnvironmentProvider,
      Provider<Set<BinaryHandler>> binaryHandlersProvider) {
    this.repositoryProvider = repositoryProvider;
    this.storageProviderProvider = storageProviderProvider;
    this.transactionManagerProvider = transactionManagerProvider;
    this.applicationCommonsProvider = applicationCommonsProvider;
    this.runtimeEnvironmentProvider = runtimeEnvironmentProvider;
    this.binaryHandlersProvider = binaryHandlersProvider;
  }

  // Each call builds a new BinaryService. DoubleCheck.lazy creates a fresh Lazy per call that
  // resolves the handler set on its first get() and then returns that same set for later calls on
  // the same Lazy.
  @Override
  public BinaryService get() {
    return newInstance(repositoryProvider.get(), storageProviderProvider.get(), transactionManagerProvider.get(), applicationCommonsProvider.get(), runtimeEnvironmentProvider.get(), DoubleCheck.lazy(binaryHandlersProvider));
  }

  // Static entry point for generated component code; it only stores the providers and resolves
  // nothing yet.
  public static BinaryServiceFactory create(Provider<BlobRepository> repositoryProvider,
      Provider<IContentStorageProvider> storageProviderProvider,
      Provider<TransactionManager> transactionManagerProvider,
      Provider<ApplicationCommons> applicationCommonsProvider,
      Provider<RuntimeEnvironment> runtimeEnvironmentProvider,
      Provider<Set<BinaryHandler>> binaryHandlersProvider) {
    return new BinaryServiceFactory(repositoryProvider, storageProviderProvider, transactionManagerProvider, applicationCommonsProvider, runtimeEnvironmentProvider, binaryHandlersProvider);
  }

  // Builds the service from already resolved values, so callers that supply their own Lazy decide
  // when the handler set is resolved.
  public static BinaryService newInstance(BlobRepository repository,
      IContentStorageProvider storageProvider, TransactionManager transactionManager,
      ApplicationCommons applicationCommons, RuntimeEnvironment runtimeEnvironment,
      Lazy<Set<BinaryHandler>> binaryHandlers) {
    return new BinaryService(repository, storageProvider, transactionManager, applicationCommons, runtimeEnvironment, binaryHandlers);
  }
}
