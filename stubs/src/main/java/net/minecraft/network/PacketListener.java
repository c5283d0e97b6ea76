// Stand-in for Minecraft's PacketListener: a handler of received packets.
package net.minecraft.network;

public interface PacketListener {
}
