package net.minecraft.client;

/** Stand-in for Minecraft's mouse handler, reduced to whether the mouse is grabbed. */
public final class MouseHandler {
    private boolean grabbed = true;

    public boolean isMouseGrabbed() {
        return grabbed;
    }

    public void grabMouse() {
        grabbed = true;
    }
}
