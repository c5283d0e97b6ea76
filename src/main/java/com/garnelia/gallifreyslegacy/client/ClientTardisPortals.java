package com.garnelia.gallifreyslegacy.client;

import java.util.ArrayList;
import java.util.function.Consumer;

import net.minecraft.world.level.Level;

import qouteall.imm_ptl.core.portal.Portal;

/**
 * Client-side registry of the Gallifrey's Legacy portals that exist in the client levels.
 *
 * <p>Portals are added and removed as they are observed, so lookups only walk the tracked list
 * instead of every entity in the level. Entries that died without being forgotten are pruned
 * lazily in {@link #forEach}.
 */
public final class ClientTardisPortals {

    /** Shared prefix of every portal tag this mod writes. */
    public static final String TAG_PREFIX = "gallifreys_legacy:";

    /**
     * Tracked portals, compared by identity; a list rather than a set, so note() scans it by hand
     * to avoid duplicates.
     */
    private static final ArrayList<Portal> LIVE = new ArrayList<>();

    private ClientTardisPortals() {}

    /** Track a client-side portal entity. Portals without this mod's tag are forgotten instead;
     * an already-tracked portal is left as it is. */
    public static void note(Portal portal) {
        // Only portals in a client level are tracked; server-side instances are ignored.
        if (portal == null || portal.level() == null || !portal.level().isClientSide()) return;
        String tag = portal.portalTag;
        if (tag == null || !tag.startsWith(TAG_PREFIX)) {
            forget(portal); // one that lost its tag is no longer a Tardis portal either
            return;
        }
        for (int i = 0; i < LIVE.size(); i++) {
            if (LIVE.get(i) == portal) return;
        }
        LIVE.add(portal);
    }

    /** Stop tracking a portal entity. */
    public static void forget(Portal portal) {
        // Walks backwards so removing by index never skips the following entry; every copy of the
        // portal is removed.
        for (int i = LIVE.size() - 1; i >= 0; i--) {
            if (LIVE.get(i) == portal) LIVE.remove(i);
        }
    }

    /** Drop every tracked portal. */
    public static void clear() {
        LIVE.clear();
    }

    /** Visit every live Tardis portal in {@code level}, pruning dead entries first. */
    public static void forEach(Level level, Consumer<Portal> action) {
        prune();
        for (int i = 0; i < LIVE.size(); i++) {
            Portal portal = LIVE.get(i);
            if (portal.isAlive() && portal.level() == level) action.accept(portal);
        }
    }

    /**
     * Drops entries that are dead, removed or without a level; walks backwards for the same reason
     * as forget().
     */
    private static void prune() {
        for (int i = LIVE.size() - 1; i >= 0; i--) {
            Portal portal = LIVE.get(i);
            if (!portal.isAlive() || portal.isRemoved() || portal.level() == null) LIVE.remove(i);
        }
    }
}
