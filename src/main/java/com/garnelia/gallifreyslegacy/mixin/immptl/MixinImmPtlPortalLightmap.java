/*
 * Rebuilds lightmap state around ImmPtl's world-switching render pass. Inside
 * switchAndRenderTheWorld, each isDimensionRendered call first passes the current client level to
 * PortalLightBridge.flushRebuild and then answers false. When the method returns, the game
 * renderer's light texture is updated again. Neither hook keeps state of its own.
 */
package com.garnelia.gallifreyslegacy.mixin.immptl;

import com.garnelia.gallifreyslegacy.client.light.PortalLightBridge;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "qouteall.imm_ptl.core.render.MyGameRenderer", remap = false)
public abstract class MixinImmPtlPortalLightmap {

	/**
	 * Replaces each isDimensionRendered call in switchAndRenderTheWorld, and ignores the dimension
	 * argument.
	 */
	@Redirect(method = "switchAndRenderTheWorld", at = @At(value = "INVOKE", target = "Lqouteall/imm_ptl/core/render/context_management/RenderStates;isDimensionRendered(Lnet/minecraft/resources/ResourceKey;)Z"), remap = false)
	private static boolean gallifreys$refreshDestLightmap(ResourceKey<Level> dimension) {
		Level level = Minecraft.getInstance().level;
		// With no client level loaded, nothing is flushed, but the answer is still false.
		if (level != null) {
			PortalLightBridge.flushRebuild(level);
		}
		// Always false, whichever dimension was asked about.
		return false;
	}

	@Inject(method = "switchAndRenderTheWorld", at = @At("RETURN"), remap = false)
	private static void gallifreys$restorePlayerLightmap(ClientLevel world, Vec3 oldCameraPos, Vec3 newCameraPos,
			Consumer<Runnable> invokeWrapper, int renderDistance, boolean doRenderHand, CallbackInfo ci) {
		Minecraft minecraft = Minecraft.getInstance();
		// During world teardown the level or game renderer can be null, so the update is skipped.
		if (minecraft.level == null || minecraft.gameRenderer == null) {
			return;
		}
		// Recomputes the light texture from whatever level Minecraft holds after the switch, with
		// partial tick 0.
		minecraft.gameRenderer.lightTexture().updateLightTexture(0.0F);
	}
}
