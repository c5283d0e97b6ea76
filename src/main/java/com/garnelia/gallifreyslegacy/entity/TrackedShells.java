package com.garnelia.gallifreyslegacy.entity;

import java.util.ArrayList;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * A de-duplicated list of the falling exterior shells known on this client. Dead, removed or
 * level-less shells are pruned before each query.
 */
public final class TrackedShells {

    /**
     * Client-only registry shared by every level; entries are compared by identity.
     */
    private final static ArrayList<TardisFallingExteriorEntity> LIVE = new ArrayList<>();

    private TrackedShells() {}

    public static void track(TardisFallingExteriorEntity shell) {
        // Server-side shells and shells without a level are ignored.
        if (shell == null || shell.level() == null || !shell.level().isClientSide()) return;
        // An identity check, so one entity is never listed twice.
        for (int i = 0; i < LIVE.size(); i++) if (LIVE.get(i) == shell) return;
        LIVE.add(shell);
    }

    public static void untrack(TardisFallingExteriorEntity shell) {
        // Walks backwards so removing an entry does not skip the next.
        for (int i = LIVE.size() - 1; i >= 0; i--) if (LIVE.get(i) == shell) LIVE.remove(i);
    }

    /** Forgets every tracked shell. */
    public static void clear() { LIVE.clear(); }

    /** Whether any live shell is tracked. */
    public static boolean any() {
        prune();
        return !LIVE.isEmpty();
    }

    /** Visit every live shell in the given level. */
    public static void forEach(Level level, Consumer<TardisFallingExteriorEntity> visit) {
        prune();
        for (int i = 0; i < LIVE.size(); i++) {
            TardisFallingExteriorEntity shell = LIVE.get(i);
            // Checked again here, since prune does not filter by level.
            if (shell.isAlive() && shell.level() == level) visit.accept(shell);
        }
    }

    /** Whether a live shell of the given TARDIS is tracked in the given level. */
    public static boolean owns(Level level, @Nullable UUID tardis) {
        if (tardis == null || level == null) return false;
        prune();
        for (int i = 0; i < LIVE.size(); i++) {
            TardisFallingExteriorEntity shell = LIVE.get(i);
            if (shell.isAlive() && shell.level() == level && tardis.equals(shell.tardisId())) return true;
        }
        return false;
    }

    /** Drops shells that are dead, removed or have no level. */
    private static void prune() {
        // Walks backwards so removals do not shift unvisited entries.
        for (int i = LIVE.size() - 1; i >= 0; i--) {
            TardisFallingExteriorEntity shell = LIVE.get(i);
            if (shell.isAlive() && !shell.isRemoved() && shell.level() != null) continue;
            LIVE.remove(i);
        }
    }
}
