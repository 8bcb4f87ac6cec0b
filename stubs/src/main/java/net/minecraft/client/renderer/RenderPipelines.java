package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderPipeline;

/** Stand-in for Minecraft's render pipelines, only those the mod and the stand-in render types name. */
public final class RenderPipelines {
    /**
     * Pipelines here hold only a name; Minecraft's also set shaders, vertex format and blending.
     */
    public static final RenderPipeline ENTITY_CUTOUT = new RenderPipeline("entity_cutout");
    public static final RenderPipeline ENTITY_CUTOUT_CULL = new RenderPipeline("entity_cutout_cull");
    public static final RenderPipeline ENTITY_TRANSLUCENT = new RenderPipeline("entity_translucent");
    public static final RenderPipeline ENTITY_TRANSLUCENT_CULL = new RenderPipeline("entity_translucent_cull");
    public static final RenderPipeline GLINT = new RenderPipeline("glint");
    public static final RenderPipeline TEXT_SEE_THROUGH = new RenderPipeline("text_see_through");
    public static final RenderPipeline GUI_TEXTURED = new RenderPipeline("gui_textured");

    private RenderPipelines() {
    }
}
