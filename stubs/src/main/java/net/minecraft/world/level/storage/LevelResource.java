package net.minecraft.world.level.storage;

/** Stand-in for Minecraft's named places in a world folder. */
public record LevelResource(String id) {
    public static final LevelResource ROOT = new LevelResource(".");
}
