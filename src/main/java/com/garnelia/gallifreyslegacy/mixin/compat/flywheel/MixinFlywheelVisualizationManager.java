/*
 * Applies one guard to three Flywheel entry points that take a render context. Each is cancelled
 * at its head when the pipeline guard reports a portal sub-pass and the compat does not allow
 * Flywheel for that context. Outside a sub-pass the compat predicate is never consulted, because
 * the && short-circuits. The three conditions are identical, so a change to the rule must be made
 * in all three.
 */
package com.garnelia.gallifreyslegacy.mixin.compat.flywheel;

import com.garnelia.gallifreyslegacy.client.PortalPipelineGuard;
import com.garnelia.gallifreyslegacy.compat.flywheel.ImmersivePortalsFlywheelCompat;

import dev.engine_room.flywheel.api.backend.RenderContext;
import dev.engine_room.flywheel.impl.visualization.VisualizationManagerImpl;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;

import java.util.SortedSet;

import net.minecraft.server.level.BlockDestructionProgress;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * During a portal sub-pass, Flywheel's frame setup, rendering and crumbling are
 * cancelled unless {@link ImmersivePortalsFlywheelCompat#shouldRenderFlywheelDuringPortalPass}
 * allows Flywheel for that pass.
 */
@Mixin(value = VisualizationManagerImpl.class, remap = false)
public abstract class MixinFlywheelVisualizationManager {

    @Inject(method = "beginFrame", at = @At("HEAD"), cancellable = true, remap = false)
    private void gallifreys$skipFlywheelDuringPortalPass(RenderContext context, CallbackInfo ci) {
        if (PortalPipelineGuard.isPortalSubPass()
                && !ImmersivePortalsFlywheelCompat.shouldRenderFlywheelDuringPortalPass(context)) {
            ci.cancel();
        }
    }

    /**
     * The condition is evaluated again on each call rather than remembered from beginFrame, so a
     * context the compat rejects is skipped here as well.
     */
    @Inject(method = "render", at = @At("HEAD"), cancellable = true, remap = false)
    private void gallifreys$skipFlywheelRenderDuringPortalPass(RenderContext context, CallbackInfo ci) {
        if (PortalPipelineGuard.isPortalSubPass()
                && !ImmersivePortalsFlywheelCompat.shouldRenderFlywheelDuringPortalPass(context)) {
            ci.cancel();
        }
    }

    /**
     * The destruction progress map is present only to match the target's signature; it is not read
     * here.
     */
    @Inject(method = "renderCrumbling", at = @At("HEAD"), cancellable = true, remap = false)
    private void gallifreys$skipFlywheelCrumblingDuringPortalPass(RenderContext context,
            Long2ObjectMap<SortedSet<BlockDestructionProgress>> destructionProgress, CallbackInfo ci) {
        if (PortalPipelineGuard.isPortalSubPass()
                && !ImmersivePortalsFlywheelCompat.shouldRenderFlywheelDuringPortalPass(context)) {
            ci.cancel();
        }
    }
}
