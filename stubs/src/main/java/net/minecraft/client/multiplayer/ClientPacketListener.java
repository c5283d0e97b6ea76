// Stand-in for Minecraft's ClientPacketListener: only the members this mod calls. Keeps the set of level keys the
// server announced (empty until set).
package net.minecraft.client.multiplayer;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import java.util.HashSet;
import java.util.Set;

public class ClientPacketListener {
    private Set<ResourceKey<Level>> levels = new HashSet<>();

    public Set<ResourceKey<Level>> levels() { return levels; }
}
