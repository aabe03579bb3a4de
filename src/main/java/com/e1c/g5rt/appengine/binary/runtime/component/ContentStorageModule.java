package com.e1c.g5rt.appengine.binary.runtime.component;

import com.e1c.g5rt.appengine.core.commons.di.CommonsQualifier;
import com.e1c.g5rt.blobstorage.api.IContentStorageProvider;
import com.e1c.g5rt.utils.common.G5Preconditions;

import dagger.Module;
import dagger.Provides;

/**
 * Supplies one storage provider, fixed when the module is built, under CommonsQualifier. A null
 * argument fails in the constructor instead of at injection.
 */
@Module
public final class ContentStorageModule {
    private final IContentStorageProvider contentStorage;

    public ContentStorageModule(IContentStorageProvider contentStorage) {
        this.contentStorage = G5Preconditions.checkArgumentNotNull(contentStorage);
    }

    @Provides
    @CommonsQualifier
    public IContentStorageProvider provideContentStorage() {
        return contentStorage;
    }
}
