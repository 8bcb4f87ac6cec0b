package net.minecraft.client.multiplayer;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** Stand-in for the client's copy of a level. */
public class ClientLevel extends Level {
    /**
     * Unlike the game's constructor, this one takes just a dimension and a set of block positions.
     */
    public ClientLevel(ResourceKey<Level> dimension, Set<BlockPos> blocks) {
        super(dimension, blocks);
    }

    @Override
    public boolean isClientSide() {
        return true;
    }
}
