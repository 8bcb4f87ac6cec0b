package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for Minecraft's compound tag: named tags in insertion order. */
public final class CompoundTag implements Tag {
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    public Tag get(String key) {
        return tags.get(key);
    }

    public void put(String key, Tag tag) {
        tags.put(key, tag);
    }

    public boolean contains(String key) {
        return tags.containsKey(key);
    }

    public void remove(String key) {
        tags.remove(key);
    }

    public void putString(String key, String value) {
        tags.put(key, new StringTag(value));
    }

    public String getStringOr(String key, String fallback) {
        return tags.get(key) instanceof StringTag string ? string.value() : fallback;
    }

    public Map<String, Tag> entries() {
        return tags;
    }

    /** A copy whose nested compounds are copied too; the other tags are immutable. */
    public CompoundTag copy() {
        // List tags, and any compounds inside them, stay shared between the copies, whereas the
        // game copies every nested tag.
        CompoundTag copy = new CompoundTag();
        tags.forEach((key, value) -> copy.put(key, value instanceof CompoundTag compound ? compound.copy() : value));
        return copy;
    }

    @Override
    public byte getId() {
        return TAG_COMPOUND;
    }

    @Override
    public void write(DataOutput output) throws IOException {
        for (Map.Entry<String, Tag> entry : tags.entrySet()) {
            output.writeByte(entry.getValue().getId());
            output.writeUTF(entry.getKey());
            entry.getValue().write(output);
        }
        output.writeByte(0);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof CompoundTag compound && compound.tags.equals(tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }

    /**
     * This prints the Java map form, with = after each key, unlike the game, which prints SNBT.
     */
    @Override
    public String toString() {
        return tags.toString();
    }
}
