package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.function.Supplier;

/** Stand-in for Minecraft's texture uploaded from an image; it owns the image. */
public final class DynamicTexture implements AutoCloseable {
    private final Supplier<String> label;
    private final NativeImage pixels;

    /**
     * No GPU texture is created or uploaded, unlike Minecraft's.
     */
    public DynamicTexture(Supplier<String> label, NativeImage pixels) {
        this.label = label;
        this.pixels = pixels;
    }

    @Override
    public void close() {
        pixels.close();
    }

    @Override
    public String toString() {
        return label.get() + " (" + pixels.getWidth() + "x" + pixels.getHeight() + ")";
    }
}
