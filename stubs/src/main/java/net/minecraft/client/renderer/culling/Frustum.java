package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;

/** Stand-in for Minecraft's view frustum: a box test. */
@FunctionalInterface
public interface Frustum {
    boolean isVisible(AABB box);
}
