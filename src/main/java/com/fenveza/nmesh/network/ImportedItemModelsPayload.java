/*
 * Carries the server's catalog of generated item models to clients, as a count followed by each
 * model's own encoding. read validates while decoding: the count is bounded, each model must pass
 * validId, and running vertex and face totals are checked after every model. Any breach throws
 * DecoderException, so no partial catalog is ever returned.
 */
package com.fenveza.nmesh.network;

import com.fenveza.nmesh.NeoMeshes;
import com.fenveza.nmesh.modelimport.ImportedItemModelAsset;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record ImportedItemModelsPayload(List<ImportedItemModelAsset> models) implements CustomPacketPayload {
    public static final Type<ImportedItemModelsPayload> TYPE = new Type<>(NeoMeshes.id("imported_item_models"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ImportedItemModelsPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buffer, payload) -> write(buffer, payload),
                    buffer -> read(buffer)
            );

    @Override public Type<ImportedItemModelsPayload> type() { return TYPE; }

    private static void write(RegistryFriendlyByteBuf buffer, ImportedItemModelsPayload payload) {
        buffer.writeVarInt(payload.models.size());
        payload.models.forEach(model -> model.write(buffer));
    }

    private static ImportedItemModelsPayload read(RegistryFriendlyByteBuf buffer) {
        int count = buffer.readVarInt();
        // A negative count is rejected along with counts over MAX_MODELS, before the list is sized
        // from it.
        if (count < 0 || count > ImportedItemModelAsset.MAX_MODELS) {
            throw new DecoderException(
                    "Generated item-model catalog contains too many models");
        }

        List<ImportedItemModelAsset> models = new ArrayList<>(count);
        int vertices = 0;
        int faces = 0;
        for (int index = 0; index < count; index++) {
            ImportedItemModelAsset model = ImportedItemModelAsset.read(buffer);
            // Each model's ID is checked as soon as that model is decoded, so a single invalid
            // entry rejects the whole catalog.
            if (!model.validId()) {
                throw new DecoderException(
                        "Generated item-model catalog contains an invalid ID");
            }
            // Vertex and face totals are summed over all models, so the MAX_TOTAL_VERTICES and
            // MAX_TOTAL_FACES caps apply to the catalog as a whole, not to each model.
            vertices += model.template().relativeVertices().size();
            faces += model.template().faces().size();
            if (vertices > ImportedItemModelAsset.MAX_TOTAL_VERTICES
                    || faces > ImportedItemModelAsset.MAX_TOTAL_FACES) {
                throw new DecoderException(
                        "Generated item-model catalog contains too much geometry");
            }
            models.add(model);
        }
        // The result is an unmodifiable copy holding only models that passed every check.
        return new ImportedItemModelsPayload(List.copyOf(models));
    }
}
