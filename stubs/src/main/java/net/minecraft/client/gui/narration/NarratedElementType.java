package net.minecraft.client.gui.narration;

/** Stand-in for Minecraft's narration element kinds. */
public enum NarratedElementType {
    TITLE, USAGE
}
