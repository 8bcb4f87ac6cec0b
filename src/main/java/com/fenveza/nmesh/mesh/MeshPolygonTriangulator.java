package com.fenveza.nmesh.mesh;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

/** Splits planar polygons into triangles by ear clipping, keeping the polygon's winding. */
public final class MeshPolygonTriangulator {
   private static final double EPSILON = 1.0E-10;

   private MeshPolygonTriangulator() {
   }

   /** Returns the polygon's Newell normal, not normalized; its length is twice the area (near zero if degenerate). */
   public static Vec3 newellNormal(List<Vec3> polygon) {
      double x = 0.0;
      double y = 0.0;
      double z = 0.0;
      for (int index = 0; index < polygon.size(); index++) {
         Vec3 current = polygon.get(index);
         Vec3 next = polygon.get((index + 1) % polygon.size());
         x += (current.y - next.y) * (current.z + next.z);
         y += (current.z - next.z) * (current.x + next.x);
         z += (current.x - next.x) * (current.y + next.y);
      }
      return new Vec3(x, y, z);
   }

   /**
    * Triangulates a simple polygon into n - 2 triangles of corner indices, each wound like the polygon.
    * Degenerate polygons give an empty list; if no ear is found (e.g. self-intersecting input), the
    * triangles found so far are returned. Collinear corners are never clipped as zero-area ears, and a
    * remaining vertex lying exactly on a candidate ear blocks it, which may rarely leave such input short.
    */
   public static List<Triangle> triangulate(List<Vec3> polygon) {
      if (polygon.size() < 3) {
         return List.of();
      }
      Vec3 normal = newellNormal(polygon);
      if (normal.lengthSqr() < EPSILON) {
         return List.of();
      }

      // 2D basis in the polygon's plane with axisU x axisV = normal, so the polygon winds counter-clockwise.
      Vec3 unitNormal = normal.normalize();
      Vec3 helper = Math.abs(unitNormal.x) < 0.9 ? new Vec3(1.0, 0.0, 0.0) : new Vec3(0.0, 1.0, 0.0);
      Vec3 axisU = helper.cross(unitNormal).normalize();
      Vec3 axisV = unitNormal.cross(axisU);
      double[] us = new double[polygon.size()];
      double[] vs = new double[polygon.size()];
      List<Integer> remaining = new ArrayList<>(polygon.size());
      for (int index = 0; index < polygon.size(); index++) {
         us[index] = polygon.get(index).dot(axisU);
         vs[index] = polygon.get(index).dot(axisV);
         remaining.add(index);
      }

      List<Triangle> triangles = new ArrayList<>(polygon.size() - 2);
      while (remaining.size() > 3) {
         int ear = findEar(remaining, us, vs);
         if (ear < 0) {
            return List.copyOf(triangles);
         }
         int size = remaining.size();
         triangles.add(new Triangle(
            remaining.get((ear + size - 1) % size), remaining.get(ear), remaining.get((ear + 1) % size)));
         remaining.remove(ear);
      }
      if (cross(remaining.get(0), remaining.get(1), remaining.get(2), us, vs) > EPSILON) {
         triangles.add(new Triangle(remaining.get(0), remaining.get(1), remaining.get(2)));
      }
      return List.copyOf(triangles);
   }

   /** Returns the position in {@code remaining} of a clippable corner, or -1 if there is none. */
   private static int findEar(List<Integer> remaining, double[] us, double[] vs) {
      int size = remaining.size();
      for (int position = 0; position < size; position++) {
         int a = remaining.get((position + size - 1) % size);
         int b = remaining.get(position);
         int c = remaining.get((position + 1) % size);
         if (cross(a, b, c, us, vs) <= EPSILON) {
            continue;
         }
         boolean blocked = false;
         for (int other : remaining) {
            if (other != a && other != b && other != c && insideOrOn(other, a, b, c, us, vs)) {
               blocked = true;
               break;
            }
         }
         if (!blocked) {
            return position;
         }
      }
      return -1;
   }

   private static boolean insideOrOn(int point, int a, int b, int c, double[] us, double[] vs) {
      return cross(a, b, point, us, vs) >= -EPSILON
         && cross(b, c, point, us, vs) >= -EPSILON
         && cross(c, a, point, us, vs) >= -EPSILON;
   }

   /** Twice the signed 2D area of (a, b, c); positive when counter-clockwise. */
   private static double cross(int a, int b, int c, double[] us, double[] vs) {
      return (us[b] - us[a]) * (vs[c] - vs[a]) - (vs[b] - vs[a]) * (us[c] - us[a]);
   }

   /** One triangle as indices into the triangulated polygon. */
   public record Triangle(int a, int b, int c) {
   }
}
