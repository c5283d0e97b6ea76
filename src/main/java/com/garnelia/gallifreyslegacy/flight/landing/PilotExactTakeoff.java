/*
 * Begins a pilot takeoff from the exterior's current position and pose. begin records whether the
 * exterior must fall first and either starts that fall on the block entity or goes straight to
 * startPhaseOut. startPhaseOut acts once per takeoff, guarded by takeoffPhaseStarted, and sets the
 * full flight end time and phase 1 on the block entity. startPhaseOutIfReady lets code that holds
 * only a position start it while the flight state is TAKING_OFF, and clearTakeoffIntent resets
 * both flags.
 */
package com.garnelia.gallifreyslegacy.flight.landing;

import com.garnelia.gallifreyslegacy.TardisMod;
import com.garnelia.gallifreyslegacy.blockentity.TardisExteriorBlockEntity;
import com.garnelia.gallifreyslegacy.content.TardisFlightSounds;
import com.garnelia.gallifreyslegacy.data.TardisData;
import com.garnelia.gallifreyslegacy.data.TardisSavedData;
import com.garnelia.gallifreyslegacy.flight.TardisFlightManager;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Vortex departure: optional gravity fall, then the same-position phase-out sequence.
 */
public final class PilotExactTakeoff {
    private PilotExactTakeoff() {
    }

    public static void begin(MinecraftServer server, TardisData data, ServerLevel level,
            BlockPos origin, BlockState state, long now) {
        PilotFlightPose.Pose pose = PilotFlightPose.fromExterior(origin, state);
        boolean fallPending = PilotFlightPose.needsGravityFall(level, pose, data.exteriorType());
        data.setTakeoffGravityPending(fallPending);
        // Resetting the started flag lets startPhaseOut's guard admit this takeoff.
        data.setTakeoffPhaseStarted(false);

        // If no exterior block entity is at the origin, only the two flags above change.
        if (level.getBlockEntity(origin) instanceof TardisExteriorBlockEntity be) {
            TardisFlightManager.keepChunkTicking(level, origin);
            // A pending fall marks the exterior as above rest and starts the fall, leaving the
            // phase-out for a later startPhaseOutIfReady or startPhaseOut call.
            if (fallPending) {
                be.setMaterializedAboveRest(true);
                be.tryTakeoffGravityFall(level);
                TardisMod.LOGGER.info("TARDIS {} pilot takeoff from {} \u2014 falling before dematerialisation.",
                        data.id(), origin);
            } else {
                startPhaseOut(server, data, level, be, now);
            }
        }
    }

    public static void startPhaseOut(MinecraftServer server, TardisData data, ServerLevel level,
            TardisExteriorBlockEntity be, long now) {
        // Repeat calls return early, so timings and phase are not restarted mid-takeoff.
        if (data.takeoffPhaseStarted()) {
            return;
        }
        int takeoff = TardisFlightSounds.takeoffDurationTicks(data);
        int travel = TardisFlightManager.travelTicks(data);
        int land = TardisFlightSounds.landDurationTicks(data);
        // The end time covers the whole flight: now 1000 with takeoff 40, travel 200 and land 60
        // gives 1300.
        data.setFlightTiming(data.flightDeparture(), now + takeoff + travel + land);
        data.setTakeoffPhaseStarted(true);
        data.clearTakeoffGravityPending();
        be.setMaterializedAboveRest(false);
        // Phase 1 covers only the takeoff part, ending at now plus takeoff.
        be.setPhase(1, now + takeoff, takeoff);
        TardisSavedData.get(server.overworld()).setDirty();
        TardisFlightManager.syncInteriorImmersion(server, data);
        TardisMod.LOGGER.info("TARDIS {} pilot takeoff phase-out at {}.", data.id(), be.getBlockPos());
    }

    /** Starts the phase-out if a takeoff is in progress and has not begun phasing yet. */
    public static void startPhaseOutIfReady(MinecraftServer server, TardisData data, ServerLevel level,
            BlockPos pos) {
        if (data.flightState() != TardisData.FlightState.TAKING_OFF || data.takeoffPhaseStarted()) {
            return;
        }
        if (level.getBlockEntity(pos) instanceof TardisExteriorBlockEntity be) {
            // The current time is taken from the overworld game clock.
            startPhaseOut(server, data, level, be, server.overworld().getGameTime());
        }
    }

    public static void clearTakeoffIntent(TardisData data) {
        data.clearTakeoffGravityPending();
        data.setTakeoffPhaseStarted(false);
    }
}
