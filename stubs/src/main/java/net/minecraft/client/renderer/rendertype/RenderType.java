package net.minecraft.client.renderer.rendertype;

/** Stand-in for Minecraft's render type: a name and its setup; equal setups make equal types. */
public record RenderType(String name, RenderSetup setup) {
    public static RenderType create(String name, RenderSetup setup) {
        return new RenderType(name, setup);
    }

    @Override
    public String toString() {
        return name + setup.textures().values();
    }
}
