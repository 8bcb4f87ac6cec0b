/*
 * Carries mesh state changes in one packet: a replaceAll flag, meshes to add or update, and mesh
 * UUIDs to drop. The stream codec writes the flag first, then each list as a count followed by its
 * entries, and reads them back in that order into unmodifiable lists. The factory methods build
 * three common shapes: a full replacement list, a single-mesh update and a single removal.
 */
package com.fenveza.nmesh.network;

import com.fenveza.nmesh.NeoMeshes;
import com.fenveza.nmesh.mesh.EditableMesh;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record MeshSyncPayload(boolean replaceAll, List<EditableMesh> meshes, List<UUID> removed) implements CustomPacketPayload {
	public static final Type<MeshSyncPayload> TYPE = new Type<>(NeoMeshes.id("mesh_sync"));

	public static final StreamCodec<RegistryFriendlyByteBuf, MeshSyncPayload> STREAM_CODEC = StreamCodec.of((buffer, payload) -> {
		buffer.writeBoolean(payload.replaceAll);
		// Each list is prefixed with its count, and the reader relies on that count to know how
		// many entries follow. At most 4096 entries of each are written, the reader's cap.
		buffer.writeVarInt(Math.min(payload.meshes.size(), 4096));
		payload.meshes.stream().limit(4096).forEach(mesh -> mesh.write(buffer));
		buffer.writeVarInt(Math.min(payload.removed.size(), 4096));
		payload.removed.stream().limit(4096).forEach(buffer::writeUUID);
	}, buffer -> {
		boolean replaceAll = buffer.readBoolean();
		// Clamping the decoded count bounds both the list's initial capacity and the loop, so the
		// reader never allocates or reads more than the writer's cap.
		int meshCount = Math.min(buffer.readVarInt(), 4096);
		List<EditableMesh> meshes = new ArrayList<>(meshCount);
		for (int i = 0; i < meshCount; i++) meshes.add(EditableMesh.read(buffer));
		int removedCount = Math.min(buffer.readVarInt(), 4096);
		List<UUID> removed = new ArrayList<>(removedCount);
		for (int i = 0; i < removedCount; i++) removed.add(buffer.readUUID());
		return new MeshSyncPayload(replaceAll, List.copyOf(meshes), List.copyOf(removed));
	});

	public static MeshSyncPayload full(List<EditableMesh> meshes) {
		// The caller's list is passed through as given, and replaceAll is true with no removals.
		return new MeshSyncPayload(true, meshes, List.of());
	}

	public static MeshSyncPayload upsert(EditableMesh mesh) {
		// The payload holds mesh.copy() rather than the mesh itself, with replaceAll false.
		return new MeshSyncPayload(false, List.of(mesh.copy()), List.of());
	}

	public static MeshSyncPayload remove(UUID meshId) {
		return new MeshSyncPayload(false, List.of(), List.of(meshId));
	}

	@Override
	public Type<MeshSyncPayload> type() {
		return TYPE;
	}
}
