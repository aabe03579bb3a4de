/*
 * Builds G5ObjectStoreInspector instances for the Dagger graph from six providers: blob
 * repository, runtime metadata, MDD types, the binary reference collector, the TreeSQL executor
 * and the connection temp-table manager. Unlike BinaryServiceFactory, get() resolves every
 * dependency eagerly and defers none through a Lazy. It stores no built instance, so each get()
 * yields a new inspector unless the graph scopes the binding.
 */
package com.e1c.g5rt.appengine.binary.runtime;

import com.e1c.g5.treesql.execution.ITreeSqlConnectionTempTablesManager;
import com.e1c.g5.treesql.execution.ITreeSqlExecutor;
import com.e1c.g5rt.appengine.binary.runtime.internal.BinaryReferenceCollector;
import com.e1c.g5rt.appengine.binary.runtime.internal.BlobRepository;
import com.e1c.g5rt.appengine.core.mdd.common.types.providers.MddTypesProvider;
import com.e1c.g5rt.appengine.core.rtmetadata.api.IRtMetadataProvider;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;

import javax.inject.Provider;

@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class G5ObjectStoreInspectorFactory implements Factory<G5ObjectStoreInspector> {
  // Supplies the BlobRepository that newInstance receives as blobRecordStore; the field name and
  // the type differ, but they are the same dependency.
  private final Provider<BlobRepository> blobRecordStoreProvider;

  private final Provider<IRtMetadataProvider> metadataProvider;

  private final Provider<MddTypesProvider> mddTypesProvider;

  private final Provider<BinaryReferenceCollector> referenceCollectorProvider;

  private final Provider<ITreeSqlExecutor> treeSqlExecutorProvider;

  // Supplies the temp-table manager for TreeSQL connections; it is resolved alongside the executor
  // on every get().
  private final Provider<ITreeSqlConnectionTempTablesManager> tempTablesProvider;

  public G5ObjectStoreInspectorFactory(Provider<BlobRepository> blobRecordStoreProvider,
      Provider<IRtMetadataProvider> metadataProvider,
      Provider<MddTypesProvider> mddTypesProvider,
      Provider<BinaryReferenceCollector> referenceCollectorProvider,
      Provider<ITreeSqlExecutor> treeSqlExecutorProvider,
      Provider<ITreeSqlConnectionTempTablesManager> tempTablesProvider) {
    this.blobRecordStoreProvider = blobRecordStoreProvider;
    this.metadataProvider = metadataProvider;
    this.mddTypesProvider = mddTypesProvider;
    this.referenceCollectorProvider = referenceCollectorProvider;
    this.treeSqlExecutorProvider = treeSqlExecutorProvider;
    this.tempTablesProvider = tempTablesProvider;
  }

  // Calls all six providers in argument order on each call, so a failure in any one of them stops
  // the inspector from being built.
  @Override
  public G5ObjectStoreInspector get() {
    return newInstance(blobRecordStoreProvider.get(), metadataProvider.get(), mddTypesProvider.get(), referenceCollectorProvider.get(), treeSqlExecutorProvider.get(), tempTablesProvider.get());
  }

  // Static entry point for generated component code; it resolves nothing until get() is called.
  public static G5ObjectStoreInspectorFactory create(
      Provider<BlobRepository> blobRecordStoreProvider,
      Provider<IRtMetadataProvider> metadataProvider, Provider<MddTypesProvider> mddTypesProvider,
      Provider<BinaryReferenceCollector> referenceCollectorProvider,
      Provider<ITreeSqlExecutor> treeSqlExecutorProvider,
      Provider<ITreeSqlConnectionTempTablesManager> tempTablesProvider) {
    return new G5ObjectStoreInspectorFactory(blobRecordStoreProvider, metadataProvider, mddTypesProvider, referenceCollectorProvider, treeSqlExecutorProvider, tempTablesProvider);
  }

  // Builds the inspector directly from resolved values, without going through any provider.
  public static G5ObjectStoreInspector newInstance(BlobRepository blobRecordStore,
      IRtMetadataProvider metadata, MddTypesProvider mddTypes,
      BinaryReferenceCollector referenceCollector, ITreeSqlExecutor treeSqlExecutor,
      ITreeSqlConnectionTempTablesManager tempTables) {
    return new G5ObjectStoreInspector(blobRecordStore, metadata, mddTypes, referenceCollector, treeSqlExecutor, tempTables);
  }
}
