// Stand-in for the platform's serialization of typed values: writes and reads values as JSON through registered supports.
package com.e1c.g5rt.serialization;

import com.e1c.g5rt.types.IG5Type;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;

public final class G5TypesSerializationSupportProvider
		implements ISerializer.SerializationServices, IDeserializer.DeserializationServices {

	private static final JsonFactory JSON = new JsonFactory();

	private final Map<IG5Type, ISerializationSupport<?>> byType;
	private final Map<Class<?>, ISerializationSupport<?>> byClass;

	private G5TypesSerializationSupportProvider(Builder builder) {
		byType = new HashMap<>(builder.byType);
		byClass = new HashMap<>(builder.byClass);
	}

	public static Builder builder() {
		return new Builder();
	}

	/** Writes the value as JSON through the support registered for its class. */
	public String write(Object value) {
		ISerializationSupport<?> support = find(byClass, value.getClass());
		StringWriter out = new StringWriter();
		try (JsonGenerator generator = JSON.createGenerator(out)) {
			support.serialize(value, generator, this);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return out.toString();
	}

	/** Reads a value of the given type from JSON through the support registered for that type. */
	public Object read(IG5Type type, String json) {
		ISerializationSupport<?> support = find(byType, type);
		try (JsonParser parser = JSON.createParser(json)) {
			parser.nextToken();
			return support.deserialize(parser, this);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static <K> ISerializationSupport<?> find(Map<K, ISerializationSupport<?>> supports, K key) {
		ISerializationSupport<?> support = supports.get(key);
		if (support == null) {
			throw new IllegalArgumentException("No serialization support for " + key);
		}
		return support;
	}

	public static final class Builder {
		private final Map<IG5Type, ISerializationSupport<?>> byType = new HashMap<>();
		private final Map<Class<?>, ISerializationSupport<?>> byClass = new HashMap<>();

		private Builder() {
		}

		public <T> void registerSupportForType(IG5Type type, Class<T> valueClass, ISerializationSupport<T> support) {
			byType.put(type, support);
			byClass.put(valueClass, support);
		}

		public G5TypesSerializationSupportProvider build() {
			return new G5TypesSerializationSupportProvider(this);
		}
	}
}
