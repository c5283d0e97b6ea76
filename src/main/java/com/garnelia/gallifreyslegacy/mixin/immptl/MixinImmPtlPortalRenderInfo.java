package com.garnelia.gallifreyslegacy.mixin.immptl;

import com.garnelia.gallifreyslegacy.compat.portalclip.DoorwayLeafSpan;
import com.garnelia.gallifreyslegacy.compat.portalclip.ImmersivePortalsHeavyRenderCompat;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import qouteall.imm_ptl.core.ClientWorldLoader;
import qouteall.imm_ptl.core.portal.Portal;
import qouteall.imm_ptl.core.portal.PortalRenderInfo;

/**
 * Hides TARDIS doorway pictures until their destination is ready, and can force other TARDIS
 * portals to render.
 */
@Mixin(value = PortalRenderInfo.class, remap = false)
public class MixinImmPtlPortalRenderInfo {

	/** Dest worlds whose doorway picture is already shown (latch). */
	@Unique
	private static final Set<ResourceKey<Level>> doorwayDestShown = new HashSet<>();
	/**
	 * Game time at which each destination chunk was first seen. Cleared once the latch is set or
	 * the destination goes away.
	 */
	@Unique
	private static final Map<ResourceKey<Level>, Long> doorwayDestSeen = new HashMap<>();

	@Inject(method = "renderAndDecideVisibility", at = @At("HEAD"), cancellable = true, remap = false)
	private static void gallifreys$forceTardisPortalVisible(Portal portal, Runnable renderTask, CallbackInfoReturnable<Boolean> cir) {
		// Applies to every portal, before any early return.
		portal.renderingMergable = false;
		// Keep the doorway pictures hidden until their destination is ready.
		if (!gallifreys$doorwayDestReady(portal)) { cir.setReturnValue(false); return; }
		// Pushed only after the readiness check, so a held-back doorway never pushes.
		ImmersivePortalsHeavyRenderCompat.pushScannerView(portal);
		if (ImmersivePortalsHeavyRenderCompat.shouldSkipNestedTardisDest(portal)
				|| DoorwayLeafSpan.repeatsOpenDoorway(portal)) {
			cir.setReturnValue(false);
			return;
		}
		// A duplicate is not drawn again. It reports visible only when it shares its destination
		// with the closest TARDIS portal.
		if (ImmersivePortalsHeavyRenderCompat.shouldSkipDuplicateTardisDestRender(portal)) {
			cir.setReturnValue(ImmersivePortalsHeavyRenderCompat
					.sharesDestWithClosestTardisPortal(portal));
			return;
		}
		// Anything the compat does not force falls through to ImmPtl's own decision.
		if (!ImmersivePortalsHeavyRenderCompat.shouldForceTardisPortalVisibility(portal)) {
			return;
		}
		renderTask.run();
		// Cancelling skips the RETURN pop below, so the scanner view is closed here.
		ImmersivePortalsHeavyRenderCompat.popScannerView(portal);
		cir.setReturnValue(true);
	}

	/** True once this doorway picture's destination chunk has been loaded for more than one game tick. */
	@Unique
	private static boolean gallifreys$doorwayDestReady(Portal portal) {
		String tag = portal == null ? null : portal.portalTag;
		if (tag == null || !tag.startsWith("gallifreys_legacy:") || tag.contains(":scanner:")) {
			return true; // not the doorway pictures
		}
		if (portal.getDestDim() == null || portal.getDestPos() == null) {
			return false;
		}
		ResourceKey<Level> dim = portal.getDestDim();
		ClientLevel dest = ClientWorldLoader.getOptionalWorld(dim);
		if (dest == null) {
			doorwayDestShown.remove(dim); // destination torn down: re-arm the latch
			doorwayDestSeen.remove(dim);
			return false;
		}
		BlockPos at = BlockPos.containing(portal.getDestPos());
		// Shifting by 4 gives chunk coordinates, e.g. x = -17 gives chunk -2. getChunkNow only
		// reads chunks already present.
		LevelChunk chunk = dest.getChunkSource().getChunkNow(at.getX() >> 4, at.getZ() >> 4);
		if (chunk == null) {
			doorwayDestShown.remove(dim);
			doorwayDestSeen.remove(dim);
			return false;
		}
		if (doorwayDestShown.contains(dim)) {
			return true; // already on screen; hold
		}
		// Wait one game tick after the destination chunk first appears before showing it.
		Minecraft mc = Minecraft.getInstance();
		// Without a player level the tick wait cannot be timed, so show it.
		if (mc.level == null) {
			return true;
		}
		long now = mc.level.getGameTime();
		Long seen = doorwayDestSeen.putIfAbsent(dim, now);
		// Example: first seen at tick 100. Still 100 means wait; at 101 the picture is shown. The
		// latch is then set and the timestamp dropped.
		if (seen == null || seen == now) {
			return false; // first observation: wait
		}
		doorwayDestShown.add(dim);
		doorwayDestSeen.remove(dim);
		return true;
	}

	@Inject(method = "renderAndDecideVisibility", at = @At("RETURN"), remap = false)
	private static void gallifreys$popScannerView(Portal portal, Runnable renderTask, CallbackInfoReturnable<Boolean> cir) {
		ImmersivePortalsHeavyRenderCompat.popScannerView(portal);
	}
}
