package com.garnelia.gallifreyslegacy.compat.portalclip;

import com.garnelia.gallifreyslegacy.TardisMod;
import com.garnelia.gallifreyslegacy.blockentity.TardisInteriorDoorBlockEntity;
import com.garnelia.gallifreyslegacy.client.TardisClientScan;
import com.garnelia.gallifreyslegacy.compat.iris.ShaderPackCompat;
import com.garnelia.gallifreyslegacy.config.TardisConfig;
import com.garnelia.gallifreyslegacy.integration.ImmersivePortalsIntegration;
import com.garnelia.gallifreyslegacy.portal.TardisPortalManager;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import qouteall.imm_ptl.core.IPGlobal;
import qouteall.imm_ptl.core.portal.Portal;
import qouteall.imm_ptl.core.render.context_management.PortalRendering;
import qouteall.imm_ptl.core.render.context_management.RenderStates;

/**
 * TARDIS-only tuning for Immersive Portals vs doorway rendering.
 * <p>
 * Portal layer caps are applied whenever IP is loaded; the IP config patch is applied only
 * when a heavy custom <em>client</em> renderer (e.g. Create/Flywheel, Veil, Refraction) is
 * also loaded.
 */
public final class ImmersivePortalsHeavyRenderCompat {

    /** Player distance to an interior door within which doorway compat applies. */
    private static final double DOORWAY_COMPAT_RADIUS = 32.0;
    /** Visibility radius for TARDIS portals (exterior, scanner, doorway). */
    private static final double PORTAL_VISIBILITY_RADIUS = 48.0;

    /**
     * Null until the first check. clearSessionState does not reset it.
     */
    private static Boolean heavyRenderModLoaded;
    /**
     * Keeps the config patch to once per session; clearSessionState clears it so the patch is
     * applied again.
     */
    private static boolean configPatched;
    /** Original IPGlobal caps, restored when the session state is cleared. */
    private static int savedMaxPortalLayer = -1;
    /**
     * -1 means nothing is captured. Saved together with savedMaxPortalLayer, whose sign alone
     * gates the restore.
     */
    private static int savedPortalRenderLimit = -1;

    private ImmersivePortalsHeavyRenderCompat() {
    }

    public static void clearSessionState() {
        configPatched = false;
        // Reset so the next clientTick writes the caps again after they are restored.
        appliedPortalLayers = -1;
        restorePortalLayerCap();
    }

    public static void clientTick() {
        if (!ImmersivePortalsIntegration.isLoaded()) {
            return;
        }
        // Runs every tick but returns early while the caps are unchanged.
        applyPortalLayers();
        if (isHeavyClientRenderModLoaded()) {
            applyHeavyModPortalCompat();
        }
    }

    /** True when any known modded-render mod that benefits from this TARDIS-only compat is present. */
    public static boolean isHeavyClientRenderModLoaded() {
        if (heavyRenderModLoaded != null) {
            return heavyRenderModLoaded;
        }
        heavyRenderModLoaded = ImmersivePortalsClipCompat.isModLoaded("create")
                || ImmersivePortalsClipCompat.isModLoaded("flywheel")
                || ImmersivePortalsClipCompat.isModLoaded("veil")
                || ImmersivePortalsClipCompat.isModLoaded("refraction")
                || ImmersivePortalsClipCompat.isModLoaded("fusion")
                || ImmersivePortalsClipCompat.isModLoaded("chiselsandbits")
                || ImmersivePortalsClipCompat.isModLoaded("embeddium")
                || ImmersivePortalsClipCompat.isModLoaded("sodium");
        return heavyRenderModLoaded;
    }

    /**
     * All gates for TARDIS+IP+heavy-render compatibility. Inside the interior,
     * only near an interior door; outside, whenever any exterior door is open.
     */
    public static boolean shouldUseTardisPortalCompat() {
        if (!ImmersivePortalsIntegration.isLoaded() || !isHeavyClientRenderModLoaded()) {
            return false;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) {
            return false;
        }
        if (TardisClientScan.isPlayerInTardisInterior()) {
            return isPlayerNearInteriorDoor(mc);
        }
        return !TardisClientScan.openExteriors().isEmpty();
    }

    public static boolean isTardisPortal(@Nullable Portal portal) {
        if (portal == null) {
            return false;
        }
        String tag = portal.portalTag;
        return tag != null && tag.startsWith("gallifreys_legacy:");
    }

    /** Shader-pack shading or Veil: limit duplicate TARDIS-in-TARDIS dest passes. */
    public static boolean shouldLimitTardisDestPasses() {
        // When true, the config patch also leaves IP's performance shortcuts untouched.
        return ShaderPackCompat.packShading() || ImmersivePortalsClipCompat.isModLoaded("veil");
    }

    /**
     * Skips a TARDIS portal nested inside another TARDIS portal view once the portal layer
     * reaches the nesting limit.
     */
    public static boolean shouldSkipNestedTardisDest(@Nullable Portal portal) {
        if (portal == null || !isTardisPortal(portal) || !PortalRendering.isRendering()) {
            return false;
        }
        Portal outer = PortalRendering.getRenderingPortal();
        if (outer == null || outer == portal || !isTardisPortal(outer)) {
            return false;
        }
        // Scanner portals are never skipped here.
        String tag = portal.portalTag;
        if (tag != null && tag.contains(":scanner:")) {
            return false;
        }
        // One extra layer while a scanner view is open.
        int limit = scannerViewOpen() ? 3 : 2;
        // Example: with no scanner view open, a nested TARDIS portal is skipped from layer 2 up.
        // With a scanner view open, from layer 3 up.
        return PortalRendering.getPortalLayer() >= limit;
    }

    /** Duplicate dest skipping is disabled; always false. */
    public static boolean shouldSkipDuplicateTardisDestRender(@Nullable Portal portal) {
        return false;
    }

    /** True when the portal belongs to the same TARDIS as the nearest TARDIS portal. */
    public static boolean sharesDestWithClosestTardisPortal(@Nullable Portal portal) {
        Portal closest = closestTardisPortal();
        if (portal == null || closest == null) {
            return false;
        }
        UUID a = TardisPortalManager.tardisIdFromPortalTag(portal.portalTag);
        UUID b = TardisPortalManager.tardisIdFromPortalTag(closest.portalTag);
        return a != null && a.equals(b);
    }

    /**
     * Whether a TARDIS portal should be forced visible. Inside a portal view, scanner portals
     * and skipped nested passes are excluded.
     */
    public static boolean shouldForceTardisPortalVisibility(@Nullable Portal portal) {
        if (!isTardisPortal(portal)) {
            return false;
        }
        // Inside a portal pass the camera-distance test is skipped. Only scanner portals, passes
        // inside a scanner view, and nested skips are excluded.
        if (PortalRendering.isRendering()) {
            String tag = portal.portalTag;
            if (tag != null && tag.contains(":scanner:")) {
                return false;
            }
            Portal outer = PortalRendering.getRenderingPortal();
            String outerTag = outer == null ? null : outer.portalTag;
            if (outerTag != null && outerTag.contains(":scanner:")) {
                return false;
            }
            if (shouldSkipNestedTardisDest(portal)) {
                return false;
            }
            return true;
        }
        if (!isHeavyClientRenderModLoaded()) {
            return false;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.gameRenderer == null || mc.level == null) {
            return false;
        }
        Vec3 camera = mc.gameRenderer.getMainCamera().getPosition();
        double dist = portal.getDistanceToNearestPointInPortal(camera);
        if (dist > PORTAL_VISIBILITY_RADIUS) {
            return false;
        }
        if (shouldLimitTardisDestPasses()) {
            // With limited passes, only the closest TARDIS portal and other portals of its TARDIS
            // are forced visible.
            return sharesDestWithClosestTardisPortal(portal)
                    || portal == closestTardisPortal();
        }
        // Otherwise only force-visible while the player is inside the interior.
        return TardisClientScan.isPlayerInTardisInterior();
    }

    private static int closestFrame = Integer.MIN_VALUE;
    private static double closestCamX;
    private static double closestCamY;
    private static double closestCamZ;
    @Nullable
    private static Portal closestPortal;

    @Nullable
    private static Portal closestTardisPortal() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.gameRenderer == null || mc.level == null) {
            return null;
        }
        Vec3 camera = mc.gameRenderer.getMainCamera().getPosition();
        int frame = RenderStates.frameIndex;
        // The result is reused only for the same frame index and exactly equal camera coordinates.
        if (frame == closestFrame
                && camera.x == closestCamX && camera.y == closestCamY && camera.z == closestCamZ) {
            return closestPortal;
        }
        closestFrame = frame;
        closestCamX = camera.x;
        closestCamY = camera.y;
        closestCamZ = camera.z;

        Portal closest = null;
        double closestDist = Double.POSITIVE_INFINITY;
        // Single-element arrays let the lambda update the running best.
        final Portal[] best = {null};
        final double[] bestDist = {Double.POSITIVE_INFINITY};
        TardisPortalManager.forEachNearbyTardisPortal(
                mc.level,
                camera,
                PORTAL_VISIBILITY_RADIUS,
                entity -> {
                    if (!(entity instanceof Portal candidate)) {
                        return;
                    }
                    double dist = candidate.getDistanceToNearestPointInPortal(camera);
                    if (dist < bestDist[0]) {
                        bestDist[0] = dist;
                        best[0] = candidate;
                    }
                });
        closest = best[0];
        closestDist = bestDist[0];
        // Null when nothing lies within PORTAL_VISIBILITY_RADIUS of the camera.
        closestPortal = closestDist <= PORTAL_VISIBILITY_RADIUS ? closest : null;
        return closestPortal;
    }

    private static boolean isPlayerNearInteriorDoor(Minecraft mc) {
        // Squared comparison, 32 squared = 1024, measured to the door block centre.
        double radiusSq = DOORWAY_COMPAT_RADIUS * DOORWAY_COMPAT_RADIUS;
        Vec3 player = mc.player.position();
        for (TardisInteriorDoorBlockEntity door : TardisClientScan.interiorDoors()) {
            BlockPos pos = door.getBlockPos();
            if (player.distanceToSqr(Vec3.atCenterOf(pos)) <= radiusSq) {
                return true;
            }
        }
        return false;
    }

    private static int appliedPortalLayers = -1;

    /** Nesting depth of open scanner views on this thread. */
    private static final ThreadLocal<int[]> SCANNER_NEST = ThreadLocal.withInitial(() -> new int[1]);

    /** Enters a scanner view; ignores non-scanner portals. */
    public static void pushScannerView(@Nullable Portal portal) {
        if (isScannerPortal(portal)) {
            SCANNER_NEST.get()[0]++;
        }
    }

    /** Counterpart of {@link #pushScannerView} — pops a depth level on exit. */
    public static void popScannerView(@Nullable Portal portal) {
        if (!isScannerPortal(portal)) {
            return;
        }
        int[] nest = SCANNER_NEST.get();
        // Floors at zero so an unmatched pop cannot drive the depth negative.
        if (nest[0] > 0) {
            nest[0]--;
        }
    }

    /** True while at least one scanner view is open. */
    public static boolean scannerViewOpen() {
        return SCANNER_NEST.get()[0] > 0;
    }

    /** Nesting depth of scanner picture passes on this thread. */
    private static final ThreadLocal<int[]> SCANNER_PICTURE = ThreadLocal.withInitial(() -> new int[1]);

    /** Enters a scanner picture pass; ignores non-scanner portals. */
    public static void pushScannerPicture(@Nullable Portal portal) {
        if (isScannerPortal(portal)) {
            SCANNER_PICTURE.get()[0]++;
        }
    }

    /** Counterpart of {@link #pushScannerPicture} — pops a depth level on exit. */
    public static void popScannerPicture(@Nullable Portal portal) {
        if (!isScannerPortal(portal)) {
            return;
        }
        int[] picture = SCANNER_PICTURE.get();
        if (picture[0] > 0) {
            picture[0]--;
        }
    }

    /**
     * True while a scanner picture pass is rendering through a scanner portal
     * without shader-pack shading.
     */
    public static boolean scannerPicturePass() {
        // Requires a non-zero depth and a scanner portal as the portal being rendered now.
        return SCANNER_PICTURE.get()[0] > 0
                && !ShaderPackCompat.packShading()
                && PortalRendering.isRendering()
                && isScannerPortal(PortalRendering.getRenderingPortal());
    }

    /**
     * True while a scanner picture pass is rendering through a non-scanner portal
     * without shader-pack shading.
     */
    public static boolean doorwayInsideScannerPicture() {
        if (SCANNER_PICTURE.get()[0] <= 0
                || ShaderPackCompat.packShading()
                || !PortalRendering.isRendering()) {
            return false;
        }
        Portal portal = PortalRendering.getRenderingPortal();
        return !isScannerPortal(portal);
    }

    private static boolean isScannerPortal(@Nullable Portal portal) {
        String tag = portal == null ? null : portal.portalTag;
        return tag != null && tag.contains(":scanner:");
    }

    private static void applyPortalLayers() {
        int layers;
        try {
            // Falls back to 6 if the config value cannot be read.
            layers = TardisConfig.MAX_PORTAL_LAYERS.get();
        } catch (Throwable ignored) {
            layers = 6;
        }
        layers = Mth.clamp(layers, 1, 32);
        // Render limit scales with layers, never below 48.
        int renders = Math.max(48, layers * 8);
        // Rewrites the values whenever IP's own fields have drifted from what was applied, not
        // only when the config changes.
        if (appliedPortalLayers == layers
                && IPGlobal.maxPortalLayer == layers
                && IPGlobal.portalRenderLimit >= renders) {
            return;
        }
        appliedPortalLayers = layers;
        // The originals are captured only before the first override, so later applies never save
        // this class's own values.
        if (savedMaxPortalLayer < 0) {
            savedMaxPortalLayer = IPGlobal.maxPortalLayer;
            savedPortalRenderLimit = IPGlobal.portalRenderLimit;
        }
        IPGlobal.maxPortalLayer = layers;
        // The render limit is only ever raised, never lowered.
        if (IPGlobal.portalRenderLimit < renders) {
            IPGlobal.portalRenderLimit = renders;
        }
        // Forced on every apply, and not restored by restorePortalLayerCap.
        IPGlobal.renderMode = IPGlobal.RenderMode.normal;
    }

    /** Restore the IP caps captured before they were first overridden. */
    private static void restorePortalLayerCap() {
        if (savedMaxPortalLayer < 0) {
            return;
        }
        IPGlobal.maxPortalLayer = savedMaxPortalLayer;
        IPGlobal.portalRenderLimit = savedPortalRenderLimit;
        // Cleared so the next apply captures IP's values afresh.
        savedMaxPortalLayer = -1;
        savedPortalRenderLimit = -1;
    }

    private static void applyHeavyModPortalCompat() {
        if (configPatched) {
            return;
        }
        // Set before the attempt so a failing patch is not retried every tick.
        configPatched = true;
        try {
            // Reached by reflection. Any failure, including a missing class, method or field,
            // aborts the rest of the patch and is logged at debug.
            Class<?> configClass = Class.forName("qouteall.imm_ptl.core.platform_specific.IPConfig");
            Object config = configClass.getMethod("getConfig").invoke(null);
            // Visibility prediction is turned off in every case.
            setConfigBoolean(config, "visibilityPrediction", false);
            // Performance shortcuts are turned off only when dest passes are not limited.
            if (!shouldLimitTardisDestPasses()) {
                setConfigBoolean(config, "reducedPortalRendering", false);
                setConfigBoolean(config, "lagAttackProof", false);
                setConfigBoolean(config, "enableClientPerformanceAdjustment", false);
            }
            setConfigBoolean(config, "compatibilityRenderMode", false);
            configClass.getMethod("onConfigChanged").invoke(config);
            // Applied again after onConfigChanged so the TARDIS caps are the last values written.
            applyPortalLayers();
            TardisMod.LOGGER.info(
                    "Applied Immersive Portals doorway compat for custom render backends (Create/Flywheel, Veil, Refraction, Fusion, etc.)");
        } catch (Throwable t) {
            TardisMod.LOGGER.debug("Could not apply IP heavy-render compat config: {}", t.getMessage());
        }
    }

    private static void setConfigBoolean(Object config, String fieldName, boolean value) throws Exception {
        // Only public fields are found. A missing field throws and ends the patch early.
        config.getClass().getField(fieldName).setBoolean(config, value);
    }
}
