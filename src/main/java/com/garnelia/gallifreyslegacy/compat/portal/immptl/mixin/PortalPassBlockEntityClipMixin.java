/*
 * While Immersive Portals renders a portal, cancels the rendering of block entities whose centre
 * lies on the far side of the portal's destination plane. The side is judged by the sign of the
 * dot product between the centre's offset from getDestPos and the content direction. TARDIS
 * exteriors seen through their own doorway are left to render as usual, and so are positions far
 * out on X or Z.
 */
package com.garnelia.gallifreyslegacy.compat.portal.immptl.mixin;

import com.garnelia.gallifreyslegacy.blockentity.TardisExteriorBlockEntity;
import com.garnelia.gallifreyslegacy.client.TardisDoorwayGeoCull;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import qouteall.imm_ptl.core.portal.Portal;
import qouteall.imm_ptl.core.render.context_management.PortalRendering;

@Mixin(BlockEntityRenderDispatcher.class)
public abstract class PortalPassBlockEntityClipMixin {
    private static final int MIC$PLOT_COORDINATE_THRESHOLD = 1_000_000;

    // During a portal pass, skip block entities lying behind the portal's destination plane.
    @Inject(method = "render", at = @At("HEAD"), cancellable = true, require = 0)
    private void mic$clipBehindPassPlane(BlockEntity blockEntity, float partialTick, PoseStack poseStack,
                                         MultiBufferSource bufferSource, CallbackInfo ci) {
        try {
            if (!PortalRendering.isRendering()) {
                return;
            }
            Portal portal = PortalRendering.getRenderingPortal();
            if (portal == null) {
                return;
            }
            if (blockEntity instanceof TardisExteriorBlockEntity shell
                    && TardisDoorwayGeoCull.throughOwnDoorway(shell.tardisId(), shell.getLevel())) {
                return;
            }
            BlockPos pos = blockEntity.getBlockPos();
            if (Math.abs(pos.getX()) > MIC$PLOT_COORDINATE_THRESHOLD
                    || Math.abs(pos.getZ()) > MIC$PLOT_COORDINATE_THRESHOLD) {
                return;
            }
            Vec3 destPos = portal.getDestPos();
            Vec3 content = portal.getContentDirection();
            // Example: with the destination at (0, 64, 0) and content direction (1, 0, 0), a block
            // at x = -3 has its centre at -2.5, so support is -2.5 and the render is cancelled. A
            // block at x = 0 gives 0.5 and renders.
            double support = (pos.getX() + 0.5 - destPos.x) * content.x
                    + (pos.getY() + 0.5 - destPos.y) * content.y
                    + (pos.getZ() + 0.5 - destPos.z) * content.z;
            if (support < 0) {
                ci.cancel();
            }
        } catch (Throwable ignored) {}
    }
}
