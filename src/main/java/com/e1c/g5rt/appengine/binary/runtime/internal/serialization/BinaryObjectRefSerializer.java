/*
 * Turns a binary object reference into one JSON string and back. On write, the blob id bytes and
 * the public flag go with a fixed principal through the reference codec, and the codec's bytes are
 * written as Base64 text. On read, the same steps run in reverse. The generic serialize and
 * deserialize entry points only cast and delegate to writeRef and readRef, so both directions
 * share the codec and principal given at construction.
 */
package com.e1c.g5rt.appengine.binary.runtime.internal.serialization;

import com.e1c.g5rt.appengine.core.binary.G5BinaryObjectRef;
import com.e1c.g5rt.appengine.core.runtime.api.BinaryObjectRefCodec;
import com.e1c.g5rt.appengine.core.variant.shared.identity.IPrincipal;
import com.e1c.g5rt.blobstorage.api.BlobId;
import com.e1c.g5rt.bytes.ByteString;
import com.e1c.g5rt.serialization.IDeserializer;
import com.e1c.g5rt.serialization.ISerializationSupport;
import com.e1c.g5rt.serialization.ISerializer;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;

import java.io.IOException;

public final class BinaryObjectRefSerializer implements ISerializationSupport<G5BinaryObjectRef> {

  /**
   * Every encode and every decode done by this instance passes this same principal to the codec.
   */
  private final BinaryObjectRefCodec refCodec;
  private final IPrincipal principal;

  public BinaryObjectRefSerializer(BinaryObjectRefCodec refCodec, IPrincipal principal) {
    this.refCodec = refCodec;
    this.principal = principal;
  }

  public void writeRef(
      G5BinaryObjectRef objectRef, JsonGenerator generator,
      ISerializer.SerializationServices services
  ) throws IOException {
    String refValue = refCodec.encode(
        principal,
        objectRef.id().getBytes(), objectRef.isPublic()
    )
        .toBase64String();

    generator.writeString(refValue);
  }

  public G5BinaryObjectRef readRef(
      JsonParser parser,
      IDeserializer.DeserializationServices services
  ) throws IOException {
    // Reverses writeRef: the JSON string is Base64-decoded into bytes, then the codec recovers the
    // blob id bytes and the public flag from them.
    ByteString source = ByteString.copyFromBase64String(parser.getValueAsString());
    BinaryObjectRefCodec.RefData refData = refCodec.decode(principal, source);
    ByteString blobIdBytes = refData.blobIdBytes();
    return new G5BinaryObjectRef(BlobId.fromBytes(blobIdBytes), refData.isPublic());
  }

  @Override
  public void serialize(
      Object obj, JsonGenerator generator,
      ISerializer.SerializationServices services
  ) throws IOException {
    // A value that is not a G5BinaryObjectRef fails here with a ClassCastException before anything
    // is written.
    writeRef((G5BinaryObjectRef) obj, generator, services);
  }

  @Override
  public Object deserialize(
      JsonParser parser,
      IDeserializer.DeserializationServices services
  ) throws IOException {
    return readRef(parser, services);
  }

}
