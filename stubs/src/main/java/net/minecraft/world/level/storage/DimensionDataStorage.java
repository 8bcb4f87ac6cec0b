/*
 * Caches one instance per type id, so every request shares the object that saveAll checks.
 */
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Stand-in for Minecraft's per-level saved data storage: each type is loaded through its codec from
 * data/&lt;namespace&gt;/&lt;path&gt;.dat, or created empty, and written back by saveAll when dirty.
 */
public final class DimensionDataStorage {
    private final Path folder;
    private final Map<Identifier, Loaded<?>> cache = new LinkedHashMap<>();

    public DimensionDataStorage(Path folder) {
        this.folder = folder;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
        return (T) cache.computeIfAbsent(type.id(), id -> new Loaded<>(type, load(type))).data;
    }

    public void saveAll() throws IOException {
        for (Loaded<?> loaded : cache.values()) {
            loaded.save();
        }
    }

    private Path file(Identifier id) {
        return folder.resolve(id.getNamespace()).resolve(id.getPath() + ".dat");
    }

    private <T extends SavedData> T load(SavedDataType<T> type) {
        Path file = file(type.id());
        if (!Files.exists(file)) {
            return type.constructor().get();
        }
        try {
            // Decodes without running the type's data fixer, which the game applies to older saves
            // first.
            Tag data = NbtIo.readCompressed(file).get("data");
            return type.codec().parse(NbtOps.INSTANCE, data)
                    .resultOrPartial(error -> System.err.println("Could not decode " + file + ": " + error))
                    .orElseGet(type.constructor());
        } catch (IOException exception) {
            System.err.println("Could not read " + file + ": " + exception);
            return type.constructor().get();
        }
    }

    private final class Loaded<T extends SavedData> {
        private final SavedDataType<T> type;
        private final T data;

        private Loaded(SavedDataType<T> type, T data) {
            this.type = type;
            this.data = data;
        }

        private void save() throws IOException {
            if (!data.isDirty()) {
                return;
            }
            CompoundTag root = new CompoundTag();
            // Writes no data version next to data, unlike the game.
            root.put("data", type.codec().encodeStart(NbtOps.INSTANCE, data).getOrThrow(IOException::new));
            Files.createDirectories(file(type.id()).getParent());
            NbtIo.writeCompressed(root, file(type.id()));
            data.setDirty(false);
        }
    }
}
