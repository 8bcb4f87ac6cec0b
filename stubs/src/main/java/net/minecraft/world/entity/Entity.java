package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Stand-in for Minecraft's entity, reduced to what the mod reads: its level, id, eyes, view and
 * a player-sized box under the eyes. The host moves it by setting the eyes and view, or by move.
 */
public abstract class Entity {
    private static final double EYE_HEIGHT = 1.62D;
    private static final double HALF_WIDTH = 0.3D;
    private static final double HEIGHT = 1.8D;

    private final UUID uuid;
    private Level level;
    private Vec3 eyePosition = Vec3.ZERO;
    private Vec3 view = new Vec3(0.0D, 0.0D, 1.0D);
    private boolean shiftKeyDown;

    protected Entity(Level level, UUID uuid) {
        this.level = level;
        this.uuid = uuid;
    }

    public Level level() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public UUID getUUID() {
        return uuid;
    }

    public Vec3 getEyePosition() {
        return eyePosition;
    }

    public void setEyePosition(Vec3 eyePosition) {
        this.eyePosition = eyePosition;
    }

    /** Moves the entity by the movement it is given; this stand-in has no physics of its own. */
    public void move(MoverType type, Vec3 movement) {
        eyePosition = eyePosition.add(movement);
    }

    public Vec3 getViewVector(float partialTick) {
        return view;
    }

    public void setViewVector(Vec3 view) {
        this.view = view.normalize();
    }

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean shiftKeyDown) {
        this.shiftKeyDown = shiftKeyDown;
    }

    public AABB getBoundingBox() {
        double feet = eyePosition.y - EYE_HEIGHT;
        return new AABB(eyePosition.x - HALF_WIDTH, feet, eyePosition.z - HALF_WIDTH,
                eyePosition.x + HALF_WIDTH, feet + HEIGHT, eyePosition.z + HALF_WIDTH);
    }
}
