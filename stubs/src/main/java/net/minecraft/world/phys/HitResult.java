/*
 * Lacks the game's ENTITY hit type.
 */
package net.minecraft.world.phys;

/** Stand-in for Minecraft's ray hit result. */
public abstract class HitResult {
    private final Vec3 location;

    protected HitResult(Vec3 location) {
        this.location = location;
    }

    public Vec3 getLocation() {
        return location;
    }

    public abstract Type getType();

    public enum Type { MISS, BLOCK }
}
