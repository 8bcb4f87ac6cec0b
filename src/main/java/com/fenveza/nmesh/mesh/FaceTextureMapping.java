/*
 * Computes texture coordinates for planar faces. It projects the vertices onto an in-plane basis:
 * U comes from the first vertex to the first later vertex that is not coincident with it, and V is
 * perpendicular to U within the polygon's plane. Each coordinate is then stretched to the 0..1
 * range of the polygon's own bounding box. fitted sends a triangle through fittedPolygon and
 * applies one shared scale and offset. When the triangle is degenerate it falls back to a fixed
 * corner layout. Results depend only on vertex positions and their order.
 */
package com.fenveza.nmesh.mesh;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

/** Deterministic, camera-independent UVs for generated mesh faces. */
public final class FaceTextureMapping {
   /**
    * Squared-length threshold for rejecting coincident vertices and a zero normal, and the floor
    * for each span so the division never hits zero.
    */
   private static final double EPSILON = 1.0E-10;

   private FaceTextureMapping() {
   }

   /** Fits a single triangle to one texture tile, then applies scale and offset. */
   public static Uv fitted(Vec3 a, Vec3 b, Vec3 c, float textureScale, float textureOffsetU, float textureOffsetV) {
      List<UvPoint> projected = fittedPolygon(List.of(a, b, c));
      // Degenerate triangles come back empty and get the corners (0,0), (1,0), (0,1), the same
      // layout MeshFace's codec uses for missing UVs.
      if (projected.size() != 3) {
         return transform(0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 1.0F, textureScale, textureOffsetU, textureOffsetV);
      }

      UvPoint uvA = projected.get(0);
      UvPoint uvB = projected.get(1);
      UvPoint uvC = projected.get(2);
      return transform(uvA.u(), uvA.v(), uvB.u(), uvB.v(), uvC.u(), uvC.v(),
         textureScale, textureOffsetU, textureOffsetV);
   }

   /**
    * Projects planar vertices onto their own face plane and stretches them across one texture tile.
    * Returns an empty list for fewer than three vertices or a degenerate polygon.
    */
   public static List<UvPoint> fittedPolygon(List<Vec3> vertices) {
      if (vertices.size() < 3) {
         return List.of();
      }

      // The U axis follows the first edge that has length, so vertex 0 always maps to u = 0 before
      // stretching and that edge runs along +U.
      Vec3 origin = vertices.getFirst();
      Vec3 axisU = null;
      for (int index = 1; index < vertices.size(); index++) {
         Vec3 candidate = vertices.get(index).subtract(origin);
         if (candidate.lengthSqr() >= EPSILON) {
            axisU = candidate.normalize();
            break;
         }
      }

      Vec3 normal = MeshPolygonTriangulator.newellNormal(vertices);
      // Collinear input has a zero normal, so it is rejected even when a U axis was found.
      if (axisU == null || normal.lengthSqr() < EPSILON) {
         return List.of();
      }
      // Normalized again because a non-planar polygon's normal need not be exactly perpendicular
      // to axisU.
      Vec3 axisV = normal.normalize().cross(axisU).normalize();

      List<double[]> raw = new ArrayList<>(vertices.size());
      double minU = Double.POSITIVE_INFINITY;
      double maxU = Double.NEGATIVE_INFINITY;
      double minV = Double.POSITIVE_INFINITY;
      double maxV = Double.NEGATIVE_INFINITY;
      for (Vec3 vertex : vertices) {
         Vec3 local = vertex.subtract(origin);
         double u = local.dot(axisU);
         double v = local.dot(axisV);
         raw.add(new double[] {u, v});
         minU = Math.min(minU, u);
         maxU = Math.max(maxU, u);
         minV = Math.min(minV, v);
         maxV = Math.max(maxV, v);
      }

      // A polygon with no extent along one axis divides by EPSILON, so every vertex gets 0 on that
      // axis.
      double spanU = Math.max(EPSILON, maxU - minU);
      double spanV = Math.max(EPSILON, maxV - minV);
      List<UvPoint> projected = new ArrayList<>(vertices.size());
      // Example: raw (u,v) of (0,0), (2,0), (0,4) give spans 2 and 4 and map to (0,0), (1,0),
      // (0,1).
      for (double[] uv : raw) {
         projected.add(new UvPoint((float) ((uv[0] - minU) / spanU), (float) ((uv[1] - minV) / spanV)));
      }
      // One point per input vertex, in input order, so indices line up with the vertex list.
      return List.copyOf(projected);
   }

   /**
    * Scale is applied before offset. For example, scale 2 with offset (0.5, 0.5) maps corner (1,0)
    * to (2.5, 0.5).
    */
   private static Uv transform(
      float uA,
      float vA,
      float uB,
      float vB,
      float uC,
      float vC,
      float textureScale,
      float textureOffsetU,
      float textureOffsetV
   ) {
      return new Uv(
         uA * textureScale + textureOffsetU,
         vA * textureScale + textureOffsetV,
         uB * textureScale + textureOffsetU,
         vB * textureScale + textureOffsetV,
         uC * textureScale + textureOffsetU,
         vC * textureScale + textureOffsetV
      );
   }

   public record UvPoint(float u, float v) {
   }

   public record Uv(float uA, float vA, float uB, float vB, float uC, float vC) {
   }
}
