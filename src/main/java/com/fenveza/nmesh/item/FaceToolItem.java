/*
 * Binds the shared mesh tool behaviour to the FACE kind and its face tooltip hint.
 */
package com.fenveza.nmesh.item;

import com.fenveza.nmesh.editor.MeshEditorService;

public final class FaceToolItem extends MeshToolItem {
    public FaceToolItem(final Properties properties) {
        super(properties, MeshEditorService.ToolKind.FACE, "nmesh.hint.face");
    }
}
