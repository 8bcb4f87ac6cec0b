/*
 * Holds the client's current runtime item models built from imported assets, keyed by asset id.
 * accept rebuilds the whole set on the client thread and swaps it in with a single write to a
 * volatile field. As a result, get on any thread sees either the old or the new immutable map,
 * never a half-built one. clear drops every model at once.
 */
package com.fenveza.nmesh.client;

import com.fenveza.nmesh.NeoMeshes;
import com.fenveza.nmesh.modelimport.ImportedItemModelAsset;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.item.ItemModel;
import net.minecraft.resources.Identifier;

public final class ImportedItemModelRegistry {
    private static volatile Map<Identifier, ItemModel> models = Map.of();

    private ImportedItemModelRegistry() {
    }

    /**
     * Assets whose validId check fails are skipped, and a later asset with the same id replaces an
     * earlier one. The previous set is replaced rather than merged, so any model missing from the
     * new list disappears.
     */
    public static void accept(Minecraft client, List<ImportedItemModelAsset> assets) {
        client.execute(() -> {
            Map<Identifier, ItemModel> next = new LinkedHashMap<>();
            for (ImportedItemModelAsset asset : assets) {
                if (asset.validId()) {
                    next.put(asset.id(), new ImportedMeshItemModel(asset));
                }
            }
            models = Map.copyOf(next);
            NeoMeshes.LOGGER.info("Loaded {} imported runtime item models", models.size());
        });
    }

    public static ItemModel get(Identifier id) {
        return models.get(id);
    }

    /**
     * Writes the field straight from the calling thread instead of through client.execute. An
     * accept queued before this call can therefore still install its models afterwards.
     */
    public static void clear() {
        models = Map.of();
    }
}
