// Stand-in for Minecraft's Camera: only the members this mod calls. Nothing renders here: the camera stays at the
// origin with no rotation, in air.
package net.minecraft.client;

import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;

public class Camera {
    private final Quaternionf rotation = new Quaternionf();

    public Vec3 getPosition() { return Vec3.ZERO; }
    public float getXRot() { return 0.0F; }
    public float getYRot() { return 0.0F; }
    public Quaternionf rotation() { return rotation; }
    public FogType getFluidInCamera() { return FogType.NONE; }
}
