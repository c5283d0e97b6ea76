// Stand-in for NeoForge's PacketDistributor: nothing goes on a wire; each payload sent is kept in the
// outbox of its receiver (a player, or the server) so a run can read it and hand it to the handler
// (NetworkRegistry.handle).
package net.neoforged.neoforge.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class PacketDistributor {
    private static final Map<UUID, List<CustomPacketPayload>> TO_PLAYERS = new ConcurrentHashMap<>();
    private static final List<CustomPacketPayload> TO_SERVER = new CopyOnWriteArrayList<>();

    private PacketDistributor() {}

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        List<CustomPacketPayload> box = TO_PLAYERS.computeIfAbsent(player.getUUID(), k -> new CopyOnWriteArrayList<>());
        box.add(payload);
        box.addAll(List.of(payloads));
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        TO_SERVER.add(payload);
        TO_SERVER.addAll(List.of(payloads));
    }

    public static void sendToAllPlayers(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) sendToPlayer(player, payload, payloads);
    }

    /** Takes (and clears) the payloads sent to this player. */
    public static List<CustomPacketPayload> takeSentTo(ServerPlayer player) {
        List<CustomPacketPayload> box = TO_PLAYERS.remove(player.getUUID());
        return box == null ? List.of() : new ArrayList<>(box);
    }

    /** Takes (and clears) the payloads sent to the server. */
    public static List<CustomPacketPayload> takeSentToServer() {
        List<CustomPacketPayload> out = new ArrayList<>(TO_SERVER);
        TO_SERVER.removeAll(out);
        return out;
    }
}
