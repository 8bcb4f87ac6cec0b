/*
 * Holds at most one in-progress template placement: the template, its world position, pitch, yaw
 * and roll, and a preview mesh. Every change rebuilds the preview from the template under the
 * fixed PREVIEW_ID and invalidates the renderer's draft preview. clear() drops the draft and
 * invalidates the preview again. The accessors return Vec3.ZERO or 0 when no draft is active.
 */
package com.fenveza.nmesh.client;

import com.fenveza.nmesh.mesh.EditableMesh;
import com.fenveza.nmesh.mesh.MeshTemplateData;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.world.phys.Vec3;

/** Client preview state for the delayed placement of a saved mesh. */
public final class MeshTemplateDraftState {
    /**
     * The id stays the same across rebuilds, so each rebuilt preview carries this same id.
     */
    static final UUID PREVIEW_ID =
            UUID.fromString("c7731640-f282-4ef7-afc6-26efecae8ea6");
    /**
     * translate moves 0.01 blocks per call, and the controller rotates by ROTATION_STEP degrees
     * per call.
     */
    public static final double MOVEMENT_STEP = 0.01D;
    public static final float ROTATION_STEP = 1.0F;

    private static Draft current;

    private MeshTemplateDraftState() {
    }

    public static void begin(MeshTemplateData template, Vec3 placement) {
        // Rotation starts at zero. The preview starts null, and rebuild fills it before begin
        // returns.
        current = new Draft(template, placement, 0.0F, 0.0F, 0.0F, null);
        rebuild();
    }

    public static Optional<EditableMesh> previewMesh() {
        return current == null ? Optional.empty() : Optional.of(current.preview);
    }

    public static boolean active() {
        return current != null;
    }

    public static Vec3 placement() {
        return current == null ? Vec3.ZERO : current.placement;
    }

    public static float pitch() {
        return current == null ? 0.0F : current.pitch;
    }

    public static float yaw() {
        return current == null ? 0.0F : current.yaw;
    }

    public static float roll() {
        return current == null ? 0.0F : current.roll;
    }

    public static void translate(Direction direction) {
        if (current == null) return;
        // Directions are fixed world axes, not relative to where the player faces: FORWARD is -Z
        // and LEFT is -X. Three FORWARD calls from z=5.0 leave z at 4.97.
        Vec3 delta = switch (direction) {
            case UP -> new Vec3(0.0D, MOVEMENT_STEP, 0.0D);
            case DOWN -> new Vec3(0.0D, -MOVEMENT_STEP, 0.0D);
            case FORWARD -> new Vec3(0.0D, 0.0D, -MOVEMENT_STEP);
            case BACKWARD -> new Vec3(0.0D, 0.0D, MOVEMENT_STEP);
            case LEFT -> new Vec3(-MOVEMENT_STEP, 0.0D, 0.0D);
            case RIGHT -> new Vec3(MOVEMENT_STEP, 0.0D, 0.0D);
        };
        current.placement = current.placement.add(delta);
        rebuild();
    }

    public static void rotate(Axis axis, float degrees) {
        if (current == null) return;
        switch (axis) {
            case PITCH -> current.pitch = normalized(current.pitch + degrees);
            case YAW -> current.yaw = normalized(current.yaw + degrees);
            case ROLL -> current.roll = normalized(current.roll + degrees);
        }
        rebuild();
    }

    public static void clear() {
        current = null;
        MeshWorldRenderer.invalidateDraftPreview();
    }

    private static void rebuild() {
        if (current == null) {
            return;
        }
        current.preview = current.template.instantiate(
                PREVIEW_ID,
                "Mesh Template Draft",
                current.placement,
                current.pitch,
                current.yaw,
                current.roll);
        MeshWorldRenderer.invalidateDraftPreview();
    }

    private static float normalized(float degrees) {
        // Java's % keeps the dividend's sign, so the result is brought into -180..180 with both
        // ends kept. 180+1 gives 181 and becomes -179, -180-1 gives -181 and becomes 179, and 180
        // stays 180.
        float value = degrees % 360.0F;
        if (value < -180.0F) return value + 360.0F;
        return value > 180.0F ? value - 360.0F : value;
    }

    public enum Axis { PITCH, YAW, ROLL }
    public enum Direction { UP, FORWARD, LEFT, BACKWARD, RIGHT, DOWN }
    /**
     * Mutable holder for the active draft, in which only the template is final.
     */
    private static final class Draft {
        private final MeshTemplateData template;
        private Vec3 placement;
        private float pitch;
        private float yaw;
        private float roll;
        private EditableMesh preview;

        private Draft(MeshTemplateData template,
                      Vec3 placement,
                      float pitch,
                      float yaw,
                      float roll,
                      EditableMesh preview) {
            this.template = template;
            this.placement = placement;
            this.pitch = pitch;
            this.yaw = yaw;
            this.roll = roll;
            this.preview = preview;
        }
    }
}
