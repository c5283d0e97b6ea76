// Stand-in for Minecraft's RegistryFriendlyByteBuf: a FriendlyByteBuf made with the registry access (not kept: nothing reads it).
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import net.minecraft.core.RegistryAccess;

public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    public RegistryFriendlyByteBuf(ByteBuf source, RegistryAccess registryAccess) { super(source); }
}
