/*
 * Hooks the end of Immersive Portals' renderer reload handler, whose class is targeted by name.
 * When its compat is active and a client level exists, the TARDIS portal sky effects are refreshed
 * for that level.
 */
package com.garnelia.gallifreyslegacy.mixin.compat.flywheel;

import com.garnelia.gallifreyslegacy.client.TardisPortalSkyFx;
import com.garnelia.gallifreyslegacy.compat.ImmersivePortalsClientWorldCompat;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * After Immersive Portals reloads the world renderer ({@code _onWorldRendererReloaded}),
 * refreshes the TARDIS portal sky effects for the current client level.
 */
@Mixin(targets = "qouteall.imm_ptl.core.ClientWorldLoader")
public abstract class MixinIpClientWorldLoader {

    /**
     * remap = false because the target belongs to Immersive Portals, not to Minecraft's mapped
     * names; the injector is static to match the static target.
     */
    @Inject(method = "_onWorldRendererReloaded", at = @At("RETURN"), remap = false)
    private static void gallifreys$reapplyExteriorMirrorAfterRendererReload(CallbackInfo ci) {
        if (!ImmersivePortalsClientWorldCompat.isActive()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        // The level is null when no world is loaded, so the refresh is skipped in that case.
        if (mc.level != null) {
            TardisPortalSkyFx.onInteriorRendererRefresh(mc.level);
        }
    }
}
