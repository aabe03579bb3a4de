/*
 * Dagger factory whose product is a BlobRepository, built from six provided dependencies. get
 * resolves every provider at call time and passes the values to instance, which calls the
 * BlobRepository constructor directly, so each get returns a new repository. create wraps the
 * constructor and returns a new factory on every call.
 */
package com.e1c.g5rt.appengine.binary.runtime.internal;

import com.e1c.g5.runtime.core.binary.espi.EmptyBinaryValue;
import com.e1c.g5.treesql.execution.ITreeSqlConnectionTempTablesManager;
import com.e1c.g5.treesql.execution.ITreeSqlExecutor;
import com.e1c.g5rt.appengine.core.commons.ApplicationCommons;
import com.e1c.g5rt.appengine.core.lock.runtime.LockManager;
import com.e1c.g5rt.blobstorage.api.IContentStorageProvider;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;

import javax.inject.Provider;

@DaggerGenerated
public final class TempTableBlobStoreFactory implements Factory<BlobRepository> {
  /**
   * One provider per BlobRepository constructor parameter, resolved only inside get.
   */
  private final Provider<ITreeSqlExecutor> executorProvider;

  private final Provider<ITreeSqlConnectionTempTablesManager> tempTablesManagerProvider;

  /**
   * Supplies an EmptyBinaryValue, passed as the third BlobRepository constructor argument.
   */
  private final Provider<EmptyBinaryValue> retentionPolicyProvider;

  private final Provider<IContentStorageProvider> contentStorageProvider;

  /**
   * Supplies an ApplicationCommons instance, passed as the fifth constructor argument.
   */
  private final Provider<ApplicationCommons> clockProvider;

  private final Provider<LockManager> lockManagerProvider;

  public TempTableBlobStoreFactory(
      Provider<ITreeSqlExecutor> executorProvider,
      Provider<ITreeSqlConnectionTempTablesManager> tempTablesManagerProvider,
      Provider<EmptyBinaryValue> retentionPolicyProvider,
      Provider<IContentStorageProvider> contentStorageProvider,
      Provider<ApplicationCommons> clockProvider,
      Provider<LockManager> lockManagerProvider) {
    this.executorProvider = executorProvider;
    this.tempTablesManagerProvider = tempTablesManagerProvider;
    this.retentionPolicyProvider = retentionPolicyProvider;
    this.contentStorageProvider = contentStorageProvider;
    this.clockProvider = clockProvider;
    this.lockManagerProvider = lockManagerProvider;
  }

  @Override
  public BlobRepository get() {
    // Arguments follow the BlobRepository constructor order: executor, temp tables manager,
    // retentionPolicy, content storage provider, clock, lock manager; keep them in step if that
    // constructor changes.
    return instance(
        executorProvider.get(),
        tempTablesManagerProvider.get(),
        retentionPolicyProvider.get(),
        contentStorageProvider.get(),
        clockProvider.get(),
        lockManagerProvider.get());
  }

  public static TempTableBlobStoreFactory create(
      Provider<ITreeSqlExecutor> executorProvider,
      Provider<ITreeSqlConnectionTempTablesManager> tempTablesManagerProvider,
      Provider<EmptyBinaryValue> retentionPolicyProvider,
      Provider<IContentStorageProvider> contentStorageProvider,
      Provider<ApplicationCommons> clockProvider,
      Provider<LockManager> lockManagerProvider) {
    return new TempTableBlobStoreFactory(executorProvider, tempTablesManagerProvider, retentionPolicyProvider, contentStorageProvider, clockProvider, lockManagerProvider);
  }

  public static BlobRepository instance(ITreeSqlExecutor executor,
      ITreeSqlConnectionTempTablesManager tempTablesManager, EmptyBinaryValue retentionPolicy,
      IContentStorageProvider contentStorageProvider, ApplicationCommons clock,
      LockManager lockManager) {
    // Builds the repository directly from values that are already resolved, bypassing the
    // providers.
    return new BlobRepository(executor, tempTablesManager, retentionPolicy, contentStorageProvider, clock, lockManager);
  }
}
