/*
 * Carries a selection tool action together with a texture identifier. The action goes on the wire
 * as its enum ordinal in a VarInt, followed by the identifier. The reader rejects any ordinal
 * outside the enum with a DecoderException before it reads the identifier. The one-argument
 * constructor fills in MeshRenderSettings.DEFAULT_TEXTURE for callers that give only an action.
 */
package com.fenveza.nmesh.network;

import com.fenveza.nmesh.NeoMeshes;
import com.fenveza.nmesh.mesh.MeshRenderSettings;

import io.netty.handler.codec.DecoderException;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record SelectionActionPayload(Action action, Identifier texture) implements CustomPacketPayload {
	public static final Type<SelectionActionPayload> TYPE = new Type<>(NeoMeshes.id("selection_action"));

	public static final StreamCodec<RegistryFriendlyByteBuf, SelectionActionPayload> STREAM_CODEC = StreamCodec.of((buffer, payload) -> {
		buffer.writeVarInt(payload.action.ordinal());
		buffer.writeIdentifier(payload.texture);
	}, buffer -> {
		int id = buffer.readVarInt();
		// With six constants, ids 0 to 5 decode, while 6 or any negative id throws.
		if(id < 0 || id >= Action.values().length) {
			throw new DecoderException("Unknown Selection Tool action " + id);
		}
		return new SelectionActionPayload(Action.values()[id], buffer.readIdentifier());
	});

	public SelectionActionPayload(Action action) {
		this(action, MeshRenderSettings.DEFAULT_TEXTURE);
	}

	@Override
	public Type<SelectionActionPayload> type() {
		return TYPE;
	}

	/**
	 * Ordinals are the wire format, so reordering or inserting constants changes which action a
	 * number decodes to. Appending at the end keeps the existing numbers.
	 */
	public enum Action {
		DESELECT_FACE_VERTICES,
		DELETE_VERTICES,
		DELETE_FACES,
		UNRENDER_FACES,
		TEXTURE_FACES,
		CLEAR_SELECTION
	}
}
