package net.minecraft.client.renderer.rendertype;

/** Stand-in for Minecraft's depth layering of a render type. */
public record LayeringTransform(String name) {
    public static final LayeringTransform NO_LAYERING = new LayeringTransform("no_layering");
    public static final LayeringTransform VIEW_OFFSET_Z_LAYERING_FORWARD = new LayeringTransform("view_offset_z_layering_forward");
}
