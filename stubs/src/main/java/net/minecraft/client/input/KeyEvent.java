package net.minecraft.client.input;

import org.lwjgl.glfw.GLFW;

/** Stand-in for Minecraft's key press. */
public record KeyEvent(int key, int scancode, int modifiers) {
    public boolean isLeft() {
        return key == GLFW.GLFW_KEY_LEFT;
    }

    public boolean isRight() {
        return key == GLFW.GLFW_KEY_RIGHT;
    }
}
