package net.minecraft.util;

/** Stand-in for Minecraft's formatted line of text, reduced to its plain characters. */
public record FormattedCharSequence(String text) {
}
