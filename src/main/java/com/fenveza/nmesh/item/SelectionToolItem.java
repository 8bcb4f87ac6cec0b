/*
 * Binds the shared mesh tool behaviour to the SELECTION kind and its selection tooltip hint.
 */
package com.fenveza.nmesh.item;

import com.fenveza.nmesh.editor.MeshEditorService;

public final class SelectionToolItem extends MeshToolItem {
    public SelectionToolItem(final Properties properties) {
        super(properties, MeshEditorService.ToolKind.SELECTION, "nmesh.hint.selection");
    }
}
