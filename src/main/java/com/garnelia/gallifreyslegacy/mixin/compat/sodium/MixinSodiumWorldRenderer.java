/*
 * Gates Sodium world renderer reloads while the Immersive Portals compat is active. Reloads are
 * cancelled while Iris is reloading and while Immersive Portals is creating a client world. On a
 * secondary client level, a reload runs only if the shader epoch differs from the one last
 * recorded by this renderer, and a reload on a primary level records the current epoch. After a
 * reload that returns on a TARDIS dimension level, the cached exterior world states are reapplied.
 */
package com.garnelia.gallifreyslegacy.mixin.compat.sodium;

import com.garnelia.gallifreyslegacy.compat.flywheel.ImmersivePortalsClientWorldHelper;
import com.garnelia.gallifreyslegacy.compat.iris.ShaderPackCompat;
import com.garnelia.gallifreyslegacy.compat.sodium.ImmersivePortalsSodiumCompat;
import com.garnelia.gallifreyslegacy.integration.ImmersivePortalsIntegration;

import net.minecraft.client.multiplayer.ClientLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.caffeinemc.mods.sodium.client.render.SodiumWorldRenderer", remap = false)
public abstract class MixinSodiumWorldRenderer {
    @Shadow private ClientLevel level;

    /**
     * Holds the last shader epoch seen by this renderer instance. It is updated on primary-level
     * reloads and when a secondary-level reload sees a changed epoch.
     */
    @Unique
    private int gallifreys$shaderEpoch = Integer.MIN_VALUE;

    @Inject(method = "reload", at = @At("HEAD"), cancellable = true, remap = false)
    private void gallifreys$skipReloadOnIpSecondaryWorld(CallbackInfo ci) {
        if (!ImmersivePortalsSodiumCompat.isActive()) {
            return;
        }

        if (ShaderPackCompat.isIrisReloading()) {
            ci.cancel();
            return;
        }

        boolean secondary = ImmersivePortalsClientWorldHelper.isIpSecondaryClientLevel(level);
        boolean creating = ImmersivePortalsSodiumCompat.isImmersivePortalsCreatingClientWorld();
        // When the level is neither a secondary level nor being created, the reload always runs,
        // and its epoch becomes the baseline for later secondary reloads.
        if (!secondary && !creating) {
            gallifreys$shaderEpoch = ShaderPackCompat.shaderEpoch();
            return;
        }

        if (creating) {
            ci.cancel();
            return;
        }

        // Example: a primary reload records epoch 5. A later secondary reload that still sees 5 is
        // cancelled, while one that sees 6 stores 6 and runs.
        int epoch = ShaderPackCompat.shaderEpoch();
        if (gallifreys$shaderEpoch != epoch) {
            gallifreys$shaderEpoch = epoch;
            return;
        }

        ci.cancel();
    }

    @Inject(method = "reload", at = @At("RETURN"), remap = false)
    private void gallifreys$reapplyExteriorMirrorAfterInteriorReload(CallbackInfo ci) {
        // level can be null, for instance before any world is set, so the dimension lookup is
        // guarded.
        if (!ImmersivePortalsSodiumCompat.isActive() || level == null) {
            return;
        }
        if (ImmersivePortalsIntegration.isClientTardisDimension(level.dimension())) {
            ImmersivePortalsIntegration.reapplyCachedExteriorWorldStates();
        }
    }
}
