// Stand-in for Minecraft's WhiteSmokeParticle: only the members this mod calls (it is matched by type).
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;

public class WhiteSmokeParticle extends BaseAshSmokeParticle {
    protected WhiteSmokeParticle(ClientLevel level, double x, double y, double z) {
        super(level, x, y, z);
    }
}
