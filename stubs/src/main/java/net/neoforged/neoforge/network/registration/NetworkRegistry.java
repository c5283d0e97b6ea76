// Stand-in for NeoForge's NetworkRegistry: the registered payload types; a run hands a kept payload
// to its registered handler with handle(...), which gives the handler a context for that player.
package net.neoforged.neoforge.network.registration;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

public class NetworkRegistry {
    public enum Direction { TO_CLIENT, TO_SERVER }

    public record PayloadRegistration<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler,
            Direction direction, String version, boolean optional) {}

    private static final Map<ResourceLocation, PayloadRegistration<?>> PAYLOADS = new ConcurrentHashMap<>();

    static <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
                                                        IPayloadHandler<T> handler, Direction direction, String version, boolean optional) {
        if (PAYLOADS.putIfAbsent(type.id(), new PayloadRegistration<>(type, codec, handler, direction, version, optional)) != null)
            throw new IllegalStateException("Duplicate payload registration " + type.id());
    }

    public static PayloadRegistration<?> getRegistration(ResourceLocation id) { return PAYLOADS.get(id); }

    /** Runs the registered handler of the payload's type, for the given player (work runs at once). */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> void handle(T payload, Player player) {
        PayloadRegistration<T> reg = (PayloadRegistration<T>) PAYLOADS.get(payload.type().id());
        if (reg == null) throw new IllegalStateException("No handler registered for payload " + payload.type().id());
        // The handler gets the very payload object, never encoded or decoded through its codec,
        // unlike a real network round trip.
        reg.handler().handle(payload, new IPayloadContext() {
            @Override public Player player() { return player; }

            // Runs the task at once on the calling thread and returns a finished future, where
            // NeoForge's context queues it for the main thread.
            @Override public CompletableFuture<Void> enqueueWork(Runnable task) {
                try {
                    task.run();
                    return CompletableFuture.completedFuture(null);
                } catch (Throwable t) {
                    return CompletableFuture.failedFuture(t);
                }
            }
        });
    }
}
