package com.garnelia.gallifreyslegacy.chronology;

import com.garnelia.gallifreyslegacy.TardisMod;
import com.garnelia.gallifreyslegacy.api.TardisApi;
import com.garnelia.gallifreyslegacy.block.TardisExteriorBlock;
import com.garnelia.gallifreyslegacy.config.TardisConfig;
import com.garnelia.gallifreyslegacy.data.TardisData;
import com.garnelia.gallifreyslegacy.data.TardisSavedData;
import com.garnelia.gallifreyslegacy.flight.TardisFlightManager;
import com.garnelia.gallifreyslegacy.power.ArtronEnergyManager;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * The ARTRON economics and flight entry points of time travel.
 *
 * Engaging a rewind costs ARTRON proportional to the temporal distance
 * covered: |present − target| ticks × {@code chronologyArtronCostPerTick}.
 * Takeoff only arms the chrono intent on the Tardis data; the session change
 * itself is committed in {@link #completeLanding}.
 */
public final class ChronologyFlight {

    private ChronologyFlight() {}

    /** The ARTRON cost of a rewind covering |present − target| ticks. */
    public static double engageCost(long presentTick, long targetTick) {
        // The absolute difference makes argument order irrelevant. For example, present 1000 and
        // target 400 span 600 ticks, and at 0.5 ARTRON per tick that costs 300.
        return Math.abs(presentTick - targetTick) * TardisConfig.CHRONOLOGY_ARTRON_COST_PER_TICK.get();
    }

    /** The ARTRON charge of the currently armed rewind, or 0 when none applies. */
    public static double armedRewindCost(@Nullable MinecraftServer server, TardisData data) {
        // A negative destination tick means no rewind is armed. A missing server or data, or
        // chronology switched off, also costs nothing.
        if (server == null || data == null || data.chronoDestinationTick() < 0 || !TardisConfig.CHRONOLOGY_ENABLED.get()) {
            return 0.0;
        }
        long present = ChronologyIndex.get(server.overworld()).currentTick();
        long target = data.chronoDestinationTick();
        // A target in the future is quoted as free here; beginTakeoff rejects it separately with
        // CHRONO_FUTURE.
        if (target > present) {
            return 0.0;
        }
        return engageCost(present, target);
    }

    /**
     * The ARTRON a takeoff must reserve, quoting the rewind the pilot has armed.
     *
     * <p>A spatial hop whose flight alone is affordable, but not flight plus rewind,
     * quotes only the flight budget; otherwise flight and armed rewind are quoted
     * together.
     */
    public static double quotedTakeoffCost(@Nullable MinecraftServer server, TardisData data) {
        double flight = ArtronEnergyManager.modifiedFlightBudget(server, data);
        // A negative flight budget is passed through unchanged. beginTakeoff treats a negative
        // budget as unaffordable.
        if (flight < 0.0 || server == null || data == null) {
            return flight;
        }
        double chrono = armedRewindCost(server, data);
        if (chrono <= 0.0) {
            return flight;
        }
        boolean spatialHop = hasSpatialDestination(data) && !isSamePlaceFlight(data);
        double have = data.artronEnergy();
        // The 1e-6 slack absorbs floating-point rounding, so a balance exactly equal to the cost
        // counts as enough.
        boolean flightOk = have + 1e-6 >= flight;
        boolean rewindOk = have + 1e-6 >= chrono + flight;
        // This mirrors beginTakeoff's skip rule. With 100 stored, flight 40 and rewind 70, a
        // spatial hop is quoted 40 and a same-place jump 110.
        if (spatialHop && flightOk && !rewindOk) {
            return flight;
        }
        return flight + chrono;
    }

    /** A spatial leg is set when both destination dimension and position are present. */
    public static boolean hasSpatialDestination(TardisData data) {
        return data.destinationDimension() != null && data.destinationPos() != null;
    }

    /**
     * True when the active destination is the Tardis's own parked exterior: no spatial
     * leg, so the flight is a pure time jump in place.
     */
    public static boolean isSamePlaceFlight(TardisData data) {
        if (data.exteriorDimension() == null || data.exteriorPos() == null
                || data.destinationDimension() == null || data.destinationPos() == null) {
            return false;
        }
        return data.exteriorDimension().equals(data.destinationDimension())
                && data.exteriorPos().equals(data.destinationPos());
    }

    // ---------------- Engage rewind ----------------

    /**
     * Starts a takeoff, arming a rewind to the armed tick when one is set. Inside an
     * active session, a rewind without a spatial hop is handled as a scrub within the
     * session; with a spatial hop the session is first returned to the present.
     */
    public static TardisFlightManager.ToggleResult beginTakeoff(MinecraftServer server, TardisData data,
                                                               ServerPlayer pilot) {
        // A negative destination tick means no time target is armed.
        boolean wantsChrono = data.chronoDestinationTick() >= 0;
        if (wantsChrono && !TardisConfig.CHRONOLOGY_ENABLED.get()) {
            return new TardisFlightManager.ToggleResult(TardisFlightManager.Outcome.CHRONO_DISABLED, 0);
        }

        // An already open session: no armed tick means return to the present,
        // otherwise scrub in place or restore the present before a spatial hop.
        Optional<ChronologySession> existing = ChronologySessionManager.get(data.id());
        if (existing.isPresent()) {
            if (!wantsChrono) {
                return beginReturn(server, data, pilot);
            }
            ChronologySession session = existing.get();
            long target = data.chronoDestinationTick();
            // The session already shows the target tick, so there is nothing to move.
            if (session.viewTick() == target) {
                return new TardisFlightManager.ToggleResult(TardisFlightManager.Outcome.CHRONO_ALREADY_THERE, 0);
            }
            if (TardisApi.areAnyDoorsOpen(server, data.id())) {
                return new TardisFlightManager.ToggleResult(TardisFlightManager.Outcome.DOORS_OPEN, 0);
            }
            boolean spatialHop = hasSpatialDestination(data) && !isSamePlaceFlight(data);
            if (!spatialHop) {
                // No spatial leg: move within the open session instead of flying.
                ChronologyEngine.ScrubResult scrub = ChronologyEngine.travelWithinSession(
                        server, data, session, target, pilot);
                return mapScrubToToggle(scrub);
            }
            // A spatial hop leaves from the present. PENDING or BUSY means the restore has not
            // finished, so no flight starts yet.
            ChronologyEngine.ScrubResult restored = ChronologyEngine.returnToPresent(server, session);
            if (restored == ChronologyEngine.ScrubResult.PENDING
                    || restored == ChronologyEngine.ScrubResult.BUSY) {
                return new TardisFlightManager.ToggleResult(TardisFlightManager.Outcome.CHRONO_IN_PROGRESS, 0);
            }
            if (restored != ChronologyEngine.ScrubResult.OK) {
                return new TardisFlightManager.ToggleResult(
                        restored == ChronologyEngine.ScrubResult.DOORS_OPEN
                                ? TardisFlightManager.Outcome.DOORS_OPEN
                                : TardisFlightManager.Outcome.CHRONO_IO_ERROR, 0);
            }
            TardisSavedData.get(server.overworld()).setDirty();
            // Fall through into the flight to the new point in time.
        }

        // In stasis: a time target is required, and the destination is bound to
        // the Tardis's own parked place.
        if (data.stasis()) {
            if (data.chronoDestinationTick() < 0) {
                return new TardisFlightManager.ToggleResult(TardisFlightManager.Outcome.NO_DESTINATION, 0);
            }
            // In stasis this overwrites any chosen spatial destination with the parked exterior.
            if (!prepareSamePlaceDestination(server, data)) {
                return new TardisFlightManager.ToggleResult(TardisFlightManager.Outcome.NOT_PLACED, 0);
            }
        }

        // This is read after the stasis branch, so a destination bound there counts as spatial.
        boolean hasSpatial = hasSpatialDestination(data);
        if (!wantsChrono && !hasSpatial) {
            return new TardisFlightManager.ToggleResult(TardisFlightManager.Outcome.NO_DESTINATION, 0);
        }
        // A pure time jump with no spatial leg lands on the parked exterior. It fails when that
        // exterior block is missing.
        if (!hasSpatial && !prepareSamePlaceDestination(server, data)) {
            return new TardisFlightManager.ToggleResult(TardisFlightManager.Outcome.NOT_PLACED, 0);
        }

        if (wantsChrono) {
            // Open doors block only flights that arm a rewind. Plain spatial flights skip this
            // check.
            if (TardisApi.areAnyDoorsOpen(server, data.id())) {
                return new TardisFlightManager.ToggleResult(TardisFlightManager.Outcome.DOORS_OPEN, 0);
            }
            ChronologyIndex index = ChronologyIndex.get(server.overworld());
            long present = index.currentTick();
            long target = data.chronoDestinationTick();
            if (target > present) {
                return new TardisFlightManager.ToggleResult(TardisFlightManager.Outcome.CHRONO_FUTURE, 0);
            }
            double chronoCost = engageCost(present, target);
            double flightCost = ArtronEnergyManager.modifiedFlightBudget(server, data);
            double have = data.artronEnergy();
            // The flight itself must always be affordable. A spatial hop may still fly
            // when flight plus rewind is not affordable; the rewind is then skipped.
            boolean spatialHop = hasSpatial && !isSamePlaceFlight(data);
            // With 100 stored, flight 40 and rewind 70, the flight is affordable but 100 < 110. A
            // spatial hop flies and skips the rewind; a same-place jump is refused.
            boolean flightUnaffordable = flightCost < 0.0 || have + 1e-6 < flightCost;
            // Clamping keeps a negative flight budget from shrinking the required sum.
            boolean rewindUnaffordable = have + 1e-6 < chronoCost + Math.max(0.0, flightCost);
            if (flightUnaffordable || (rewindUnaffordable && !spatialHop)) {
                return new TardisFlightManager.ToggleResult(TardisFlightManager.Outcome.INSUFFICIENT_ARTRON, 0);
            }
            if (rewindUnaffordable) {
                // Fly the spatial hop only and tell the pilot the rewind was skipped.
                data.setPendingChronoEngage(false);
                data.setPendingChronoReturn(false);
                data.setChronoPilotId(null);
                if (pilot != null) {
                    pilot.displayClientMessage(Component.translatable(
                            "gallifreys_legacy.chrono.flight.skipped_unaffordable",
                            Component.literal(Long.toString(target)),
                            Component.literal(String.format("%.1f", chronoCost)),
                            Component.literal(String.format("%.1f", Math.max(0.0, flightCost)))), true);
                }
            } else {
                // Arm the rewind; completeLanding commits it after the flight.
                data.setPendingChronoEngage(true);
                data.setPendingChronoReturn(false);
                // The recorded id lets resolvePilot prefer this player when the flight lands.
                data.setChronoPilotId(pilot.getUUID());
            }
        } else {
            // A plain flight clears any leftover intent so the landing commits no chrono change.
            data.setPendingChronoEngage(false);
            data.setPendingChronoReturn(false);
            data.setChronoPilotId(null);
        }

        return TardisFlightManager.beginFlight(server, data);
    }

    /**
     * OK and PENDING both report CHRONO_REWINDING. Any result not listed is reported as an I/O
     * error.
     */
    private static TardisFlightManager.ToggleResult mapScrubToToggle(ChronologyEngine.ScrubResult scrub) {
        return switch (scrub) {
            case OK, PENDING -> new TardisFlightManager.ToggleResult(
                    TardisFlightManager.Outcome.CHRONO_REWINDING, 0);
            case BUSY -> new TardisFlightManager.ToggleResult(TardisFlightManager.Outcome.CHRONO_IN_PROGRESS, 0);
            case DOORS_OPEN -> new TardisFlightManager.ToggleResult(TardisFlightManager.Outcome.DOORS_OPEN, 0);
            case INSUFFICIENT_ARTRON -> new TardisFlightManager.ToggleResult(
                    TardisFlightManager.Outcome.INSUFFICIENT_ARTRON, 0);
            case FUTURE_NOT_RECORDED -> new TardisFlightManager.ToggleResult(
                    TardisFlightManager.Outcome.CHRONO_FUTURE, 0);
            case DISABLED -> new TardisFlightManager.ToggleResult(TardisFlightManager.Outcome.CHRONO_DISABLED, 0);
            case CANCELLED -> new TardisFlightManager.ToggleResult(TardisFlightManager.Outcome.CANCELLED, 0);
            default -> new TardisFlightManager.ToggleResult(TardisFlightManager.Outcome.CHRONO_IO_ERROR, 0);
        };
    }

    // ---------------- Present return ----------------

    /**
     * Arms a return flight to the present for an active session. The destination is
     * bound to the Tardis's current parked exterior, and the flight must be affordable.
     */
    public static TardisFlightManager.ToggleResult beginReturn(MinecraftServer server, TardisData data,
                                                               ServerPlayer pilot) {
        if (!TardisConfig.CHRONOLOGY_ENABLED.get()) {
            return new TardisFlightManager.ToggleResult(TardisFlightManager.Outcome.CHRONO_DISABLED, 0);
        }
        // A return needs an open session. Without one there is no past to leave.
        if (ChronologySessionManager.get(data.id()).isEmpty()) {
            return new TardisFlightManager.ToggleResult(TardisFlightManager.Outcome.CHRONO_NOT_ACTIVE, 0);
        }
        // Land the return where the Tardis is currently parked.
        if (!prepareSamePlaceDestination(server, data)) {
            return new TardisFlightManager.ToggleResult(TardisFlightManager.Outcome.NOT_PLACED, 0);
        }
        // Both checks must pass before the return flight is armed.
        if (!ArtronEnergyManager.canTakeOff(data) || !ArtronEnergyManager.canAffordFlight(server, data)) {
            return new TardisFlightManager.ToggleResult(TardisFlightManager.Outcome.INSUFFICIENT_ARTRON, 0);
        }

        data.setPendingChronoEngage(false);
        // Engage is cleared so completeLanding takes the return branch only.
        data.setPendingChronoReturn(true);
        data.setChronoPilotId(pilot.getUUID());
        return TardisFlightManager.beginFlight(server, data);
    }

    // ---------------- Landing drive ----------------

    /**
     * Commits the armed chrono intent after a landing: engages the rewind or returns
     * the session to the present. Does nothing when no intent is pending.
     */
    public static void completeLanding(MinecraftServer server, TardisSavedData saved, TardisData data) {
        if (!data.pendingChronoEngage() && !data.pendingChronoReturn()) {
            return;
        }
        ServerPlayer pilot = resolvePilot(server, data);

        // When both flags are set, engage wins and the return flag is not acted on in this call.
        if (data.pendingChronoEngage()) {
            completeEngageLanding(server, saved, data, pilot);
        } else if (data.pendingChronoReturn()) {
            completeReturnLanding(server, saved, data, pilot);
        }
    }

    private static void completeEngageLanding(MinecraftServer server, TardisSavedData saved,
                                              TardisData data, @Nullable ServerPlayer pilot) {
        long target = data.chronoDestinationTick();
        // Null means resolvePilot found no authorized player online.
        if (pilot == null) {
            // No authorized pilot online: abort the rewind and drop the intent.
            TardisMod.LOGGER.warn("Chrono engage landing for {} had no pilot — aborting rewind.", data.id());
            data.clearChronoFlightIntent();
            saved.setDirty();
            return;
        }
        ChronologyEngine.EngageOutcome outcome = ChronologyEngine.engageSession(server, data, target, pilot);
        // The intent stays set, so a later completeLanding call runs engageSession again.
        if (outcome.result() == ChronologyEngine.ScrubResult.PENDING) {
            // Still in progress: keep the intent.
            saved.setDirty();
            return;
        }
        if (outcome.result() == ChronologyEngine.ScrubResult.OK) {
            data.clearChronoFlightIntent();
            saved.setDirty();
            return;
        }

        // The rewind failed: drop the intent and tell the pilot.
        data.clearChronoFlightIntent();
        TardisMod.LOGGER.warn("Chrono engage after landing failed for {}: {}", data.id(), outcome.result());
        pilot.displayClientMessage(Component.translatable("gallifreys_legacy.chrono.flight.engage_failed"), true);
        saved.setDirty();
    }

    private static void completeReturnLanding(MinecraftServer server, TardisSavedData saved,
                                              TardisData data, @Nullable ServerPlayer pilot) {
        ChronologySession session = ChronologySessionManager.get(data.id()).orElse(null);
        if (session == null) {
            data.clearChronoFlightIntent();
            saved.setDirty();
            return;
        }
        ChronologyEngine.ScrubResult result = ChronologyEngine.returnToPresent(server, session);
        // Unlike engage, the return intent is cleared on every result, including PENDING.
        data.clearChronoFlightIntent();
        saved.setDirty();

        if (result == ChronologyEngine.ScrubResult.PENDING) {
            return;
        }
        if (result == ChronologyEngine.ScrubResult.OK) {
            return;
        }
        // The return failed: tell the pilot, if any.
        if (pilot == null) {
            return;
        }
        if (result == ChronologyEngine.ScrubResult.DOORS_OPEN) {
            pilot.displayClientMessage(Component.translatable(
                    "gallifreys_legacy.chrono.doors_open", Component.literal(
                            data.name().isBlank() ? data.id().toString().substring(0, 8) : data.name())), true);
        } else {
            pilot.displayClientMessage(Component.translatable("gallifreys_legacy.chrono.io_error"), true);
        }
    }

    /**
     * Binds the flight destination to the Tardis's own current exterior. Returns true
     * when the exterior block is in place.
     */
    public static boolean prepareSamePlaceDestination(MinecraftServer server, TardisData data) {
        ResourceKey<Level> dim = data.exteriorDimension();
        BlockPos pos = data.exteriorPos();
        if (dim == null || pos == null) {
            return false;
        }
        // getLevel yields null when the server has no level for this key.
        ServerLevel level = server.getLevel(dim);
        if (level == null) {
            return false;
        }
        BlockState state = level.getBlockState(pos);
        // If the recorded position no longer holds an exterior block, no destination is bound.
        if (!(state.getBlock() instanceof TardisExteriorBlock)) {
            return false;
        }
        // Copy the exterior's position, facing and shape properties into the destination.
        data.setDestination(dim, pos,
                state.getValue(TardisExteriorBlock.FACING).get2DDataValue(),
                state.getValue(TardisExteriorBlock.DIAGONAL),
                state.getValue(TardisExteriorBlock.PERP_HALF),
                state.getValue(TardisExteriorBlock.DEPTH_HALF));
        return true;
    }

    /**
     * Resolves the pilot to message. Prefers the recorded pilot if online; otherwise an
     * authorized player in the interior dimension, then any authorized online player.
     */
    @Nullable
    private static ServerPlayer resolvePilot(MinecraftServer server, TardisData data) {
        if (data.chronoPilotId() != null) {
            ServerPlayer pilot = server.getPlayerList().getPlayer(data.chronoPilotId());
            if (pilot != null) {
                return pilot;
            }
        }
        // Fallback order: the recorded pilot first, then an authorized player inside the interior,
        // then any authorized player online.
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (data.isAuthorized(player.getUUID())
                    && player.level().dimension().equals(data.interiorDimension())) {
                return player;
            }
        }
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (data.isAuthorized(player.getUUID())) {
                return player;
            }
        }
        return null;
    }
}
