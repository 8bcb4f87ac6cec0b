/*
 * Checks the polygon triangulator on polygons lifted onto a tilted plane: a concave polygon in
 * either winding must give n - 2 triangles that keep its winding and cover its area, while
 * degenerate or self-crossing input comes out short.
 */
package com.fenveza.nmesh.mesh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

final class MeshPolygonTriangulatorTest {
    /**
     * Maps each (u, v) pair to (u, 0.5u + v, v), so every polygon is planar but not parallel to
     * any axis plane.
     */
    private static List<Vec3> tilted(double... uv) {
        List<Vec3> points = new ArrayList<>();
        for (int i = 0; i < uv.length; i += 2) {
            points.add(new Vec3(uv[i], 0.5 * uv[i] + uv[i + 1], uv[i + 1]));
        }
        return points;
    }

    @Test
    void concavePolygonGivesNMinusTwoTrianglesWoundLikeThePolygonInBothWindings() {
        List<Vec3> arrow = tilted(0, 0, 4, 0, 4, 3, 2, 1, 0, 3, 1, 1.5);
        for (List<Vec3> polygon : List.of(arrow, arrow.reversed())) {
            Vec3 normal = MeshPolygonTriangulator.newellNormal(polygon);
            List<MeshPolygonTriangulator.Triangle> triangles = MeshPolygonTriangulator.triangulate(polygon);

            assertEquals(polygon.size() - 2, triangles.size());
            double area = 0;
            for (MeshPolygonTriangulator.Triangle triangle : triangles) {
                Vec3 a = polygon.get(triangle.a());
                Vec3 cross = polygon.get(triangle.b()).subtract(a).cross(polygon.get(triangle.c()).subtract(a));
                // Each triangle's cross product must point the same way as the Newell normal,
                // whose length is twice the polygon area, so the summed triangle areas equal half
                // of it.
                assertTrue(cross.dot(normal) > 0, "triangle " + triangle + " flips the winding");
                area += cross.length() / 2;
            }
            assertEquals(normal.length() / 2, area, 1.0E-9);
        }
    }

    @Test
    void degenerateOrSelfIntersectingPolygonsGiveTooFewTriangles() {
        // Two points, or four collinear points, yield no triangles at all.
        assertEquals(List.of(), MeshPolygonTriangulator.triangulate(tilted(0, 0, 1, 1)));
        assertEquals(List.of(), MeshPolygonTriangulator.triangulate(tilted(0, 0, 1, 1, 2, 2, 3, 3)));
        for (List<Vec3> crossed : List.of(tilted(4, 4, 3, 4, 3, 0, 2, 3, 4, 0), tilted(1, 4, 6, 6, 3, 1, 0, 5, 4, 4, 5, 6))) {
            assertTrue(MeshPolygonTriangulator.triangulate(crossed).size() < crossed.size() - 2);
        }
    }
}
