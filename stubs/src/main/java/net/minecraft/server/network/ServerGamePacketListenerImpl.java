package net.minecraft.server.network;

import net.minecraft.server.level.ServerPlayer;

/** Stand-in for the server's play connection of one player, handed to the connection events. */
public record ServerGamePacketListenerImpl(ServerPlayer getPlayer) {
}
