/*
 * Holds one PNG texture, addressed by identifier, that belongs to an imported model. The compact
 * constructor and the png accessor both copy the byte array, so no caller reference can change the
 * stored bytes. It encodes through a byte-buffer codec for saved data and a length-capped byte
 * array for the network.
 */
package com.fenveza.nmesh.modelimport;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.nio.ByteBuffer;
import java.util.Arrays;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;

/** One PNG texture embedded in an imported model. */
public record ImportedTextureAsset(Identifier id, byte[] png) {
    /**
     * This 8 MiB limit caps network reads and is checked again per texture in ModelImportService.
     */
    public static final int MAX_PNG_BYTES = 8 * 1024 * 1024;

    public static final Codec<ImportedTextureAsset> CODEC = RecordCodecBuilder.create(instance -> instance.group(
        Identifier.CODEC.fieldOf("id").forGetter(ImportedTextureAsset::id),
        Codec.BYTE_BUFFER.fieldOf("png").forGetter(asset -> ByteBuffer.wrap(asset.png))
    ).apply(instance, (id, bytes) -> new ImportedTextureAsset(id, copy(bytes))));

    public ImportedTextureAsset {
        // A null png throws NullPointerException here.
        png = Arrays.copyOf(png, png.length);
    }

    /**
     * Each call allocates a new copy, so loops over many assets copy every array.
     */
    public byte[] png() {
        return Arrays.copyOf(png, png.length);
    }

    public void write(FriendlyByteBuf buffer) {
        buffer.writeIdentifier(id);
        buffer.writeByteArray(png);
    }

    public static ImportedTextureAsset read(FriendlyByteBuf buffer) {
        // readByteArray with a maximum refuses arrays longer than MAX_PNG_BYTES before allocating
        // them.
        return new ImportedTextureAsset(buffer.readIdentifier(), buffer.readByteArray(MAX_PNG_BYTES));
    }

    /**
     * Works on a duplicate, so the source buffer's position is not advanced, and copies only the
     * bytes between position and limit.
     */
    private static byte[] copy(ByteBuffer source) {
        ByteBuffer duplicate = source.duplicate();
        byte[] result = new byte[duplicate.remaining()];
        duplicate.get(result);
        return result;
    }
}
