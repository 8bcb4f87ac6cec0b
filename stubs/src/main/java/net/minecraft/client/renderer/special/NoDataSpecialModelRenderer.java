package net.minecraft.client.renderer.special;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.function.Consumer;

import net.minecraft.client.renderer.SubmitNodeCollector;

import org.joml.Vector3fc;

/** Stand-in for Minecraft's special item renderer that needs no data from the stack. */
public interface NoDataSpecialModelRenderer {
    void submit(PoseStack poseStack, SubmitNodeCollector collector, int light, int overlay, boolean foil, int outlineColor);

    void getExtents(Consumer<Vector3fc> consumer);
}
