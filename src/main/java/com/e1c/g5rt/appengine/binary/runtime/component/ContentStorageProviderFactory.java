/*
 * Generated Provider that reads the qualified content storage from a ContentStorageModule
 * instance. It does no caching and adds only the null check Dagger requires on values returned by
 * @Provides methods.
 */
package com.e1c.g5rt.appengine.binary.runtime.component;

import com.e1c.g5rt.blobstorage.api.IContentStorageProvider;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class ContentStorageProviderFactory implements Factory<IContentStorageProvider> {
  private final ContentStorageModule module;

  public ContentStorageProviderFactory(ContentStorageModule module) {
    this.module = module;
  }

  @Override
  public IContentStorageProvider get() {
    return provideContentStorage(module);
  }

  public static ContentStorageProviderFactory create(ContentStorageModule module) {
    return new ContentStorageProviderFactory(module);
  }

  // checkNotNullFromProvides throws NullPointerException when the module returns null; the
  // module's constructor already rejects null, so a properly built module passes this check.
  public static IContentStorageProvider provideContentStorage(ContentStorageModule instance) {
    return Preconditions.checkNotNullFromProvides(instance.provideContentStorage());
  }
}
