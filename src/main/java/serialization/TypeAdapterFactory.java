package serialization;

import reflect.TypeToken;

/**
 * Builds a TypeAdapter for the type described by the given token.
 */
public interface TypeAdapterFactory {

    <T> TypeAdapter<T> create(SchoolDeserializer gson, TypeToken<T> type);
}
