/*
 * Lets registered extensions veto or rescore landing candidates for one TARDIS during a landing
 * search. The caller pushes that TARDIS's data onto a thread-local context, evaluates candidates,
 * then pops it. With no context both acceptCandidate and adjustScore pass their input through
 * unchanged. acceptCandidate folds validator verdicts into the most severe one. adjustScore turns
 * rejections into fixed low scores (0 for hard, 1 for soft) and otherwise chains the score
 * modifiers, rounding the final double.
 */
package com.garnelia.gallifreyslegacy.api.landing;

import com.garnelia.gallifreyslegacy.api.TardisHandle;
import com.garnelia.gallifreyslegacy.api.WorldLocation;
import com.garnelia.gallifreyslegacy.api.spi.TardisExtensions;
import com.garnelia.gallifreyslegacy.data.TardisData;
import com.garnelia.gallifreyslegacy.internal.ApiInternals;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Nullable;

public final class LandingApiHooks {

    /**
     * Mirrors LandingValidator.Verdict; SOFT_REJECT is neither allowed() nor vetoed(), so callers
     * must treat it as a third case.
     */
    public enum Accept { ALLOW, SOFT_REJECT, HARD_REJECT;
        public boolean allowed() { return this == ALLOW; }
        public boolean vetoed() { return this == HARD_REJECT; }
    }

    // TARDIS whose landing candidates are being evaluated on this thread.
    private static final ThreadLocal<TardisData> CONTEXT = new ThreadLocal<>();

    private LandingApiHooks() {}

    /**
     * Only one level is kept: a nested push overwrites the outer TARDIS and a later pop clears the
     * context entirely. Passing null behaves like pop.
     */
    @ApiStatus.Internal
    public static void push(@Nullable TardisData data) {
        if (data == null) CONTEXT.remove(); else CONTEXT.set(data);
    }

    @ApiStatus.Internal
    public static void pop() {
        CONTEXT.remove();
    }

    @Nullable
    @ApiStatus.Internal
    public static TardisData current() {
        return CONTEXT.get();
    }

    /**
     * Builds the candidate the same way adjustScore does, so validators see identical locations
     * from both entry points.
     */
    public static Accept acceptCandidate(ServerLevel level, BlockPos pos, Direction facing, boolean diagonal) {
        TardisData data = CONTEXT.get();
        if (data == null || TardisExtensions.LANDING_VALIDATORS.isEmpty()) return Accept.ALLOW;
        MinecraftServer server = level.getServer();
        TardisHandle handle = ApiInternals.wrap(data);
        WorldLocation candidate = new WorldLocation(level.dimension(), pos, facing.get2DDataValue(), diagonal, 0, 0);
        Accept worst = Accept.ALLOW;
        for (LandingValidator v : TardisExtensions.LANDING_VALIDATORS.extensions()) {
            LandingValidator.Verdict verdict = v.validate(server, handle, candidate);
            // A hard reject returns at once and skips the remaining validators; a soft reject is
            // only remembered, so a later hard reject still wins. Example: SOFT, ALLOW, HARD gives
            // HARD_REJECT, and SOFT, ALLOW gives SOFT_REJECT.
            if (verdict == LandingValidator.Verdict.HARD_REJECT) return Accept.HARD_REJECT;
            if (verdict == LandingValidator.Verdict.SOFT_REJECT) worst = Accept.SOFT_REJECT;
        }
        return worst;
    }

    public static int adjustScore(ServerLevel level, BlockPos pos, Direction facing, boolean diagonal, int base) {
        TardisData data = CONTEXT.get();
        if (data == null) return base;

        // Validation runs before scoring, so modifiers never see a rejected candidate and cannot
        // lift a rejected one above 0 or 1.
        if (!TardisExtensions.LANDING_VALIDATORS.isEmpty()) {
            Accept verdict = acceptCandidate(level, pos, facing, diagonal);
            if (verdict == Accept.HARD_REJECT) return 0;
            if (verdict == Accept.SOFT_REJECT) return 1;
        }

        if (TardisExtensions.LANDING_SCORES.isEmpty()) return base;
        MinecraftServer server = level.getServer();
        TardisHandle handle = ApiInternals.wrap(data);
        WorldLocation candidate = new WorldLocation(level.dimension(), pos, facing.get2DDataValue(), diagonal, 0, 0);
        double score = base;
        for (LandingScoreModifier m : TardisExtensions.LANDING_SCORES.extensions()) {
            score = m.modifyScore(server, handle, candidate, score);
        }
        // Math.round rounds half up, then the result is narrowed to int. Example: 12.5 becomes 13
        // and -2.5 becomes -2.
        return (int) Math.round(score);
    }
}
