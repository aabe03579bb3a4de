/*
 * Builds BinaryReferenceCollector instances for dependency injection. Each get() pulls the view
 * provider, query executor and storable descriptor from their providers at that moment and passes
 * them through newInstance to the constructor, so every call returns a new collector.
 */
package com.e1c.g5rt.appengine.binary.runtime.internal;

import com.e1c.g5.datalayer.views.IViewProvider;
import com.e1c.g5.treesql.execution.ITreeSqlExecutor;
import com.e1c.g5rt.appengine.core.mdd.common.struct.storable.StorableDescriptor;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;

import javax.inject.Provider;

@DaggerGenerated
public final class BinaryReferenceCollectorFactory implements Factory<BinaryReferenceCollector> {
	private final Provider<IViewProvider> viewProviderProvider;
	private final Provider<ITreeSqlExecutor> executorProvider;
	private final Provider<StorableDescriptor> storableProvider;

	public BinaryReferenceCollectorFactory(
			Provider<IViewProvider> viewProvider,
			Provider<ITreeSqlExecutor> executor,
			Provider<StorableDescriptor> storable) {
		this.viewProviderProvider = viewProvider;
		this.executorProvider = executor;
		this.storableProvider = storable;
	}

	@Override
	public BinaryReferenceCollector get() {
		return newInstance(
				viewProviderProvider.get(),
				executorProvider.get(),
				storableProvider.get());
	}

	/**
	 * Only wraps the providers; no dependency is resolved until get() is called.
	 */
	public static BinaryReferenceCollectorFactory create(
			Provider<IViewProvider> viewProvider,
			Provider<ITreeSqlExecutor> executor,
			Provider<StorableDescriptor> storable) {
		return new BinaryReferenceCollectorFactory(viewProvider, executor, storable);
	}

	/**
	 * Lets callers that already hold resolved dependencies build a collector directly, bypassing
	 * the providers.
	 */
	public static BinaryReferenceCollector newInstance(
			IViewProvider viewProvider,
			ITreeSqlExecutor executor,
			StorableDescriptor storable) {
		return new BinaryReferenceCollector(viewProvider, executor, storable);
	}
}
