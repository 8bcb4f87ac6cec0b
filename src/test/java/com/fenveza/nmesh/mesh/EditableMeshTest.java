/*
 * Drives EditableMesh through its editing operations on small meshes in the y 0 plane and checks
 * the faces, edges, vertex ids and revision counter each leaves behind. Operations aimed at one
 * face act on its whole group. In these tests the revision rises by one per change and not at all
 * on a refused or no-op call. Faces are also appended straight to the live faces list to reach the
 * face cap.
 */
package com.fenveza.nmesh.mesh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

final class EditableMeshTest {
    private static final Identifier STONE = Identifier.withDefaultNamespace("textures/block/stone.png");

    /**
     * Reads the arguments as x, z pairs; each addVertex raises the revision by one, as the
     * vertex-cap test shows.
     */
    private static EditableMesh mesh(double... xz) {
        EditableMesh mesh = new EditableMesh(UUID.randomUUID(), "Test");
        for (int i = 0; i < xz.length; i += 2) {
            mesh.addVertex(new Vec3(xz[i], 0, xz[i + 1]));
        }
        return mesh;
    }

    private static EditableMesh squareAndTriangle() {
        // The square splits into two triangles in one group with only its four perimeter edges;
        // the triangle (2, 1, 4) shares edge 1-2 and adds 1-4 and 4-2, for six edges.
        EditableMesh mesh = mesh(0, 0, 1, 0, 1, 1, 0, 1, 2, 1);
        assertTrue(mesh.addPolygonFace(List.of(0, 1, 2, 3)));
        assertTrue(mesh.addFace(2, 1, 4));
        return mesh;
    }

    /**
     * Edges become unordered pairs so the checks do not depend on their stored direction or order.
     */
    private static Set<Set<Integer>> edgeSet(EditableMesh mesh) {
        return mesh.edges().stream().map(edge -> Set.of(edge.a(), edge.b())).collect(Collectors.toSet());
    }

    @Test
    void removeVertexDropsItsFacesAndEdgesAndShiftsHigherIndices() {
        EditableMesh mesh = mesh(0, 0, 1, 0, 1, 1, 0, 1, 2, 2);
        assertTrue(mesh.addFace(0, 1, 2));
        assertTrue(mesh.addFace(2, 3, 4));
        List<UUID> ids = new ArrayList<>(mesh.vertexIds());
        long revision = mesh.revision();

        // Face (0, 1, 2) uses vertex 1 and goes, face (2, 3, 4) shifts to (1, 2, 3); edges 0-1 and
        // 1-2 go, 0-2 stays though its face is gone, and 2-3, 3-4, 4-2 become 1-2, 2-3, 3-1.
        assertTrue(mesh.removeVertex(1));

        assertEquals(List.of(ids.get(0), ids.get(2), ids.get(3), ids.get(4)), mesh.vertexIds());
        assertEquals(1, mesh.faces().size());
        MeshFace face = mesh.faces().getFirst();
        assertEquals(List.of(1, 2, 3), List.of(face.a(), face.b(), face.c()));
        assertEquals(Set.of(Set.of(0, 1), Set.of(1, 2), Set.of(2, 3), Set.of(3, 1)), edgeSet(mesh));
        assertEquals(revision + 1, mesh.revision());
        // After the removal only indices 0 to 3 exist, so 4 and -1 are refused without a revision
        // change.
        assertFalse(mesh.removeVertex(4));
        assertFalse(mesh.removeVertex(-1));
        assertEquals(revision + 1, mesh.revision());
    }

    @Test
    void removeFaceRemovesWholeGroupAndEdgesNoRemainingFaceUses() {
        EditableMesh mesh = squareAndTriangle();
        assertEquals(6, mesh.edges().size());
        long revision = mesh.revision();

        // Face 1 is the second triangle of the square, so both square triangles go; the
        // square-only edges 0-1, 2-3 and 3-0 go, while 1-2 stays because the triangle still uses
        // it.
        assertTrue(mesh.removeFace(1));

        assertEquals(1, mesh.faces().size());
        assertEquals(Set.of(Set.of(1, 2), Set.of(2, 4), Set.of(4, 1)), edgeSet(mesh));
        assertEquals(revision + 1, mesh.revision());
        assertFalse(mesh.removeFace(1));
        assertEquals(revision + 1, mesh.revision());
    }

    @Test
    void textureAndUnrenderActOnWholeGroupAndBumpRevisionOnlyOnChange() {
        EditableMesh mesh = squareAndTriangle();
        long revision = mesh.revision();

        Identifier shortStone = Identifier.withDefaultNamespace("stone");
        // Face 1 shares its group with face 0, so the second call changes nothing; the short id
        // ends up stored as the full stone texture path the assertion compares against.
        assertTrue(mesh.applyTextureToFace(1, shortStone));
        assertFalse(mesh.applyTextureToFace(0, shortStone));
        assertEquals(revision + 1, mesh.revision());
        assertTrue(mesh.faces().subList(0, 2).stream().allMatch(face -> face.rendered() && face.texture().equals(STONE)));
        assertFalse(mesh.faces().get(2).rendered());

        mesh.applyTextureToFace(2, STONE);
        // Texturing face 2 and unrendering the square group each count as a change, while the
        // repeat on face 1 and index 3 do not, making three with the first texture call.
        assertTrue(mesh.unrenderFace(0));
        assertFalse(mesh.unrenderFace(1));
        assertFalse(mesh.faces().get(0).rendered() || mesh.faces().get(1).rendered());
        assertTrue(mesh.faces().get(2).rendered());
        assertFalse(mesh.applyTextureToFace(3, STONE));
        assertFalse(mesh.unrenderFace(3));
        assertEquals(revision + 3, mesh.revision());
    }

    @Test
    void collisionAndMaterialActOnWholeGroupAndBumpRevisionOnlyOnChange() {
        EditableMesh mesh = squareAndTriangle();
        long revision = mesh.revision();

        // Collision on face 0 covers face 1 too, and removal through face 1 clears face 0; the
        // triangle keeps its own setting throughout.
        assertTrue(mesh.applyCollisionToFace(0));
        assertFalse(mesh.applyCollisionToFace(1));
        assertTrue(mesh.faces().get(1).collision());
        assertFalse(mesh.faces().get(2).collision());
        mesh.applyCollisionToFace(2);
        assertTrue(mesh.removeCollisionFromFace(1));
        assertFalse(mesh.removeCollisionFromFace(0));
        assertFalse(mesh.faces().get(0).collision());
        assertTrue(mesh.faces().get(2).collision());
        assertFalse(mesh.applyCollisionToFace(3) || mesh.removeCollisionFromFace(-1));

        UUID group = mesh.faces().getFirst().groupId();
        // The 1.5 is stored as 1.0, so applying 1.0 afterwards finds nothing to change; with the
        // three collision changes the revision rises by four.
        assertTrue(mesh.applyCollisionMaterialToGroup(group, new CollisionMaterialSettings(true, true, 1.5F)));
        assertFalse(mesh.applyCollisionMaterialToGroup(group, new CollisionMaterialSettings(true, true, 1.0F)));
        CollisionMaterialSettings expected = new CollisionMaterialSettings(true, true, 1.0F);
        assertEquals(List.of(expected, expected, CollisionMaterialSettings.DEFAULT),
                mesh.faces().stream().map(MeshFace::collisionMaterial).toList());
        assertEquals(revision + 4, mesh.revision());
    }

    @Test
    void addVertexRefusesBeyondVertexCapWithoutBumpingRevision() {
        EditableMesh mesh = new EditableMesh(UUID.randomUUID(), "Full");
        for (int i = 0; i < EditableMesh.MAX_VERTICES; i++) {
            assertEquals(i, mesh.addVertex(new Vec3(i, 0, 0)));
        }

        assertEquals(-1, mesh.addVertex(Vec3.ZERO));
        assertEquals(EditableMesh.MAX_VERTICES, mesh.vertices().size());
        // After MAX_VERTICES adds the revision equals that count, so a new mesh starts at 0, and
        // the refused add returned -1 without bumping it.
        assertEquals(EditableMesh.MAX_VERTICES, mesh.revision());
    }

    @Test
    void addPolygonFaceRefusesInvalidPolygonsWithoutChangingTheMesh() {
        EditableMesh mesh = mesh(0, 0, 1, 0, 1, 1, 0, 1, 2, 2, 2, 0);
        long revision = mesh.revision();

        // Refused in turn: fewer than three vertices, a repeated vertex, index 6 past the six
        // vertices, a negative index, and (0, 4, 5, 3), whose sides 0-4 and 5-3 cross.
        assertFalse(mesh.addPolygonFace(List.of(0, 1)));
        assertFalse(mesh.addPolygonFace(List.of(0, 1, 2, 1)));
        assertFalse(mesh.addPolygonFace(List.of(0, 1, 6)));
        assertFalse(mesh.addPolygonFace(List.of(-1, 1, 2)));
        assertFalse(mesh.addPolygonFace(List.of(0, 4, 5, 3)));
        assertTrue(mesh.faces().isEmpty() && mesh.edges().isEmpty());
        assertEquals(revision, mesh.revision());

        assertTrue(mesh.addFace(0, 1, 2));
        // Filling the live list to one below MAX_FACES leaves room for a single triangle; the quad
        // needs two and is refused with no revision change, then addFace fits exactly.
        mesh.faces().addAll(Collections.nCopies(EditableMesh.MAX_FACES - 2, mesh.faces().getFirst()));
        assertFalse(mesh.addPolygonFace(List.of(0, 1, 2, 3)));
        assertEquals(EditableMesh.MAX_FACES - 1, mesh.faces().size());
        assertEquals(revision + 1, mesh.revision());
        assertTrue(mesh.addFace(1, 2, 3));
        assertEquals(EditableMesh.MAX_FACES, mesh.faces().size());
    }

    @Test
    void addPolygonFaceSplitsConcaveHexagonIntoOneUnrenderedGroupWithPerimeterEdges() {
        // The vertices trace an L shape with a reflex corner at (1, 1), so six points give 6 - 2 =
        // 4 triangles; revision 7 is six vertex adds plus one face add.
        EditableMesh mesh = mesh(0, 0, 2, 0, 2, 1, 1, 1, 1, 2, 0, 2);

        assertTrue(mesh.addPolygonFace(List.of(0, 1, 2, 3, 4, 5)));

        assertEquals(4, mesh.faces().size());
        assertEquals(1, mesh.faces().stream().map(MeshFace::groupId).distinct().count());
        assertTrue(mesh.faces().stream().noneMatch(face -> face.rendered() || face.collision()));
        // Only the hexagon's perimeter becomes edges; the internal diagonals used for the
        // triangles are not stored.
        assertEquals(Set.of(Set.of(0, 1), Set.of(1, 2), Set.of(2, 3), Set.of(3, 4), Set.of(4, 5), Set.of(5, 0)), edgeSet(mesh));
        assertEquals(6, mesh.edges().size());
        assertEquals(7, mesh.revision());
    }
}
