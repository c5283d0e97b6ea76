/*
 * Implements the public TardisHandle by reading each value from one held TardisData at call time,
 * so nothing is cached and later changes to that data show up on the next call. Most accessors
 * delegate straight to the data. Enum and waypoint conversions go through ApiBridges, energy
 * figures come from the data's artron record, power status from ArtronEnergyManager and
 * PowerStateMachine, and chronology state from ChronologySessionManager keyed by the TARDIS id.
 * Issued keys and waypoints are rebuilt into fresh unmodifiable lists on each call.
 */
package com.garnelia.gallifreyslegacy.internal;

import com.garnelia.gallifreyslegacy.access.IssuedKey;
import com.garnelia.gallifreyslegacy.api.TardisHandle;
import com.garnelia.gallifreyslegacy.api.WaypointView;
import com.garnelia.gallifreyslegacy.api.WorldLocation;
import com.garnelia.gallifreyslegacy.api.access.IssuedKeyView;
import com.garnelia.gallifreyslegacy.api.access.KeyRole;
import com.garnelia.gallifreyslegacy.api.audio.TardisAudioSlot;
import com.garnelia.gallifreyslegacy.api.chrono.ChronoSessionView;
import com.garnelia.gallifreyslegacy.api.doorway.DoorwayMode;
import com.garnelia.gallifreyslegacy.api.flight.ControlMode;
import com.garnelia.gallifreyslegacy.api.flight.FlightDanceView;
import com.garnelia.gallifreyslegacy.api.flight.FlightPhase;
import com.garnelia.gallifreyslegacy.api.power.PowerState;
import com.garnelia.gallifreyslegacy.chronology.ChronologySessionManager;
import com.garnelia.gallifreyslegacy.content.TardisAudioMatrix;
import com.garnelia.gallifreyslegacy.data.TardisData;
import com.garnelia.gallifreyslegacy.data.TardisWaypoint;
import com.garnelia.gallifreyslegacy.flight.FlightDanceEngine;
import com.garnelia.gallifreyslegacy.power.ArtronEnergyManager;
import com.garnelia.gallifreyslegacy.power.PowerStateMachine;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Nullable;

/**
 * Live, read-only view over a single {@link TardisData}. Holds the data reference directly
 * so it is always current.
 */
@ApiStatus.Internal
public final class TardisHandleImpl implements TardisHandle {

    /**
     * The only state, never reassigned; every accessor dereferences it, so it must be non-null.
     */
    private final TardisData data;

    /**
     * ApiInternals.wrap is the shown caller that builds handles this way.
     */
    public TardisHandleImpl(TardisData data) {
        this.data = data;
    }

    /** The wrapped live data. Internal use only. */
    public TardisData data() {
        // Returns the held reference itself; ApiInternals.data(handle) unwraps handles through
        // this.
        return data;
    }

    /**
     * Identity and appearance getters delegate one-to-one; exteriorDimension, exteriorPos and
     * chameleonTrueExterior pass the data's nulls through.
     */
    @Override public UUID id() { return data.id(); }
    @Override public UUID owner() { return data.owner(); }
    @Override public String ownerName() { return data.ownerName(); }
    @Override public ResourceLocation exteriorType() { return data.exteriorType(); }
    @Override public boolean chameleonEngaged() { return data.chameleonEngaged(); }
    @Override @Nullable public ResourceLocation chameleonTrueExterior() { return data.chameleonTrueExterior(); }
    @Override public ResourceLocation interiorType() { return data.interiorType(); }
    @Override public ResourceKey<Level> interiorDimension() { return data.interiorDimension(); }
    @Override @Nullable public ResourceKey<Level> exteriorDimension() { return data.exteriorDimension(); }
    @Override @Nullable public BlockPos exteriorPos() { return data.exteriorPos(); }
    @Override public BlockPos interiorDoorPos() { return data.interiorDoorPos(); }
    @Override public String name() { return data.name(); }
    @Override public int color() { return data.color(); }

    // Lock / access
    @Override public boolean locked() { return data.locked(); }
    @Override public int lockGeneration() { return data.lockGeneration(); }
    @Override public boolean isAuthorized(UUID playerUuid) { return data.isAuthorized(playerUuid); }
    @Override public Set<UUID> authorizedPlayers() { return data.authorizedPlayers(); }
    @Override public Map<UUID, KeyRole> accessRoster() { return data.accessRoster(); }
    @Override public KeyRole roleOf(UUID playerUuid) { return data.roleOf(playerUuid); }
    @Override public boolean hasRoleAtLeast(UUID playerUuid, KeyRole required) { return data.hasRoleAtLeast(playerUuid, required); }
    /**
     * issuedKeys() below lists every stored entry, revoked ones included, each carrying its
     * revoked flag.
     */
    @Override public int activeIssuedKeyCount() { return data.activeIssuedKeyCount(); }

    /**
     * Walks the issued-key map's values and builds one view per key from its seven fields; an
     * empty map gives an empty list, and List.copyOf makes the result unmodifiable.
     */
    @Override
    public List<IssuedKeyView> issuedKeys() {
        var out = new ArrayList<IssuedKeyView>(data.issuedKeys().size());
        for (IssuedKey k : data.issuedKeys().values()) {
            out.add(IssuedKeyView.of(k.keyId(), k.role(), k.issuedTo(), k.issuedToName(),
                    k.issuedAtGen(), k.revoked(), k.serial()));
        }
        return List.copyOf(out);
    }

    // Flight
    @Override public FlightPhase flightPhase() { return ApiBridges.flightPhase(data.flightState()); }
    /**
     * Flight getters read data fields directly except flightPhase and controlMode, which go
     * through ApiBridges, so any mode other than UNSTABILISED reports STABILISED.
     */
    @Override public boolean isFlying() { return data.isFlying(); }
    @Override public long flightDeparture() { return data.flightDeparture(); }
    @Override public long flightArrival() { return data.flightArrival(); }
    @Override public int spaceTimeThrottle() { return data.spaceTimeThrottle(); }
    @Override public ControlMode controlMode() { return ApiBridges.controlMode(data.flightControlMode()); }
    @Override public boolean vortexFlightEnabled() { return data.vortexFlightEnabled(); }
    @Override public boolean vortexLimbo() { return data.vortexLimbo(); }
    @Override public boolean pendingHandbrake() { return data.pendingHandbrake(); }
    /**
     * The dance view is computed by FlightDanceEngine from the data on each call.
     */
    @Override public Optional<FlightDanceView> flightDance() { return FlightDanceEngine.view(data); }
    @Override public List<String> damagedFlightControls() { return data.flightDanceDamagedControls(); }
    /**
     * Unlike the other getters this one needs the server, which is passed straight to the data.
     */
    @Override public boolean doorsSealed(MinecraftServer server) { return data.doorsSealed(server); }

    // Destination / previous location
    @Override
    @Nullable
    public WorldLocation destination() {
        // Only the dimension and position are checked; if both are set, facing and the diagonal,
        // perp and depth values are copied as they stand.
        if (data.destinationDimension() == null || data.destinationPos() == null) return null;
        return new WorldLocation(data.destinationDimension(), data.destinationPos(), data.destinationFacing(),
                data.destinationDiagonal(), data.destinationPerpStep(), data.destinationDepthStep());
    }

    @Override
    @Nullable
    public WorldLocation previousLocation() {
        // Gated on hasPreviousLocation rather than null checks on the individual fields.
        if (!data.hasPreviousLocation()) return null;
        return new WorldLocation(data.previousDimension(), data.previousPos(), data.previousFacing(),
                data.previousDiagonal(), data.previousPerpStep(), data.previousDepthStep());
    }

    @Override public boolean hasPreviousLocation() { return data.hasPreviousLocation(); }

    // Power
    @Override public double artronEnergy() { return data.artronEnergy(); }
    /**
     * Pool levels and caps come from the data's artron record, while artronEnergy above reads a
     * separate data accessor; artronMax is that record's main-pool cap.
     */
    @Override public double artronMax() { return data.artron().mainMax(); }
    @Override public double artronMain() { return data.artron().main(); }
    @Override public double artronBuffer() { return data.artron().buffer(); }
    @Override public double artronEmergency() { return data.artron().emergency(); }
    @Override public double artronBufferMax() { return data.artron().bufferMax(); }
    @Override public double artronEmergencyMax() { return data.artron().emergencyMax(); }
    @Override public double artronFlyableMax() { return data.artron().flyableMax(); }
    @Override public int artronCapacityTiers() { return data.artronCapacityTiers(); }
    /**
     * The count is the size of the artron record's capacitor slot collection.
     */
    @Override public int capacitorCount() { return data.artron().capacitorSlots().size(); }
    @Override public double flightArtronBudget() { return data.flightArtronBudget(); }
    @Override public double flightArtronRemaining() { return data.flightArtronRemaining(); }
    /**
     * Powered and power state are recomputed by their managers on every call rather than stored.
     */
    @Override public boolean powered() { return ArtronEnergyManager.isPowered(data); }
    @Override public PowerState powerState() { return PowerStateMachine.compute(data); }
    @Override public boolean limp() { return data.artron().limp(); }
    @Override public boolean brownout() { return data.artron().brownout(); }
    @Override public int brownoutGraceTicks() { return data.artron().brownoutGraceTicks(); }

    // Doorway / vestibule: the tucked-doorway flag decides the mode; the vestibule is the tucked exterior position.
    @Override
    public DoorwayMode doorwayMode() {
        // Only the tucked-doorway flag is consulted: set gives TUCKED, clear gives MAIN.
        return data.tuckedDoorway() ? DoorwayMode.TUCKED : DoorwayMode.MAIN;
    }

    @Override public boolean tuckedDoorway() { return data.tuckedDoorway(); }
    @Override @Nullable public BlockPos vestibulePos() { return data.tuckedExteriorPos(); }

    // Both hop queries report the tucked-doorway flag; the door leaf is not tracked separately.
    @Override public boolean tuckedVestibuleHopActive(boolean leftLeaf) { return data.tuckedDoorway(); }
    @Override public boolean anyTuckedVestibuleHopActive() { return data.tuckedDoorway(); }

    // Flags
    @Override public boolean physLock() { return data.physLock(); }
    @Override public boolean antiGrav() { return data.antiGrav(); }
    @Override public boolean adventureMode() { return data.adventureMode(); }

    // Sampling
    @Override public Set<ResourceKey<Level>> sampledDimensions() { return data.sampledDimensions(); }

    // Waypoints
    @Override
    public List<WaypointView> waypoints() {
        // Same pattern as issuedKeys: each stored waypoint is converted through
        // ApiBridges.waypointView, then copied into an unmodifiable list.
        var out = new ArrayList<WaypointView>(data.waypoints().size());
        for (TardisWaypoint wp : data.waypoints().values()) {
            out.add(ApiBridges.waypointView(wp));
        }
        return List.copyOf(out);
    }

    // Chronology
    @Override public long chronoDestinationTick() { return data.chronoDestinationTick(); }
    /**
     * Pending chronology flags come straight from the data.
     */
    @Override public boolean pendingChronoEngage() { return data.pendingChronoEngage(); }
    @Override public boolean pendingChronoReturn() { return data.pendingChronoReturn(); }

    /**
     * If ChronologySessionManager holds a session for this id, the view is active with that
     * session's view and anchor ticks; otherwise an inactive view is returned. Both carry the
     * data's destination tick, so a destination of 5000 with no session reads as inactive with
     * destination 5000.
     */
    @Override
    public ChronoSessionView chronoSession() {
        return ChronologySessionManager.get(data.id())
                .map(s -> new ChronoSessionView(true, s.viewTick(), s.anchorTick(),
                        data.chronoDestinationTick()))
                .orElseGet(() -> ChronoSessionView.inactive(data.chronoDestinationTick()));
    }

    // Audio
    @Override public String audioChoice(TardisAudioSlot slot) { return data.audioSlotChoice(slot); }
    /**
     * The slot overload reads audioSlotChoice while this one looks up a cue id through
     * audioChoice.
     */
    @Override public String audioChoice(String cueId) { return data.audioChoice(cueId); }
    @Override public float audioDoorVolume() { return data.audioDoorVolume(); }
    @Override public float audioFlightVolume() { return data.audioFlightVolume(); }
    @Override public float audioHumVolume() { return data.audioHumVolume(); }
    @Override public float audioControlVolume() { return data.audioControlVolume(); }

    @Override
    public ResourceLocation flightSoundRoot() {
        // Flight sounds resolve through the TAKEOFF slot, and landSoundRoot below resolves through
        // LAND.
        return TardisAudioMatrix.soundRootForSlot(data, TardisAudioSlot.TAKEOFF);
    }

    @Override
    public ResourceLocation landSoundRoot() {
        return TardisAudioMatrix.soundRootForSlot(data, TardisAudioSlot.LAND);
    }
}
