/*
 * Keeps a separate debris list for each render view, keyed by PerPortalValue.currentKey(), and
 * throws away lists no view has asked for recently. current() fetches or creates the list for the
 * active key and stamps it with the frame counter, while beginMainPassFrame() advances that
 * counter and sweeps out stale lists.
 */
package com.garnelia.gallifreyslegacy.compat.portal.ironsspellbooks;

import com.garnelia.gallifreyslegacy.compat.portal.core.render.PerPortalValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class PortalDebrisQueue {

    private static final int STALE_FRAMES = 200;

    private static final int SWEEP_INTERVAL = 64;

    private static final Map<String, Bucket> BY_VIEW = new HashMap<>();

    private static int frame;

    public static List<Object> current() {
        Bucket bucket = BY_VIEW.computeIfAbsent(PerPortalValue.currentKey(), key -> new Bucket());
        bucket.lastFrame = frame;
        return bucket.entries;
    }

    public static void beginMainPassFrame() {
        final int now = ++frame;
        if (now % SWEEP_INTERVAL != 0) {
            return;
        }
        // The sweep runs only on every 64th frame: at frame 256 a bucket last used at frame 55 is
        // removed (201 > 200), while one last used at frame 56 is kept.
        BY_VIEW.values().removeIf(bucket -> now - bucket.lastFrame > STALE_FRAMES);
    }

    private PortalDebrisQueue() {
    }

    static final class Bucket {

        private final List<Object> entries = new ArrayList<>();

        private int lastFrame;
    }
}
