/*
 * Carries the server's full set of imported texture assets to clients, as a count followed by each
 * texture's encoding. read bounds the count by MAX_TEXTURES and the summed PNG bytes by
 * MAX_TOTAL_BYTES. It throws DecoderException as soon as either limit is exceeded.
 */
package com.fenveza.nmesh.network;

import com.fenveza.nmesh.NeoMeshes;
import com.fenveza.nmesh.modelimport.ImportedTextureAsset;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record ImportedTexturesPayload(List<ImportedTextureAsset> textures) implements CustomPacketPayload {
    public static final Type<ImportedTexturesPayload> TYPE = new Type<>(NeoMeshes.id("imported_textures"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ImportedTexturesPayload> STREAM_CODEC = StreamCodec.of(
            (buffer, payload) -> write(buffer, payload),
            buffer -> read(buffer)
    );

    @Override public Type<ImportedTexturesPayload> type() { return TYPE; }

    private static final int MAX_TEXTURES = 2_048;
    /**
     * This is 64 MiB, the same figure MeshNetworking passes as this payload's registered size cap.
     */
    private static final long MAX_TOTAL_BYTES = 64L * 1024L * 1024L;

    private static void write(RegistryFriendlyByteBuf buffer, ImportedTexturesPayload payload) {
        buffer.writeVarInt(payload.textures.size());
        payload.textures.forEach(texture -> texture.write(buffer));
    }

    private static ImportedTexturesPayload read(RegistryFriendlyByteBuf buffer) {
        int count = buffer.readVarInt();
        if (count < 0 || count > MAX_TEXTURES) {
            throw new DecoderException(
                    "Generated texture pack contains too many textures");
        }
        List<ImportedTextureAsset> textures = new ArrayList<>(count);
        int total = 0;
        for (int i = 0; i < count; i++) {
            ImportedTextureAsset texture = ImportedTextureAsset.read(buffer);
            // The byte total is checked after each texture rather than once at the end. For
            // example, 2,048 textures of 40 KiB each would total 80 MiB, but decoding fails at
            // texture 1,639, where the total first passes 65,536 KiB.
            total += texture.png().length;
            if (total > MAX_TOTAL_BYTES) {
                throw new DecoderException(
                        "Generated texture pack exceeds 64 MiB");
            }
            textures.add(texture);
        }
        return new ImportedTexturesPayload(List.copyOf(textures));
    }
}
