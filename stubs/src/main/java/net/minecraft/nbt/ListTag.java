package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.List;

/** Stand-in for Minecraft's list tag; all elements share one type. */
public record ListTag(List<Tag> values) implements Tag {
    @Override
    public byte getId() {
        return TAG_LIST;
    }

    @Override
    public void write(DataOutput output) throws IOException {
        output.writeByte(values.isEmpty() ? 0 : values.getFirst().getId());
        output.writeInt(values.size());
        for (Tag value : values) {
            value.write(output);
        }
    }
}
