/*
 * Hooks both ends of Flywheel's program bind. Before binding, portal clipping is applied for the
 * current shader when the compat is active. After binding, the bound program is passed to the
 * compat.
 */
package com.garnelia.gallifreyslegacy.mixin.compat.flywheel;

import com.garnelia.gallifreyslegacy.compat.flywheel.ImmersivePortalsFlywheelCompat;
import com.garnelia.gallifreyslegacy.compat.portalclip.ImmersivePortalsClipCompat;

import dev.engine_room.flywheel.backend.gl.shader.GlProgram;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(GlProgram.class)
public abstract class MixinFlywheelGlProgram {

    @Inject(method = "bind", at = @At("HEAD"))
    private void gallifreys$enablePortalClipBeforeFlywheelBind(CallbackInfo ci) {
        if (ImmersivePortalsFlywheelCompat.isActive()) {
            ImmersivePortalsClipCompat.applyPortalClipForCurrentShader();
        }
    }

    @Inject(method = "bind", at = @At("RETURN"))
    private void gallifreys$uploadPortalClipUniform(CallbackInfo ci) {
        // Unlike the head hook, this one runs without an isActive check, leaving that decision to
        // onFlywheelProgramBind. The cast through Object is needed because the mixin class is not
        // a GlProgram at compile time.
        ImmersivePortalsFlywheelCompat.onFlywheelProgramBind(
                (GlProgram) (Object) this);
    }
}
