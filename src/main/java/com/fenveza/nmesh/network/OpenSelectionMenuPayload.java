/*
 * Carries the currently chosen texture identifier, encoded as a single identifier in both
 * directions.
 */
package com.fenveza.nmesh.network;

import com.fenveza.nmesh.NeoMeshes;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record OpenSelectionMenuPayload(Identifier currentTexture) implements CustomPacketPayload {
	/**
	 * The open_selection_menu id is all that separates this payload from the other identifier-only
	 * payloads, whose bytes are identical.
	 */
	public static final Type<OpenSelectionMenuPayload> TYPE = new Type<>(NeoMeshes.id("open_selection_menu"));

	public static final StreamCodec<RegistryFriendlyByteBuf, OpenSelectionMenuPayload> STREAM_CODEC = StreamCodec.of(
			(buffer, payload) -> buffer.writeIdentifier(payload.currentTexture),
			buffer -> new OpenSelectionMenuPayload(buffer.readIdentifier())
	);

	@Override
	public Type<OpenSelectionMenuPayload> type() {
		return TYPE;
	}
}
