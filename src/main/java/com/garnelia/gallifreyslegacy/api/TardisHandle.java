package com.garnelia.gallifreyslegacy.api;

import com.garnelia.gallifreyslegacy.api.access.IssuedKeyView;
import com.garnelia.gallifreyslegacy.api.access.KeyRole;
import com.garnelia.gallifreyslegacy.api.audio.TardisAudioSlot;
import com.garnelia.gallifreyslegacy.api.chrono.ChronoSessionView;
import com.garnelia.gallifreyslegacy.api.doorway.DoorwayMode;
import com.garnelia.gallifreyslegacy.api.flight.ControlMode;
import com.garnelia.gallifreyslegacy.api.flight.FlightDanceView;
import com.garnelia.gallifreyslegacy.api.flight.FlightPhase;
import com.garnelia.gallifreyslegacy.api.power.PowerState;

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

import org.jetbrains.annotations.Nullable;

/**
 * Read-only view of a TARDIS.
 */
public interface TardisHandle {

    UUID id();

    UUID owner();

    String ownerName();

    ResourceLocation exteriorType();

    /** {@code true} while the Chameleon Circuit is engaged. */
    boolean chameleonEngaged();

    /**
     * The true exterior type while the Chameleon Circuit is engaged, or {@code null}.
     */
    @Nullable
    ResourceLocation chameleonTrueExterior();

    ResourceLocation interiorType();

    ResourceKey<Level> interiorDimension();

    /**
     * This is null when the exterior has no world placement. Check it before resolving a level
     * from the key.
     */
    @Nullable
    ResourceKey<Level> exteriorDimension();

    /**
     * This may be null independently of exteriorDimension, so both need a null check before use.
     */
    @Nullable
    BlockPos exteriorPos();

    BlockPos interiorDoorPos();

    String name();

    int color();

    boolean locked();

    /**
     * Each issued key stores this value at mint as IssuedKeyView.issuedAtGen. A key from an
     * earlier generation is what KeyValidity.STALE reports.
     */
    int lockGeneration();

    /**
     * This only answers yes or no for a player. Use roleOf or hasRoleAtLeast when Guest, Pilot and
     * Master must be told apart.
     */
    boolean isAuthorized(UUID playerUuid);

    /**
     * @deprecated Boolean read only ({@link #isAuthorized}) — cannot distinguish
     * Master from Pilot from Guest. Prefer {@link #accessRoster} / {@link #roleOf}.
     */
    @Deprecated
    Set<UUID> authorizedPlayers();

    /** Read-only access roster keyed by player UUID. */
    Map<UUID, KeyRole> accessRoster();

    /** Role granted to {@code playerUuid}, or null if unrostered. */
    @Nullable
    KeyRole roleOf(UUID playerUuid);

    /** Whether {@code playerUuid}'s role is at least {@code required}. */
    boolean hasRoleAtLeast(UUID playerUuid, KeyRole required);

    /** Count of active (non-revoked) issued keys. */
    int activeIssuedKeyCount();

    // === Per-seat issued-key ledger ===

    /** The issued keys of this TARDIS. */
    List<IssuedKeyView> issuedKeys();

    // === Flight / physics ===

    FlightPhase flightPhase();

    /**
     * Read flightPhase for the finer state. This is the plain boolean form of the flight state.
     */
    boolean isFlying();

    /**
     * Game time of the active jump's departure / arrival.
     */
    long flightDeparture();

    long flightArrival();

    int spaceTimeThrottle();

    ControlMode controlMode();

    boolean vortexFlightEnabled();

    boolean vortexLimbo();

    boolean pendingHandbrake();

    // === Dance Mode ===

    /**
     * The Dance state of the flight, if available.
     */
    Optional<FlightDanceView> flightDance();

    /**
     * The ids of the damaged flight controls on this ship.
     */
    List<String> damagedFlightControls();

    /**
     * {@code true} when the exterior doors are sealed.
     */
    boolean doorsSealed(MinecraftServer server);

    /**
     * This is null when no destination is set. A non-null value can still lack a dimension or
     * position, so check WorldLocation.isComplete before using it.
     */
    @Nullable
    WorldLocation destination();

    /**
     * hasPreviousLocation gives the same presence test without fetching the value.
     */
    @Nullable
    WorldLocation previousLocation();

    /** {@code true} iff a previous location is stored. */
    boolean hasPreviousLocation();

    // === Energy / internal power grid ===

    double artronEnergy();

    double artronMax();

    // === Unified capacitor bank ===

    double artronMain();

    double artronBuffer();

    double artronEmergency();

    double artronBufferMax();

    double artronEmergencyMax();

    // === Capacity tiers ===

    /** Computed flyable artron ceiling. */
    double artronFlyableMax();

    int artronCapacityTiers();

    /** Count of installed capacitors. */
    int capacitorCount();

    // === Flight artron budget ===

    /** The flight artron budget for the current jump. */
    double flightArtronBudget();

    /** Artron still available to charge this flight. */
    double flightArtronRemaining();

    // === Power state ===

    boolean powered();

    /**
     * Coarse power view: {@link PowerState#ON ON}, {@link PowerState#LIMP LIMP} or
     * {@link PowerState#OFF OFF}.
     */
    PowerState powerState();

    /**
     * {@code true} iff the TARDIS is running in the limp state.
     */
    boolean limp();

    /**
     * {@code true} while the brownout lockout is active.
     */
    boolean brownout();

    /**
     * Remaining brownout grace, or {@code 0} when no grace is running.
     */
    int brownoutGraceTicks();

    // === Doors / locks ===

    /**
     * The doorway open-state mode. {@link #tuckedDoorway()} is orthogonal.
     */
    DoorwayMode doorwayMode();

    /**
     * Whether the interior doorway is tucked behind the vestibule.
     * Orthogonal to {@link #doorwayMode()}.
     */
    boolean tuckedDoorway();

    /**
     * The vestibule position, or {@code null} when this TARDIS has no vestibule.
     */
    @Nullable
    BlockPos vestibulePos();

    /**
     * Whether a vestibule airlock hop is active for the given direction.
     */
    boolean tuckedVestibuleHopActive(boolean arg);

    /**
     * Whether any vestibule airlock hop is active on this TARDIS.
     */
    boolean anyTuckedVestibuleHopActive();

    boolean physLock();

    boolean antiGrav();

    boolean adventureMode();

    // === Spatial query persistence ===

    /**
     * The dimensions this TARDIS has sampled.
     */
    java.util.Set<ResourceKey<Level>> sampledDimensions();

    // === Navigation ===

    /** The console's saved waypoints. */
    List<WaypointView> waypoints();

    /**
     * The chrono destination in server-tick time.
     */
    long chronoDestinationTick();

    /**
     * Whether a chrono engage is pending.
     */
    boolean pendingChronoEngage();

    /**
     * Whether a chrono return is pending.
     */
    boolean pendingChronoReturn();

    /**
     * The chrono navigation session of this ship.
     */
    ChronoSessionView chronoSession();

    // === Audio ===

    /**
     * The audio choice set for one {@link TardisAudioSlot}.
     */
    String audioChoice(TardisAudioSlot slot);

    /**
     * String-keyed twin of the typed read. Unknown ids return {@code "default"}.
     */
    default String audioChoice(String cueId) {
        // A null slot from byId never reaches the typed read. The literal "default" is returned in
        // its place.
        TardisAudioSlot slot = TardisAudioSlot.byId(cueId);
        return slot != null ? audioChoice(slot) : "default";
    }

    /** Door-cue volume multiplier. */
    float audioDoorVolume();

    /** Flight-cue volume multiplier. */
    float audioFlightVolume();

    /** Ambient-hum volume multiplier. */
    float audioHumVolume();

    /** Control-click volume multiplier. */
    float audioControlVolume();

    /** Per-category audio volume for a {@link TardisAudioSlot.Category}. */
    default float audioVolume(TardisAudioSlot.Category category) {
        // The switch has no default branch. A new Category constant will stop this from compiling
        // until a matching case and volume getter are added.
        return switch (category) {
            case DOORS -> audioDoorVolume();
            case FLIGHT -> audioFlightVolume();
            case AMBIENT -> audioHumVolume();
            case CONSOLE -> audioControlVolume();
        };
    }

    /**
     * Sound root for the flight composition.
     */
    ResourceLocation flightSoundRoot();

    /**
     * Sound root for the land composition.
     */
    ResourceLocation landSoundRoot();
}
