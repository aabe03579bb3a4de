// Stand-in for the platform's value deserializer contract: reads one value from JSON.
package com.e1c.g5rt.serialization;

import com.fasterxml.jackson.core.JsonParser;

import java.io.IOException;

public interface IDeserializer {

	/** Reads the value the parser's current token starts. */
	Object deserialize(JsonParser parser, DeserializationServices services) throws IOException;

	/** What the provider hands to a deserializer while it reads. */
	interface DeserializationServices {
	}
}
