/*
 * Adds portal-carried light to the light levels that client Level instances report for a position
 * and light layer. It picks the sky or block sample from PortalLightBridge to match the layer
 * asked for.
 */
package com.garnelia.gallifreyslegacy.mixin;

import com.garnelia.gallifreyslegacy.client.light.PortalLightBridge;
import com.garnelia.gallifreyslegacy.client.light.PortalLightSpread;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Brighten a client-side sampled light level with portal-carried light.
 *
 * <p>The combination is delegated to {@link PortalLightSpread#brighter(int, int)};
 * the result is only replaced when it differs from vanilla's value.</p>
 */
@Mixin(BlockAndTintGetter.class)
public interface MixinPortalBlockBrightness {
    @Inject(method = "getBrightness", at = @At("RETURN"), cancellable = true)
    private void gallifreys$carryPortalLight(LightLayer layer, BlockPos pos, CallbackInfoReturnable<Integer> cir) {
        if (PortalLightBridge.bypass()) return;
        // As an interface mixin this runs for every BlockAndTintGetter implementation; only
        // client-side Level instances pass, and a null layer is left to vanilla.
        if (!(this instanceof Level level) || !level.isClientSide() || layer == null) return;

        // Any layer other than SKY is treated as block light.
        final int carried = layer == LightLayer.SKY
                ? PortalLightBridge.skyLight(level, pos)
                : PortalLightBridge.blockLight(level, pos);

        int combined = PortalLightSpread.brighter(cir.getReturnValue(), carried);

        if (combined != cir.getReturnValue()) {
            cir.setReturnValue(combined);
        }
    }
}
