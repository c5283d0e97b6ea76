// Stand-in for Minecraft's SmokeParticle: only the members this mod calls (it is matched by type).
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;

public class SmokeParticle extends BaseAshSmokeParticle {
    protected SmokeParticle(ClientLevel level, double x, double y, double z) {
        super(level, x, y, z);
    }
}
