// Stand-in for Minecraft's BossHealthOverlay: only the members this mod calls. No boss bars are shown here.
package net.minecraft.client.gui.components;

public class BossHealthOverlay {
    public boolean shouldCreateWorldFog() { return false; }
}
