package com.garnelia.gallifreyslegacy.mixin;

import com.garnelia.gallifreyslegacy.client.ScannerAimClient;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Cancels {@code Entity.turn} whenever {@link ScannerAimClient#absorbTurn} takes the look input,
 * locking the view while aiming the scanner.
 */
@Mixin(Entity.class)
public class MixinEntityScannerAim {

    /**
     * When absorbTurn returns true, the mouse delta is dropped and yaw and pitch stay as they are.
     * False lets vanilla turn normally.
     */
    @Inject(method = "turn", at = @At("HEAD"), cancellable = true)
    private void gallifreyslegacy$lockLookWhileScannerAim(double yRot, double xRot, CallbackInfo ci) {
        if (ScannerAimClient.absorbTurn((Entity) (Object) this, yRot, xRot)) {
            ci.cancel();
        }
    }
}
