package net.minecraft.world.item;

/** Stand-in for Minecraft's tooltip flag (normal or advanced tooltips). */
public enum TooltipFlag {
    NORMAL
}
