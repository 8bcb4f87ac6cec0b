/*
 * Tracks whether mesh detail view is on. F4 toggles it on a key-press edge, and holding F1 turns
 * it on only while held, without changing the toggle.
 */
package com.fenveza.nmesh.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/** Client-side detail visibility. */
public final class MeshEditorVisibility {
    private static boolean detailModeToggled;
    private static boolean f4WasDown;

    private MeshEditorVisibility() {
    }

    public static void initialize() {
        ClientTickEvents.START_CLIENT_TICK.register(client -> {
            boolean f4Down = keyDown(client, GLFW.GLFW_KEY_F4);
            // Only the up-to-down transition toggles, and only with no screen open. f4WasDown is
            // updated every tick regardless, so F4 pressed inside a screen and still held after
            // closing it does not toggle.
            if (client.screen == null && f4Down && !f4WasDown) {
                detailModeToggled = !detailModeToggled;
                client.gui.setOverlayMessage(Component.translatable(detailModeToggled
                                ? "nmesh.message.detail_view_enabled"
                                : "nmesh.message.detail_view_disabled"),
                        false);
            }
            f4WasDown = f4Down;
        });
    }

    public static boolean detailMode(Minecraft client) {
        return resolveDetailMode(detailModeToggled, keyDown(client, GLFW.GLFW_KEY_F1));
    }

    /**
     * A pure function of its two inputs: either the toggle or a held F1 turns detail view on.
     */
    static boolean resolveDetailMode(boolean toggled, boolean f1Held) {
        return toggled || f1Held;
    }

    private static boolean keyDown(Minecraft client, int key) {
        return client.getWindow() != null
                && InputConstants.isKeyDown(client.getWindow(), key);
    }
}
