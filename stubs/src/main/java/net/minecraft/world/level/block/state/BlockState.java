package net.minecraft.world.level.block.state;

/** Stand-in for Minecraft's block state: the stand-in world has air and full blocks only. */
public enum BlockState {
    AIR, FULL_BLOCK;

    public boolean isAir() {
        return this == AIR;
    }
}
