/*
 * Keeps the client's copy of synced meshes and the latest editor state in static fields. Sync
 * payloads are applied as an optional full replacement, then removals, then additions or updates.
 * Each change is mirrored into MeshCollisionIndex for the loaded level, and then MeshWorldRenderer
 * is invalidated. Joining or leaving a server resets everything, and leaving also drops imported
 * textures and item models.
 */
package com.fenveza.nmesh.client;

import com.fenveza.nmesh.collision.MeshCollisionIndex;
import com.fenveza.nmesh.mesh.EditableMesh;
import com.fenveza.nmesh.network.EditorStatePayload;
import com.fenveza.nmesh.network.MeshSyncPayload;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

public final class MeshClientState {
    /**
     * Insertion order is kept, so meshes() iterates in first-sync order, and re-putting an
     * existing id keeps its old position.
     */
    private static final Map<UUID, EditableMesh> MESHES = new LinkedHashMap<>();
    private static EditorStatePayload editor = emptyEditor();
    /**
     * Level whose collision index accept last wrote to, so replaceAll and clear() can purge it
     * even after the client's level changed.
     */
    private static ClientLevel indexedLevel;

    private MeshClientState() {
    }

    public static void initialize() {
        ClientPlayConnectionEvents.JOIN.register((listener, sender, client) -> clear());
        ClientPlayConnectionEvents.DISCONNECT.register((listener, client) -> {
            clear();
            ImportedTextureResourcePack.clear(client);
            ImportedItemModelRegistry.clear();
        });
    }

    public static void accept(Minecraft client, MeshSyncPayload payload) {
        ClientLevel level = client.level;
        if (payload.replaceAll()) {
            if (indexedLevel != null) {
                MeshCollisionIndex.clear(indexedLevel);
            }
            MESHES.clear();
        }
        // Removals run before additions, so an id listed in both removed and meshes ends up
        // present with the new mesh. With no level loaded the map is still updated, but collision
        // indexing is skipped.
        payload.removed().forEach(id -> {
            MESHES.remove(id);
            if (level != null) {
                MeshCollisionIndex.remove(level, id);
            }
        });
        for (EditableMesh mesh : payload.meshes()) {
            MESHES.put(mesh.id(), mesh);
            if (level != null) {
                MeshCollisionIndex.replace(level, mesh);
            }
        }
        indexedLevel = level;
        MeshWorldRenderer.invalidate(payload);
    }

    public static void accept(EditorStatePayload payload) {
        editor = payload;
    }

    public static Collection<EditableMesh> meshes() {
        return MESHES.values();
    }

    public static EditableMesh mesh(UUID id) {
        return MESHES.get(id);
    }

    public static EditorStatePayload editor() {
        return editor;
    }

    /**
     * The collision index is cleared while indexedLevel still points at the level it was written
     * to, before the field is nulled.
     */
    public static void clear() {
        if (indexedLevel != null) {
            MeshCollisionIndex.clear(indexedLevel);
        }
        indexedLevel = null;
        MESHES.clear();
        editor = emptyEditor();
        MeshWorldRenderer.clearCache();
    }

    private static EditorStatePayload emptyEditor() {
        return new EditorStatePayload(Optional.empty(), -1, List.of(), Optional.empty(), Optional.empty());
    }
}
