package net.fabricmc.fabric.api.client.networking.v1;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

/**
 * Stand-in for Fabric API's client networking over the host's loopback connection to one server
 * player: a payload is encoded in the sender's call and decoded and handled on the server's turn.
 */
public final class ClientPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new HashMap<>();
    private static ServerPlayer connected;

    private ClientPlayNetworking() {
    }

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
                                                                                 PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    public static boolean hasReceiver(CustomPacketPayload.Type<?> type) {
        return RECEIVERS.containsKey(type.id());
    }

    /** The host's loopback: the server player this client plays as, or null when disconnected. */
    public static void connect(ServerPlayer player) {
        connected = player;
    }

    public static ServerPlayer connectedPlayer() {
        return connected;
    }

    public static boolean canSend(CustomPacketPayload.Type<?> type) {
        return connected != null && ServerPlayNetworking.hasReceiver(type);
    }

    public static void send(CustomPacketPayload payload) {
        if (connected == null) {
            throw new IllegalStateException("The client is not connected");
        }
        ServerPlayNetworking.deliver(connected.level().getServer(), connected,
                PayloadTypeRegistry.serverboundPlay().encode(payload));
    }

    /** Runs on the client's turn of the tick, as the client's task queue hands the frame over. */
    @SuppressWarnings("unchecked")
    public static void deliver(PayloadTypeRegistry.Frame frame) {
        Minecraft client = Minecraft.getInstance();
        client.execute(() -> {
            CustomPacketPayload payload;
            try {
                payload = PayloadTypeRegistry.clientboundPlay().decode(frame);
            } catch (RuntimeException exception) {
                System.out.println("[network] the client refused a payload: " + exception.getMessage());
                return;
            }
            PlayPayloadHandler<CustomPacketPayload> handler = (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(frame.type());
            if (handler != null) {
                handler.receive(payload, new Context(client));
            }
        });
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public record Context(Minecraft client) {
    }
}
