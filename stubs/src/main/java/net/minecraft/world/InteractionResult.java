package net.minecraft.world;

/** Stand-in for Minecraft's interaction results, only those the mod returns. */
public enum InteractionResult {
    SUCCESS, SUCCESS_SERVER, PASS
}
