/*
 * Binds the shared mesh tool behaviour to the COLLISION_SETTINGS kind and its collision settings
 * tooltip hint.
 */
package com.fenveza.nmesh.item;

import com.fenveza.nmesh.editor.MeshEditorService;

public final class CollisionSettingsToolItem extends MeshToolItem {
    public CollisionSettingsToolItem(final Properties properties) {
        super(properties, MeshEditorService.ToolKind.COLLISION_SETTINGS, "nmesh.hint.collision_settings");
    }
}
