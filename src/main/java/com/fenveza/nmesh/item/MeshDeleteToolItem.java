/*
 * Binds the shared mesh tool behaviour to the MESH_DELETE kind and its delete tooltip hint.
 */
package com.fenveza.nmesh.item;

import com.fenveza.nmesh.editor.MeshEditorService;

public final class MeshDeleteToolItem extends MeshToolItem {
    public MeshDeleteToolItem(final Properties properties) {
        super(properties, MeshEditorService.ToolKind.MESH_DELETE, "nmesh.hint.mesh_delete");
    }
}
