/*
 * Draws synced editable meshes and editor overlays into the client world through the Fabric
 * level-render submit event. On each collect pass, every client mesh plus any template draft
 * preview is turned into per-texture triangle lists, which are cached by mesh id until the mesh
 * revision changes, then submitted with per-vertex light. Editor aids (vertex markers, edge
 * ribbons, hidden faces, collision faces, the aimed-at face group and the area selection box) are
 * rebuilt every frame into one triangle list and drawn with a see-through render type. The
 * invalidate methods must be called when sync payloads arrive or the draft changes, so stale cache
 * entries are dropped before the next collect.
 */
package com.fenveza.nmesh.client;

import com.fenveza.nmesh.MeshItems;
import com.fenveza.nmesh.editor.MeshAreaSelection;
import com.fenveza.nmesh.editor.MeshRaycaster;
import com.fenveza.nmesh.mesh.EditableMesh;
import com.fenveza.nmesh.mesh.MeshEdge;
import com.fenveza.nmesh.mesh.MeshFace;
import com.fenveza.nmesh.mesh.MeshRenderSettings;
import com.fenveza.nmesh.network.MeshSyncPayload;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.phys.Vec3;

public final class MeshWorldRenderer {

    /**
     * Light value used whenever a mesh asks for full brightness, when there is no level, and for
     * every editor aid.
     */
    private static final int FULL_BRIGHT = 0x00f000f0;
    /**
     * Triangles per vertex marker; addVertexMarker builds an eight-sided shape, so a marker adds
     * 24 vertices to the aid list.
     */
    static final int VERTEX_MARKER_TRIANGLES = 8;
    /**
     * A single edge ribbon is one quad, which quad() splits into two triangles.
     */
    static final int EDITOR_EDGE_TRIANGLES = 2;

    /**
     * Built geometry keyed by mesh id; an entry is reused only while its stored revision equals
     * the mesh revision.
     */
    private static final Map<UUID, CachedGeometry> CACHE = new HashMap<>();

    /**
     * Plain white texture for the see-through aid pass, so the visible tint comes from the vertex
     * colors.
     */
    private static final Identifier WHITE = Identifier.withDefaultNamespace("textures/block/white_concrete.png");

    private MeshWorldRenderer() {
    }

    public static void initialize() {
        LevelRenderEvents.COLLECT_SUBMITS.register(MeshWorldRenderer::collect);
    }

    /**
     * A full replacement empties the whole cache; otherwise only the ids the payload updates or
     * removes are dropped, and collect rebuilds them on next use.
     */
    public static void invalidate(MeshSyncPayload payload) {
        if (payload.replaceAll()) {
            CACHE.clear();
        }
        payload.meshes().forEach(mesh -> CACHE.remove(mesh.id()));
        payload.removed().forEach(CACHE::remove);
    }

    public static void clearCache() {
        CACHE.clear();
    }

    /**
     * Drops the entry under the draft mesh's own id and under PREVIEW_ID, so the preview is
     * rebuilt whichever id it was cached under.
     */
    public static void invalidateDraftPreview() {
        MeshTemplateDraftState.previewMesh().ifPresent(mesh -> CACHE.remove(mesh.id()));
        CACHE.remove(MeshTemplateDraftState.PREVIEW_ID);
    }

    /**
     * Runs once per frame from COLLECT_SUBMITS; it needs a loaded level and a camera state, and
     * returns without drawing anything otherwise.
     */
    private static void collect(LevelRenderContext context) {
        Minecraft client = Minecraft.getInstance();
        if (client.level == null || context.levelState().cameraRenderState == null) return;
        Vec3 camera = context.levelState().cameraRenderState.pos;
        PoseStack pose = context.poseStack();
        // Copied into a new list so the draft preview can be appended without touching the client
        // mesh collection.
        List<EditableMesh> renderMeshes = new ArrayList<>(MeshClientState.meshes());
        MeshTemplateDraftState.previewMesh().ifPresent(renderMeshes::add);
        for (EditableMesh mesh : renderMeshes) {
            // Meshes with no faces, or whose bounds fall outside the camera frustum, are skipped
            // before any cache work.
            if (mesh.faces().isEmpty()) continue;
            if (context.levelState().cameraRenderState.cullFrustum != null
                    && !context.levelState().cameraRenderState.cullFrustum.isVisible(mesh.bounds())) continue;
            // Builds or reuses geometry in one step: a missing entry or one whose revision differs
            // from mesh.revision() is replaced by a fresh build and stored.
            CachedGeometry geometry = CACHE.compute(mesh.id(), (id, old) -> old != null
                    && old.revision == mesh.revision() ? old : CachedGeometry.build(mesh));
            if (geometry.batches.isEmpty()) continue;
            boolean fullBright = mesh.renderSettings().fullBright();
            // Light lookups are shared by every batch of this mesh within the frame, so vertices
            // in the same block sample neighbors once.
            Map<BlockPos, Integer> lightCache = new HashMap<>();
            pose.pushPose();
            // Vertices are kept in world coordinates, so the pose is shifted by the negated camera
            // position to make them camera-relative.
            pose.translate(-camera.x, -camera.y, -camera.z);
            for (Map.Entry<Identifier, List<RenderVertex>> batch : geometry.batches.entrySet()) {
                // One submission per texture batch, each with a render type derived from the mesh
                // settings and that texture.
                RenderType type = MeshRenderTypes.mesh(mesh.renderSettings(), batch.getKey());
                context.submitNodeCollector().submitCustomGeometry(pose, type,
                        (entry, consumer) -> emit(batch.getValue(), entry, consumer, client, fullBright, lightCache));
            }
            pose.popPose();
        }
        collectEditorAids(context, client, camera);
    }

    /**
     * Aids are drawn only while the player holds one of the editor tools or a template draft
     * exists.
     */
    private static void collectEditorAids(LevelRenderContext context, Minecraft client, Vec3 camera) {
        if (client.player == null) return;
        boolean vertexTool = MeshItems.isVertexTool(client.player.getMainHandItem());
        boolean meshDeleteTool = MeshItems.isMeshDeleteTool(client.player.getMainHandItem());
        boolean faceTool = MeshItems.isFaceTool(client.player.getMainHandItem());
        boolean collisionTool = MeshItems.isCollisionTool(client.player.getMainHandItem());
        boolean renderTool = MeshItems.isRenderTool(client.player.getMainHandItem());
        boolean collisionSettingsTool = MeshItems.isCollisionSettingsTool(client.player.getMainHandItem());
        boolean selectionTool = MeshItems.isSelectionTool(client.player.getMainHandItem());
        boolean detailMode = MeshEditorVisibility.detailMode(client);
        EditableMesh templateDraft = MeshTemplateDraftState.previewMesh().orElse(null);
        if (!vertexTool && !meshDeleteTool && !faceTool && !collisionTool && !renderTool && !collisionSettingsTool && !selectionTool && templateDraft == null) {
            return;
        }
        List<RenderVertex> aids = new ArrayList<>();
        // Placement preview at the point the player is aiming at; the selection tool shows it in
        // blue, the vertex tool in green, and detail mode shrinks it.
        if (vertexTool || selectionTool) {
            Vec3 preview = MeshRaycaster.vertexPlacementPoint(client.level, client.player.getEyePosition(),
                    client.player.getViewVector(1.0F), !client.player.isShiftKeyDown(), client.player);
            addVertexMarker(aids, preview,
                    detailMode ? 0.022F : 0.095F, selectionTool ? 0xCC55BFFF : 0xAA75FF75);
        }
        // A selection box exists only with the selection tool held and both corners set.
        MeshAreaSelection.Bounds selectionBounds = selectionTool
                && MeshClientState.editor().selectionFirst().isPresent()
                && MeshClientState.editor().selectionSecond().isPresent()
                ? MeshAreaSelection.Bounds.between(MeshClientState.editor().selectionFirst().get(),
                MeshClientState.editor().selectionSecond().get()) : null;
        EditableMesh selectedMesh = MeshClientState.editor().selectedMesh().map(MeshClientState::mesh).orElse(null);
        TargetedFace targetedFace = targetedFace(client);
        for (EditableMesh mesh : MeshClientState.meshes()) {
            boolean selected = mesh == selectedMesh;
            // Detail mode hides edge ribbons and uses much smaller markers.
            if (!detailMode) {
                for (MeshEdge edge : mesh.edges()) {
                    // Edges whose indices point outside the vertex list are skipped rather than
                    // read.
                    if (edge.a() < 0 || edge.b() < 0
                            || edge.a() >= mesh.vertices().size() || edge.b() >= mesh.vertices().size()) continue;
                    addEditorEdge(aids, mesh.vertices().get(edge.a()), mesh.vertices().get(edge.b()), camera,
                            0.012F, selected ? 0xAA45E7FF : 0x5545E7FF);
                }
            }
            for (int i = 0; i < mesh.vertices().size(); i++) {
                // The first matching case sets the color: inside the selection box wins, then the
                // selected vertex, the first face-draft vertex, other face-draft vertices, then
                // the selected mesh, then every other mesh at lower alpha.
                int color = selectionBounds != null && selectionBounds.contains(mesh.vertices().get(i)) ? 0xFF75FF75
                        : selected && i == MeshClientState.editor().selectedVertex() ? 0xFFFFFF35
                        : selected && !MeshClientState.editor().faceDraft().isEmpty()
                        && MeshClientState.editor().faceDraft().getFirst() == i ? 0xFF75FF75
                        : selected && MeshClientState.editor().faceDraft().contains(i) ? 0xFF38E8FF
                        : selected ? 0xFFFF4FD8 : 0xAAFF4FD8;
                boolean selectedVertex = selected && i == MeshClientState.editor().selectedVertex();
                addVertexMarker(aids, mesh.vertices().get(i),
                        detailMode ? (selectedVertex ? 0.028F : 0.018F) : (selectedVertex ? 0.115F : 0.075F), color);
            }
            // Faces that are not rendered would otherwise be invisible, so they get a faint blue
            // overlay, stronger on the selected mesh.
            for (MeshFace face : mesh.faces()) {
                if (!face.isValidFor(mesh.vertices().size()) || face.rendered()) continue;
                addTriangle(aids, mesh.vertices().get(face.a()), mesh.vertices().get(face.b()),
                        mesh.vertices().get(face.c()), selected ? 0x2848B8FF : 0x1448B8FF, 0, 0, 1, 0, 0, 1);
            }
            // The collision tool tints every collision face red, more strongly on the selected
            // mesh.
            if (collisionTool) {
                for (MeshFace face : mesh.faces()) {
                    if (!face.collision() || !face.isValidFor(mesh.vertices().size())) continue;
                    addTriangle(aids, mesh.vertices().get(face.a()), mesh.vertices().get(face.b()),
                            mesh.vertices().get(face.c()), selected ? 0x66FF3030 : 0x33FF3030, 0, 0, 1, 0, 0, 1);
                }
            }
            // Highlights every valid face sharing the aimed-at face's group id, not only the
            // single face hit.
            if (targetedFace != null && targetedFace.mesh == mesh) {
                UUID group = targetedFace.face.groupId();
                for (MeshFace face : mesh.faces()) {
                    if (!face.groupId().equals(group) || !face.isValidFor(mesh.vertices().size())) continue;
                    addTriangle(aids, mesh.vertices().get(face.a()), mesh.vertices().get(face.b()),
                            mesh.vertices().get(face.c()), 0x55FFFF45, 0, 0, 1, 0, 0, 1);
                }
            }
        }
        // The first and second selection corners get distinct colors.
        if (selectionTool) {
            MeshClientState.editor().selectionFirst()
                    .ifPresent(point -> addVertexMarker(aids, point, detailMode ? 0.028F : 0.11F, 0xFFFFA83D));
            MeshClientState.editor().selectionSecond()
                    .ifPresent(point -> addVertexMarker(aids, point, detailMode ? 0.028F : 0.11F, 0xFF55D8FF));
            if (selectionBounds != null) addSelectionBox(aids, selectionBounds);
        }
        // The template draft is always outlined, with thicker edges than normal meshes.
        if (templateDraft != null) {
            if (!detailMode) {
                for (MeshEdge edge : templateDraft.edges()) {
                    if (edge.a() < 0 || edge.b() < 0
                            || edge.a() >= templateDraft.vertices().size()|| edge.b() >= templateDraft.vertices().size()) continue;
                    addEditorEdge(aids, templateDraft.vertices().get(edge.a()), templateDraft.vertices().get(edge.b()),
                            camera, 0.018F, 0xEE6FE7FF);
                }
            }
            for (Vec3 vertex : templateDraft.vertices()) {
                addVertexMarker(aids, vertex, detailMode ? 0.018F : 0.065F, 0xEEA7F4FF);
            }
        }
        // Nothing is submitted when no aid produced geometry.
        if (aids.isEmpty()) return;
        stackSubmit(context, camera, aids);
    }

    /**
     * Submits all aid triangles as one see-through batch in camera-relative space.
     */
    private static void stackSubmit(LevelRenderContext context, Vec3 camera, List<RenderVertex> vertices) {
        PoseStack pose = context.poseStack();
        pose.pushPose();
        pose.translate(-camera.x, -camera.y, -camera.z);
        context.submitNodeCollector().submitCustomGeometry(pose, RenderTypes.textSeeThrough(WHITE),
                (entry, consumer) -> emitSeeThrough(vertices, entry, consumer));
        pose.popPose();
    }

    /**
     * Each stored triangle is sent as four vertices with c repeated, a quad whose last corner
     * collapses onto the third; the loop bound ignores any incomplete trailing triple.
     */
    private static void emitSeeThrough(List<RenderVertex> vertices, PoseStack.Pose pose, VertexConsumer consumer) {
        for (int i = 0; i + 2 < vertices.size(); i += 3) {
            RenderVertex a = vertices.get(i);
            RenderVertex b = vertices.get(i + 1);
            RenderVertex c = vertices.get(i + 2);
            emitSeeThroughVertex(a, pose, consumer);
            emitSeeThroughVertex(b, pose, consumer);
            emitSeeThroughVertex(c, pose, consumer);
            emitSeeThroughVertex(c, pose, consumer);
        }
    }

    private static void emitSeeThroughVertex(RenderVertex vertex, PoseStack.Pose pose, VertexConsumer consumer) {
        // Colors are stored as ARGB ints: for example 0xAA75FF75 splits into red 117, green 255,
        // blue 117 and alpha 170.
        consumer.addVertex(pose, vertex.x, vertex.y, vertex.z)
                .setColor(vertex.color >> 16 & 255, vertex.color >> 8 & 255, vertex.color & 255, vertex.color >>> 24 & 255)
                .setUv(vertex.u, vertex.v)
                .setLight(FULL_BRIGHT);
    }

    /**
     * Same four-vertex layout as emitSeeThrough, but each vertex gets sampled light instead of a
     * fixed value.
     */
    private static void emit(List<RenderVertex> vertices, PoseStack.Pose pose, VertexConsumer consumer,
                             Minecraft client, boolean fullBright, Map<BlockPos, Integer> lightCache) {
        for (int i = 0; i + 2 < vertices.size(); i += 3) {
            RenderVertex a = vertices.get(i);
            RenderVertex b = vertices.get(i + 1);
            RenderVertex c = vertices.get(i + 2);
            emitVertex(a, pose, consumer, surfaceLight(a, client, fullBright, lightCache));
            emitVertex(b, pose, consumer, surfaceLight(b, client, fullBright, lightCache));
            emitVertex(c, pose, consumer, surfaceLight(c, client, fullBright, lightCache));
            emitVertex(c, pose, consumer, surfaceLight(c, client, fullBright, lightCache));
        }
    }

    /**
     * Takes the brightest block and sky light over the 27 blocks around the vertex's block, so a
     * vertex on a block face or just inside a solid block does not come out dark.
     */
    private static int surfaceLight(RenderVertex vertex, Minecraft client, boolean fullBright,
                                    Map<BlockPos, Integer> cache) {
        if (fullBright || client.level == null) return FULL_BRIGHT;
        BlockPos origin = BlockPos.containing(vertex.x, vertex.y, vertex.z);
        // Results are memoized per block position in the per-mesh map supplied by collect.
        return cache.computeIfAbsent(origin, position -> {
            int block = 0, sky = 0;
            for (int x = -1; x <= 1; x++) {
                for (int y = -1; y <= 1; y++) {
                    for (int z = -1; z <= 1; z++) {
                        int packed = LevelRenderer.getLightCoords(client.level, position.offset(x, y, z));
                        block = Math.max(block, LightCoordsUtil.block(packed));
                        sky = Math.max(sky, LightCoordsUtil.sky(packed));
                    }
                }
            }
            return LightCoordsUtil.pack(block, sky);
        });
    }

    private static void emitVertex(RenderVertex vertex, PoseStack.Pose pose, VertexConsumer consumer, int light) {
        consumer.addVertex(pose, vertex.x, vertex.y, vertex.z)
                .setColor(vertex.color >> 16 & 255, vertex.color >> 8 & 255, vertex.color & 255, vertex.color >>> 24 & 255)
                .setUv(vertex.u, vertex.v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(pose, vertex.nx, vertex.ny, vertex.nz);
    }

    /**
     * The face normal comes from the cross product of the two edges from a, so winding order a, b,
     * c sets its direction.
     */
    private static void addTriangle(List<RenderVertex> target, Vec3 a, Vec3 b, Vec3 c, int color,
                                    float ua, float va, float ub, float vb, float uc, float vc) {
        Vec3 normal = b.subtract(a).cross(c.subtract(a)).normalize();
        // A triangle with a non-finite normal is dropped whole, so target only ever grows by three
        // vertices and emit's triples stay aligned.
        if (!Double.isFinite(normal.x)) return;
        target.add(new RenderVertex((float) a.x, (float) a.y, (float) a.z, ua, va,
                (float) normal.x, (float) normal.y, (float) normal.z, color));
        target.add(new RenderVertex((float) b.x, (float) b.y, (float) b.z, ub, vb,
                (float) normal.x, (float) normal.y, (float) normal.z, color));
        target.add(new RenderVertex((float) c.x, (float) c.y, (float) c.z, uc, vc,
                (float) normal.x, (float) normal.y, (float) normal.z, color));
    }

    /**
     * Eight triangles joining the top and bottom tips to the four side points form an octahedron
     * of half-size radius.
     */
    private static void addVertexMarker(List<RenderVertex> target, Vec3 center, float radius, int color) {
        Vec3 top = center.add(0, radius, 0);
        Vec3 bottom = center.add(0, -radius, 0);
        Vec3 east = center.add(radius, 0, 0);
        Vec3 west = center.add(-radius, 0, 0);
        Vec3 south = center.add(0, 0, radius);
        Vec3 north = center.add(0, 0, -radius);
        addTriangle(target, top, south, east, color, 0, 0, 0, 0, 0, 0);
        addTriangle(target, top, west, south, color, 0, 0, 0, 0, 0, 0);
        addTriangle(target, top, north, west, color, 0, 0, 0, 0, 0, 0);
        addTriangle(target, top, east, north, color, 0, 0, 0, 0, 0, 0);
        addTriangle(target, bottom, east, south, color, 0, 0, 0, 0, 0, 0);
        addTriangle(target, bottom, south, west, color, 0, 0, 0, 0, 0, 0);
        addTriangle(target, bottom, west, north, color, 0, 0, 0, 0, 0, 0);
        addTriangle(target, bottom, north, east, color, 0, 0, 0, 0, 0, 0);
    }

    /**
     * A flat ribbon of width 2·radius whose side vector is perpendicular to both the edge and the
     * line to the camera, so it faces the viewer.
     */
    private static void addEditorEdge(List<RenderVertex> target, Vec3 a, Vec3 b, Vec3 camera,
                                      float radius, int color) {
        Vec3 direction = b.subtract(a);
        if (direction.lengthSqr() < 1.0E-10) return;
        Vec3 side = direction.cross(camera.subtract(a.add(b).scale(0.5)));
        // When the camera lies on the edge's line the cross product vanishes, so a fixed axis is
        // used instead, chosen not to be nearly parallel to the edge.
        if (side.lengthSqr() < 1.0E-10) {
            Vec3 reference = Math.abs(direction.normalize().y) < 0.9
                    ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
            side = direction.cross(reference);
        }
        side = side.normalize().scale(radius);
        quad(target, a.add(side), b.add(side), b.subtract(side), a.subtract(side), color);
    }

    /**
     * A square tube of half-width radius along a to b, made of four sides and two end caps, six
     * quads or twelve triangles.
     */
    private static void addBeam(List<RenderVertex> target, Vec3 a, Vec3 b, float radius, int color) {
        Vec3 direction = b.subtract(a);
        if (direction.lengthSqr() < 1.0E-10) return;
        Vec3 forward = direction.normalize();
        // World up is the reference axis unless the beam is nearly vertical (|y| of 0.9 or more),
        // which would give a near-zero cross product.
        Vec3 reference = Math.abs(forward.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        Vec3 side = forward.cross(reference).normalize().scale(radius);
        Vec3 up = forward.cross(side).normalize().scale(radius);
        Vec3 a0 = a.add(side).add(up);
        Vec3 a1 = a.add(side).subtract(up);
        Vec3 a2 = a.subtract(side).subtract(up);
        Vec3 a3 = a.subtract(side).add(up);
        Vec3 b0 = b.add(side).add(up);
        Vec3 b1 = b.add(side).subtract(up);
        Vec3 b2 = b.subtract(side).subtract(up);
        Vec3 b3 = b.subtract(side).add(up);
        quad(target, a0, b0, b1, a1, color);
        quad(target, a1, b1, b2, a2, color);
        quad(target, a2, b2, b3, a3, color);
        quad(target, a3, b3, b0, a0, color);
        quad(target, a0, a1, a2, a3, color);
        quad(target, b3, b2, b1, b0, color);
    }

    /**
     * Translucent fill on all six faces plus an opaque-ish beam along each of the twelve box
     * edges.
     */
    private static void addSelectionBox(List<RenderVertex> target, MeshAreaSelection.Bounds bounds) {
        Vec3 p000 = new Vec3(bounds.minX(), bounds.minY(), bounds.minZ());
        Vec3 p100 = new Vec3(bounds.maxX(), bounds.minY(), bounds.minZ());
        Vec3 p010 = new Vec3(bounds.minX(), bounds.maxY(), bounds.minZ());
        Vec3 p110 = new Vec3(bounds.maxX(), bounds.maxY(), bounds.minZ());
        Vec3 p001 = new Vec3(bounds.minX(), bounds.minY(), bounds.maxZ());
        Vec3 p101 = new Vec3(bounds.maxX(), bounds.minY(), bounds.maxZ());
        Vec3 p011 = new Vec3(bounds.minX(), bounds.maxY(), bounds.maxZ());
        Vec3 p111 = new Vec3(bounds.maxX(), bounds.maxY(), bounds.maxZ());
        int fill = 0x1F55BFFF;
        quad(target, p000, p100, p110, p010, fill);
        quad(target, p001, p011, p111, p101, fill);
        quad(target, p000, p010, p011, p001, fill);
        quad(target, p100, p101, p111, p110, fill);
        quad(target, p000, p001, p101, p100, fill);
        quad(target, p010, p110, p111, p011, fill);
        int outline = 0xEE55BFFF;
        addBeam(target, p000, p100, 0.015F, outline);
        addBeam(target, p010, p110, 0.015F, outline);
        addBeam(target, p001, p101, 0.015F, outline);
        addBeam(target, p011, p111, 0.015F, outline);
        addBeam(target, p000, p010, 0.015F, outline);
        addBeam(target, p100, p110, 0.015F, outline);
        addBeam(target, p001, p011, 0.015F, outline);
        addBeam(target, p101, p111, 0.015F, outline);
        addBeam(target, p000, p001, 0.015F, outline);
        addBeam(target, p100, p101, 0.015F, outline);
        addBeam(target, p010, p011, 0.015F, outline);
        addBeam(target, p110, p111, 0.015F, outline);
    }

    /**
     * Splits the quad along the a to c diagonal, giving the corners UVs (0,0), (1,0), (1,1) and
     * (0,1).
     */
    private static void quad(List<RenderVertex> target, Vec3 a, Vec3 b, Vec3 c, Vec3 d, int color) {
        addTriangle(target, a, b, c, color, 0, 0, 1, 0, 1, 1);
        addTriangle(target, a, c, d, color, 0, 0, 1, 1, 0, 1);
    }

    /**
     * Möller–Trumbore ray/triangle test against every valid face of every client mesh, using the
     * player's eye ray.
     */
    private static TargetedFace targetedFace(Minecraft client) {
        if (client.player == null) return null;
        Vec3 start = client.player.getEyePosition();
        // The direction is normalized so the hit parameter distance is measured in blocks.
        Vec3 direction = client.player.getViewVector(1).normalize();
        // Only faces closer than MAX_REACH blocks can be targeted. The nearest hit in front of the
        // eye wins.
        double best = MeshRaycaster.MAX_REACH;
        TargetedFace result = null;
        for (EditableMesh mesh : MeshClientState.meshes()) {
            for (MeshFace face : mesh.faces()) {
                if (!face.isValidFor(mesh.vertices().size())) continue;
                Vec3 a = mesh.vertices().get(face.a());
                Vec3 b = mesh.vertices().get(face.b());
                Vec3 c = mesh.vertices().get(face.c());
                Vec3 edge1 = b.subtract(a);
                Vec3 edge2 = c.subtract(a);
                Vec3 h = direction.cross(edge2);
                double determinant = edge1.dot(h);
                // A determinant near zero means the ray is parallel to the triangle's plane, so
                // the face cannot be hit.
                if (Math.abs(determinant) < 1.0E-8) continue;
                double inverse = 1 / determinant;
                Vec3 s = start.subtract(a);
                double u = inverse * s.dot(h);
                // u and v are barycentric coordinates; the hit is inside the triangle only when
                // both are at least zero and their sum is at most one.
                if (u < 0 || u > 1) continue;
                Vec3 q = s.cross(edge1);
                double v = inverse * direction.dot(q);
                if (v < 0 || u + v > 1) continue;
                double distance = inverse * edge2.dot(q);
                // Hits behind the eye (negative distance) are rejected, and only a strictly closer
                // hit replaces the current best.
                if (distance >= 0 && distance < best) {
                    best = distance;
                    result = new TargetedFace(mesh, face);
                }
            }
        }
        return result;
    }

    /**
     * Position, texture coordinates, normal and packed ARGB color of one emitted vertex.
     */
    private record RenderVertex(float x, float y, float z, float u, float v, float nx, float ny, float nz, int color) {
    }

    private record TargetedFace(EditableMesh mesh, MeshFace face) {
    }

    /**
     * Per-texture triangle lists built from one mesh revision; collect compares revision to decide
     * whether to rebuild.
     */
    private record CachedGeometry(long revision, Map<Identifier, List<RenderVertex>> batches) {

        private static CachedGeometry build(EditableMesh mesh) {
            Map<Identifier, List<RenderVertex>> batches = new HashMap<>();
            MeshRenderSettings settings = mesh.renderSettings();
            // Alpha scales from the settings' 0 to 1 range into the top byte: for example alpha
            // 0.5 gives 127, or 0x7F000000, OR'd with the RGB color.
            int color = (int) (settings.alpha() * 255) << 24 | settings.color();
            for (MeshFace face : mesh.faces()) {
                // Only faces marked rendered with in-range vertex indices are built; the others
                // appear only as editor aids.
                if (!face.rendered() || !face.isValidFor(mesh.vertices().size())) continue;
                List<RenderVertex> vertices = batches.computeIfAbsent(face.texture(), ignored -> new ArrayList<>());
                Vec3 a = mesh.vertices().get(face.a());
                Vec3 b = mesh.vertices().get(face.b());
                Vec3 c = mesh.vertices().get(face.c());
                addTriangle(vertices, a, b, c, color, face.uA(), face.vA(), face.uB(), face.vB(), face.uC(), face.vC());
            }
            // Each list and the map are replaced by unmodifiable copies, so the cached entry
            // shared across frames cannot be altered afterwards.
            Map<Identifier, List<RenderVertex>> immutable = new HashMap<>();
            batches.forEach((texture, vertices) -> immutable.put(texture, List.copyOf(vertices)));
            return new CachedGeometry(mesh.revision(), Map.copyOf(immutable));
        }
    }
}
