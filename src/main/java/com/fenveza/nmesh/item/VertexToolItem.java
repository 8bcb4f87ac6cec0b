/*
 * Binds the shared mesh tool behaviour to the VERTEX kind and its vertex tooltip hint.
 */
package com.fenveza.nmesh.item;

import com.fenveza.nmesh.editor.MeshEditorService;

public final class VertexToolItem extends MeshToolItem {
    public VertexToolItem(final Properties properties) {
        super(properties, MeshEditorService.ToolKind.VERTEX, "nmesh.hint.vertex");
    }
}
