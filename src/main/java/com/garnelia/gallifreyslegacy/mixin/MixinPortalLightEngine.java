/*
 * Adds portal-carried light to the values that light engines report for a block position on the
 * client. The level comes from the engine's chunkSource, and the sky or block sample from
 * PortalLightBridge is chosen by the engine's runtime type.
 */
package com.garnelia.gallifreyslegacy.mixin;

import com.garnelia.gallifreyslegacy.client.light.PortalLightBridge;
import com.garnelia.gallifreyslegacy.client.light.PortalLightSpread;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LightChunkGetter;
import net.minecraft.world.level.lighting.BlockLightEngine;
import net.minecraft.world.level.lighting.LightEngine;
import net.minecraft.world.level.lighting.SkyLightEngine;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Brighten client-side light-engine queries with portal-carried light.
 *
 * <p>Only the sky and block light engines are handled; any other engine keeps
 * vanilla's value.</p>
 */
@Mixin(LightEngine.class)
public abstract class MixinPortalLightEngine {
    /**
     * Shadow of the engine's chunk source; its getLevel() supplies the level used for the
     * client-side check and the light samples.
     */
    @Shadow @Final protected LightChunkGetter chunkSource;

    @Inject(method = "getLightValue", at = @At("RETURN"), cancellable = true)
    private void gallifreys$carryPortalLight(BlockPos pos, CallbackInfoReturnable<Integer> cir) {
        if (PortalLightBridge.bypass()) return;

        BlockGetter getter = chunkSource.getLevel();
        // Server-side engines and getters that are not a Level return early.
        if (!(getter instanceof Level level) || !level.isClientSide()) return;

        final int carried;
        //noinspection ConstantConditions
        if ((Object) this instanceof SkyLightEngine) {
            carried = PortalLightBridge.skyLight(level, pos);
        } else if ((Object) this instanceof BlockLightEngine) {
            carried = PortalLightBridge.blockLight(level, pos);
        } else {
            return;
        }

        int combined = PortalLightSpread.brighter(cir.getReturnValue(), carried);

        if (combined != cir.getReturnValue()) {
            cir.setReturnValue(combined);
        }
    }
}
