package net.minecraft.nbt;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

/** Stand-in for Minecraft's NbtOps: codecs read and write NBT tags through it. */
public final class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    private NbtOps() {
    }

    @Override
    public Tag createBoolean(boolean value) {
        return new NumericTag(Tag.TAG_BYTE, (byte) (value ? 1 : 0));
    }

    @Override
    public Tag createInt(int value) {
        return new NumericTag(Tag.TAG_INT, value);
    }

    @Override
    public Tag createLong(long value) {
        return new NumericTag(Tag.TAG_LONG, value);
    }

    @Override
    public Tag createFloat(float value) {
        return new NumericTag(Tag.TAG_FLOAT, value);
    }

    @Override
    public Tag createDouble(double value) {
        return new NumericTag(Tag.TAG_DOUBLE, value);
    }

    @Override
    public Tag createString(String value) {
        return new StringTag(value);
    }

    @Override
    public Tag createByteList(ByteBuffer value) {
        ByteBuffer duplicate = value.duplicate();
        byte[] bytes = new byte[duplicate.remaining()];
        duplicate.get(bytes);
        return new ByteArrayTag(bytes);
    }

    @Override
    public Tag createList(List<Tag> values) {
        return new ListTag(List.copyOf(values));
    }

    @Override
    public Tag createMap(Map<String, Tag> values) {
        CompoundTag compound = new CompoundTag();
        values.forEach(compound::put);
        return compound;
    }

    @Override
    public DataResult<Number> getNumberValue(Tag input) {
        return input instanceof NumericTag numeric
                ? DataResult.success(numeric.value()) : DataResult.error(() -> "Not a number: " + input);
    }

    @Override
    public DataResult<Boolean> getBooleanValue(Tag input) {
        return getNumberValue(input).map(number -> number.byteValue() != 0);
    }

    @Override
    public DataResult<String> getStringValue(Tag input) {
        return input instanceof StringTag string
                ? DataResult.success(string.value()) : DataResult.error(() -> "Not a string: " + input);
    }

    /**
     * Only byte array tags are accepted here, whereas the game's ops can also read a list of
     * numeric tags as bytes.
     */
    @Override
    public DataResult<ByteBuffer> getByteBuffer(Tag input) {
        return input instanceof ByteArrayTag bytes
                ? DataResult.success(ByteBuffer.wrap(bytes.value())) : DataResult.error(() -> "Not a byte array: " + input);
    }

    @Override
    public DataResult<List<Tag>> getList(Tag input) {
        return input instanceof ListTag list
                ? DataResult.success(list.values()) : DataResult.error(() -> "Not a list: " + input);
    }

    @Override
    public DataResult<Map<String, Tag>> getMap(Tag input) {
        return input instanceof CompoundTag compound
                ? DataResult.success(compound.entries()) : DataResult.error(() -> "Not a map: " + input);
    }
}
