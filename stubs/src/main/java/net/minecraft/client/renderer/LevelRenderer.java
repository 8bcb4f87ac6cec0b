package net.minecraft.client.renderer;

import net.minecraft.core.BlockPos;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.level.Level;

/** Stand-in for Minecraft's level renderer light lookup; the stand-in world is fully lit. */
public final class LevelRenderer {
    private LevelRenderer() {
    }

    public static int getLightCoords(Level level, BlockPos pos) {
        return LightCoordsUtil.pack(15, 15);
    }
}
