/*
 * Exercises the editor's ray picking and placement helpers against small hand-built meshes, one
 * fixed forward ray and a client level built from a set of block positions. Picks are checked for
 * which vertex or face wins by depth, preferred mesh, lateral offset and reach. Face anchors and
 * placement points are checked for the grid point they snap to.
 */
package com.fenveza.nmesh.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.fenveza.nmesh.mesh.EditableMesh;

import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

final class MeshRaycasterTest {
    /**
     * Starts at (0.1, 0.3, 0) and looks along +z, so a vertex at x 0.1, y 0.3 lies exactly on the
     * ray and its depth equals its z.
     */
    private static final MeshRaycaster.Ray FORWARD = new MeshRaycaster.Ray(new Vec3(0.1, 0.3, 0), new Vec3(0, 0, 1));

    @Test
    void vertexJustBehindItsFaceWinsButFurtherBackTheFaceDoes() {
        // The 2 by 2 quad at z 5 straddles the ray, and vertex 4 sits 0.2 behind the spot where
        // the ray meets it.
        EditableMesh mesh = mesh(new Vec3(-1, -1, 5), new Vec3(1, -1, 5), new Vec3(1, 1, 5), new Vec3(-1, 1, 5));
        mesh.addPolygonFace(List.of(0, 1, 2, 3));
        mesh.addVertex(new Vec3(0.1, 0.3, 5.2));

        MeshRaycaster.PartHit vertex = MeshRaycaster.nearestPart(FORWARD, List.of(mesh), null, MeshRaycaster.MAX_REACH);
        assertEquals(4, vertex.vertex());
        assertEquals(-1, vertex.face());

        // At 0.25 behind the face the vertex no longer wins, so the result is the face hit at
        // depth 5 with vertex -1.
        mesh.moveVertex(4, new Vec3(0.1, 0.3, 5.25));
        MeshRaycaster.PartHit face = MeshRaycaster.nearestPart(FORWARD, List.of(mesh), null, MeshRaycaster.MAX_REACH);
        assertEquals(-1, face.vertex());
        assertEquals(new Vec3(0.1, 0.3, 5), face.point());
        assertEquals(5.0, face.distance(), 1e-9);
    }

    @Test
    void vertexPickingPrefersTheNearestAlongTheRayAndThePreferredMeshOnTies() {
        EditableMesh preferred = mesh(new Vec3(0.1, 0.3, 4));
        EditableMesh other = mesh(new Vec3(0.1, 0.3, 6), new Vec3(0.1, 0.3, 4));
        // Both candidate vertices sit on the ray at depth 4, so the tie goes to the preferred mesh
        // even though it comes second in the list.
        assertSame(preferred, MeshRaycaster.nearestVertex(FORWARD, List.of(other, preferred), preferred).mesh());

        // Pushing the preferred vertex back to depth 4.5 lets the other mesh's vertex 1 at depth 4
        // win.
        preferred.moveVertex(0, new Vec3(0.1, 0.3, 4.5));
        MeshRaycaster.VertexHit nearer = MeshRaycaster.nearestVertex(FORWARD, List.of(other, preferred), preferred);
        assertSame(other, nearer.mesh());
        assertEquals(1, nearer.vertex());

        // Vertex 1 is 0.15 off the ray but at depth 7, nearer than the centred vertex at 8, so
        // depth beats lateral offset.
        EditableMesh offCentre = mesh(new Vec3(0.1, 0.3, 8), new Vec3(0.25, 0.3, 7));
        assertEquals(1, MeshRaycaster.nearestVertex(FORWARD, List.of(offCentre), null).vertex());
    }

    @Test
    void pickRadiusWidensWithDistanceAndOnlyCountsVerticesAheadWithinRange() {
        // The same 0.3 offset is accepted at depth 20 but rejected at depth 1; a vertex at depth
        // -0.5 lies behind the origin; depth 12 exceeds the explicit reach of 10.
        assertEquals(0, MeshRaycaster.nearestVertex(FORWARD, List.of(mesh(new Vec3(0.4, 0.3, 20))), null).vertex());
        assertNull(MeshRaycaster.nearestVertex(FORWARD, List.of(mesh(new Vec3(0.4, 0.3, 1))), null));
        assertNull(MeshRaycaster.nearestVertex(FORWARD, List.of(mesh(new Vec3(0.1, 0.3, -0.5))), null));
        assertNull(MeshRaycaster.nearestVertex(FORWARD, List.of(mesh(new Vec3(0.1, 0.3, 12))), null, 10));
    }

    @Test
    void faceAnchorSnapsToTheGridOfTheNearestOutlineBoxFace() {
        BlockPos block = new BlockPos(0, 64, 0);
        // On the top face the hit (0.8, 0.1) in x and z lands on (1, 0); on the west face (64.4,
        // 0.6) in y and z lands on (64.5, 0.5); with no outline boxes the whole block face is
        // used.
        assertEquals(new Vec3(1, 65, 0), MeshRaycaster.nearestFaceAnchor(block, Direction.UP, new Vec3(0.8, 65, 0.1), List.of()));
        assertEquals(new Vec3(0, 64.5, 0.5), MeshRaycaster.nearestFaceAnchor(block, Direction.WEST, new Vec3(0, 64.4, 0.6), List.of()));

        // The boxes are in block-local units; the hit at y 64.5 lies on the top of the lower slab,
        // so the anchor stays at that height while x and z go to (1, 0).
        AABB upperHalf = new AABB(0, 0.5, 0, 0.5, 1, 1);
        AABB lowerSlab = new AABB(0, 0, 0, 1, 0.5, 1);
        assertEquals(new Vec3(1, 64.5, 0),
                MeshRaycaster.nearestFaceAnchor(block, Direction.UP, new Vec3(0.9, 64.5, 0.2), List.of(upperHalf, lowerSlab)));
    }

    @Test
    void placementSnapsToAHitBlockFaceWithinReachOtherwiseToTheBlockCentreAhead() {
        // Positions added to the level's block set act as solid blocks in these tests; the eye
        // sits above the column at x 0, z 0.
        Level level = new ClientLevel(Level.OVERWORLD, new HashSet<>());
        Vec3 eye = new Vec3(0.2, 66.5, 0.9);
        Vec3 down = new Vec3(0, -1, 0);
        // With no block hit both calls land at y 63.5, three below the eye, even though the first
        // direction is scaled by 5; the call passing true comes out at the block centre in x and
        // z, the one passing false keeps the eye's x and z.
        assertEquals(new Vec3(0.5, 63.5, 0.5), MeshRaycaster.vertexPlacementPoint(level, eye, down.scale(5), true, null));
        assertEquals(new Vec3(0.2, 63.5, 0.9), MeshRaycaster.vertexPlacementPoint(level, eye, down, false, null));

        level.blocks().add(new BlockPos(0, 62, 0));
        // The top of block 62 is at y 63, 3.5 below the eye; without a player it is not used, with
        // one it is, giving the face corner (0, 63, 1) nearest to x 0.2, z 0.9.
        assertEquals(new Vec3(0.5, 63.5, 0.5), MeshRaycaster.vertexPlacementPoint(level, eye, down, true, null));
        Player player = new Player(level, UUID.randomUUID(), new Inventory());
        assertEquals(new Vec3(0, 63, 1), MeshRaycaster.vertexPlacementPoint(level, eye, down, true, player));

        level.blocks().add(new BlockPos(0, 64, 0));
        // Block 64's top at y 65 is only 1.5 below the eye and is hit even without a player.
        assertEquals(new Vec3(0, 65, 1), MeshRaycaster.vertexPlacementPoint(level, eye, down, true, null));
    }

    /**
     * Builds a mesh with a fresh id holding only the given vertices, indexed in argument order.
     */
    private static EditableMesh mesh(Vec3... vertices) {
        EditableMesh mesh = new EditableMesh(UUID.randomUUID(), "m");
        for (Vec3 vertex : vertices) mesh.addVertex(vertex);
        return mesh;
    }
}
