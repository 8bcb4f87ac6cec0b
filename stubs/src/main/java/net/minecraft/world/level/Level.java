/*
 * A block state is FULL_BLOCK exactly when its position is in the set, with no other kind of
 * block.
 */
package net.minecraft.world.level;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Stand-in for Minecraft's level: air plus the full blocks the host places (a server level and the
 * client's copy of it share one block set). Rays are walked through those blocks.
 */
public abstract class Level {
    public static final ResourceKey<Registry<Level>> DIMENSION =
            ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("dimension"));
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(DIMENSION, Identifier.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(DIMENSION, Identifier.withDefaultNamespace("the_nether"));

    private final ResourceKey<Level> dimension;
    private final Set<BlockPos> blocks;

    protected Level(ResourceKey<Level> dimension, Set<BlockPos> blocks) {
        this.dimension = dimension;
        this.blocks = blocks;
    }

    public abstract boolean isClientSide();

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public MinecraftServer getServer() {
        return null;
    }

    public Set<BlockPos> blocks() {
        return blocks;
    }

    public BlockState getBlockState(BlockPos pos) {
        return blocks.contains(pos) ? BlockState.FULL_BLOCK : BlockState.AIR;
    }

    /** Walks the ray cell by cell and stops at the first full block it enters (not the one it starts in). */
    public BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom();
        Vec3 delta = context.getTo().subtract(from);
        int[] cell = {(int) Math.floor(from.x), (int) Math.floor(from.y), (int) Math.floor(from.z)};
        double[] start = {from.x, from.y, from.z};
        double[] direction = {delta.x, delta.y, delta.z};
        double[] next = new double[3];
        double[] step = new double[3];
        for (int axis = 0; axis < 3; axis++) {
            double length = Math.abs(direction[axis]);
            step[axis] = length < 1.0E-12D ? Double.POSITIVE_INFINITY : 1.0D / length;
            double toEdge = direction[axis] > 0 ? cell[axis] + 1 - start[axis] : start[axis] - cell[axis];
            next[axis] = length < 1.0E-12D ? Double.POSITIVE_INFINITY : toEdge * step[axis];
        }
        while (true) {
            int axis = next[0] <= next[1] && next[0] <= next[2] ? 0 : next[1] <= next[2] ? 1 : 2;
            double t = next[axis];
            if (t > 1.0D) {
                // A miss always faces UP in this stub, whereas the game picks the face nearest the
                // direction back toward the start.
                return new BlockHitResult(context.getTo(), Direction.UP, BlockPos.containing(context.getTo().x,
                        context.getTo().y, context.getTo().z), true);
            }
            cell[axis] += direction[axis] > 0 ? 1 : -1;
            next[axis] += step[axis];
            BlockPos pos = new BlockPos(cell[0], cell[1], cell[2]);
            // Only membership in the set counts; the context's block, fluid and entity settings
            // are ignored, unlike the game.
            if (blocks.contains(pos)) {
                Direction face = switch (axis) {
                    case 0 -> direction[0] > 0 ? Direction.WEST : Direction.EAST;
                    case 1 -> direction[1] > 0 ? Direction.DOWN : Direction.UP;
                    default -> direction[2] > 0 ? Direction.NORTH : Direction.SOUTH;
                };
                return new BlockHitResult(from.add(delta.scale(t)), face, pos, false);
            }
        }
    }
}
