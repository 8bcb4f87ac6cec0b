/*
 * Holds one player's editor state: the selected mesh, its selected vertex, a draft of vertex
 * indices for a face being built, a render texture, a two-corner area selection, and the tick of
 * the last handled use. Selecting another mesh, changing dimension or removing a vertex keeps the
 * dependent vertex indices consistent, and payload() snapshots the selection state for sending.
 */
package com.fenveza.nmesh.editor;

import com.fenveza.nmesh.mesh.MeshRenderSettings;
import com.fenveza.nmesh.network.EditorStatePayload;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class MeshEditorSession {
    private ResourceKey<Level> dimension;
    private UUID selectedMesh;
    /**
     * -1 means no vertex is selected; other values are indices into the selected mesh's vertex
     * list.
     */
    private int selectedVertex = -1;
    private final List<Integer> faceDraft = new ArrayList<>(8);
    private Identifier renderTexture = MeshRenderSettings.DEFAULT_TEXTURE;
    private Vec3 selectionFirst;
    private Vec3 selectionSecond;
    /**
     * Starts at Integer.MIN_VALUE so the first beginUse call with any ordinary tick succeeds.
     */
    private int lastUseTick = Integer.MIN_VALUE;

    /**
     * Moving to a different dimension clears the mesh and area selection; the first call (no
     * dimension yet) and re-entering the same dimension keep them.
     */
    public void enter(ResourceKey<Level> newDimension) {
        if (dimension != null && !dimension.equals(newDimension)) {
            clearSelection();
            clearAreaSelection();
        }
        dimension = newDimension;
    }

    public UUID selectedMesh() { return selectedMesh; }
    public int selectedVertex() { return selectedVertex; }
    /**
     * Returns the live list, so changes made by callers change the session itself.
     */
    public List<Integer> faceDraft() { return faceDraft; }
    public Identifier renderTexture() { return renderTexture; }
    public Vec3 selectionFirst() { return selectionFirst; }
    public Vec3 selectionSecond() { return selectionSecond; }
    public boolean hasAreaSelection() { return selectionFirst != null && selectionSecond != null; }
    public void setRenderTexture(Identifier texture) { renderTexture = MeshRenderSettings.normalizeTexture(texture); }

    /**
     * Selecting the already selected mesh, null included, keeps the vertex and draft; any other
     * mesh resets them, since their indices belong to the old mesh.
     */
    public void selectMesh(UUID mesh) {
        if (Objects.equals(selectedMesh, mesh)) return;
        selectedMesh = mesh;
        selectedVertex = -1;
        faceDraft.clear();
    }

    public void selectVertex(int index) { selectedVertex = index; }

    /**
     * Returns false when called again with the same tick as the previous call, so at most one use
     * is handled per tick.
     */
    public boolean beginUse(int tick) {
        if (lastUseTick == tick) return false;
        lastUseTick = tick;
        return true;
    }

    public void clearSelection() {
        selectedMesh = null;
        selectedVertex = -1;
        faceDraft.clear();
    }

    /**
     * Cycles the corners: no corner or a complete pair starts over with the first corner (returns
     * 1); otherwise the second corner is set (returns 2), so a third click drops the old pair.
     */
    public int placeAreaCorner(Vec3 point) {
        if (selectionFirst == null || selectionSecond != null) {
            selectionFirst = point;
            selectionSecond = null;
            return 1;
        }
        selectionSecond = point;
        return 2;
    }

    public void clearAreaSelection() {
        selectionFirst = null;
        selectionSecond = null;
    }

    /**
     * Shifts indices above the removed vertex down by one: with vertex 5 selected, removing 2
     * selects 4, and removing 5 clears it.
     */
    public void afterVisualRemoval(int removed) {
        selectedVertex = selectedVertex == removed ? -1 : selectedVertex > removed ? selectedVertex - 1 : selectedVertex;
        remapDraft(faceDraft, removed);
    }

    public EditorStatePayload payload() {
        // The draft is copied so later edits do not change the payload; unset values become empty
        // Optionals.
        return new EditorStatePayload(Optional.ofNullable(selectedMesh), selectedVertex, List.copyOf(faceDraft),
                Optional.ofNullable(selectionFirst), Optional.ofNullable(selectionSecond));
    }

    /**
     * Removes the index first, then shifts the rest: draft [1, 4, 2] with 2 removed becomes [1,
     * 4], then [1, 3].
     */
    private static void remapDraft(List<Integer> draft, int removed) {
        draft.removeIf(value -> value == removed);
        for (int i = 0; i < draft.size(); i++) {
            if (draft.get(i) > removed) draft.set(i, draft.get(i) - 1);
        }
    }
}
