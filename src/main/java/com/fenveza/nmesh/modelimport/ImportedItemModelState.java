/*
 * Stores imported item models for the whole world as saved data in the overworld, keyed by id in
 * insertion order. On load, the decoded list is filtered. Entries with a non-canonical id, or
 * beyond the model cap, are skipped, and the first entry that would push total vertices or faces
 * over their caps stops loading, dropping it and every later entry. put enforces the same caps at
 * runtime, undoes its own change and throws IllegalArgumentException on failure, and marks the
 * data dirty only on success.
 */
package com.fenveza.nmesh.modelimport;

import com.fenveza.nmesh.NeoMeshes;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class ImportedItemModelState extends SavedData {
    /**
     * A missing "models" field decodes as an empty list.
     */
    private static final Codec<ImportedItemModelState> CODEC = RecordCodecBuilder.create(instance -> instance.group(
        ImportedItemModelAsset.CODEC.listOf().optionalFieldOf("models", List.of())
            .forGetter(ImportedItemModelState::encodedAssets)
    ).apply(instance, ImportedItemModelState::new));
    public static final SavedDataType<ImportedItemModelState> TYPE = new SavedDataType<>(
        NeoMeshes.id("imported_item_models"), ImportedItemModelState::new, CODEC,
        DataFixTypes.SAVED_DATA_COMMAND_STORAGE);

    /**
     * LinkedHashMap keeps the order in which models were added for both saving and assets().
     * Replacing an existing id keeps its original position.
     */
    private final Map<Identifier, ImportedItemModelAsset> assets = new LinkedHashMap<>();

    public ImportedItemModelState() {
    }

    private ImportedItemModelState(List<ImportedItemModelAsset> decoded) {
        int vertices = 0;
        int faces = 0;
        for (ImportedItemModelAsset asset : decoded) {
            // Entries with a bad id or past the count cap are skipped with continue, while a
            // geometry overflow below uses break.
            if (!asset.validId() || assets.size() >= ImportedItemModelAsset.MAX_MODELS) {
                continue;
            }
            int nextVertices = vertices + asset.template().relativeVertices().size();
            int nextFaces = faces + asset.template().faces().size();
            if (nextVertices > ImportedItemModelAsset.MAX_TOTAL_VERTICES
                || nextFaces > ImportedItemModelAsset.MAX_TOTAL_FACES) {
                break;
            }
            assets.put(asset.id(), asset);
            vertices = nextVertices;
            faces = nextFaces;
        }
    }

    /**
     * computeIfAbsent builds an empty state with the no-argument constructor when nothing is saved
     * yet. Because the state lives in the overworld's storage, there is one instance per server.
     */
    public static ImportedItemModelState get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    /**
     * Returns an immutable snapshot, so callers cannot change the map.
     */
    public Collection<ImportedItemModelAsset> assets() {
        return List.copyOf(assets.values());
    }

    /**
     * Sums over all assets on each call instead of keeping a running total.
     */
    public int totalVertices() {
        return assets.values().stream()
            .mapToInt(asset -> asset.template().relativeVertices().size()).sum();
    }

    public int totalFaces() {
        return assets.values().stream().mapToInt(asset -> asset.template().faces().size()).sum();
    }

    /**
     * The asset is inserted first and checked afterwards. With 128 models stored, a new id makes
     * the size 129 and is removed again, while replacing an existing id keeps the size at 128. The
     * geometry check then covers totals that include the new asset.
     */
    public void put(ImportedItemModelAsset asset) {
        ImportedItemModelAsset previous = assets.put(asset.id(), asset);
        if (previous == null && assets.size() > ImportedItemModelAsset.MAX_MODELS) {
            assets.remove(asset.id());
            throw new IllegalArgumentException("this world has reached its imported item-model limit");
        }
        int vertices = totalVertices();
        int faces = totalFaces();
        if (vertices > ImportedItemModelAsset.MAX_TOTAL_VERTICES
            || faces > ImportedItemModelAsset.MAX_TOTAL_FACES) {
            if (previous == null) {
                assets.remove(asset.id());
            } else {
                // Putting the previous asset back under the same key restores it without moving it
                // in the iteration order.
                assets.put(previous.id(), previous);
            }
            throw new IllegalArgumentException("this world's imported item models contain too much geometry");
        }
        // Reached only when both checks pass, so rejected puts never mark the data for saving.
        setDirty();
    }

    /**
     * Used as the codec getter and gives the encoder a mutable copy of the current values.
     */
    private List<ImportedItemModelAsset> encodedAssets() {
        return new ArrayList<>(assets.values());
    }
}
