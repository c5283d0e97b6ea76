// Stand-in for Minecraft's ServerGamePacketListenerImpl: a player's connection (payloads sent are kept in `sent`; teleport moves the player).
package net.minecraft.server.network;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;
    public ServerGamePacketListenerImpl(ServerPlayer player) { this.player = player; }
    public void send(Packet<?> packet) {}
    public final java.util.List<net.minecraft.network.protocol.common.custom.CustomPacketPayload> sent = new java.util.concurrent.CopyOnWriteArrayList<>();
    public void send(net.minecraft.network.protocol.common.custom.CustomPacketPayload payload) { sent.add(payload); }
    public void teleport(double x, double y, double z, float yRot, float xRot) { player.moveTo(x, y, z, yRot, xRot); }
}
