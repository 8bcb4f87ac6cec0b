/*
 * Exercises the network payloads through their StreamCodecs on unpooled buffers. roundTrip encodes
 * and decodes a value and also requires that the decoder consumes exactly the bytes the encoder
 * wrote. assertRefused feeds hand-written bytes and requires a DecoderException. Some bounds
 * refuse the payload outright: catalogue and upload counts, PNG sizes and action ordinals. Others
 * only clamp: the face-draft length and the mesh-sync count are cut to their maxima on both encode
 * and decode, and an out-of-range collision value comes back clamped.
 */
package com.fenveza.nmesh.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenveza.nmesh.NeoMeshes;
import com.fenveza.nmesh.mesh.CollisionMaterialSettings;
import com.fenveza.nmesh.mesh.EditableMesh;
import com.fenveza.nmesh.mesh.MeshTemplateData;
import com.fenveza.nmesh.modelimport.ImportedItemModelAsset;
import com.fenveza.nmesh.modelimport.ImportedTextureAsset;

import io.netty.buffer.Unpooled;
import io.netty.handler.codec.DecoderException;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.IntStream;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

final class PayloadCodecTest {
    @Test
    void meshSyncRoundTripKeepsMeshGeometryMaterialsAndRemovedIds() {
        // A quad with one polygon face, collision on every face and a custom material on its
        // group, so that materials are part of the round trip.
        EditableMesh mesh = new EditableMesh(UUID.randomUUID(), "Roof");
        mesh.addVertex(new Vec3(0, 64, 0));
        mesh.addVertex(new Vec3(2, 64, 0));
        mesh.addVertex(new Vec3(2, 65, 2));
        mesh.addVertex(new Vec3(0, 65, 2));
        mesh.addPolygonFace(List.of(0, 1, 2, 3));
        mesh.applyCollisionToAll();
        mesh.applyCollisionMaterialToGroup(mesh.faces().getFirst().groupId(), new CollisionMaterialSettings(true, false, 0.4F));
        List<UUID> removed = List.of(UUID.randomUUID(), UUID.randomUUID());

        // replaceAll is false and two removed ids are sent, so the flag and the removed list are
        // both checked apart from the meshes.
        MeshSyncPayload decoded = roundTrip(MeshSyncPayload.STREAM_CODEC, new MeshSyncPayload(false, List.of(mesh), removed));

        assertFalse(decoded.replaceAll());
        assertEquals(removed, decoded.removed());
        EditableMesh copy = decoded.meshes().getFirst();
        assertEquals(mesh.id(), copy.id());
        assertEquals(mesh.vertices(), copy.vertices());
        assertEquals(mesh.vertexIds(), copy.vertexIds());
        assertEquals(mesh.edges(), copy.edges());
        assertEquals(mesh.faces(), copy.faces());
        assertEquals(mesh.revision(), copy.revision());
    }

    @Test
    void smallPayloadsRoundTripFieldByField() {
        EditorStatePayload empty = new EditorStatePayload(Optional.empty(), -1, List.of(), Optional.empty(), Optional.empty());
        RegistryFriendlyByteBuf buffer = buffer();
        EditorStatePayload.STREAM_CODEC.encode(buffer, empty);
        // Five fields in five bytes means every field costs one byte. A plain VarInt of -1 takes
        // five bytes, so the -1 must be written more compactly.
        assertEquals(5, buffer.readableBytes(), "no vertex and no points must cost one byte each");
        assertEquals(empty, EditorStatePayload.STREAM_CODEC.decode(buffer));

        EditorStatePayload full = new EditorStatePayload(Optional.of(UUID.randomUUID()), 5, List.of(7, 0, 3),
                Optional.of(new Vec3(1.5, -2.25, 3)), Optional.empty());
        assertEquals(full, roundTrip(EditorStatePayload.STREAM_CODEC, full));

        PlaceMeshTemplatePayload place = new PlaceMeshTemplatePayload(new Vec3(1, 2, 3), 10F, 20F, 30F, true);
        assertEquals(place, roundTrip(PlaceMeshTemplatePayload.STREAM_CODEC, place));

        SelectionActionPayload action = new SelectionActionPayload(SelectionActionPayload.Action.TEXTURE_FACES, NeoMeshes.id("textures/wall.png"));
        assertEquals(action, roundTrip(SelectionActionPayload.STREAM_CODEC, action));

        UUID mesh = UUID.randomUUID();
        UUID group = UUID.randomUUID();
        SetCollisionSettingsPayload settings = roundTrip(SetCollisionSettingsPayload.STREAM_CODEC,
                new SetCollisionSettingsPayload(mesh, group, new CollisionMaterialSettings(true, false, 1.5F), true));
        // The value 1.5 comes back as 1.0, so the codec clamps it rather than refusing the
        // payload.
        assertEquals(new SetCollisionSettingsPayload(mesh, group, new CollisionMaterialSettings(true, false, 1.0F), true), settings);
    }

    @Test
    void textureCataloguesRefuseBadCountsAndOversizedPngs() {
        // Counts of -1 and 2,049 are refused, and so is a PNG length one over MAX_PNG_BYTES.
        assertRefused(ImportedTexturesPayload.STREAM_CODEC, buffer -> buffer.writeVarInt(-1));
        assertRefused(ImportedTexturesPayload.STREAM_CODEC, buffer -> buffer.writeVarInt(2_049));
        assertRefused(ImportedTexturesPayload.STREAM_CODEC, buffer -> {
            buffer.writeVarInt(1);
            buffer.writeIdentifier(NeoMeshes.id("big"));
            buffer.writeVarInt(ImportedTextureAsset.MAX_PNG_BYTES + 1);
        });

        // Three arbitrary bytes under a plain id decode without complaint, so this codec does not
        // check PNG content or hash naming.
        ImportedTextureAsset texture = new ImportedTextureAsset(NeoMeshes.id("small"), new byte[] {1, 2, 3});
        ImportedTexturesPayload decoded = roundTrip(ImportedTexturesPayload.STREAM_CODEC, new ImportedTexturesPayload(List.of(texture)));
        assertEquals(texture.id(), decoded.textures().getFirst().id());
    }

    @Test
    void modelUploadRefusesNegativeAndTooManyTextures() {
        MeshTemplateData template = MeshTemplateData.imported("chair", List.of(Vec3.ZERO), List.of(), List.of());
        // After a valid template, texture counts of -1 and 129 are refused.
        for (int count : new int[] {-1, 129}) {
            assertRefused(ImportModelPayload.STREAM_CODEC, buffer -> {
                template.write(buffer);
                buffer.writeVarInt(count);
            });
        }

        // The scale and the offhand flag come back as sent.
        ImportModelPayload upload = new ImportModelPayload(template, List.of(), 0.5, true);
        ImportModelPayload decoded = roundTrip(ImportModelPayload.STREAM_CODEC, upload);
        assertEquals(0.5, decoded.importScale());
        assertTrue(decoded.offhand());
    }

    @Test
    void itemModelCatalogueRefusesBadCountsAndIdsItCouldNotHaveGenerated() {
        // Item-model catalogue counts of -1 and 129 are refused.
        assertRefused(ImportedItemModelsPayload.STREAM_CODEC, buffer -> buffer.writeVarInt(-1));
        assertRefused(ImportedItemModelsPayload.STREAM_CODEC, buffer -> buffer.writeVarInt(129));

        MeshTemplateData template = MeshTemplateData.imported("chair", List.of(Vec3.ZERO), List.of(), List.of());
        ImportedItemModelAsset valid = new ImportedItemModelAsset(NeoMeshes.id("chair"), template, 1.0F);
        assertEquals(valid.id(), roundTrip(ImportedItemModelsPayload.STREAM_CODEC,
                new ImportedItemModelsPayload(List.of(valid))).models().getFirst().id());
        // A reserved path and a path with a slash are both written by the encoder, but the decoder
        // refuses the whole catalogue, even with a valid model ahead of them.
        for (String path : List.of("collision_tool", "my/chair")) {
            ImportedItemModelAsset invalid = new ImportedItemModelAsset(NeoMeshes.id(path), template, 1.0F);
            assertRefused(ImportedItemModelsPayload.STREAM_CODEC,
                    buffer -> ImportedItemModelsPayload.STREAM_CODEC.encode(buffer, new ImportedItemModelsPayload(List.of(valid, invalid))));
        }
    }

    @Test
    void selectionActionRefusesUnknownOrdinals() {
        // -1 and values().length lie just outside the range of valid ordinals.
        for (int ordinal : new int[] {-1, SelectionActionPayload.Action.values().length}) {
            assertRefused(SelectionActionPayload.STREAM_CODEC, buffer -> {
                buffer.writeVarInt(ordinal);
                buffer.writeIdentifier(NeoMeshes.id("t"));
            });
        }
    }

    @Test
    void oversizedListCountsAreClampedInsteadOfRefused() {
        // Raw editor state: no mesh, a one-byte vertex field, a count 44 above MAX_FACE_DRAFT
        // followed by only MAX_FACE_DRAFT entries, then two absent corners. The decoder must stop
        // after MAX_FACE_DRAFT entries and still line up with the trailing flags.
        RegistryFriendlyByteBuf state = buffer();
        state.writeBoolean(false);
        state.writeVarInt(0);
        state.writeVarInt(EditorStatePayload.MAX_FACE_DRAFT + 44);
        for (int i = 0; i < EditorStatePayload.MAX_FACE_DRAFT; i++) state.writeVarInt(i);
        state.writeBoolean(false);
        state.writeBoolean(false);
        EditorStatePayload draft = EditorStatePayload.STREAM_CODEC.decode(state);
        assertEquals(EditorStatePayload.MAX_FACE_DRAFT, draft.faceDraft().size());
        assertEquals(0, state.readableBytes());

        RegistryFriendlyByteBuf sync = buffer();
        EditableMesh mesh = new EditableMesh(UUID.randomUUID(), "m");
        // replaceAll is true and the count of 5,000 is followed by only 4,096 meshes and an empty
        // removed list. Decoding must read 4,096 meshes and then the removed count.
        sync.writeBoolean(true);
        sync.writeVarInt(5_000);
        for (int i = 0; i < 4_096; i++) mesh.write(sync);
        sync.writeVarInt(0);
        MeshSyncPayload decoded = MeshSyncPayload.STREAM_CODEC.decode(sync);
        assertEquals(4_096, decoded.meshes().size());
        assertEquals(List.of(), decoded.removed());

        Optional<Vec3> corner = Optional.of(new Vec3(1, 2, 3));
        List<Integer> longDraft = IntStream.range(0, EditorStatePayload.MAX_FACE_DRAFT + 44).boxed().toList();
        // The encoder truncates the draft to MAX_FACE_DRAFT as well, and the second corner still
        // arrives intact after it.
        EditorStatePayload sent = roundTrip(EditorStatePayload.STREAM_CODEC,
                new EditorStatePayload(Optional.empty(), -1, longDraft, corner, corner));
        assertEquals(longDraft.subList(0, EditorStatePayload.MAX_FACE_DRAFT), sent.faceDraft());
        assertEquals(corner, sent.selectionSecond());

        List<UUID> removed = List.of(UUID.randomUUID());
        // 4,097 meshes are sent and 4,096 arrive, and the removed list that follows still decodes,
        // so encoder and decoder agree on the clamped count.
        MeshSyncPayload synced = roundTrip(MeshSyncPayload.STREAM_CODEC,
                new MeshSyncPayload(true, Collections.nCopies(4_097, mesh), removed));
        assertEquals(4_096, synced.meshes().size());
        assertEquals(removed, synced.removed());
    }

    private static RegistryFriendlyByteBuf buffer() {
        return new RegistryFriendlyByteBuf(Unpooled.buffer());
    }

    private static <T> T roundTrip(StreamCodec<RegistryFriendlyByteBuf, T> codec, T value) {
        RegistryFriendlyByteBuf buffer = buffer();
        codec.encode(buffer, value);
        T decoded = codec.decode(buffer);
        // A mismatch between what the encoder writes and what the decoder reads shows up here as
        // leftover bytes.
        assertEquals(0, buffer.readableBytes(), "decoder must consume exactly what the encoder wrote");
        return decoded;
    }

    /**
     * The writer builds the raw bytes by hand, so a test can send values that the encoder itself
     * would never produce.
     */
    private static void assertRefused(StreamCodec<RegistryFriendlyByteBuf, ?> codec, Consumer<RegistryFriendlyByteBuf> writer) {
        RegistryFriendlyByteBuf buffer = buffer();
        writer.accept(buffer);
        assertThrows(DecoderException.class, () -> codec.decode(buffer));
    }
}
