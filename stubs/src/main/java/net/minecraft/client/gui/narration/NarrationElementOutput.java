package net.minecraft.client.gui.narration;

import net.minecraft.network.chat.Component;

/** Stand-in for Minecraft's narration output of one widget. */
public interface NarrationElementOutput {
    void add(NarratedElementType type, Component text);

    default void add(NarratedElementType type, String text) {
        add(type, Component.literal(text));
    }
}
