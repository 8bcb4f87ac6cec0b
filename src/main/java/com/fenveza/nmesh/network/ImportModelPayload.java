/*
 * Carries a model import to the server: a mesh template, its texture assets, a scale and an
 * offhand flag. write and read must keep the same field order on the wire. read enforces limits on
 * the texture list while decoding and throws DecoderException rather than building an oversized
 * payload.
 */
package com.fenveza.nmesh.network;

import com.fenveza.nmesh.NeoMeshes;
import com.fenveza.nmesh.mesh.MeshTemplateData;
import com.fenveza.nmesh.modelimport.ImportedTextureAsset;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record ImportModelPayload(
        MeshTemplateData template,
        List<ImportedTextureAsset> textures,
        double importScale,
        boolean offhand
) implements CustomPacketPayload {
    public static final Type<ImportModelPayload> TYPE = new Type<>(NeoMeshes.id("import_model"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ImportModelPayload> STREAM_CODEC = StreamCodec.of(
            (buffer, payload) -> write(buffer, payload),
            buffer -> read(buffer)
    );

    @Override public Type<ImportModelPayload> type() { return TYPE; }

    private static void write(RegistryFriendlyByteBuf buffer, ImportModelPayload payload) {
        payload.template.write(buffer);
        buffer.writeVarInt(payload.textures.size());
        payload.textures.forEach(texture -> texture.write(buffer));
        buffer.writeDouble(payload.importScale);
        buffer.writeBoolean(payload.offhand);
    }

    private static ImportModelPayload read(RegistryFriendlyByteBuf buffer) {
        MeshTemplateData template = MeshTemplateData.read(buffer);
        int count = buffer.readVarInt();
        // At most 128 textures are accepted. A negative count is also rejected, before it is used
        // to size the list.
        if (count < 0 || count > 128) {
            throw new DecoderException(
                    "Imported texture count exceeds 128");
        }
        List<ImportedTextureAsset> textures = new ArrayList<>(count);
        int total = 0;
        for (int index = 0; index < count; index++) {
            ImportedTextureAsset texture = ImportedTextureAsset.read(buffer);
            // PNG byte sizes are summed as each texture is read, so decoding stops at the first
            // texture that pushes the total past 32 MiB. For example, three 12 MiB textures fail
            // on the third, at 36 MiB.
            total += texture.png().length;
            if (total > 33554432) {
                throw new DecoderException(
                        "Imported textures exceed the 32 MiB limit");
            }
            textures.add(texture);
        }
        // Scale and offhand follow the texture list on the wire, so they are read only after every
        // texture has decoded and passed the limits.
        return new ImportModelPayload(
                template,
                List.copyOf(textures),
                buffer.readDouble(),
                buffer.readBoolean());
    }
}
