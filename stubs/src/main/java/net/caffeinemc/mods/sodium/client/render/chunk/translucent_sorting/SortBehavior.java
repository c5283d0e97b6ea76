// Stand-in for Sodium's SortBehavior: only the constant this mod passes.
package net.caffeinemc.mods.sodium.client.render.chunk.translucent_sorting;

public enum SortBehavior {
    DYNAMIC_DEFER_NEARBY_ZERO_FRAMES
}
