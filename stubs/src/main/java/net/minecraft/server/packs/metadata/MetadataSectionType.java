package net.minecraft.server.packs.metadata;

/** Stand-in for Minecraft's pack metadata section type (the stand-in's packs carry no metadata). */
public record MetadataSectionType<T>(String name) {
}
