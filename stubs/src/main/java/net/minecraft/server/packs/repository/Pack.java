// Stand-in for Minecraft's Pack: a resource or data pack known to the repository.
package net.minecraft.server.packs.repository;

public class Pack {
    private final String id;
    public Pack(String id) { this.id = id; }
    public enum Position { TOP, BOTTOM }
}
