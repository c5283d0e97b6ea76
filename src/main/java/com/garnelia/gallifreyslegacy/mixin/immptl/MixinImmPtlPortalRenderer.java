/*
 * Tunes ImmPtl's PortalRenderer for this mod's portals, told apart by portalTag. A tag starting
 * "gallifreys_legacy:" without ":scanner:" marks a doorway, and any tag containing ":scanner:"
 * marks a scanner picture. Render range and per-portal chunk distance are capped or widened by
 * portal kind, by whether a shader pack is shading, and by whether Distant Horizons is loaded. It
 * also forces ImmPtl's normal render mode and holds back or short-circuits renderer swaps. World
 * rendering is skipped while the client is torn down, and each world render is followed by clip
 * release, pipeline reselection and Flywheel invalidation of secondary levels.
 */
package com.garnelia.gallifreyslegacy.mixin.immptl;

import com.garnelia.gallifreyslegacy.TardisMod;
import com.garnelia.gallifreyslegacy.client.TardisClientScan;
import com.garnelia.gallifreyslegacy.client.TardisPortalHopClientFix;
import com.garnelia.gallifreyslegacy.client.TardisPortalParticleFx;
import com.garnelia.gallifreyslegacy.compat.flywheel.ImmersivePortalsClientWorldHelper;
import com.garnelia.gallifreyslegacy.compat.flywheel.ImmersivePortalsFlywheelCompat;
import com.garnelia.gallifreyslegacy.compat.iris.ShaderPackCompat;
import com.garnelia.gallifreyslegacy.compat.portalclip.ClipProgramBindHook;
import com.garnelia.gallifreyslegacy.compat.portalclip.DoorwayLeafSpan;
import com.garnelia.gallifreyslegacy.compat.portalclip.ImmersivePortalsHeavyRenderCompat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.neoforged.fml.ModList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import qouteall.imm_ptl.core.IPCGlobal;
import qouteall.imm_ptl.core.IPGlobal;
import qouteall.imm_ptl.core.portal.Portal;
import qouteall.imm_ptl.core.render.context_management.PortalRendering;
import qouteall.imm_ptl.core.render.renderer.PortalRenderer;

@Mixin(value = PortalRenderer.class, remap = false)
public class MixinImmPtlPortalRenderer {

	/**
	 * Set on the first forced switch to normal mode, so the debug line is logged once while the
	 * class stays loaded.
	 */
	@Unique
	private static boolean loggedIrisCompat;
	/**
	 * Chunk cap for scanner pictures, applied only when Distant Horizons is absent.
	 */
	@Unique
	private static final int SCANNER_PORTAL_CHUNKS = 6;
	/**
	 * Cap for doorways whose destination TardisClientScan reports as a TARDIS interior, applied
	 * whether or not Distant Horizons is loaded.
	 */
	@Unique
	private static final int INTERIOR_DOOR_CHUNKS = 8;
	/**
	 * Cap for every other doorway, used only without Distant Horizons.
	 */
	@Unique
	private static final int EXTERIOR_DOOR_CHUNKS = 8;

	@Inject(method = "getRenderRange", at = @At("RETURN"), cancellable = true, remap = false)
	private static void gallifreys$restoreTardisPortalRenderRange(CallbackInfoReturnable<Double> cir) {
		// Checked first, so scanner pictures keep the 64 cap even while a shader pack is shading.
		if (gallifreyslegacy$renderingScannerPicture()) {
			cir.setReturnValue(Math.min(cir.getReturnValue(), 64.0));
			return;
		}
		if (ShaderPackCompat.packShading()) {
			return;
		}
		// Without a shader pack, widen the range to the full render distance.
		if (!ImmersivePortalsHeavyRenderCompat.shouldUseTardisPortalCompat()) {
			return;
		}
		Minecraft mc = Minecraft.getInstance();
		if (mc.options == null) {
			return;
		}
		// Render distance in chunks times 16, plus 64. For example, 12 chunks gives 12*16+64 =
		// 256.0.
		double fullRange = mc.options.getEffectiveRenderDistance() * 16.0 + 64.0;
		// Only raises the value: an ImmPtl value of 200 becomes 256, while 300 is kept.
		if (cir.getReturnValue() < fullRange) {
			cir.setReturnValue(fullRange);
		}
	}

	@Inject(method = "renderPortalContent", at = @At("HEAD"), remap = false)
	private void gallifreys$noteDoorwayContent(Portal portal, CallbackInfo ci) {
		// Runs at the start of every portal content pass, for any portal and not only this mod's.
		DoorwayLeafSpan.noteContentDrawn();
		// Open a per-pass capture of the portal cabin's particles.
		TardisPortalParticleFx.beginPortalCabinCapture();
	}

	@Inject(method = "getPortalRenderDistance", at = @At("RETURN"), cancellable = true, remap = false)
	private static void gallifreys$capScannerPictureDistance(Portal portal, CallbackInfoReturnable<Integer> cir) {
		// For example, with no Distant Horizons a scanner picture asking for 10 chunks gets 6, and
		// one asking for 4 keeps 4. With Distant Horizons it is left alone.
		if (gallifreyslegacy$isScannerPicture(portal)) {
			// Without Distant Horizons, keep scanner pictures short.
			if (!gallifreyslegacy$distantHorizonsLoaded()) {
				cir.setReturnValue(Math.min(cir.getReturnValue(), SCANNER_PORTAL_CHUNKS));
			}
			return;
		}
		if (!gallifreyslegacy$isTardisDoorway(portal)) {
			return;
		}
		int cap = gallifreyslegacy$doorwayChunkCap(portal);
		// A negative cap means ImmPtl's own distance stands.
		if (cap < 0) {
			return;
		}
		// The cap only lowers the distance. For example, an interior doorway at 12 chunks drops to
		// 8, and one at 5 stays at 5.
		if (cir.getReturnValue() > cap) {
			cir.setReturnValue(cap);
		}
	}

	@Unique
	private static boolean gallifreyslegacy$isTardisDoorway(Portal portal) {
		// A null portal or tag is not a doorway.
		String tag = portal == null ? null : portal.portalTag;
		return tag != null && tag.startsWith("gallifreys_legacy:") && !tag.contains(":scanner:");
	}

	@Unique
	private static int gallifreyslegacy$doorwayChunkCap(Portal portal) {
		// A null destination falls through to the exterior rules.
		ResourceKey<Level> destination = portal.getDestDim();
		if (destination != null && TardisClientScan.isTardisInterior(destination)) {
			return INTERIOR_DOOR_CHUNKS;
		}
		// With Distant Horizons an exterior doorway stays uncapped (-1).
		if (gallifreyslegacy$distantHorizonsLoaded()) {
			return -1;
		}
		return EXTERIOR_DOOR_CHUNKS;
	}

	@Unique
	private static boolean gallifreyslegacy$distantHorizonsLoaded() {
		// ModList.get() can be null early in startup, and that counts as not loaded.
		ModList mods = ModList.get();
		return mods != null && mods.isLoaded("distanthorizons");
	}

	@Unique
	private static boolean gallifreyslegacy$renderingScannerPicture() {
		// Outside a portal pass there is no current portal to test.
		if (!PortalRendering.isRendering()) {
			return false;
		}
		return gallifreyslegacy$isScannerPicture(PortalRendering.getRenderingPortal());
	}

	@Unique
	private static boolean gallifreyslegacy$isScannerPicture(Portal portal) {
		// Any tag containing ":scanner:" counts, even one without the mod prefix.
		return portal != null && portal.portalTag != null && portal.portalTag.contains(":scanner:");
	}

	@Inject(method = "switchToCorrectRenderer", at = @At("HEAD"), remap = false)
	private static void gallifreys$selectPortalRenderer(CallbackInfo ci) {
		// Runs before ImmPtl picks a renderer, and any other mode is overwritten each call. The
		// original method still runs afterwards.
		if (IPGlobal.renderMode == IPGlobal.RenderMode.normal) {
			return;
		}

		IPGlobal.renderMode = IPGlobal.RenderMode.normal;
		if (!loggedIrisCompat) {
			loggedIrisCompat = true;
			TardisMod.LOGGER.debug("Using ImmPtl's stencil portal renderer so a portal stays visible through another.");
		}
	}

	@Inject(method = "switchRenderer", at = @At("HEAD"), cancellable = true, remap = false)
	private static void gallifreys$deferRendererSwapDuringHop(PortalRenderer renderer, CallbackInfo ci) {
		// Cancels only when all three hold: Iris is not reloading, a pack is shading, and a hop
		// happened recently. During an Iris reload the swap goes ahead.
		if (!ShaderPackCompat.isIrisReloading() && ShaderPackCompat.packShading() && TardisPortalHopClientFix.recentlyHopped()) {
			// Skip renderer swaps right after a portal hop while a shader pack is active.
			ci.cancel();
			return;
		}

		PortalRenderer current = IPCGlobal.renderer;
		// When ShaderPackCompat does not ask to keep the pipelines, the original switchRenderer
		// runs unchanged.
		if (!ShaderPackCompat.skipPipelineDestroyOnRendererSwitch(current, renderer)) {
			return;
		}

		// Swap the renderer directly, without destroying the Iris pipelines.
		if (current != renderer) {
			TardisMod.LOGGER.debug("switched to renderer class {} (keeping Iris pipelines)", renderer.getClass());
			IPCGlobal.renderer = renderer;
		}
		// Cancelled even when the renderer is unchanged, so the original body never runs on this
		// path.
		ci.cancel();
	}

	@Inject(method = "invokeWorldRendering", at = @At("HEAD"), cancellable = true, remap = false)
	private static void gallifreys$skipPortalRenderDuringTeardown(CallbackInfo ci) {
		Minecraft mc = Minecraft.getInstance();
		// A missing level or level renderer means no world can be drawn, so the whole pass is
		// cancelled.
		if (mc.level == null || mc.levelRenderer == null) {
			ci.cancel();
			return;
		}
		// Also cancelled while the section render dispatcher is absent.
		if (mc.levelRenderer.getSectionRenderDispatcher() == null) {
			ci.cancel();
		}
	}

	@Inject(method = "invokeWorldRendering", at = @At("RETURN"), remap = false)
	private static void gallifreys$reselectStandingPipeline(CallbackInfo ci) {
		ShaderPackCompat.reselectStandingWorldPipeline();
		// Drop the hardware-clip GL state so it can't bleed into the next frame.
		ClipProgramBindHook.releaseHardwareClip();
	}

	@Inject(method = "invokeWorldRendering", at = @At("RETURN"), remap = false)
	private static void gallifreys$refreshFlywheelAfterPortalPass(CallbackInfo ci) {
		// With Flywheel compat inactive, neither marks nor invalidations are touched.
		if (!ImmersivePortalsFlywheelCompat.isActive()) {
			return;
		}
		if (!ImmersivePortalsHeavyRenderCompat.shouldUseTardisPortalCompat()) {
			// With TARDIS portal compat off, pending marks are dropped instead of acted on.
			ImmersivePortalsFlywheelCompat.clearInvalidationMarks();
			return;
		}
		// Invalidate each secondary client level once after the portal pass.
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null) {
			return;
		}
		// Skips null entries and the main client level, so only levels reached through portals are
		// invalidated.
		for (ClientLevel secondary : ImmersivePortalsClientWorldHelper.secondaryClientLevels()) {
			if (secondary != null && secondary != mc.level) {
				ImmersivePortalsFlywheelCompat.invalidateSecondaryLevelOnce(secondary);
			}
		}
	}
}
