/*
 * Turns a player's view into picks on editable meshes and into points for placing new vertices,
 * using stateless static methods. A ray from the eye is tested against every triangle face and
 * against every vertex; nearestPart weighs the two results so a vertex close to a face surface
 * wins. Placement points sit a fixed distance along the view and can snap either to a block center
 * or to the nearest corner, edge midpoint or center of the face of the block outline the player
 * looks at.
 */
package com.fenveza.nmesh.editor;

import com.fenveza.nmesh.mesh.EditableMesh;
import com.fenveza.nmesh.mesh.MeshFace;

import java.util.Collection;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class MeshRaycaster {
    /**
     * Caps both the triangle hit distance and the default vertex search distance.
     */
    public static final double MAX_REACH = 24.0D;
    public static final double VERTEX_PLACEMENT_DISTANCE = 3.0D;
    /**
     * Base perpendicular distance for a vertex pick; it grows with distance and also serves as the
     * slack by which a vertex may lie behind a face and still win.
     */
    private static final double VERTEX_PICK_RADIUS = 0.22D;

    private MeshRaycaster() {
    }

    public static Ray ray(ServerPlayer player) {
        Vec3 start = player.getEyePosition();
        // The direction is normalized so distances measured along the ray come out in blocks.
        Vec3 direction = player.getViewVector(1.0F).normalize();
        return new Ray(start, direction);
    }

    /**
     * Holding shift turns snapping off.
     */
    public static Vec3 vertexPlacementPoint(ServerPlayer player) {
        return vertexPlacementPoint(player.level(), player.getEyePosition(),
                player.getViewVector(1.0F), !player.isShiftKeyDown(), player);
    }

    /**
     * Places the point 3 blocks along the view and optionally snaps to the block center: eye
     * (10.2, 64.6, 3.9) looking along +X gives (13.2, 64.6, 3.9), snapped to (13.5, 64.5, 3.5).
     */
    public static Vec3 vertexPlacementPoint(Vec3 camera, Vec3 direction, boolean snapToBlockCenter) {
        Vec3 point = camera.add(direction.normalize().scale(VERTEX_PLACEMENT_DISTANCE));
        if (!snapToBlockCenter) return point;
        return new Vec3(Math.floor(point.x()) + 0.5D,
                Math.floor(point.y()) + 0.5D,
                Math.floor(point.z()) + 0.5D);
    }

    public static Vec3 vertexPlacementPoint(Level level,
                                            Vec3 camera,
                                            Vec3 direction,
                                            boolean snapToBlockCenter,
                                            Entity viewer) {
        Vec3 normalizedDirection = direction.normalize();
        Vec3 point = camera.add(normalizedDirection.scale(VERTEX_PLACEMENT_DISTANCE));
        if (!snapToBlockCenter) return point;

        // Players search as far as their block interaction range, but never less than the
        // placement distance; other viewers use the placement distance.
        double blockReach = viewer instanceof Player player ?
                Math.max(VERTEX_PLACEMENT_DISTANCE, player.blockInteractionRange()) :
                VERTEX_PLACEMENT_DISTANCE;
        Vec3 blockRayEnd = camera.add(normalizedDirection.scale(blockReach));
        // Clipping against block outlines with fluids ignored, so the ray stops on the shape the
        // player sees outlined.
        ClipContext context = new ClipContext(camera, blockRayEnd,
                ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, viewer);
        BlockHitResult hit = level.clip(context);
        // With no block in reach, the result is the center of the block holding the 3-block point.
        if (hit.getType() != HitResult.Type.BLOCK) return blockCenter(point);

        // The outline boxes are in block-local coordinates, which is what nearestFaceAnchor
        // expects.
        List<AABB> outline = context.getBlockShape(
                        level.getBlockState(hit.getBlockPos()), level, hit.getBlockPos())
                .toAabbs();
        return nearestFaceAnchor(hit.getBlockPos(), hit.getDirection(), hit.getLocation(), outline);
    }

    /**
     * Finds the outline box whose clicked face lies closest to the hit, then returns, in world
     * coordinates, the nearest of the nine anchors on that face: four corners, four edge midpoints
     * and the center.
     */
    public static Vec3 nearestFaceAnchor(BlockPos position,
                                         Direction face,
                                         Vec3 hitLocation,
                                         List<AABB> localOutlineBoxes) {
        // An empty outline counts as a full cube, so getFirst below always has a box.
        List<AABB> boxes = localOutlineBoxes.isEmpty() ?
                List.of(new AABB(0.0D, 0.0D, 0.0D, 1.0D, 1.0D, 1.0D)) :
                localOutlineBoxes;
        Vec3 localHit = hitLocation.subtract(
                position.getX(), position.getY(), position.getZ());

        // Strict comparison keeps the earlier box on ties.
        AABB closestBox = boxes.getFirst();
        double closestDistance = distanceToFaceSqr(localHit, face, closestBox);
        for (int i = 1; i < boxes.size(); i++) {
            AABB candidate = boxes.get(i);
            double distance = distanceToFaceSqr(localHit, face, candidate);
            if (distance < closestDistance) {
                closestDistance = distance;
                closestBox = candidate;
            }
        }

        // On the face's own axis only the face plane is a candidate (min for WEST, DOWN, NORTH;
        // max otherwise); the other two axes give min, mid and max, making 1×3×3 candidates. For a
        // full cube hit on UP at local (0.8, 1.0, 0.1), y is 1, x rounds to 1 and z to 0, giving
        // corner (1, 1, 0) plus the block position.
        double[] xs = face.getAxis() == Direction.Axis.X ?
                new double[] {face == Direction.WEST ? closestBox.minX : closestBox.maxX} :
                anchors(closestBox.minX, closestBox.maxX);
        double[] ys = face.getAxis() == Direction.Axis.Y ?
                new double[] {face == Direction.DOWN ? closestBox.minY : closestBox.maxY} :
                anchors(closestBox.minY, closestBox.maxY);
        double[] zs = face.getAxis() == Direction.Axis.Z ?
                new double[] {face == Direction.NORTH ? closestBox.minZ : closestBox.maxZ} :
                anchors(closestBox.minZ, closestBox.maxZ);

        Vec3 nearest = null;
        double nearestDistance = Double.POSITIVE_INFINITY;
        for (double x : xs) {
            for (double y : ys) {
                for (double z : zs) {
                    Vec3 corner = new Vec3(position.getX() + x,
                            position.getY() + y, position.getZ() + z);
                    double distance = corner.distanceToSqr(hitLocation);
                    if (distance < nearestDistance) {
                        nearestDistance = distance;
                        nearest = corner;
                    }
                }
            }
        }
        return nearest;
    }

    private static double[] anchors(double minimum, double maximum) {
        return new double[] {minimum, (minimum + maximum) * 0.5D, maximum};
    }

    private static Vec3 blockCenter(Vec3 point) {
        return new Vec3(Math.floor(point.x()) + 0.5D,
                Math.floor(point.y()) + 0.5D,
                Math.floor(point.z()) + 0.5D);
    }

    /**
     * Squared distance from a point to one face rectangle of the box: the face axis is fixed at
     * the face plane and the other coordinates are clamped into the box. For UP on a unit box,
     * point (1.5, 0.5, 0.5) measures to (1, 1, 0.5), giving 0.5.
     */
    private static double distanceToFaceSqr(Vec3 point,
                                            Direction face,
                                            AABB box) {
        double x = face.getAxis() == Direction.Axis.X ?
                face == Direction.WEST ? box.minX : box.maxX :
                Math.clamp(point.x, box.minX, box.maxX);
        double y = face.getAxis() == Direction.Axis.Y ?
                face == Direction.DOWN ? box.minY : box.maxY :
                Math.clamp(point.y, box.minY, box.maxY);
        double z = face.getAxis() == Direction.Axis.Z ?
                face == Direction.NORTH ? box.minZ : box.maxZ :
                Math.clamp(point.z, box.minZ, box.maxZ);
        return point.distanceToSqr(new Vec3(x, y, z));
    }

    /**
     * Tests each valid triangle of every mesh, or of only the given mesh when not null, and keeps
     * the closest intersection; returns null when nothing is hit.
     */
    public static FaceHit nearestFace(Ray ray, Collection<EditableMesh> meshes, EditableMesh only) {
        FaceHit best = null;
        for (EditableMesh mesh : meshes) {
            if (only != null && mesh != only) continue;
            for (int i = 0; i < mesh.faces().size(); i++) {
                MeshFace face = mesh.faces().get(i);
                // Faces whose vertex indices fall outside the vertex list are skipped before the
                // lookup.
                if (!face.isValidFor(mesh.vertices().size())) continue;
                Vec3 point = intersectTriangle(ray,
                        mesh.vertices().get(face.a()), mesh.vertices().get(face.b()),
                        mesh.vertices().get(face.c()));
                if (point == null) continue;
                double distance = ray.start().distanceTo(point);
                if (best == null || distance < best.distance) {
                    best = new FaceHit(mesh, i, point, distance);
                }
            }
        }
        return best;
    }

    /**
     * A vertex wins if its distance is within VERTEX_PICK_RADIUS of the face hit: a face at 5.0
     * loses to a vertex at 5.15 but beats one at 5.3. Faces are searched in every mesh; the
     * preferred mesh only affects the vertex search.
     */
    public static PartHit nearestPart(Ray ray,
                                      Collection<EditableMesh> meshes,
                                      EditableMesh preferred,
                                      double maxVertexDistance) {
        FaceHit face = nearestFace(ray, meshes, null);
        VertexHit vertex = nearestVertex(ray, meshes, preferred, maxVertexDistance);
        if (vertex != null && (face == null ||
                vertex.distance() <= face.distance() + VERTEX_PICK_RADIUS)) {
            // A vertex hit carries face -1 and a face hit carries vertex -1, which isVertex relies
            // on.
            return new PartHit(vertex.mesh(), vertex.vertex(), -1,
                    vertex.point(), vertex.distance());
        }
        return face == null ? null : new PartHit(face.mesh(), -1,
                face.face(), face.point(), face.distance());
    }

    public static VertexHit nearestVertex(Ray ray, Collection<EditableMesh> meshes, EditableMesh preferred) {
        return nearestVertex(ray, meshes, preferred, MAX_REACH);
    }

    /**
     * The preferred mesh is searched first even if it is not in the collection, and another mesh
     * replaces its hit only when strictly closer, so ties go to the preferred mesh.
     */
    public static VertexHit nearestVertex(Ray ray, Collection<EditableMesh> meshes,
                                          EditableMesh preferred, double maxDistance) {
        VertexHit best = nearestVertexIn(ray, preferred, maxDistance);
        for (EditableMesh mesh : meshes) {
            if (mesh == preferred) continue;
            VertexHit hit = nearestVertexIn(ray, mesh, maxDistance);
            if (hit != null && (best == null || hit.distance < best.distance)) best = hit;
        }
        return best;
    }

    /**
     * Projects each vertex onto the ray: "along" is its distance along the ray, and it counts as
     * hit when its perpendicular distance is within a radius growing by 0.006 per block (0.28 at
     * 10 blocks). Among hits, the one nearest along the ray wins, not the one nearest the ray.
     */
    private static VertexHit nearestVertexIn(Ray ray, EditableMesh mesh, double maxDistance) {
        if (mesh == null) return null;
        List<Vec3> points = mesh.vertices();
        VertexHit best = null;
        for (int i = 0; i < points.size(); i++) {
            Vec3 point = points.get(i);
            double along = point.subtract(ray.start()).dot(ray.direction());
            if (along < 0.0D || along > maxDistance) continue;
            Vec3 onRay = ray.start().add(ray.direction().scale(along));
            double offRay = point.distanceTo(onRay);
            double radius = VERTEX_PICK_RADIUS + along * 0.006D;
            if (offRay <= radius && (best == null || along < best.distance)) {
                best = new VertexHit(mesh, i, point, along);
            }
        }
        return best;
    }

    /**
     * Möller–Trumbore ray–triangle test: a near-zero determinant means the ray runs parallel to
     * the triangle, u and v are barycentric coordinates with a small tolerance so edge hits count,
     * and t must lie between 0 and MAX_REACH. The absolute determinant lets both sides of a face
     * be hit.
     */
    private static Vec3 intersectTriangle(Ray ray, Vec3 a, Vec3 b, Vec3 c) {
        Vec3 edge1 = b.subtract(a);
        Vec3 edge2 = c.subtract(a);
        Vec3 h = ray.direction().cross(edge2);
        double determinant = edge1.dot(h);
        if (Math.abs(determinant) < 1.0E-8D) return null;
        double inverse = 1.0D / determinant;
        Vec3 s = ray.start().subtract(a);
        double u = inverse * s.dot(h);
        if (u < -1.0E-7D || u > 1.0000001D) return null;
        Vec3 q = s.cross(edge1);
        double v = inverse * ray.direction().dot(q);
        if (v < -1.0E-7D || u + v > 1.0000001D) return null;
        double t = inverse * edge2.dot(q);
        if (t < 0.0D || t > MAX_REACH) return null;
        return ray.start().add(ray.direction().scale(t));
    }

    public record Ray(Vec3 start, Vec3 direction) {
    }

    public record FaceHit(EditableMesh mesh, int face, Vec3 point, double distance) {
    }

    public record VertexHit(EditableMesh mesh, int vertex, Vec3 point, double distance) {
    }

    public record PartHit(EditableMesh mesh,
                          int vertex,
                          int face,
                          Vec3 point,
                          double distance) {
        public boolean isVertex() { return vertex >= 0; }
    }
}
