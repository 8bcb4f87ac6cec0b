package net.minecraft.world.item.context;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** Stand-in for Minecraft's use-on-block context. */
public record UseOnContext(Level getLevel, Player getPlayer, InteractionHand getHand) {
}
