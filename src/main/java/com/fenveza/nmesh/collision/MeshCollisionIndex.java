/*
 * Works out how far an axis-aligned entity box can move before it hits the triangle meshes stored
 * for each level. Each mesh becomes a list of slightly inset collision triangles, bucketed into
 * 16-unit sections and cached per mesh id and revision inside a per-level index. A movement
 * request is swept against candidate triangles up to five times: the box stops just short of the
 * earliest hit, then slides or climbs along that surface. recordMovement and prepareMovement share
 * a per-entity store of horizontal momentum, which is blended into the next request while the
 * entity stands on flat ice material. On server levels the index is resynced from MeshWorldState
 * before each query.
 */
package com.fenveza.nmesh.collision;

import com.fenveza.nmesh.mesh.CollisionMaterialSettings;
import com.fenveza.nmesh.mesh.EditableMesh;
import com.fenveza.nmesh.mesh.MeshFace;
import com.fenveza.nmesh.mesh.MeshWorldState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class MeshCollisionIndex {
    /**
     * Each solver pass resolves one contact; motion still left after the fifth pass is dropped
     * from the result.
     */
    private static final int MAX_SOLVER_ITERATIONS = 5;
    /**
     * 4096 sections; a query box spanning more than this scans the mesh's whole triangle list
     * instead of section buckets.
     */
    private static final int MAX_QUERY_SECTIONS = 16 * 16 * 16;
    /**
     * A triangle whose bounds cover more than 512 sections goes into the large-triangle list
     * rather than being copied into every bucket.
     */
    private static final int MAX_INDEX_SECTIONS_PER_TRIANGLE = 8 * 8 * 8;
    private static final double AXIS_EPSILON = 1.0e-12;
    private static final double TIME_EPSILON = 1.0e-8;
    private static final double MOTION_EPSILON = 1.0e-10;
    /**
     * Gap, in world units, kept between the box and a surface when motion stops at a hit.
     */
    private static final double CONTACT_SKIN = 1.0e-7;
    /**
     * Tolerance for treating a box face as lying on a triangle's plane; also how far below the box
     * the support query reaches.
     */
    private static final double PLANE_TOUCH_EPSILON = 2.0e-6;
    private static final double BROADPHASE_MARGIN = 1.0e-6;
    /**
     * Largest distance a vertex is pulled toward its group centre, and the largest amount a
     * boundary edge's projection is shrunk.
     */
    private static final double OUTER_EDGE_INSET = 0.001;
    /**
     * A normal with y at or above this counts as flat ground; walkable slopes lie between
     * WALKABLE_NORMAL_Y and this.
     */
    private static final double FLAT_NORMAL_Y = 0.999999;
    private static final double WALKABLE_NORMAL_Y = 0.05;
    private static final Vec3 X_AXIS = new Vec3(1.0, 0.0, 0.0);
    private static final Vec3 Y_AXIS = new Vec3(0.0, 1.0, 0.0);
    private static final Vec3 Z_AXIS = new Vec3(0.0, 0.0, 1.0);
    /**
     * Weak keys let an unloaded level's index be collected; the synchronized wrapper does not
     * cover iteration, so clearServer locks the map around removeIf.
     */
    private static final Map<Level, WorldIndex> WORLDS = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Last resolved horizontal motion for each entity, with y forced to zero; read by
     * prepareMovement on the next step.
     */
    private static final Map<Entity, Vec3> HORIZONTAL_MOMENTUM = Collections.synchronizedMap(new WeakHashMap<>());

    private MeshCollisionIndex() {
    }

    /**
     * A null level is ignored; otherwise the level's index is created if needed and the mesh is
     * rebuilt only when its revision changed.
     */
    public static void replace(Level level, EditableMesh mesh) {
        if (level != null) {
            world(level).replace(mesh);
        }
    }

    /**
     * Looks the level up without creating an index, so removing from a level never seen is a
     * no-op.
     */
    public static void remove(Level level, UUID meshId) {
        WorldIndex index = WORLDS.get(level);
        if (index != null) {
            index.meshes.remove(meshId);
        }
    }

    /**
     * Movement shorter than 1e-10 is returned untouched without touching any index. Server levels
     * pull the current mesh set from saved state on every call, while other levels see only what
     * replace and remove have put in.
     */
    public static Vec3 clipMovement(Level level, AABB box, Vec3 movement) {
        if (level == null || movement.lengthSqr() < MOTION_EPSILON * MOTION_EPSILON) {
            return movement;
        }

        WorldIndex index = world(level);
        if (level instanceof ServerLevel serverLevel) {
            index.ensureServerState(serverLevel);
        }
        return clipAgainstTriangles(box, movement, index::query);
    }

    /**
     * Momentum is applied only when the entity is not rising, rests on flat ice material with
     * positive slipperiness, and has a recorded horizontal motion longer than 1e-10; in every
     * other case the request passes through unchanged.
     */
    public static Vec3 prepareMovement(Entity entity, Vec3 requested) {
        if (entity == null || requested.y > MOTION_EPSILON) {
            return requested;
        }

        CollisionMaterialSettings material = supportingFlatMaterial(entity.level(), entity.getBoundingBox());
        if (material == null || !material.iceMode() || material.slipperiness() <= 0.0F) {
            return requested;
        }

        Vec3 previous = HORIZONTAL_MOMENTUM.get(entity);
        if (previous == null || horizontalLengthSqr(previous) < MOTION_EPSILON * MOTION_EPSILON) {
            return requested;
        }

        return applyIceMomentum(requested, previous, material.slipperiness());
    }

    /**
     * Callers pass the motion after clipping, so a box stopped by a wall carries no momentum into
     * the next prepareMovement.
     */
    public static void recordMovement(Entity entity, Vec3 resolved) {
        if (entity == null) {
            return;
        }
        HORIZONTAL_MOMENTUM.put(entity, new Vec3(resolved.x, 0.0, resolved.z));
    }

    /**
     * Linear blend of the two horizontal parts, with slipperiness clamped to [0, 1]; y is kept
     * from the request. Example: requested x 0.1, previous x 0.3, slipperiness 0.8 gives 0.1*0.2 +
     * 0.3*0.8 = 0.26.
     */
    static Vec3 applyIceMomentum(Vec3 requested, Vec3 previous, float slipperiness) {
        double blend = Math.clamp(slipperiness, 0.0F, 1.0F);
        return new Vec3(
            requested.x * (1.0 - blend) + previous.x * blend,
            requested.y,
            requested.z * (1.0 - blend) + previous.z * blend
        );
    }

    /**
     * Drops the level's index and the momentum of every entity whose current level is this one.
     */
    public static void clear(Level level) {
        WORLDS.remove(level);
        HORIZONTAL_MOMENTUM.keySet().removeIf(entity -> entity.level() == level);
    }

    /**
     * Removes every server-level index under the map's own lock, then drops momentum for entities
     * on server levels.
     */
    public static void clearServer() {
        synchronized (WORLDS) {
            WORLDS.keySet().removeIf(level -> level instanceof ServerLevel);
        }
        HORIZONTAL_MOMENTUM.keySet().removeIf(entity -> entity.level() instanceof ServerLevel);
    }

    /**
     * Builds triangles afresh from the mesh on each call and filters them only by bounds, with no
     * section index or cache.
     */
    static Vec3 clipMovementAgainstMesh(EditableMesh mesh, AABB box, Vec3 movement) {
        List<CollisionTriangle> triangles = triangles(mesh);
        return clipAgainstTriangles(box, movement, swept -> triangles.stream()
            .filter(triangle -> triangle.bounds.intersects(swept))
            .toList());
    }

    /**
     * Works in time fractions of the still-unresolved motion: each pass finds the earliest hit,
     * adds the travel up to just before it, and turns what is left into motion along the hit
     * surface.
     */
    private static Vec3 clipAgainstTriangles(AABB originalBox, Vec3 requested, TriangleQuery query) {
        AABB box = originalBox;
        Vec3 resolved = Vec3.ZERO;
        Vec3 remaining = requested;

        // The loop also ends early once the leftover motion is shorter than 1e-10.
        for (int iteration = 0; iteration < MAX_SOLVER_ITERATIONS && !(remaining.lengthSqr() < MOTION_EPSILON * MOTION_EPSILON); iteration++) {
            // The broadphase box covers the whole path of this pass, so any triangle the sweep
            // could reach is a candidate.
            AABB swept = box.expandTowards(remaining).inflate(BROADPHASE_MARGIN);
            SweepHit earliest = null;
            for (CollisionTriangle triangle : query.query(swept)) {
                SweepHit hit = sweep(box, remaining, triangle);
                if (hit != null && (earliest == null || hit.time < earliest.time)) {
                    earliest = hit;
                }
            }
            // A pass with no hit means the rest of the motion is free, so it is added in full.
            if (earliest == null) {
                resolved = resolved.add(remaining);
                break;
            }

            // The skin is converted from distance to time by dividing by the motion length.
            // Example: length 0.5 and hit time 0.4 give 0.4 - 2e-7/0.5. If the motion is shorter
            // than the skin, the divisor becomes the skin itself and the time clamps to 0.
            double length = Math.sqrt(remaining.lengthSqr());
            double safeTime = Math.max(0.0, earliest.time - CONTACT_SKIN / Math.max(length, CONTACT_SKIN));
            Vec3 travel = remaining.scale(safeTime);
            resolved = resolved.add(travel);
            box = box.move(travel);

            // The leftover is measured from the true hit time, not the backed-off one, so the skin
            // gap is not carried into the next pass.
            remaining = remaining.scale(Math.max(0.0, 1.0 - earliest.time));
            // Only motion pushing into the surface (negative dot with the normal) is redirected;
            // motion along or away from it passes on unchanged.
            double intoSurface = remaining.dot(earliest.normal);
            if (intoSurface < 0.0) {
                if (isStairLikeSlope(earliest)) {
                    Vec3 horizontal = new Vec3(remaining.x, 0.0, remaining.z);
                    // Solves n·(h + y·up) = 0 for y, so the motion lies in the plane at full
                    // horizontal speed. Example: normal (-0.6, 0.8, 0) and horizontal (0.1, 0, 0)
                    // give y = 0.06 / 0.8 = 0.075.
                    double surfaceY = -horizontal.dot(earliest.normal) / earliest.normal.y;
                    remaining = new Vec3(horizontal.x, surfaceY, horizontal.z);
                } else {
                    // Removes the into-surface component, so the leftover motion slides along the
                    // plane.
                    remaining = remaining.subtract(earliest.normal.scale(intoSurface));
                }
            }
        }

        return resolved;
    }

    /**
     * Swept separating-axis test of the box against one triangle. The axes are the triangle
     * normal, the three world axes, and edge-cross-axis directions for boundary edges only. A box
     * already resting on the plane is handled first, before any sweep.
     */
    private static SweepHit sweep(AABB box, Vec3 motion, CollisionTriangle triangle) {
        Vec3 center = box.getCenter();
        Vec3 half = new Vec3(box.getXsize() * 0.5, box.getYsize() * 0.5, box.getZsize() * 0.5);
        PlaneContact planeContact = touchingPlane(center, half, triangle);
        // When the box sits on the plane and overlaps the triangle, it is blocked at time 0 only
        // if it moves into the plane; moving along or away gives no hit, so resting contact never
        // stops sliding.
        if (planeContact != null && overlapsAtRest(center, half, triangle)) {
            double intoPlane = motion.dot(planeContact.normal);
            if (intoPlane < -MOTION_EPSILON) {
                return new SweepHit(0.0, planeContact.normal, triangle.material);
            }
            return null;
        }

        // Collects the latest entry time and the earliest exit time over all tested axes, plus the
        // axis that set the entry.
        SweepAccumulator accumulator = new SweepAccumulator();

        if (!testAxis(triangle.normal, center, half, motion, triangle, accumulator)
            || !testAxis(X_AXIS, center, half, motion, triangle, accumulator)
            || !testAxis(Y_AXIS, center, half, motion, triangle, accumulator)
            || !testAxis(Z_AXIS, center, half, motion, triangle, accumulator)) {
            return null;
        }

        Vec3 ab = triangle.b.subtract(triangle.a);
        Vec3 bc = triangle.c.subtract(triangle.b);
        Vec3 ca = triangle.a.subtract(triangle.c);
        // Edges shared by two faces of the same group are not boundaries and add no axes.
        for (CollisionEdge edge : List.of(
            new CollisionEdge(ab, triangle.a, triangle.c, triangle.abBoundary),
            new CollisionEdge(bc, triangle.b, triangle.a, triangle.bcBoundary),
            new CollisionEdge(ca, triangle.c, triangle.b, triangle.caBoundary)
        )) {
            if (edge.boundary
                && (!testBoundaryAxis(edge.direction.cross(X_AXIS), center, half, motion, triangle, edge, accumulator)
                || !testBoundaryAxis(edge.direction.cross(Y_AXIS), center, half, motion, triangle, edge, accumulator)
                || !testBoundaryAxis(edge.direction.cross(Z_AXIS), center, half, motion, triangle, edge, accumulator))) {
                return null;
            }
        }

        // No hit when the overlap ends before the motion starts, begins after it ends, started
        // before time 0 (already penetrating without resting contact), or no moving axis set a
        // normal.
        if (accumulator.exit < -TIME_EPSILON
            || accumulator.entry > 1.0 + TIME_EPSILON
            || accumulator.entry < -TIME_EPSILON
            || accumulator.normal == null) {
            return null;
        }

        Vec3 normal = accumulator.normal.normalize();
        // If the box touches the plane but the deciding axis is not close to the plane normal, the
        // plane normal is used instead, and only when the motion goes into the plane.
        if (planeContact != null && Math.abs(normal.dot(planeContact.normal)) < FLAT_NORMAL_Y) {
            if (motion.dot(planeContact.normal) < -MOTION_EPSILON) {
                return new SweepHit(Math.clamp(accumulator.entry, 0.0, 1.0), planeContact.normal, triangle.material);
            }
            return null;
        }
        // A normal that the motion does not head against means a graze or departure, which is not
        // treated as a hit.
        if (motion.dot(normal) >= -MOTION_EPSILON) {
            return null;
        }
        return new SweepHit(Math.clamp(accumulator.entry, 0.0, 1.0), normal, triangle.material);
    }

    /**
     * Sloped, non-flat, non-slippery surfaces are handled like stairs: instead of
     * projecting the leftover motion onto the plane, only the horizontal motion is
     * kept and the vertical component is solved from the plane normal.
     */
    private static boolean isStairLikeSlope(SweepHit hit) {
        // Walkable slopes only, and never slippery ramps.
        return hit.normal.y > WALKABLE_NORMAL_Y
            && hit.normal.y < FLAT_NORMAL_Y
            && !hit.material.slipperySlope();
    }

    /**
     * Returns the ice material with the highest slipperiness among triangles the box rests on from
     * above: the contact normal, oriented toward the box, must have y of at least 0.999999.
     * Non-ice triangles are skipped, and null means no such support.
     */
    private static CollisionMaterialSettings supportingFlatMaterial(Level level, AABB box) {
        if (level == null) {
            return null;
        }
        WorldIndex index = world(level);
        if (level instanceof ServerLevel serverLevel) {
            index.ensureServerState(serverLevel);
        }

        Vec3 center = box.getCenter();
        Vec3 half = new Vec3(box.getXsize() * 0.5, box.getYsize() * 0.5, box.getZsize() * 0.5);
        AABB supportQuery = box.inflate(BROADPHASE_MARGIN).expandTowards(0.0, -PLANE_TOUCH_EPSILON, 0.0);
        CollisionMaterialSettings strongest = null;
        for (CollisionTriangle triangle : index.query(supportQuery)) {
            PlaneContact contact = touchingPlane(center, half, triangle);
            if (contact == null || contact.normal.y < FLAT_NORMAL_Y || !overlapsAtRest(center, half, triangle)) {
                continue;
            }
            CollisionMaterialSettings candidate = triangle.material;
            if (candidate.iceMode() && (strongest == null || candidate.slipperiness() > strongest.slipperiness())) {
                strongest = candidate;
            }
        }
        return strongest;
    }

    private static double horizontalLengthSqr(Vec3 vector) {
        return vector.x * vector.x + vector.z * vector.z;
    }

    /**
     * Compares the centre's signed distance from the plane with the box's projected radius on the
     * normal; they must match within 2e-6. The returned normal is flipped to face the box centre.
     * Example: half-height 0.9, normal (0, 1, 0), plane y 64, centre y 64.9 gives distance 0.9,
     * radius 0.9, and contact normal up.
     */
    private static PlaneContact touchingPlane(Vec3 center, Vec3 half, CollisionTriangle triangle) {
        Vec3 normal = triangle.normal;
        double radius = half.x * Math.abs(normal.x)
            + half.y * Math.abs(normal.y)
            + half.z * Math.abs(normal.z);
        double signedDistance = center.dot(normal) - triangle.a.dot(normal);
        if (Math.abs(Math.abs(signedDistance) - radius) > PLANE_TOUCH_EPSILON) {
            return null;
        }
        return new PlaneContact(signedDistance >= 0.0 ? normal : normal.scale(-1.0));
    }

    /**
     * Static version of the sweep's axis set, allowing a 1e-6 margin, to confirm that a plane
     * contact lies within the triangle's extent.
     */
    private static boolean overlapsAtRest(Vec3 center, Vec3 half, CollisionTriangle triangle) {
        if (!overlapsOnAxis(triangle.normal, center, half, triangle)
            || !overlapsOnAxis(X_AXIS, center, half, triangle)
            || !overlapsOnAxis(Y_AXIS, center, half, triangle)
            || !overlapsOnAxis(Z_AXIS, center, half, triangle)) {
            return false;
        }

        for (CollisionEdge edge : List.of(
            new CollisionEdge(triangle.b.subtract(triangle.a), triangle.a, triangle.c, triangle.abBoundary),
            new CollisionEdge(triangle.c.subtract(triangle.b), triangle.b, triangle.a, triangle.bcBoundary),
            new CollisionEdge(triangle.a.subtract(triangle.c), triangle.c, triangle.b, triangle.caBoundary)
        )) {
            if (edge.boundary && (!overlapsOnBoundaryAxis(edge.direction.cross(X_AXIS), center, half, triangle, edge)
                || !overlapsOnBoundaryAxis(edge.direction.cross(Y_AXIS), center, half, triangle, edge)
                || !overlapsOnBoundaryAxis(edge.direction.cross(Z_AXIS), center, half, triangle, edge))) {
                return false;
            }
        }
        return true;
    }

    /**
     * An axis of near-zero length, such as a cross product of parallel vectors, cannot separate
     * anything, so it counts as overlapping.
     */
    private static boolean overlapsOnAxis(Vec3 axis, Vec3 boxCenter, Vec3 boxHalf, CollisionTriangle triangle) {
        if (axis.lengthSqr() < AXIS_EPSILON) {
            return true;
        }
        double centerProjection = boxCenter.dot(axis);
        double boxRadius = boxHalf.x * Math.abs(axis.x)
            + boxHalf.y * Math.abs(axis.y)
            + boxHalf.z * Math.abs(axis.z);
        double boxMin = centerProjection - boxRadius;
        double boxMax = centerProjection + boxRadius;
        ProjectionRange triangleRange = projectionRange(axis, triangle, null);
        return boxMax >= triangleRange.min - BROADPHASE_MARGIN
            && boxMin <= triangleRange.max + BROADPHASE_MARGIN;
    }

    /**
     * Same test as overlapsOnAxis, but against the triangle range shrunk on the side of the given
     * boundary edge.
     */
    private static boolean overlapsOnBoundaryAxis(Vec3 axis, Vec3 boxCenter, Vec3 boxHalf, CollisionTriangle triangle, CollisionEdge edge) {
        if (axis.lengthSqr() < AXIS_EPSILON) {
            return true;
        }
        double centerProjection = boxCenter.dot(axis);
        double boxRadius = boxHalf.x * Math.abs(axis.x)
            + boxHalf.y * Math.abs(axis.y)
            + boxHalf.z * Math.abs(axis.z);
        ProjectionRange triangleRange = projectionRange(axis, triangle, edge);
        return centerProjection + boxRadius >= triangleRange.min - BROADPHASE_MARGIN
            && centerProjection - boxRadius <= triangleRange.max + BROADPHASE_MARGIN;
    }

    /**
     * Slab test on one axis: first and second are the times when the moving box interval reaches
     * the near and far ends of the triangle interval. Example: box [0, 1], triangle [2, 3], speed
     * 4 give entry 0.25 and exit 0.75. The stored normal opposes the motion along the axis. An
     * axis with no speed must already overlap, or the shapes are separated.
     */
    private static boolean testAxis(
        Vec3 axis,
        Vec3 boxCenter,
        Vec3 boxHalf,
        Vec3 motion,
        CollisionTriangle triangle,
        SweepAccumulator accumulator
    ) {
        if (axis.lengthSqr() < AXIS_EPSILON) {
            return true;
        }

        double centerProjection = boxCenter.dot(axis);
        double boxRadius = boxHalf.x * Math.abs(axis.x)
            + boxHalf.y * Math.abs(axis.y)
            + boxHalf.z * Math.abs(axis.z);
        double boxMin = centerProjection - boxRadius;
        double boxMax = centerProjection + boxRadius;

        ProjectionRange triangleRange = projectionRange(axis, triangle, null);
        double triangleMin = triangleRange.min;
        double triangleMax = triangleRange.max;
        double speed = motion.dot(axis);

        if (Math.abs(speed) < AXIS_EPSILON) {
            return boxMax >= triangleMin - BROADPHASE_MARGIN && boxMin <= triangleMax + BROADPHASE_MARGIN;
        }

        double first = (triangleMin - boxMax) / speed;
        double second = (triangleMax - boxMin) / speed;
        double axisEntry = Math.min(first, second);
        double axisExit = Math.max(first, second);

        // An entry replaces the stored one only if it is later by more than TIME_EPSILON, so on
        // near-ties the axis tested first (the triangle normal) keeps its normal.
        if (axisEntry > accumulator.entry + TIME_EPSILON) {
            accumulator.entry = axisEntry;
            accumulator.normal = speed > 0.0 ? axis.scale(-1.0) : axis;
        }
        accumulator.exit = Math.min(accumulator.exit, axisExit);
        // False once the latest entry passes the earliest exit, meaning this axis or an earlier
        // one separates the shapes.
        return accumulator.entry <= accumulator.exit + TIME_EPSILON;
    }

    /**
     * Same slab test as testAxis, using the range shrunk at the boundary edge.
     */
    private static boolean testBoundaryAxis(Vec3 axis, Vec3 boxCenter, Vec3 boxHalf, Vec3 motion, CollisionTriangle triangle, CollisionEdge edge, SweepAccumulator accumulator) {
        if (axis.lengthSqr() < AXIS_EPSILON) {
            return true;
        }
        double centerProjection = boxCenter.dot(axis);
        double boxRadius = boxHalf.x * Math.abs(axis.x)
            + boxHalf.y * Math.abs(axis.y)
            + boxHalf.z * Math.abs(axis.z);
        double boxMin = centerProjection - boxRadius;
        double boxMax = centerProjection + boxRadius;
        ProjectionRange triangleRange = projectionRange(axis, triangle, edge);
        double speed = motion.dot(axis);
        if (Math.abs(speed) < AXIS_EPSILON) {
            return boxMax >= triangleRange.min - BROADPHASE_MARGIN
                && boxMin <= triangleRange.max + BROADPHASE_MARGIN;
        }
        double first = (triangleRange.min - boxMax) / speed;
        double second = (triangleRange.max - boxMin) / speed;
        double axisEntry = Math.min(first, second);
        double axisExit = Math.max(first, second);
        if (axisEntry > accumulator.entry + TIME_EPSILON) {
            accumulator.entry = axisEntry;
            accumulator.normal = speed > 0.0 ? axis.scale(-1.0) : axis;
        }
        accumulator.exit = Math.min(accumulator.exit, axisExit);
        return accumulator.entry <= accumulator.exit + TIME_EPSILON;
    }

    /**
     * For a boundary edge, the end of the range on the edge's side is pulled toward the opposite
     * vertex by 0.001 times the axis length, because edge-cross axes are not normalized; the pull
     * is capped at 49% of the span. The range is left unchanged when the span is near zero or when
     * the edge and the opposite vertex project to the same value.
     */
    private static ProjectionRange projectionRange(Vec3 axis, CollisionTriangle triangle, CollisionEdge boundaryEdge) {
        double projectionA = triangle.a.dot(axis);
        double projectionB = triangle.b.dot(axis);
        double projectionC = triangle.c.dot(axis);
        double minimum = Math.min(projectionA, Math.min(projectionB, projectionC));
        double maximum = Math.max(projectionA, Math.max(projectionB, projectionC));
        if (boundaryEdge == null) {
            return new ProjectionRange(minimum, maximum);
        }

        double edgeProjection = boundaryEdge.point.dot(axis);
        double interiorProjection = boundaryEdge.opposite.dot(axis);
        double span = maximum - minimum;
        if (span < AXIS_EPSILON || Math.abs(interiorProjection - edgeProjection) < AXIS_EPSILON) {
            return new ProjectionRange(minimum, maximum);
        }

        double inset = Math.min(OUTER_EDGE_INSET * Math.sqrt(axis.lengthSqr()), span * 0.49);
        if (interiorProjection > edgeProjection) {
            minimum += inset;
        } else {
            maximum -= inset;
        }
        return new ProjectionRange(minimum, maximum);
    }

    /**
     * Two passes over collision faces whose indices are valid. The first counts each undirected
     * edge per group and gathers each group's unique vertices, whose mean becomes the group
     * centre. The second builds inset triangles and skips near-degenerate ones whose squared cross
     * product is under 1e-12. It also stores inflated bounds and marks edges counted exactly once
     * as boundaries.
     */
    private static List<CollisionTriangle> triangles(EditableMesh mesh) {
        Map<GroupEdgeKey, Integer> edgeCounts = new HashMap<>();
        Map<UUID, Set<Integer>> groupVertices = new HashMap<>();
        for (MeshFace face : mesh.faces()) {
            if (!face.collision() || !face.isValidFor(mesh.vertices().size())) {
                continue;
            }
            countEdge(edgeCounts, face.groupId(), face.a(), face.b());
            countEdge(edgeCounts, face.groupId(), face.b(), face.c());
            countEdge(edgeCounts, face.groupId(), face.c(), face.a());
            Set<Integer> vertices = groupVertices.computeIfAbsent(face.groupId(), ignored -> new HashSet<>());
            vertices.add(face.a());
            vertices.add(face.b());
            vertices.add(face.c());
        }

        Map<UUID, Vec3> groupCenters = new HashMap<>();
        groupVertices.forEach((group, vertices) -> {
            Vec3 sum = Vec3.ZERO;
            for (int vertex : vertices) {
                sum = sum.add(mesh.vertices().get(vertex));
            }
            groupCenters.put(group, sum.scale(1.0 / vertices.size()));
        });

        List<CollisionTriangle> triangles = new ArrayList<>();
        for (MeshFace face : mesh.faces()) {
            if (!face.collision() || !face.isValidFor(mesh.vertices().size())) {
                continue;
            }
            Vec3 center = groupCenters.get(face.groupId());
            Vec3 a = insetVertex(mesh.vertices().get(face.a()), center);
            Vec3 b = insetVertex(mesh.vertices().get(face.b()), center);
            Vec3 c = insetVertex(mesh.vertices().get(face.c()), center);

            Vec3 normal = b.subtract(a).cross(c.subtract(a));
            if (normal.lengthSqr() < AXIS_EPSILON) {
                continue;
            }
            double minX = Math.min(a.x, Math.min(b.x, c.x));
            double minY = Math.min(a.y, Math.min(b.y, c.y));
            double minZ = Math.min(a.z, Math.min(b.z, c.z));
            double maxX = Math.max(a.x, Math.max(b.x, c.x));
            double maxY = Math.max(a.y, Math.max(b.y, c.y));
            double maxZ = Math.max(a.z, Math.max(b.z, c.z));
            AABB bounds = new AABB(minX, minY, minZ, maxX, maxY, maxZ).inflate(BROADPHASE_MARGIN);
            triangles.add(new CollisionTriangle(
                a, b, c, normal.normalize(), bounds, face.collisionMaterial(),
                isBoundary(edgeCounts, face.groupId(), face.a(), face.b()),
                isBoundary(edgeCounts, face.groupId(), face.b(), face.c()),
                isBoundary(edgeCounts, face.groupId(), face.c(), face.a())
            ));
        }
        return List.copyOf(triangles);
    }

    /**
     * Moves the vertex toward the centre by the smaller of 0.001 and 1% of its distance. Example:
     * a vertex 0.05 from the centre moves by 0.0005; a vertex at the centre stays put.
     */
    private static Vec3 insetVertex(Vec3 vertex, Vec3 groupCenter) {
        Vec3 inward = groupCenter.subtract(vertex);
        double distance = inward.length();
        if (distance < AXIS_EPSILON) {
            return vertex;
        }
        double amount = Math.min(OUTER_EDGE_INSET, distance * 0.01);
        return vertex.add(inward.scale(amount / distance));
    }

    /**
     * The key stores the smaller index first, so a→b and b→a count as the same edge.
     */
    private static void countEdge(Map<GroupEdgeKey, Integer> counts, UUID group, int a, int b) {
        counts.merge(new GroupEdgeKey(group, Math.min(a, b), Math.max(a, b)), 1, Integer::sum);
    }

    private static boolean isBoundary(Map<GroupEdgeKey, Integer> counts, UUID group, int a, int b) {
        return counts.getOrDefault(new GroupEdgeKey(group, Math.min(a, b), Math.max(a, b)), 0) == 1;
    }

    /**
     * Creates the level's index on first use; each entry point except remove and clear goes
     * through here.
     */
    private static WorldIndex world(Level level) {
        return WORLDS.computeIfAbsent(level, ignored -> new WorldIndex());
    }

    /**
     * Cached collision data for one level, keyed by mesh id.
     */
    private static final class WorldIndex {
        private final Map<UUID, CachedMesh> meshes = new HashMap<>();

        /**
         * Rebuilds any mesh whose revision changed and drops cached ids that the saved state no
         * longer holds; it runs on every server query.
         */
        private void ensureServerState(ServerLevel level) {
            MeshWorldState state = MeshWorldState.get(level);
            for (EditableMesh mesh : state.meshes()) {
                replace(mesh);
            }
            meshes.keySet().removeIf(id -> state.get(id) == null);
        }

        private void replace(EditableMesh mesh) {
            CachedMesh old = meshes.get(mesh.id());
            if (old == null || old.revision != mesh.revision()) {
                meshes.put(mesh.id(), CachedMesh.build(mesh));
            }
        }

        /**
         * A set is used because a triangle can sit in several section buckets of the same query.
         */
        private Collection<CollisionTriangle> query(AABB swept) {
            Set<CollisionTriangle> result = new HashSet<>();
            for (CachedMesh mesh : meshes.values()) {
                if (!mesh.bounds.intersects(swept)) {
                    continue;
                }
                mesh.collect(swept, result);
            }
            return result;
        }
    }

    /**
     * Collision triangles of one mesh revision, with overall bounds, section buckets for small
     * triangles, and a separate list for very large ones.
     */
    private record CachedMesh(
        long revision,
        AABB bounds,
        List<CollisionTriangle> triangles,
        Map<SectionKey, List<CollisionTriangle>> sections,
        List<CollisionTriangle> largeTriangles
    ) {
        /**
         * An empty mesh gets a zero-size box at the origin and empty lists, so it can never add
         * candidates. Section ranges are inclusive: bounds from x 15.9 to 16.1 fall in sections 0
         * and 1.
         */
        private static CachedMesh build(EditableMesh mesh) {
            List<CollisionTriangle> triangles = MeshCollisionIndex.triangles(mesh);
            if (triangles.isEmpty()) {
                return new CachedMesh(mesh.revision(), new AABB(0, 0, 0, 0, 0, 0), List.of(), Map.of(), List.of());
            }

            AABB bounds = triangles.getFirst().bounds;
            Map<SectionKey, List<CollisionTriangle>> sections = new HashMap<>();
            List<CollisionTriangle> large = new ArrayList<>();
            for (CollisionTriangle triangle : triangles) {
                bounds = bounds.minmax(triangle.bounds);
                int minX = section(triangle.bounds.minX);
                int minY = section(triangle.bounds.minY);
                int minZ = section(triangle.bounds.minZ);
                int maxX = section(triangle.bounds.maxX);
                int maxY = section(triangle.bounds.maxY);
                int maxZ = section(triangle.bounds.maxZ);
                long volume = sectionVolume(minX, minY, minZ, maxX, maxY, maxZ);
                if (volume > MAX_INDEX_SECTIONS_PER_TRIANGLE) {
                    large.add(triangle);
                    continue;
                }
                for (int x = minX; x <= maxX; x++) {
                    for (int y = minY; y <= maxY; y++) {
                        for (int z = minZ; z <= maxZ; z++) {
                            sections.computeIfAbsent(new SectionKey(x, y, z), ignored -> new ArrayList<>()).add(triangle);
                        }
                    }
                }
            }
            Map<SectionKey, List<CollisionTriangle>> immutable = new HashMap<>();
            sections.forEach((key, value) -> immutable.put(key, List.copyOf(value)));
            return new CachedMesh(mesh.revision(), bounds, triangles, Map.copyOf(immutable), List.copyOf(large));
        }

        /**
         * Every candidate, whether from a bucket or the large list, is still checked against the
         * exact swept bounds before it is added.
         */
        private void collect(AABB swept, Set<CollisionTriangle> target) {
            int minX = section(swept.minX);
            int minY = section(swept.minY);
            int minZ = section(swept.minZ);
            int maxX = section(swept.maxX);
            int maxY = section(swept.maxY);
            int maxZ = section(swept.maxZ);
            long volume = sectionVolume(minX, minY, minZ, maxX, maxY, maxZ);
            if (volume > MAX_QUERY_SECTIONS) {
                for (CollisionTriangle triangle : triangles) {
                    if (triangle.bounds.intersects(swept)) {
                        target.add(triangle);
                    }
                }
                return;
            }

            for (CollisionTriangle triangle : largeTriangles) {
                if (triangle.bounds.intersects(swept)) {
                    target.add(triangle);
                }
            }

            for (int x = minX; x <= maxX; x++) {
                for (int y = minY; y <= maxY; y++) {
                    for (int z = minZ; z <= maxZ; z++) {
                        List<CollisionTriangle> candidates = sections.get(new SectionKey(x, y, z));
                        if (candidates == null) {
                            continue;
                        }
                        for (CollisionTriangle triangle : candidates) {
                            if (triangle.bounds.intersects(swept)) {
                                target.add(triangle);
                            }
                        }
                    }
                }
            }
        }
    }

    @FunctionalInterface
    private interface TriangleQuery {
        Collection<CollisionTriangle> query(AABB swept);
    }

    /**
     * Floors first, so negative coordinates land in the lower section. Example: -0.5 floors to -1,
     * and floorDiv(-1, 16) is -1, whereas 15.9 gives 0.
     */
    private static int section(double coordinate) {
        return Math.floorDiv((int) Math.floor(coordinate), 16);
    }

    /**
     * The product is taken in long so that wide ranges cannot overflow int before being compared
     * with the limits.
     */
    private static long sectionVolume(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        return (long) (maxX - minX + 1) * (maxY - minY + 1) * (maxZ - minZ + 1);
    }

    private record SectionKey(int x, int y, int z) {
    }

    /**
     * Indices are stored as (smaller, larger) within a group id, so edge counts ignore face
     * winding.
     */
    private record GroupEdgeKey(UUID group, int a, int b) {
    }

    /**
     * point lies on the edge and opposite is the third vertex; projectionRange uses the pair to
     * tell which side of the range the edge occupies.
     */
    private record CollisionEdge(Vec3 direction, Vec3 point, Vec3 opposite, boolean boundary) {
    }

    private record ProjectionRange(double min, double max) {
    }

    private record CollisionTriangle(
        Vec3 a,
        Vec3 b,
        Vec3 c,
        Vec3 normal,
        AABB bounds,
        CollisionMaterialSettings material,
        boolean abBoundary,
        boolean bcBoundary,
        boolean caBoundary
    ) {
    }

    /**
     * entry starts at negative infinity and exit at positive infinity, so the first moving axis
     * sets both; normal stays null when no axis has speed.
     */
    private static final class SweepAccumulator {
        private double entry = Double.NEGATIVE_INFINITY;
        private double exit = Double.POSITIVE_INFINITY;
        private Vec3 normal;
    }

    private record PlaneContact(Vec3 normal) {
    }

    /**
     * time is a fraction of the motion in [0, 1]; normal faces against the motion.
     */
    private record SweepHit(double time, Vec3 normal, CollisionMaterialSettings material) {
    }
}
