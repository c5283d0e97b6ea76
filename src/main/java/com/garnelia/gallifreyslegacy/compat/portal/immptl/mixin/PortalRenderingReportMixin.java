/*
 * At the tail of pushPortalLayer, hands the pushed portal to RenderedPortalReporter together with
 * the layer PortalRendering reports at that point. This is how portal passes reach the reporter's
 * per-tick collection.
 */
package com.garnelia.gallifreyslegacy.compat.portal.immptl.mixin;

import com.garnelia.gallifreyslegacy.compat.portal.immptl.client.RenderedPortalReporter;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import qouteall.imm_ptl.core.portal.Portal;
import qouteall.imm_ptl.core.render.context_management.PortalRendering;

@Mixin(value = PortalRendering.class, remap = false)
public abstract class PortalRenderingReportMixin {

    @Inject(method = "pushPortalLayer", at = @At("TAIL"), remap = false)
    private static void mic$notePortalPass(Portal portal, CallbackInfo ci) {
        RenderedPortalReporter.notePortalPass(portal, PortalRendering.getPortalLayer());
    }
}
