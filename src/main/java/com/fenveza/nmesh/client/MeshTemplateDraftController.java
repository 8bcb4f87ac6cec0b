/*
 * Runs the client side of placing a saved mesh template as an adjustable draft. begin records the
 * hand, opens MeshTemplateDraftState and grabs the mouse. Each tick of an active draft maps the
 * arrow keys onto movement, suppresses sneak and drop, and reads W/A/S/D/Q/Z to move the draft or,
 * with Shift, rotate it. confirm sends the final placement, angles and hand in a
 * PlaceMeshTemplatePayload. cancel, a right-click use, an opened screen or a missing player or
 * level drop the draft instead. Every exit here goes through clearAndRestoreMovement.
 */
package com.fenveza.nmesh.client;

import com.fenveza.nmesh.mesh.MeshTemplateData;
import com.fenveza.nmesh.network.PlaceMeshTemplatePayload;
import com.mojang.blaze3d.platform.InputConstants;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.phys.Vec3;
import org.lwjgl.glfw.GLFW;

public final class MeshTemplateDraftController {
    /**
     * Hand the template came from. It is sent with the placement and reset to false when the draft
     * ends.
     */
    private static boolean offhand;

    private MeshTemplateDraftController() {
    }

    public static void initialize() {
        ClientTickEvents.START_CLIENT_TICK.register(MeshTemplateDraftController::tick);
        UseItemCallback.EVENT.register((player, level, hand) -> {
            // While a draft is active, any client-side item use ends it and returns SUCCESS
            // instead of letting the item act. With no draft, the use passes through to normal
            // handling.
            if (level.isClientSide() && MeshTemplateDraftState.active()) {
                cancel();
                return InteractionResult.SUCCESS;
            }
            return InteractionResult.PASS;
        });
    }

    public static void begin(MeshTemplateData template, Vec3 placement, boolean useOffhand) {
        offhand = useOffhand;
        MeshTemplateDraftState.begin(template, placement);
        Minecraft client = Minecraft.getInstance();
        if (!client.mouseHandler.isMouseGrabbed()) {
            client.mouseHandler.grabMouse();
        }
    }

    public static boolean confirm() {
        if (!MeshTemplateDraftState.active()) {
            return false;
        }
        // If the server can't receive the payload, the draft stays active but true is still
        // returned. false only means no draft existed.
        if (!ClientPlayNetworking.canSend(PlaceMeshTemplatePayload.TYPE)) {
            return true;
        }
        ClientPlayNetworking.send(new PlaceMeshTemplatePayload(
                MeshTemplateDraftState.placement(),
                MeshTemplateDraftState.pitch(),
                MeshTemplateDraftState.yaw(),
                MeshTemplateDraftState.roll(),
                offhand));
        clearAndRestoreMovement(Minecraft.getInstance());
        return true;
    }

    public static void cancel() {
        if (!MeshTemplateDraftState.active()) {
            return;
        }
        clearAndRestoreMovement(Minecraft.getInstance());
    }

    private static void tick(Minecraft client) {
        if (!MeshTemplateDraftState.active()) {
            return;
        }
        // Losing the player or level, or any screen opening, ends the draft rather than leaving
        // the movement keys overridden.
        if (client.player == null || client.level == null || client.screen != null) {
            clearAndRestoreMovement(client);
            return;
        }

        // While a draft is active, the arrow keys move the player and sneak/drop are suppressed.
        client.options.keyUp.setDown(down(client, GLFW.GLFW_KEY_UP));
        client.options.keyLeft.setDown(down(client, GLFW.GLFW_KEY_LEFT));
        client.options.keyDown.setDown(down(client, GLFW.GLFW_KEY_DOWN));
        client.options.keyRight.setDown(down(client, GLFW.GLFW_KEY_RIGHT));
        // Shift is the precision modifier below, so sneak is forced off to keep the player from
        // crouching while rotating.
        client.options.keyShift.setDown(false);
        client.options.keyDrop.setDown(false);
        while (client.options.keyDrop.consumeClick()) {
            // Drain any queued Q presses so sneak-Q rotation does not also throw an item.
        }

        // Raw GLFW key states are read instead of key bindings, so the draft keys are fixed
        // regardless of the player's control settings.
        boolean precision = down(client, GLFW.GLFW_KEY_LEFT_SHIFT) || down(client, GLFW.GLFW_KEY_RIGHT_SHIFT);
        // Each held key applies one step per tick, and opposite keys held together cancel out.
        // Over 20 ticks, holding Shift+A turns yaw by 20 degrees, and holding W alone moves the
        // draft 0.2 blocks along -Z.
        if (precision) {
            if (down(client, GLFW.GLFW_KEY_Q)) {
                rotate(MeshTemplateDraftState.Axis.PITCH, 1.0F);
            }
            if (down(client, GLFW.GLFW_KEY_Z)) {
                rotate(MeshTemplateDraftState.Axis.PITCH, -1.0F);
            }
            if (down(client, GLFW.GLFW_KEY_A)) {
                rotate(MeshTemplateDraftState.Axis.YAW, 1.0F);
            }
            if (down(client, GLFW.GLFW_KEY_D)) {
                rotate(MeshTemplateDraftState.Axis.YAW, -1.0F);
            }
            if (down(client, GLFW.GLFW_KEY_W)) {
                rotate(MeshTemplateDraftState.Axis.ROLL, 1.0F);
            }
            if (down(client, GLFW.GLFW_KEY_S)) {
                rotate(MeshTemplateDraftState.Axis.ROLL, -1.0F);
            }
        } else {
            if (down(client, GLFW.GLFW_KEY_Q)) {
                MeshTemplateDraftState.translate(MeshTemplateDraftState.Direction.UP);
            }
            if (down(client, GLFW.GLFW_KEY_Z)) {
                MeshTemplateDraftState.translate(MeshTemplateDraftState.Direction.DOWN);
            }
            if (down(client, GLFW.GLFW_KEY_W)) {
                MeshTemplateDraftState.translate(MeshTemplateDraftState.Direction.FORWARD);
            }
            if (down(client, GLFW.GLFW_KEY_S)) {
                MeshTemplateDraftState.translate(MeshTemplateDraftState.Direction.BACKWARD);
            }
            if (down(client, GLFW.GLFW_KEY_A)) {
                MeshTemplateDraftState.translate(MeshTemplateDraftState.Direction.LEFT);
            }
            if (down(client, GLFW.GLFW_KEY_D)) {
                MeshTemplateDraftState.translate(MeshTemplateDraftState.Direction.RIGHT);
            }
        }
    }

    private static void rotate(MeshTemplateDraftState.Axis axis, float direction) {
        // direction is +1 or -1, scaled by ROTATION_STEP (1 degree).
        MeshTemplateDraftState.rotate(axis, direction * MeshTemplateDraftState.ROTATION_STEP);
    }

    private static boolean down(Minecraft client, int key) {
        return InputConstants.isKeyDown(client.getWindow(), key);
    }

    /**
     * Sets the movement, sneak and drop bindings from the physical W/A/S/D and Shift state. Keys
     * still held keep working, and presses driven by the arrow keys don't stay stuck down.
     */
    private static void clearAndRestoreMovement(Minecraft client) {
        MeshTemplateDraftState.clear();
        offhand = false;
        client.options.keyUp.setDown(down(client, GLFW.GLFW_KEY_W));
        client.options.keyLeft.setDown(down(client, GLFW.GLFW_KEY_A));
        client.options.keyDown.setDown(down(client, GLFW.GLFW_KEY_S));
        client.options.keyRight.setDown(down(client, GLFW.GLFW_KEY_D));
        client.options.keyShift.setDown(down(client, GLFW.GLFW_KEY_LEFT_SHIFT)
                || down(client, GLFW.GLFW_KEY_RIGHT_SHIFT));
        client.options.keyDrop.setDown(false);
    }
}
