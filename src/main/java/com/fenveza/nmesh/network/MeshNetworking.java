/*
 * Wires up the mod's networking. initialize registers each payload type with its codec for its
 * direction. It binds each serverbound payload to the editor, template or import service method
 * that handles it, and hooks the join, disconnect and end-of-tick events. The helper methods build
 * clientbound payloads from server state and send them to one player, to a level's players, or to
 * all players. They always go through send, which skips clients that cannot receive the type.
 * PLAYER_DIMENSIONS is shared by the tick handler, sendFull and the disconnect handler to detect
 * dimension changes.
 */
package com.fenveza.nmesh.network;

import com.fenveza.nmesh.editor.MeshEditorService;
import com.fenveza.nmesh.editor.MeshEditorSession;
import com.fenveza.nmesh.editor.MeshTemplateService;
import com.fenveza.nmesh.mesh.CollisionMaterialSettings;
import com.fenveza.nmesh.mesh.EditableMesh;
import com.fenveza.nmesh.mesh.MeshTemplateData;
import com.fenveza.nmesh.mesh.MeshWorldState;
import com.fenveza.nmesh.modelimport.ImportedItemModelState;
import com.fenveza.nmesh.modelimport.ImportedTextureState;
import com.fenveza.nmesh.modelimport.ModelImportService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class MeshNetworking {
    /**
     * Holds the last dimension seen for each player UUID. It is written by sendFull and on every
     * server tick, and the entry is removed on disconnect.
     */
    private static final Map<UUID, ResourceKey<Level>> PLAYER_DIMENSIONS = new HashMap<>();
    /**
     * Guards initialize, so a second call returns without registering payloads or event handlers
     * again.
     */
    private static boolean initialized;

    private MeshNetworking() {}

    public static void initialize() {
        if (initialized) return;
        initialized = true;

        // Full mesh syncs are registered as large payloads with a 32 MiB cap (33554432 bytes).
        // Template drafts use the same cap.
        PayloadTypeRegistry.clientboundPlay().registerLarge(
                MeshSyncPayload.TYPE,
                MeshSyncPayload.STREAM_CODEC,
                33554432
        );
        PayloadTypeRegistry.clientboundPlay().register(EditorStatePayload.TYPE, EditorStatePayload.STREAM_CODEC);
        PayloadTypeRegistry.clientboundPlay().register(OpenRendererPayload.TYPE, OpenRendererPayload.STREAM_CODEC);
        PayloadTypeRegistry.clientboundPlay().register(
                OpenCollisionSettingsPayload.TYPE,
                OpenCollisionSettingsPayload.STREAM_CODEC
        );
        PayloadTypeRegistry.clientboundPlay().registerLarge(
                OpenMeshTemplateDraftPayload.TYPE,
                OpenMeshTemplateDraftPayload.STREAM_CODEC,
                33554432
        );
        PayloadTypeRegistry.clientboundPlay().register(
                OpenModelImportPayload.TYPE,
                OpenModelImportPayload.STREAM_CODEC
        );
        PayloadTypeRegistry.clientboundPlay().register(
                OpenSelectionMenuPayload.TYPE,
                OpenSelectionMenuPayload.STREAM_CODEC
        );
        // The texture and item-model catalogs get a 64 MiB cap, which matches the 64 MiB byte
        // limit that ImportedTexturesPayload.read applies.
        PayloadTypeRegistry.clientboundPlay().registerLarge(
                ImportedTexturesPayload.TYPE,
                ImportedTexturesPayload.STREAM_CODEC,
                67108864
        );
        PayloadTypeRegistry.clientboundPlay().registerLarge(
                ImportedItemModelsPayload.TYPE,
                ImportedItemModelsPayload.STREAM_CODEC,
                67108864
        );

        PayloadTypeRegistry.serverboundPlay().register(ToolAttackPayload.TYPE, ToolAttackPayload.STREAM_CODEC);
        PayloadTypeRegistry.serverboundPlay().register(ToolMiddleClickPayload.TYPE, ToolMiddleClickPayload.STREAM_CODEC);
        PayloadTypeRegistry.serverboundPlay().register(SetRenderTexturePayload.TYPE, SetRenderTexturePayload.STREAM_CODEC);
        PayloadTypeRegistry.serverboundPlay().register(SetCollisionSettingsPayload.TYPE, SetCollisionSettingsPayload.STREAM_CODEC);
        PayloadTypeRegistry.serverboundPlay().register(
                PlaceMeshTemplatePayload.TYPE,
                PlaceMeshTemplatePayload.STREAM_CODEC
        );
        // The wire cap here is 64 MiB. The texture bytes inside the payload are further limited to
        // 32 MiB by ImportModelPayload.read.
        PayloadTypeRegistry.serverboundPlay().registerLarge(
                ImportModelPayload.TYPE,
                ImportModelPayload.STREAM_CODEC,
                67108864
        );
        PayloadTypeRegistry.serverboundPlay().register(
                SelectionActionPayload.TYPE,
                SelectionActionPayload.STREAM_CODEC
        );

        // Each receiver passes the sending player from the context, along with the decoded fields,
        // to a service method. No other handling happens here.
        ServerPlayNetworking.registerGlobalReceiver(ToolAttackPayload.TYPE, (payload, context) ->
                MeshEditorService.attack(context.player(), payload.shiftDown(), payload.doubleClick()));
        ServerPlayNetworking.registerGlobalReceiver(ToolMiddleClickPayload.TYPE, (payload, context) ->
                MeshEditorService.middleClick(context.player(), payload.shiftDown()));
        ServerPlayNetworking.registerGlobalReceiver(SetRenderTexturePayload.TYPE, (payload, context) ->
                MeshEditorService.setRenderTexture(context.player(), payload.texture()));
        ServerPlayNetworking.registerGlobalReceiver(SetCollisionSettingsPayload.TYPE, (payload, context) ->
                MeshEditorService.setCollisionSettings(
                        context.player(),
                        payload.meshId(),
                        payload.groupId(),
                        payload.settings(),
                        payload.wholeMesh()));
        ServerPlayNetworking.registerGlobalReceiver(PlaceMeshTemplatePayload.TYPE, (payload, context) ->
                MeshTemplateService.confirmDraft(
                        context.player(),
                        payload.placement(),
                        payload.pitch(),
                        payload.yaw(),
                        payload.roll(),
                        payload.offhand()));
        ServerPlayNetworking.registerGlobalReceiver(ImportModelPayload.TYPE, (payload, context) ->
                ModelImportService.accept(
                        context.player(),
                        payload.template(),
                        payload.textures(),
                        payload.importScale(),
                        payload.offhand()));
        ServerPlayNetworking.registerGlobalReceiver(SelectionActionPayload.TYPE, (payload, context) ->
                MeshEditorService.selectionAction(context.player(), payload.action(), payload.texture()));

        // A joining player receives the full mesh list for their current level, then the texture
        // catalog, then the item-model catalog.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            sendFull(handler.getPlayer());
            sendImportedTextures(handler.getPlayer());
            sendImportedItemModels(handler.getPlayer());
        });
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            // Both the recorded dimension and the player's editor session are discarded when the
            // player leaves.
            PLAYER_DIMENSIONS.remove(handler.getPlayer().getUUID());
            MeshEditorService.removeSession(handler.getPlayer().getUUID());
        });
        // After every server tick, for each online player, this handler records the current
        // dimension and tells the session it is in that dimension. It resends the mesh list and
        // editor state only when a previously recorded dimension differs from the current one.
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                ResourceKey<Level> current = player.level().dimension();
                ResourceKey<Level> previous = PLAYER_DIMENSIONS.put(player.getUUID(), current);
                MeshEditorService.session(player).enter(current);
                // A null previous value means no dimension had been recorded, and that is not
                // treated as a change. Because sendFull records the dimension on join, the first
                // tick after joining sees no change and does not resend.
                if (previous != null && !previous.equals(current)) {
                    sendFull(player);
                    sendEditor(player, MeshEditorService.session(player));
                }
            }
        });
    }

    /**
     * Sends the complete mesh list of the player's level, then records that level's dimension. It
     * returns without sending anything when the player's level is not a ServerLevel.
     */
    public static void sendFull(ServerPlayer player) {
        if (!(player.level() instanceof ServerLevel level)) return;
        // Each mesh is passed through EditableMesh::copy before being placed in the payload.
        List<EditableMesh> copies = MeshWorldState.get(level).meshes().stream().map(EditableMesh::copy).toList();
        send(player, MeshSyncPayload.full(copies));
        PLAYER_DIMENSIONS.put(player.getUUID(), level.dimension());
    }

    /**
     * Builds one upsert payload and sends it only to players in the given level. Players in other
     * dimensions pick up the mesh through sendFull once they enter this one.
     */
    public static void syncMesh(ServerLevel level, EditableMesh mesh) {
        MeshSyncPayload payload = MeshSyncPayload.upsert(mesh);
        level.players().forEach(player -> send(player, payload));
    }

    /**
     * Uses the same per-level fan-out as syncMesh, but carries only the removed mesh's ID.
     */
    public static void removeMesh(ServerLevel level, UUID meshId) {
        MeshSyncPayload payload = MeshSyncPayload.remove(meshId);
        level.players().forEach(player -> send(player, payload));
    }

    public static void sendEditor(ServerPlayer player, MeshEditorSession session) {
        send(player, session.payload());
    }

    public static void openRenderTexture(ServerPlayer player, Identifier texture) {
        send(player, new OpenRendererPayload(texture));
    }

    public static void openCollisionSettings(
            ServerPlayer player,
            UUID meshId,
            UUID groupId,
            CollisionMaterialSettings settings
    ) {
        send(player, new OpenCollisionSettingsPayload(meshId, groupId, settings));
    }

    public static void openTemplateDraft(
            ServerPlayer player,
            MeshTemplateData template,
            Vec3 placement,
            boolean offhand
    ) {
        send(player, new OpenMeshTemplateDraftPayload(template, placement, offhand));
    }

    public static void openModelImport(ServerPlayer player, boolean offhand) {
        send(player, new OpenModelImportPayload(offhand));
    }

    public static void openSelectionMenu(ServerPlayer player, Identifier currentTexture) {
        send(player, new OpenSelectionMenuPayload(currentTexture));
    }

    /**
     * List.copyOf snapshots the server-wide texture assets, so the payload's list does not follow
     * later changes to the state.
     */
    public static void sendImportedTextures(ServerPlayer player) {
        send(player, new ImportedTexturesPayload(List.copyOf(
                ImportedTextureState.get(player.level().getServer()).assets())));
    }

    /**
     * Builds a single payload from server-wide state and sends it to every online player, whatever
     * their dimension.
     */
    public static void broadcastImportedTextures(MinecraftServer server) {
        ImportedTexturesPayload payload = new ImportedTexturesPayload(List.copyOf(
                ImportedTextureState.get(server).assets()));
        server.getPlayerList().getPlayers().forEach(player -> send(player, payload));
    }

    /**
     * Works like sendImportedTextures, but for the server-wide item-model catalog.
     */
    public static void sendImportedItemModels(ServerPlayer player) {
        send(player, new ImportedItemModelsPayload(List.copyOf(
                ImportedItemModelState.get(player.level().getServer()).assets())));
    }

    /**
     * Works like broadcastImportedTextures: one shared payload for every online player.
     */
    public static void broadcastImportedItemModels(MinecraftServer server) {
        ImportedItemModelsPayload payload = new ImportedItemModelsPayload(List.copyOf(
                ImportedItemModelState.get(server).assets()));
        server.getPlayerList().getPlayers().forEach(player -> send(player, payload));
    }

    /**
     * Every outgoing payload passes through this method. A client that cannot receive the
     * payload's type is skipped silently instead of being sent a packet.
     */
    private static void send(ServerPlayer player, CustomPacketPayload payload) {
        if (ServerPlayNetworking.canSend(player, payload.type())) ServerPlayNetworking.send(player, payload);
    }
}
