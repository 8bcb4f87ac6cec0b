package net.minecraft.client.renderer.rendertype;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

/** Stand-in for Minecraft's render setup: a pipeline, its textures and state flags. */
public record RenderSetup(RenderPipeline pipeline, Map<String, Identifier> textures, boolean lightmap, boolean overlay,
                          boolean crumbling, LayeringTransform layering, OutlineProperty outline, boolean sortOnUpload) {
    public static RenderSetupBuilder builder(RenderPipeline pipeline) {
        return new RenderSetupBuilder(pipeline);
    }

    public enum OutlineProperty { NONE, AFFECTS_OUTLINE }

    public static final class RenderSetupBuilder {
        private final RenderPipeline pipeline;
        private final Map<String, Identifier> textures = new LinkedHashMap<>();
        private boolean lightmap;
        private boolean overlay;
        private boolean crumbling;
        private LayeringTransform layering = LayeringTransform.NO_LAYERING;
        private OutlineProperty outline = OutlineProperty.NONE;
        private boolean sortOnUpload;

        private RenderSetupBuilder(RenderPipeline pipeline) {
            this.pipeline = pipeline;
        }

        public RenderSetupBuilder withTexture(String sampler, Identifier texture) {
            textures.put(sampler, texture);
            return this;
        }

        public RenderSetupBuilder useLightmap() {
            lightmap = true;
            return this;
        }

        public RenderSetupBuilder useOverlay() {
            overlay = true;
            return this;
        }

        public RenderSetupBuilder affectsCrumbling() {
            crumbling = true;
            return this;
        }

        public RenderSetupBuilder setLayeringTransform(LayeringTransform layering) {
            this.layering = layering;
            return this;
        }

        public RenderSetupBuilder setOutline(OutlineProperty outline) {
            this.outline = outline;
            return this;
        }

        public RenderSetupBuilder sortOnUpload() {
            sortOnUpload = true;
            return this;
        }

        public RenderSetup createRenderSetup() {
            return new RenderSetup(pipeline, Map.copyOf(textures), lightmap, overlay, crumbling, layering, outline, sortOnUpload);
        }
    }
}
