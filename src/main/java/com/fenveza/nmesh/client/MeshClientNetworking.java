/*
 * Wires each server-to-client payload type to its client-side handler. Mesh sync and editor state
 * payloads update MeshClientState, and the draft payload starts an in-world template draft.
 * Imported textures and item models go to their own stores, and the remaining payloads open a
 * screen built from the payload's fields. The receivers only unpack fields and forward them, so
 * all state lives in the classes they call.
 */
package com.fenveza.nmesh.client;

import com.fenveza.nmesh.client.screen.MeshCollisionSettingsScreen;
import com.fenveza.nmesh.client.screen.MeshRendererScreen;
import com.fenveza.nmesh.client.screen.ModelImportScreen;
import com.fenveza.nmesh.client.screen.SelectionToolScreen;
import com.fenveza.nmesh.network.EditorStatePayload;
import com.fenveza.nmesh.network.ImportedItemModelsPayload;
import com.fenveza.nmesh.network.ImportedTexturesPayload;
import com.fenveza.nmesh.network.MeshSyncPayload;
import com.fenveza.nmesh.network.OpenCollisionSettingsPayload;
import com.fenveza.nmesh.network.OpenMeshTemplateDraftPayload;
import com.fenveza.nmesh.network.OpenModelImportPayload;
import com.fenveza.nmesh.network.OpenRendererPayload;
import com.fenveza.nmesh.network.OpenSelectionMenuPayload;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

public final class MeshClientNetworking {
    private MeshClientNetworking() {
    }

    /**
     * Registers nine global receivers, one per payload type. Each screen-opening receiver replaces
     * whatever screen is currently shown through setScreen.
     */
    public static void initialize() {
            // Mesh sync passes the client so MeshClientState can read the current level for
            // collision indexing. Editor state needs no client and simply replaces the stored
            // editor payload.
            ClientPlayNetworking.registerGlobalReceiver(MeshSyncPayload.TYPE, (payload, context) ->
                MeshClientState.accept(context.client(), payload));
            ClientPlayNetworking.registerGlobalReceiver(EditorStatePayload.TYPE, (payload, context) ->
                MeshClientState.accept(payload));
            ClientPlayNetworking.registerGlobalReceiver(OpenRendererPayload.TYPE, (payload, context) ->
                context.client().setScreen(new MeshRendererScreen(payload.texture())));
            ClientPlayNetworking.registerGlobalReceiver(OpenCollisionSettingsPayload.TYPE, (payload, context) ->
                context.client().setScreen(new MeshCollisionSettingsScreen(payload.meshId(), payload.groupId(), payload.settings())));
            // Unlike the other open payloads, this one opens no screen: it starts the in-world
            // draft, which also grabs the mouse.
            ClientPlayNetworking.registerGlobalReceiver(OpenMeshTemplateDraftPayload.TYPE, (payload, context) ->
                    MeshTemplateDraftController.begin(payload.template(), payload.placement(), payload.offhand()));
            ClientPlayNetworking.registerGlobalReceiver(OpenModelImportPayload.TYPE, (payload, context) ->
                    context.client().setScreen(new ModelImportScreen(payload.offhand())));
            ClientPlayNetworking.registerGlobalReceiver(ImportedTexturesPayload.TYPE, (payload, context) ->
                    ImportedTextureResourcePack.accept(context.client(), payload.textures()));
            ClientPlayNetworking.registerGlobalReceiver(ImportedItemModelsPayload.TYPE, (payload, context) ->
                    ImportedItemModelRegistry.accept(context.client(), payload.models()));
            ClientPlayNetworking.registerGlobalReceiver(OpenSelectionMenuPayload.TYPE, (payload, context) ->
                context.client().setScreen(new SelectionToolScreen(payload.currentTexture())));
    }
}
