/*
 * Binds the shared mesh tool behaviour to the RENDER kind and its render tooltip hint.
 */
package com.fenveza.nmesh.item;

import com.fenveza.nmesh.editor.MeshEditorService;

public final class RenderToolItem extends MeshToolItem {
    public RenderToolItem(final Properties properties) {
        super(properties, MeshEditorService.ToolKind.RENDER, "nmesh.hint.render");
    }
}
