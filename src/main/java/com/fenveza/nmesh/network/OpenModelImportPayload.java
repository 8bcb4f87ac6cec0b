/*
 * Carries a single offhand flag, encoded as one boolean in both directions.
 */
package com.fenveza.nmesh.network;

import com.fenveza.nmesh.NeoMeshes;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record OpenModelImportPayload(boolean offhand) implements CustomPacketPayload {
	public static final Type<OpenModelImportPayload> TYPE = new Type<>(NeoMeshes.id("open_model_import"));

	/**
	 * The flag is the whole payload, so adding a field means extending both lambdas in the same
	 * order.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, OpenModelImportPayload> STREAM_CODEC = StreamCodec.of(
			(buffer, payload) -> buffer.writeBoolean(payload.offhand),
			buffer -> new OpenModelImportPayload(buffer.readBoolean())
	);

	@Override
	public Type<OpenModelImportPayload> type() {
		return TYPE;
	}
}
