/*
 * Checks that the editor session renumbers its selected vertex and face draft when a vertex is
 * removed: the removed index is forgotten, higher indices shift down by one and lower ones stay as
 * they are.
 */
package com.fenveza.nmesh.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

final class MeshEditorSessionTest {
    @Test
    void afterVisualRemovalForgetsRemovedVertexAndShiftsHigherOnes() {
        MeshEditorSession session = new MeshEditorSession();
        session.faceDraft().addAll(List.of(1, 2, 3, 5));
        session.selectVertex(5);

        // Removing 2 drops it from the draft and shifts 3 and 5 to 2 and 4, so the selection 5
        // becomes 4.
        session.afterVisualRemoval(2);
        assertEquals(4, session.selectedVertex());
        assertEquals(List.of(1, 2, 4), session.faceDraft());

        session.afterVisualRemoval(4);
        assertEquals(-1, session.selectedVertex());
        assertEquals(List.of(1, 2), session.faceDraft());

        session.selectVertex(1);
        session.afterVisualRemoval(3);
        assertEquals(1, session.selectedVertex());
        assertEquals(List.of(1, 2), session.faceDraft());
    }
}
