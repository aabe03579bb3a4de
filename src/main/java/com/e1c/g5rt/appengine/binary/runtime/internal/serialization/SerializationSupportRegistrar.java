/*
 * Registers the binary object reference serializer for the BINARY_OBJECT_REF type with the
 * serialization support builder. It wires that serializer to the injected reference codec and to
 * the principal taken from the runtime context.
 */
package com.e1c.g5rt.appengine.binary.runtime.internal.serialization;

import com.e1c.g5rt.appengine.core.binary.G5BinaryObjectRef;
import com.e1c.g5rt.appengine.core.binary.types.BinaryTypes;
import com.e1c.g5rt.appengine.core.runtime.api.BinaryObjectRefCodec;
import com.e1c.g5rt.appengine.core.runtime.api.RuntimeContext;
import com.e1c.g5rt.appengine.core.runtime.spi.SerializationSupportContributor;
import com.e1c.g5rt.serialization.G5TypesSerializationSupportProvider;

import javax.inject.Inject;

public class SerializationSupportRegistrar implements SerializationSupportContributor {

  private final BinaryObjectRefCodec refCodec;
  private final RuntimeContext principalSource;

  @Inject
  SerializationSupportRegistrar(
      BinaryObjectRefCodec refCodec, RuntimeContext principalSource) {
    this.refCodec = refCodec;
    this.principalSource = principalSource;
  }

  @Override
  public void registerTypes(G5TypesSerializationSupportProvider.Builder builder) {
    // getCurrentPrincipal is called once per registerTypes call, and the principal it returns
    // stays with this serializer for every reference it later writes or reads.
    BinaryObjectRefSerializer serializer =
        new BinaryObjectRefSerializer(refCodec, principalSource.getCurrentPrincipal());
    builder.registerSupportForType(BinaryTypes.BINARY_OBJECT_REF, G5BinaryObjectRef.class, serializer);
  }

}
