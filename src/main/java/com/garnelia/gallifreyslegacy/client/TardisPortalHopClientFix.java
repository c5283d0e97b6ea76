/*
 * Detects when the local player has hopped, meaning a dimension change or a jump of at least 12
 * blocks in one tick with a TARDIS dimension on either side. It then marks render sections around
 * the player dirty on the hop tick and again two ticks later. Each hop also opens a 20-tick window
 * reported by recentlyHopped and requests a scan refresh. clientTick must run once per client
 * tick. onSameDimHop opens only the window, and onImmPtlDimensionChange also starts the remesh
 * sequence, both without any position checks.
 */
package com.garnelia.gallifreyslegacy.client;

import com.garnelia.gallifreyslegacy.integration.ImmersivePortalsIntegration;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Re-dirties the render sections around the player after a portal or dimension hop so the
 * nearby chunks are rebuilt.
 */
public final class TardisPortalHopClientFix {

    private TardisPortalHopClientFix() {}

    /**
     * Ticks after a hop at which a remesh runs; the last entry also marks the end of the sequence.
     */
    private static final int[] REMESH_AT_TICKS = {0, 2};
    /**
     * Stored squared so it can be compared directly with distanceToSqr without a square root.
     */
    private static final double HOP_DIST_SQR = 12 * 12;
    private static final int SECTION_RADIUS = 1;

    /**
     * A value of -1 means no remesh is pending; otherwise it counts ticks since the hop.
     */
    private static int ticksSinceHop = -1;
    /** Ticks during which {@link #recentlyHopped()} reports true. */
    private static int hopSuppressTicks;
    @Nullable private static Vec3 lastPos;
    @Nullable private static ResourceKey<Level> lastDim;

    /**
     * Opens only the suppression window and schedules no remesh.
     */
    public static void onSameDimHop() {
        hopSuppressTicks = 20;
    }

    public static void onImmPtlDimensionChange() {
        ticksSinceHop = 0;
        hopSuppressTicks = 20;
    }

    public static boolean recentlyHopped() {
        return hopSuppressTicks > 0;
    }


    public static void clientTick(Minecraft mc) {
        LocalPlayer player = mc.player;
        ClientLevel level = mc.level;
        if (player == null || level == null) {
            // Forgetting the last position and dimension keeps the first tick after rejoining from
            // being compared with an older world.
            lastPos = null;
            lastDim = null;
            ticksSinceHop = -1;
            return;
        }

        Vec3 pos = player.position();
        ResourceKey<Level> dim = level.dimension();
        boolean hop = false;
        // Any dimension change counts as a hop, whatever the distance.
        if (lastDim != null && !lastDim.equals(dim)) {
            hop = true;
        } else if (lastPos != null && lastPos.distanceToSqr(pos) >= HOP_DIST_SQR) {
            // A large jump only counts as a hop when a TARDIS dimension is involved.
            hop = ImmersivePortalsIntegration.isClientTardisDimension(dim)
                    || (lastDim != null && ImmersivePortalsIntegration.isClientTardisDimension(lastDim));
        }
        lastPos = pos;
        lastDim = dim;

        if (hop) {
            ticksSinceHop = 0;
            hopSuppressTicks = 20;
            TardisClientScan.schedulePortalHopRefresh();
        }
        // The countdown runs on the hop tick itself, so the window set to 20 reads 19 when the
        // tick ends.
        if (hopSuppressTicks > 0) {
            hopSuppressTicks--;
        }

        if (ticksSinceHop < 0) {
            return;
        }

        // With {0, 2}, remeshing happens on the hop tick and two ticks later; once the counter
        // passes 2 it returns to -1.
        for (int at : REMESH_AT_TICKS) {
            if (ticksSinceHop == at) {
                remeshLocal(mc, player.blockPosition());
                break;
            }
        }
        ticksSinceHop++;
        if (ticksSinceHop > REMESH_AT_TICKS[REMESH_AT_TICKS.length - 1]) {
            ticksSinceHop = -1;
        }
    }

    /**
     * Dirties a 3x3x3 cube of sections centred on the player's section, each together with its
     * neighbours; a null renderer or centre makes this a no-op.
     */
    private static void remeshLocal(Minecraft mc, BlockPos center) {
        LevelRenderer renderer = mc.levelRenderer;
        if (renderer == null || center == null) {
            return;
        }
        int sx = SectionPos.blockToSectionCoord(center.getX());
        int sy = SectionPos.blockToSectionCoord(center.getY());
        int sz = SectionPos.blockToSectionCoord(center.getZ());
        for (int dx = -SECTION_RADIUS; dx <= SECTION_RADIUS; dx++) {
            for (int dy = -SECTION_RADIUS; dy <= SECTION_RADIUS; dy++) {
                for (int dz = -SECTION_RADIUS; dz <= SECTION_RADIUS; dz++) {
                    renderer.setSectionDirtyWithNeighbors(sx + dx, sy + dy, sz + dz);
                }
            }
        }
    }
}
