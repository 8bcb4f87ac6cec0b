/*
 * Client entry point that initializes the mesh client subsystems in a fixed sequence, from shared
 * state and networking through tool input to the world renderer and HUD.
 */
package com.fenveza.nmesh.client;

import net.fabricmc.api.ClientModInitializer;

public final class NeoMeshesClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        MeshClientState.initialize();
        MeshEditorVisibility.initialize();
        MeshTemplateDraftController.initialize();
        MeshClientNetworking.initialize();
        MeshToolInput.initialize();
        MeshWorldRenderer.initialize();
        MeshEditorHud.initialize();
    }
}
