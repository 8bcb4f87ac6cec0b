/*
 * Bare number, unlike the game's suffixed SNBT such as 5b.
 */
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/** Stand-in for Minecraft's numeric tags (byte, int, long, float, double) in one record. */
public record NumericTag(byte getId, Number value) implements Tag {
    @Override
    public void write(DataOutput output) throws IOException {
        switch (getId) {
            case TAG_BYTE -> output.writeByte(value.byteValue());
            case TAG_INT -> output.writeInt(value.intValue());
            case TAG_LONG -> output.writeLong(value.longValue());
            case TAG_FLOAT -> output.writeFloat(value.floatValue());
            default -> output.writeDouble(value.doubleValue());
        }
    }

    @Override
    public String toString() {
        return value.toString();
    }
}
