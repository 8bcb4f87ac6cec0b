package net.minecraft.client.renderer.item;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.special.NoDataSpecialModelRenderer;

import org.joml.Vector3fc;

/** Stand-in for Minecraft's item render state: the layers an item model set up, drawn on submit. */
public final class ItemStackRenderState {
    private final List<LayerRenderState> layers = new ArrayList<>();

    public LayerRenderState newLayer() {
        LayerRenderState layer = new LayerRenderState();
        layers.add(layer);
        return layer;
    }

    public List<LayerRenderState> layers() {
        return layers;
    }

    public void submit(PoseStack poseStack, SubmitNodeCollector collector, int light, int overlay, int outlineColor) {
        for (LayerRenderState layer : layers) {
            if (layer.renderer != null) {
                // Foil is always false here, whereas Minecraft passes the layer's own foil
                // setting.
                layer.renderer.submit(poseStack, collector, light, overlay, false, outlineColor);
            }
        }
    }

    public static final class LayerRenderState {
        private NoDataSpecialModelRenderer renderer;
        private Supplier<Vector3fc[]> extents = () -> new Vector3fc[0];

        public void setupSpecialModel(NoDataSpecialModelRenderer renderer) {
            this.renderer = renderer;
        }

        public void setExtents(Supplier<Vector3fc[]> extents) {
            this.extents = extents;
        }

        public Vector3fc[] extents() {
            return extents.get();
        }
    }
}
