package net.minecraft.client;

import net.minecraft.network.chat.Component;

/** Stand-in for Minecraft's in-game GUI; overlay messages are printed. */
public final class Gui {
    public void setOverlayMessage(Component message, boolean animateColor) {
        System.out.println("[overlay] " + message.getString());
    }
}
