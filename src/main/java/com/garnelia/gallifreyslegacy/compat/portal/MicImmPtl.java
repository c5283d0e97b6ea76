/*
 * Wires up the Immersive Portals compatibility patches in two stages: install first logs, for each
 * named patch, whether all of its required mods are loaded, then hooks config loading and pack
 * finders on the mod bus, and finally calls registerEventPatches to add each patch's listeners
 * only when its mods are present. The logging and the wiring both use allPresent, which sends
 * "imm_ptl" to ImmersivePortalsClipCompat and every other id to ModList. The payload registration
 * and chunk pinning run on both sides, and every listener after the dist check runs on the client
 * only. Listeners are added once, and nothing here removes them.
 */
package com.garnelia.gallifreyslegacy.compat.portal;

import com.garnelia.gallifreyslegacy.compat.portal.bettersimpleclouds.PortalCloudOverlay;
import com.garnelia.gallifreyslegacy.compat.portal.bettersimpleclouds.PortalEnvelopment;
import com.garnelia.gallifreyslegacy.compat.portal.core.DebugLogging;
import com.garnelia.gallifreyslegacy.compat.portal.dh.DhPortalSelfTest;
import com.garnelia.gallifreyslegacy.compat.portal.dh.PortalDhState;
import com.garnelia.gallifreyslegacy.compat.portal.immptl.RenderedPortalChunkPinning;
import com.garnelia.gallifreyslegacy.compat.portal.immptl.RenderedPortalReportPayload;
import com.garnelia.gallifreyslegacy.compat.portal.immptl.client.RenderedPortalReporter;
import com.garnelia.gallifreyslegacy.compat.portal.portals.SeamlessPortalPacks;
import com.garnelia.gallifreyslegacy.compat.portal.simpleclouds.PortalCloudState;
import com.garnelia.gallifreyslegacy.compat.portal.simpleclouds.PortalStorminess;
import com.garnelia.gallifreyslegacy.compat.portal.sodium.ImmersivePortalsSodiumPatch;
import com.garnelia.gallifreyslegacy.compat.portal.sodium.PortalTerrainRenderSelfTest;
import com.garnelia.gallifreyslegacy.compat.portal.sodium.PortalTerrainState;
import com.garnelia.gallifreyslegacy.compat.portal.twilightforest.TwilightForestPortalPatch;
import com.garnelia.gallifreyslegacy.compat.portal.voidscape.PortalAurora;
import com.garnelia.gallifreyslegacy.compat.portal.voxy.VoxyImmersivePortalsPatch;
import com.garnelia.gallifreyslegacy.compat.portalclip.ImmersivePortalsClipCompat;
import com.mojang.logging.LogUtils;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.fml.event.lifecycle.FMLLoadCompleteEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.slf4j.Logger;

/**
 * Entry point for the Immersive Portals compatibility patches.
 */
public final class MicImmPtl {

	/** Shared logger for the whole Immersive Portals patch family. */
	public static final Logger LOGGER = LogUtils.getLogger();

	/**
	 * Static-only holder; the private constructor keeps it from being instantiated.
	 */
	private MicImmPtl() {
	}

	/** Logs which patches apply and registers their listeners. */
	public static void install(IEventBus modBus) {
		// logPatch only reports presence and registers nothing, so a line logged ACTIVE here does
		// not by itself switch any behaviour on.
		LOGGER.info("Gallifrey's Legacy portal patches loaded - scanning for applicable compatibility patches.");
		logPatch("Immersive Portals chunk stability", "imm_ptl");
		// The order of requiredMods sets the order of the missing list; with neither mod loaded
		// this logs "dormant (missing: imm_ptl, sodium)".
		logPatch("Immersive Portals x Sodium 0.8", "imm_ptl", "sodium");
		logPatch("Voxy x Immersive Portals", "voxy", "imm_ptl");
		logPatch("Distant Horizons x Immersive Portals", "distanthorizons", "imm_ptl");
		logPatch("Immersive Portals x Simple Clouds", "simpleclouds", "imm_ptl");
		logPatch("Immersive Portals x Better Simple Clouds", "bettersimpleclouds", "imm_ptl");
		logPatch("Immersive Portals dimension-change bridge", "imm_ptl");
		logPatch("Immersive Portals x Twilight Forest", "twilightforest", "imm_ptl");
		logPatch("Immersive Portals x The Aether", "aether", "imm_ptl");
		logPatch("Immersive Portals x The Undergarden", "undergarden", "imm_ptl");
		logPatch("Immersive Portals x Voidscape", "voidscape", "imm_ptl");
		logPatch("Immersive Portals x Iron's Spells 'n Spellbooks", "irons_spellbooks", "imm_ptl");
		logPatch("Immersive Portals x Create: Submarine", "create_submarine", "imm_ptl");
		logPatch("Immersive Portals x Iris", "imm_ptl", "iris");
		logPatch("Better Clouds portal views", "imm_ptl", "betterclouds");
		logPatch("Better Clouds time-skip smoothing", "betterclouds");
		// With only imm_ptl loaded, this line reads "dormant (missing: betterclouds, micvoxy)".
		logPatch("Better Clouds extra decks in portal views", "imm_ptl", "betterclouds", "micvoxy");
		logPatch("Cirrus time-transition convergence", "cirrus");
		logPatch("CinematicZoom look-speed scaling", "cinematiczoom");
		logPatch("Immersive Portals remote-world ambient ticks", "imm_ptl");
		logPatch("Immersive Portals x Atmospherics remote-world mist", "imm_ptl", "atmospherics");
		logPatch("Immersive Portals x The Undergarden (seamless portals)", "undergarden", "imm_ptl");
		logPatch("Immersive Portals x Voidscape seamless portals", "voidscape", "imm_ptl");
		// Config values are re-read on both the initial load and every reload.
		modBus.addListener((ModConfigEvent.Loading event) -> DebugLogging.onConfig(event));
		modBus.addListener((ModConfigEvent.Reloading event) -> DebugLogging.onConfig(event));
		// Added without any presence check, so it is registered whichever mods are loaded.
		modBus.addListener(SeamlessPortalPacks::onAddPackFinders);
		// Runs after the config listeners are added, and it is the last step of install.
		registerEventPatches(modBus);
	}

	private static void registerEventPatches(IEventBus modBus) {
		// Clients report the portals they render so the server can pin those chunks.
		modBus.addListener((RegisterPayloadHandlersEvent event) -> {
			// The payload is registered under version "1" and marked optional, so a client or
			// server that lacks it can still connect.
			PayloadRegistrar registrar = event.registrar("1").optional();
			// Registered whatever mods are loaded, so the payload type exists on both sides; the
			// handler below discards reports when Immersive Portals is absent.
			registrar.playToServer(RenderedPortalReportPayload.TYPE, RenderedPortalReportPayload.STREAM_CODEC,
					(payload, context) -> {
						// Checked for each packet: without Immersive Portals the report is dropped
						// before any work is queued.
						if (!allPresent("imm_ptl")) return;
						// enqueueWork schedules the pinning on the game's main thread instead of
						// running it inside the handler.
						context.enqueueWork(() -> {
							Player player = context.player();
							// Only a ServerPlayer sender is handled; a report whose context holds
							// any other Player is ignored.
							if (player instanceof ServerPlayer serverPlayer) {
								RenderedPortalChunkPinning.handleReport(serverPlayer, payload.entries());
							}
						});
					});
		});
		// Runs before the dist check, so a dedicated server with Immersive Portals also registers
		// chunk pinning.
		if (allPresent("imm_ptl")) RenderedPortalChunkPinning.register();
		// Everything below this line is client-only; on a server the method ends here, so the
		// client listeners below are never added there.
		if (FMLEnvironment.dist != Dist.CLIENT) return;
		if (allPresent("imm_ptl")) {
			// Ticks the reporter after each client tick, which sends the reports that the handler
			// above passes to chunk pinning.
			NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) -> RenderedPortalReporter.tick());
		}

		// Both Sodium presence and the generation-0.8 check must hold; any other Sodium generation
		// gets none of these hooks.
		if (allPresent("imm_ptl", "sodium") && ImmersivePortalsSodiumPatch.sodiumIsGeneration08()) {
			// The invoker is installed only once all mods have finished loading.
			modBus.addListener((FMLLoadCompleteEvent event) ->
					ImmersivePortalsSodiumPatch.installPortalTerrainInvoker());
			// Portal terrain state is reset on logout and on every resource reload.
			NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> PortalTerrainState.reset());
			// The cast picks the single-method reload listener type so a lambda can serve as the
			// listener; it ignores the manager and only resets state.
			modBus.addListener((RegisterClientReloadListenersEvent event) ->
					event.registerReloadListener((ResourceManagerReloadListener) manager ->
							PortalTerrainState.reset()));
			// The self-test is only considered outside production builds; registerIfRequested then
			// decides whether it actually runs.
			if (!FMLEnvironment.production) {
				PortalTerrainRenderSelfTest.registerIfRequested();
			}
		}
		if (allPresent("voxy", "imm_ptl")) {
			modBus.addListener((FMLLoadCompleteEvent event) -> VoxyImmersivePortalsPatch.apply());
		}
		if (allPresent("distanthorizons", "imm_ptl")) {
			modBus.addListener((FMLLoadCompleteEvent event) -> PortalDhState.apply());
			// The Distant Horizons self-test is limited to non-production builds, like the Sodium
			// one.
			if (!FMLEnvironment.production) DhPortalSelfTest.registerIfRequested();
			NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> PortalDhState.clear());
		}
		if (allPresent("simpleclouds", "imm_ptl")) {
			NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) -> {
				// The two calls run after every client tick in this order: the main target is
				// captured before storminess is updated.
				PortalCloudState.captureRealMainTarget();
				PortalStorminess.tick();
			});
		}
		if (allPresent("bettersimpleclouds", "imm_ptl")) {
			NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) -> {
				PortalEnvelopment.tick();
				// Widen Better Simple Clouds' solid-face radius while portals were rendered recently.
				try {
					// getField finds only public fields, and setFloat takes a null receiver
					// because the field is static; since it is rewritten every tick, the radius is
					// 1e6f while portalsRecentlyRendered is true and back to 16.0f on the first
					// tick after it turns false.
					Class.forName("dev.bettersimpleclouds.immersion.InteriorFillState")
							.getField("solidFaceRadiusCells").setFloat(null, PortalCloudState.portalsRecentlyRendered() ? 1e6f : 16.0f);
				} catch (ReflectiveOperationException ignored) {
					// The class or field may be absent; nothing to adjust then.
				}
			});
			// The overlay listens to render-stage events directly rather than ticking.
			NeoForge.EVENT_BUS.addListener(PortalCloudOverlay::onRenderStage);
		}
		if (allPresent("twilightforest", "imm_ptl")) {
			// Twilight Forest registers its own client hooks, so no listener is added here.
			TwilightForestPortalPatch.registerClient();
		}
		if (allPresent("voidscape", "imm_ptl")) {
			NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) -> PortalAurora.tick());
		}
	}

	/** True when every named mod is present; "imm_ptl" accepts any of Immersive Portals' mod ids. */
	private static boolean allPresent(String... modIds) {
		// A null ModList makes every check false, so every patch is logged as dormant and none is
		// wired.
		ModList mods = ModList.get();
		if (mods == null) return false;
		for (String id : modIds) {
			// Every id must pass; for example allPresent("voxy", "imm_ptl") needs Voxy in ModList
			// and Immersive Portals according to ImmersivePortalsClipCompat, while an empty list
			// returns true.
			if (!("imm_ptl".equals(id) ? ImmersivePortalsClipCompat.isImmersivePortalsLoaded() : mods.isLoaded(id))) return false;
		}
		return true;
	}

	/** Logs one patch's active/dormant posture and the requirements it is waiting on. */
	private static void logPatch(String name, String... requiredMods) {
		StringBuilder missing = new StringBuilder();
		for (String id : requiredMods) {
			if (!allPresent(id)) {
				// Separators go only between ids, so a single missing mod gives "imm_ptl" with no
				// leading comma.
				missing.append(missing.length() == 0 ? "" : ", ").append(id);
			}
		}
		// An empty missing list means every required mod was found, and the patch is logged
		// ACTIVE.
		LOGGER.info("[Make it Compatible: Immersive Portals]   patch '{}' -> {}", name,
				missing.length() == 0 ? "ACTIVE" : "dormant (missing: " + missing + ")");
	}
}
