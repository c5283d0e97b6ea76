package com.garnelia.gallifreyslegacy.compat.portal.sodium;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

import qouteall.imm_ptl.core.portal.Portal;
import qouteall.imm_ptl.core.portal.global_portals.GlobalPortalStorage;

/**
 * Automated checks for the Sodium 0.8 portal-terrain path, armed by the
 * {@code MICIMMPTL_PORTAL_RENDER_SELF_TEST=1} environment variable.
 *
 * <p>After world load it runs the far-side mirror check once per world, and turns the camera to
 * face the nearest portal a few times so the portal-terrain path is exercised.</p>
 */
public final class PortalTerrainRenderSelfTest {

    private PortalTerrainRenderSelfTest() {
    }

    /**
     * Client ticks since a level and player were last both present; reset whenever either is
     * missing.
     */
    private static int ticks;
    private static boolean mirrorTested;

    /** A no-op unless {@code MICIMMPTL_PORTAL_RENDER_SELF_TEST=1}. */
    public static void registerIfRequested() {
        if (!"1".equals(System.getenv("MICIMMPTL_PORTAL_RENDER_SELF_TEST"))) {
            return;
        }
        ImmersivePortalsSodiumPatch.LOGGER.info(ImmersivePortalsSodiumPatch.LOG_PREFIX + "portal-terrain render self-test ARMED (env "
                + "MICIMMPTL_PORTAL_RENDER_SELF_TEST): the camera will face the nearest portal a few "
                + "times after world load so the terrain path is exercised automatically.");
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) -> tick());
    }

    private static void tick() {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        LocalPlayer player = minecraft.player;
        if (level == null || player == null) {
            ticks = 0; // re-arm for the next world
            mirrorTested = false;
            return;
        }
        ticks++;

        // Mirror check: once the world has settled, retry every second until it reports
        // "exercised". Runs at most once per world.
        if (!mirrorTested && ticks >= 100 && ticks % 20 == 0) {
            String mirrorStatus = PortalTerrainState.selfTestExerciseMirrorOnce();
            if ("exercised".equals(mirrorStatus)) {
                mirrorTested = true;
            } else if (ticks == 300) {
                ImmersivePortalsSodiumPatch.LOGGER.info(ImmersivePortalsSodiumPatch.LOG_PREFIX + "render self-test: far-side-edit proof still waiting ({}) - face a portal so its terrain meshes, then it will fire.",
                        mirrorStatus);
            }
        }

        // Facing attempts run only at ticks 80, 120, …, 400, which makes nine tries.
        if (ticks < 80 || ticks > 400 || ticks % 40 != 0) {
            return; // let the world settle; then retry slowly for a few tries
        }
        Portal nearest = null;
        // Squared distances are compared. Best therefore holds a squared distance, and its root is
        // taken only for the log.
        double best = Double.MAX_VALUE;
        Vec3 eyeNow = player.getEyePosition();
        for (Portal portal : GlobalPortalStorage.getGlobalPortals(level)) {
            double d = portal.getOriginPos().distanceToSqr(eyeNow);
            if (d < best) {
                best = d;
                nearest = portal;
            }
        }
        // In-world portals are entities, not GlobalPortalStorage entries — check those too.
        for (Entity entity : level.entitiesForRendering()) {
            if (entity instanceof Portal localPortal) {
                double d = localPortal.getOriginPos().distanceToSqr(eyeNow);
                if (d < best) {
                    best = d;
                    nearest = localPortal;
                }
            }
        }
        if (nearest == null) {
            // Logged on the first attempt only, so a world without portals doesn't repeat the
            // notice.
            if (ticks == 80) {
                ImmersivePortalsSodiumPatch.LOGGER.info(ImmersivePortalsSodiumPatch.LOG_PREFIX + "render self-test: no portals (global or entity) found in this world to face.");
            }
            return;
        }
        Vec3 eye = player.getEyePosition();
        Vec3 to = nearest.getOriginPos().subtract(eye);
        double horizontal = Math.sqrt(to.x * to.x + to.z * to.z);
        // Yaw 0 faces +Z and grows toward -X, hence atan2(-x, z). Pitch is positive when looking
        // down, hence the negated angle. A portal due +X gives yaw -90 and pitch 0.
        float yaw = (float) Math.toDegrees(Math.atan2(-to.x, to.z));
        float pitch = (float) -Math.toDegrees(Math.atan2(to.y, horizontal));
        player.setYRot(yaw);
        player.setXRot(pitch);
        player.yRotO = yaw; // set the previous rotation too so the turn isn't interpolated
        player.xRotO = pitch;
        ImmersivePortalsSodiumPatch.LOGGER.info(ImmersivePortalsSodiumPatch.LOG_PREFIX + "render self-test: facing nearest portal at {} ({} blocks away) - watch for 'portal terrain drive OK'.",
                nearest.getOriginPos(), String.format(Locale.ROOT, "%.0f", Math.sqrt(best)));
    }
}
