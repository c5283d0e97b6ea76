// Stand-in for Minecraft's LargeSmokeParticle: only the members this mod calls (it is matched by type).
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;

public class LargeSmokeParticle extends BaseAshSmokeParticle {
    protected LargeSmokeParticle(ClientLevel level, double x, double y, double z) {
        super(level, x, y, z);
    }
}
