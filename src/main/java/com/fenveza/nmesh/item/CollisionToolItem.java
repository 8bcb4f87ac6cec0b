/*
 * Binds the shared mesh tool behaviour to the COLLISION kind and its collision tooltip hint.
 */
package com.fenveza.nmesh.item;

import com.fenveza.nmesh.editor.MeshEditorService;

public final class CollisionToolItem extends MeshToolItem {
    public CollisionToolItem(final Properties properties) {
        super(properties, MeshEditorService.ToolKind.COLLISION, "nmesh.hint.collision");
    }
}
