/*
 * Adjusts the packed light value LevelRenderer returns for a block, so both the state and
 * position-only lookups see light carried through TARDIS portals via PortalLightBridge. The
 * position-only handler reads the state and hands off to the state handler, which does all the
 * work.
 */
package com.garnelia.gallifreyslegacy.mixin;

import com.garnelia.gallifreyslegacy.client.light.PortalLightBridge;
import com.garnelia.gallifreyslegacy.client.light.PortalLightSpread;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Carries portal-sampled light into the packed light colour vanilla returns.
 *
 * <p>Packed light is {@code sky << 20 | block << 4}. Each channel is combined
 * with {@link PortalLightSpread#brighter(int, int)}, and the result is only
 * replaced when a channel actually changed.</p>
 */
@Mixin(value = LevelRenderer.class, priority = 500)
public abstract class MixinLevelRendererPortalLight {

    /**
     * State overload.
     */
    @Inject(method = "getLightColor(Lnet/minecraft/world/level/BlockAndTintGetter;"
            + "Lnet/minecraft/world/level/block/state/BlockState;"
            + "Lnet/minecraft/core/BlockPos;)I", at = @At("RETURN"), cancellable = true)
    private static void gallifreys$carryPortalLightColor(BlockAndTintGetter level,
                                                         BlockState state,
                                                         BlockPos pos,
                                                         CallbackInfoReturnable<Integer> cir) {
        // Only real Level instances are sampled; other BlockAndTintGetter views, and any call made
        // while PortalLightBridge.bypass() is set, keep vanilla's value.
        if (!(level instanceof Level world) || PortalLightBridge.bypass()) return;
        int bl = PortalLightBridge.blockLight(world, pos);
        int sk = PortalLightBridge.skyLight(world, pos);
        // With no positive carried light in either channel, the combine and repack are skipped.
        if (bl <= 0 && sk <= 0) return;

        int packed = cir.getReturnValue();
        // Unpacking example: packed 0x00C00050 gives block (packed >> 4) & 0xF = 5 and sky (packed
        // >> 20) & 0xF = 12.
        int curBl = (packed >> 4) & 0xF;
        int curSk = (packed >> 20) & 0xF;
        int newBl = PortalLightSpread.brighter(curBl, bl);
        int newSk = PortalLightSpread.brighter(curSk, sk);
        if (newBl != curBl || newSk != curSk) {
            // LightTexture.pack takes block first, then sky; it rebuilds only those two nibbles,
            // so any other bits in vanilla's int are not kept.
            cir.setReturnValue(LightTexture.pack(newBl, newSk));
        }
    }

    /**
     * BlockPos overload — fetches the state and delegates to the state overload handler.
     */
    @Inject(method = "getLightColor(Lnet/minecraft/world/level/BlockAndTintGetter;"
            + "Lnet/minecraft/core/BlockPos;)I", at = @At("RETURN"), cancellable = true)
    private static void gallifreys$carryPortalLightColorPacked(BlockAndTintGetter level,
                                                               BlockPos pos,
                                                               CallbackInfoReturnable<Integer> cir) {
        // cir carries the value the position-only overload is returning, so the state handler
        // adjusts that same result in place.
        gallifreys$carryPortalLightColor(level, level.getBlockState(pos), pos, cir);
    }
}
