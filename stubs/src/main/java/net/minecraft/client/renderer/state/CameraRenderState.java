package net.minecraft.client.renderer.state;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.phys.Vec3;

/** Stand-in for Minecraft's camera state of one frame. */
public final class CameraRenderState {
    public Vec3 pos = Vec3.ZERO;
    public Frustum cullFrustum;
}
