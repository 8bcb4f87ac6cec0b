/*
 * Carries two flags, shiftDown and doubleClick, as two booleans.
 */
package com.fenveza.nmesh.network;

import com.fenveza.nmesh.NeoMeshes;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record ToolAttackPayload(boolean shiftDown, boolean doubleClick) implements CustomPacketPayload {
	public static final Type<ToolAttackPayload> TYPE = new Type<>(NeoMeshes.id("tool_attack"));

	public static final StreamCodec<RegistryFriendlyByteBuf, ToolAttackPayload> STREAM_CODEC = StreamCodec.of(
			(buffer, payload) -> {
				// The reader's constructor arguments evaluate left to right, so shiftDown must be
				// written first to land in the first field.
				buffer.writeBoolean(payload.shiftDown);
				buffer.writeBoolean(payload.doubleClick);
			},
			buffer -> new ToolAttackPayload(buffer.readBoolean(), buffer.readBoolean())
	);

	@Override
	public Type<ToolAttackPayload> type() {
		return TYPE;
	}
}
