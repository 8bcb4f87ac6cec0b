package net.fabricmc.fabric.api.event.client.player;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;

/** Stand-in for Fabric API's client attack callback; a true answer cancels the vanilla attack. */
@FunctionalInterface
public interface ClientPreAttackCallback {
    Event<ClientPreAttackCallback> EVENT = new Event<>(listeners -> (client, player, clickCount) ->
            listeners.stream().anyMatch(listener -> listener.onClientPlayerPreAttack(client, player, clickCount)));

    boolean onClientPlayerPreAttack(Minecraft client, Player player, int clickCount);
}
