/*
 * Reports which render-mod compat paths are in effect alongside Immersive Portals, and builds a
 * comma-separated list of detected render mods. logStartupCompat runs its body at most once, only
 * on the client and only with Immersive Portals loaded, then writes one info line for each
 * detected mod or compat helper that reports itself active. presentRenderCompatModSummary has no
 * such gate and gives the same answer on every call while the loaded mod set is unchanged.
 */
package com.garnelia.gallifreyslegacy.compat.portalclip;

import com.garnelia.gallifreyslegacy.TardisMod;
import com.garnelia.gallifreyslegacy.compat.flywheel.ImmersivePortalsFlywheelCompat;
import com.garnelia.gallifreyslegacy.compat.sodium.ImmersivePortalsSodiumCompat;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.fml.loading.FMLLoader;

/**
 * Render-stack compatibility shared by immersive_portals and heavy client-render mods.
 */
public final class ImmersivePortalsRenderCompat {
    /**
     * Set only after the client and Immersive Portals checks pass, so later calls log nothing; a
     * call rejected by those checks leaves it false and a later call can still log.
     */
    private static boolean logged;

    private ImmersivePortalsRenderCompat() {}

    public static void logStartupCompat() {
        // Returning here on a server, or when Immersive Portals is absent, means none of the
        // helper compat classes below are queried on those paths.
        if (logged || !FMLLoader.getDist().isClient() || !ImmersivePortalsClipCompat.isImmersivePortalsLoaded()) {
            return;
        }
        logged = true;
        if (ImmersivePortalsFlywheelCompat.isActive()) {
            TardisMod.LOGGER.info("Gallifrey's Legacy: Immersive Portals + Flywheel portal clipping compat enabled (Create, Chisels & Bits microblocks)");
        }
        if (ImmersivePortalsSodiumCompat.isActive()) {
            TardisMod.LOGGER.info("Gallifrey's Legacy: Sodium secondary-world reload protection enabled. Sodium 0.8 portal terrain is this mod's patch.");
        }
        if (ImmersivePortalsClipCompat.isModLoaded("iris")) {
            TardisMod.LOGGER.info("Gallifrey's Legacy: Iris portal copies are this mod's patch (pair Iris 1.8.12 with Sodium 0.6.13; turn TAA / motion blur / world curvature off)");
        }
        if (ImmersivePortalsVeilCompat.isActive()) {
            TardisMod.LOGGER.info("Gallifrey's Legacy: Immersive Portals + Veil portal pipeline compat enabled");
        }
        if (ImmersivePortalsClipCompat.isModLoaded("veil")) {
            TardisMod.LOGGER.info("Gallifrey's Legacy: Veil deferred-light compat enabled (macOS legacy GL + FNAF spotlights)");
        }
        if (ImmersivePortalsHeavyRenderCompat.isHeavyClientRenderModLoaded()) {
            TardisMod.LOGGER.info("Gallifrey's Legacy: Immersive Portals distant-doorway compat enabled for custom render backends");
        }
        if (ImmersivePortalsClipCompat.isModLoaded("fusion")) {
            TardisMod.LOGGER.info("Gallifrey's Legacy: Fusion connected textures are compatible with TARDIS doorway portals");
        }
        if (ImmersivePortalsClipCompat.isModLoaded("refraction")) {
            TardisMod.LOGGER.info("Gallifrey's Legacy: Refraction API is compatible with TARDIS doorway portals");
        }
        // The Chisels & Bits hint appears only when the Flywheel path is inactive, because the
        // Flywheel message above already names Chisels & Bits.
        if (ImmersivePortalsClipCompat.isModLoaded("chiselsandbits") && !ImmersivePortalsFlywheelCompat.isActive()) {
            TardisMod.LOGGER.info("Gallifrey's Legacy: Chisels & Bits is supported; install Create/Flywheel for best doorway performance");
        }
    }

    /**
     * Probes a fixed list of mod ids in the order written and joins the loaded ones with a comma
     * and a space; for example, with only create and sodium loaded the result is "create, sodium".
     */
    public static String presentRenderCompatModSummary() {
        List<String> ids = new ArrayList<>();
        for (String id : new String[] {
                "create",
                "flywheel",
                "veil",
                "refraction",
                "fusion",
                "chiselsandbits",
                "embeddium",
                "sodium",
        }) {
            if (ImmersivePortalsClipCompat.isModLoaded(id)) {
                ids.add(id);
            }
        }
        return String.join(", ", ids);
    }
}
