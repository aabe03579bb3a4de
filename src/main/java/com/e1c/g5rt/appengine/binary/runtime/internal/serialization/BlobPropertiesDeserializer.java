/*
 * Reads a blob properties JSON object field by field into a BlobProperties builder, so fields may
 * come in any order and absent ones leave the builder untouched. The duration is read as whole
 * seconds and the two enum fields by constant name, which matches what BlobPropertiesSerializer
 * writes.
 */
package com.e1c.g5rt.appengine.binary.runtime.internal.serialization;

import com.e1c.g5rt.blobstorage.api.BlobProperties;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;

import org.threeten.bp.Duration;

public class BlobPropertiesDeserializer extends StdDeserializer<BlobProperties> {

  public BlobPropertiesDeserializer() {
    super(BlobProperties.class);
  }

  @Override
  public BlobProperties deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {
    BlobProperties.Builder builder = BlobProperties.builder();
    // nextFieldName returns null once the closing brace is reached, which ends the loop; an empty
    // object builds a BlobProperties without setting any field.
    String fieldName = jp.nextFieldName();

    while (fieldName != null) {
      switch (fieldName) {
        case "code": {
          builder.code(jp.nextTextValue());
          break;
        }
        case "temporary": {
          builder.temporary(jp.nextBooleanValue());
          break;
        }
        case "personalData":
          builder.personalData(jp.nextBooleanValue());
          break;
        case "frequentAccess": {
          builder.frequentAccess(jp.nextBooleanValue());
          break;
        }
        case "frequentAccessDuration": {
          // If the value is not an integer token, the duration becomes zero seconds, because 0 is
          // the fallback given here.
          builder.frequentAccessDuration(Duration.ofSeconds(jp.nextLongValue(0L)));
          break;
        }
        case "confidentiality": {
          // A text name that is not a constant makes valueOf throw IllegalArgumentException, and a
          // non-text value yields null, which valueOf rejects with NullPointerException.
          builder.confidentiality(BlobProperties.ConfidentialityType.valueOf(jp.nextTextValue()));
          break;
        }
        case "storageReliability": {
          builder.storageReliability(BlobProperties.StorageReliabilityType.valueOf(jp.nextTextValue()));
          break;
        }

        default:
          jp.nextToken(); // Steps onto the value token of an unknown field
          // skipChildren passes over a whole nested object or array, so the next nextFieldName
          // call lands on the following field; for a scalar value it does nothing.
          jp.skipChildren();
      }
      fieldName = jp.nextFieldName();
    }

    return builder.build();
  }

}
