package com.garnelia.gallifreyslegacy.compat.portal.core.render;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.function.DoubleSupplier;

import net.minecraft.util.Mth;

import qouteall.imm_ptl.core.render.context_management.PortalRendering;
import qouteall.imm_ptl.core.render.context_management.WorldRenderInfo;

/**
 * Eases one float separately for every view being drawn, so a portal view and the main view never
 * share a smoothed value.
 */
public final class PerPortalValue {

    /**
     * The key used while no portal is being rendered.
     */
    public static final String NO_PORTAL_KEY = "-";

    /**
     * How many ticks a view may go unsampled before its entry is dropped.
     */
    private static final int STALE_TICKS = 60;
    private final float easing;
    private final Map<String, Entry> byView = new HashMap<String, Entry>();

    /**
     * @param easing per tick blend factor: lower glides slower
     */
    public PerPortalValue(float easing) {
        this.easing = easing;
    }

    /**
     * The key of the view the current frame is drawing: portal layer and portal id, or
     * {@link #NO_PORTAL_KEY} outside any portal.
     */
    public static String currentKey() {
        if (PortalRendering.isRendering()) {
            // The layer is part of the key, so the same portal seen at different nesting depths
            // keeps separate entries.
            return PortalRendering.getPortalLayer() + "|" + PortalRendering.getRenderingPortal().getUUID();
        }
        return NO_PORTAL_KEY;
    }

    /**
     * Records the value for the current view and keeps its entry alive. The first sample of a
     * view seeds the smoothed value directly.
     */
    public void sample(float value) {
        // Only sample creates entries. get and forPortal never add one.
        Entry entry = byView.computeIfAbsent(currentKey(), key -> new Entry());
        entry.sampled = value;
        entry.idleTicks = 0;
        // This is refreshed on every sample and is null for the main view, so forPortal never
        // matches the main-view entry.
        entry.portalId = PortalRendering.isRendering() ? PortalRendering.getRenderingPortal().getUUID() : null;
        // Seeding both fields with the first value stops a new view from easing up from 0.
        if (!entry.seeded) {
            entry.seeded = true;
            entry.smoothed = value;
            entry.smoothedPrev = value;
        }
    }

    /**
     * Convenience overload taking a supplier.
     *
     * @see #sample(float)
     */
    public void sample(DoubleSupplier value) {
        sample((float) value.getAsDouble());
    }

    /**
     * The value to draw this frame with, or {@code fallback} while nothing has sampled under
     * the current key.
     */
    public float get(float partialTick, float fallback) {
        Entry entry = byView.get(currentKey());
        if (entry == null || !entry.seeded) {
            return fallback;
        }
        // partialTick in 0..1 blends last tick's smoothed value into this tick's.
        return Mth.lerp(partialTick, entry.smoothedPrev, entry.smoothed);
    }

    /**
     * The value a specific portal draws with this frame. Entries of several views of the same
     * portal merge through max. {@code fallback} once no view has sampled this portal.
     *
     * @see #sample(float)
     */
    public float forPortal(UUID portalId, float partialTick, float fallback) {
        // NaN means nothing has matched yet, so any real value, even a negative one, replaces the
        // fallback.
        float deepest = Float.NaN;
        for (Entry entry : byView.values()) {
            if (entry.seeded && portalId.equals(entry.portalId)) {
                float value = Mth.lerp(partialTick, entry.smoothedPrev, entry.smoothed);
                deepest = Float.isNaN(deepest) ? value : Math.max(deepest, value);
            }
        }
        return Float.isNaN(deepest) ? fallback : deepest;
    }

    /**
     * Advances the blend toward the last sample of every view and drops stale views.
     */
    public void tick() {
        // Removing through the iterator avoids a ConcurrentModificationException while the map is
        // walked.
        Iterator<Entry> entries = byView.values().iterator();
        while (entries.hasNext()) {
            Entry entry = entries.next();
            // Sampling resets the counter, so only a view undrawn for 61 ticks in a row is
            // dropped. That is just over 3 seconds at 20 ticks per second.
            if (++entry.idleTicks > STALE_TICKS) {
                entries.remove();
                continue;
            }
            // Shifting before the lerp keeps get interpolating across exactly one tick step.
            entry.smoothedPrev = entry.smoothed;
            // With easing 0.25, smoothed 0 and sampled 1, successive ticks give 0.25, 0.4375 and
            // 0.578.
            entry.smoothed = Mth.lerp(easing, entry.smoothed, entry.sampled);
        }
    }

    /**
     * Forget every view.
     */
    public void reset() {
        byView.clear();
    }

    /**
     * Whether the frame being drawn is a portal view.
     */
    public static boolean inSecondaryPass() {
        return WorldRenderInfo.isRendering();
    }

    static final class Entry {
        private float sampled;
        private float smoothed;
        private float smoothedPrev;
        private int idleTicks;
        private boolean seeded;
        private UUID portalId;
    }
}
