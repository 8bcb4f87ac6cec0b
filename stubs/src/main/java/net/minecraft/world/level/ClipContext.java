/*
 * Every non-air block gets a full cube, whatever its real shape.
 */
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Stand-in for Minecraft's ray clip request from one point to another. */
public record ClipContext(Vec3 getFrom, Vec3 getTo, Block block, Fluid fluid, Entity entity) {
    public VoxelShape getBlockShape(BlockState state, Level level, BlockPos pos) {
        return state.isAir() ? VoxelShape.EMPTY : VoxelShape.BLOCK;
    }

    public enum Block { OUTLINE }

    public enum Fluid { NONE }
}
