/*
 * Replaces the client's rain level, thunder level and sun angle with values mirrored from a TARDIS
 * exterior while TardisPortalSkyFx says the atmosphere should be mirrored. Each injector runs at
 * the head of the vanilla getter and returns early, keeping vanilla's result, unless the level is
 * a ClientLevel that is also the one Minecraft currently holds. Otherwise it cancels with its own
 * value. Weather comes from the exterior level when TardisPortalSkyFx can supply one, and from its
 * stored mirrored values when it cannot.
 */
package com.garnelia.gallifreyslegacy.mixin;

import com.garnelia.gallifreyslegacy.client.TardisPortalSkyFx;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Level.class)
public abstract class MixinLevel {
    @Inject(method = "getRainLevel", at = @At("HEAD"), cancellable = true)
    private void gallifreyslegacy$mirrorExteriorRainLevel(float delta, CallbackInfoReturnable<Float> cir) {
        Level self = (Level) (Object) this;
        if (!(self instanceof ClientLevel level)) return;
        Minecraft mc = Minecraft.getInstance();
        // Comparing with mc.level leaves any other ClientLevel instance on vanilla values.
        if (mc.level != level || !TardisPortalSkyFx.shouldMirrorExteriorAtmosphere(level)) return;

        ClientLevel exteriorLevel = TardisPortalSkyFx.mirrorExteriorLevel(level);
        if (exteriorLevel != null) {
            // When exteriorLevel is not mc.level, this call fails the injector's mc.level check
            // and so returns vanilla's value for the exterior.
            cir.setReturnValue(exteriorLevel.getRainLevel(delta));
        } else {
            cir.setReturnValue(TardisPortalSkyFx.mirroredRainLevel());
        }
    }

    @Inject(method = "getThunderLevel", at = @At("HEAD"), cancellable = true)
    private void gallifreyslegacy$mirrorExteriorThunderLevel(float delta, CallbackInfoReturnable<Float> cir) {
        Level self = (Level) (Object) this;
        if (!(self instanceof ClientLevel level)) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level != level || !TardisPortalSkyFx.shouldMirrorExteriorAtmosphere(level)) return;

        ClientLevel exteriorLevel = TardisPortalSkyFx.mirrorExteriorLevel(level);
        if (exteriorLevel != null) {
            cir.setReturnValue(exteriorLevel.getThunderLevel(delta));
        } else {
            cir.setReturnValue(TardisPortalSkyFx.mirroredThunderLevel());
        }
    }

    @Inject(method = "getSunAngle", at = @At("HEAD"), cancellable = true)
    private void gallifreyslegacy$mirrorExteriorSunAngle(float delta, CallbackInfoReturnable<Float> cir) {
        Level self = (Level) (Object) this;
        if (!(self instanceof ClientLevel level)) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level != level || !TardisPortalSkyFx.shouldMirrorExteriorAtmosphere(level)) return;

        float timeOfDay = TardisPortalSkyFx.mirroredTimeOfDay(level, delta);
        // This is the same conversion vanilla applies, a time-of-day fraction times a full turn,
        // so 0.25 gives about 1.571 radians (π/2).
        cir.setReturnValue(timeOfDay * ((float) Math.PI * 2.0f));
    }
}
