/*
 * Supplies BlobLinkRepository instances to Dagger from four providers: runtime API, tree-SQL
 * executor, lock manager and transaction manager. get() takes one value from each provider and
 * passes them to newInstance, which calls the repository's package-private constructor. This
 * factory sits in the repository's own package, which lets it reach that constructor. create only
 * stores the providers.
 */
package com.e1c.g5rt.appengine.binary.runtime.internal;

import com.e1c.g5.treesql.execution.ITreeSqlExecutor;
import com.e1c.g5rt.appengine.core.lock.runtime.LockManager;
import com.e1c.g5rt.appengine.core.runtime.api.RuntimeApi;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;

import javax.inject.Provider;

@DaggerGenerated
public final class BlobLinkRepositoryFactory implements Factory<BlobLinkRepository> {
  private final Provider<RuntimeApi> runtimeApiProvider;

  private final Provider<ITreeSqlExecutor> executorProvider;

  private final Provider<LockManager> lockManagerProvider;

  /**
   * The transaction manager type is written with its full package name. Arguments reach the
   * repository constructor in the order runtime API, executor, lock manager, transaction manager,
   * which must match its parameter order.
   */
  private final Provider<com.e1c.g5rt.appengine.core.runtime.api.transaction.TransactionManager> transactionProvider;

  public BlobLinkRepositoryFactory(
      Provider<RuntimeApi> runtimeApiProvider,
      Provider<ITreeSqlExecutor> executorProvider, Provider<LockManager> lockManagerProvider,
      Provider<com.e1c.g5rt.appengine.core.runtime.api.transaction.TransactionManager> transactionProvider) {
    this.runtimeApiProvider = runtimeApiProvider;
    this.executorProvider = executorProvider;
    this.lockManagerProvider = lockManagerProvider;
    this.transactionProvider = transactionProvider;
  }

  /**
   * Every provider is asked again on each call, so whether the same repository comes back depends
   * on how the providers are scoped.
   */
  @Override
  public BlobLinkRepository get() {
    return newInstance(runtimeApiProvider.get(), executorProvider.get(), lockManagerProvider.get(), transactionProvider.get());
  }

  public static BlobLinkRepositoryFactory create(
      Provider<RuntimeApi> runtimeApiProvider,
      Provider<ITreeSqlExecutor> executorProvider, Provider<LockManager> lockManagerProvider,
      Provider<com.e1c.g5rt.appengine.core.runtime.api.transaction.TransactionManager> transactionProvider) {
    return new BlobLinkRepositoryFactory(runtimeApiProvider, executorProvider, lockManagerProvider, transactionProvider);
  }

  public static BlobLinkRepository newInstance(RuntimeApi runtimeApi,
      ITreeSqlExecutor executor, LockManager lockManager,
      com.e1c.g5rt.appengine.core.runtime.api.transaction.TransactionManager transactionManager) {
    return new BlobLinkRepository(runtimeApi, executor, lockManager, transactionManager);
  }
}
