package net.fabricmc.fabric.api.networking.v1;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Stand-in for Fabric API's server networking over the host's loopback connection: a payload is
 * encoded in the sender's call and decoded and handled on the client's turn of the tick.
 */
public final class ServerPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new HashMap<>();

    private ServerPlayNetworking() {
    }

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
                                                                                 PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    public static boolean hasReceiver(CustomPacketPayload.Type<?> type) {
        return RECEIVERS.containsKey(type.id());
    }

    /** True only when the player's client is connected and registered a receiver for the type. */
    public static boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        return ClientPlayNetworking.connectedPlayer() == player && ClientPlayNetworking.hasReceiver(type);
    }

    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        if (ClientPlayNetworking.connectedPlayer() != player) {
            throw new IllegalStateException("Player " + player.getUUID() + " has no client connected");
        }
        ClientPlayNetworking.deliver(PayloadTypeRegistry.clientboundPlay().encode(payload));
    }

    /** Runs on the server's turn of the tick, as the server's task queue hands the frame over. */
    @SuppressWarnings("unchecked")
    public static void deliver(MinecraftServer server, ServerPlayer player, PayloadTypeRegistry.Frame frame) {
        server.execute(() -> {
            CustomPacketPayload payload;
            try {
                payload = PayloadTypeRegistry.serverboundPlay().decode(frame);
            } catch (RuntimeException exception) {
                System.out.println("[network] the server refused a payload: " + exception.getMessage());
                return;
            }
            PlayPayloadHandler<CustomPacketPayload> handler = (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(frame.type());
            if (handler != null) {
                handler.receive(payload, new Context(server, player));
            }
        });
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public record Context(MinecraftServer server, ServerPlayer player) {
    }
}
