package net.minecraft.client.renderer.texture;

/** Stand-in for Minecraft's entity overlay texture coordinates. */
public final class OverlayTexture {
    public static final int NO_OVERLAY = 10 << 16;

    private OverlayTexture() {
    }
}
