// Stand-in for Minecraft's ProfilerFiller: profiling sections (do nothing here).
package net.minecraft.util.profiling;

public interface ProfilerFiller {
    default void push(String name) {}
    default void pop() {}
}
