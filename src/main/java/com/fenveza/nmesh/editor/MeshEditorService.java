/*
 * Server-side handling for the mesh editing tools. Right-click, attack and middle-click input,
 * plus menu replies, are routed by the held tool kind to handlers that raycast the level's meshes
 * and edit the hit or selected EditableMesh. Per-player editor sessions live in a static map keyed
 * by player UUID, and each input first binds the session to the player's current dimension. Edits
 * to an existing mesh's vertices or faces finish through changed(), which saves world state,
 * refreshes the collision index and syncs clients, after which the session is resent. Call
 * initialize once at startup so that sessions and collision data are dropped when the server
 * stops.
 */
package com.fenveza.nmesh.editor;

import com.fenveza.nmesh.MeshItems;
import com.fenveza.nmesh.collision.MeshCollisionIndex;
import com.fenveza.nmesh.item.MeshToolItem;
import com.fenveza.nmesh.mesh.CollisionMaterialSettings;
import com.fenveza.nmesh.mesh.EditableMesh;
import com.fenveza.nmesh.mesh.MeshFace;
import com.fenveza.nmesh.mesh.MeshRenderSettings;
import com.fenveza.nmesh.mesh.MeshWorldState;
import com.fenveza.nmesh.network.EditorStatePayload;
import com.fenveza.nmesh.network.MeshNetworking;
import com.fenveza.nmesh.network.SelectionActionPayload;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * Static-only holder; the private constructor blocks instances, and all state is the session map
 * below.
 */
public final class MeshEditorService {
    /**
     * The kind comes from the MeshToolItem in the main hand and picks which handler each input
     * reaches.
     */
    public enum ToolKind {VERTEX, MESH_DELETE, FACE, RENDER, COLLISION, COLLISION_SETTINGS, SELECTION}

    /**
     * One session per player UUID. session() creates entries lazily, removeSession drops one, and
     * the map is emptied on server stop.
     */
    private static final Map<UUID, MeshEditorSession> SESSIONS = new HashMap<>();
    /**
     * Guards initialize so that repeated calls register the SERVER_STOPPED listener only once.
     */
    private static boolean initialized;

    private MeshEditorService() {
    }

    public static void initialize() {
        if (initialized) {
            return;
        }

        initialized = true;
        // When a server stops, sessions and collision entries are cleared so that nothing from it
        // stays in the static maps.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            SESSIONS.clear();
            MeshCollisionIndex.clearServer();
        });
    }

    public static MeshEditorSession session(ServerPlayer player) {
        // The first lookup for a UUID creates an empty session, so this never returns null.
        return SESSIONS.computeIfAbsent(player.getUUID(), ignored -> new MeshEditorSession());
    }

    public static void removeSession(UUID player) {
        SESSIONS.remove(player);
    }

    /**
     * The tool kind is passed in by the caller rather than read from the hand. Players outside a
     * ServerLevel are ignored.
     */
    public static void rightClick(ServerPlayer player, ToolKind kind) {
        if (!(player.level() instanceof ServerLevel level)) {
            return;
        }

        MeshEditorSession session = session(player);
        // Binding the session to the current dimension comes before any handler reads its
        // selection.
        session.enter(level.dimension());
        // beginUse gets the server tick count and can refuse the click. When it does, no handler
        // runs; the rule it applies lives in the session.
        if (!session.beginUse(level.getServer().getTickCount())) {
            return;
        }

        switch (kind) {
            case VERTEX -> vertexRightClick(player, level, session);
            case MESH_DELETE -> meshDeleteRightClick(player, level, session);
            case FACE -> faceRightClick(player, level, session);
            case RENDER -> renderRightClick(player, level, session);
            case COLLISION -> collisionRightClick(player, level, session);
            case COLLISION_SETTINGS -> collisionSettingsRightClick(player, level, session);
            case SELECTION -> selectionRightClick(player, session);
        }
    }

    /**
     * Maps attack modifiers per tool. For MESH_DELETE, only shift deletes the whole mesh. For
     * FACE, shift plus double-click deletes a face, no shift removes a draft vertex, and shift
     * with a single click does nothing. COLLISION passes shift through, and all other tools ignore
     * attacks.
     */
    public static void attack(ServerPlayer player, boolean shiftDown, boolean doubleClick) {
        ToolKind kind = heldTool(player);
        if (kind == null || !(player.level() instanceof ServerLevel level)) {
            return;
        }

        MeshEditorSession session = session(player);
        session.enter(level.dimension());

        switch (kind) {
            case MESH_DELETE -> {
                if (shiftDown) {
                    meshDeleteWholeAttack(player, level, session);
                }
            }
            case FACE -> {
                if (shiftDown && doubleClick) {
                    faceDeleteAttack(player, level, session);
                } else if (!shiftDown) {
                    faceAttack(player, level, session);
                }
            }
            case COLLISION -> collisionAttack(player, level, session, shiftDown);
            default -> {
            }
        }
    }

    /**
     * VERTEX reacts only with shift held. FACE builds a polygon, RENDER opens the texture picker,
     * and SELECTION opens its menu only once both corners are placed.
     */
    public static void middleClick(ServerPlayer player, boolean shiftDown) {
        if (!(player.level() instanceof ServerLevel level)) {
            return;
        }

        MeshEditorSession session = session(player);
        session.enter(level.dimension());
        ToolKind kind = heldTool(player);
        if (kind == ToolKind.VERTEX && shiftDown) {
            vertexToggleMesh(player, level, session);
        } else if (kind == ToolKind.FACE) {
            faceMiddleClick(player, level, session);
        } else if (kind == ToolKind.RENDER) {
            MeshNetworking.openRenderTexture(player, session.renderTexture());
        } else if (kind == ToolKind.SELECTION) {
            if (session.hasAreaSelection()) {
                MeshNetworking.openSelectionMenu(player, session.renderTexture());
            } else {
                message(player, "nmesh.message.selection_needs_two");
            }
        }
    }

    /**
     * Applies a menu action to the box between the two area corners. Only the selection tool in
     * the main hand is accepted. CLEAR_SELECTION works even without corners, while every other
     * action needs both.
     */
    public static void selectionAction(ServerPlayer player, SelectionActionPayload.Action action, Identifier texture) {
        if (!MeshItems.isSelectionTool(player.getMainHandItem())
                || !(player.level() instanceof ServerLevel level)) {
            return;
        }
        MeshEditorSession editor = session(player);
        editor.enter(level.dimension());
        if (action == SelectionActionPayload.Action.CLEAR_SELECTION) {
            editor.clearAreaSelection();
            MeshNetworking.sendEditor(player, editor);
            message(player, "nmesh.message.selection_cleared");
            return;
        }
        if (!editor.hasAreaSelection()) {
            message(player, "nmesh.message.selection_needs_two");
            return;
        }
        MeshAreaSelection.Bounds bounds = MeshAreaSelection.Bounds.between(
                editor.selectionFirst(), editor.selectionSecond());
        MeshWorldState state = MeshWorldState.get(level);
        // Drops draft indices that are out of range for the selected mesh or whose vertex lies in
        // the box. With no selected mesh the draft is untouched and 0 is reported. Example: draft
        // [2,5,9] on an 8-vertex mesh with vertex 2 inside the box removes 2 and 9, so changed is
        // 2.
        if (action == SelectionActionPayload.Action.DESELECT_FACE_VERTICES) {
            EditableMesh selected = selected(state, editor);
            int before = editor.faceDraft().size();
            if (selected != null) {
                editor.faceDraft().removeIf(vertex -> vertex < 0
                        || vertex >= selected.vertices().size()
                        || bounds.contains(selected.vertices().get(vertex)));
            }
            int changed = before - editor.faceDraft().size();
            MeshNetworking.sendEditor(player, editor);
            message(player, "nmesh.message.selection_deselected", changed);
            return;
        }
        int affected = 0;
        int changedMeshes = 0;
        if (action == SelectionActionPayload.Action.DELETE_VERTICES) {
            // The loop walks a copy of the mesh list, not the live list.
            for (EditableMesh mesh : List.copyOf(state.meshes())) {
                List<Integer> enclosed = new ArrayList<>(MeshAreaSelection.verticesInside(mesh, bounds));
                if (enclosed.isEmpty()) {
                    continue;
                }
                // Removing the highest index first keeps the lower indices valid if removal shifts
                // later vertices down. Example: enclosed [3,7] becomes [7,3], so 3 still names the
                // same vertex after 7 goes.
                enclosed.sort(Collections.reverseOrder());
                int removed = 0;
                for (int index : enclosed) {
                    if (!mesh.removeVertex(index)) {
                        continue;
                    }
                    removed++;
                    // Every player in the level who has this mesh selected, including the acting
                    // player, has its session adjusted once per removed index. Editors are resent
                    // only after the whole pass, and only if something was removed.
                    for (ServerPlayer viewer : level.players()) {
                        MeshEditorSession viewerEditor = session(viewer);
                        if (mesh.id().equals(viewerEditor.selectedMesh())) {
                            viewerEditor.afterVisualRemoval(index);
                        }
                    }
                }
                if (removed > 0) {
                    affected += removed;
                    changedMeshes++;
                    changed(level, mesh);
                }
            }
            if (affected > 0) {
                level.players().forEach(viewer -> MeshNetworking.sendEditor(viewer, session(viewer)));
            }
        } else {
            // The texture is normalized for every face action, but only TEXTURE_FACES also makes
            // it the session's render texture.
            Identifier normalizedTexture = MeshRenderSettings.normalizeTexture(texture);
            if (action == SelectionActionPayload.Action.TEXTURE_FACES) {
                editor.setRenderTexture(normalizedTexture);
            }
            for (EditableMesh mesh : List.copyOf(state.meshes())) {
                // Each face group inside the box is treated through its first face, so affected
                // counts changed groups, not individual faces. A group whose first face is not
                // found (negative index) is skipped.
                List<UUID> groups = MeshAreaSelection.faceGroupsInside(mesh, bounds);
                if (groups.isEmpty()) {
                    continue;
                }
                int meshAffected = 0;
                for (UUID group : groups) {
                    int face = MeshAreaSelection.firstFaceInGroup(mesh, group);
                    if (face < 0) {
                        continue;
                    }
                    boolean changed = switch (action) {
                        case DELETE_FACES -> mesh.removeFace(face);
                        case UNRENDER_FACES -> mesh.unrenderFace(face);
                        case TEXTURE_FACES -> mesh.applyTextureToFace(face, normalizedTexture);
                        // Only the three face actions reach this switch, since the other actions
                        // return or take the vertex branch earlier.
                        default -> false;
                    };
                    if (changed) {
                        meshAffected++;
                    }
                }
                if (meshAffected > 0) {
                    affected += meshAffected;
                    changedMeshes++;
                    changed(level, mesh);
                }
            }
            // Resent even when nothing changed, because TEXTURE_FACES may have updated the
            // session's render texture.
            MeshNetworking.sendEditor(player, editor);
        }
        // The action-specific key is used even when the counts are 0. It gets the changed faces or
        // vertices, then the number of meshes touched.
        String key = switch (action) {
            case DELETE_FACES -> "nmesh.message.selection_deleted_faces";
            case UNRENDER_FACES -> "nmesh.message.selection_unrendered_faces";
            case TEXTURE_FACES -> "nmesh.message.selection_textured_faces";
            case DELETE_VERTICES -> "nmesh.message.selection_deleted_vertices";
            default -> "nmesh.message.selection_no_change";
        };
        message(player, key, affected, changedMeshes);
    }

    /**
     * Needs the render tool in the main hand. The message echoes the texture as read back from the
     * session, not the raw argument.
     */
    public static void setRenderTexture(ServerPlayer player, Identifier texture) {
        if (!MeshItems.isRenderTool(player.getMainHandItem())) {
            return;
        }
        session(player).setRenderTexture(texture);
        message(player, "nmesh.message.render_texture_selected",
                session(player).renderTexture().toString());
    }

    /**
     * The mesh and group ids come back from a collision settings menu opened earlier, so both are
     * rechecked against this level. Either may have been deleted since the menu opened.
     */
    public static void setCollisionSettings(ServerPlayer player, UUID meshId, UUID groupId,
                                            CollisionMaterialSettings settings, boolean wholeMesh) {
        if (!MeshItems.isCollisionSettingsTool(player.getMainHandItem())
                || !(player.level() instanceof ServerLevel level)) {
            return;
        }

        EditableMesh mesh = MeshWorldState.get(level).get(meshId);
        if (mesh == null || !mesh.hasFaceGroup(groupId)) {
            message(player, "nmesh.message.collision_settings_target_missing");
            return;
        }

        // For wholeMesh, the mesh counts as changed when at least one face took the new material.
        boolean changed = wholeMesh
                ? mesh.applyCollisionMaterialToAll(settings) > 0
                : mesh.applyCollisionMaterialToGroup(groupId, settings);
        if (changed) {
            changed(level, mesh);
        }

        // The mesh is selected and the editor resent even when the settings were unchanged.
        session(player).selectMesh(mesh.id());
        MeshNetworking.sendEditor(player, session(player));
        message(player, changed
                        ? wholeMesh
                        ? "nmesh.message.collision_settings_mesh_applied"
                        : "nmesh.message.collision_settings_face_applied"
                        : "nmesh.message.collision_settings_unchanged");
    }

    /**
     * With nothing selected, a new mesh is created first and named from the current mesh count.
     * Example: with 2 meshes it is called "Mesh 3".
     */
    private static void vertexRightClick(ServerPlayer player, ServerLevel level, MeshEditorSession session) {
        MeshWorldState state = MeshWorldState.get(level);
        EditableMesh selected = selected(state, session);
        if (selected == null) {
            selected = state.create("Mesh " + (state.meshes().size() + 1));
            session.selectMesh(selected.id());
            message(player, "nmesh.message.new_mesh", selected.name());
        }

        Vec3 point = MeshRaycaster.vertexPlacementPoint(player);
        // A negative index means the vertex was rejected. Then the selection, the sync and the
        // message are skipped, but the editor is still resent.
        int index = selected.addVertex(point);
        if (index >= 0) {
            session.selectVertex(index);
            changed(level, selected);
            message(player, "nmesh.message.vertex_added",
                    index, decimal(point.x), decimal(point.y), decimal(point.z));
        }
        MeshNetworking.sendEditor(player, session);
    }

    private static void selectionRightClick(ServerPlayer player, MeshEditorSession session) {
        Vec3 point = MeshRaycaster.vertexPlacementPoint(player);
        // Any return value other than 1 is reported as the second corner.
        int corner = session.placeAreaCorner(point);
        MeshNetworking.sendEditor(player, session);
        message(player, corner == 1
                ? "nmesh.message.selection_first"
                : "nmesh.message.selection_second",
                decimal(point.x), decimal(point.y), decimal(point.z));
    }

    /**
     * Removes the nearest vertex or face part at any distance; the current selection is passed to
     * the raycaster as well.
     */
    private static void meshDeleteRightClick(ServerPlayer player, ServerLevel level, MeshEditorSession session) {
        MeshWorldState state = MeshWorldState.get(level);
        MeshRaycaster.PartHit hit = MeshRaycaster.nearestPart(
                MeshRaycaster.ray(player),
                state.meshes(),
                selected(state, session),
                Double.POSITIVE_INFINITY
        );
        if (hit == null) {
            message(player, "nmesh.message.no_mesh_part_target");
            return;
        }

        session.selectMesh(hit.mesh().id());
        if (hit.isVertex()) {
            if (!hit.mesh().removeVertex(hit.vertex())) {
                return;
            }

            // The acting session is adjusted here and resent at the end of the method. A face
            // removal adjusts no sessions.
            session.afterVisualRemoval(hit.vertex());
            // Other players in the level with this mesh selected adjust too, and are resent their
            // editor state.
            for (ServerPlayer viewer : level.players()) {
                MeshEditorSession viewerSession = session(viewer);
                if (viewer != player && hit.mesh().id().equals(viewerSession.selectedMesh())) {
                    viewerSession.afterVisualRemoval(hit.vertex());
                    MeshNetworking.sendEditor(viewer, viewerSession);
                }
            }
            message(player, "nmesh.message.vertex_removed");
        } else {
            if (!hit.mesh().removeFace(hit.face())) {
                return;
            }

            message(player, "nmesh.message.face_removed");
        }
        changed(level, hit.mesh());
        MeshNetworking.sendEditor(player, session);
    }

    /**
     * Shift-attack deletes the whole mesh that was hit. This path skips changed(); it drops the
     * collision entry and tells clients to remove the mesh instead.
     */
    private static void meshDeleteWholeAttack(ServerPlayer player, ServerLevel level, MeshEditorSession session) {
        MeshWorldState state = MeshWorldState.get(level);
        MeshRaycaster.PartHit hit = MeshRaycaster.nearestPart(
                MeshRaycaster.ray(player),
                state.meshes(),
                selected(state, session),
                Double.POSITIVE_INFINITY
        );
        if (hit == null) {
            message(player, "nmesh.message.no_mesh_part_target");
            return;
        }

        UUID meshId = hit.mesh().id();
        // The name is read before removal so that the message can still show it.
        String meshName = hit.mesh().name();
        if (!state.remove(meshId)) {
            return;
        }

        MeshCollisionIndex.remove(level, meshId);
        MeshNetworking.removeMesh(level, meshId);
        for (ServerPlayer viewer : level.players()) {
            MeshEditorSession viewerSession = session(viewer);
            // Every viewer with the deleted mesh selected, including the acting player, loses the
            // selection and is resent their editor.
            if (meshId.equals(viewerSession.selectedMesh())) {
                viewerSession.clearSelection();
                MeshNetworking.sendEditor(viewer, viewerSession);
            }
        }
        message(player, "nmesh.message.mesh_removed", meshName);
    }

    /**
     * Has three outcomes. A hit selects that mesh and the vertex, or -1 when a face was hit. With
     * no hit and a mesh selected, a new empty mesh is started. With neither, the player is told
     * there is no target.
     */
    private static void vertexToggleMesh(ServerPlayer player, ServerLevel level, MeshEditorSession session) {
        MeshWorldState state = MeshWorldState.get(level);
        MeshRaycaster.PartHit hit = MeshRaycaster.nearestPart(
                MeshRaycaster.ray(player), state.meshes(), null, Double.POSITIVE_INFINITY);
        if (hit != null) {
            session.selectMesh(hit.mesh().id());
            session.selectVertex(hit.isVertex() ? hit.vertex() : -1);
            sendSelection(player, session, hit.mesh());
            return;
        }

        EditableMesh selected = selected(state, session);
        if (selected != null) {
            String finishedName = selected.name();
            EditableMesh next = state.create("Mesh " + (state.meshes().size() + 1));
            session.selectMesh(next.id());
            // The new mesh is synced right away so clients know it before it has any vertices. It
            // does not go through changed().
            MeshNetworking.syncMesh(level, next);
            MeshNetworking.sendEditor(player, session);
            message(player, "nmesh.message.mesh_finished_new", finishedName, next.name());
            return;
        }

        MeshNetworking.sendEditor(player, session);
        message(player, "nmesh.message.no_mesh_part_target");
    }

    /**
     * Once a draft has vertices, the raycast is limited to the selected mesh. If the draft is
     * non-empty but the selected mesh is gone, all meshes are searched and any hit is rejected as
     * a different mesh.
     */
    private static void faceRightClick(ServerPlayer player, ServerLevel level, MeshEditorSession session) {
        MeshWorldState state = MeshWorldState.get(level);
        EditableMesh selected = selected(state, session);
        boolean hasDraft = !session.faceDraft().isEmpty();
        MeshRaycaster.VertexHit hit = MeshRaycaster.nearestVertex(
                MeshRaycaster.ray(player),
                hasDraft && selected != null ? List.of(selected) : state.meshes(),
                selected,
                Double.POSITIVE_INFINITY
        );
        if (hit == null) {
            message(player, "nmesh.message.no_vertex_target");
            return;
        }

        if (hasDraft && selected != hit.mesh()) {
            message(player, "nmesh.message.face_same_mesh");
            return;
        }
        if (selected != hit.mesh()) {
            session.selectMesh(hit.mesh().id());
        }
        // The vertex that was hit becomes selected even when it is already in the draft or the
        // draft is full.
        session.selectVertex(hit.vertex());

        List<Integer> draft = session.faceDraft();
        // A vertex already in the draft is reported with the current size, and the draft stays as
        // it is.
        if (draft.contains(hit.vertex())) {
            message(player, "nmesh.message.face_vertex_already_selected", draft.size());
        } else {
            // A face draft holds at most MAX_FACE_DRAFT vertices.
            if (draft.size() >= EditorStatePayload.MAX_FACE_DRAFT) {
                message(player, "nmesh.message.face_draft_full");
            } else {
                draft.add(hit.vertex());
                message(player, "nmesh.message.face_vertex_selected", draft.size());
            }
        }
        MeshNetworking.sendEditor(player, session);
    }

    /**
     * A plain attack takes a vertex back out of the face draft. Only vertices of the selected mesh
     * can be targeted.
     */
    private static void faceAttack(ServerPlayer player, ServerLevel level, MeshEditorSession session) {
        EditableMesh selected = selected(MeshWorldState.get(level), session);
        if (selected == null || session.faceDraft().isEmpty()) {
            message(player, "nmesh.message.no_face_selection");
            return;
        }

        MeshRaycaster.VertexHit hit = MeshRaycaster.nearestVertex(
                MeshRaycaster.ray(player), List.of(selected), selected, Double.POSITIVE_INFINITY);
        // Integer.valueOf makes this List.remove(Object), which removes the vertex index by value.
        // An int argument would remove by position instead.
        if (hit == null || !session.faceDraft().remove(Integer.valueOf(hit.vertex()))) {
            message(player, "nmesh.message.no_selected_vertex_target");
            return;
        }

        session.selectVertex(hit.vertex());
        message(player, "nmesh.message.face_vertex_deselected", session.faceDraft().size());
        MeshNetworking.sendEditor(player, session);
    }

    /**
     * Any mesh in the level can be hit here, and the current selection is not passed as a
     * preference.
     */
    private static void faceDeleteAttack(ServerPlayer player, ServerLevel level, MeshEditorSession session) {
        MeshRaycaster.FaceHit hit = MeshRaycaster.nearestFace(
                MeshRaycaster.ray(player), MeshWorldState.get(level).meshes(), null);
        if (hit == null) {
            message(player, "nmesh.message.no_target");
            return;
        }

        session.selectMesh(hit.mesh().id());
        if (!hit.mesh().removeFace(hit.face())) {
            return;
        }
        changed(level, hit.mesh());
        MeshNetworking.sendEditor(player, session);
        message(player, "nmesh.message.face_removed");
    }

    /**
     * Turns the draft into one polygon face on the selected mesh. When there is no selected mesh,
     * the message still shows the draft size, which may already be 3 or more.
     */
    private static void faceMiddleClick(ServerPlayer player, ServerLevel level, MeshEditorSession session) {
        EditableMesh selected = selected(MeshWorldState.get(level), session);
        List<Integer> draft = session.faceDraft();
        if (selected == null || draft.size() < 3) {
            message(player, "nmesh.message.face_needs_three", draft.size());
            return;
        }

        int vertexCount = draft.size();
        // A copy is passed so that clearing the draft afterwards cannot reach the face data. The
        // count was captured beforehand for the message.
        if (!selected.addPolygonFace(List.copyOf(draft))) {
            message(player, "nmesh.message.polygon_face_invalid");
            return;
        }

        // The draft is cleared only on success, so a rejected polygon keeps its vertices for
        // editing.
        draft.clear();
        changed(level, selected);
        MeshNetworking.sendEditor(player, session);
        message(player, "nmesh.message.polygon_face_added_unrendered", vertexCount);
    }

    /**
     * A miss opens the texture picker. With a hit, the session's render texture is applied to the
     * face, or with shift to every face of the mesh.
     */
    private static void renderRightClick(ServerPlayer player, ServerLevel level, MeshEditorSession session) {
        MeshWorldState state = MeshWorldState.get(level);
        MeshRaycaster.FaceHit hit = MeshRaycaster.nearestFace(MeshRaycaster.ray(player), state.meshes(), null);
        if (hit == null) {
            MeshNetworking.openRenderTexture(player, session.renderTexture());
            return;
        }

        session.selectMesh(hit.mesh().id());
        boolean changed;
        // Shift is read from the server-side player state, not from a client flag.
        if (player.isShiftKeyDown()) {
            changed = hit.mesh().applyTextureToAll(session.renderTexture()) > 0;
            message(player, changed
                    ? "nmesh.message.render_mesh_applied"
                    : "nmesh.message.render_already_applied");
        } else {
            changed = hit.mesh().applyTextureToFace(hit.face(), session.renderTexture());
            message(player, changed
                    ? "nmesh.message.render_face_applied"
                    : "nmesh.message.render_already_applied");
        }
        if (changed) {
            changed(level, hit.mesh());
        }
        MeshNetworking.sendEditor(player, session);
    }

    /**
     * Opens the collision settings menu for the face that was hit, sending its group id and
     * current material. The reply comes back through setCollisionSettings.
     */
    private static void collisionSettingsRightClick(ServerPlayer player, ServerLevel level,
                                                    MeshEditorSession session) {
        MeshRaycaster.FaceHit hit = MeshRaycaster.nearestFace(MeshRaycaster.ray(player),
                MeshWorldState.get(level).meshes(), null);
        if (hit == null) {
            message(player, "nmesh.message.no_target");
            return;
        }

        session.selectMesh(hit.mesh().id());
        MeshFace face = hit.mesh().faces().get(hit.face());
        MeshNetworking.sendEditor(player, session);
        MeshNetworking.openCollisionSettings(player, hit.mesh().id(), face.groupId(),
                face.collisionMaterial());
    }

    /**
     * With shift, a vertex or face hit applies collision to every face of the mesh; a count of 0
     * reuses the face's already-applied message. Without shift, only the face that was hit gets
     * collision.
     */
    private static void collisionAttack(ServerPlayer player, ServerLevel level,
                                        MeshEditorSession session, boolean shiftDown) {
        MeshWorldState state = MeshWorldState.get(level);
        if (shiftDown) {
            MeshRaycaster.PartHit hit = MeshRaycaster.nearestPart(
                    MeshRaycaster.ray(player),
                    state.meshes(),
                    selected(state, session),
                    Double.POSITIVE_INFINITY
            );
            if (hit == null) {
                message(player, "nmesh.message.no_mesh_part_target");
                return;
            }

            session.selectMesh(hit.mesh().id());
            // The vertex is selected for a vertex hit, and -1 is set for a face hit.
            session.selectVertex(hit.isVertex() ? hit.vertex() : -1);
            int count = hit.mesh().applyCollisionToAll();
            if (count > 0) {
                changed(level, hit.mesh());
            }
            message(player, count > 0
                    ? "nmesh.message.collision_mesh_applied"
                    : "nmesh.message.collision_face_already_applied");
        } else {
            MeshRaycaster.FaceHit hit = MeshRaycaster.nearestFace(MeshRaycaster.ray(player), state.meshes(), null);
            if (hit == null) {
                message(player, "nmesh.message.no_target");
                return;
            }

            session.selectMesh(hit.mesh().id());
            boolean changed = hit.mesh().applyCollisionToFace(hit.face());
            if (changed) {
                changed(level, hit.mesh());
            }
            message(player, changed
                    ? "nmesh.message.collision_face_applied"
                    : "nmesh.message.collision_face_already_applied");
        }
        MeshNetworking.sendEditor(player, session);
    }

    /**
     * Right-click removes collision from the single face that was hit.
     */
    private static void collisionRightClick(ServerPlayer player, ServerLevel level, MeshEditorSession session) {
        MeshRaycaster.FaceHit hit = MeshRaycaster.nearestFace(MeshRaycaster.ray(player), MeshWorldState.get(level).meshes(), null);
        if (hit == null) {
            message(player, "nmesh.message.no_target");
            return;
        }

        session.selectMesh(hit.mesh().id());
        boolean changed = hit.mesh().removeCollisionFromFace(hit.face());
        if (changed) {
            changed(level, hit.mesh());
        }
        message(player, changed
                ? "nmesh.message.collision_face_removed"
                : "nmesh.message.collision_face_already_removed");
        MeshNetworking.sendEditor(player, session);
    }

    /**
     * Only the main hand is checked. Any item that is not a MeshToolItem yields null, which attack
     * treats as no tool.
     */
    private static ToolKind heldTool(ServerPlayer player) {
        ItemStack stack = player.getMainHandItem();
        return stack.getItem() instanceof MeshToolItem tool ? tool.kind() : null;
    }

    /**
     * Returns null when nothing is selected or when the id is not in this level's state, for
     * example after deletion or a dimension change.
     */
    private static EditableMesh selected(MeshWorldState state, MeshEditorSession session) {
        return session.selectedMesh() == null ? null : state.get(session.selectedMesh());
    }

    /**
     * Marks the world state changed, swaps the mesh's collision index entry and then syncs the
     * mesh to clients, in that order.
     */
    private static void changed(ServerLevel level, EditableMesh mesh) {
        MeshWorldState.get(level).meshChanged();
        MeshCollisionIndex.replace(level, mesh);
        MeshNetworking.syncMesh(level, mesh);
    }

    private static void sendSelection(ServerPlayer player, MeshEditorSession session, EditableMesh mesh) {
        MeshNetworking.sendEditor(player, session);
        message(player, "nmesh.message.selected", mesh.name());
    }

    private static String decimal(double value) {
        // Locale.ROOT keeps '.' as the decimal separator under any default locale. Example:
        // 12.34567 becomes "12.346".
        return String.format(Locale.ROOT, "%.3f", value);
    }

    private static void message(ServerPlayer player, String key, Object... args) {
        // Shows a translatable key above the hotbar; the args fill its placeholders.
        player.sendOverlayMessage(Component.translatable(key, args));
    }
}
