package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.renderer.rendertype.RenderType;

/**
 * Stand-in for Minecraft's render submission collector: custom geometry is emitted at once into a
 * consumer that counts the vertices per render type (nothing is drawn).
 */
public final class SubmitNodeCollector {
    private final Map<RenderType, Integer> vertices = new LinkedHashMap<>();

    public void submitCustomGeometry(PoseStack poseStack, RenderType type, CustomGeometryRenderer renderer) {
        CountingConsumer consumer = new CountingConsumer();
        renderer.render(poseStack.last(), consumer);
        vertices.merge(type, consumer.count, Integer::sum);
    }

    public Map<RenderType, Integer> vertexCounts() {
        return vertices;
    }

    @FunctionalInterface
    public interface CustomGeometryRenderer {
        void render(PoseStack.Pose pose, VertexConsumer consumer);
    }

    private static final class CountingConsumer implements VertexConsumer {
        private int count;

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            count++;
            return this;
        }

        /**
         * Color, UV, overlay, light and normal are discarded; only addVertex calls count, and
         * nothing is stored.
         */
        @Override
        public VertexConsumer setColor(int red, int green, int blue, int alpha) {
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            return this;
        }

        @Override
        public VertexConsumer setOverlay(int overlay) {
            return this;
        }

        @Override
        public VertexConsumer setLight(int light) {
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            return this;
        }
    }
}
