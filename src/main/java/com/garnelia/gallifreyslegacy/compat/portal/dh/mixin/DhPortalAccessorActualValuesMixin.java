package com.garnelia.gallifreyslegacy.compat.portal.dh.mixin;

import com.garnelia.gallifreyslegacy.compat.portal.dh.PortalDhState;

import net.minecraft.core.BlockPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Replaces the level, camera and player position the DH accessor reports with the
 * portal's destination level and camera during portal passes, and with the ticking
 * level's portal camera outside them.
 */
@Pseudo
@Mixin(targets = {
        "com.seibel.distanthorizons.common.wrappers.modAccessor.AbstractImmersivePortalsAccessorCommon",
        "com.seibel.distanthorizons.common.wrappers.modAccessor.AbstractImmersivePortalsAccessorCommon_neoforge",
}, remap = false)
public abstract class DhPortalAccessorActualValuesMixin {
    /**
     * The level DH is shown during a portal pass: the portal's destination level.
     */
    @SuppressWarnings("unused")
    @Inject(method = "getActualClientLevelWrapper", at = @At("HEAD"), cancellable = true, require = 0)
    private void micimmptl$liveLevelInPortalPass(CallbackInfoReturnable<Object> cir) {
        // A null wrapper is still returned and replaces DH's own value.
        if (!PortalDhState.hideFromDh()) {
            return;
        }
        Object wrapper = PortalDhState.destinationLevelWrapper();
        cir.setReturnValue(wrapper);
    }

    /**
     * The camera position DH is shown during a portal pass: the portal camera.
     */
    @SuppressWarnings("unused")
    @Inject(method = "getActualCameraPos", at = @At("HEAD"), cancellable = true, require = 0)
    private void micimmptl$liveCameraInPortalPass(CallbackInfoReturnable<Object> cir) {
        // hideFromDh runs first because it records the camera that portalCameraVec reads. A null
        // vector still cancels, so DH gets null rather than its own camera.
        if (!PortalDhState.hideFromDh()) {
            return;
        }
        Object camera = PortalDhState.portalCameraVec();
        cir.setReturnValue(camera);
    }

    // Unlike the level and camera hooks, a missing position or DH class keeps DH's own value.
    @SuppressWarnings("unused")
    @Inject(method = "getActualPlayerBlockPos", at = @At("HEAD"), cancellable = true, require = 0)
    private void micimmptl$portalCameraAsPlayerBlockPos(CallbackInfoReturnable<Object> cir) {
        BlockPos pos = portalPosition();
        if (pos == null) {
            return;
        }
        Object dhPos = PortalDhState.dhBlockPos(pos);
        if (dhPos != null) {
            cir.setReturnValue(dhPos);
        }
    }

    @SuppressWarnings("unused")
    @Inject(method = "getActualPlayerChunkPos", at = @At("HEAD"), cancellable = true, require = 0)
    private void micimmptl$portalCameraAsPlayerChunkPos(CallbackInfoReturnable<Object> cir) {
        BlockPos pos = portalPosition();
        if (pos == null) {
            return;
        }
        Object dhPos = PortalDhState.dhChunkPos(pos);
        if (dhPos != null) {
            cir.setReturnValue(dhPos);
        }
    }

    /**
     * The position DH should build its LOD tree around: the portal camera during a
     * portal pass, otherwise the centre for the level DH is ticking, or null to keep the
     * player's position.
     */
    private static BlockPos portalPosition() {
        // The portal pass takes precedence. The ticking level's centre applies only outside portal
        // passes.
        if (PortalDhState.hideFromDh()) {
            return PortalDhState.portalCameraBlockPos();
        }
        return PortalDhState.tickingLevelCenter();
    }
}
