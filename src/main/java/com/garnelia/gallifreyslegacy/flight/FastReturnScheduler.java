package com.garnelia.gallifreyslegacy.flight;

import com.garnelia.gallifreyslegacy.config.TardisConfig;
import com.garnelia.gallifreyslegacy.data.TardisData;
import com.garnelia.gallifreyslegacy.data.TardisSavedData;
import com.garnelia.gallifreyslegacy.power.ArtronCapacityTiers;
import com.garnelia.gallifreyslegacy.power.ArtronEnergyManager;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Schedules a delayed flight back to the TARDIS's previous location. After the configured
 * {@code fast_return_engage_ticks} the previous location becomes the pilot destination, vortex
 * flight is switched off for the trip, and a normal flight begins.
 */
public final class FastReturnScheduler {

    /**
     * One queued engage. The server is kept so the tick loop can look up the TARDIS, and the
     * player id is kept so the result can be reported if that player is still online.
     */
    private record Pending(MinecraftServer server, UUID tardisId, long fireAtTick, UUID playerId) { }

    /** Pending engages keyed by TARDIS id (only one per ship). */
    private static final Map<UUID, Pending> PENDING = new ConcurrentHashMap<>();

    /** Cooldown expiry (game time) keyed by TARDIS id; absent when ready. */
    private static final Map<UUID, Long> COOLDOWN_UNTIL = new ConcurrentHashMap<>();

    private FastReturnScheduler() {}

    /** Clears the cooldown and any pending engage. */
    public static void clearCooldown(UUID tardisId) {
        COOLDOWN_UNTIL.remove(tardisId);
        PENDING.remove(tardisId);
    }

    public static void clearAll() {
        PENDING.clear();
        COOLDOWN_UNTIL.clear();
    }

    /**
     * A configured cooldown of zero or less turns the check off, even if an expiry is still
     * stored.
     */
    public static boolean isOnCooldown(MinecraftServer server, UUID tardisId) {
        int seconds = TardisConfig.FAST_RETURN_COOLDOWN_SECONDS.get();
        if (seconds <= 0) return false;
        Long until = COOLDOWN_UNTIL.get(tardisId);
        return until != null && until > server.overworld().getGameTime();
    }

    /**
     * Returns 0 when no expiry is stored. After the expiry passes, the difference is clamped to 0
     * instead of going negative.
     */
    public static int cooldownTicksRemaining(MinecraftServer server, UUID tardisId) {
        Long until = COOLDOWN_UNTIL.get(tardisId);
        if (until == null) return 0;
        return (int) Math.max(0L, until - server.overworld().getGameTime());
    }

    public static boolean isPending(UUID tardisId) {
        return PENDING.containsKey(tardisId);
    }

    /** Schedule an engage after the config delay. */
    public static boolean schedule(MinecraftServer server, TardisData data, ServerPlayer player) {
        // Only one engage may wait per TARDIS. A second request is refused and does not replace
        // the first.
        if (PENDING.containsKey(data.id())) return false;
        if (isOnCooldown(server, data.id())) return false;
        int delay = TardisConfig.FAST_RETURN_ENGAGE_TICKS.get();
        // Example: at game time 1000 with a 60-tick delay, the engage fires on the first tick at
        // or after 1060.
        long fireAt = server.overworld().getGameTime() + delay;
        PENDING.put(data.id(), new Pending(server, data.id(), fireAt, player.getUUID()));
        return true;
    }

    public static void cancel(UUID tardisId) {
        PENDING.remove(tardisId);
    }

    public static void tick(MinecraftServer server) {
        long now = server.overworld().getGameTime();
        // Expired cooldowns are pruned every tick, so the map holds only active ones.
        COOLDOWN_UNTIL.entrySet().removeIf(e -> e.getValue() <= now);

        if (PENDING.isEmpty()) return;
        // Due entries are removed as they fire, whether or not the engage succeeds. Entries not
        // yet due stay queued.
        PENDING.entrySet().removeIf(entry -> {
            Pending p = entry.getValue();
            if (now < p.fireAtTick()) return false;
            engage(p);
            return true;
        });
    }

    private static void engage(Pending pending) {
        TardisSavedData saved = TardisSavedData.get(pending.server().overworld());
        TardisData data = saved.get(pending.tardisId()).orElse(null);
        // The engage is dropped with no message and no cooldown if the TARDIS is gone, already
        // flying or has no previous location.
        if (data == null || data.isFlying()) return;
        if (!data.hasPreviousLocation()) return;

        // Use the previous location as the live pilot destination, disable vortex, then fly.
        data.setPilotDestination(
                data.previousDimension(), data.previousPos(), data.previousFacing(),
                data.previousDiagonal(), data.previousPerpStep(), data.previousDepthStep());
        // Remember whether vortex flight was on, so a failed takeoff can put it back.
        boolean restoreVortex = data.vortexFlightEnabled();
        if (restoreVortex) {
            data.setVortexFlightEnabled(false);
            // Re-enable vortex flight once this journey ends.
            data.setRestoreVortexAfterFlight(true);
        }
        // Marked dirty before takeoff, so the new pilot destination and vortex flags are saved
        // whatever beginFlight returns.
        saved.setDirty();

        TardisFlightManager.ToggleResult result = TardisFlightManager.beginFlight(pending.server(), data);
        if (result.outcome() != TardisFlightManager.Outcome.TAKEOFF_STARTED && restoreVortex) {
            // Takeoff failed: put vortex flight back as it was.
            data.setVortexFlightEnabled(true);
            data.setRestoreVortexAfterFlight(false);
            saved.setDirty();
        }

        if (result.outcome() == TardisFlightManager.Outcome.TAKEOFF_STARTED) {
            armCooldown(pending.server(), data.id());
        }

        ServerPlayer player = pending.server().getPlayerList().getPlayer(pending.playerId());
        // The flight changes above and the cooldown stand even when the player is offline.
        if (player == null) return;
        switch (result.outcome()) {
            case TAKEOFF_STARTED -> { }
            case INSUFFICIENT_ARTRON -> {
                // A cost above what the pool can hold can never be paid, so report that
                // instead of the plain shortfall.
                double cost = ArtronEnergyManager.modifiedFlightBudget(pending.server(), data);
                double max = ArtronEnergyManager.maxEnergy(data);
                // The small tolerance lets a cost equal to the pool, within rounding, count as
                // within capacity and get the plain shortfall message.
                if (cost > max + 1.0e-6) {
                    player.displayClientMessage(Component.translatable(
                            "gallifreys_legacy.command.flight.beyond_capacity",
                            Component.literal(String.format("%.1f", cost)),
                            Component.literal(String.format("%.1f", max)),
                            Component.literal(String.format("%.0f",
                                    ArtronCapacityTiers.maxAffordableDistanceBlocks(data)))), true);
                } else {
                    player.displayClientMessage(Component.translatable(
                            "gallifreys_legacy.command.flight.insufficient_artron",
                            Component.literal(String.format("%.1f", cost)),
                            Component.literal(String.format("%.1f", data.artronEnergy()))), true);
                }
            }
            default -> player.displayClientMessage(
                    Component.translatable("gallifreys_legacy.message.fast_return.failed"), true);
        }
    }

    private static void armCooldown(MinecraftServer server, UUID tardisId) {
        int seconds = TardisConfig.FAST_RETURN_COOLDOWN_SECONDS.get();
        if (seconds > 0) {
            // Seconds convert at 20 ticks each. Example: 30 seconds at game time 1000 expires at
            // 1600. The long multiply keeps large configs from overflowing int.
            COOLDOWN_UNTIL.put(tardisId, server.overworld().getGameTime() + seconds * 20L);
        } else {
            COOLDOWN_UNTIL.remove(tardisId);
        }
    }
}
