package net.minecraft.world.entity;

/** Stand-in for Minecraft's cause of an entity's move; the host moves the player by its own input. */
public enum MoverType {
    SELF
}
