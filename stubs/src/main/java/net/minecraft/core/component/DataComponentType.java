package net.minecraft.core.component;

/** Stand-in for Minecraft's data component type: a named, typed slot of item data. */
public record DataComponentType<T>(String name) {
}
