/*
 * Follows each step of Immersive Portals' front clipping with a call into
 * ImmersivePortalsClipCompat. After outer clipping is set up, the eye-space plane is recomputed
 * from camera-relative data. After inner clipping, the model-view matrix is passed to a
 * conditional recompute. Disabling clipping notifies the compat code.
 */
package com.garnelia.gallifreyslegacy.mixin.immptl;

import com.garnelia.gallifreyslegacy.compat.portalclip.ImmersivePortalsClipCompat;
import com.mojang.blaze3d.vertex.PoseStack;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import qouteall.imm_ptl.core.portal.Portal;
import qouteall.imm_ptl.core.render.FrontClipping;
import qouteall.q_misc_util.my_util.Plane;

@Mixin(value = FrontClipping.class, remap = false)
public class MixinImmPtlFrontClipping {

    @Inject(method = "setupOuterClipping", at = @At("RETURN"), remap = false)
    private static void gallifreyslegacy$eyePlaneOuter(PoseStack matrixStack, Portal portal, CallbackInfo ci) {
        ImmersivePortalsClipCompat.recomputeEyeSpaceClipPlaneFromCameraRelative();
    }

    @Inject(method = "setupInnerClipping", at = @At("RETURN"), remap = false)
    private static void gallifreyslegacy$eyePlaneInner(Plane worldPlane, Matrix4f modelViewMat, double sideOffset, CallbackInfo ci) {
        ImmersivePortalsClipCompat.recomputeEyeSpaceClipPlaneIfIdentity(modelViewMat);
    }

    @Inject(method = "disableClipping", at = @At("RETURN"), remap = false)
    private static void gallifreyslegacy$clearStaleClipPlanes(CallbackInfo ci) {
        // All three hooks run at RETURN, so each sees IP's clipping state after IP has changed it.
        ImmersivePortalsClipCompat.onClippingDisabled();
    }
}
