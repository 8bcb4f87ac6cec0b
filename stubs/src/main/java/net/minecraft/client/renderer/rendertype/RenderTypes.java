package net.minecraft.client.renderer.rendertype;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

/** Stand-in for Minecraft's stock render types, only those the mod uses. */
public final class RenderTypes {
    private static final Identifier GLINT_TEXTURE = Identifier.withDefaultNamespace("textures/misc/enchanted_glint_item.png");

    private RenderTypes() {
    }

    /**
     * Each call returns a new record, equal to the last one for the same texture, whereas the game
     * caches one type per texture.
     */
    public static RenderType entityTranslucent(Identifier texture) {
        return RenderType.create("entity_translucent", RenderSetup.builder(RenderPipelines.ENTITY_TRANSLUCENT)
                .withTexture("Sampler0", texture).useLightmap().useOverlay().sortOnUpload()
                .setOutline(RenderSetup.OutlineProperty.AFFECTS_OUTLINE).createRenderSetup());
    }

    public static RenderType entityGlint() {
        return RenderType.create("entity_glint", RenderSetup.builder(RenderPipelines.GLINT)
                .withTexture("Sampler0", GLINT_TEXTURE).createRenderSetup());
    }

    public static RenderType textSeeThrough(Identifier texture) {
        return RenderType.create("text_see_through", RenderSetup.builder(RenderPipelines.TEXT_SEE_THROUGH)
                .withTexture("Sampler0", texture).useLightmap().createRenderSetup());
    }
}
