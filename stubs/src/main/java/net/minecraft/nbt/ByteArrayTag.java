/*
 * Record equality compares the array's identity here, whereas the game compares the array
 * contents.
 */
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/** Stand-in for Minecraft's byte array tag. */
public record ByteArrayTag(byte[] value) implements Tag {
    @Override
    public byte getId() {
        return TAG_BYTE_ARRAY;
    }

    @Override
    public void write(DataOutput output) throws IOException {
        output.writeInt(value.length);
        output.write(value);
    }
}
