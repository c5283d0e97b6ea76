// Stand-in for Minecraft's ItemDisplayContext: where an item is drawn; only the constants used.
package net.minecraft.world.item;

public enum ItemDisplayContext {
    GUI
}
