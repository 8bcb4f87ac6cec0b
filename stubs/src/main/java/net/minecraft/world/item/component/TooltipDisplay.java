package net.minecraft.world.item.component;

/** Stand-in for Minecraft's tooltip display settings; the stand-in hides nothing. */
public record TooltipDisplay(boolean hideTooltip) {
    public static final TooltipDisplay DEFAULT = new TooltipDisplay(false);
}
