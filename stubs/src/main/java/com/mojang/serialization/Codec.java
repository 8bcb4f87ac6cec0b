package com.mojang.serialization;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/** Stand-in for Mojang's Codec: encodes a value to, and decodes it from, any DynamicOps form. */
public interface Codec<A> {
    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value);

    <T> DataResult<A> parse(DynamicOps<T> ops, T input);

    Codec<Boolean> BOOL = primitive(DynamicOps::createBoolean, DynamicOps::getBooleanValue);
    Codec<Integer> INT = numeric(DynamicOps::createInt, Number::intValue);
    Codec<Long> LONG = numeric(DynamicOps::createLong, Number::longValue);
    Codec<Float> FLOAT = numeric(DynamicOps::createFloat, Number::floatValue);
    Codec<Double> DOUBLE = numeric(DynamicOps::createDouble, Number::doubleValue);
    Codec<String> STRING = primitive(DynamicOps::createString, DynamicOps::getStringValue);
    Codec<ByteBuffer> BYTE_BUFFER = primitive(DynamicOps::createByteList, DynamicOps::getByteBuffer);

    default Codec<List<A>> listOf() {
        Codec<A> element = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, List<A> values) {
                List<T> encoded = new ArrayList<>(values.size());
                for (A value : values) {
                    DataResult<T> result = element.encodeStart(ops, value);
                    // Encoding stops at the first failing element and gives no partial list; the
                    // library's list codec goes on and returns its error alongside the elements
                    // that did encode.
                    if (result.result().isEmpty()) {
                        return DataResult.error(() -> result.errorMessage().orElseThrow());
                    }
                    encoded.add(result.result().get());
                }
                return DataResult.success(ops.createList(encoded));
            }

            @Override
            public <T> DataResult<List<A>> parse(DynamicOps<T> ops, T input) {
                return ops.getList(input).flatMap(items -> {
                    List<A> decoded = new ArrayList<>(items.size());
                    for (T item : items) {
                        DataResult<A> result = element.parse(ops, item);
                        // Decoding stops at the first failing element and reports only that
                        // element's message; the library's list codec also decodes the remaining
                        // elements and returns the errors together with a partial list.
                        if (result.result().isEmpty()) {
                            return DataResult.error(() -> result.errorMessage().orElseThrow());
                        }
                        decoded.add(result.result().get());
                    }
                    return DataResult.success(decoded);
                });
            }
        };
    }

    /** A required field: decoding fails when it is absent. */
    default MapCodec<A> fieldOf(String name) {
        return new MapCodec<>(name, this, null, false);
    }

    /** An optional field: absent decodes to the default, and the default is not written. */
    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return new MapCodec<>(name, this, defaultValue, true);
    }

    default <S> Codec<S> comapFlatMap(Function<? super A, DataResult<S>> to, Function<? super S, A> from) {
        Codec<A> base = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, S value) {
                return base.encodeStart(ops, from.apply(value));
            }

            @Override
            public <T> DataResult<S> parse(DynamicOps<T> ops, T input) {
                return base.parse(ops, input).flatMap(to);
            }
        };
    }

    private static <V> Codec<V> primitive(Encode<V> encode, Decode<V> decode) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, V value) {
                return DataResult.success(encode.encode(ops, value));
            }

            @Override
            public <T> DataResult<V> parse(DynamicOps<T> ops, T input) {
                return decode.decode(ops, input);
            }
        };
    }

    private static <V> Codec<V> numeric(Encode<V> encode, Function<Number, V> convert) {
        return primitive(encode, new Decode<>() {
            @Override
            public <T> DataResult<V> decode(DynamicOps<T> ops, T input) {
                return ops.getNumberValue(input).map(convert);
            }
        });
    }

    interface Encode<V> {
        <T> T encode(DynamicOps<T> ops, V value);
    }

    interface Decode<V> {
        <T> DataResult<V> decode(DynamicOps<T> ops, T input);
    }
}
