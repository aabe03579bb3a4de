// Stand-in for the platform's serialization support: a serializer and deserializer of values of one class.
package com.e1c.g5rt.serialization;

public interface ISerializationSupport<T> extends ISerializer, IDeserializer {
}
