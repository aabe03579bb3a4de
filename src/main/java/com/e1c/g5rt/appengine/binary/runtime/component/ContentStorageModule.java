/*
 * Supplies a storage provider that is fixed when the module is built, and exposes it under
 * CommonsQualifier.
 */
package com.e1c.g5rt.appengine.binary.runtime.component;

import com.e1c.g5rt.appengine.core.commons.di.CommonsQualifier;
import com.e1c.g5rt.blobstorage.api.IContentStorageProvider;
import com.e1c.g5rt.utils.common.G5Preconditions;

import dagger.Module;
import dagger.Provides;

@Module
public final class ContentStorageModule {
    private final IContentStorageProvider storageProvider;

    public ContentStorageModule(IContentStorageProvider storageProvider) {
        // A null provider is rejected here at construction, so provideContentStorage can never
        // return null afterwards.
        this.storageProvider = G5Preconditions.checkArgumentNotNull(storageProvider);
    }

    /**
     * Returns the same instance on every call, so every consumer of the qualified key shares one
     * storage provider.
     */
    @Provides
    @CommonsQualifier
    public IContentStorageProvider provideContentStorage() {
        return storageProvider;
    }
}
