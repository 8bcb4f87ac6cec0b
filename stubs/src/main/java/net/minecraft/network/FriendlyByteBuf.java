package net.minecraft.network;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DynamicOps;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;

/** Stand-in for Minecraft's packet buffer over a Netty buffer, with the game's wire formats. */
public class FriendlyByteBuf {
    /**
     * Wrapped here, whereas the game's FriendlyByteBuf extends ByteBuf itself, so only the methods
     * this class declares can be called on it.
     */
    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) {
        this.source = source;
    }

    public ByteBuf source() {
        return source;
    }

    public int readableBytes() {
        return source.readableBytes();
    }

    public void writeBoolean(boolean value) {
        source.writeBoolean(value);
    }

    public boolean readBoolean() {
        return source.readBoolean();
    }

    public void writeInt(int value) {
        source.writeInt(value);
    }

    public int readInt() {
        return source.readInt();
    }

    public void writeLong(long value) {
        source.writeLong(value);
    }

    public long readLong() {
        return source.readLong();
    }

    public void writeFloat(float value) {
        source.writeFloat(value);
    }

    public float readFloat() {
        return source.readFloat();
    }

    public void writeDouble(double value) {
        source.writeDouble(value);
    }

    public double readDouble() {
        return source.readDouble();
    }

    /** Seven bits a byte, low bits first, at most five bytes. */
    public void writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            source.writeByte(value & 0x7F | 0x80);
            value >>>= 7;
        }
        source.writeByte(value);
    }

    public int readVarInt() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) {
                throw new DecoderException("VarInt too big");
            }
            byte next = source.readByte();
            value |= (next & 0x7F) << shift;
            if ((next & 0x80) == 0) {
                return value;
            }
        }
    }

    public void writeUUID(UUID value) {
        source.writeLong(value.getMostSignificantBits());
        source.writeLong(value.getLeastSignificantBits());
    }

    public UUID readUUID() {
        return new UUID(source.readLong(), source.readLong());
    }

    public void writeUtf(String value, int maxLength) {
        if (value.length() > maxLength) {
            throw new EncoderException("String too big (was " + value.length() + " characters, max " + maxLength + ")");
        }
        // Only the character count is checked; the game also rejects a string whose UTF-8 form
        // exceeds maxLength * 3 bytes before writing it.
        writeByteArray(value.getBytes(StandardCharsets.UTF_8));
    }

    public void writeUtf(String value) {
        writeUtf(value, 32767);
    }

    public String readUtf(int maxLength) {
        int bytes = readVarInt();
        if (bytes < 0 || bytes > maxLength * 3) {
            throw new DecoderException("The received encoded string buffer length is out of range: " + bytes);
        }
        // A length beyond the readable bytes fails here with Netty's IndexOutOfBoundsException;
        // the game checks that first and throws DecoderException.
        String value = source.readCharSequence(bytes, StandardCharsets.UTF_8).toString();
        if (value.length() > maxLength) {
            throw new DecoderException("The received string length is longer than maximum allowed (" + value.length() + " > " + maxLength + ")");
        }
        return value;
    }

    public String readUtf() {
        return readUtf(32767);
    }

    public void writeIdentifier(Identifier id) {
        writeUtf(id.toString());
    }

    public Identifier readIdentifier() {
        String text = readUtf();
        Identifier id = Identifier.tryParse(text);
        if (id == null) {
            throw new DecoderException("Not a valid identifier: " + text);
        }
        return id;
    }

    public void writeByteArray(byte[] bytes) {
        writeVarInt(bytes.length);
        source.writeBytes(bytes);
    }

    public byte[] readByteArray(int maxLength) {
        int length = readVarInt();
        if (length < 0 || length > maxLength) {
            throw new DecoderException("ByteArray with size " + length + " is bigger than allowed " + maxLength);
        }
        byte[] bytes = new byte[length];
        source.readBytes(bytes);
        return bytes;
    }

    /** Encodes the value to NBT with the codec and writes the tag. */
    public <T> void writeWithCodec(DynamicOps<Tag> ops, Codec<T> codec, T value) {
        Tag tag = codec.encodeStart(ops, value).getOrThrow(error -> new EncoderException("Failed to encode: " + error));
        try {
            NbtIo.writeAnyTag(tag, new ByteBufOutputStream(source));
        } catch (IOException exception) {
            throw new EncoderException(exception);
        }
    }

    /** Reads a tag without a size limit and decodes it with the codec. */
    public <T> T readWithCodecTrusted(DynamicOps<Tag> ops, Codec<T> codec) {
        Tag tag;
        try {
            tag = NbtIo.readAnyTag(new ByteBufInputStream(source));
        } catch (IOException | RuntimeException exception) {
            throw new DecoderException("Failed to read NBT", exception);
        }
        return codec.parse(ops, tag).getOrThrow(error -> new DecoderException("Failed to decode: " + error));
    }
}
