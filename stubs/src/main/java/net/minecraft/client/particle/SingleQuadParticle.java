// Stand-in for Minecraft's SingleQuadParticle: only the members this mod calls.
package net.minecraft.client.particle;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import org.joml.Quaternionf;

public abstract class SingleQuadParticle extends Particle {
    protected SingleQuadParticle(ClientLevel level, double x, double y, double z) {
        super(level, x, y, z);
    }

    public interface FacingCameraMode {

        void setRotation(Quaternionf dest, Camera camera, float partialTick);
    }
}
