/*
 * Handles using a mesh template item. A blank template aimed at a mesh captures that mesh into
 * template storage and becomes a saved template holding a reference to it; a saved template places
 * a fresh copy at the snapped view point, or with shift sends a draft to the client, which later
 * returns a rotation through confirmDraft. Item data is resolved from the stored reference, and
 * older items with embedded data are moved into storage on first use. Placing adds the copy to the
 * world state and collision index, syncs it and selects it in the player's editor session.
 */
package com.fenveza.nmesh.editor;

import com.fenveza.nmesh.MeshItems;
import com.fenveza.nmesh.NeoMeshes;
import com.fenveza.nmesh.collision.MeshCollisionIndex;
import com.fenveza.nmesh.mesh.EditableMesh;
import com.fenveza.nmesh.mesh.MeshTemplateData;
import com.fenveza.nmesh.mesh.MeshTemplateStorage;
import com.fenveza.nmesh.mesh.MeshWorldState;
import com.fenveza.nmesh.network.MeshNetworking;

import java.io.IOException;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public final class MeshTemplateService {
    /**
     * Compared squared, so placements beyond 32 blocks (1024 squared) from the eye are rejected.
     */
    private static final double MAX_DRAFT_DISTANCE = 32.0;

    private MeshTemplateService() {
    }

    public static void use(ServerPlayer player, InteractionHand hand) {
        if (!(player.level() instanceof ServerLevel level)) return;
        MeshEditorSession session = MeshEditorService.session(player);
        // Entering the dimension first clears a selection left from another dimension before
        // anything else uses the session.
        session.enter(level.dimension());
        // A second use in the same server tick returns without acting.
        if (!session.beginUse(level.getServer().getTickCount())) return;
        ItemStack stack = player.getItemInHand(hand);
        if (!MeshItems.isMeshTemplate(stack) && !MeshItems.isSavedMeshTemplate(stack)) return;
        Optional<MeshTemplateData> stored;
        try {
            stored = resolveTemplate(level, stack);
        } catch (IOException exception) {
            storageFailure(player, exception);
            return;
        }
        // Only a blank template that resolves to no data captures; a blank one that does resolve
        // falls through and is converted.
        if (MeshItems.isMeshTemplate(stack) && stored.isEmpty()) {
            capture(player, level, session, stack, hand);
            return;
        }
        // Any template reaching this point is turned into a saved template in hand, keeping its
        // components, before the missing-data check.
        if (!stack.is(MeshItems.SAVED_MESH_TEMPLATE)) {
            stack = stack.transmuteCopy(MeshItems.SAVED_MESH_TEMPLATE);
            player.setItemInHand(hand, stack);
        }
        if (stored.isEmpty()) {
            message(player, "nmesh.message.template_missing");
            return;
        }
        // Shift opens the draft screen so a rotation can be set before
        // placing; the plain action places with a zero rotation.
        Vec3 placement = MeshRaycaster.vertexPlacementPoint(level,
                player.getEyePosition(), player.getViewVector(1.0F), true, player);
        // The placement point is always computed with snapping on, even while shift is held.
        if (player.isShiftKeyDown()) {
            MeshNetworking.openTemplateDraft(player, stored.get(), placement,
                    hand == InteractionHand.OFF_HAND);
        } else {
            place(player, level, stack, stored.get(), placement, 0, 0, 0);
        }
    }

    /**
     * Re-reads the item from the hand named by the offhand flag and requires a saved template with
     * resolvable data, finite values and a placement within 32 blocks of the eye; angles are
     * wrapped into [-180, 180] before placing.
     */
    public static void confirmDraft(ServerPlayer player,
                                    Vec3 placement,
                                    float pitch,
                                    float yaw,
                                    float roll,
                                    boolean offhand) {
        if (!(player.level() instanceof ServerLevel level)) return;
        ItemStack stack = offhand ? player.getOffhandItem() : player.getMainHandItem();
        Optional<MeshTemplateData> template;
        try {
            template = resolveTemplate(level, stack);
        } catch (IOException exception) {
            storageFailure(player, exception);
            return;
        }
        if (!MeshItems.isSavedMeshTemplate(stack) || template.isEmpty()) {
            message(player, "nmesh.message.template_missing");
            return;
        }
        if (!finite(placement) || !Float.isFinite(pitch) || !Float.isFinite(yaw)
                || !Float.isFinite(roll)
                || placement.distanceToSqr(player.getEyePosition())
                > MAX_DRAFT_DISTANCE * MAX_DRAFT_DISTANCE) {
            message(player, "nmesh.message.template_invalid_placement");
            return;
        }
        place(player, level, stack, template.get(), placement,
                normalizeAngle(pitch), normalizeAngle(yaw), normalizeAngle(roll));
    }

    /**
     * Picks the nearest vertex or face across all meshes; a vertex hit captures from that vertex
     * index, a face hit from the hit point, and an empty capture returns without a message.
     */
    private static void capture(ServerPlayer player,
                                ServerLevel level,
                                MeshEditorSession session,
                                ItemStack stack,
                                InteractionHand hand) {
        MeshRaycaster.PartHit hit = MeshRaycaster.nearestPart(MeshRaycaster.ray(player),
                MeshWorldState.get(level).meshes(), null, MeshRaycaster.MAX_REACH);
        if (hit == null) {
            message(player, "nmesh.message.template_target_vertex");
            return;
        }
        Optional<MeshTemplateData> captured = hit.isVertex()
                ? MeshTemplateData.capture(hit.mesh(), hit.vertex())
                : MeshTemplateData.capture(hit.mesh(), hit.point());
        if (captured.isEmpty()) return;

        UUID templateId;
        try {
            templateId = MeshTemplateStorage.store(level.getServer(), captured.get());
        } catch (IOException exception) {
            storageFailure(player, exception);
            return;
        }
        // The stored data gets a new storage id, and the converted item records that id and the
        // source name before replacing the held stack.
        ItemStack saved = stack.transmuteCopy(MeshItems.SAVED_MESH_TEMPLATE);
        MeshTemplateData.storeReference(saved, templateId, captured.get().sourceName());
        player.setItemInHand(hand, saved);
        session.selectMesh(hit.mesh().id());
        // Face captures leave no vertex selected.
        session.selectVertex(hit.isVertex() ? hit.vertex() : -1);
        MeshNetworking.sendEditor(player, session);
        message(player, "nmesh.message.template_captured", hit.mesh().name());
    }

    /**
     * Names the copy after the item's custom name, else the template's source name plus " Copy",
     * and gives it a random UUID. The mesh is stored in the world state before the collision index
     * and client sync are updated.
     */
    private static void place(ServerPlayer player,
                              ServerLevel level,
                              ItemStack stack,
                              MeshTemplateData template,
                              Vec3 placement,
                              float pitch,
                              float yaw,
                              float roll) {
        Component customName = stack.get(DataComponents.CUSTOM_NAME);
        String name = customName == null
                ? template.sourceName() + " Copy" : customName.getString();
        EditableMesh mesh = template.instantiate(
                UUID.randomUUID(), name, placement, pitch, yaw, roll);
        MeshWorldState.get(level).put(mesh);
        MeshCollisionIndex.replace(level, mesh);
        MeshNetworking.syncMesh(level, mesh);
        MeshEditorSession session = MeshEditorService.session(player);
        // The new id differs from any current selection, so the selected vertex and face draft are
        // reset.
        session.selectMesh(mesh.id());
        MeshNetworking.sendEditor(player, session);
        message(player, "nmesh.message.template_placed", name);
    }

    /**
     * A stored reference loads from template storage and writes the source name onto the item if
     * it has none; the result may be empty when nothing is stored under that id. Without a
     * reference, embedded data is written to storage and the item is rewritten to point at it.
     * IOException reaches the callers, which report it through storageFailure.
     */
    private static Optional<MeshTemplateData> resolveTemplate(ServerLevel level, ItemStack stack)
            throws IOException {
        Optional<UUID> reference = MeshTemplateData.referenceFromItem(stack);
        if (reference.isPresent()) {
            Optional<MeshTemplateData> loaded = MeshTemplateStorage.load(
                    level.getServer(), reference.get());
            loaded.filter(template -> MeshTemplateData.nameFromItem(stack).isEmpty())
                    .ifPresent(template -> MeshTemplateData.storeReference(
                            stack, reference.get(), template.sourceName()));
            return loaded;
        }
        Optional<MeshTemplateData> legacy = MeshTemplateData.legacyFromItem(stack);
        if (legacy.isEmpty()) return Optional.empty();
        UUID id = MeshTemplateStorage.store(level.getServer(), legacy.get());
        MeshTemplateData.storeReference(stack, id, legacy.get().sourceName());
        NeoMeshes.LOGGER.info("Migrated embedded Mesh Template item data to {}", id);
        return legacy;
    }

    /**
     * Rejects NaN and infinite coordinates.
     */
    private static boolean finite(Vec3 point) {
        return Double.isFinite(point.x) && Double.isFinite(point.y)
                && Double.isFinite(point.z);
    }

    /**
     * Java's remainder keeps the sign, giving (-360, 360), which is then shifted into [-180, 180]:
     * 370 becomes 10, -190 becomes 170, 540 stays 180.
     */
    private static float normalizeAngle(float angle) {
        float result = angle % 360.0f;
        return result < -180.0f ? result + 360.0f
                : result > 180.0f ? result - 360.0f : result;
    }

    private static void message(ServerPlayer player, String key, Object... arguments) {
        // Shown as an overlay message, not in chat.
        player.sendOverlayMessage(Component.translatable(key, arguments));
    }

    /**
     * Logs the exception with a fixed message, then tells the player that storage failed.
     */
    private static void storageFailure(ServerPlayer player, IOException exception) {
        NeoMeshes.LOGGER.error("Could not access a Mesh Template world file", exception);
        message(player, "nmesh.message.template_storage_failed");
    }
}
