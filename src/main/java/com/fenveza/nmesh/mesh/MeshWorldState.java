package com.fenveza.nmesh.mesh;

import com.fenveza.nmesh.NeoMeshes;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Per-level saved data holding the level's meshes by id, in insertion order. Every change marks it
 * dirty so the meshes are written with the level.
 */
public final class MeshWorldState extends SavedData {
    private static final Codec<MeshWorldState> CODEC = RecordCodecBuilder.create(instance -> instance.group(
        EditableMesh.CODEC.listOf().optionalFieldOf("meshes", List.of())
            .forGetter(MeshWorldState::encodedMeshes)
    ).apply(instance, MeshWorldState::new));
    public static final SavedDataType<MeshWorldState> TYPE = new SavedDataType<>(
        NeoMeshes.id("meshes"), MeshWorldState::new, CODEC,
        DataFixTypes.SAVED_DATA_COMMAND_STORAGE);

    private final Map<UUID, EditableMesh> meshes = new LinkedHashMap<>();

    public MeshWorldState() {
    }

    private MeshWorldState(List<EditableMesh> decoded) {
        decoded.forEach(mesh -> meshes.put(mesh.id(), mesh));
    }

    public static MeshWorldState get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(TYPE);
    }

    /**
     * A live, read-only view; callers that change meshes while iterating take a copy first.
     */
    public Collection<EditableMesh> meshes() {
        return Collections.unmodifiableCollection(meshes.values());
    }

    /**
     * Returns null for an unknown id.
     */
    public EditableMesh get(UUID id) {
        return meshes.get(id);
    }

    /**
     * Stores a new empty mesh with a random id. Callers sync it themselves.
     */
    public EditableMesh create(String name) {
        EditableMesh mesh = new EditableMesh(UUID.randomUUID(), name);
        put(mesh);
        return mesh;
    }

    public void put(EditableMesh mesh) {
        meshes.put(mesh.id(), mesh);
        setDirty();
    }

    public boolean remove(UUID id) {
        boolean removed = meshes.remove(id) != null;
        if (removed) {
            setDirty();
        }
        return removed;
    }

    /**
     * Meshes are edited in place, so each edit reports here to have the level's data written.
     */
    public void meshChanged() {
        setDirty();
    }

    private List<EditableMesh> encodedMeshes() {
        return new ArrayList<>(meshes.values());
    }
}
