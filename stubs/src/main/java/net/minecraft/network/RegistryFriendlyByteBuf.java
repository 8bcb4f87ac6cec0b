package net.minecraft.network;

import io.netty.buffer.ByteBuf;

/** Stand-in for Minecraft's play-phase packet buffer (the stand-in has no registry access to carry). */
public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    public RegistryFriendlyByteBuf(ByteBuf source) {
        super(source);
    }
}
