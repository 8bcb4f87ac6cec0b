/*
 * Carries a placement position, three rotation angles and an offhand flag. write lays them out as
 * three doubles for x, y, z, three floats for pitch, yaw and roll, then one boolean, and read
 * rebuilds them in that same order.
 */
package com.fenveza.nmesh.network;

import com.fenveza.nmesh.NeoMeshes;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.phys.Vec3;

public record PlaceMeshTemplatePayload(Vec3 placement, float pitch, float yaw, float roll, boolean offhand) implements CustomPacketPayload {
	public static final Type<PlaceMeshTemplatePayload> TYPE = new Type<>(NeoMeshes.id("place_mesh_template"));

	public static final StreamCodec<RegistryFriendlyByteBuf, PlaceMeshTemplatePayload> STREAM_CODEC = StreamCodec.of(
			PlaceMeshTemplatePayload::write,
			PlaceMeshTemplatePayload::read
	);

	private static void write(RegistryFriendlyByteBuf buffer, PlaceMeshTemplatePayload payload) {
		buffer.writeDouble(payload.placement.x);
		buffer.writeDouble(payload.placement.y);
		buffer.writeDouble(payload.placement.z);
		// The angles are float fields, so writing them as floats loses nothing.
		buffer.writeFloat(payload.pitch);
		buffer.writeFloat(payload.yaw);
		buffer.writeFloat(payload.roll);
		buffer.writeBoolean(payload.offhand);
	}

	/**
	 * Arguments evaluate left to right, so pitch, yaw and roll land in the right fields only while
	 * their reads keep this order.
	 */
	private static PlaceMeshTemplatePayload read(RegistryFriendlyByteBuf buffer) {
		return new PlaceMeshTemplatePayload(
				new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
				buffer.readFloat(),
				buffer.readFloat(),
				buffer.readFloat(),
				buffer.readBoolean()
		);
	}

	@Override
	public Type<PlaceMeshTemplatePayload> type() {
		return TYPE;
	}
}
