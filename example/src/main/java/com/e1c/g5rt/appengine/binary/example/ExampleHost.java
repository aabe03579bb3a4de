/*
 * Builds the binary module's object graph by hand and keeps the pieces for callers. It creates one
 * in-memory database, with transaction and lock managers, an event bus and an entity runtime over
 * it, and creates the module's tables first. These objects are wrapped as providers and passed to
 * the module's factories. Wrapping a factory in DoubleCheck.provider makes it return a single
 * instance, so shared dependencies such as the blob repository, the link repository and the
 * reference collector are built once. The constructor then takes the bound objects out, builds a
 * DataMigrator, subscribes the entity listeners and registers the after-apply handler. main stores
 * a text blob, reads it back, collects garbage and inspects the store.
 */
package com.e1c.g5rt.appengine.binary.example;

import com.e1c.g5.datalayer.misc.ShortName;
import com.e1c.g5.runtime.core.binary.espi.EmptyBinaryValue;
import com.e1c.g5.treesql.execution.InMemoryTreeSqlExecutor;
import com.e1c.g5rt.appengine.binary.common.BinaryCommonConstants;
import com.e1c.g5rt.appengine.binary.runtime.BinaryEngine;
import com.e1c.g5rt.appengine.binary.runtime.BinaryEngineFactory;
import com.e1c.g5rt.appengine.binary.runtime.BinaryObjectStore;
import com.e1c.g5rt.appengine.binary.runtime.BinaryObjectStoreFactory;
import com.e1c.g5rt.appengine.binary.runtime.BinaryService;
import com.e1c.g5rt.appengine.binary.runtime.BinaryServiceFactory;
import com.e1c.g5rt.appengine.binary.runtime.BlobIndex;
import com.e1c.g5rt.appengine.binary.runtime.G5ObjectStoreInspector;
import com.e1c.g5rt.appengine.binary.runtime.G5ObjectStoreInspectorFactory;
import com.e1c.g5rt.appengine.binary.runtime.component.ContentStorageModule;
import com.e1c.g5rt.appengine.binary.runtime.component.ContentStorageProviderFactory;
import com.e1c.g5rt.appengine.binary.runtime.internal.BinaryPropertyListener;
import com.e1c.g5rt.appengine.binary.runtime.internal.BinaryReferenceCollector;
import com.e1c.g5rt.appengine.binary.runtime.internal.BinaryReferenceCollectorFactory;
import com.e1c.g5rt.appengine.binary.runtime.internal.BlobCleanupFactory;
import com.e1c.g5rt.appengine.binary.runtime.internal.BlobExpirationFieldConverterFactory;
import com.e1c.g5rt.appengine.binary.runtime.internal.BlobGenerationFieldConverterFactory;
import com.e1c.g5rt.appengine.binary.runtime.internal.BlobLinkRepository;
import com.e1c.g5rt.appengine.binary.runtime.internal.BlobLinkRepositoryFactory;
import com.e1c.g5rt.appengine.binary.runtime.internal.BlobRepository;
import com.e1c.g5rt.appengine.binary.runtime.internal.DistinctViewConverterFactory;
import com.e1c.g5rt.appengine.binary.runtime.internal.EntityAfterApplyHandler;
import com.e1c.g5rt.appengine.binary.runtime.internal.EntityAfterApplyHandlerFactory;
import com.e1c.g5rt.appengine.binary.runtime.internal.EntityDeletedListener;
import com.e1c.g5rt.appengine.binary.runtime.internal.EntityDeletedListenerFactory;
import com.e1c.g5rt.appengine.binary.runtime.internal.TempTableBlobStoreFactory;
import com.e1c.g5rt.appengine.binary.runtime.internal.TypedFieldFilterConverterFactory;
import com.e1c.g5rt.appengine.binary.runtime.internal.serialization.SerializationSupportRegistrar;
import com.e1c.g5rt.appengine.binary.runtime.internal.serialization.SerializationSupportRegistrarFactory;
import com.e1c.g5rt.appengine.core.binary.BinaryApplicationChecks;
import com.e1c.g5rt.appengine.core.binary.BinaryHandler;
import com.e1c.g5rt.appengine.core.binary.BinaryProvider;
import com.e1c.g5rt.appengine.core.binary.CoreBlobReferenceProvider;
import com.e1c.g5rt.appengine.core.commons.ApplicationCommons;
import com.e1c.g5rt.appengine.core.entity.runtime.EntityRuntime;
import com.e1c.g5rt.appengine.core.entity.runtime.events.EntityChangedEvent;
import com.e1c.g5rt.appengine.core.entity.runtime.events.EntityDeletedEvent;
import com.e1c.g5rt.appengine.core.eventbus.EventBus;
import com.e1c.g5rt.appengine.core.eventbus.EventListener;
import com.e1c.g5rt.appengine.core.lock.runtime.LockManager;
import com.e1c.g5rt.appengine.core.mdd.common.struct.storable.StorableDescriptor;
import com.e1c.g5rt.appengine.core.prjapplier.ProjectApplier;
import com.e1c.g5rt.appengine.core.prjapplier.api.spi.IAfterApplyHandler;
import com.e1c.g5rt.appengine.core.runtime.api.BinaryObjectRefCodec;
import com.e1c.g5rt.appengine.core.runtime.api.RuntimeApi;
import com.e1c.g5rt.appengine.core.runtime.api.RuntimeContext;
import com.e1c.g5rt.appengine.core.runtime.api.RuntimeEnvironment;
import com.e1c.g5rt.appengine.core.runtime.api.transaction.TransactionManager;
import com.e1c.g5rt.appengine.core.runtime.spi.SerializationSupport;
import com.e1c.g5rt.blobstorage.api.IBlob;
import com.e1c.g5rt.blobstorage.api.IObjectStoreInspector;
import com.e1c.g5rt.blobstorage.api.file.FileContentStorageProvider;
import com.e1c.g5rt.datalayer.migration.DataMigrator;
import com.e1c.g5rt.datalayer.migration.comparison.converters.IFieldConverter;
import com.e1c.g5rt.datalayer.migration.comparison.converters.IFilterG5Converter;
import com.e1c.g5rt.datalayer.migration.comparison.converters.IViewConverter;
import com.e1c.g5rt.serialization.G5TypesSerializationSupportProvider;
import com.e1c.g5rt.appengine.core.variant.shared.identity.IPrincipal;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.inject.Provider;

import dagger.internal.DoubleCheck;
import dagger.internal.InstanceFactory;

import org.threeten.bp.Clock;
import org.threeten.bp.Duration;

/**
 * Does the runtime server's part for this module: builds its graph from the checked-in factories
 * with the bindings of RuntimeBindingsModule and ConverterBindingsModule, over the platform's
 * stand-ins, and registers what the bindings contribute.
 */
public final class ExampleHost {

	/**
	 * The one database behind everything: the transaction manager, entity runtime, factories and
	 * migrator all take this same executor.
	 */
	private final InMemoryTreeSqlExecutor database = new InMemoryTreeSqlExecutor();
	private final TransactionManager transactionManager = new TransactionManager(database);
	private final LockManager lockManager = new LockManager();
	private final ApplicationCommons commons = new ApplicationCommons(Clock.systemUTC());
	private final EventBus eventBus = new EventBus();
	/**
	 * Takes the same eventBus that the constructor's last steps subscribe the change and delete
	 * listeners to.
	 */
	private final EntityRuntime entityRuntime = new EntityRuntime(database, transactionManager, eventBus);
	private final ProjectApplier projectApplier = new ProjectApplier(entityRuntime);
	private final StorableDescriptor storableDescriptor = new StorableDescriptor();
	private final CoreBlobReferenceProvider coreReferences = new CoreBlobReferenceProvider();
	/**
	 * Two one-hour durations, passed to the temp-table blob store factory as its retention value.
	 */
	private final EmptyBinaryValue retentionPolicy = new EmptyBinaryValue(Duration.ofHours(1), Duration.ofHours(1));
	private final FileContentStorageProvider storageProvider;
	/**
	 * Not final: the runtimeContext lambda reads this field on each call, so setPrincipal still
	 * changes what that context reports after construction.
	 */
	private IPrincipal principal = () -> "host";

	private final BinaryObjectStore objectStore;
	private final BinaryService binaryService;
	private final BinaryApplicationChecks binaryChecks;
	private final BinaryProvider binaryProvider;
	private final BlobIndex blobIndex;
	private final IObjectStoreInspector objectStoreInspector;
	private final Set<SerializationSupport> serializationSupports;
	private final DataMigrator dataMigrator;

	/**
	 * folder becomes the root of the file content storage, and the default storage lives under it.
	 */
	public ExampleHost(Path folder) {
		storageProvider = new FileContentStorageProvider(folder);
		// Creates every table in BinaryCommonConstants.TABLES, with its field names as columns,
		// before any component is built and queried below.
		for (BinaryCommonConstants.Table table : BinaryCommonConstants.TABLES) {
			List<ShortName> columns = new ArrayList<>();
			table.getFields().forEach(field -> columns.add(field.getName()));
			database.createTable(table.getTableName(), columns);
		}

		// InstanceFactory providers hand back the object already built, so the factories share the
		// host's fields instead of making their own.
		Provider<InMemoryTreeSqlExecutor> executor = InstanceFactory.create(database);
		Provider<TransactionManager> transactions = InstanceFactory.create(transactionManager);
		Provider<LockManager> locks = InstanceFactory.create(lockManager);
		Provider<ApplicationCommons> commonsProvider = InstanceFactory.create(commons);
		Provider<EntityRuntime> entities = InstanceFactory.create(entityRuntime);
		Provider<StorableDescriptor> storables = InstanceFactory.create(storableDescriptor);
		// coreReferences is the only binary handler the service gets; a blob it holds counts as
		// referenced, which the queries test relies on during garbage collection.
		Provider<Set<BinaryHandler>> handlers = InstanceFactory.create(Collections.singleton(coreReferences));
		ContentStorageProviderFactory storages =
				ContentStorageProviderFactory.create(new ContentStorageModule(storageProvider));

		// Memoized so that the store, the service and the inspector all use one repository;
		// without DoubleCheck each get would call the factory again and build a separate
		// repository. Both executor parameters get the same database.
		Provider<BlobRepository> repository = DoubleCheck.provider(TempTableBlobStoreFactory.create(
				executor::get, executor::get,
				InstanceFactory.create(retentionPolicy),
				storages, commonsProvider, locks));
		Provider<BinaryObjectStore> store = DoubleCheck.provider(
				BinaryObjectStoreFactory.create(repository, storages, transactions));
		Provider<BinaryEngine> engine = DoubleCheck.provider(BinaryEngineFactory.create(store));
		Provider<BinaryService> service = DoubleCheck.provider(BinaryServiceFactory.create(repository, storages,
				transactions, commonsProvider, InstanceFactory.create(new RuntimeEnvironment()), handlers));
		// The link repository serves as the BlobIndex and is shared by the cleanup listener, the
		// delete listener and the after-apply handler.
		Provider<BlobLinkRepository> links = DoubleCheck.provider(BlobLinkRepositoryFactory.create(
				InstanceFactory.create(new RuntimeApi("host")), executor::get, locks, transactions));
		Provider<BinaryPropertyListener> propertyListener =
				DoubleCheck.provider(BlobCleanupFactory.create(links, storables));
		Provider<EntityDeletedListener> deletedListener =
				DoubleCheck.provider(EntityDeletedListenerFactory.create(links));
		// One collector is shared by the after-apply handler and the inspector.
		Provider<BinaryReferenceCollector> collector = DoubleCheck.provider(
				BinaryReferenceCollectorFactory.create(entities::get, executor::get, storables));
		Provider<EntityAfterApplyHandler> afterApplyHandler = DoubleCheck.provider(
				EntityAfterApplyHandlerFactory.create(entities::get, links, entities::get, transactions, collector));
		Provider<G5ObjectStoreInspector> inspector = DoubleCheck.provider(G5ObjectStoreInspectorFactory.create(
				repository, entities::get, entities::get, collector, executor::get, executor::get));
		// The lambda captures this, so principal is looked up at each call rather than copied
		// here.
		RuntimeContext runtimeContext = () -> principal;
		Provider<SerializationSupportRegistrar> registrar = DoubleCheck.provider(SerializationSupportRegistrarFactory
				.create(InstanceFactory.create(new BinaryObjectRefCodec()), InstanceFactory.create(runtimeContext)));

		// RuntimeBindingsModule
		objectStore = store.get();
		// service is memoized, so this and the next line give the same object under two
		// interfaces; ExampleHostTest asserts that they are the same instance.
		binaryService = service.get();
		binaryChecks = service.get();
		binaryProvider = engine.get();
		// The link repository is exposed under its BlobIndex type.
		blobIndex = links.get();
		objectStoreInspector = inspector.get();
		EventListener<EntityChangedEvent> changedListener = propertyListener.get();
		EventListener<EntityDeletedEvent> deleteListener = deletedListener.get();
		IAfterApplyHandler applyHandler = afterApplyHandler.get();
		serializationSupports = Collections.singleton(registrar.get());

		// ConverterBindingsModule
		Set<IFieldConverter> fieldConverters = Set.of(BlobExpirationFieldConverterFactory.getInstance().get(),
				BlobGenerationFieldConverterFactory.create().get());
		// Each converter set is built from fresh factory output and handed to a DataMigrator that
		// works over the same database.
		Set<IViewConverter> viewConverters = Set.of(DistinctViewConverterFactory.create().get());
		Set<IFilterG5Converter> filterConverters = Set.of(TypedFieldFilterConverterFactory.create().get());
		dataMigrator = new DataMigrator(database, fieldConverters, viewConverters, filterConverters);

		// Subscriptions and the handler registration come last, after every object has been built,
		// so entity writes, deletes and applies made through this host reach the binary listeners.
		eventBus.subscribe(EntityChangedEvent.class, changedListener);
		eventBus.subscribe(EntityDeletedEvent.class, deleteListener);
		projectApplier.addHandler(applyHandler);
	}

	public InMemoryTreeSqlExecutor getDatabase() {
		return database;
	}

	public TransactionManager getTransactionManager() {
		return transactionManager;
	}

	public ApplicationCommons getCommons() {
		return commons;
	}

	public FileContentStorageProvider getStorageProvider() {
		return storageProvider;
	}

	public EntityRuntime getEntityRuntime() {
		return entityRuntime;
	}

	public ProjectApplier getProjectApplier() {
		return projectApplier;
	}

	public StorableDescriptor getStorableDescriptor() {
		return storableDescriptor;
	}

	public CoreBlobReferenceProvider getCoreReferences() {
		return coreReferences;
	}

	public EmptyBinaryValue getRetentionPolicy() {
		return retentionPolicy;
	}

	/**
	 * Takes effect for later calls through the runtime context, because the lambda built in the
	 * constructor reads the field each time.
	 */
	public void setPrincipal(IPrincipal principal) {
		this.principal = principal;
	}

	public BinaryObjectStore getObjectStore() {
		return objectStore;
	}

	public BinaryService getBinaryService() {
		return binaryService;
	}

	public BinaryApplicationChecks getBinaryChecks() {
		return binaryChecks;
	}

	public BinaryProvider getBinaryProvider() {
		return binaryProvider;
	}

	public BlobIndex getBlobIndex() {
		return blobIndex;
	}

	public IObjectStoreInspector getObjectStoreInspector() {
		return objectStoreInspector;
	}

	public Set<SerializationSupport> getSerializationSupports() {
		return serializationSupports;
	}

	/** Registers the bound serialization supports, for the current principal, with a new provider. */
	public G5TypesSerializationSupportProvider buildSerialization() {
		G5TypesSerializationSupportProvider.Builder builder = G5TypesSerializationSupportProvider.builder();
		// Each bound support adds its types to the builder; every call builds a new provider.
		serializationSupports.forEach(support -> support.registerTypes(builder));
		return builder.build();
	}

	public DataMigrator getDataMigrator() {
		return dataMigrator;
	}

	/**
	 * Uses a new temporary folder on each run, so the storage starts empty.
	 */
	public static void main(String[] args) throws Exception {
		Path folder = Files.createTempDirectory("binary-example");
		ExampleHost host = new ExampleHost(folder);
		BinaryObjectStore store = host.getObjectStore();

		IBlob blob = store.createFromText("Hello, blobs", "text/plain", false).getBlob();
		System.out.println("stored: " + blob.id() + ", " + blob.contentLength() + " bytes, " + blob.contentType());
		// The range end is inclusive: for the 12-byte "Hello, blobs" it reads bytes 0 to 11, that
		// is all of it.
		try (InputStream content = store.load(blob.id()).readContentRange(0, blob.contentLength() - 1)) {
			System.out.println("read back: " + new String(content.readAllBytes(), StandardCharsets.UTF_8));
		}

		// The blob is linked to no entity and not held through coreReferences, so ExampleHostTest
		// expects this collection to remove it and the lookup to print "gone".
		host.getBinaryService().collectGarbage(true, null);
		IBlob found = host.getBinaryService().findBlob(blob.id());
		System.out.println("after garbage collection: " + (found == null ? "gone" : "kept"));

		// check returns whether the inspection found the store consistent; the scenario expects
		// true.
		boolean consistent = host.getObjectStoreInspector().check(true, null);
		System.out.println("inspection: " + (consistent ? "consistent" : "problems reported"));
	}
}
