/*
 * Keeps a static registry of active replay sessions keyed by Tardis id. There is at most one
 * session per Tardis, and put replaces any earlier one. Sessions can be looked up by Tardis id or
 * by participant, and all returns an immutable copy.
 */
package com.garnelia.gallifreyslegacy.chronology;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

public final class ChronologySessionManager {
    private static final Map<UUID, ChronologySession> SESSIONS = new HashMap<>();

    private ChronologySessionManager() {
    }

    public static Optional<ChronologySession> get(UUID tardisId) {
        return Optional.ofNullable(SESSIONS.get(tardisId));
    }

    /**
     * If a player is in several sessions, the one found depends on HashMap iteration order.
     */
    public static Optional<ChronologySession> byParticipant(UUID playerId) {
        return SESSIONS.values().stream()
                .filter(s -> s.isParticipant(playerId))
                .findFirst();
    }

    public static void put(ChronologySession session) {
        SESSIONS.put(session.tardisId(), session);
    }

    public static void remove(UUID tardisId) {
        SESSIONS.remove(tardisId);
    }

    /**
     * Unlike remove, returns the removed session, or null if none was stored.
     */
    @Nullable
    public static ChronologySession removeIfPresent(UUID tardisId) {
        return SESSIONS.remove(tardisId);
    }

    public static void clear() {
        SESSIONS.clear();
    }

    public static List<ChronologySession> all() {
        return List.copyOf(SESSIONS.values());
    }
}
