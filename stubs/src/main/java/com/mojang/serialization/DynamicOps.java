package com.mojang.serialization;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Mojang's DynamicOps: how codecs build and read one serialized form. Only the
 * primitives the stand-in codecs need are declared.
 */
public interface DynamicOps<T> {
    T createBoolean(boolean value);

    T createInt(int value);

    T createLong(long value);

    T createFloat(float value);

    T createDouble(double value);

    T createString(String value);

    T createByteList(ByteBuffer value);

    T createList(List<T> values);

    T createMap(Map<String, T> values);

    DataResult<Number> getNumberValue(T input);

    DataResult<Boolean> getBooleanValue(T input);

    DataResult<String> getStringValue(T input);

    DataResult<ByteBuffer> getByteBuffer(T input);

    DataResult<List<T>> getList(T input);

    DataResult<Map<String, T>> getMap(T input);
}
