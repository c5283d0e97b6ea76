/*
 * Runs the server-side flight state machine for TARDIS ships. A toggle either starts take-off from
 * GROUNDED or schedules a handbrake landing. A per-tick loop then advances each ship held in an
 * in-memory set of active flights. Timing is stored on TardisData as a departure tick and an
 * arrival tick. The take-off, travel and landing lengths are recomputed from the data whenever
 * they are needed, and the predicates compare the overworld game time against these derived
 * boundaries. Take-off removes the exterior block, rematerialisation places it at a possibly
 * adjusted destination, and landing waits for a falling shell or ground support before grounding.
 * Static maps hold runtime-only state (forced chunks, landing-wait retries, vetoed pads, accepted
 * landing spots), and listener events are posted around take-off, handbrake landing and touchdown.
 */
package com.garnelia.gallifreyslegacy.flight;

import com.garnelia.gallifreyslegacy.TardisMod;
import com.garnelia.gallifreyslegacy.api.TardisApi;
import com.garnelia.gallifreyslegacy.api.WorldLocation;
import com.garnelia.gallifreyslegacy.api.tardis.ActionSource;
import com.garnelia.gallifreyslegacy.api.tardis.Gallifrey;
import com.garnelia.gallifreyslegacy.api.tardis.ShipEvents;
import com.garnelia.gallifreyslegacy.api.tardis.internal.SessionGate;
import com.garnelia.gallifreyslegacy.block.TardisExteriorBlock;
import com.garnelia.gallifreyslegacy.blockentity.TardisExteriorBlockEntity;
import com.garnelia.gallifreyslegacy.blockentity.TardisInteriorDoorBlockEntity;
import com.garnelia.gallifreyslegacy.chronology.ChronologyFlight;
import com.garnelia.gallifreyslegacy.config.TardisConfig;
import com.garnelia.gallifreyslegacy.console.physical.ControlSequenceEngine;
import com.garnelia.gallifreyslegacy.console.physical.ControlSequenceRecipe;
import com.garnelia.gallifreyslegacy.content.TardisAudioMatrix;
import com.garnelia.gallifreyslegacy.content.TardisFlightSounds;
import com.garnelia.gallifreyslegacy.data.TardisData;
import com.garnelia.gallifreyslegacy.data.TardisSavedData;
import com.garnelia.gallifreyslegacy.dimension.TardisDimensionHelper;
import com.garnelia.gallifreyslegacy.flight.landing.PilotExactLanding;
import com.garnelia.gallifreyslegacy.flight.landing.PilotExactTakeoff;
import com.garnelia.gallifreyslegacy.flight.landing.RematerialiseLanding;
import com.garnelia.gallifreyslegacy.hull.TardisHull;
import com.garnelia.gallifreyslegacy.model.TardisExteriorShapes;
import com.garnelia.gallifreyslegacy.power.ArtronEnergyManager;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CarpetBlock;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Orchestrates the full flight lifecycle: TAKING_OFF → IN_FLIGHT → LANDING → GROUNDED.
 *
 * <ol>
 *   <li><b>TAKING_OFF</b> — the exterior phases out; once it has finished, the exterior block is
 *       removed and the ship enters <b>IN_FLIGHT</b>.</li>
 *   <li><b>IN_FLIGHT</b> — nothing exists at the origin. The ship rematerialises at its destination
 *       once the handbrake is pending and the landing phase is due.</li>
 *   <li>Rematerialisation — the exterior block is placed at the destination and plays its
 *       materialisation ({@code phase=2}).</li>
 *   <li><b>LANDING</b> — exterior visible at the destination; once the arrival tick passes (and any
 *       gravity fall has settled) the ship becomes <b>GROUNDED</b>.</li>
 * </ol>
 *
 * <p>Flight duration = {@link #BASE_TRAVEL_TICKS} + distance × {@link #TICKS_PER_BLOCK}, clamped
 * to [{@link #MIN_TRAVEL_TICKS}, {@link #MAX_TRAVEL_TICKS}]. Cross-dimension flights get a flat
 * {@link #CROSS_DIM_TRAVEL_TICKS} (60 s) since Euclidean distance is meaningless across dimensions.</p>
 *
 * <p>After landing the doors stay sealed for {@link TardisConfig#POST_FLIGHT_DOOR_SEAL_TICKS}.</p>
 */
public final class TardisFlightManager {

    /**
     * The class is never instantiated; every member is static.
     */
    private TardisFlightManager() {}

    /**
     * Bounds and rate for the distance formula in travelTicks. For example, 500 blocks within one
     * dimension gives 60 + 500 × 0.4 = 260 ticks before throttle scaling, and the raw value is
     * clamped to 40..6000.
     */
    private static final int MIN_TRAVEL_TICKS = 40;
    private static final int MAX_TRAVEL_TICKS = 6000;
    private static final double TICKS_PER_BLOCK = 0.4;
    private static final int BASE_TRAVEL_TICKS = 60;
    /** Flat vortex travel time when the destination is in another dimension. */
    private static final int CROSS_DIM_TRAVEL_TICKS = 1_200;

    /** Ships with an active flight — the tick loop inspects only these. */
    private static final java.util.Set<java.util.UUID> ACTIVE_FLIGHTS =
            java.util.concurrent.ConcurrentHashMap.newKeySet();
    /** Landing pads a LandBefore listener vetoed, per ship, until it is grounded. */
    private static final java.util.Map<java.util.UUID, java.util.Set<Long>> VETOED_PADS =
            new java.util.HashMap<>();
    /** Landing spot accepted for the current rematerialisation, reported in LandAfter. */
    private static final java.util.Map<java.util.UUID, WorldLocation> ACCEPTED_LANDING =
            new java.util.HashMap<>();
    /** Set while an emergency landing bypasses landing vetoes. */
    private static final ThreadLocal<Boolean> FORCE_LAND = ThreadLocal.withInitial(() -> false);
    /**
     * Becomes true once ensureFlightIndex has rebuilt ACTIVE_FLIGHTS from saved data.
     * clearRuntimeState resets it, so the next tick rescans every saved ship.
     */
    private static boolean flightsIndexed;
    /**
     * Chunks this class has forced loaded, keyed by chunkKey. Each record holds the dimension, the
     * chunk and the overworld game tick at which it was forced, so tickForcedChunkSafety can time
     * it out and unforce it without decoding the key.
     */
    private static final java.util.Map<Long, ForcedLandingChunk> FORCED_LANDING_CHUNKS =
            new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Times the LANDING phase waited for a falling shell / grounded footprint. Capped so a stuck
     * state cannot hold its forced chunk forever. Keyed by ship id; cleared when the ship is
     * grounded or the wait ends.
     */
    private static final java.util.Map<java.util.UUID, Integer> LANDING_EXTEND_RETRIES =
            new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Each retry pushes the arrival 20 ticks later, so the cap allows roughly 119 × 20 = 2380
     * ticks, about two minutes, of waiting before finalizeLanding forces the ship to ground.
     */
    private static final int MAX_LANDING_EXTEND_RETRIES = 120;
    /**
     * A forced chunk older than 1200 ticks (one minute at 20 ticks per second) is released by
     * tickForcedChunkSafety, whatever the ship is doing.
     */
    private static final int MAX_FORCED_CHUNK_TICKS = 20 * 60;
    /** After the current phase deadline passes, wait this many extra ticks before forcing recovery. */
    private static final int STUCK_FLIGHT_GRACE_TICKS = 20 * 30;

    /**
     * Packs the chunk coordinates into a long and mixes in the dimension's hash, so distinct chunks
     * of one dimension always get distinct keys.
     */
    private static long chunkKey(ResourceKey<Level> dimension, ChunkPos pos) {
        // ChunkPos.toLong puts x in the low 32 bits and z in the high 32 bits. The int hash is
        // sign-extended to a long before the XOR.
        return pos.toLong() ^ dimension.hashCode();
    }

    /**
     * Forces the chunk holding pos and records it with the current overworld tick. Calling this
     * again for the same chunk replaces the record and so restarts its timeout. Landing waits rely
     * on this by calling it every time they extend. Both the forcing and the bookkeeping happen
     * inside the runnable handed to TardisPortalManager.runChunkTicketMutation.
     */
    public static void keepChunkTicking(ServerLevel level, BlockPos pos) {
        net.minecraft.server.MinecraftServer server = level.getServer();
        com.garnelia.gallifreyslegacy.portal.TardisPortalManager.runChunkTicketMutation(server,
                () -> {
            ChunkPos chunkPos = new ChunkPos(pos);
            level.setChunkForced(chunkPos.x, chunkPos.z, true);
            FORCED_LANDING_CHUNKS.put(chunkKey(level.dimension(), chunkPos),
                    new ForcedLandingChunk(level.dimension(), chunkPos, server.overworld().getGameTime()));
        });
    }

    /**
     * Counterpart of keepChunkTicking: unforces the chunk and drops its record. In this class it
     * is reached from markGrounded, finalizeLanding and completeLandingAfterTouchdown, sometimes
     * more than once for the same chunk on one landing.
     */
    public static void releaseLandingChunk(ServerLevel level, ChunkPos pos) {
        com.garnelia.gallifreyslegacy.portal.TardisPortalManager.runChunkTicketMutation(
                level.getServer(), () -> {
            level.setChunkForced(pos.x, pos.z, false);
            FORCED_LANDING_CHUNKS.remove(chunkKey(level.dimension(), pos));
        });
    }

    /**
     * Runs first in every tick. For example, a chunk forced at tick 10 000 is released at tick 11
     * 201, because 11 201 − 10 000 = 1201 exceeds 1200. Removal goes through removeIf on the
     * concurrent map's entry set, so the records are pruned in the same pass.
     */
    public static void tickForcedChunkSafety(net.minecraft.server.MinecraftServer server) {
        if (FORCED_LANDING_CHUNKS.isEmpty()) return;
        long now = server.overworld().getGameTime();
        FORCED_LANDING_CHUNKS.entrySet().removeIf(entry -> {
            ForcedLandingChunk chunk = entry.getValue();
            if (now - chunk.forcedAtTick() <= MAX_FORCED_CHUNK_TICKS) return false;
            ServerLevel level = server.getLevel(chunk.dimension());
            // If the dimension is not loaded, the chunk cannot be unforced. The record is still
            // dropped, because the lambda returns true below.
            if (level != null) {
                com.garnelia.gallifreyslegacy.portal.TardisPortalManager.runChunkTicketMutation(server,
                        () -> level.setChunkForced(chunk.pos().x, chunk.pos().z, false));
            }
            TardisMod.LOGGER.warn("Released stale forced landing chunk {} in {}",
                    chunk.pos(), chunk.dimension().location());
            return true;
        });
    }

    /**
     * Unforces every recorded chunk whose level is loaded, then empties the chunk records and the
     * landing retry counts. Unlike clearRuntimeState, it leaves ACTIVE_FLIGHTS and the index flag
     * as they are.
     */
    public static void releaseAllForcedChunks(net.minecraft.server.MinecraftServer server) {
        for (ForcedLandingChunk chunk : FORCED_LANDING_CHUNKS.values()) {
            ServerLevel level = server.getLevel(chunk.dimension());
            if (level != null)
                com.garnelia.gallifreyslegacy.portal.TardisPortalManager.runChunkTicketMutation(server,
                        () -> level.setChunkForced(chunk.pos().x, chunk.pos().z, false));
        }
        FORCED_LANDING_CHUNKS.clear();
        LANDING_EXTEND_RETRIES.clear();
    }

    /**
     * Falling shell entities release their forced landing chunk through their own method. Those
     * chunks are separate from FORCED_LANDING_CHUNKS, so this walks every entity of every loaded
     * level.
     */
    public static void releaseAllFallingShellForcedChunks(net.minecraft.server.MinecraftServer server) {
        for (ServerLevel level : server.getAllLevels()) {
            forEachFallingShell(level, shell -> shell.releaseForcedLandingChunk(level));
        }
    }

    /**
     * Drops the in-memory flight bookkeeping without unforcing any world chunk. Because
     * flightsIndexed is reset, the next tick re-adds every saved ship that is not GROUNDED.
     */
    public static void clearRuntimeState() {
        ACTIVE_FLIGHTS.clear();
        flightsIndexed = false;
        FORCED_LANDING_CHUNKS.clear();
        LANDING_EXTEND_RETRIES.clear();
    }

    /**
     * Keeps the tick loop from visiting a removed ship and forgets its landing-wait retry count.
     */
    public static void onTardisDestroyed(java.util.UUID tardisId) {
        ACTIVE_FLIGHTS.remove(tardisId);
        LANDING_EXTEND_RETRIES.remove(tardisId);
    }

    /** Result of a takeoff/landing toggle attempt. */
    public enum Outcome {
        /**
         * When built in this class, only TAKEOFF_STARTED and LANDING_STARTED mean the flight state
         * was changed. Every other outcome returned here carries totalTicks 0.
         */
        TAKEOFF_STARTED,
        LANDING_STARTED,
        NO_DESTINATION,
        NOT_PLACED,
        UNSTABLE,
        DOORS_OPEN,
        ALREADY_LANDING,
        INSUFFICIENT_ARTRON,
        /** The ship cannot travel to the destination dimension yet. */
        DIMENSION_NOT_SAMPLED,
        /** Destination dimension is a TARDIS interior. */
        INTERIOR_DIMENSION,
        CHRONO_IN_PROGRESS,
        CHRONO_NOT_ACTIVE,
        CHRONO_DISABLED,
        CHRONO_FUTURE,
        CHRONO_ALREADY_THERE,
        CHRONO_IO_ERROR,
        CHRONO_REWINDING,
        CANCELLED
    }

    /**
     * totalTicks is the whole planned flight length for a take-off, or the ticks remaining until
     * arrival for a handbrake landing (floored at 0).
     */
    public record ToggleResult(Outcome outcome, int totalTicks) {}

    /**
     * With no pilot, the GROUNDED branch takes the automatic path (chronology-session and
     * destination checks, then beginFlight) instead of ChronologyFlight.beginTakeoff.
     */
    public static ToggleResult toggle(net.minecraft.server.MinecraftServer server,
                                      TardisData data) {
        return toggle(server, data, null);
    }

    public static ToggleResult toggle(net.minecraft.server.MinecraftServer server,
                                      TardisData data,
                                      @Nullable ServerPlayer pilot) {
        // Binds the pilot as the SessionGate action source, so the Before/After events posted
        // later in this call report it through SessionGate.source().
        if (pilot != null) {
            SessionGate.bindIfUnset(ActionSource.player(pilot));
        }
        // A switch expression without a default must be exhaustive, so these four cases cover
        // every FlightState. Toggling during TAKING_OFF or IN_FLIGHT becomes a handbrake landing.
        return switch (data.flightState()) {
            case GROUNDED -> beginGroundedFlight(server, data, pilot);
            case TAKING_OFF, IN_FLIGHT -> landNow(server, data);
            case LANDING -> new ToggleResult(Outcome.ALREADY_LANDING, 0);
        };
    }

    private static ToggleResult beginGroundedFlight(net.minecraft.server.MinecraftServer server,
                                                    TardisData data,
                                                    @Nullable ServerPlayer pilot) {
        if (pilot == null) {
            // An existing chronology session blocks a pilotless take-off. A ship with no spatial
            // destination and a negative chrono destination tick is refused as NO_DESTINATION
            // before any gate in beginFlight runs.
            if (com.garnelia.gallifreyslegacy.chronology.ChronologySessionManager.get(data.id()).isPresent())
                return new ToggleResult(Outcome.CHRONO_IN_PROGRESS, 0);
            if (!ChronologyFlight.hasSpatialDestination(data) && data.chronoDestinationTick() < 0L)
                return new ToggleResult(Outcome.NO_DESTINATION, 0);
            return beginFlight(server, data);
        }
        // A piloted take-off is delegated entirely to ChronologyFlight.beginTakeoff, whose result
        // is returned unchanged.
        return ChronologyFlight.beginTakeoff(server, data, pilot);
    }

    // ── Launch ───────────────────────────────────────────────────────────────

    /**
     * Engages the engines: runs the take-off gates, plays the takeoff sound, and arms the
     * {@code TAKING_OFF} phase. The exterior is later removed (flush to IN_FLIGHT) by
     * {@link #advanceTakeoff}.
     */
    public static ToggleResult beginFlight(net.minecraft.server.MinecraftServer server, TardisData data) {
        // A ship for which RealWorldFlight reports an active session is refused as UNSTABLE before
        // any other check.
        if (com.garnelia.gallifreyslegacy.flight.RealWorldFlight.isActive(server, data.id())) {
            return new ToggleResult(Outcome.UNSTABLE, 0);
        }
        // A Chrono session blocks take-off unless this is its pending return flight.
        if (com.garnelia.gallifreyslegacy.chronology.ChronologySessionManager.get(data.id()).isPresent()
                && !data.pendingChronoReturn()) {
            return new ToggleResult(Outcome.CHRONO_IN_PROGRESS, 0);
        }
        // In stasis a flight needs an armed temporal destination and returns to the same place.
        if (data.stasis() && !data.pendingChronoReturn()) {
            if (data.chronoDestinationTick() < 0L && !data.pendingChronoEngage()) {
                return new ToggleResult(Outcome.NO_DESTINATION, 0);
            }
            // A failed same-place preparation is reported as NOT_PLACED. It runs before the
            // destination null check below, so in stasis that check sees whatever this call leaves
            // in the destination.
            if (!ChronologyFlight.prepareSamePlaceDestination(server, data)) {
                return new ToggleResult(Outcome.NOT_PLACED, 0);
            }
        }
        // A hull veto is reported as CANCELLED, the same outcome as a cancelled TakeoffBefore, so
        // callers cannot tell the two apart.
        if (com.garnelia.gallifreyslegacy.hull.TardisHull.blockTakeoff(server, data)) {
            return new ToggleResult(Outcome.CANCELLED, 0);
        }
        if (data.destinationDimension() == null || data.destinationPos() == null) {
            return new ToggleResult(Outcome.NO_DESTINATION, 0);
        }
        ResourceKey<Level> oDim = data.exteriorDimension();
        BlockPos origin = data.exteriorPos();
        if (oDim == null || origin == null) return new ToggleResult(Outcome.NOT_PLACED, 0);

        ServerLevel level = server.getLevel(oDim);
        if (level == null) return new ToggleResult(Outcome.NOT_PLACED, 0);
        // The saved exterior position must still hold a TardisExteriorBlock. Any other block there
        // yields UNSTABLE. This check also guarantees that beginFlightGated can read PERP_HALF and
        // DEPTH_HALF from this state.
        BlockState state = level.getBlockState(origin);
        if (!(state.getBlock() instanceof TardisExteriorBlock)) {
            return new ToggleResult(Outcome.UNSTABLE, 0);
        }

        // Events are posted only when the ship has an API handle. A cancelled TakeoffBefore ends
        // the attempt before any door, Artron or timing change.
        var tardisApi = Gallifrey.tardises().get(server, data.id());
        if (tardisApi.isPresent()) {
            var before = new com.garnelia.gallifreyslegacy.api.tardis.ShipEvents
                    .TakeoffBefore(tardisApi.get(), SessionGate.source());
            if (SessionGate.cancelled(before)) return new ToggleResult(Outcome.CANCELLED, 0);
        }

        // Scramble before the doors close and the flight budget is taken.
        com.garnelia.gallifreyslegacy.hull.TardisHull.maybeScramble(server, data);

        // Each path that posted TakeoffBefore ends in exactly one SessionGate call: finish with
        // TakeoffAfter when take-off started, otherwise drop.
        ToggleResult result = beginFlightGated(server, data, level, state, oDim, origin);
        if (tardisApi.isPresent() && result.outcome() == Outcome.TAKEOFF_STARTED) {
            SessionGate.finish(new com.garnelia.gallifreyslegacy.api.tardis.ShipEvents
                    .TakeoffAfter(tardisApi.get(), SessionGate.source()),
                    com.garnelia.gallifreyslegacy.api.tardis.ShipEvents.TakeoffBefore.class);
        } else if (tardisApi.isPresent()) {
            SessionGate.drop(com.garnelia.gallifreyslegacy.api.tardis.ShipEvents.TakeoffBefore.class);
        }
        return result;
    }

    /**
     * Runs the door, Artron and destination-dimension gates, then commits the take-off. It opens
     * the Artron budget, clears the limbo, handbrake and landing-offer flags, records the
     * departure spot, plans the timing, sets TAKING_OFF, registers the ship with ACTIVE_FLIGHTS,
     * persists, and starts the exterior take-off and its sound.
     */
    private static ToggleResult beginFlightGated(net.minecraft.server.MinecraftServer server,
                                                 TardisData data, ServerLevel level, BlockState state,
                                                 ResourceKey<Level> oDim, BlockPos origin) {
        // When configured, doors close on take-off; any door left open blocks it.
        if (TardisConfig.CLOSE_DOORS_ON_TAKEOFF.get()) {
            // With closing configured, a close call that reports failure still passes if no door
            // is left open afterwards. Only a door that stays open blocks the take-off.
            if (!TardisApi.closeAllDoorsInternal(server, data)
                    && TardisApi.areAnyDoorsOpen(server, data.id())) {
                return new ToggleResult(Outcome.DOORS_OPEN, 0);
            }
        } else if (TardisApi.areAnyDoorsOpen(server, data.id())) {
            return new ToggleResult(Outcome.DOORS_OPEN, 0);
        }
        // Both Artron checks map to INSUFFICIENT_ARTRON, so the caller cannot tell a take-off
        // threshold failure from a flight-cost failure.
        if (!ArtronEnergyManager.canTakeOff(data)) {
            return new ToggleResult(Outcome.INSUFFICIENT_ARTRON, 0);
        }
        // Refuse any take-off whose planned cost the current tank cannot afford.
        if (!ArtronEnergyManager.canAffordFlight(server, data)) {
            return new ToggleResult(Outcome.INSUFFICIENT_ARTRON, 0);
        }
        // TARDIS interior dimensions are never valid destinations.
        if (TardisDimensionHelper.isInteriorDimension(data.destinationDimension())) {
            return new ToggleResult(Outcome.INTERIOR_DIMENSION, 0);
        }
        // Reached only for non-interior dimensions; a ship whose data does not allow the
        // destination dimension gets DIMENSION_NOT_SAMPLED.
        if (!data.canTravelTo(data.destinationDimension())) {
            return new ToggleResult(Outcome.DIMENSION_NOT_SAMPLED, 0);
        }
        // From here on the take-off is committed: no later step in this method returns a refusal.
        ArtronEnergyManager.beginFlightBudget(server, data);
        data.setVortexLimbo(false);
        data.setPendingHandbrake(false);
        data.setLandingSequenceOffered(false);
        // Remember the departure location, rotation and grid offset.
        data.recordPreviousLocation(oDim, origin, data.exteriorFacing(), data.exteriorDiagonal(),
                state.getValue(TardisExteriorBlock.PERP_HALF),
                state.getValue(TardisExteriorBlock.DEPTH_HALF));

        // travelTicks measures from exteriorPos, which still holds the departure point here. The
        // travel leg is raised to the dance reserve when planned flight dances need longer. For
        // example, take-off 100, travel 260, landing 100 and a reserve of 400 give travel 400,
        // total 600, and arrival at now + 600.
        int takeoff = takeoffTicks(data);
        int travel = travelTicks(data);
        int land = landTicks(data);
        int dances = FlightDanceEngine.plannedDances(data);
        data.setFlightDancesRemaining(dances);
        int reserve = FlightDanceEngine.danceReserveTicks(dances);
        if (travel < reserve) travel = reserve;
        int total = takeoff + travel + land;
        long now = server.overworld().getGameTime();
        data.setFlightTiming(now, now + total);
        data.setFlightState(TardisData.FlightState.TAKING_OFF);
        // Replaces the seal-until tick set when the ship last grounded.
        data.setDoorSealUntil(0L);
        // Adding the id to ACTIVE_FLIGHTS is what makes tick() start advancing this ship.
        ACTIVE_FLIGHTS.add(data.id());
        TardisSavedData.get(server.overworld()).setDirty();
        syncInteriorFlightState(server, data);

        // Start the exterior's take-off only when its block entity is present.
        if (level.getBlockEntity(origin) instanceof TardisExteriorBlockEntity be) {
            PilotExactTakeoff.begin(server, data, level, origin, state, now);
        }
        TardisFlightSounds.playTakeoff(server, data, level, origin);
        return new ToggleResult(Outcome.TAKEOFF_STARTED, total);
    }

    /**
     * Handbrake landing from TAKING_OFF or IN_FLIGHT: dismisses any flight dance, reschedules the
     * arrival at normal throttle and marks the handbrake pending so {@link #tick} rematerialises the
     * ship once the landing phase is due. No-op when already LANDING.
     */
    public static ToggleResult landNow(net.minecraft.server.MinecraftServer server, TardisData data) {
        // A handbrake is accepted from TAKING_OFF as well as IN_FLIGHT. In both cases the arrival
        // is rescheduled and the ship rematerialises once shouldRematerialize passes.
        if (data.flightState() == TardisData.FlightState.LANDING) {
            return new ToggleResult(Outcome.ALREADY_LANDING, 0);
        }
        var api = Gallifrey.tardises().get(server, data.id());
        if (api.isPresent()) {
            var before = new com.garnelia.gallifreyslegacy.api.tardis.ShipEvents.FlightLandBefore(
                    api.get(), SessionGate.source());
            if (SessionGate.cancelled(before)) return new ToggleResult(Outcome.CANCELLED, 0);
        }
        // As in beginFlight, FlightLandBefore is either finished with FlightLandAfter or dropped,
        // depending on whether the landing started.
        ToggleResult result = landNowGated(server, data);
        if (api.isPresent() && result.outcome() == Outcome.LANDING_STARTED) {
            SessionGate.finish(new com.garnelia.gallifreyslegacy.api.tardis.ShipEvents.FlightLandAfter(
                    api.get(), SessionGate.source()),
                    com.garnelia.gallifreyslegacy.api.tardis.ShipEvents.FlightLandBefore.class);
        } else if (api.isPresent()) {
            SessionGate.drop(com.garnelia.gallifreyslegacy.api.tardis.ShipEvents.FlightLandBefore.class);
        }
        return result;
    }

    /**
     * The returned tick count is the time to the rescheduled arrival, floored at 0 and narrowed to
     * int for ToggleResult.
     */
    private static ToggleResult landNowGated(net.minecraft.server.MinecraftServer server, TardisData data) {
        long now = server.overworld().getGameTime();
        FlightDanceEngine.dismiss(server, data);
        long arrival = scheduleHandbrakeSlowApproach(data, now);
        data.setPendingHandbrake(true);
        TardisSavedData saved = TardisSavedData.get(server.overworld());
        saved.setDirty();
        syncInteriorFlightState(server, data);
        return new ToggleResult(Outcome.LANDING_STARTED, (int) Math.max(0L, arrival - now));
    }

    /**
     * Resets the throttle to normal and reschedules the arrival. While cruising, the remaining travel
     * time is scaled by the prior throttle's speed ratio (at least 20 ticks when any remains).
     * Returns the new arrival time.
     */
    private static long scheduleHandbrakeSlowApproach(TardisData data, long now) {
        int takeoff = takeoffTicks(data);
        int land = landTicks(data);
        long travelStart = data.flightDeparture() + takeoff;

        // Without vortex flight there is no travel leg. Rematerialisation starts at the later of
        // now and the end of take-off. For example, departure 1000, take-off 80 and now 1050 give
        // a start of 1080, and with landing 100 the arrival is 1180.
        if (!data.vortexFlightEnabled()) {
            long remat = Math.max(now, travelStart);
            long arrival = remat + land;
            data.setFlightTiming(data.flightDeparture(), arrival);
            return arrival;
        }
        // During take-off the leg is replanned at normal throttle. travelTicks still measures from
        // exteriorPos, because the exterior has not yet been removed.
        if (now < travelStart) {
            // Still in the take-off phase: plan a full normal-speed leg.
            data.setSpaceTimeThrottle(SpaceTimeThrottle.NORMAL.setting());
            int travel = travelTicks(data);
            long arrival = travelStart + travel + land;
            data.setFlightTiming(data.flightDeparture(), arrival);
            return arrival;
        }
        if (data.vortexLimbo()) {
            // Drifting in limbo: leave it and fly a full normal-speed leg from now.
            data.setVortexLimbo(false);
            data.setSpaceTimeThrottle(SpaceTimeThrottle.NORMAL.setting());
            int travel = travelTicks(data);
            long arrival = now + travel + land;
            data.setFlightTiming(data.flightDeparture(), arrival);
            return arrival;
        }
        // Cruising: rescale the remaining approach to normal speed.
        long plannedRematStart = data.flightArrival() - land;
        // Once the planned rematerialisation start has passed, the remaining travel is 0 and only
        // the landing phase is left before arrival.
        long remainingTravel = Math.max(0, plannedRematStart - now);
        double priorSpeed = SpaceTimeThrottle.bySetting(data.spaceTimeThrottle()).speedMultiplier();
        data.setSpaceTimeThrottle(SpaceTimeThrottle.NORMAL.setting());
        double normalSpeed = SpaceTimeThrottle.NORMAL.speedMultiplier();
        long slowRemaining = remainingTravel == 0 ? 0
                : (long) Math.ceil(remainingTravel * (priorSpeed / normalSpeed));
        // A short remainder is floored at 20 ticks. For example, 5 remaining ticks at a ratio of 1
        // become 20.
        if (remainingTravel > 0) slowRemaining = Math.max(slowRemaining, 20L);
        long arrival = now + slowRemaining + land;
        data.setFlightTiming(data.flightDeparture(), arrival);
        return arrival;
    }

    /** Full planned vortex duration (up + travel + land), ignoring interruptions. */
    public static int plannedFlightTicks(TardisData data) {
        return takeoffTicks(data) + travelTicks(data) + landTicks(data);
    }

    // ── Tick ─────────────────────────────────────────────────────────────────

    /**
     * Advances every in-flight TARDIS one step. Called from the server tick loop. Only active
     * ships are inspected.
     */
    public static void tick(net.minecraft.server.MinecraftServer server) {
        // Forced-chunk timeouts are checked before the early returns, so they still expire when no
        // ship is flying.
        tickForcedChunkSafety(server);
        TardisSavedData saved = TardisSavedData.get(server.overworld());
        if (saved.all().isEmpty()) return;
        // Ships saved mid-flight are picked up here after a load or a clearRuntimeState.
        ensureFlightIndex(saved);
        if (ACTIVE_FLIGHTS.isEmpty()) return;
        long now = server.overworld().getGameTime();

        // Iterates over a snapshot, because the steps below (markGrounded, removals) change
        // ACTIVE_FLIGHTS while the loop runs.
        for (java.util.UUID id : new java.util.ArrayList<>(ACTIVE_FLIGHTS)) {
            TardisData data = saved.get(id).orElse(null);
            // Ships missing from the saved data, or already GROUNDED, are pruned from the active
            // set here rather than at the moment they change.
            if (data == null || data.flightState() == TardisData.FlightState.GROUNDED) {
                ACTIVE_FLIGHTS.remove(id);
                continue;
            }
            // A brownout reported by this tick's drain, or already flagged on the tank, ticks the
            // grace counter. An emergency landing is triggered only from IN_FLIGHT, once the grace
            // value is 0 or less. In other phases the ship is only marked dirty and carries on.
            boolean browned = ArtronEnergyManager.tickFlightDrain(server, data, now);
            if (browned || data.artron().brownout()) {
                data.artron().tickBrownoutGrace();
                if (data.artron().brownoutGraceTicks() <= 0
                        && data.flightState() == TardisData.FlightState.IN_FLIGHT) {
                    triggerEmergencyRemat(server, saved, data, now);
                    continue;
                }
                saved.setDirty();
            }
            // The stuck check comes before the phase switch, so a wedged ship is recovered instead
            // of being advanced again.
            if (isFlightStuck(data, now)) {
                recoverStuckFlight(server, saved, data, now);
                continue;
            }
            switch (data.flightState()) {
                case TAKING_OFF -> advanceTakeoff(server, saved, data, now);
                case IN_FLIGHT -> {
                    // A true result from the dance step ends this ship's IN_FLIGHT work for the
                    // tick. The state re-check then catches a dance step that moved the ship out
                    // of IN_FLIGHT.
                    if (FlightDanceEngine.tick(server, saved, data, now)) break;
                    if (data.flightState() != TardisData.FlightState.IN_FLIGHT) break;
                    // HADS displacement engages the handbrake as soon as take-off is over.
                    if (data.hadsDisplacement() && !data.pendingHandbrake() && pastTakeoff(data, now)) {
                        data.setPendingHandbrake(true);
                        saved.setDirty();
                    }
                    // Rematerialisation takes priority over offering the landing sequence or
                    // drifting into limbo.
                    if (shouldRematerialize(data, now)) {
                        rematerialize(server, saved, data, now);
                        continue;
                    }
                    // A failed offer leaves landingSequenceOffered clear, so a ready ship retries
                    // on every tick. Limbo can therefore begin only after the offer has succeeded.
                    if (!data.hadsDisplacement() && !FlightDanceEngine.active(data)
                            && readyForLandingSequence(data, now)) {
                        offerLandingSequence(server, saved, data);
                        continue;
                    }
                    // Limbo drift is considered only when no dance is running or pending.
                    if (FlightDanceEngine.active(data)) break;
                    if (data.flightDancesRemaining() > 0) break;
                    // Unstabilised flight drifts into vortex limbo past its arrival; brownout ends the drift.
                    if (data.vortexFlightEnabled()
                            && data.flightControlMode() == FlightControlMode.UNSTABILISED
                            && now >= data.flightArrival() && !data.vortexLimbo()) {
                        data.setVortexLimbo(true);
                        saved.setDirty();
                        syncInteriorFlightState(server, data);
                        notifyLimbo(server, data);
                    }
                }
                case LANDING -> {
                    // finalizeLanding may push the arrival 20 ticks ahead to wait for the ship to
                    // settle, so this branch can run many times for one landing.
                    if (now >= data.flightArrival()) finalizeLanding(server, saved, data);
                }
            }
        }
    }

    /**
     * True once take-off is over, the handbrake is pending and, in vortex flight, the landing phase
     * is due.
     */
    private static boolean shouldRematerialize(TardisData data, long now) {
        if (now < data.flightDeparture() + takeoffTicks(data)) return false;
        if (!data.pendingHandbrake()) return false;
        if (!data.vortexFlightEnabled()) return true;
        return now >= data.flightArrival() - landTicks(data);
    }

    /** True once the take-off phase has elapsed. */
    static boolean pastTakeoff(TardisData data, long now) {
        return now >= data.flightDeparture() + takeoffTicks(data);
    }

    /** Tick at which the landing window opens. */
    public static long landingWindowAt(TardisData data) {
        if (!data.vortexFlightEnabled()) {
            return data.flightDeparture() + takeoffTicks(data);
        }
        if (data.flightControlMode() == FlightControlMode.UNSTABILISED) {
            return data.flightArrival();
        }
        return data.flightArrival() - landTicks(data);
    }

    /** Offers the landing sequence, pulling the arrival forward if the window hasn't opened yet. */
    static void handoffToLanding(net.minecraft.server.MinecraftServer server,
                                 TardisSavedData saved, TardisData data, long now) {
        if (data.hadsDisplacement() || data.pendingHandbrake()) return;
        if (data.landingSequenceOffered()) return;
        if (data.flightState() != TardisData.FlightState.IN_FLIGHT) return;
        long window = landingWindowAt(data);
        if (now < window) {
            // Flooring at 1 keeps the non-UNSTABILISED target after now even if landTicks scales
            // to 0.
            int land = Math.max(1, landTicks(data));
            long target = data.flightControlMode() == FlightControlMode.UNSTABILISED
                    ? now : now + land;
            if (target < data.flightArrival()) {
                data.setFlightTiming(data.flightDeparture(), target);
                saved.setDirty();
                syncInteriorFlightState(server, data);
            }
        }
        offerLandingSequence(server, saved, data);
    }

    /** Re-offers the landing sequence when the landing window is open. */
    public static void resumeLandingSequence(net.minecraft.server.MinecraftServer server, TardisData data) {
        // The offer flag is cleared before the early returns. Even when this method stops there,
        // the tick loop can offer the sequence again once the ship is ready.
        data.setLandingSequenceOffered(false);
        if (data.pendingHandbrake()) return;
        if (data.flightState() != TardisData.FlightState.IN_FLIGHT) return;
        long now = server.overworld().getGameTime();
        if (!landingWindowOpen(data, now)) return;
        offerLandingSequence(server, TardisSavedData.get(server.overworld()), data);
    }

    /**
     * Uses the same timing test as readyForLandingSequence, but also requires IN_FLIGHT and
     * ignores whether the sequence was already offered.
     */
    public static boolean landingWindowOpen(TardisData data, long now) {
        if (data.flightState() != TardisData.FlightState.IN_FLIGHT) return false;
        if (data.pendingHandbrake()) return false;
        if (data.flightDancesRemaining() > 0 || FlightDanceEngine.active(data)) return false;
        if (now < data.flightDeparture() + takeoffTicks(data)) return false;
        if (!data.vortexFlightEnabled()) return true;
        if (data.flightControlMode() == FlightControlMode.UNSTABILISED) {
            return now >= data.flightArrival();
        }
        return now >= data.flightArrival() - landTicks(data);
    }

    private static boolean readyForLandingSequence(TardisData data, long now) {
        if (data.pendingHandbrake() || data.landingSequenceOffered()) return false;
        if (data.flightDancesRemaining() > 0 || FlightDanceEngine.active(data)) return false;
        if (now < data.flightDeparture() + takeoffTicks(data)) return false;
        if (!data.vortexFlightEnabled()) return true;
        if (data.flightControlMode() == FlightControlMode.UNSTABILISED) {
            return now >= data.flightArrival();
        }
        return now >= data.flightArrival() - landTicks(data);
    }

    private static void offerLandingSequence(net.minecraft.server.MinecraftServer server,
                                             TardisSavedData saved, TardisData data) {
        // A console sequence other than "materialise" blocks the offer. With no sequence active,
        // the ship's console API is asked to start "materialise" as a sequence action. The offered
        // flag is set and the announcement made only when that sequence is already active or
        // starts successfully.
        ControlSequenceRecipe active = ControlSequenceEngine.recipe(data);
        if (active != null && !"materialise".equals(active.id().getPath())) return;
        if (active == null) {
            var api = Gallifrey.tardises().get(server, data.id());
            if (api.isEmpty()) return;
            var started = api.get().console().start(TardisMod.id("materialise"), ActionSource.sequence());
            if (!started.succeeded()) return;
        }
        data.setLandingSequenceOffered(true);
        saved.setDirty();
        announceLandingReady(server, data);
    }

    /**
     * Shows an action-bar message to every player in the interior dimension, then plays
     * "landing_ready" at the console anchor or, if none is set, at the interior door.
     */
    private static void announceLandingReady(net.minecraft.server.MinecraftServer server, TardisData data) {
        ResourceKey<Level> interiorDim = data.interiorDimension();
        if (interiorDim == null) return;
        var msg = net.minecraft.network.chat.Component
                .translatable("gallifreys_legacy.console.sequence.land.ready");
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (player.level().dimension().equals(interiorDim)) {
                player.displayClientMessage(msg, true);
            }
        }
        ServerLevel level = server.getLevel(interiorDim);
        if (level == null) return;
        BlockPos pos = data.consoleAnchor();
        if (pos == null) pos = data.interiorDoorPos();
        if (pos == null) return;
        TardisAudioMatrix.play(level, pos, data, "landing_ready");
    }

    /**
     * True when a ship has stayed in its current flight phase well past its scheduled end, or is
     * overdue in flight with a pending handbrake or no destination.
     */
    private static boolean isFlightStuck(TardisData data, long now) {
        long overdue = now - data.flightArrival();
        return switch (data.flightState()) {
            case TAKING_OFF -> now > data.flightDeparture() + takeoffTicks(data) + STUCK_FLIGHT_GRACE_TICKS;
            case IN_FLIGHT -> {
                if (data.vortexLimbo()) yield false; // UNSTABILISED drift runs until brownout, not until timer.
                if (overdue <= STUCK_FLIGHT_GRACE_TICKS) yield false;
                if (data.pendingHandbrake()) yield true; // Handbrake landing should not loiter in vortex.
                // Past the grace period without a handbrake, an in-flight ship counts as stuck
                // only when its destination is missing.
                yield data.destinationDimension() == null || data.destinationPos() == null;
            }
            case LANDING -> overdue > STUCK_FLIGHT_GRACE_TICKS * 2L;
            default -> false;
        };
    }

    /**
     * Forces a stuck ship to a safe state: finish a due take-off or ground it, land an in-flight ship
     * at its destination (or ground it without one), or clear a wedged LANDING phase.
     */
    private static void recoverStuckFlight(net.minecraft.server.MinecraftServer server,
                                           TardisSavedData saved, TardisData data, long now) {
        TardisMod.LOGGER.warn("TARDIS {} flight stuck in {} — forcing recovery.", data.id(),
                data.flightState());
        switch (data.flightState()) {
            case TAKING_OFF -> {
                if (now >= data.flightDeparture() + takeoffTicks(data)) {
                    dematerialize(server, saved, data);
                } else {
                    markGrounded(server, data);
                    saved.setDirty();
                    syncInteriorFlightState(server, data);
                }
            }
            case IN_FLIGHT -> {
                // A ship with a destination is rematerialised directly, without waiting for a
                // handbrake.
                if (data.destinationDimension() != null && data.destinationPos() != null) {
                    rematerialize(server, saved, data, now);
                } else {
                    sweepFlightArtronRemainder(data);
                    data.clearFlightArtronBudget();
                    markGrounded(server, data);
                    saved.setDirty();
                    syncInteriorFlightState(server, data);
                }
            }
            // The ship is grounded where its exterior stands and its destination is forgotten.
            // Unlike finalizeLanding, this path posts no LandAfter event and does not call
            // ChronologyFlight.completeLanding.
            case LANDING -> {
                sweepFlightArtronRemainder(data);
                data.clearFlightArtronBudget();
                data.clearChronoFlightIntent();
                markGrounded(server, data);
                data.setDestination(null, null);
                TardisHull.restoreMiss(data);
                saved.setDirty();
                syncInteriorFlightState(server, data);
            }
            default -> {
                markGrounded(server, data);
                saved.setDirty();
                syncInteriorFlightState(server, data);
            }
        }
    }

    /** Rebuilds the active-flight index once after load. */
    private static void ensureFlightIndex(TardisSavedData saved) {
        if (flightsIndexed) return;
        flightsIndexed = true;
        for (TardisData data : saved.all().values()) {
            if (data.flightState() != TardisData.FlightState.GROUNDED) {
                ACTIVE_FLIGHTS.add(data.id());
            }
        }
    }

    /**
     * Returns a ship to GROUNDED: releases its landing chunk, resets console and flight transient
     * state, seals the doors for a while and relinks the interior portals.
     */
    private static void markGrounded(net.minecraft.server.MinecraftServer server, TardisData data) {
        ACTIVE_FLIGHTS.remove(data.id());
        LANDING_EXTEND_RETRIES.remove(data.id());
        // Interrupted takeoff/landing paths land here without reaching finalizeLanding — drop the
        // forced-chunk pin even when the state jumps straight to GROUNDED.
        ResourceKey<Level> pinDim = data.exteriorDimension();
        BlockPos pinPos = data.exteriorPos();
        if (pinDim != null && pinPos != null) {
            ServerLevel pinLevel = server.getLevel(pinDim);
            if (pinLevel != null) {
                releaseLandingChunk(pinLevel, new ChunkPos(pinPos));
            }
        }
        data.setFlightState(TardisData.FlightState.GROUNDED);
        data.setConsoleHandbrake(true);
        data.setConsoleLockingDown(true);
        data.setConsoleSequenceId("NONE");
        data.setConsoleSequenceStep(0);
        data.setConsoleCsrControl("");
        data.setVortexLimbo(false);
        data.setPendingHandbrake(false);
        data.setLandingSequenceOffered(false);
        FlightDanceEngine.endGrounded(server, data);
        DanceConsequences.extinguish(server, data);
        data.clearFlightDanceGrounded();
        // Re-enable the vortex drive if it was only switched off for this flight; every
        // completion path funnels through here.
        if (data.restoreVortexAfterFlight()) {
            data.setVortexFlightEnabled(true);
            data.setRestoreVortexAfterFlight(false);
        }
        // Vetoed pads are forgotten so a later flight can try the same pads again.
        // ACCEPTED_LANDING is not touched here; postLandAfter removes that entry.
        VETOED_PADS.remove(data.id());
        data.setDoorSealUntil(server.overworld().getGameTime()
                + TardisConfig.POST_FLIGHT_DOOR_SEAL_TICKS.get());
        clearExteriorMaterialisationPhase(server, data);
        // Portals are relinked right away, and a second relink is handed to server.execute.
        com.garnelia.gallifreyslegacy.portal.TardisPortalManager
                .ensureInteriorPortalsLinkedFresh(server, data);
        server.execute(() -> com.garnelia.gallifreyslegacy.portal.TardisPortalManager
                .ensureInteriorPortalsLinkedFresh(server, data));
        PilotExactTakeoff.clearTakeoffIntent(data);
    }

    /** Ends any materialisation phase on the landed exterior's block entity. */
    private static void clearExteriorMaterialisationPhase(net.minecraft.server.MinecraftServer server,
                                                          TardisData data) {
        ResourceKey<Level> dim = data.exteriorDimension();
        BlockPos pos = data.exteriorPos();
        if (dim == null || pos == null) return;
        ServerLevel exteriorLevel = server.getLevel(dim);
        if (exteriorLevel == null) return;
        if (exteriorLevel.getBlockEntity(pos) instanceof TardisExteriorBlockEntity be) {
            be.endMaterialisationPhaseForGrounded(exteriorLevel);
        }
    }

    // ── Phase handlers ───────────────────────────────────────────────────────

    /**
     * Drives the take-off phase: starts the exterior's phase-out and hands off to
     * {@link #dematerialize} once it has finished.
     */
    private static void advanceTakeoff(net.minecraft.server.MinecraftServer server,
                                       TardisSavedData saved, TardisData data, long now) {
        ResourceKey<Level> dim = data.exteriorDimension();
        BlockPos pos = data.exteriorPos();
        if (dim == null || pos == null) {
            dematerialize(server, saved, data);
            return;
        }
        ServerLevel level = server.getLevel(dim);
        if (level == null) {
            dematerialize(server, saved, data);
            return;
        }
        // A falling shell is still in the air: keep its chunk loaded and wait.
        if (hasFallingShell(level, data.id())) {
            keepChunkTicking(level, pos);
            return;
        }
        if (level.getBlockEntity(pos) instanceof TardisExteriorBlockEntity be) {
            if (data.takeoffGravityPending()) {
                be.tryTakeoffGravityFall(level);
                keepChunkTicking(level, pos);
                return;
            }
            if (!data.takeoffPhaseStarted()) {
                PilotExactTakeoff.startPhaseOut(server, data, level, be, now);
                return;
            }
            // Dematerialises when the phase has reached its end tick or the block entity is no
            // longer phasing. A phase still running is waited out on later ticks.
            if (be.isPhasing() && now >= be.phaseEndGameTime()) {
                dematerialize(server, saved, data);
            } else if (!be.isPhasing()) {
                dematerialize(server, saved, data);
            }
        } else if (data.takeoffPhaseStarted() && now >= data.flightDeparture() + takeoffTicks(data)) {
            dematerialize(server, saved, data);
        } else if (!data.takeoffGravityPending()) {
            PilotExactTakeoff.startPhaseOutIfReady(server, data, level, pos);
        }
    }

    /** Erases the exterior block, leaving the ship non-existent for the middle of the flight. */
    private static void dematerialize(net.minecraft.server.MinecraftServer server,
                                      TardisSavedData saved, TardisData data) {
        ResourceKey<Level> dim = data.exteriorDimension();
        BlockPos pos = data.exteriorPos();
        if (dim != null && pos != null) {
            ServerLevel level = server.getLevel(dim);
            if (level != null) {
                ServerLevel interior = server.getLevel(data.interiorDimension());
                // Portals bound to the exterior and any falling shell of this ship are cleared
                // before the block goes.
                com.garnelia.gallifreyslegacy.portal.TardisPortalManager.removeExteriorBoundPortals(
                        level, interior, data);
                discardFallingShell(level, data.id());
                // Thin cover (snow/carpet) under the exterior may be stripped when the block is
                // removed; capture it **before** removeBlock.
                BlockPos groundCell = pos.below();
                BlockState groundCover = level.getBlockState(groundCell);
                // Also capture the cell two blocks below.
                BlockPos lowerGroundCell = pos.below(2);
                BlockState lowerGroundCover = level.getBlockState(lowerGroundCell);
                // Flag the block entity as relocating before its block is removed.
                if (level.getBlockEntity(pos) instanceof TardisExteriorBlockEntity be) {
                    be.markRelocating();
                }
                // Level.removeBlock replaces the block with the block form of the cell's fluid
                // state, which is air when the cell holds no fluid.
                level.removeBlock(pos, false);
                // Cover goes back only into cells that removing the exterior left as air.
                restoreThinCoverIfCleared(level, groundCell, groundCover);
                restoreThinCoverIfCleared(level, lowerGroundCell, lowerGroundCover);
            }
        }
        data.clearExteriorPlacement();
        PilotExactTakeoff.clearTakeoffIntent(data);
        data.setFlightState(TardisData.FlightState.IN_FLIGHT);
        saved.setDirty();
        syncInteriorFlightState(server, data);
        TardisMod.LOGGER.debug("TARDIS {} dematerialised — in flight.", data.id());
    }

    /** Places the exterior at the destination and starts its materialisation + landing waits. */
    private static void rematerialize(net.minecraft.server.MinecraftServer server,
                                      TardisSavedData saved, TardisData data, long now) {
        ResourceKey<Level> dim = data.destinationDimension();
        BlockPos dest = data.destinationPos();
        ServerLevel level = dim == null ? null : server.getLevel(dim);
        if (dim == null || dest == null || level == null) {
            TardisMod.LOGGER.warn("TARDIS {} could not rematerialise (missing destination) — grounding.",
                    data.id());
            sweepFlightArtronRemainder(data);
            data.clearFlightArtronBudget();
            markGrounded(server, data);
            saved.setDirty();
            syncInteriorFlightState(server, data);
            return;
        }

        if (data.destinationExact()) {
            // A negative destination facing means the ship's current exterior facing and diagonal
            // are used.
            int facingBits = data.destinationFacing() >= 0 ? data.destinationFacing() : data.exteriorFacing();
            Direction facing = Direction.from2DDataValue(facingBits);
            boolean diagonal = data.destinationFacing() >= 0 ? data.destinationDiagonal() : data.exteriorDiagonal();
            if (landingVetoed(server, data, dim, dest, facing, diagonal,
                    data.destinationPerpStep(), data.destinationDepthStep())) {
                // A vetoed exact pad leads to an emergency landing: the destination is scattered
                // and rematerialise runs once more with vetoes bypassed.
                emergencyAfterVeto(server, saved, data, now);
                return;
            }
            rememberLanding(data, dim, dest, facingBits, diagonal,
                    data.destinationPerpStep(), data.destinationDepthStep());
            PilotExactLanding.rematerialize(server, saved, data, now);
            return;
        }

        rematerializeAuto(server, saved, data, now, level, dim, dest);
    }

    private static void rememberLanding(TardisData data, ResourceKey<Level> dim, BlockPos pos,
                                        int facing, boolean diagonal, int perpStep, int depthStep) {
        ACCEPTED_LANDING.put(data.id(), new WorldLocation(dim, pos, facing, diagonal, perpStep, depthStep));
    }

    /**
     * The FORCE_LAND flag stops recursion. Inside the forced retry, landingVetoed returns false,
     * and a nested call here returns at once. The ThreadLocal is reset in finally even if
     * rematerialise throws, so later landings on this thread are vetoed normally again.
     */
    private static void emergencyAfterVeto(net.minecraft.server.MinecraftServer server,
                                           TardisSavedData saved, TardisData data, long now) {
        if (FORCE_LAND.get()) return;
        scatterHardCrashDestination(data, server);
        FORCE_LAND.set(true);
        try {
            rematerialize(server, saved, data, now);
        } finally {
            FORCE_LAND.set(false);
        }
    }

    /**
     * Posts LandBefore for the pad; a cancelled pad is remembered and stays vetoed until the ship
     * is grounded.
     */
    private static boolean landingVetoed(net.minecraft.server.MinecraftServer server,
                                         TardisData data, ResourceKey<Level> dim, BlockPos target,
                                         Direction facing, boolean diagonal,
                                         int perpStep, int depthStep) {
        // Keys are packed block positions without the dimension. A pad refused once is reported as
        // vetoed again without another LandBefore being posted. A ship with no API handle posts
        // nothing and is never vetoed.
        if (FORCE_LAND.get()) return false;
        long key = target.asLong();
        var seen = VETOED_PADS.computeIfAbsent(data.id(), id -> new java.util.HashSet<>());
        if (seen.contains(key)) return true;
        var api = Gallifrey.tardises().get(server, data.id());
        if (api.isEmpty()) return false;
        WorldLocation spot = new WorldLocation(dim, target, facing.get2DDataValue(), diagonal,
                perpStep, depthStep);
        ShipEvents.LandBefore before = new ShipEvents.LandBefore(api.get(),
                com.garnelia.gallifreyslegacy.api.tardis.internal.SessionGate.source(), spot);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(before);
        if (!before.isCanceled()) return false;
        seen.add(key);
        return true;
    }

    /**
     * Reports the spot remembered by rememberLanding and removes it, so it is reported once. If
     * none was remembered, the current exterior placement with grid steps 0 is reported. The HADS
     * landing report runs whether or not an event was posted.
     */
    private static void postLandAfter(net.minecraft.server.MinecraftServer server, TardisData data) {
        var api = Gallifrey.tardises().get(server, data.id());
        WorldLocation spot = ACCEPTED_LANDING.remove(data.id());
        if (spot == null && data.exteriorDimension() != null && data.exteriorPos() != null) {
            spot = new WorldLocation(data.exteriorDimension(), data.exteriorPos(),
                    data.exteriorFacing(), data.exteriorDiagonal(), 0, 0);
        }
        if (api.isPresent() && spot != null) {
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                    new ShipEvents.LandAfter(api.get(), SessionGate.source(), spot));
        }
        com.garnelia.gallifreyslegacy.console.physical.ConsoleSequenceActions
                .reportHadsLanding(server, data);
    }

    private static void rematerializeAuto(net.minecraft.server.MinecraftServer server,
                                          TardisSavedData saved, TardisData data, long now,
                                          ServerLevel level, ResourceKey<Level> dim, BlockPos dest) {
        // Clamps Y into the build range. For a level spanning −64..319, a destination Y of 400
        // becomes 319 and −100 becomes −64.
        int y = Math.max(level.getMinBuildHeight(),
                Math.min(level.getMaxBuildHeight() - 1, dest.getY()));
        BlockPos target = new BlockPos(dest.getX(), y, dest.getZ());
        // Loads the target chunk before the landing-safety probes read blocks there.
        level.getChunkAt(target);
        int destFacing = data.destinationFacing();
        Direction facing = Direction.from2DDataValue(destFacing >= 0 ? destFacing : data.exteriorFacing());
        boolean diagonal = destFacing >= 0 ? data.destinationDiagonal() : data.exteriorDiagonal();
        int destPerpStep = data.destinationPerpStep();
        int destDepthStep = data.destinationDepthStep();
        var plannedGrid = com.garnelia.gallifreyslegacy.model.TardisExteriorGridOffset
                .fromSteps(destPerpStep, destDepthStep);
        boolean emergency = false;
        // The push is paired with the pop in the finally block below, so it is undone however this
        // block exits, including when a probe throws.
        com.garnelia.gallifreyslegacy.api.landing.LandingApiHooks.push(data);
        try {
        // Anti-gravity ships skip the spot search entirely and land at the clamped destination,
        // still subject to vetoes.
        if (!data.antiGrav()) {
            boolean openAir = TardisLandingSafety.rematerializeInOpenAir(
                    level, target, data.exteriorType(), facing, diagonal, plannedGrid);
            if (openAir) {
                if (destFacing >= 0) {
                    facing = Direction.from2DDataValue(destFacing);
                    diagonal = data.destinationDiagonal();
                }
            } else {
                // Try the resolver's spot, then a rotation at subsurface destinations; an allowed
                // spot wins over a soft-rejected one.
                TardisLandingSafety.LandingSpot chosen = null;
                TardisLandingSafety.LandingSpot softFallback = null;
                TardisLandingSafety.LandingSpot resolved = RematerialiseLanding.resolve(
                        level, target, data.exteriorType(), facing, diagonal, destPerpStep, destDepthStep);
                // The resolver's spot is tried first. A rotated spot is tried only for subsurface
                // destinations when no allowed spot has been found. An allowed spot beats a
                // soft-rejected one, the first soft-rejected spot is kept as the fallback, and
                // hard rejections (including a null spot) are discarded.
                switch (verdictFor(level, resolved)) {
                    case ALLOW -> chosen = resolved;
                    case SOFT_REJECT -> softFallback = resolved;
                    default -> { }
                }
                if (chosen == null && TardisLandingSafety.isSubsurfaceDestination(level, target)) {
                    TardisLandingSafety.LandingSpot rotated =
                            TardisLandingSafety.optimizeRotationAt(level, target, data.exteriorType(),
                                    facing, diagonal, true, false);
                    switch (verdictFor(level, rotated)) {
                        case ALLOW -> chosen = rotated;
                        case SOFT_REJECT -> { if (softFallback == null) softFallback = rotated; }
                        default -> { }
                    }
                }

                if (chosen != null) {
                    target = chosen.pos();
                    facing = chosen.facing();
                    diagonal = chosen.diagonal();
                    destPerpStep = chosen.grid().perpStep();
                    destDepthStep = chosen.grid().depthStep();
                } else if (softFallback != null) {
                    target = softFallback.pos();
                    facing = softFallback.facing();
                    diagonal = softFallback.diagonal();
                    destPerpStep = softFallback.grid().perpStep();
                    destDepthStep = softFallback.grid().depthStep();
                } else {
                    // Nothing acceptable: fall back to the geometry-safe rest position.
                    BlockPos geometry = TardisExteriorShapes.landingRestPosFragileAware(level, target);
                    if (com.garnelia.gallifreyslegacy.api.landing.LandingApiHooks
                            .acceptCandidate(level, geometry, facing, diagonal).vetoed()) {
                        TardisMod.LOGGER.warn("TARDIS {} landing: every candidate at {} in {} was hard-rejected by a landing validator — falling back to geometry-safe placement.",
                                data.id(), geometry, dim.location());
                    }
                    target = geometry;
                }
                // An explicit destination facing overrides the chosen spot's facing and diagonal,
                // while the spot's position and grid steps are kept.
                if (destFacing >= 0) {
                    facing = Direction.from2DDataValue(destFacing);
                    diagonal = data.destinationDiagonal();
                }
            }
        }
        // Re-clamps Y, because a chosen or geometry spot may lie outside the build range.
        target = new BlockPos(target.getX(),
                Math.max(level.getMinBuildHeight(), Math.min(level.getMaxBuildHeight() - 1, target.getY())),
                target.getZ());

        // If the final target is vetoed, the geometry rest position of the original destination is
        // tried with the same facing and grid steps. If that position is the same or is vetoed
        // too, the landing becomes an emergency.
        if (landingVetoed(server, data, dim, target, facing, diagonal, destPerpStep, destDepthStep)) {
            BlockPos geometry = TardisExteriorShapes.landingRestPosFragileAware(level, dest);
            geometry = new BlockPos(geometry.getX(),
                    Math.max(level.getMinBuildHeight(),
                            Math.min(level.getMaxBuildHeight() - 1, geometry.getY())),
                    geometry.getZ());
            if (!geometry.equals(target)
                    && !landingVetoed(server, data, dim, geometry, facing, diagonal,
                    destPerpStep, destDepthStep)) {
                target = geometry;
            } else {
                emergency = true;
            }
        }
        if (!emergency)
            rememberLanding(data, dim, target, facing.get2DDataValue(), diagonal,
                    destPerpStep, destDepthStep);
        } finally {
            com.garnelia.gallifreyslegacy.api.landing.LandingApiHooks.pop();
        }

        // The emergency landing runs after the pop has executed, so the nested rematerialise
        // starts outside this push.
        if (emergency) {
            emergencyAfterVeto(server, saved, data, now);
            return;
        }

        com.garnelia.gallifreyslegacy.model.TardisExteriorGridOffset.Offset landingGrid =
                com.garnelia.gallifreyslegacy.model.TardisExteriorGridOffset
                        .fromSteps(destPerpStep, destDepthStep);
        // Snow under the footprint is normalised before the block is placed, so the exterior does
        // not rest on uneven layers.
        TardisExteriorShapes.normalizeSnowUnderFootprint(level, target, facing, diagonal,
                data.exteriorType(), landingGrid);
        // Water and lava at the target are read before placement and become the WATERLOGGED and
        // LAVALOGGED properties.
        net.minecraft.world.level.material.FluidState fluid = level.getFluidState(target);
        BlockState state = com.garnelia.gallifreyslegacy.registry.ModBlocks.TARDIS_EXTERIOR.get().defaultBlockState()
                .setValue(TardisExteriorBlock.FACING, facing)
                .setValue(TardisExteriorBlock.DIAGONAL, diagonal)
                .setValue(TardisExteriorBlock.PERP_HALF, destPerpStep)
                .setValue(TardisExteriorBlock.DEPTH_HALF, destDepthStep)
                .setValue(TardisExteriorBlock.WATERLOGGED, fluid.is(net.minecraft.tags.FluidTags.WATER))
                .setValue(TardisExteriorBlock.LAVALOGGED, fluid.is(net.minecraft.tags.FluidTags.LAVA));
        // Door flags are copied from the interior door, so the placed exterior shows the same door
        // state as the interior.
        state = com.garnelia.gallifreyslegacy.portal.TardisDoorSync.applyDoorFlags(state,
                com.garnelia.gallifreyslegacy.portal.TardisDoorSync.readInteriorDoorFlags(server, data));
        int land = landTicks(data);
        // Computed against the final target. It tells the block entity it materialised above its
        // rest position and may fall afterwards.
        boolean needsGravityFall = TardisLandingSafety
                .rematerializeInOpenAir(level, target, data.exteriorType(), facing, diagonal, landingGrid);
        // The state, flags and timing are set before the block is placed. For example, at now 2000
        // with landing 100, the arrival becomes 2100, and that is when the tick loop calls
        // finalizeLanding.
        data.setFlightState(TardisData.FlightState.LANDING);
        data.setVortexLimbo(false);
        data.setPendingHandbrake(false);
        data.setFlightTiming(data.flightDeparture(), now + land);
        saved.setDirty();
        syncInteriorFlightState(server, data);

        // Place the exterior at the landing spot; its block entity plays the materialisation phase.
        level.setBlock(target, state, Block.UPDATE_NEIGHBORS);
        data.setExteriorLocation(dim, target, facing.get2DDataValue(), diagonal);
        if (level.getBlockEntity(target) instanceof TardisExteriorBlockEntity be) {
            be.setTardisId(data.id());
            be.applySyncedExteriorType(data.exteriorType());
            be.setMaterializedAboveRest(needsGravityFall);
            // Phase 2 ends at now + land and lasts land ticks, matching the arrival set above.
            be.setPhase(2, now + land, land);
            keepChunkTicking(level, target);
            be.onRematerialized(level);
        } else {
            keepChunkTicking(level, target);
            // Without a block entity, the door proxy blocks are placed here directly.
            com.garnelia.gallifreyslegacy.block.TardisDoorProxyBlock.placeProxies(
                    level, target, facing, diagonal, data.exteriorType());
            data.setExteriorLocation(dim, target, facing.get2DDataValue(), diagonal);
            level.sendBlockUpdated(target, state, state, Block.UPDATE_ALL);
        }
        TardisFlightSounds.playLand(server, data, level, target);
        if (data.scannerView()) {
            com.garnelia.gallifreyslegacy.portal.ScannerViews.holdResync(server, data);
        }

        TardisMod.LOGGER.debug("TARDIS {} rematerialising at {} in {}.", data.id(), target,
                dim.location());
    }

    /**
     * A null spot counts as HARD_REJECT. Otherwise the landing validators judge position, facing
     * and diagonal; grid steps are not passed to them.
     */
    private static com.garnelia.gallifreyslegacy.api.landing.LandingApiHooks.Accept verdictFor(
            ServerLevel level, @Nullable TardisLandingSafety.LandingSpot spot) {
        if (spot == null) {
            return com.garnelia.gallifreyslegacy.api.landing.LandingApiHooks.Accept.HARD_REJECT;
        }
        return com.garnelia.gallifreyslegacy.api.landing.LandingApiHooks.acceptCandidate(
                level, spot.pos(), spot.facing(), spot.diagonal());
    }

    /**
     * Puts back {@link SnowLayerBlock}/{@link CarpetBlock} cover captured before the exterior was
     * removed, if its cell was left empty.
     */
    private static void restoreThinCoverIfCleared(ServerLevel level, BlockPos pos, BlockState oldState) {
        // Only snow layers and carpets are restored, only into an air cell, and with UPDATE_ALL so
        // clients see them.
        if (!(oldState.getBlock() instanceof SnowLayerBlock)
                && !(oldState.getBlock() instanceof CarpetBlock)) {
            return;
        }
        if (level.getBlockState(pos).isAir()) {
            level.setBlock(pos, oldState, Block.UPDATE_ALL);
        }
    }

    /** Releases and discards every falling shell of this TARDIS in the level. */
    private static void discardFallingShell(ServerLevel level, UUID tardisId) {
        // Each shell releases its own forced chunk before it is discarded, so its chunk is not
        // left forced.
        forEachFallingShell(level, shell -> {
            if (tardisId.equals(shell.tardisId())) {
                shell.releaseForcedLandingChunk(level);
                shell.discard();
            }
        });
    }

    /** Grounds a LANDING ship once its falling shell has touched down. */
    public static void completeLandingAfterTouchdown(net.minecraft.server.MinecraftServer server,
                                                     java.util.UUID tardisId) {
        if (server == null || tardisId == null) return;
        TardisSavedData saved = TardisSavedData.get(server.overworld());
        TardisData data = saved.get(tardisId).orElse(null);
        if (data == null || data.flightState() != TardisData.FlightState.LANDING) return;
        LANDING_EXTEND_RETRIES.remove(tardisId);
        ResourceKey<Level> dim = data.exteriorDimension();
        BlockPos pos = data.exteriorPos();
        if (dim != null && pos != null) {
            ServerLevel level = server.getLevel(dim);
            if (level != null) {
                if (level.getBlockEntity(pos) instanceof TardisExteriorBlockEntity be) {
                    be.refreshDoorCollision(level);
                }
                releaseLandingChunk(level, new ChunkPos(pos));
            }
        }
        sweepFlightArtronRemainder(data);
        data.clearFlightArtronBudget();
        markGrounded(server, data);
        postLandAfter(server, data);
        ChronologyFlight.completeLanding(server, saved, data);
        PilotExactLanding.clearLandingIntent(data);
        data.setDestination(null, null);
        TardisHull.restoreMiss(data);
        saved.setDirty();
        syncInteriorFlightState(server, data);
        if (data.scannerView()) {
            com.garnelia.gallifreyslegacy.portal.ScannerViews.holdResync(server, data);
        }
        TardisMod.LOGGER.debug("TARDIS {} landed after gravity touchdown.", data.id());
    }

    /**
     * Ends the LANDING phase: while a falling shell is still in the air or the exterior is not yet
     * supported, waits in short steps (up to {@link #MAX_LANDING_EXTEND_RETRIES} times), then grounds
     * the ship.
     */
    private static void finalizeLanding(net.minecraft.server.MinecraftServer server,
                                        TardisSavedData saved, TardisData data) {
        ResourceKey<Level> dim = data.exteriorDimension();
        BlockPos pos = data.exteriorPos();
        if (dim != null && pos != null) {
            ServerLevel level = server.getLevel(dim);
            if (level != null) {
                if (level.getBlockEntity(pos) instanceof TardisExteriorBlockEntity be) {
                    // A phase still running at arrival is cut off before support is checked.
                    if (be.isPhasing()) be.setPhase(0, 0, 0);
                    // Do not ground the ship while a falling shell still stands in for the exterior.
                    if (hasFallingShell(level, data.id())) {
                        // merge starts the count at 1 and adds 1 per wait. This counter is shared
                        // with the unsupported-footprint branch below, so both kinds of wait use
                        // up the same cap of 120.
                        int retries = LANDING_EXTEND_RETRIES.merge(data.id(), 1, Integer::sum);
                        if (retries < MAX_LANDING_EXTEND_RETRIES) {
                            waitForGravityLanding(server, saved, data, level, pos);
                            return;
                        }
                        // Shell never touched down — force recovery rather than looping forever.
                        TardisMod.LOGGER.warn("TARDIS {} landing timed out waiting for falling shell — forcing grounded.", data.id());
                        // After the timeout the shell is discarded. The method then continues to
                        // the support check at the block entity's position.
                        discardFallingShell(level, data.id());
                        LANDING_EXTEND_RETRIES.remove(data.id());
                        releaseLandingChunk(level, new ChunkPos(pos));
                    }
                    Direction facing = be.getBlockState().getValue(TardisExteriorBlock.FACING);
                    BlockState extState = be.getBlockState();
                    // Settled when gravity doesn't apply here or the footprint is directly supported.
                    boolean subsurfaceDest = TardisLandingSafety.isSubsurfaceDestination(level, pos);
                    boolean aquaticDest = TardisLandingSafety.isAquaticLandingContext(level, pos, null, null);
                    // The ship counts as settled when gravity does not apply to it, gravity is off
                    // in the config, the spot is subsurface or aquatic, or the footprint is
                    // directly supported.
                    boolean settled = data.ignoresGravity()
                            || !TardisConfig.ENABLE_GRAVITY.get()
                            || subsurfaceDest || aquaticDest
                            || TardisExteriorBlockEntity.footprintDirectlySupported(level, pos, facing,
                            extState.getValue(TardisExteriorBlock.DIAGONAL), data.exteriorType(),
                                    com.garnelia.gallifreyslegacy.block.TardisExteriorBlock.gridOffset(extState));
                    if (settled) {
                        LANDING_EXTEND_RETRIES.remove(data.id());
                        be.refreshDoorCollision(level);
                    } else if (be.tryHandoffToGravityIfUnsupported(level) || hasFallingShell(level, data.id())) {
                        waitForGravityLanding(server, saved, data, level, pos);
                        return;
                    } else {
                        int retries = LANDING_EXTEND_RETRIES.merge(data.id(), 1, Integer::sum);
                        if (retries < MAX_LANDING_EXTEND_RETRIES) {
                            waitForGravityLanding(server, saved, data, level, pos);
                            return;
                        }
                        TardisMod.LOGGER.warn("TARDIS {} landing timed out waiting for gravity — forcing grounded.", data.id());
                        LANDING_EXTEND_RETRIES.remove(data.id());
                        releaseLandingChunk(level, new ChunkPos(pos));
                    }
                } else {
                    // No exterior block entity: wait for a falling shell, up to the retry cap.
                    if (hasFallingShell(level, data.id())) {
                        waitForGravityLanding(server, saved, data, level, pos);
                        return;
                    }
                    int retries = LANDING_EXTEND_RETRIES.merge(data.id(), 1, Integer::sum);
                    if (retries < MAX_LANDING_EXTEND_RETRIES) {
                        waitForGravityLanding(server, saved, data, level, pos);
                        return;
                    }
                    TardisMod.LOGGER.warn("TARDIS {} landing timed out waiting for falling shell — forcing grounded.", data.id());
                    LANDING_EXTEND_RETRIES.remove(data.id());
                    releaseLandingChunk(level, new ChunkPos(pos));
                }
                releaseLandingChunk(level, new ChunkPos(pos));
            }
        }
        // The same closing steps as completeLandingAfterTouchdown. The Artron sweep and budget
        // clear come before markGrounded, and the destination is forgotten after the LandAfter and
        // chronology steps.
        sweepFlightArtronRemainder(data);
        data.clearFlightArtronBudget();
        markGrounded(server, data);
        postLandAfter(server, data);
        ChronologyFlight.completeLanding(server, saved, data);
        PilotExactLanding.clearLandingIntent(data);
        data.setDestination(null, null);
        com.garnelia.gallifreyslegacy.hull.TardisHull.restoreMiss(data);
        saved.setDirty();
        syncInteriorFlightState(server, data);
        if (data.scannerView()) {
            com.garnelia.gallifreyslegacy.portal.ScannerViews.holdResync(server, data);
        }
        TardisMod.LOGGER.debug("TARDIS {} landed.", data.id());
    }

    /**
     * A linear scan over every entity in the level, repeated on each call, including each take-off
     * tick while a shell exists.
     */
    private static boolean hasFallingShell(ServerLevel level, java.util.UUID tardisId) {
        for (Entity entity : level.getAllEntities()) {
            if (entity instanceof com.garnelia.gallifreyslegacy.entity.TardisFallingExteriorEntity shell
                    && tardisId.equals(shell.tardisId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Visits shells of every ship. Callers filter by tardisId where they need to.
     */
    private static void forEachFallingShell(ServerLevel level,
                                            java.util.function.Consumer<com.garnelia.gallifreyslegacy.entity.TardisFallingExteriorEntity> action) {
        for (Entity entity : level.getAllEntities()) {
            if (entity instanceof com.garnelia.gallifreyslegacy.entity.TardisFallingExteriorEntity shell) {
                action.accept(shell);
            }
        }
    }

    /**
     * Re-forcing the chunk restarts its timeout, and the arrival is moved 20 ticks ahead, so the
     * tick loop calls finalizeLanding again after one second. The departure tick is kept
     * unchanged.
     */
    private static void waitForGravityLanding(net.minecraft.server.MinecraftServer server,
                                              TardisSavedData saved, TardisData data,
                                              ServerLevel level, BlockPos pos) {
        keepChunkTicking(level, pos);
        data.setFlightTiming(data.flightDeparture(), server.overworld().getGameTime() + 20L);
        saved.setDirty();
    }

    // ── Interior sync & emergency landings ──────────────────────────────

    /** Pushes flight state to the interior door and refreshes the console monitor's viewers. */
    public static void syncInteriorImmersion(net.minecraft.server.MinecraftServer server,
                                             TardisData data) {
        // Also refreshes the console monitor's viewers, which the private sync does not do.
        syncInteriorFlightState(server, data);
        com.garnelia.gallifreyslegacy.console.ConsoleMonitor.syncViewers(server, data.id());
    }

    /** Pushes flight state, Space/Time Throttle, Artron and flight control to the interior door BlockEntity. */
    private static void syncInteriorFlightState(net.minecraft.server.MinecraftServer server,
                                                TardisData data) {
        // Does nothing when the interior level is not loaded, no door position is stored, or no
        // interior door block entity is there.
        ServerLevel interior = server.getLevel(data.interiorDimension());
        BlockPos doorPos = data.interiorDoorPos();
        if (interior == null || doorPos == null) return;
        if (interior.getBlockEntity(doorPos) instanceof TardisInteriorDoorBlockEntity door) {
            door.syncFlightStateNow(data);
            door.syncThrottleNow(data.spaceTimeThrottle());
            door.syncArtronNow(data);
            door.syncFlightControlNow(data);
        }
    }

    private static void sweepFlightArtronRemainder(TardisData data) {
        // owed is budget minus spent. Differences of 1e-6 or less are treated as nothing. For
        // example, a budget of 50 with 42.5 spent owes 7.5. consumeArtronUpTo is asked for that
        // amount, and whatever it returns is added to the spent total.
        double owed = data.flightArtronBudget() - data.flightArtronSpent();
        if (owed > 1e-6) {
            data.addFlightArtronSpent(data.consumeArtronUpTo(owed));
        }
    }

    /**
     * Brownout grace ran out mid-flight: land at once. With enough emergency reserve the landing is
     * controlled and draws from that reserve; otherwise the destination is scattered as a hard crash.
     */
    private static void triggerEmergencyRemat(net.minecraft.server.MinecraftServer server,
                                              TardisSavedData saved, TardisData data, long now) {
        // The emergency reserve decides between a controlled landing and a hard crash.
        boolean controlled = data.artron().emergency()
                >= TardisConfig.ARTRON_EMERGENCY_REMAT_MIN.get();
        // The configured minimum is both the threshold and the amount drawn. For example, with a
        // minimum of 100, an emergency reserve of 120 lands under control and draws 100, while a
        // reserve of 80 crashes with a scattered destination.
        if (controlled) {
            com.garnelia.gallifreyslegacy.power.PowerBus.tryDraw(server, data,
                    com.garnelia.gallifreyslegacy.api.power.ArtronSubsystem.FLIGHT,
                    TardisConfig.ARTRON_EMERGENCY_REMAT_MIN.get());
        } else {
            scatterHardCrashDestination(data, server);
        }
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new com.garnelia.gallifreyslegacy.api.event.TardisEmergencyLandEvent(
                        server, com.garnelia.gallifreyslegacy.internal.ApiInternals.wrap(data), controlled));
        // The event is posted before rematerialising, with the handbrake set and limbo cleared.
        // The distress state is cleared only after the ship has been placed.
        data.setPendingHandbrake(true);
        data.setVortexLimbo(false);
        rematerialize(server, saved, data, now);
        data.artron().clearDistress();
        saved.setDirty();
        notifyEmergencyLand(server, data, controlled);
    }

    /** A failed flight dance crashes the ship: ends the dance, scatters the destination and lands hard. */
    static boolean crashFromDance(net.minecraft.server.MinecraftServer server,
                                  TardisSavedData saved, TardisData data, long now) {
        // Always returns true. The dance is ended with reason CRASHED and cleared before the
        // catastrophe effects, the scatter and the uncontrolled emergency landing run.
        FlightDanceEngine.view(data).ifPresent(dance ->
                net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                        new com.garnelia.gallifreyslegacy.api.event.TardisFlightDanceEvent.Ended(
                                server, com.garnelia.gallifreyslegacy.internal.ApiInternals.wrap(data), dance,
                                com.garnelia.gallifreyslegacy.api.event.TardisFlightDanceEvent.Ended.Reason.CRASHED)));
        data.clearFlightDance();
        DanceConsequences.catastrophe(server, data);
        scatterHardCrashDestination(data, server);
        data.setPendingHandbrake(true);
        data.setVortexLimbo(false);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new com.garnelia.gallifreyslegacy.api.event.TardisEmergencyLandEvent(
                        server, com.garnelia.gallifreyslegacy.internal.ApiInternals.wrap(data), false,
                        com.garnelia.gallifreyslegacy.api.event.TardisEmergencyLandEvent.Cause.FLIGHT_DANCE));
        rematerialize(server, saved, data, now);
        // Landing aftershock at the crash site.
        DanceConsequences.landingBlast(server, data);
        notifyEmergencyLand(server, data, false);
        saved.setDirty();
        return true;
    }

    /** Hard crash: scatters the destination by up to 48 blocks on each horizontal axis. */
    private static void scatterHardCrashDestination(TardisData data,
                                                    net.minecraft.server.MinecraftServer server) {
        // Each offset is drawn from −48..48 inclusive. A (0, 0) draw becomes dx 16, so the ship
        // never lands on the original column. For example, destination (100, 70, −20) with dx −30
        // and dz 5 becomes (70, 70, −15). Y, facing and grid steps are kept. A missing destination
        // or unloaded level leaves it unchanged.
        ResourceKey<Level> dim = data.destinationDimension();
        BlockPos dest = data.destinationPos();
        if (dim == null || dest == null) return;
        ServerLevel level = server.getLevel(dim);
        if (level == null) return;
        net.minecraft.util.RandomSource rng = level.getRandom();
        int dx = rng.nextIntBetweenInclusive(-48, 48);
        int dz = rng.nextIntBetweenInclusive(-48, 48);
        if (dx == 0 && dz == 0) dx = 16;
        BlockPos scattered = dest.offset(dx, 0, dz);
        data.setDestination(dim, scattered, data.destinationFacing(), data.destinationDiagonal(),
                data.destinationPerpStep(), data.destinationDepthStep());
    }

    /**
     * Wrong-control penalty: Artron bleed, a destination shove and a delayed arrival. {@code severe}
     * triples the bleed, widens the shove and, in flight, drops the ship into vortex limbo.
     */
    public static void punishOutOfSequence(net.minecraft.server.MinecraftServer server,
                                           TardisData data,
                                           boolean severe) {
        // The bleed is the configured amount, tripled when severe.
        data.consumeArtronUpTo(TardisConfig.CONSOLE_WRONG_CONTROL_ARTRON.get() * (severe ? 3.0 : 1.0));
        // Also shove the destination so a repeat offender drifts further each time.
        if (data.destinationDimension() != null && data.destinationPos() != null) {
            net.minecraft.util.RandomSource rng = server.overworld().getRandom();
            int span = severe ? 28 : 10;
            // nextInt(2·span + 1) − span gives −span..span, that is ±10 normally or ±28 when
            // severe. A zero shove on both axes becomes 4 or 12 blocks along X.
            int dx = rng.nextInt(span * 2 + 1) - span;
            int dz = rng.nextInt(span * 2 + 1) - span;
            if (dx == 0 && dz == 0) dx = severe ? 12 : 4;
            data.setDestination(data.destinationDimension(), data.destinationPos().offset(dx, 0, dz),
                    data.destinationFacing(), data.destinationDiagonal(), data.destinationPerpStep(),
                    data.destinationDepthStep());
        }
        // The arrival moves 60 ticks (3 s) later, or 200 ticks (10 s) when severe, whatever the
        // flight state.
        data.setFlightTiming(data.flightDeparture(), data.flightArrival() + (severe ? 200 : 60));
        if (severe) {
            if (data.flightState() == TardisData.FlightState.IN_FLIGHT) {
                data.setVortexLimbo(true);
                syncInteriorFlightState(server, data);
            }
        }
        TardisSavedData.get(server.overworld()).setDirty();
    }

    private static void notifyLimbo(net.minecraft.server.MinecraftServer server, TardisData data) {
        var msg = net.minecraft.network.chat.Component
                .translatable("gallifreys_legacy.message.flight.vortex_limbo");
        broadcastToInterior(server, data, msg);
    }

    private static void notifyEmergencyLand(net.minecraft.server.MinecraftServer server,
                                            TardisData data, boolean controlled) {
        var msg = net.minecraft.network.chat.Component.translatable(
                controlled ? "gallifreys_legacy.message.flight.emergency_remat"
                        : "gallifreys_legacy.message.flight.hard_crash");
        broadcastToInterior(server, data, msg);
    }

    /**
     * Uses the action bar for every player currently in the interior dimension. Nothing is sent if
     * the ship has no interior dimension.
     */
    private static void broadcastToInterior(net.minecraft.server.MinecraftServer server,
                                            TardisData data,
                                            net.minecraft.network.chat.Component msg) {
        ResourceKey<Level> interiorDim = data.interiorDimension();
        if (interiorDim == null) return;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (player.level().dimension().equals(interiorDim)) {
                player.displayClientMessage(msg, true);
            }
        }
    }

    // ── Duration formulas ────────────────────────────────────────────────────

    /**
     * Planned IN_FLIGHT duration: distance-based, scaled by the throttle and adjustable through a
     * FlightSpeedCalculation event. Zero when vortex flight is disabled.
     */
    public static int travelTicks(TardisData data) {
        // For example, 1000 blocks within one dimension gives 60 + 400 = 460 raw ticks. A throttle
        // multiplier of 2.0 doubled by UNSTABILISED gives 460 / 4 = 115 ticks. The
        // FlightSpeedCalculation listeners then see 115, and their result is floored at 40.
        // Missing placement or destination gives 40 raw, and a different dimension gives 1200 raw.
        // The event is posted on every call, including replanning.
        if (!data.vortexFlightEnabled()) return 0;
        ResourceKey<Level> oDim = data.exteriorDimension();
        BlockPos o = data.exteriorPos();
        ResourceKey<Level> dDim = data.destinationDimension();
        BlockPos d = data.destinationPos();
        int raw;
        if (oDim == null || o == null || dDim == null || d == null) {
            raw = MIN_TRAVEL_TICKS;
        } else if (!oDim.equals(dDim)) {
            raw = CROSS_DIM_TRAVEL_TICKS;
        } else {
            double dist = Math.sqrt(o.distSqr(d));
            raw = (int) Math.round(BASE_TRAVEL_TICKS + dist * TICKS_PER_BLOCK);
        }
        raw = Math.max(MIN_TRAVEL_TICKS, Math.min(MAX_TRAVEL_TICKS, raw));

        // Space/Time Throttle sets cruise speed (travel time is inverse to it).
        double speed = SpaceTimeThrottle.bySetting(data.spaceTimeThrottle()).speedMultiplier();
        // Unstabilised flight cruises twice as fast.
        if (data.flightControlMode() == FlightControlMode.UNSTABILISED) {
            speed *= 2.0;
        }
        int ticks = Math.max(MIN_TRAVEL_TICKS, (int) Math.round(raw / speed));
        com.garnelia.gallifreyslegacy.api.tardis.ShipEvents.FlightSpeedCalculation speedEvent =
                new com.garnelia.gallifreyslegacy.api.tardis.ShipEvents.FlightSpeedCalculation(data.id(), ticks);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(speedEvent);
        return Math.max(MIN_TRAVEL_TICKS, speedEvent.ticks());
    }

    private static int takeoffTicks(TardisData data) {
        // The take-off length comes from the take-off sound's duration, scaled by the hull.
        return com.garnelia.gallifreyslegacy.hull.TardisHull.scalePhase(
                data, TardisFlightSounds.takeoffDurationTicks(data));
    }

    private static int landTicks(TardisData data) {
        // The landing length comes from the landing sound's duration, scaled by the hull.
        return com.garnelia.gallifreyslegacy.hull.TardisHull.scalePhase(
                data, TardisFlightSounds.landDurationTicks(data));
    }

    /** Formats a tick count as seconds, or minutes and seconds for long flights. */
    public static String formatDuration(long ticks) {
        // Negative input counts as 0, and partial seconds are dropped. For example, 2530 ticks is
        // 126 s and gives "2m 6s", while 390 ticks gives "19s".
        long totalSeconds = Math.max(0, ticks) / 20L;
        long minutes = totalSeconds / 60L;
        long seconds = totalSeconds % 60L;
        if (minutes > 0) return minutes + "m " + seconds + "s";
        return seconds + "s";
    }
}
