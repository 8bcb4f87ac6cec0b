/*
 * Carries a mesh template together with a placement position and an offhand flag. write puts the
 * template first through its own encoding, then the position as three doubles, then the flag, and
 * read consumes them in that same order.
 */
package com.fenveza.nmesh.network;

import com.fenveza.nmesh.NeoMeshes;
import com.fenveza.nmesh.mesh.MeshTemplateData;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.phys.Vec3;

public record OpenMeshTemplateDraftPayload(MeshTemplateData template, Vec3 placement, boolean offhand) implements CustomPacketPayload {
	public static final Type<OpenMeshTemplateDraftPayload> TYPE = new Type<>(NeoMeshes.id("open_mesh_template_draft"));

	public static final StreamCodec<RegistryFriendlyByteBuf, OpenMeshTemplateDraftPayload> STREAM_CODEC = StreamCodec.of(
			OpenMeshTemplateDraftPayload::write,
			OpenMeshTemplateDraftPayload::read
	);

	private static void write(RegistryFriendlyByteBuf buffer, OpenMeshTemplateDraftPayload payload) {
		payload.template.write(buffer);
		// The coordinates are written as full doubles, so the position round-trips with no loss of
		// precision.
		buffer.writeDouble(payload.placement.x);
		buffer.writeDouble(payload.placement.y);
		buffer.writeDouble(payload.placement.z);
		buffer.writeBoolean(payload.offhand);
	}

	/**
	 * Arguments evaluate left to right, so the template is read before x, y, z and the flag, as
	 * write laid them out.
	 */
	private static OpenMeshTemplateDraftPayload read(RegistryFriendlyByteBuf buffer) {
		return new OpenMeshTemplateDraftPayload(
				MeshTemplateData.read(buffer),
				new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
				buffer.readBoolean()
		);
	}

	@Override
	public Type<OpenMeshTemplateDraftPayload> type() {
		return TYPE;
	}
}
