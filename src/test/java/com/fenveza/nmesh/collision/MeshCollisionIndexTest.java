/*
 * Checks MeshCollisionIndex directly on small quads built with EditableMesh, without Host. A fresh
 * ClientLevel holds the index for the level-based calls, while clipMovementAgainstMesh tests one
 * mesh on its own. Boxes are 0.6 wide and 1.8 tall with their feet at the given y, and every
 * vector is compared per component within SKIN.
 */
package com.fenveza.nmesh.collision;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenveza.nmesh.mesh.CollisionMaterialSettings;
import com.fenveza.nmesh.mesh.EditableMesh;

import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

final class MeshCollisionIndexTest {
    /**
     * Tolerance for vector comparisons; also small enough to show that a blocked box stops short
     * of the face.
     */
    private static final double SKIN = 1e-6;

    /**
     * Wall at x = 2, box from x 0.7 to 1.3, so a +1 move is clipped to 0.7, a little under so the
     * box ends outside. Before applyCollisionToAll and after remove, the full move passes. replace
     * is called again after the faces change.
     */
    @Test
    void indexedWallStopsABoxOnlyWhileItsFacesCollide() {
        Level level = level();
        EditableMesh wall = quad(new Vec3(2, 64, -2), new Vec3(2, 64, 2), new Vec3(2, 67, 2), new Vec3(2, 67, -2));
        AABB box = entityBox(1, 64, 0);
        Vec3 move = new Vec3(1, 0, 0);

        MeshCollisionIndex.replace(level, wall);
        assertVec(move, MeshCollisionIndex.clipMovement(level, box, move));

        wall.applyCollisionToAll();
        MeshCollisionIndex.replace(level, wall);
        Vec3 blocked = MeshCollisionIndex.clipMovement(level, box, move);
        assertEquals(0.7, blocked.x, SKIN);
        assertTrue(blocked.x < 0.7, "the box must stay outside the wall");

        MeshCollisionIndex.remove(level, wall.id());
        assertVec(move, MeshCollisionIndex.clipMovement(level, box, move));
    }

    /**
     * Same wall: only x is clipped to 0.7 and the z part 0.5 is kept, so the box slides.
     */
    @Test
    void diagonalMoveIntoAWallSlidesAlongIt() {
        EditableMesh wall = quad(new Vec3(2, 64, -2), new Vec3(2, 64, 2), new Vec3(2, 67, 2), new Vec3(2, 67, -2));
        wall.applyCollisionToAll();
        assertVec(new Vec3(0.7, 0, 0.5), MeshCollisionIndex.clipMovementAgainstMesh(wall, entityBox(1, 64, 0), new Vec3(1, 0, 0.5)));
    }

    /**
     * The ramp rises 3 over 4 along z (64 at z 0, 67 at z 4). Walkable case: after the move the
     * box front is at z 0.8, where the ramp is at 64.6, so the feet rise from 64.3 by 0.3 while z
     * stays 1. Slippery case: the front meets the ramp at z 0.4 (height 64.3) after 0.6. The
     * remaining 0.4 times 0.8 along (0, 0.6, 0.8) gives (0, 0.192, 0.256), for a total of (0,
     * 0.192, 0.856).
     */
    @Test
    void walkableSlopeKeepsHorizontalSpeedAndLiftsTheBoxUnlessMarkedSlippery() {
        EditableMesh ramp = quad(new Vec3(-2, 64, 0), new Vec3(2, 64, 0), new Vec3(2, 67, 4), new Vec3(-2, 67, 4));
        ramp.applyCollisionToAll();
        AABB box = entityBox(0, 64.3, -0.5);
        Vec3 move = new Vec3(0, 0, 1);

        assertVec(new Vec3(0, 0.3, 1), MeshCollisionIndex.clipMovementAgainstMesh(ramp, box, move));

        ramp.applyCollisionMaterialToGroup(ramp.faces().getFirst().groupId(), new CollisionMaterialSettings(true, false, 0));
        assertVec(new Vec3(0, 0.192, 0.856), MeshCollisionIndex.clipMovementAgainstMesh(ramp, box, move));
    }

    /**
     * Floor at y 64. A diagonal move across its inside must pass untouched with the feet 1e-5
     * below the surface. A move with a downward part keeps its full horizontal motion with y 0.
     */
    @Test
    void seamBetweenTrianglesOfOneFaceDoesNotCatchASlidingBox() {
        EditableMesh floor = quad(new Vec3(-2, 64, -2), new Vec3(2, 64, -2), new Vec3(2, 64, 2), new Vec3(-2, 64, 2));
        floor.applyCollisionToAll();
        Vec3 across = new Vec3(2, 0, 2);

        assertVec(across, MeshCollisionIndex.clipMovementAgainstMesh(floor, entityBox(-1, 64 - 1e-5, -1), across));
        assertVec(across, MeshCollisionIndex.clipMovementAgainstMesh(floor, entityBox(-1, 64, -1), new Vec3(2, -0.1, 2)));
    }

    /**
     * On ice with slipperiness 0.8, x becomes 0.8 × 0.5 + 0.2 × 0.1 = 0.42 from the recorded and
     * the wanted move, and y is not blended. Rising moves, feet 0.5 above the floor and a floor
     * with ice off all keep the wanted move.
     */
    @Test
    void iceFloorBlendsInLastMovementOnlyWhenStandingOnItAndNotRising() {
        Player onIce = standingOn(new CollisionMaterialSettings(false, true, 0.8F), 64);
        MeshCollisionIndex.recordMovement(onIce, new Vec3(0.5, -0.3, 0));
        assertVec(new Vec3(0.42, -0.08, 0), MeshCollisionIndex.prepareMovement(onIce, new Vec3(0.1, -0.08, 0)));
        assertVec(new Vec3(0.1, 0.42, 0), MeshCollisionIndex.prepareMovement(onIce, new Vec3(0.1, 0.42, 0)));

        Player airborne = standingOn(new CollisionMaterialSettings(false, true, 0.8F), 64.5);
        MeshCollisionIndex.recordMovement(airborne, new Vec3(0.5, 0, 0));
        assertVec(new Vec3(0.1, 0, 0), MeshCollisionIndex.prepareMovement(airborne, new Vec3(0.1, 0, 0)));

        Player onGrip = standingOn(new CollisionMaterialSettings(false, false, 0.8F), 64);
        MeshCollisionIndex.recordMovement(onGrip, new Vec3(0.5, 0, 0));
        assertVec(new Vec3(0.1, 0, 0), MeshCollisionIndex.prepareMovement(onGrip, new Vec3(0.1, 0, 0)));
    }

    /**
     * Indexes a 4 × 4 floor at y 64, with the material on its group, into a new level. It then
     * places a player whose eye at feetY + 1.62 puts its feet at feetY.
     */
    private static Player standingOn(CollisionMaterialSettings material, double feetY) {
        Level level = level();
        EditableMesh floor = quad(new Vec3(-2, 64, -2), new Vec3(2, 64, -2), new Vec3(2, 64, 2), new Vec3(-2, 64, 2));
        floor.applyCollisionToAll();
        floor.applyCollisionMaterialToGroup(floor.faces().getFirst().groupId(), material);
        MeshCollisionIndex.replace(level, floor);
        Player player = new Player(level, UUID.randomUUID(), new Inventory());
        player.setEyePosition(new Vec3(0, feetY + 1.62, 0));
        return player;
    }

    private static Level level() {
        return new ClientLevel(Level.OVERWORLD, new HashSet<>());
    }

    /**
     * One polygon face over the four vertices, without collision until applyCollisionToAll.
     */
    private static EditableMesh quad(Vec3 a, Vec3 b, Vec3 c, Vec3 d) {
        EditableMesh mesh = new EditableMesh(UUID.randomUUID(), "m");
        List.of(a, b, c, d).forEach(mesh::addVertex);
        mesh.addPolygonFace(List.of(0, 1, 2, 3));
        return mesh;
    }

    private static AABB entityBox(double x, double feetY, double z) {
        return new AABB(x - 0.3, feetY, z - 0.3, x + 0.3, feetY + 1.8, z + 0.3);
    }

    private static void assertVec(Vec3 expected, Vec3 actual) {
        assertEquals(expected.x, actual.x, SKIN, () -> "x of " + actual);
        assertEquals(expected.y, actual.y, SKIN, () -> "y of " + actual);
        assertEquals(expected.z, actual.z, SKIN, () -> "z of " + actual);
    }
}
