package com.e1c.g5rt.appengine.binary.runtime.internal;

import com.e1c.g5rt.appengine.core.mdd.common.types.providers.MddTypesProvider;
import com.e1c.g5rt.appengine.core.rtmetadata.api.IRtMetadataProvider;
import com.e1c.g5rt.appengine.core.runtime.api.transaction.TransactionManager;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Builds EntityAfterApplyHandler from five providers, passed in the constructor's order.
 */
@DaggerGenerated
public final class EntityAfterApplyHandlerFactory implements Factory<EntityAfterApplyHandler> {
  private final Provider<IRtMetadataProvider> metadataProviderProvider;

  private final Provider<BlobLinkRepository> entityStoreProvider;

  private final Provider<MddTypesProvider> typesProviderProvider;

  private final Provider<TransactionManager> transactionManagerProvider;

  private final Provider<BinaryReferenceCollector> entityMapperProvider;

  public EntityAfterApplyHandlerFactory(
      Provider<IRtMetadataProvider> metadataProviderProvider,
      Provider<BlobLinkRepository> entityStoreProvider,
      Provider<MddTypesProvider> typesProviderProvider,
      Provider<TransactionManager> transactionManagerProvider,
      Provider<BinaryReferenceCollector> entityMapperProvider) {
    this.metadataProviderProvider = metadataProviderProvider;
    this.entityStoreProvider = entityStoreProvider;
    this.typesProviderProvider = typesProviderProvider;
    this.transactionManagerProvider = transactionManagerProvider;
    this.entityMapperProvider = entityMapperProvider;
  }

  @Override
  public EntityAfterApplyHandler get() {
    // Every call asks each provider again and builds a new handler. Whether the dependencies are
    // shared depends on the providers.
    return instance(
        metadataProviderProvider.get(),
        entityStoreProvider.get(),
        typesProviderProvider.get(),
        transactionManagerProvider.get(),
        entityMapperProvider.get());
  }

  /**
   * Only wraps the providers; nothing is resolved until get().
   */
  public static EntityAfterApplyHandlerFactory create(
      Provider<IRtMetadataProvider> metadataProviderProvider,
      Provider<BlobLinkRepository> entityStoreProvider,
      Provider<MddTypesProvider> typesProviderProvider,
      Provider<TransactionManager> transactionManagerProvider,
      Provider<BinaryReferenceCollector> entityMapperProvider) {
    return new EntityAfterApplyHandlerFactory(metadataProviderProvider, entityStoreProvider, typesProviderProvider, transactionManagerProvider, entityMapperProvider);
  }

  /**
   * Builds a handler from ready dependencies without going through providers.
   */
  public static EntityAfterApplyHandler instance(IRtMetadataProvider metadataProvider,
      BlobLinkRepository entityStore, MddTypesProvider typesProvider,
      TransactionManager transactionManager, BinaryReferenceCollector entityMapper) {
    return new EntityAfterApplyHandler(metadataProvider, entityStore, typesProvider, transactionManager, entityMapper);
  }
}
