package net.minecraft.core;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** Stand-in for Minecraft's registry: values by id, in registration order, each id once. */
public final class Registry<T> {
    private final Map<Identifier, T> values = new LinkedHashMap<>();

    public static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
        if (registry.values.putIfAbsent(key.identifier(), value) != null) {
            throw new IllegalStateException("Duplicate registration for " + key.identifier());
        }
        return value;
    }

    /**
     * An unknown id gives null here, whereas the game's item registry gives its default item, air.
     */
    public T getValue(Identifier id) {
        return values.get(id);
    }

    public Map<Identifier, T> entries() {
        return Collections.unmodifiableMap(values);
    }
}
