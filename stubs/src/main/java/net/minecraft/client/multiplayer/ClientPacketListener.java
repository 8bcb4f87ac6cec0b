package net.minecraft.client.multiplayer;

/** Stand-in for the client's play connection, handed to the connection events. */
public final class ClientPacketListener {
}
