/*
 * Carries a single shiftDown flag, written and read as one boolean.
 */
package com.fenveza.nmesh.network;

import com.fenveza.nmesh.NeoMeshes;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record ToolMiddleClickPayload(boolean shiftDown) implements CustomPacketPayload {
	/**
	 * The tool_middle_click id alone separates it from other one-boolean payloads such as
	 * OpenModelImportPayload, whose bytes are identical.
	 */
	public static final Type<ToolMiddleClickPayload> TYPE = new Type<>(NeoMeshes.id("tool_middle_click"));

	public static final StreamCodec<RegistryFriendlyByteBuf, ToolMiddleClickPayload> STREAM_CODEC = StreamCodec.of(
			(buffer, payload) -> buffer.writeBoolean(payload.shiftDown),
			buffer -> new ToolMiddleClickPayload(buffer.readBoolean())
	);

	@Override
	public Type<ToolMiddleClickPayload> type() {
		return TYPE;
	}
}
