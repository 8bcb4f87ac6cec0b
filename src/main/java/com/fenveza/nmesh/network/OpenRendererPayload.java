/*
 * Carries one texture identifier, written and read with the buffer's identifier encoding.
 */
package com.fenveza.nmesh.network;

import com.fenveza.nmesh.NeoMeshes;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record OpenRendererPayload(Identifier texture) implements CustomPacketPayload {
	public static final Type<OpenRendererPayload> TYPE = new Type<>(NeoMeshes.id("open_renderer"));

	/**
	 * Any new field must be written and read at the same position by both lambdas.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, OpenRendererPayload> STREAM_CODEC = StreamCodec.of(
			(buffer, payload) -> buffer.writeIdentifier(payload.texture),
			buffer -> new OpenRendererPayload(buffer.readIdentifier())
	);

	@Override
	public Type<OpenRendererPayload> type() {
		return TYPE;
	}
}
