/*
 * Carries a mesh UUID, a group UUID, collision material settings and a wholeMesh flag. It encodes
 * the two UUIDs, then the settings through OpenCollisionSettingsPayload's shared helpers, then the
 * flag. Its layout therefore begins like OpenCollisionSettingsPayload, and the settings are
 * sanitized both when written and when read.
 */
package com.fenveza.nmesh.network;

import com.fenveza.nmesh.NeoMeshes;
import com.fenveza.nmesh.mesh.CollisionMaterialSettings;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record SetCollisionSettingsPayload(UUID meshId, UUID groupId, CollisionMaterialSettings settings, boolean wholeMesh) implements CustomPacketPayload {
	public static final Type<SetCollisionSettingsPayload> TYPE = new Type<>(NeoMeshes.id("set_collision_settings"));

	public static final StreamCodec<RegistryFriendlyByteBuf, SetCollisionSettingsPayload> STREAM_CODEC = StreamCodec.of(
			SetCollisionSettingsPayload::write,
			SetCollisionSettingsPayload::read
	);

	private static void write(RegistryFriendlyByteBuf buffer, SetCollisionSettingsPayload payload) {
		buffer.writeUUID(payload.meshId);
		buffer.writeUUID(payload.groupId);
		OpenCollisionSettingsPayload.writeSettings(buffer, payload.settings);
		// The flag follows the settings, so readSettings must consume exactly the bytes
		// writeSettings produced for this boolean to line up.
		buffer.writeBoolean(payload.wholeMesh);
	}

	private static SetCollisionSettingsPayload read(RegistryFriendlyByteBuf buffer) {
		return new SetCollisionSettingsPayload(
				buffer.readUUID(),
				buffer.readUUID(),
				OpenCollisionSettingsPayload.readSettings(buffer),
				buffer.readBoolean()
		);
	}

	@Override
	public Type<SetCollisionSettingsPayload> type() {
		return TYPE;
	}
}
