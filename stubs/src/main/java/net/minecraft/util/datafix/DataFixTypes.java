package net.minecraft.util.datafix;

/** Stand-in for Minecraft's data fixer types; the stand-in runs no data fixers. */
public enum DataFixTypes {
    SAVED_DATA_COMMAND_STORAGE
}
