package com.mojang.blaze3d.platform;

import java.util.HashSet;
import java.util.Set;

/** Stand-in for the game window, reduced to which keys are held (the host sets them). */
public final class Window {
    private final Set<Integer> keysDown = new HashSet<>();

    public void setKeyDown(int key, boolean down) {
        if (down) {
            keysDown.add(key);
        } else {
            keysDown.remove(key);
        }
    }

    public boolean isKeyDown(int key) {
        return keysDown.contains(key);
    }
}
