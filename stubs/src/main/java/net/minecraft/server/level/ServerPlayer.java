package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

/** Stand-in for Minecraft's server-side player; overlay messages are printed and kept. */
public class ServerPlayer extends Player {
    private final List<String> overlayMessages = new ArrayList<>();

    public ServerPlayer(ServerLevel level, UUID uuid, Inventory inventory) {
        super(level, uuid, inventory);
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) super.level();
    }

    public void sendOverlayMessage(Component message) {
        // Records and prints the plain text instead of sending a packet to the client.
        overlayMessages.add(message.getString());
        System.out.println("[overlay] " + message.getString());
    }

    public List<String> overlayMessages() {
        return overlayMessages;
    }
}
