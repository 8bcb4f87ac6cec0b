package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/** Stand-in for Minecraft's NbtIo: the binary NBT format, gzip-compressed in files. */
public final class NbtIo {
    private NbtIo() {
    }

    public static void writeCompressed(CompoundTag tag, Path file) throws IOException {
        try (DataOutputStream output = new DataOutputStream(new BufferedOutputStream(
                new GZIPOutputStream(Files.newOutputStream(file))))) {
            writeAnyTag(tag, output);
        }
    }

    public static CompoundTag readCompressed(Path file) throws IOException {
        try (DataInputStream input = new DataInputStream(new BufferedInputStream(
                new GZIPInputStream(Files.newInputStream(file))))) {
            if (readAnyTag(input) instanceof CompoundTag compound) {
                return compound;
            }
            throw new IOException("Root tag must be a compound tag");
        }
    }

    /**
     * No name string follows the root type byte here, unlike Minecraft's format, which writes one,
     * so files differ from the game's.
     */
    public static void writeAnyTag(Tag tag, DataOutput output) throws IOException {
        output.writeByte(tag.getId());
        tag.write(output);
    }

    public static Tag readAnyTag(DataInput input) throws IOException {
        return readPayload(input.readByte(), input, 0);
    }

    /**
     * Only nesting depth is limited here; Minecraft also caps total bytes read through a size
     * accounter.
     */
    private static Tag readPayload(byte type, DataInput input, int depth) throws IOException {
        if (depth > 512) {
            throw new IOException("Tried to read NBT tag with too high complexity");
        }
        switch (type) {
            case Tag.TAG_BYTE:
                return new NumericTag(type, input.readByte());
            case Tag.TAG_INT:
                return new NumericTag(type, input.readInt());
            case Tag.TAG_LONG:
                return new NumericTag(type, input.readLong());
            case Tag.TAG_FLOAT:
                return new NumericTag(type, input.readFloat());
            case Tag.TAG_DOUBLE:
                return new NumericTag(type, input.readDouble());
            case Tag.TAG_STRING:
                return new StringTag(input.readUTF());
            case Tag.TAG_BYTE_ARRAY: {
                byte[] bytes = new byte[checkedLength(input.readInt())];
                input.readFully(bytes);
                return new ByteArrayTag(bytes);
            }
            case Tag.TAG_LIST: {
                byte elementType = input.readByte();
                int count = checkedLength(input.readInt());
                List<Tag> values = new ArrayList<>(Math.min(count, 1024));
                for (int i = 0; i < count; i++) {
                    values.add(readPayload(elementType, input, depth + 1));
                }
                return new ListTag(values);
            }
            case Tag.TAG_COMPOUND: {
                CompoundTag compound = new CompoundTag();
                for (byte entryType = input.readByte(); entryType != 0; entryType = input.readByte()) {
                    String key = input.readUTF();
                    compound.put(key, readPayload(entryType, input, depth + 1));
                }
                return compound;
            }
            // Short, int array and long array tags land here as unknown, while Minecraft reads
            // them.
            default:
                throw new IOException("Unknown NBT tag type " + type);
        }
    }

    private static int checkedLength(int length) throws IOException {
        if (length < 0) {
            throw new IOException("Negative NBT length " + length);
        }
        return length;
    }
}
