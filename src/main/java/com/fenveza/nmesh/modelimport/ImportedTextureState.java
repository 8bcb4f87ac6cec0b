/*
 * Stores imported textures for the whole world as saved data in the overworld, keyed by id in
 * insertion order. Loading applies no limits or checks. Count and byte caps are left to callers
 * such as ModelImportService, which checks size and totalBytes before calling putAll. Additions
 * never replace an existing texture, and only calls that add something mark the data for saving.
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

public final class ImportedTextureState extends SavedData {
    /**
     * A missing "textures" field decodes as an empty list.
     */
    private static final Codec<ImportedTextureState> CODEC = RecordCodecBuilder.create(instance -> instance.group(
        ImportedTextureAsset.CODEC.listOf().optionalFieldOf("textures", List.of())
            .forGetter(ImportedTextureState::encodedAssets)
    ).apply(instance, ImportedTextureState::new));
    public static final SavedDataType<ImportedTextureState> TYPE = new SavedDataType<>(
        NeoMeshes.id("imported_textures"), ImportedTextureState::new, CODEC,
        DataFixTypes.SAVED_DATA_COMMAND_STORAGE);

    /**
     * LinkedHashMap keeps the order in which textures were added for saving and for assets().
     */
    private final Map<Identifier, ImportedTextureAsset> assets = new LinkedHashMap<>();

    public ImportedTextureState() {
    }

    private ImportedTextureState(List<ImportedTextureAsset> decoded) {
        // Duplicate ids in saved data keep the later asset, at the position of the first
        // occurrence.
        decoded.forEach(asset -> assets.put(asset.id(), asset));
    }

    public static ImportedTextureState get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    /**
     * Returns an immutable snapshot.
     */
    public Collection<ImportedTextureAsset> assets() {
        return List.copyOf(assets.values());
    }

    public boolean contains(Identifier id) {
        return assets.containsKey(id);
    }

    public int size() {
        return assets.size();
    }

    /**
     * A long is needed because 2048 textures of 8 MiB each total 16 GiB, beyond int range. Each
     * png() call copies the array being measured.
     */
    public long totalBytes() {
        return assets.values().stream().mapToLong(asset -> asset.png().length).sum();
    }

    /**
     * ModelImportService requires a texture's id path to carry the SHA-256 of its bytes, so an id
     * already present keeps its stored asset rather than being overwritten.
     */
    public void putAll(Collection<ImportedTextureAsset> additions) {
        boolean changed = false;
        for (ImportedTextureAsset asset : additions) {
            ImportedTextureAsset previous = assets.putIfAbsent(asset.id(), asset);
            if (previous == null) {
                changed = true;
            }
        }
        // Calls that add only ids already present leave the data clean.
        if (changed) {
            setDirty();
        }
    }

    /**
     * Used as the codec getter and gives the encoder a mutable copy.
     */
    private List<ImportedTextureAsset> encodedAssets() {
        return new ArrayList<>(assets.values());
    }
}
