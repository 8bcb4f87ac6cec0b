/*
 * Turns mesh-tool input on the client into server payloads. A pre-attack callback first lets a
 * pending template draft be confirmed. With no screen open and the delete, face or collision tool
 * held, it cancels the vanilla attack and sends ToolAttackPayload. A start-of-tick handler turns
 * pick-item key presses into ToolMiddleClickPayload while the vertex, face, render or selection
 * tool is held.
 */
package com.fenveza.nmesh.client;

import com.fenveza.nmesh.MeshItems;
import com.fenveza.nmesh.network.ToolAttackPayload;
import com.fenveza.nmesh.network.ToolMiddleClickPayload;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.event.client.player.ClientPreAttackCallback;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

public final class MeshToolInput {
    /**
     * 400 ms in System.nanoTime units, the most time allowed between the two clicks of a crouched
     * face-tool pair.
     */
    private static final long DOUBLE_CLICK_NANOS = 400_000_000L;
    /**
     * Time of the last unpaired crouched face-tool click, or 0 when no first click is waiting.
     */
    private static long lastCrouchedFaceClick;

    private MeshToolInput() {
    }

    public static void initialize() {
        ClientPreAttackCallback.EVENT.register((client, player, clickCount) -> {
            // Returning false leaves the attack to vanilla; a count of zero means no new press
            // this tick.
            if (clickCount == 0) {
                return false;
            }
            // A pending draft is confirmed before the screen and held-tool checks, and returning
            // true cancels the vanilla attack.
            if (MeshTemplateDraftController.confirm()) {
                player.swing(InteractionHand.MAIN_HAND);
                return true;
            }
            if (client.screen != null) {
                return false;
            }

            ItemStack stack = player.getMainHandItem();
            if (!MeshItems.isMeshDeleteTool(stack) && !MeshItems.isFaceTool(stack) && !MeshItems.isCollisionTool(stack)) {
                return false;
            }

            // A crouched face-tool click is only sent once it is confirmed by a second click
            boolean crouchedFaceClick = MeshItems.isFaceTool(stack) && player.isShiftKeyDown();
            boolean doubleClick = false;
            if (crouchedFaceClick) {
                long now = System.nanoTime();
                // Example: clicks at 0 s and 0.3 s make a pair; the stamp then resets to 0, so a
                // third click starts a new pair instead of chaining onto the second.
                doubleClick = lastCrouchedFaceClick != 0L && now - lastCrouchedFaceClick <= DOUBLE_CLICK_NANOS;
                lastCrouchedFaceClick = doubleClick ? 0L : now;
            } else {
                // Any other attack clears the stamp, so a crouched click before it cannot pair
                // with one after it.
                lastCrouchedFaceClick = 0L;
            }

            // When the server cannot receive the payload, the attack is still cancelled but there
            // is no swing.
            if (ClientPlayNetworking.canSend(ToolAttackPayload.TYPE)) {
                if (!crouchedFaceClick || doubleClick) {
                    ClientPlayNetworking.send(new ToolAttackPayload(player.isShiftKeyDown(), doubleClick));
                }
                player.swing(InteractionHand.MAIN_HAND);
            }
            return true;
        });

        ClientTickEvents.START_CLIENT_TICK.register(client -> {
            if (client.player == null
                || client.screen != null
                || (!MeshItems.isVertexTool(client.player.getMainHandItem())
                && !MeshItems.isFaceTool(client.player.getMainHandItem())
                && !MeshItems.isRenderTool(client.player.getMainHandItem())
                && !MeshItems.isSelectionTool(client.player.getMainHandItem()))) {
                return;
            }

            // Each queued press is consumed and sends one payload, so rapid presses within a tick
            // are not lost and are not left for other handlers of the key.
            while (client.options.keyPickItem.consumeClick()) {
                if (ClientPlayNetworking.canSend(ToolMiddleClickPayload.TYPE)) {
                    ClientPlayNetworking.send(new ToolMiddleClickPayload(client.player.isShiftKeyDown()));
                    client.player.swing(InteractionHand.MAIN_HAND);
                }
            }
        });
    }
}
