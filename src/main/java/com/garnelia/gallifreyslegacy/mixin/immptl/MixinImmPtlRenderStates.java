/*
 * Patches ImmPtl's RenderStates in three places. First, when a heavy client render mod is loaded
 * and TARDIS portal compat is on, the laggy flag and reduced portal rendering are cleared after
 * every lag update. Second, the partial tick can be swapped for the live frame value. Third,
 * particles seen through view portals are limited to the destination world's particles on the
 * portal's destination side.
 */
package com.garnelia.gallifreyslegacy.mixin.immptl;

import com.garnelia.gallifreyslegacy.client.TardisPortalParticleFx;
import com.garnelia.gallifreyslegacy.compat.flywheel.ImmersivePortalsFlywheelCompat;
import com.garnelia.gallifreyslegacy.compat.portalclip.ImmersivePortalsHeavyRenderCompat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import qouteall.imm_ptl.core.IPGlobal;
import qouteall.imm_ptl.core.mixin.client.particle.IEParticle;
import qouteall.imm_ptl.core.portal.Portal;
import qouteall.imm_ptl.core.render.context_management.PortalRendering;
import qouteall.imm_ptl.core.render.context_management.RenderStates;

@Mixin(value = RenderStates.class, remap = false)
public class MixinImmPtlRenderStates {

	@Inject(method = "updateIsLaggy", at = @At("RETURN"), remap = false)
	private static void gallifreys$preventLaggyPortalCull(CallbackInfo ci) {
		// Without a heavy client render mod, ImmPtl's lag handling is left untouched.
		if (!ImmersivePortalsHeavyRenderCompat.isHeavyClientRenderModLoaded()) {
			return;
		}
		if (ImmersivePortalsHeavyRenderCompat.shouldUseTardisPortalCompat()) {
			// Runs at RETURN, so whatever updateIsLaggy just computed is overwritten each time.
			RenderStates.isLaggy = false;
			IPGlobal.reducedPortalRendering = false;
		} else {
			// Otherwise drop pending Flywheel invalidation marks.
			ImmersivePortalsFlywheelCompat.clearInvalidationMarks();
		}
	}

	/**
	 * Uses the live frame partial tick instead of the stock one when the exterior doorway pass
	 * asks for it.
	 */
	@Inject(method = "getPartialTick", at = @At("HEAD"), cancellable = true, remap = false)
	private static void gallifreys$livePartialTickForExteriorPortalDraw(CallbackInfoReturnable<Float> cir) {
		if (TardisPortalParticleFx.shouldUseLiveExteriorPortalPartialTick()) {
			// Read straight from Minecraft's timer on every call, bypassing the stock value.
			cir.setReturnValue(Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false));
		}
	}

	@Inject(method = "shouldRenderParticle", at = @At("HEAD"), cancellable = true, remap = false)
	private static void gallifreys$particlesThroughTardisPortals(Particle particle, CallbackInfoReturnable<Boolean> cir) {
		// Outside portal passes, the stock particle decision stands.
		if (!PortalRendering.isRendering()) {
			return;
		}
		Portal portal = PortalRendering.getRenderingPortal();
		// Portals that TardisPortalParticleFx does not treat as view portals keep the stock
		// decision.
		if (portal == null || !TardisPortalParticleFx.isViewPortal(portal.portalTag)) {
			return;
		}

		// The IEParticle accessor yields the world the particle belongs to, which is compared
		// against the destination.
		ClientLevel world = ((IEParticle) particle).portal_getWorld();
		Level dest = portal.getDestWorld();
		// Through a view portal, only the destination world's particles on the destination side are drawn.
		if (dest instanceof ClientLevel destLevel && world == destLevel) {
			// Tests the centre of the particle's bounding box against the portal with a -0.35
			// margin.
			cir.setReturnValue(portal.isOnDestinationSide(particle.getBoundingBox().getCenter(), -0.35));
			return;
		}
		// Particles from any other world are hidden, including the viewer's own world.
		cir.setReturnValue(false);
	}
}
