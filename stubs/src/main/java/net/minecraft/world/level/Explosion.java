// Stand-in for Minecraft's Explosion: where and how big (Level.explode does the blast).
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class Explosion {
    private final Level level;
    private final Entity source;
    private final double x, y, z;
    private final float radius;

    public Explosion(Level level, Entity source, double x, double y, double z, float radius) {
        this.level = level; this.source = source; this.x = x; this.y = y; this.z = z; this.radius = radius;
    }
    public Vec3 center() { return new Vec3(x, y, z); }
    public float radius() { return radius; }
}
