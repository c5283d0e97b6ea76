// Stand-in for Sodium's SodiumWorldRenderer: only the members this mod calls, plus the fields its mixins reach by name (level, renderSectionManager).
package net.caffeinemc.mods.sodium.client.render;

import net.caffeinemc.mods.sodium.client.render.chunk.RenderSectionManager;
import net.minecraft.client.multiplayer.ClientLevel;

public class SodiumWorldRenderer {
    private ClientLevel level;
    private RenderSectionManager renderSectionManager;

    public static SodiumWorldRenderer instanceNullable() {
        return null;
    }

    public void setLevel(ClientLevel level) {
        this.level = level;
    }
}
