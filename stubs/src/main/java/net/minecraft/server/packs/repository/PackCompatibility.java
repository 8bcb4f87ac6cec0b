package net.minecraft.server.packs.repository;

/** Stand-in for Minecraft's pack compatibility; the stand-in packs are all compatible. */
public enum PackCompatibility {
    COMPATIBLE
}
