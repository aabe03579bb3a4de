/*
 * Dagger factory for EntityAfterApplyHandler that stores one Provider per constructor dependency
 * and resolves them only when get is called. get pulls a value from each provider and hands them
 * to instance, which calls the handler constructor directly, so every get yields a new handler.
 * create is the static entry point that wraps the constructor.
 */
package com.e1c.g5rt.appengine.binary.runtime.internal;

import com.e1c.g5rt.appengine.core.mdd.common.types.providers.MddTypesProvider;
import com.e1c.g5rt.appengine.core.rtmetadata.api.IRtMetadataProvider;
import com.e1c.g5rt.appengine.core.runtime.api.transaction.TransactionManager;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;

import javax.inject.Provider;

@DaggerGenerated
public final class EntityAfterApplyHandlerFactory implements Factory<EntityAfterApplyHandler> {
  /**
   * Providers rather than resolved values are kept, so dependencies are obtained at each get and
   * not when the factory is built.
   */
  private final Provider<IRtMetadataProvider> metadataProviderProvider;

  private final Provider<BlobLinkRepository> repositoryProvider;

  private final Provider<MddTypesProvider> typesProviderProvider;

  private final Provider<TransactionManager> transactionManagerProvider;

  private final Provider<BinaryReferenceCollector> referenceCollectorProvider;

  public EntityAfterApplyHandlerFactory(
      Provider<IRtMetadataProvider> metadataProviderProvider,
      Provider<BlobLinkRepository> repositoryProvider,
      Provider<MddTypesProvider> typesProviderProvider,
      Provider<TransactionManager> transactionManagerProvider,
      Provider<BinaryReferenceCollector> referenceCollectorProvider) {
    this.metadataProviderProvider = metadataProviderProvider;
    this.repositoryProvider = repositoryProvider;
    this.typesProviderProvider = typesProviderProvider;
    this.transactionManagerProvider = transactionManagerProvider;
    this.referenceCollectorProvider = referenceCollectorProvider;
  }

  @Override
  public EntityAfterApplyHandler get() {
    // Argument order must match the handler constructor: metadata provider, link repository, types
    // provider, transaction manager, reference collector.
    return instance(
        metadataProviderProvider.get(),
        repositoryProvider.get(),
        typesProviderProvider.get(),
        transactionManagerProvider.get(),
        referenceCollectorProvider.get());
  }

  /**
   * Unlike the no-argument converter factories, each call returns a new factory instance.
   */
  public static EntityAfterApplyHandlerFactory create(
      Provider<IRtMetadataProvider> metadataProviderProvider,
      Provider<BlobLinkRepository> repositoryProvider,
      Provider<MddTypesProvider> typesProviderProvider,
      Provider<TransactionManager> transactionManagerProvider,
      Provider<BinaryReferenceCollector> referenceCollectorProvider) {
    return new EntityAfterApplyHandlerFactory(metadataProviderProvider, repositoryProvider, typesProviderProvider, transactionManagerProvider, referenceCollectorProvider);
  }

  public static EntityAfterApplyHandler instance(IRtMetadataProvider metadataProvider,
      BlobLinkRepository repository, MddTypesProvider typesProvider,
      TransactionManager transactionManager, BinaryReferenceCollector referenceCollector) {
    return new EntityAfterApplyHandler(metadataProvider, repository, typesProvider, transactionManager, referenceCollector);
  }
}
