/*
 * Provides the static entry points that change or query the Artron pools of a TardisData. A draw
 * takes from main, then buffer, then emergency, and reaches emergency only when
 * ArtronCapacityTiers allows it for the subsystem. Every pool change goes through applyPoolDelta,
 * which, when a server is present, posts a cancelable Pre event whose listeners may replace the
 * delta, then a Post event with the real before and after levels. Registered draw or source
 * policies adjust the amount before any pool is touched. The PowerState is computed before the
 * change and again after it, so each call fires at most one state-change event. With a null
 * server, no policies, events or state-change events run.
 */
package com.garnelia.gallifreyslegacy.power;

import com.garnelia.gallifreyslegacy.api.ApiResult;
import com.garnelia.gallifreyslegacy.api.TardisHandle;
import com.garnelia.gallifreyslegacy.api.event.TardisArtronChangeEvent;
import com.garnelia.gallifreyslegacy.api.event.TardisPowerStateChangeEvent;
import com.garnelia.gallifreyslegacy.api.power.ArtronPool;
import com.garnelia.gallifreyslegacy.api.power.ArtronSubsystem;
import com.garnelia.gallifreyslegacy.api.power.PowerState;
import com.garnelia.gallifreyslegacy.api.spi.ArtronDrawPolicy;
import com.garnelia.gallifreyslegacy.api.spi.ArtronSourcePolicy;
import com.garnelia.gallifreyslegacy.api.spi.TardisExtensions;
import com.garnelia.gallifreyslegacy.data.TardisData;
import com.garnelia.gallifreyslegacy.internal.ApiInternals;

import net.minecraft.server.MinecraftServer;
import net.neoforged.neoforge.common.NeoForge;

import org.jetbrains.annotations.Nullable;

/**
 * Central Artron mutation and query API for Gallifrey's Legacy.
 */
public final class PowerBus {

    private PowerBus() {
    }

    public static double availableFlyable(TardisData data) {
        return data.artron().flyable();
    }

    public static double emergencyRemaining(TardisData data) {
        return data.artron().emergency();
    }

    public static boolean canAffordFlyable(TardisData data, double amount) {
        // The 1e-9 slack absorbs floating-point rounding; a request of zero or less is always
        // affordable.
        return amount <= 0.0D || data.artron().flyable() + 1.0E-9D >= amount;
    }

    /**
     * Returns the amount actually removed, which may be less than requested when the pools are
     * short or listeners shrink the delta.
     */
    public static double draw(@Nullable MinecraftServer server, TardisData data, ArtronSubsystem subsystem, double amount) {
        if (amount <= 0.0D) {
            return 0.0D;
        }
        // Policies are chained, each receiving the previous one's output; any negative result
        // aborts the draw with 0 taken.
        if (server != null && !TardisExtensions.ARTRON_DRAWS.isEmpty()) {
            TardisHandle handle = ApiInternals.wrap(data);
            for (ArtronDrawPolicy policy : TardisExtensions.ARTRON_DRAWS.extensions()) {
                amount = policy.modifyDraw(server, handle, subsystem, amount);
                if (amount < 0.0D) {
                    return 0.0D;
                }
            }
        }

        // State is captured before any pool changes, so one state event covers the whole draw.
        PowerState before = PowerStateMachine.compute(data);
        double remaining = amount;
        double taken = 0.0D;

        double mainBefore = data.artron().main();
        double mainTake = Math.min(remaining, mainBefore);
        if (mainTake > 0.0D && applyPoolDelta(server, data, ArtronPool.MAIN, subsystem, -mainTake)) {
            // The real drop is measured rather than trusting mainTake, because Pre listeners may
            // change the delta. For a request of 50 with main 30, 30 comes from main and 20 is
            // left for the buffer.
            double mainGot = Math.max(0.0D, mainBefore - data.artron().main());
            taken += mainGot;
            remaining -= mainGot;
        }
        if (remaining > 1.0E-9D) {
            double bufBefore = data.artron().buffer();
            double bufTake = Math.min(remaining, bufBefore);
            if (bufTake > 0.0D && applyPoolDelta(server, data, ArtronPool.BUFFER, subsystem, -bufTake)) {
                double bufGot = Math.max(0.0D, bufBefore - data.artron().buffer());
                taken += bufGot;
                remaining -= bufGot;
            }
        }
        // Emergency is only tapped for subsystems that ArtronCapacityTiers.emergencyAllowed
        // admits.
        if (remaining > 1.0E-9D && ArtronCapacityTiers.emergencyAllowed(data, subsystem)) {
            double emBefore = data.artron().emergency();
            double emTake = Math.min(remaining, emBefore);
            if (emTake > 0.0D && applyPoolDelta(server, data, ArtronPool.EMERGENCY, subsystem, -emTake)) {
                taken += Math.max(0.0D, emBefore - data.artron().emergency());
            }
        }

        maybeFireStateChange(server, data, before);
        return taken;
    }

    /**
     * If the precheck against flyable energy (plus emergency where allowed) fails, nothing is
     * drawn. After the precheck, policies or listeners can still cut the draw short; the result is
     * then false, but the partial draw stays in place.
     */
    public static boolean tryDraw(@Nullable MinecraftServer server, TardisData data, ArtronSubsystem subsystem, double amount) {
        if (amount <= 0.0D) {
            return true;
        }
        double available = data.artron().flyable();
        if (ArtronCapacityTiers.emergencyAllowed(data, subsystem)) {
            available += data.artron().emergency();
        }
        if (available + 1.0E-9D < amount) {
            return false;
        }
        double taken = draw(server, data, subsystem, amount);
        return taken + 1.0E-6D >= amount;
    }

    /**
     * A positive amount goes into the named pool. A negative amount becomes an AUX draw across
     * main, buffer and emergency, and the pool argument is not used in that case.
     */
    public static ApiResult<Void> addToPool(@Nullable MinecraftServer server, TardisData data, ArtronPool pool, double amount) {
        if (amount == 0.0D) {
            return ApiResult.ok();
        }
        if (amount < 0.0D) {
            return tryDraw(server, data, ArtronSubsystem.AUX, -amount) ? ApiResult.ok() : ApiResult.failed("insufficient_artron");
        }
        // Source policies are chained like draw policies; a negative result cancels the call with
        // "source_veto".
        if (server != null && !TardisExtensions.ARTRON_SOURCES.isEmpty()) {
            TardisHandle handle = ApiInternals.wrap(data);
            for (ArtronSourcePolicy policy : TardisExtensions.ARTRON_SOURCES.extensions()) {
                amount = policy.modifyGain(server, handle, pool, amount);
                if (amount < 0.0D) {
                    return ApiResult.cancelled("source_veto");
                }
            }
        }
        PowerState before = PowerStateMachine.compute(data);
        if (!applyPoolDelta(server, data, pool, null, amount)) {
            return ApiResult.cancelled();
        }
        maybeFireStateChange(server, data, before);
        return ApiResult.ok();
    }

    /**
     * E.g. emergency 15 set to 3 takes 12 from emergency itself; a raise goes through addToPool.
     */
    public static ApiResult<Void> setPool(@Nullable MinecraftServer server, TardisData data, ArtronPool pool, double amount) {
        // A raise becomes a gain through addToPool, so source policies apply. A lowering changes
        // only the named pool and bypasses the draw policies and AUX routing.
        double current = poolLevel(data, pool);
        double delta = amount - current;
        if (delta >= 0.0D) {
            return addToPool(server, data, pool, delta);
        }
        PowerState before = PowerStateMachine.compute(data);
        if (!applyPoolDelta(server, data, pool, null, delta)) {
            return ApiResult.cancelled();
        }
        maybeFireStateChange(server, data, before);
        return ApiResult.ok();
    }

    /**
     * Adds only to main and skips the Pre event, so listeners cannot cancel or alter it. A Post
     * event fires only when main actually changed (so none fires when main is already at its
     * ceiling), and no state-change event is posted.
     */
    public static void addPassive(@Nullable MinecraftServer server, TardisData data, double amount) {
        if (amount <= 0.0D) {
            return;
        }
        if (server != null && !TardisExtensions.ARTRON_SOURCES.isEmpty()) {
            TardisHandle handle = ApiInternals.wrap(data);
            for (ArtronSourcePolicy policy : TardisExtensions.ARTRON_SOURCES.extensions()) {
                amount = policy.modifyGain(server, handle, ArtronPool.MAIN, amount);
                if (amount < 0.0D) {
                    return;
                }
            }
        }
        double before = data.artron().main();
        data.artron().addMain(amount);
        double after = data.artron().main();
        if (server != null && Math.abs(after - before) > 1.0E-9D) {
            NeoForge.EVENT_BUS.post(new TardisArtronChangeEvent.Post(server, ApiInternals.wrap(data), ArtronPool.MAIN, null, before, after));
        }
    }

    /**
     * Returns false if a Pre listener cancels, or if a removal is asked of a pool that is at zero.
     * A delta of zero after the listeners returns true without posting Post.
     */
    private static boolean applyPoolDelta(@Nullable MinecraftServer server, TardisData data, ArtronPool pool,
            @Nullable ArtronSubsystem subsystem, double delta) {
        double before = poolLevel(data, pool);
        if (server != null) {
            TardisArtronChangeEvent.Pre pre = new TardisArtronChangeEvent.Pre(server, ApiInternals.wrap(data), pool, subsystem, before, delta);
            NeoForge.EVENT_BUS.post(pre);
            if (pre.isCanceled()) {
                return false;
            }
            delta = pre.getDelta();
        }
        if (delta == 0.0D) {
            return true;
        }
        // An over-draw is capped to what the pool holds, e.g. pool 10 with a delta of -15 becomes
        // -10.
        if (delta < 0.0D && before + delta < -1.0E-9D) {
            delta = -before;
            if (delta >= 0.0D) {
                return false;
            }
        }

        // The add and take methods clamp again, so Post reports the level that was actually
        // reached.
        switch (pool) {
            case MAIN -> {
                if (delta >= 0.0D) {
                    data.artron().addMain(delta);
                } else {
                    data.artron().takeMain(-delta);
                }
            }
            case BUFFER -> {
                if (delta >= 0.0D) {
                    data.artron().addBuffer(delta);
                } else {
                    data.artron().takeBuffer(-delta);
                }
            }
            case EMERGENCY -> {
                if (delta >= 0.0D) {
                    data.artron().addEmergency(delta);
                } else {
                    data.artron().takeEmergency(-delta);
                }
            }
        }

        double after = poolLevel(data, pool);
        if (server != null) {
            NeoForge.EVENT_BUS.post(new TardisArtronChangeEvent.Post(server, ApiInternals.wrap(data), pool, subsystem, before, after));
        }
        return true;
    }

    private static double poolLevel(TardisData data, ArtronPool pool) {
        return switch (pool) {
            case MAIN -> data.artron().main();
            case BUFFER -> data.artron().buffer();
            case EMERGENCY -> data.artron().emergency();
        };
    }

    /**
     * PowerState values are compared by identity, so an event is posted only when the state has
     * changed.
     */
    private static void maybeFireStateChange(@Nullable MinecraftServer server, TardisData data, PowerState before) {
        if (server == null) {
            return;
        }
        PowerState after = PowerStateMachine.compute(data);
        if (before != after) {
            NeoForge.EVENT_BUS.post(new TardisPowerStateChangeEvent(server, ApiInternals.wrap(data), before, after));
        }
    }
}
