/*
 * Carries one texture identifier, encoded as a single identifier in both directions.
 */
package com.fenveza.nmesh.network;

import com.fenveza.nmesh.NeoMeshes;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record SetRenderTexturePayload(Identifier texture) implements CustomPacketPayload {
	/**
	 * Its bytes match the other identifier-only payloads, so only the set_render_texture type id
	 * tells the receiver which handler applies.
	 */
	public static final Type<SetRenderTexturePayload> TYPE = new Type<>(NeoMeshes.id("set_render_texture"));

	public static final StreamCodec<RegistryFriendlyByteBuf, SetRenderTexturePayload> STREAM_CODEC = StreamCodec.of(
			(buffer, payload) -> buffer.writeIdentifier(payload.texture),
			buffer -> new SetRenderTexturePayload(buffer.readIdentifier())
	);

	@Override
	public Type<SetRenderTexturePayload> type() {
		return TYPE;
	}
}
