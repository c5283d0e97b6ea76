/*
 * Chains one more rewrite onto ImmPtl's shader source transformation, for every program type and
 * name.
 */
package com.garnelia.gallifreyslegacy.mixin.immptl;

import com.garnelia.gallifreyslegacy.compat.portalclip.ImmersivePortalsClipCompat;
import com.mojang.blaze3d.shaders.Program;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import qouteall.imm_ptl.core.render.ShaderCodeTransformation;

@Mixin(value = ShaderCodeTransformation.class, remap = false)
public class MixinImmPtlShaderCodeTransformation {

	/**
	 * Entity and sky clipping: post-processes the shader source after ImmPtl's own transform().
	 */
	@Inject(method = "transform", at = @At("RETURN"), cancellable = true, remap = false)
	private static void gallifreys$entityAndSkyClip(Program.Type type, String name, String source, CallbackInfoReturnable<String> cir) {
		// Feeds ImmPtl's returned source, not the incoming source parameter, to finishVanillaClip
		// along with the type and name. Whatever that returns becomes the final shader text.
		cir.setReturnValue(ImmersivePortalsClipCompat.finishVanillaClip(type, name, cir.getReturnValue()));
	}
}
