// Stand-in for Sodium's Viewport: passed through by this mod only.
package net.caffeinemc.mods.sodium.client.render.viewport;

public final class Viewport {
}
