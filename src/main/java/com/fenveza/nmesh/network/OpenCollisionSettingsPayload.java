/*
 * Carries a mesh UUID, a group UUID and collision material settings, encoded as the two UUIDs
 * followed by the settings. The settings helpers are package-visible so that other payloads in
 * this package reuse the same layout, as SetCollisionSettingsPayload does. Both writing and
 * reading pass the settings through sanitized().
 */
package com.fenveza.nmesh.network;

import com.fenveza.nmesh.NeoMeshes;
import com.fenveza.nmesh.mesh.CollisionMaterialSettings;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record OpenCollisionSettingsPayload(UUID meshId, UUID groupId, CollisionMaterialSettings settings) implements CustomPacketPayload {
	public static final Type<OpenCollisionSettingsPayload> TYPE = new Type<>(NeoMeshes.id("open_collision_settings"));

	public static final StreamCodec<RegistryFriendlyByteBuf, OpenCollisionSettingsPayload> STREAM_CODEC = StreamCodec.of(
			OpenCollisionSettingsPayload::write,
			OpenCollisionSettingsPayload::read
	);

	private static void write(RegistryFriendlyByteBuf buffer, OpenCollisionSettingsPayload payload) {
		buffer.writeUUID(payload.meshId);
		buffer.writeUUID(payload.groupId);
		writeSettings(buffer, payload.settings);
	}

	private static OpenCollisionSettingsPayload read(RegistryFriendlyByteBuf buffer) {
		return new OpenCollisionSettingsPayload(buffer.readUUID(), buffer.readUUID(), readSettings(buffer));
	}

	/**
	 * Writes two booleans and then a float, in the order readSettings expects. A change here must
	 * be mirrored there, and it alters every payload that embeds these bytes.
	 */
	static void writeSettings(RegistryFriendlyByteBuf buffer, CollisionMaterialSettings settings) {
		CollisionMaterialSettings value = settings.sanitized();
		buffer.writeBoolean(value.slipperySlope());
		buffer.writeBoolean(value.iceMode());
		buffer.writeFloat(value.slipperiness());
	}

	/**
	 * Java evaluates constructor arguments left to right, so the reads follow the write order:
	 * slippery slope, ice mode, slipperiness. Sanitizing again on read does not depend on the
	 * sender having done so.
	 */
	static CollisionMaterialSettings readSettings(RegistryFriendlyByteBuf buffer) {
		return new CollisionMaterialSettings(
				buffer.readBoolean(),
				buffer.readBoolean(),
				buffer.readFloat()
		).sanitized();
	}

	@Override
	public Type<OpenCollisionSettingsPayload> type() {
		return TYPE;
	}
}
