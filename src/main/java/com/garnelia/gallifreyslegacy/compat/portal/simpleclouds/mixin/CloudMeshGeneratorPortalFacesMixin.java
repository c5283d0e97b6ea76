package com.garnelia.gallifreyslegacy.compat.portal.simpleclouds.mixin;

import com.garnelia.gallifreyslegacy.compat.portal.simpleclouds.PortalCloudState;
import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.nonamecrackers2.simpleclouds.client.mesh.generator.CloudMeshGenerator;
import dev.nonamecrackers2.simpleclouds.mixin.MixinFrustumAccessor;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

import qouteall.imm_ptl.core.render.context_management.PortalRendering;

/**
 * Disables the camera-based frustum test and facing-away face culling of the cloud mesh
 * while portals are rendering or were recently rendered, since portal passes view the
 * clouds from another viewpoint.
 */
@Mixin(value = CloudMeshGenerator.class, remap = false)
public abstract class CloudMeshGeneratorPortalFacesMixin {
    /**
     * Matches every call to the frustum cube test in any generator method. Returning true keeps
     * mesh pieces a portal view may need even when they lie outside the main camera's frustum.
     */
    @WrapOperation(
        method = "*",
        at = @At(value = "INVOKE", target = "Ldev/nonamecrackers2/simpleclouds/mixin/MixinFrustumAccessor;simpleclouds$cubeInFrustum(DDDDDD)Z")
    )
    private boolean bsc$passFrustumWhilePortalsVisible(MixinFrustumAccessor frustum, double minX, double minY, double minZ, double maxX, double maxY, double maxZ, Operation<Boolean> original) {
        if (PortalRendering.isRendering() || PortalCloudState.portalsRecentlyRendered()) {
            return true;
        }
        return original.call(frustum, minX, minY, minZ, maxX, maxY, maxZ);
    }

    /**
     * Applies to every read of testFacesFacingAway in any generator method. Faces that point away
     * from the main camera can still face a portal's viewpoint.
     */
    @ModifyExpressionValue(
        method = "*",
        at = @At(value = "FIELD", target = "Ldev/nonamecrackers2/simpleclouds/client/mesh/generator/CloudMeshGenerator;testFacesFacingAway:Z", opcode = Opcodes.GETFIELD)
    )
    private boolean bsc$keepAllFacesWhilePortalsVisible(boolean original) {
        // A false field value is always kept. The value is only forced to false, never to true, and
        // only while portals were recently rendered.
        return original && !PortalCloudState.portalsRecentlyRendered();
    }
}
