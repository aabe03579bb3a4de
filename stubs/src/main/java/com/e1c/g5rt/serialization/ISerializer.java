// Stand-in for the platform's value serializer contract: writes one value as JSON.
package com.e1c.g5rt.serialization;

import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;

public interface ISerializer {

	void serialize(Object obj, JsonGenerator generator, SerializationServices services) throws IOException;

	/** What the provider hands to a serializer while it writes. */
	interface SerializationServices {
	}
}
