// Stand-in for Minecraft's Particle: only the members this mod calls or reaches (the field "level" is read by name).
// Keeps its level, position, age and alive state; ticking ages it.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.AABB;

public abstract class Particle {
    protected ClientLevel level;
    protected double x, y, z;
    protected int age;
    protected int lifetime = 20;
    protected boolean removed;
    private AABB bb;

    protected Particle(ClientLevel level, double x, double y, double z) {
        this.level = level;
        setPos(x, y, z);
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.bb = new AABB(x - 0.1, y, z - 0.1, x + 0.1, y + 0.2, z + 0.1);
    }

    public void tick() {
        if (age++ >= lifetime) remove();
    }

    public void remove() { removed = true; }
    public boolean isAlive() { return !removed; }
    public AABB getBoundingBox() { return bb; }

    public abstract ParticleRenderType getRenderType();
}
