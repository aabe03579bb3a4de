/*
 * Supplies SerializationSupportRegistrar instances for injection. On each get call it pulls a
 * codec and a runtime context from the two providers and passes them to the registrar's
 * package-private constructor, so every get builds a new registrar. The static create and
 * newInstance methods let callers build the factory or a registrar directly.
 */
package com.e1c.g5rt.appengine.binary.runtime.internal.serialization;

import com.e1c.g5rt.appengine.core.runtime.api.BinaryObjectRefCodec;
import com.e1c.g5rt.appengine.core.runtime.api.RuntimeContext;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;

import javax.inject.Provider;

@DaggerGenerated
public final class SerializationSupportRegistrarFactory implements Factory<SerializationSupportRegistrar> {
  private final Provider<BinaryObjectRefCodec> refCodecProvider;

  private final Provider<RuntimeContext> principalSourceProvider;

  public SerializationSupportRegistrarFactory(
      Provider<BinaryObjectRefCodec> refCodecProvider, Provider<RuntimeContext> principalSourceProvider) {
    this.refCodecProvider = refCodecProvider;
    this.principalSourceProvider = principalSourceProvider;
  }

  public SerializationSupportRegistrar createInstance() {
    // The providers are queried on every call, so whether registrars share one codec and one
    // context depends on how those providers are bound.
    return newInstance(refCodecProvider.get(), principalSourceProvider.get());
  }

  public static SerializationSupportRegistrarFactory create(
      Provider<BinaryObjectRefCodec> refCodecProvider, Provider<RuntimeContext> principalSourceProvider) {
    return new SerializationSupportRegistrarFactory(refCodecProvider, principalSourceProvider);
  }

  /**
   * Lets callers that already hold both dependencies build a registrar directly, with no providers
   * involved.
   */
  public static SerializationSupportRegistrar newInstance(
      BinaryObjectRefCodec refCodec, RuntimeContext principalSource) {
    return new SerializationSupportRegistrar(refCodec, principalSource);
  }

  @Override
  public SerializationSupportRegistrar get() {
    return createInstance();
  }
}
