/*
 * Serializes the editor selection state: an optional mesh UUID, a vertex index, a draft list of
 * face indices and two optional points. The writer and reader lambdas in STREAM_CODEC must handle
 * the fields in the same order. Each optional field is written as a presence boolean, followed by
 * its value only when it is present. Face-draft indices are capped at MAX_FACE_DRAFT on both
 * sides.
 */
package com.fenveza.nmesh.network;

import com.fenveza.nmesh.NeoMeshes;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.phys.Vec3;

public record EditorStatePayload(
        Optional<UUID> selectedMesh,
        int selectedVertex,
        List<Integer> faceDraft,
        Optional<Vec3> selectionFirst,
        Optional<Vec3> selectionSecond
) implements CustomPacketPayload {
    /**
     * Upper bound on the face-draft indices carried in one payload. writeIndices truncates the
     * list to it, and readIndices clamps the count it reads to it.
     */
    public static final int MAX_FACE_DRAFT = 256;

    public static final Type<EditorStatePayload> TYPE = new Type<>(NeoMeshes.id("editor_state"));
    public static final StreamCodec<RegistryFriendlyByteBuf, EditorStatePayload> STREAM_CODEC = StreamCodec.of(
            (buffer, payload) -> {
                buffer.writeBoolean(payload.selectedMesh.isPresent());
                payload.selectedMesh.ifPresent(buffer::writeUUID);
                // The vertex index is shifted up by one before writing and down by one on reading.
                // As a result, -1 travels as var-int 0, a single byte, instead of a five-byte
                // negative var-int. For example, 4 is written as 5 and read back as 4.
                buffer.writeVarInt(payload.selectedVertex + 1);
                writeIndices(buffer, payload.faceDraft);
                writePoint(buffer, payload.selectionFirst);
                writePoint(buffer, payload.selectionSecond);
            },
            buffer -> new EditorStatePayload(
                    buffer.readBoolean() ? Optional.of(buffer.readUUID()) : Optional.empty(),
                    buffer.readVarInt() - 1,
                    readIndices(buffer),
                    readPoint(buffer),
                    readPoint(buffer)
            )
    );

    @Override public Type<EditorStatePayload> type() { return TYPE; }

    private static void writeIndices(RegistryFriendlyByteBuf buffer, List<Integer> values) {
        // At most MAX_FACE_DRAFT indices are written, as many as the reader keeps.
        buffer.writeVarInt(Math.min(values.size(), MAX_FACE_DRAFT));
        values.stream().limit(MAX_FACE_DRAFT).forEach(buffer::writeVarInt);
    }

    private static List<Integer> readIndices(RegistryFriendlyByteBuf buffer) {
        int count = Math.min(buffer.readVarInt(), MAX_FACE_DRAFT);
        List<Integer> result = new ArrayList<>(count);
        for (int i = 0; i < count; i++) result.add(buffer.readVarInt());
        // The decoded indices are wrapped in an unmodifiable copy, so the record's list cannot be
        // changed after decoding.
        return List.copyOf(result);
    }

    private static void writePoint(RegistryFriendlyByteBuf buffer, Optional<Vec3> point) {
        buffer.writeBoolean(point.isPresent());
        point.ifPresent(value -> {
            buffer.writeDouble(value.x);
            buffer.writeDouble(value.y);
            buffer.writeDouble(value.z);
        });
    }

    private static Optional<Vec3> readPoint(RegistryFriendlyByteBuf buffer) {
        // Reads the presence flag first. The three doubles are read only when the flag is true, in
        // the x, y, z order that writePoint uses.
        return buffer.readBoolean()
                ? Optional.of(new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()))
                : Optional.empty();
    }
}
