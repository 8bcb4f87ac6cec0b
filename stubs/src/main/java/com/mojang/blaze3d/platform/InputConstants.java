package com.mojang.blaze3d.platform;

/** Stand-in for Minecraft's raw key state query. */
public final class InputConstants {
    private InputConstants() {
    }

    public static boolean isKeyDown(Window window, int key) {
        return window.isKeyDown(key);
    }
}
