package com.fenveza.nmesh.mesh;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Mesh templates kept as one NBT file each under the world folder, named by a random UUID that
 * the template item references.
 */
public final class MeshTemplateStorage {
    private static final String FOLDER = "nmesh_templates";

    private MeshTemplateStorage() {
    }

    public static UUID store(MinecraftServer server, MeshTemplateData template) throws IOException {
        UUID id = UUID.randomUUID();
        CompoundTag encoded = (CompoundTag) MeshTemplateData.CODEC.encodeStart(NbtOps.INSTANCE, template)
            .getOrThrow(IOException::new);
        // The folder is made on first use: writing a file does not create its parent.
        Files.createDirectories(file(server, id).getParent());
        NbtIo.writeCompressed(encoded, file(server, id));
        return id;
    }

    /**
     * Empty when no file has this id; a file that can't be read or decoded throws.
     */
    public static Optional<MeshTemplateData> load(MinecraftServer server, UUID id) throws IOException {
        Path file = file(server, id);
        if (!Files.exists(file)) {
            return Optional.empty();
        }
        return Optional.of(MeshTemplateData.CODEC.parse(NbtOps.INSTANCE, NbtIo.readCompressed(file))
            .getOrThrow(IOException::new));
    }

    private static Path file(MinecraftServer server, UUID id) {
        return server.getWorldPath(LevelResource.ROOT).resolve(FOLDER).resolve(id + ".dat");
    }
}
