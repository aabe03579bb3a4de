/*
 * Writes BlobProperties as a compact JSON object. The code field is always written. Every other
 * field is written only when its value passes the check in front of it, so properties that keep
 * the common values produce short output.
 */
package com.e1c.g5rt.appengine.binary.runtime.internal.serialization;

import com.e1c.g5rt.blobstorage.api.BlobProperties;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;

public class BlobPropertiesSerializer extends StdSerializer<BlobProperties> {

  public BlobPropertiesSerializer() {
    super(BlobProperties.class);
  }

  @Override
  public void serialize(BlobProperties props, JsonGenerator jgen, SerializerProvider provider) throws IOException {
    jgen.writeStartObject();
    jgen.writeStringField("code", props.getCode());
    if (props.isTemporary()) {
      jgen.writeBooleanField("temporary", props.isTemporary());
    }
    if (props.isPersonalData()) {
      jgen.writeBooleanField("personalData", props.isPersonalData());
    }
    // This check is inverted compared with the other flags: frequentAccess is written only when it
    // is false, so true is the value left out of the output.
    if (!props.hasFrequentAccess()) {
      jgen.writeBooleanField("frequentAccess", props.hasFrequentAccess());
    }
    if (props.getFrequentAccessDuration() != null) {
      // The duration is stored as whole seconds through getSeconds, so any fraction of a second is
      // dropped; the deserializer rebuilds it with Duration.ofSeconds.
      jgen.writeNumberField("frequentAccessDuration", props.getFrequentAccessDuration().getSeconds());
    }
    // Enum constants are written by name, and the deserializer passes that name to valueOf, so
    // renaming a constant makes data already written unreadable.
    if (props.getConfidentiality() != BlobProperties.DEFAULT_CONFIDENTIALITY) {
      jgen.writeStringField("confidentiality", props.getConfidentiality().name());
    }
    if (props.getStorageReliability() != BlobProperties.DEFAULT_STORAGE_RELIABILITY) {
      jgen.writeStringField("storageReliability", props.getStorageReliability().name());
    }
    jgen.writeEndObject();
  }

}
