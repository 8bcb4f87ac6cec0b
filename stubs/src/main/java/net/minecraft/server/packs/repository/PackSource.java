package net.minecraft.server.packs.repository;

/** Stand-in for Minecraft's pack sources. */
public enum PackSource {
    BUILT_IN
}
