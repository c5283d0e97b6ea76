// Stand-in for Minecraft's ComponentContents: the own text of a component (literal or translatable).
package net.minecraft.network.chat;

public interface ComponentContents {
    /** This contents' own text, with its arguments filled in. */
    String resolve();
}
