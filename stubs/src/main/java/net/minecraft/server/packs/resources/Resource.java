package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;

import net.minecraft.server.packs.PackResources;

/** Stand-in for Minecraft's resource: one file of one pack. */
public record Resource(PackResources source, IoSupplier<InputStream> streamSupplier) {
    public InputStream open() throws IOException {
        return streamSupplier.get();
    }
}
