/*
 * Hooks the block impact of arrow-type projectiles so the shell-sticking logic runs after
 * vanilla's hit handling; the mixin keeps no state of its own.
 */
package com.garnelia.gallifreyslegacy.mixin;

import com.garnelia.gallifreyslegacy.block.ShellProjectileStick;

import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** After an arrow hits a block, lets {@link ShellProjectileStick} seat it on the shell. */
@Mixin(AbstractArrow.class)
public abstract class MixinAbstractArrowShellStick {

    /**
     * At TAIL, vanilla onHitBlock has already handled this hit before seat receives the arrow and
     * hit result.
     */
    @Inject(method = "onHitBlock", at = @At("TAIL"))
    private void gallifreys$seatOnShell(BlockHitResult hit, CallbackInfo ci) {
        // The cast through Object is the usual mixin way to treat this instance as the target
        // AbstractArrow.
        ShellProjectileStick.seat((AbstractArrow) (Object) this, hit);
    }
}
