/*
 * Keeps a smoothed storminess value for each portal view, so weather seen through a portal eases
 * toward the value at the portal's camera. sample() records the raw value for the current view
 * key, and tick() advances each entry's smoothing and evicts idle ones. smoothed() interpolates
 * between the last two smoothed values, or falls back to the caller's main-view value when the key
 * has no entry.
 */
package com.garnelia.gallifreyslegacy.compat.portal.simpleclouds;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.util.Mth;

import qouteall.imm_ptl.core.render.context_management.PortalRendering;

public final class PortalStorminess {

    private static final float SMOOTHING_DIVISOR = 25.0F;

    private static final int STALE_TICKS = 60;

    private static final Map<String, Entry> BY_PORTAL = new HashMap<>();

    private static final String NO_PORTAL_KEY = "-";

    /**
     * While a portal renders, the key combines the portal layer and the portal UUID; every other
     * view shares the "-" key.
     */
    private static String currentKey() {
        if (PortalRendering.isRendering()) {
            return PortalRendering.getPortalLayer() + "|"
                    + PortalRendering.getRenderingPortal().getUUID();
        }
        return NO_PORTAL_KEY;
    }

    public static void sample(final float storminessAtPortalCamera) {
        final Entry entry = BY_PORTAL.computeIfAbsent(currentKey(), key -> new Entry());
        entry.sampled = storminessAtPortalCamera;
        entry.idleTicks = 0;
        // The first sample seeds both smoothed values, so smoothing starts at the real value
        // rather than at zero.
        if (!entry.seeded) {
            entry.seeded = true;
            entry.smoothed = storminessAtPortalCamera;
            entry.smoothedOld = storminessAtPortalCamera;
        }
    }

    public static float smoothed(final float partialTick, final float mainViewValue) {
        final Entry entry = BY_PORTAL.get(currentKey());
        if (entry == null || !entry.seeded) {
            return mainViewValue;
        }
        return Mth.lerp(partialTick, entry.smoothedOld, entry.smoothed);
    }

    public static void tick() {
        Iterator<Entry> entries = BY_PORTAL.values().iterator();
        while (entries.hasNext()) {
            Entry entry = entries.next();
            // An entry that has not been sampled for 61 ticks is dropped, because idleTicks is
            // incremented before the > 60 test.
            if (++entry.idleTicks > STALE_TICKS) {
                entries.remove();
                continue;
            }
            entry.smoothedOld = entry.smoothed;
            // Moves one 25th of the remaining gap each tick, so a smoothed value of 0 heading
            // toward 1 becomes 0.04, then 0.0784.
            entry.smoothed += (entry.sampled - entry.smoothed) / SMOOTHING_DIVISOR;
        }
    }

    private PortalStorminess() {
    }

    static final class Entry {
        private float sampled;
        private float smoothed;
        private float smoothedOld;

        private int idleTicks;
        private boolean seeded;
    }
}
