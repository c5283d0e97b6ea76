// Stand-in for Minecraft's Packet: a network message (never sent here).
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;

public interface Packet<T extends PacketListener> {
}
