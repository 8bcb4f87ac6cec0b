package com.mojang.serialization;

import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

/** Stand-in for Mojang's MapCodec, reduced to one named field of a record. */
public final class MapCodec<A> {
    private final String name;
    private final Codec<A> codec;
    private final A defaultValue;
    private final boolean optional;

    MapCodec(String name, Codec<A> codec, A defaultValue, boolean optional) {
        this.name = name;
        this.codec = codec;
        this.defaultValue = defaultValue;
        this.optional = optional;
    }

    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return new RecordCodecBuilder<>(this, getter);
    }

    public <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input) {
        T value = input.get(name);
        if (value == null) {
            return optional ? DataResult.success(defaultValue) : DataResult.error(() -> "No key " + name);
        }
        return codec.parse(ops, value);
    }

    /**
     * Adds the field to the given map in place, where DFU's MapCodec writes through a
     * RecordBuilder and reads a MapLike rather than a plain map.
     */
    public <T> DataResult<Map<String, T>> encode(A value, DynamicOps<T> ops, Map<String, T> output) {
        if (optional && Objects.equals(value, defaultValue)) {
            return DataResult.success(output);
        }
        return codec.encodeStart(ops, value).map(encoded -> {
            output.put(name, encoded);
            return output;
        });
    }
}
