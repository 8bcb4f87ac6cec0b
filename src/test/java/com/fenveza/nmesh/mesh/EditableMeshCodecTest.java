/*
 * Round-trips meshes through the NBT codec and the binary buffer form and checks that every
 * compared field survives, then feeds hand-edited tags to see how decoding migrates format-1
 * collision lists and discards invalid topology and ids. sample builds on squareAndTriangle so
 * that texture, collision, material, render and collision settings are all non-default before
 * encoding.
 */
package com.fenveza.nmesh.mesh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.buffer.Unpooled;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

final class EditableMeshCodecTest {
    private static final Identifier STONE = Identifier.withDefaultNamespace("textures/block/stone.png");

    /**
     * Five vertices on the plane y 0.25; the square becomes one polygon group of two triangles and
     * (2, 1, 4) a third face, giving three faces.
     */
    private static EditableMesh squareAndTriangle() {
        EditableMesh mesh = new EditableMesh(UUID.randomUUID(), "Bridge");
        for (double[] p : new double[][] {{0, 0}, {1, 0}, {1, 1}, {0, 1}, {2, 1}}) {
            mesh.addVertex(new Vec3(p[0], 0.25, p[1]));
        }
        mesh.addPolygonFace(List.of(0, 1, 2, 3));
        mesh.addFace(2, 1, 4);
        return mesh;
    }

    /**
     * Face 0 and face 2 sit in different groups, so the square gets the texture and material while
     * only the triangle gets collision.
     */
    private static EditableMesh sample() {
        EditableMesh mesh = squareAndTriangle();
        mesh.applyTextureToFace(0, STONE);
        mesh.applyCollisionToFace(2);
        mesh.applyCollisionMaterialToGroup(mesh.faces().getFirst().groupId(), new CollisionMaterialSettings(true, false, 0.4F));
        mesh.setRenderSettings(new MeshRenderSettings(0x123456, 0.5F, Identifier.fromNamespaceAndPath("nmesh", "textures/x.png"), 2F, 0.25F, -0.5F, false, true));
        mesh.setCollisionSettings(12, 0.2F);
        return mesh;
    }

    private static CompoundTag encode(EditableMesh mesh) {
        // The cast holds because a mesh encodes to a compound; encoding errors are rethrown as
        // IllegalStateException, and decode does the same for parse errors.
        return (CompoundTag) EditableMesh.CODEC.encodeStart(NbtOps.INSTANCE, mesh).getOrThrow(IllegalStateException::new);
    }

    private static EditableMesh decode(Tag tag) {
        return EditableMesh.CODEC.parse(NbtOps.INSTANCE, tag).getOrThrow(IllegalStateException::new);
    }

    /**
     * Builds a standalone face with its own fresh group id, fixed UVs, the stone texture and the
     * default collision material, for writing straight into a tag.
     */
    private static MeshFace face(int a, int b, int c) {
        return new MeshFace(a, b, c, 0, 0, 1, 0, 0, 1, UUID.randomUUID(), false, STONE, false, CollisionMaterialSettings.DEFAULT);
    }

    /**
     * Revision is compared too, so a decoded mesh must carry the same revision counter as the one
     * written.
     */
    private static void assertSameMesh(EditableMesh expected, EditableMesh actual) {
        assertEquals(expected.id(), actual.id());
        assertEquals(expected.name(), actual.name());
        assertEquals(expected.vertices(), actual.vertices());
        assertEquals(expected.vertexIds(), actual.vertexIds());
        assertEquals(expected.edges(), actual.edges());
        assertEquals(expected.faces(), actual.faces());
        assertEquals(expected.renderSettings(), actual.renderSettings());
        assertEquals(expected.collisionResolution(), actual.collisionResolution());
        assertEquals(expected.collisionThickness(), actual.collisionThickness());
        assertEquals(expected.revision(), actual.revision());
    }

    @Test
    void nbtCodecRoundTripKeepsEveryField() {
        EditableMesh mesh = sample();
        assertSameMesh(mesh, decode(encode(mesh)));
    }

    @Test
    void binaryRoundTripKeepsEveryFieldAndConsumesTheWholeBuffer() {
        EditableMesh mesh = sample();
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        mesh.write(buffer);
        assertSameMesh(mesh, EditableMesh.read(buffer));
        // No bytes may remain, so read consumes exactly what write produced and anything written
        // after the mesh would start in the right place.
        assertEquals(0, buffer.readableBytes());
    }

    @Test
    void legacyFormatMarksFacesMatchingCollisionTrianglesAndRendersAllWithRenderTexture() {
        EditableMesh mesh = squareAndTriangle();
        List<Vec3> points = mesh.vertices();
        mesh.setRenderSettings(new MeshRenderSettings(0xFFFFFF, 1F, STONE, 1F, 0F, 0F, true, false));
        CompoundTag tag = encode(mesh);
        // collision_points lists vertices 4, 1 and 2; face (2, 0, 1) over these points is the
        // triangle (2, 1, 4), while face (0, 1, 7) names a point that does not exist.
        tag.put("collision_points", Vec3.CODEC.listOf().encodeStart(NbtOps.INSTANCE,
                List.of(points.get(4), points.get(1), points.get(2))).getOrThrow(IllegalStateException::new));
        tag.put("collision_faces", MeshFace.CODEC.listOf().encodeStart(NbtOps.INSTANCE,
                List.of(face(0, 1, 7), face(2, 0, 1))).getOrThrow(IllegalStateException::new));

        // Under format 1 the collision lists are applied: only the third face matches a collision
        // triangle, and every face is rendered with the render-settings texture.
        tag.put("format_version", new NumericTag(Tag.TAG_INT, 1));
        List<MeshFace> migrated = decode(tag).faces();
        assertEquals(List.of(false, false, true), migrated.stream().map(MeshFace::collision).toList());
        assertTrue(migrated.stream().allMatch(face -> face.rendered() && face.texture().equals(STONE)));

        // Under format 2 the same extra keys change nothing and the faces decode as written.
        tag.put("format_version", new NumericTag(Tag.TAG_INT, 2));
        assertEquals(mesh.faces(), decode(tag).faces());
    }

    @Test
    void decodeDropsInvalidTopologyAndReplacesUnparsableIds() {
        EditableMesh mesh = new EditableMesh(UUID.randomUUID(), "Broken");
        mesh.addVertex(new Vec3(0, 0, 0));
        mesh.addVertex(new Vec3(1, 0, 0));
        mesh.addVertex(new Vec3(0, 0, 1));
        UUID shared = UUID.randomUUID();
        MeshFace valid = face(0, 1, 2);
        CompoundTag tag = encode(mesh);
        // An id that is not a UUID does not fail the decode; a fresh random id replaces it each
        // time, so two decodes of the same tag differ.
        tag.putString("id", "not-a-uuid");
        // The bad entry and the second copy of the shared id are replaced, leaving three distinct
        // ids with the shared one still at index 1.
        tag.put("vertex_ids", new ListTag(List.of(new StringTag("bad"), new StringTag(shared.toString()), new StringTag(shared.toString()))));
        // Only (0, 1) survives: (1, 1) joins a vertex to itself, 3 is past the three vertices and
        // -1 is negative.
        tag.put("edges", MeshEdge.CODEC.listOf().encodeStart(NbtOps.INSTANCE, List.of(new MeshEdge(0, 1), new MeshEdge(1, 1),
                new MeshEdge(0, 3), new MeshEdge(-1, 2))).getOrThrow(IllegalStateException::new));
        // Only valid survives; the others name index 3, repeat vertex 0 or use -1.
        tag.put("faces", MeshFace.CODEC.listOf().encodeStart(NbtOps.INSTANCE, List.of(face(0, 1, 3), valid, face(0, 0, 1), face(-1, 1, 2)))
                .getOrThrow(IllegalStateException::new));

        EditableMesh decoded = decode(tag);

        // Edges are not rebuilt from the surviving face, which would add (1, 2) and (2, 0); just
        // the stored valid edge remains.
        assertEquals(List.of(new MeshEdge(0, 1)), decoded.edges());
        assertEquals(List.of(valid), decoded.faces());
        assertNotEquals(decoded.id(), decode(tag).id());
        List<UUID> ids = decoded.vertexIds();
        assertEquals(shared, ids.get(1));
        assertEquals(3, ids.stream().distinct().count());
        assertFalse(ids.contains(null));
    }
}
