package com.garnelia.gallifreyslegacy.api.tardis.internal;

import com.garnelia.gallifreyslegacy.api.tardis.ActionSource;
import com.garnelia.gallifreyslegacy.api.tardis.After;
import com.garnelia.gallifreyslegacy.api.tardis.Before;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.neoforged.neoforge.common.NeoForge;

import org.jetbrains.annotations.Nullable;

/**
 * Per-thread brackets around a control session. The given {@link ActionSource}
 * becomes the ambient source for every mutation inside the block, and a
 * per-type depth count makes nested re-entry of the same intent post its
 * Before and After events only once, at the outermost level.
 */
public final class SessionGate {
    /**
     * Unset means SYSTEM: see source().
     */
    private static final ThreadLocal<ActionSource> SOURCE = new ThreadLocal<>();
    /**
     * Counts open gates per Before class on this thread.
     */
    private static final ThreadLocal<Map<Class<?>, Integer>> DEPTH =
            ThreadLocal.withInitial(HashMap::new);

    private SessionGate() {
    }

    /** Binds a source without opening a scope. */
    public static void bind(ActionSource source) {
        // Null is ignored, so bind can never clear a binding; only closing a Scope does.
        if (source != null) {
            SOURCE.set(source);
        }
    }

    /**
     * Binds only when nothing is bound yet, so an enclosing source is not
     * overwritten.
     */
    public static void bindIfUnset(ActionSource source) {
        if (SOURCE.get() == null) {
            bind(source);
        }
    }

    /**
     * Opens a scope with the source bound, restoring the enclosing one on
     * close. A null source leaves the enclosing binding alone.
     */
    public static Scope open(ActionSource source) {
        // The previous source is captured even when a null source leaves the binding unchanged, so
        // close always restores the enclosing state.
        ActionSource previous = SOURCE.get();
        if (source != null) {
            SOURCE.set(source);
        }
        return new Scope(previous);
    }

    public static <T> T calling(ActionSource source, Supplier<T> body) {
        // try-with-resources restores the enclosing source even when the body throws.
        try (Scope ignored = open(source)) {
            return body.get();
        }
    }

    public static final class Scope implements AutoCloseable {
        private final @Nullable ActionSource previous;
        private boolean open = true;

        private Scope(@Nullable ActionSource previous) {
            this.previous = previous;
        }

        @Override
        public void close() {
            // close is idempotent; a second call must not undo an outer scope's restore.
            if (!open) {
                return;
            }
            open = false;
            // With nothing enclosing, the entry is removed rather than set to null.
            if (previous == null) {
                SOURCE.remove();
            } else {
                SOURCE.set(previous);
            }
        }
    }

    /** The ambient source, defaulting to SYSTEM for un-attributed mutations. */
    public static ActionSource source() {
        ActionSource source = SOURCE.get();
        return source == null ? ActionSource.system() : source;
    }

    /**
     * Gates one intent through its {@link Before}. Nested re-entry of the same
     * intent passes through the already-posted Before, so a listener never sees
     * one call as several. Returns true when the Before is vetoed — the caller
     * then reports the veto and must NOT call {@link #finish}.
     */
    public static boolean cancelled(Before before) {
        Class<?> type = before.getClass();
        int depth = DEPTH.get().getOrDefault(type, 0);
        // Depth is raised before posting, so a listener that re-enters the same intent passes
        // straight through.
        DEPTH.get().put(type, depth + 1);
        // Nested calls never post and can never be vetoed.
        if (depth > 0) {
            return false;
        }
        NeoForge.EVENT_BUS.post(before);
        if (before.isCanceled()) {
            // A veto restores the depth itself, so the caller must neither finish nor drop.
            DEPTH.get().put(type, depth);
            return true;
        }
        return false;
    }

    public static void drop(Class<? extends Before> beforeType) {
        int depth = DEPTH.get().getOrDefault(beforeType, 0);
        // At depth 1 or below the key is removed, leaving no stale count behind.
        if (depth <= 1) {
            DEPTH.get().remove(beforeType);
        } else {
            DEPTH.get().put(beforeType, depth - 1);
        }
    }

    /** Posts the outermost {@link After} when a state change lands. */
    public static void finish(After after, Class<? extends Before> beforeType) {
        int depth = DEPTH.get().getOrDefault(beforeType, 0);
        // Finishing a gate that is not open does nothing, e.g. after a veto.
        if (depth <= 0) {
            return;
        }
        // Only the outermost level posts. Outer depth 1, inner cancelled raises it to 2, inner
        // finish lowers it to 1 silently, and the outer finish posts the After.
        if (depth == 1) {
            NeoForge.EVENT_BUS.post(after);
            DEPTH.get().remove(beforeType);
        } else {
            DEPTH.get().put(beforeType, depth - 1);
        }
    }
}
