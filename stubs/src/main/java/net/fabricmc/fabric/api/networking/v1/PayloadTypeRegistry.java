package net.fabricmc.fabric.api.networking.v1;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Stand-in for Fabric API's payload type registry: each direction keeps every type's codec and
 * frame limit (1 MiB to the client, 32 KiB to the server unless registered large), and turns a
 * payload into a frame and back.
 */
public final class PayloadTypeRegistry<B extends RegistryFriendlyByteBuf> {
    private static final PayloadTypeRegistry<RegistryFriendlyByteBuf> CLIENTBOUND = new PayloadTypeRegistry<>(1_048_576);
    private static final PayloadTypeRegistry<RegistryFriendlyByteBuf> SERVERBOUND = new PayloadTypeRegistry<>(32_767);

    private final Map<Identifier, Entry<?>> entries = new HashMap<>();
    private final int defaultLimit;

    private PayloadTypeRegistry(int defaultLimit) {
        this.defaultLimit = defaultLimit;
    }

    /**
     * Only play-phase registries exist here, while Fabric API also keeps separate registries for
     * the configuration phase.
     */
    public static PayloadTypeRegistry<RegistryFriendlyByteBuf> clientboundPlay() {
        return CLIENTBOUND;
    }

    public static PayloadTypeRegistry<RegistryFriendlyByteBuf> serverboundPlay() {
        return SERVERBOUND;
    }

    /**
     * Returns nothing here, whereas Fabric API's register and registerLarge hand back the
     * registered type and codec.
     */
    public <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type, StreamCodec<? super B, T> codec) {
        registerLarge(type, codec, defaultLimit);
    }

    @SuppressWarnings("unchecked")
    public <T extends CustomPacketPayload> void registerLarge(CustomPacketPayload.Type<T> type,
                                                              StreamCodec<? super B, T> codec, int maxPayloadSize) {
        if (entries.putIfAbsent(type.id(), new Entry<>((StreamCodec<RegistryFriendlyByteBuf, T>) codec, maxPayloadSize)) != null) {
            throw new IllegalArgumentException("Payload type " + type.id() + " is already registered");
        }
    }

    /** Encodes the payload with its registered codec; a frame over the type's limit is refused. */
    @SuppressWarnings("unchecked")
    public <T extends CustomPacketPayload> Frame encode(T payload) {
        // Fabric API's payload registry has no encode or decode of its own; here the registry also
        // does the connection's framing, which Minecraft leaves to its network pipeline.
        Entry<T> entry = (Entry<T>) entries.get(payload.type().id());
        if (entry == null) {
            throw new EncoderException("Payload type " + payload.type().id() + " is not registered");
        }
        ByteBuf bytes = Unpooled.buffer();
        entry.codec.encode(new RegistryFriendlyByteBuf(bytes), payload);
        if (bytes.readableBytes() > entry.limit) {
            throw new EncoderException("Payload " + payload.type().id() + " may not be larger than "
                    + entry.limit + " bytes (was " + bytes.readableBytes() + ")");
        }
        return new Frame(payload.type().id(), bytes);
    }

    /** Decodes a frame with the codec registered for its type; every byte must be read. */
    public CustomPacketPayload decode(Frame frame) {
        Entry<?> entry = entries.get(frame.type());
        if (entry == null) {
            throw new DecoderException("Payload type " + frame.type() + " is not registered");
        }
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(frame.bytes().duplicate());
        CustomPacketPayload payload = entry.codec.decode(buffer);
        if (buffer.readableBytes() > 0) {
            throw new DecoderException(buffer.readableBytes() + " bytes left after reading payload " + frame.type());
        }
        return payload;
    }

    public record Frame(Identifier type, ByteBuf bytes) {
    }

    private record Entry<T extends CustomPacketPayload>(StreamCodec<RegistryFriendlyByteBuf, T> codec, int limit) {
    }
}
