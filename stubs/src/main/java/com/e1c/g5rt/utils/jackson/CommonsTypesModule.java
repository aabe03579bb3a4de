// Stand-in for the platform's Jackson module of common value types: a ByteString is written as Base64 text.
package com.e1c.g5rt.utils.jackson;

import com.e1c.g5rt.bytes.ByteString;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;

public final class CommonsTypesModule extends SimpleModule {
	private static final long serialVersionUID = 1L;

	public CommonsTypesModule() {
		super("CommonsTypesModule");
		addSerializer(ByteString.class, new StdSerializer<ByteString>(ByteString.class) {
			private static final long serialVersionUID = 1L;

			@Override
			public void serialize(ByteString value, JsonGenerator generator, SerializerProvider provider) throws IOException {
				generator.writeString(value.toBase64String());
			}
		});
		addDeserializer(ByteString.class, new StdDeserializer<ByteString>(ByteString.class) {
			private static final long serialVersionUID = 1L;

			@Override
			public ByteString deserialize(JsonParser parser, DeserializationContext context) throws IOException {
				try {
					return ByteString.copyFromBase64String(parser.getValueAsString());
				} catch (IllegalArgumentException e) {
					return (ByteString) context.handleWeirdStringValue(ByteString.class, parser.getText(), e.getMessage());
				}
			}
		});
	}
}
