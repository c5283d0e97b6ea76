/*
 * Holds the persisted state of one ship that TardisSavedData looks up by ship id. That state
 * covers owner and name, exterior and interior placement, artron stores, access roster and issued
 * keys, flight route and timing, audio choices, chrono session, console toggles, flight-dance
 * progress and hull state. createDefault builds a fresh record from config through the private
 * constructor. save writes the fields to a CompoundTag, most of them only when they differ from
 * their defaults, and load rebuilds a record from such a tag, treating an absent key as the
 * default and migrating legacy keys and ids. Between save and load the record is changed in place
 * through setters, many of which clamp or normalise their input so the fields stay inside the
 * ranges that save and load expect.
 */
package com.garnelia.gallifreyslegacy.data;

import com.garnelia.gallifreyslegacy.TardisMod;
import com.garnelia.gallifreyslegacy.access.IssuedKey;
import com.garnelia.gallifreyslegacy.api.access.KeyRole;
import com.garnelia.gallifreyslegacy.api.audio.TardisAudioCue;
import com.garnelia.gallifreyslegacy.api.audio.TardisAudioSlot;
import com.garnelia.gallifreyslegacy.config.TardisConfig;
import com.garnelia.gallifreyslegacy.console.physical.ConsoleControlId;
import com.garnelia.gallifreyslegacy.content.TardisAudioCueRegistry;
import com.garnelia.gallifreyslegacy.content.TardisAudioMatrix;
import com.garnelia.gallifreyslegacy.content.TardisAudioSource;
import com.garnelia.gallifreyslegacy.content.TardisConsoleRegistry;
import com.garnelia.gallifreyslegacy.dimension.TardisDimensionHelper;
import com.garnelia.gallifreyslegacy.flight.FlightControlMode;
import com.garnelia.gallifreyslegacy.hull.HullState;
import com.garnelia.gallifreyslegacy.model.TardisDoorAlignment;
import com.garnelia.gallifreyslegacy.model.TardisExteriorGridOffset;
import com.garnelia.gallifreyslegacy.model.TardisRotation;
import com.garnelia.gallifreyslegacy.portal.ScannerScreenTune;
import com.garnelia.gallifreyslegacy.power.ArtronCapacityTiers;
import com.garnelia.gallifreyslegacy.power.ArtronSystem;
import com.garnelia.gallifreyslegacy.registry.ModAttachments;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Instances come only from createDefault and load, because the constructor is private. Fields are
 * changed in place, so a setter's effect lasts until the next save writes it out.
 */
public final class TardisData {

    /**
     * Phases of a flight. isFlying counts every phase except GROUNDED as flying, and doorsSealed
     * and throttleChangeLocked both decide from the current phase.
     */
    public enum FlightState {
        /**
         * The order of these constants is the saved format, because save writes the ordinal and
         * byOrdinal reads it back. GROUNDED has to stay first so that a missing key, which getInt
         * reads as 0, loads as a parked ship.
         */
        GROUNDED, TAKING_OFF, IN_FLIGHT, LANDING;

        /**
         * Turns a stored ordinal back into a phase. Any out-of-range value, for example -1 or 4,
         * becomes GROUNDED instead of throwing, so a bad number in a save loads as a landed ship.
         */
        public static FlightState byOrdinal(int ordinal) {
            FlightState[] v = values();
            return ordinal >= 0 && ordinal < v.length ? v[ordinal] : GROUNDED;
        }
    }
    /**
     * Final identity of the ship, written as "id" and used by TardisSavedData lookups such as the
     * one in exteriorTypeForPlacementProbe.
     */
    private final UUID id;
    /**
     * The owning player. roleOf gives MASTER to this UUID without any roster entry, and
     * grantAccess refuses to put the owner into the roster. setOwner changes this field and
     * ownerName together.
     */
    private UUID owner;
    private String ownerName;
    private String name;
    /**
     * Packed 0xRRGGBB colour. setColor masks off everything above the low 24 bits.
     */
    private int color;
    private ResourceLocation exteriorType;
    private ResourceLocation interiorType;
    /**
     * Dimension that holds the interior. save dereferences it without a null check, so it must
     * always be set.
     */
    private ResourceKey<Level> interiorDimension;
    /**
     * Where the exterior stands. It is null for a ship made by createDefault until
     * setExteriorLocation places it, and again after clearExteriorPlacement. save omits this key
     * and exteriorPos while they are null.
     */
    private ResourceKey<Level> exteriorDimension;
    private BlockPos exteriorPos;
    private BlockPos interiorDoorPos;
    /**
     * Stored as a Direction 2D data value and turned back into a Direction by the getter. load
     * defaults it to south when the key is missing, as createDefault does.
     */
    private int interiorDoorFacing;
    /**
     * {@link TardisDoorAlignment} packed offset along the wall (0 = centred).
     */
    private int interiorDoorAlign;
    /**
     * Grid facing of the parked exterior. It is written on every save and reads as 0 when absent.
     */
    private int exteriorFacing;
    private boolean exteriorDiagonal;
    /**
     * This initial value is always replaced in the constructor by ArtronSystem.fromLegacy, and
     * load may replace it again from the "artron" compound.
     */
    private ArtronSystem artron = ArtronSystem.createDefault();
    /**
     * Non-owner players and their roles. Insertion order is kept, so save writes the roster in the
     * order players were granted.
     */
    private final Map<UUID, KeyRole> accessRoster = new LinkedHashMap<>();
    /**
     * Minted keys indexed by keyId. Revoking replaces an entry with a revoked copy instead of
     * removing it, so revoked keys stay listed.
     */
    private final Map<UUID, IssuedKey> issuedKeys = new LinkedHashMap<>();
    /**
     * Bumped to invalidate every key issued under an earlier generation.
     */
    private int lockGeneration;
    /**
     * Highest serial handed out so far, with 0 meaning none. allocateKeySerial pre-increments it,
     * so the first key on a fresh ship gets serial 1.
     */
    private int nextKeySerial;
    /**
     * Saved only when true, and read as false when absent.
     */
    private boolean deadlocked;
    private boolean isomorphic;
    private boolean locked;
    /**
     * Current phase. setFlightState turns null into GROUNDED, so this field is never null.
     */
    private FlightState flightState = FlightState.GROUNDED;
    @Nullable
    private ResourceKey<Level> destinationDimension;
    @Nullable
    private BlockPos destinationPos;
    /**
     * After normalizeDestinationFacing it is either -1 or a grid facing from 0 to 3. save writes
     * it only when it is at least 0, so a missing key loads as -1.
     */
    private int destinationFacing = -1; // -1 = unset
    private boolean destinationDiagonal;
    /** Grid step offsets along the door's along- and depth-axes. */
    private int destinationPerpStep = 1;
    /**
     * Both steps default to 1, the value save leaves out. The destination setters pass them
     * through TardisExteriorGridOffset.clampStep before storing.
     */
    private int destinationDepthStep = 1;
    /** {@code true} when the pilot locked an exact target — landing uses the stored position as-is. */
    private boolean destinationExact;
    /**
     * Scanner view state: whether the view is engaged, plus its aim and zoom.
     * Persisted so it survives a relog.
     */
    private boolean scannerView;
    /**
     * Yaw and pitch are saved only when non-zero. The zoom default of 1.0 is also left out of the
     * tag, and scannerZoom() turns any zoom of 0 or below back into 1.
     */
    private float scannerYaw;
    private float scannerPitch;
    private float scannerZoom = 1.0f;
    /** Console origin block, if known. */
    @Nullable
    private BlockPos consoleAnchor;
    /**
     * Extra display screens. The console screen uses {@link #consoleScreen};
     * each display screen has its own tune in {@link #displayScreenTunes}.
     */
    private final List<BlockPos> displayScreens = new ArrayList<>();
    /**
     * Final and never replaced. load resets this instance and copies the loaded tune into it, so
     * any reference handed out by consoleScreenTune stays the live tune.
     */
    private final ScannerScreenTune consoleScreen = new ScannerScreenTune();
    /** Per-screen tunes keyed by packed block position. */
    private final Map<Long, ScannerScreenTune> displayScreenTunes = new LinkedHashMap<>();

    /**
     * Both gravity flags are cleared by every setDestination call, so starting a new route drops
     * any pending gravity step from the previous one.
     */
    private boolean landingGravityPending;
    private boolean takeoffGravityPending;
    /**
     * Set once takeoff has started.
     */
    private boolean takeoffPhaseStarted;
    /**
     * "Go back": the previous location saved as the return point.
     */
    @Nullable
    private ResourceKey<Level> previousDimension;
    @Nullable
    private BlockPos previousPos;
    /** snapped exterior facing (0–3) and diagonal grid of the pre-flight hull */
    private int previousFacing = -1;
    /**
     * The previous-location group mirrors the destination fields. recordPreviousLocation sets all
     * of them together, and hasPreviousLocation needs both the dimension and the position.
     */
    private boolean previousDiagonal;
    /**
     * Previous-location mirror of the destination perp/depth steps.
     */
    private int previousPerpStep = 1;
    private int previousDepthStep = 1;
    /**
     * Game time of the pending departure/arrival.
     */
    private long flightDeparture;
    /**
     * Departure and arrival game times are written on every save, even when 0, and setFlightTiming
     * sets the two together.
     */
    private long flightArrival;
    /**
     * Overworld game time until which the doors stay sealed; {@code 0} means open
     * (the default). Flight and hull repair also seal the doors, see
     * {@link #doorsSealed}.
     */
    private long doorSealUntilTick;

    /**
     * Space-Time Throttle setting, 1 to 4.
     */
    private int spaceTimeThrottle = 1;

    /**
     * The constructor replaces this initializer with the configured default, but load then forces
     * STABILISED whenever the tag has no key. A brand-new ship therefore follows config, while a
     * reloaded one follows its own saved mode.
     */
    private FlightControlMode flightControlMode = FlightControlMode.STABILISED;
    private boolean vortexLimbo;
    private boolean pendingHandbrake;
    /**
     * Kept in memory only: save does not write it, so a reloaded record starts with false.
     */
    private boolean landingSequenceOffered;

    /** Real exterior while the chameleon circuit is engaged; null when off. */
    @Nullable
    private ResourceLocation chameleonTrueExterior;

    /** Named saved locations, keyed by normalised name. */
    private final Map<String, TardisWaypoint> waypoints = new LinkedHashMap<>();

    /**
     * Adventure mode: only sampled dimensions can be travelled to (see
     * {@link #canTravelTo}).
     */
    private boolean adventureMode;
    /**
     * Dimensions that unlock travel in adventure mode. A set ignores duplicates, which is why
     * sampleDimension can report whether a dimension was new.
     */
    private final Set<ResourceKey<Level>> sampledDimensions = new LinkedHashSet<>();

    private boolean physLock;
    private boolean antiGrav;
    /**
     * The three toggles are saved only when true and read as false when absent. ignoresGravity
     * simply reports antiGrav.
     */
    private boolean stasis;

    /** Exterior shake magnitude, 0 to 3. */
    private int danceShake;

    /**
     * Never negative, because setThermoHeat raises any negative input to 0.
     */
    private int thermoHeat;

    /** Packed fire position; {@link Long#MIN_VALUE} when none. */
    private long thermoFire = Long.MIN_VALUE;

    /**
     * Flight budget extension fraction, 0 to 0.5.
     */
    private double wibblyFraction;

    /** Spin mode: -1, 0 or +1. */
    private int flightSpinMode = -1;

    /**
     * The constructor replaces this with the configured default. save writes the key only when it
     * is false, and load keeps the constructor's value when the key is absent.
     */
    private boolean vortexFlightEnabled = true;
    /**
     * Selected audio pack (null = none).
     */
    @Nullable
    private ResourceLocation flightSoundPack;
    /**
     * One byte per TardisAudioSlot ordinal, each holding a TardisAudioSource ordinal. The array is
     * all zero until setAudioSource runs, and save writes it only when some entry is non-zero.
     */
    private final byte[] audioSlotSources = new byte[TardisAudioSlot.values().length];
    /**
     * One choice string per TardisAudioSlot ordinal. The constructor fills every entry with
     * "default", so no slot starts out null.
     */
    private final String[] audioSlotChoices = new String[TardisAudioSlot.values().length];
    /**
     * Choices for cues that are not fixed slots. load and audioChoice lower-case the keys, while
     * setAllAudioSlotChoices stores custom cue ids exactly as the registry gives them.
     */
    private final LinkedHashMap<String, String> extraAudioChoices = new LinkedHashMap<>();
    /**
     * All four volumes stay between 0 and 2 through clampVolume, both in the setters and in load.
     * save leaves out any volume still at 1.0.
     */
    private float audioDoorVolume = 1.0f;
    private float audioFlightVolume = 1.0f;
    private float audioHumVolume = 1.0f;
    private float audioControlVolume = 1.0f;
    /**
     * When load finds this set on a GROUNDED ship, it turns vortex flight back on and clears the
     * flag.
     */
    private boolean restoreVortexAfterFlight;
    /**
     * tuckedExteriorPos only has meaning while this is true. Turning the flag off clears the
     * position, and save writes the position only alongside the flag.
     */
    private boolean tuckedDoorway;
    @Nullable
    private BlockPos tuckedExteriorPos;
    /**
     * A one-shot request. takePendingVestibuleRemoval hands it out once and clears it, and
     * needsVestibulePurge reports whether one is waiting. save does not write it.
     */
    @Nullable
    private BlockPos pendingVestibuleRemoval;

    /** Chrono mode: destination world tick, -1 when unset. */
    private long chronoDestinationTick = -1L;
    /**
     * The engage flag, the return flag and chronoPilotId form the chrono flight intent.
     * clearChronoFlightIntent resets all three, and isChronoFlight is true while either flag is
     * set.
     */
    private boolean pendingChronoEngage;
    private boolean pendingChronoReturn;

    @Nullable
    private UUID chronoPilotId;

    /** Chrono mode: persisted session state. */

    private boolean chronoSessionActive;
    /**
     * Anchor and view ticks are -1 while no session is active. clearChronoSession sets them back
     * to -1.
     */
    private long chronoAnchorTick = -1L;
    private long chronoViewTick = -1L;
    @Nullable
    private ResourceKey<Level> chronoCenterDimension;
    @Nullable
    private BlockPos chronoCenterPos;
    /**
     * clearChronoSession leaves the radius and the full-dimension flag as they were.
     * beginChronoSession overwrites both, and load restores them only from a saved session,
     * defaulting the radius to 128.
     */
    private int chronoBubbleRadius = 128;
    private boolean chronoFullDimension;

    /**
     * Console UI increment in blocks.
     */
    private int consoleIncrement = 10;
    /**
     * Handbrake on (true) vs released for flight. New ships start with it on.
     */
    private boolean consoleHandbrake = true;
    /**
     * Door-lock phase — true = locking down, false = unlocking.
     */
    private boolean consoleLockingDown = true;
    /**
     * Dematerialisation circuit primed.
     */
    private boolean consoleDematPrimed = true;
    /**
     * System power master.
     */
    private boolean consolePowerOn = true;
    /**
     * Saved only when true, and read as false when absent.
     */
    private boolean consoleAlarms;

    /**
     * Landing-type selector (0 = normal landing).
     */
    private int consoleLandType;

    // ── Console interaction state ─────────────────────────────────────────────
    /** Active console sequence recipe id ("NONE" when idle). */
    private String consoleSequenceId = "NONE";
    /** Index into the active sequence recipe. */
    private int consoleSequenceStep;
    /**
     * Deadline tick for the active sequence. The value 0 is left out of the tag and loads back as
     * 0.
     */
    private long consoleSequenceUntil;
    /** Last control nudged on this console ("" = none). */
    private String consoleCsrControl = "";
    /** Deadline tick until which {@link #consoleCsrControl} is considered live. */
    private long consoleCsrUntil;

    // ── Flight dance state ───────────────────────────────────────────────────

    /** Active flight-dance id ("NONE" when idle). */
    private String flightDanceId = "NONE";
    /**
     * Changing the step through setFlightDanceStep also clears flightDanceMask, so control clicks
     * never carry over from one step to the next.
     */
    private int flightDanceStep;
    /** Clicked-control bitmask toward the current step. */
    private int flightDanceMask;
    /**
     * The deadline and the next-dance tick are both kept at 0 or above by their setters.
     * clearFlightDance resets only the deadline.
     */
    private long flightDanceDeadline;
    private long flightDanceNextAt;
    /**
     * Never negative, because of setFlightDancesRemaining. Only clearFlightDanceGrounded resets
     * it.
     */
    private int flightDancesRemaining;
    /** Damaged flight-dance controls, comma-separated. */
    private String flightDanceDamaged = "";

    /**
     * Starts true and is written only when true. load reads a missing key as false, so a ship with
     * shields off reloads with them off.
     */
    private boolean consoleShields = true;
    /**
     * Final instance shared with callers through hull(). load copies each saved field into it one
     * by one instead of replacing it.
     */
    private final HullState hull = new HullState();
    private boolean consoleHads;
    private boolean consoleCloak;
    private boolean cloakRestore;
    /**
     * Saved only when non-zero, and read as 0 when absent.
     */
    private long cloakRevealAt;
    /** Game tick from which HADS may engage again. */
    private long hadsReadyAt;
    private boolean hadsDisplacement;
    /** Last reported ship location. */
    @Nullable
    private ResourceKey<Level> hadsReportDimension;
    @Nullable
    private BlockPos hadsReportPos;

    /**
     * Console type id. Read with fallback via {@link #consoleType()}.
     */
    private ResourceLocation consoleType = TardisConsoleRegistry.DEFAULT_ID;
    /**
     * Starts true, so save writes the key only when it is false, and load keeps true unless the
     * key is present.
     */
    private boolean consoleLamps = true;
    /**
     * Saved only when true. load assigns it only when the key exists, so an absent key leaves the
     * initial false.
     */
    private boolean consoleLifeSupport;
    private boolean consoleTranslator;
    /**
     * Per-ship sequence-recipe overrides: recipeId → comma-joined step names.
     */
    private final Map<String, String> consoleSequenceOverrides = new LinkedHashMap<>();

    /**
     * Shared by createDefault and load. It turns the single fuel number into an ArtronSystem with
     * capacity level 0 and applies the configured defaults for flight-control mode, adventure mode
     * and vortex flight. load then overrides the flight mode every time, adventure mode every
     * time, and vortex flight only when its key is present.
     */
    private TardisData(UUID id, UUID owner, String ownerName, String name, int color,
            ResourceLocation exteriorType, ResourceLocation interiorType,
            ResourceKey<Level> interiorDimension, ResourceKey<Level> exteriorDimension,
            BlockPos exteriorPos, BlockPos interiorDoorPos, int interiorDoorFacing,
            int exteriorFacing, double fuel, boolean locked) {
        this.id = id;
        this.owner = owner;
        this.ownerName = ownerName;
        this.name = name;
        this.color = color;
        this.exteriorType = exteriorType;
        this.interiorType = interiorType;
        this.interiorDimension = interiorDimension;
        this.exteriorDimension = exteriorDimension;
        this.exteriorPos = exteriorPos;
        this.interiorDoorPos = interiorDoorPos;
        this.interiorDoorFacing = interiorDoorFacing;
        this.exteriorFacing = exteriorFacing;
        // Capacity level 0 here. The legacy branch of load rebuilds the artron stores with the
        // saved tier count when the "artron" compound is absent.
        this.artron = ArtronSystem.fromLegacy(fuel, 0);
        this.locked = locked;
        this.flightControlMode = FlightControlMode.parse(
                TardisConfig.DEFAULT_FLIGHT_CONTROL_MODE.get());
        this.adventureMode = TardisConfig.ADVENTURE_MODE_DEFAULT.get();
        this.vortexFlightEnabled = TardisConfig.VORTEX_FLIGHT_DEFAULT.get();
        // Each slot starts as "default". load may then overwrite these from the saved list or from
        // the pack's last path segment.
        Arrays.fill(audioSlotChoices, "default");
    }
    public static final ResourceLocation DEFAULT_EXTERIOR =
            ResourceLocation.fromNamespaceAndPath("gallifreys_legacy", "exteriors/factory");

    /**
     * The exterior id for a fresh ship, from config, falling back to
     * {@link #DEFAULT_EXTERIOR} if it is unset/malformed.
     */
    public static ResourceLocation defaultExteriorType() {
        // Reads config on every call, so a changed config value applies to the next ship created
        // without a restart.
        return configuredDefault(TardisConfig.DEFAULT_EXTERIOR_TYPE.get(), DEFAULT_EXTERIOR, "exterior");
    }

    /**
     * The owned ship's exterior type for a server-side player, else the configured default.
     */
    public static ResourceLocation exteriorTypeForPlacementProbe(@Nullable Player player, @Nullable Level level) {
        // Only a server-side level can reach the saved data. A client-side level, a null player,
        // or a player whose OWNED_TARDIS is ModAttachments.EMPTY_UUID falls through to the
        // configured default.
        if (player != null && level instanceof ServerLevel server) {
            UUID owned = player.getData(ModAttachments.OWNED_TARDIS);
            if (owned != null && !owned.equals(ModAttachments.EMPTY_UUID)) {
                // Ship records are reached through the overworld's TardisSavedData whatever level
                // the player is in. An unknown id yields null and also falls back to the default.
                TardisData data = TardisSavedData.get(server.getServer().overworld()).get(owned).orElse(null);
                if (data != null) {
                    return data.exteriorType();
                }
            }
        }
        return defaultExteriorType();
    }

    public static final ResourceLocation DEFAULT_INTERIOR =
            ResourceLocation.fromNamespaceAndPath("gallifreys_legacy", "interiors/defaults/classic");

    /**
     * A fresh ship gets an empty name, colour 0x4A6FE3, no exterior placement (null dimension and
     * position), an interior door facing south, exterior facing 0, 100 units of fuel, and a locked
     * state taken from config.
     */
    public static TardisData createDefault(UUID id, UUID owner, String ownerName,
            ResourceKey<Level> interiorDimension, BlockPos interiorDoorPos) {
        return new TardisData(id, owner, ownerName, "", 0x4A6FE3, defaultExteriorType(),
                configuredDefault(TardisConfig.DEFAULT_INTERIOR_TYPE.get(), DEFAULT_INTERIOR, "interior"),
                interiorDimension, null, null, interiorDoorPos,
                Direction.SOUTH.get2DDataValue(), 0, 100.0, TardisConfig.START_LOCKED.get());
    }

    /**
     * Checks in order: a blank value returns the fallback silently, and an unparseable value logs
     * a warning and returns the fallback. Interior ids then go through migrateInteriorId. Exterior
     * ids that match the legacy police box paths are rejected outright, so config
     * "gallifreys_legacy:police_box" gives DEFAULT_EXTERIOR, whereas load turns the same id into
     * exteriors/police_box. Any other kind returns the parsed id as-is.
     */
    private static ResourceLocation configuredDefault(String raw, ResourceLocation fallback, String kind) {
        if (raw == null || raw.isBlank()) {
            return fallback;
        }
        ResourceLocation parsed = ResourceLocation.tryParse(raw);
        if (parsed == null) {
            TardisMod.LOGGER.warn("Invalid default {} id '{}' in config; using {}.", kind, raw, fallback);
            return fallback;
        }
        if ("interior".equals(kind)) {
            return migrateInteriorId(parsed);
        }
        if ("exterior".equals(kind)) {
            if (isLegacyPoliceBoxDefault(parsed)) {
                TardisMod.LOGGER.info("Ignoring stale default exterior id '{}' from config; "
                        + "using current default {}.", raw, fallback);
                return fallback;
            }
            return migrateExteriorId(parsed);
        }
        return parsed;
    }

    /**
     * Identity, types, interior door, facings, artron, lock generation, flight state and timing
     * are always written. Most other fields are written only when they differ from the value load
     * assumes for a missing key, so a missing key always means "default". Key names, including the
     * mixed-case ones such as ScannerView and FlightSpinMode, must match load exactly.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("id", id);
        tag.putUUID("owner", owner);
        // A null owner name or ship name is written as an empty string, so load's getString always
        // finds a string.
        tag.putString("ownerName", ownerName == null ? "" : ownerName);
        tag.putString("name", name == null ? "" : name);
        tag.putInt("color", color);
        tag.putString("exteriorType", exteriorType.toString());
        // Uses the consoleType() accessor, so a null field is still written as
        // TardisConsoleRegistry.DEFAULT_ID.
        tag.putString("consoleType", consoleType().toString());
        tag.putString("interiorType", interiorType.toString());
        tag.putString("interiorDimension", interiorDimension.location().toString());
        if (exteriorDimension != null) {
            tag.putString("exteriorDimension", exteriorDimension.location().toString());
        }
        if (exteriorPos != null) {
            tag.putLong("exteriorPos", exteriorPos.asLong());
        }
        // interiorDoorPos is dereferenced without a null check. Both it and interiorDimension must
        // therefore be set before saving.
        tag.putLong("interiorDoorPos", interiorDoorPos.asLong());
        if (tuckedDoorway) {
            tag.putBoolean("tuckedDoorway", true);
            if (tuckedExteriorPos != null) {
                tag.putLong("tuckedExteriorPos", tuckedExteriorPos.asLong());
            }
        }
        tag.putInt("interiorDoorFacing", interiorDoorFacing);
        if (interiorDoorAlign != 0) {
            tag.putInt("interiorDoorAlign", interiorDoorAlign);
        }
        tag.putInt("exteriorFacing", exteriorFacing);
        if (exteriorDiagonal) {
            tag.putBoolean("exteriorDiagonal", true);
        }
        // The artron compound is authoritative. "fuel" and "artronEnergy" repeat the main store
        // for readers of the legacy layout, and load reads them only to build the constructor's
        // fuel before the compound replaces that.
        tag.put("artron", artron.save());
        tag.putDouble("fuel", artron.main());
        tag.putDouble("artronEnergy", artron.main());
        if (artron.capacityLevel() > 0) {
            tag.putInt("artronCapacityTiers", artron.capacityLevel());
        }
        if (artron.flightBudget() > 0.0) {
            tag.putDouble("flightArtronBudget", artron.flightBudget());
        }
        if (artron.flightSpent() > 0.0) {
            tag.putDouble("flightArtronSpent", artron.flightSpent());
        }
        tag.putBoolean("locked", locked);
        tag.putInt("lockGeneration", lockGeneration);
        if (nextKeySerial > 0) {
            tag.putInt("nextKeySerial", nextKeySerial);
        }
        if (deadlocked) {
            tag.putBoolean("deadlocked", true);
        }
        if (isomorphic) {
            tag.putBoolean("isomorphic", true);
        }
        // Stored as an ordinal, which FlightState.byOrdinal decodes with a GROUNDED fallback.
        tag.putInt("flightState", flightState.ordinal());
        if (destinationDimension != null) {
            tag.putString("destinationDimension", destinationDimension.location().toString());
        }
        if (destinationPos != null) {
            tag.putLong("destinationPos", destinationPos.asLong());
        }
        if (destinationFacing >= 0) {
            tag.putInt("destinationFacing", destinationFacing);
        }
        if (destinationDiagonal) {
            tag.putBoolean("destinationDiagonal", true);
        }
        if (destinationPerpStep != 1) {
            tag.putInt("destinationPerpStep", destinationPerpStep);
        }
        if (destinationDepthStep != 1) {
            tag.putInt("destinationDepthStep", destinationDepthStep);
        }
        if (destinationExact) {
            tag.putBoolean("destinationExact", true);
        }
        if (scannerView) {
            tag.putBoolean("ScannerView", true);
        }
        if (scannerYaw != 0f) {
            tag.putFloat("ScannerYaw", scannerYaw);
        }
        if (scannerPitch != 0f) {
            tag.putFloat("ScannerPitch", scannerPitch);
        }
        if (scannerZoom != 1.0f) {
            tag.putFloat("ScannerZoom", scannerZoom);
        }
        if (consoleAnchor != null) {
            tag.putLong("ConsoleAnchor", consoleAnchor.asLong());
        }
        // Packed positions in list order, so load rebuilds displayScreens in the same order.
        if (!displayScreens.isEmpty()) {
            long[] screens = new long[displayScreens.size()];
            for (int i = 0; i < displayScreens.size(); i++) {
                screens[i] = displayScreens.get(i).asLong();
            }
            tag.putLongArray("DisplayScreens", screens);
        }
        // The console tune is written only when non-default. A missing key leaves the field's
        // fresh default tune in place on load.
        if (!consoleScreen.isDefault()) {
            tag.put("ConsoleScreen", consoleScreen.save());
        }
        // Each non-default tune compound gets an extra "Pos" long holding its packed position,
        // which load uses as the map key. If every tune is default, no list is written at all.
        if (!displayScreenTunes.isEmpty()) {
            ListTag tunes = new ListTag();
            for (Map.Entry<Long, ScannerScreenTune> entry : displayScreenTunes.entrySet()) {
                if (entry.getValue().isDefault()) {
                    continue;
                }
                CompoundTag one = entry.getValue().save();
                one.putLong("Pos", entry.getKey());
                tunes.add(one);
            }
            if (!tunes.isEmpty()) {
                tag.put("DisplayScreenTunes", tunes);
            }
        }
        if (landingGravityPending) {
            tag.putBoolean("landingGravityPending", true);
        }
        if (takeoffGravityPending) {
            tag.putBoolean("takeoffGravityPending", true);
        }
        if (takeoffPhaseStarted) {
            tag.putBoolean("takeoffPhaseStarted", true);
        }
        if (previousDimension != null) {
            tag.putString("previousDimension", previousDimension.location().toString());
        }
        if (previousPos != null) {
            tag.putLong("previousPos", previousPos.asLong());
        }
        if (previousFacing >= 0) {
            tag.putInt("previousFacing", previousFacing);
        }
        if (previousDiagonal) {
            tag.putBoolean("previousDiagonal", true);
        }
        if (previousPerpStep != 1) {
            tag.putInt("previousPerpStep", previousPerpStep);
        }
        if (previousDepthStep != 1) {
            tag.putInt("previousDepthStep", previousDepthStep);
        }
        tag.putLong("flightDeparture", flightDeparture);
        tag.putLong("flightArrival", flightArrival);
        if (doorSealUntilTick != 0L) {
            tag.putLong("doorSealUntilTick", doorSealUntilTick);
        }
        if (spaceTimeThrottle != 1) {
            tag.putInt("spaceTimeThrottle", spaceTimeThrottle);
        }
        // Written as an ordinal only when the mode is not STABILISED. load relies on that: a
        // missing key means STABILISED rather than the config default.
        if (flightControlMode != FlightControlMode.STABILISED) {
            tag.putInt("flightControlMode", flightControlMode.ordinal());
        }
        if (vortexLimbo) {
            tag.putBoolean("vortexLimbo", true);
        }
        if (pendingHandbrake) {
            tag.putBoolean("pendingHandbrake", true);
        }
        if (chameleonTrueExterior != null) {
            tag.putString("chameleonTrueExterior", chameleonTrueExterior.toString());
        }
        if (adventureMode) {
            tag.putBoolean("adventureMode", true);
        }
        if (!sampledDimensions.isEmpty()) {
            ListTag lt = new ListTag();
            for (ResourceKey<Level> dim : sampledDimensions) {
                lt.add(StringTag.valueOf(dim.location().toString()));
            }
            tag.put("sampledDimensions", lt);
        }
        if (physLock) {
            tag.putBoolean("physLock", true);
        }
        if (antiGrav) {
            tag.putBoolean("antiGrav", true);
        }
        if (stasis) {
            tag.putBoolean("stasis", true);
        }
        if (danceShake != 0) {
            tag.putInt("danceShake", danceShake);
        }
        if (thermoHeat != 0) {
            tag.putInt("thermoHeat", thermoHeat);
        }
        if (thermoFire != Long.MIN_VALUE) {
            tag.putLong("thermoFire", thermoFire);
        }
        if (wibblyFraction > 0.0) {
            tag.putDouble("wibblyFraction", wibblyFraction);
        }
        // Written unconditionally, including the default -1.
        tag.putInt("FlightSpinMode", flightSpinMode);
        if (!vortexFlightEnabled) {
            tag.putBoolean("vortexFlightEnabled", false);
        }
        // The pack id is written under both "flightSoundPack" and "audioPack". load prefers
        // "audioPack" and falls back to the other key.
        if (flightSoundPack != null) {
            tag.putString("flightSoundPack", flightSoundPack.toString());
        }
        if (flightSoundPack != null) {
            tag.putString("audioPack", flightSoundPack.toString());
        }
        // Per-slot choice strings; written only when at least one is non-empty.
        boolean anyChoice = false;
        // Entries are written by slot ordinal, with null written as "". If every entry is empty
        // the list is left out, and load then seeds the slots from the pack's last path segment,
        // or keeps the constructor's "default" when there is no pack.
        ListTag choices = new ListTag();
        for (String c : audioSlotChoices) {
            String v = c == null ? "" : c;
            if (!v.isEmpty()) anyChoice = true;
            choices.add(StringTag.valueOf(v));
        }
        if (anyChoice) tag.put("audioSlotChoices", choices);
        // Blank keys are skipped and null values are written as "". The compound is left out if
        // nothing remains.
        if (!extraAudioChoices.isEmpty()) {
            CompoundTag extra = new CompoundTag();
            for (java.util.Map.Entry<String, String> e : extraAudioChoices.entrySet()) {
                if (e.getKey() == null || e.getKey().isBlank()) continue;
                extra.putString(e.getKey(), e.getValue() == null ? "" : e.getValue());
            }
            if (!extra.isEmpty()) tag.put("extraAudioChoices", extra);
        }
        // The byte array is written only if some slot has a non-zero source ordinal.
        boolean anySlot = false;
        for (byte b : audioSlotSources) {
            if (b != 0) {
                anySlot = true;
                break;
            }
        }
        if (anySlot) {
            tag.putByteArray("audioSlotSources", audioSlotSources);
        }
        if (audioDoorVolume != 1.0f) {
            tag.putFloat("audioDoorVolume", audioDoorVolume);
        }
        if (audioFlightVolume != 1.0f) {
            tag.putFloat("audioFlightVolume", audioFlightVolume);
        }
        if (audioHumVolume != 1.0f) {
            tag.putFloat("audioHumVolume", audioHumVolume);
        }
        if (audioControlVolume != 1.0f) {
            tag.putFloat("audioControlVolume", audioControlVolume);
        }
        if (restoreVortexAfterFlight) {
            tag.putBoolean("restoreVortexAfterFlight", true);
        }
        // Waypoints go out in insertion order. load re-keys them by normalised name.
        if (!waypoints.isEmpty()) {
            ListTag list = new ListTag();
            for (TardisWaypoint wp : waypoints.values()) {
                list.add(wp.save());
            }
            tag.put("waypoints", list);
        }
        // Each roster entry stores the UUID and the role's serialized name. load turns any MASTER
        // entry back into PILOT.
        if (!accessRoster.isEmpty()) {
            ListTag list = new ListTag();
            for (java.util.Map.Entry<UUID, KeyRole> e : accessRoster.entrySet()) {
                CompoundTag entry = new CompoundTag();
                entry.putUUID("uuid", e.getKey());
                entry.putString("role", e.getValue().getSerializedName());
                list.add(entry);
            }
            tag.put("accessRoster", list);
        }
        if (!issuedKeys.isEmpty()) {
            ListTag list = new ListTag();
            for (IssuedKey key : issuedKeys.values()) {
                list.add(key.save());
            }
            tag.put("issuedKeys", list);
        }
        // A value of -1 means unset and is left out, and load keeps -1 when the key is absent.
        if (chronoDestinationTick >= 0L) {
            tag.putLong("chronoDestinationTick", chronoDestinationTick);
        }
        if (pendingChronoEngage) {
            tag.putBoolean("pendingChronoEngage", true);
        }
        if (pendingChronoReturn) {
            tag.putBoolean("pendingChronoReturn", true);
        }
        if (chronoPilotId != null) {
            tag.putUUID("chronoPilotId", chronoPilotId);
        }
        // The session compound is written only while a session is active, and load treats its mere
        // presence as an active session.
        if (chronoSessionActive) {
            CompoundTag session = new CompoundTag();
            session.putLong("anchorTick", chronoAnchorTick);
            session.putLong("viewTick", chronoViewTick);
            if (chronoCenterDimension != null) {
                session.putString("centerDimension", chronoCenterDimension.location().toString());
            }
            if (chronoCenterPos != null) {
                session.putLong("centerPos", chronoCenterPos.asLong());
            }
            session.putInt("bubbleRadius", chronoBubbleRadius);
            session.putBoolean("fullDimension", chronoFullDimension);
            tag.put("chronoSession", session);
        }
        if (consoleIncrement != 10) {
            tag.putInt("consoleIncrement", consoleIncrement);
        }
        // The four console switches that start true are written only when false, so an absent key
        // loads as true.
        if (!consoleHandbrake) {
            tag.putBoolean("consoleHandbrake", false);
        }
        if (!consoleLockingDown) {
            tag.putBoolean("consoleLockingDown", false);
        }
        if (!consoleDematPrimed) {
            tag.putBoolean("consoleDematPrimed", false);
        }
        if (!consolePowerOn) {
            tag.putBoolean("consolePowerOn", false);
        }
        if (consoleAlarms) {
            tag.putBoolean("consoleAlarms", true);
        }
        if (consoleLandType != 0) {
            tag.putInt("consoleLandType", consoleLandType);
        }
        // The idle id "NONE" and zero step or deadline values are left out, and load reads their
        // absence as idle.
        if (consoleSequenceId != null && !"NONE".equals(consoleSequenceId)) {
            tag.putString("consoleSequenceId", consoleSequenceId);
        }
        if (consoleSequenceStep != 0) {
            tag.putInt("consoleSequenceStep", consoleSequenceStep);
        }
        if (consoleSequenceUntil != 0L) {
            tag.putLong("consoleSequenceUntil", consoleSequenceUntil);
        }
        if (consoleCsrControl != null && !consoleCsrControl.isEmpty()) {
            tag.putString("consoleCsrControl", consoleCsrControl);
        }
        if (consoleCsrUntil != 0L) {
            tag.putLong("consoleCsrUntil", consoleCsrUntil);
        }
        // The dance fields follow the same rule: written only when non-idle, non-zero or
        // non-empty.
        if (flightDanceId != null && !"NONE".equals(flightDanceId)) {
            tag.putString("flightDanceId", flightDanceId);
        }
        if (flightDanceStep != 0) {
            tag.putInt("flightDanceStep", flightDanceStep);
        }
        if (flightDanceMask != 0) {
            tag.putInt("flightDanceMask", flightDanceMask);
        }
        if (flightDanceDeadline != 0L) {
            tag.putLong("flightDanceDeadline", flightDanceDeadline);
        }
        if (flightDanceNextAt != 0L) {
            tag.putLong("flightDanceNextAt", flightDanceNextAt);
        }
        if (flightDancesRemaining != 0) {
            tag.putInt("flightDancesRemaining", flightDancesRemaining);
        }
        if (flightDanceDamaged != null && !flightDanceDamaged.isEmpty()) {
            tag.putString("flightDanceDamaged", flightDanceDamaged);
        }
        if (consoleShields) {
            tag.putBoolean("consoleShields", true);
        }
        // The hull compound is always written. load restores it only when the entry is a compound
        // tag.
        tag.put("hull", hull.save());
        if (consoleHads) {
            tag.putBoolean("consoleHads", true);
        }
        if (consoleCloak) {
            tag.putBoolean("consoleCloak", true);
        }
        if (cloakRestore) {
            tag.putBoolean("cloakRestore", true);
        }
        if (cloakRevealAt != 0L) {
            tag.putLong("cloakRevealAt", cloakRevealAt);
        }
        if (hadsDisplacement) {
            tag.putBoolean("hadsDisplacement", true);
        }
        // The HADS report is saved only when both the dimension and the position are set, and load
        // restores them only as a pair.
        if (hadsReportDimension != null && hadsReportPos != null) {
            tag.putString("hadsReportDim", hadsReportDimension.location().toString());
            tag.putLong("hadsReportPos", hadsReportPos.asLong());
        }
        if (!consoleLamps) {
            tag.putBoolean("consoleLamps", false);
        }
        if (consoleLifeSupport) {
            tag.putBoolean("consoleLifeSupport", true);
        }
        if (consoleTranslator) {
            tag.putBoolean("consoleTranslator", true);
        }
        // Each override is stored as an id string plus the comma-joined step names it had in
        // memory.
        if (!consoleSequenceOverrides.isEmpty()) {
            ListTag list = new ListTag();
            for (java.util.Map.Entry<String, String> e : consoleSequenceOverrides.entrySet()) {
                CompoundTag entry = new CompoundTag();
                entry.putString("id", e.getKey());
                entry.putString("steps", e.getValue());
                list.add(entry);
            }
            tag.put("consoleSequenceOverrides", list);
        }
        return tag;
    }

    /**
     * Rebuilds a record from save output or from the legacy layout. The fields the constructor
     * needs are decoded and migrated first. Everything else is then assigned to the new instance,
     * with each absent key falling back to that field's default.
     */
    public static TardisData load(CompoundTag tag) {
        UUID id = tag.getUUID("id");
        UUID owner = tag.getUUID("owner");
        String ownerName = tag.getString("ownerName");
        String name = tag.contains("name") ? tag.getString("name") : "";
        // 0x4A6FE3 is the same default colour that createDefault uses.
        int color = tag.contains("color") ? tag.getInt("color") : 0x4A6FE3;
        ResourceLocation exteriorType =
                parseRl(tag.getString("exteriorType"), DEFAULT_EXTERIOR);
        ResourceLocation interiorType =
                parseRl(tag.getString("interiorType"), DEFAULT_INTERIOR);
        ResourceKey<Level> interiorDim = ResourceKey.create(
                Registries.DIMENSION,
                parseRl(tag.getString("interiorDimension"), DEFAULT_EXTERIOR));
        // Stays null when the key is missing or does not parse, leaving the ship unplaced.
        ResourceKey<Level> exteriorDim = null;
        if (tag.contains("exteriorDimension")) {
            ResourceLocation exDimId = ResourceLocation.tryParse(tag.getString("exteriorDimension"));
            if (exDimId != null) {
                exteriorDim = ResourceKey.create(Registries.DIMENSION, exDimId);
            }
        }
        // A missing pos stays null: BlockPos.of(0L) would be a real block position.
        BlockPos exteriorPos = tag.contains("exteriorPos")
                ? BlockPos.of(tag.getLong("exteriorPos")) : null;
        // Read without a contains check. A missing key reads as 0L, which decodes to a real
        // position.
        BlockPos interiorDoorPos = BlockPos.of(tag.getLong("interiorDoorPos"));
        // A missing facing defaults to south, as in createDefault.
        int interiorDoorFacing = tag.contains("interiorDoorFacing")
                ? tag.getInt("interiorDoorFacing")
                : Direction.SOUTH.get2DDataValue();
        int exteriorFacing = tag.getInt("exteriorFacing");
        boolean exteriorDiagonal = tag.getBoolean("exteriorDiagonal");
        // Prefers "artronEnergy" over "fuel". This value only feeds the constructor and the legacy
        // artron branch further down.
        double fuel = tag.contains("artronEnergy") ? tag.getDouble("artronEnergy") : tag.getDouble("fuel");
        boolean locked = tag.getBoolean("locked");

        // Legacy police box exterior ids move to exteriors/police_box.
        exteriorType = migrateExteriorId(exteriorType);
        // Legacy interior ids move to DEFAULT_INTERIOR; any other id is left untouched.
        interiorType = migrateInteriorId(interiorType);

        TardisData d = new TardisData(id, owner, ownerName, name, color, exteriorType, interiorType,
                interiorDim, exteriorDim, exteriorPos, interiorDoorPos, interiorDoorFacing,
                exteriorFacing, fuel, locked);
        // Absent keys (old saves) keep the defaults.
        if (tag.contains("consoleType")) {
            d.consoleType = parseRl(tag.getString("consoleType"),
                    TardisConsoleRegistry.DEFAULT_ID);
        }
        // A missing alignment reads as 0, which means centred on the wall.
        d.interiorDoorAlign = tag.getInt("interiorDoorAlign");
        d.lockGeneration = tag.getInt("lockGeneration");
        d.nextKeySerial = tag.getInt("nextKeySerial");
        d.deadlocked = tag.getBoolean("deadlocked");
        d.isomorphic = tag.getBoolean("isomorphic");
        // A missing key reads as ordinal 0, which is GROUNDED.
        d.flightState = FlightState.byOrdinal(tag.getInt("flightState"));
        if (tag.contains("destinationDimension")) {
            ResourceLocation destDimId = ResourceLocation.tryParse(tag.getString("destinationDimension"));
            if (destDimId != null) {
                d.destinationDimension = ResourceKey.create(Registries.DIMENSION, destDimId);
            }
        }
        if (tag.contains("destinationPos")) {
            d.destinationPos = BlockPos.of(tag.getLong("destinationPos"));
        }
        // Goes through the same normaliser as setDestination, so a stored value above 3 is snapped
        // as compass degrees.
        d.destinationFacing = tag.contains("destinationFacing") ? normalizeDestinationFacing(tag.getInt("destinationFacing")) : -1;
        d.destinationDiagonal = tag.getBoolean("destinationDiagonal");
        d.destinationPerpStep = tag.contains("destinationPerpStep") ? tag.getInt("destinationPerpStep") : 1;
        d.destinationDepthStep = tag.contains("destinationDepthStep") ? tag.getInt("destinationDepthStep") : 1;
        d.destinationExact = tag.getBoolean("destinationExact");
        d.scannerView = tag.getBoolean("ScannerView");
        d.scannerYaw = tag.getFloat("ScannerYaw");
        d.scannerPitch = tag.getFloat("ScannerPitch");
        d.scannerZoom = tag.contains("ScannerZoom") ? tag.getFloat("ScannerZoom") : 1.0f;
        if (tag.contains("ConsoleAnchor")) {
            d.consoleAnchor = BlockPos.of(tag.getLong("ConsoleAnchor"));
        }
        // getLongArray returns an empty array for a missing key, so absence simply means no
        // display screens.
        for (long screen : tag.getLongArray("DisplayScreens")) {
            d.displayScreens.add(BlockPos.of(screen));
        }
        // The final consoleScreen is reset and then filled from the loaded tune instead of being
        // reassigned.
        if (tag.contains("ConsoleScreen")) {
            ScannerScreenTune loaded = ScannerScreenTune.load(tag.getCompound("ConsoleScreen"));
            d.consoleScreen.nudge("reset");
            d.consoleScreen.copyFrom(loaded);
        }
        // The pattern match skips a missing or non-list entry and any element that is not a
        // compound. A compound without "Pos" is filed under key 0.
        if (tag.get("DisplayScreenTunes") instanceof ListTag tunes) {
            for (Tag tuneTag : tunes) {
                if (tuneTag instanceof CompoundTag one) {
                    d.displayScreenTunes.put(one.getLong("Pos"), ScannerScreenTune.load(one));
                }
            }
        }
        d.landingGravityPending = tag.getBoolean("landingGravityPending");
        d.takeoffGravityPending = tag.getBoolean("takeoffGravityPending");
        d.takeoffPhaseStarted = tag.getBoolean("takeoffPhaseStarted");
        if (tag.contains("previousDimension")) {
            ResourceLocation prevDimId = ResourceLocation.tryParse(tag.getString("previousDimension"));
            if (prevDimId != null) {
                d.previousDimension = ResourceKey.create(Registries.DIMENSION, prevDimId);
            }
        }
        if (tag.contains("previousPos")) {
            d.previousPos = BlockPos.of(tag.getLong("previousPos"));
        }
        // The previous facing is taken as stored, without the degree snapping that
        // destinationFacing gets.
        d.previousFacing = tag.contains("previousFacing") ? tag.getInt("previousFacing") : -1;
        d.previousDiagonal = tag.getBoolean("previousDiagonal");
        d.previousPerpStep = tag.contains("previousPerpStep") ? tag.getInt("previousPerpStep") : 1;
        d.previousDepthStep = tag.contains("previousDepthStep") ? tag.getInt("previousDepthStep") : 1;
        // Set here because the constructor has no diagonal parameter.
        d.exteriorDiagonal = exteriorDiagonal;
        d.flightDeparture = tag.getLong("flightDeparture");
        d.flightArrival = tag.getLong("flightArrival");
        d.doorSealUntilTick = tag.getLong("doorSealUntilTick");
        d.spaceTimeThrottle = tag.contains("spaceTimeThrottle") ? tag.getInt("spaceTimeThrottle") : 1;
        // Legacy fuel keys are read when the artron compound is absent.
        if (tag.contains("artron", Tag.TAG_COMPOUND)) {
            // This replaces the constructor's fromLegacy stores, so "fuel" and "artronEnergy" have
            // no further effect when the compound exists.
            d.artron = ArtronSystem.load(tag.getCompound("artron"));
        } else {
            // Without the compound, the tier count is clamped through ArtronCapacityTiers. A saved
            // flight budget is reopened and then its spent amount is added back.
            int tiers = tag.contains("artronCapacityTiers")
                    ? ArtronCapacityTiers.clamp(tag.getInt("artronCapacityTiers")) : 0;
            d.artron = ArtronSystem.fromLegacy(fuel, tiers);
            if (tag.contains("flightArtronBudget")) {
                d.artron.beginFlightBudget(tag.getDouble("flightArtronBudget"));
                d.artron.addFlightSpent(tag.getDouble("flightArtronSpent"));
            }
        }
        // Save omits the key for STABILISED, so a missing key reads as STABILISED rather than the
        // configured default set by the constructor.
        if (tag.contains("flightControlMode")) {
            d.flightControlMode = FlightControlMode.byOrdinal(tag.getInt("flightControlMode"));
        } else {
            d.flightControlMode = FlightControlMode.STABILISED;
        }
        d.vortexLimbo = tag.getBoolean("vortexLimbo");
        d.pendingHandbrake = tag.getBoolean("pendingHandbrake");
        if (tag.contains("chameleonTrueExterior")) {
            d.chameleonTrueExterior = ResourceLocation.tryParse(tag.getString("chameleonTrueExterior"));
        }
        d.adventureMode = tag.getBoolean("adventureMode");
        // 9 and 8 are the NBT type ids for list and string, matching Tag.TAG_LIST and the string
        // element type. Entries that do not parse are dropped.
        if (tag.contains("sampledDimensions", 9)) {
            ListTag lt = tag.getList("sampledDimensions", 8);
            for (int i = 0; i < lt.size(); i++) {
                ResourceLocation dimId = ResourceLocation.tryParse(lt.getString(i));
                if (dimId != null) {
                    d.sampledDimensions.add(ResourceKey.create(Registries.DIMENSION, dimId));
                }
            }
        }
        d.physLock = tag.getBoolean("physLock");
        d.antiGrav = tag.getBoolean("antiGrav");
        d.stasis = tag.getBoolean("stasis");
        d.danceShake = tag.getInt("danceShake");
        d.thermoHeat = tag.getInt("thermoHeat");
        d.thermoFire = tag.contains("thermoFire") ? tag.getLong("thermoFire") : Long.MIN_VALUE;
        d.wibblyFraction = tag.getDouble("wibblyFraction");
        d.flightSpinMode = tag.contains("FlightSpinMode") ? tag.getInt("FlightSpinMode") : -1;
        if (tag.contains("vortexFlightEnabled")) {
            d.vortexFlightEnabled = tag.getBoolean("vortexFlightEnabled");
        }
        // Prefer the `audioPack` key, fall back to the legacy `flightSoundPack`.
        if (tag.contains("audioPack")) {
            d.flightSoundPack = ResourceLocation.tryParse(tag.getString("audioPack"));
        } else if (tag.contains("flightSoundPack")) {
            d.flightSoundPack = ResourceLocation.tryParse(tag.getString("flightSoundPack"));
        }
        // Without stored choices, the pack leaf seeds every slot and legacy muted
        // sources map to "mute".
        if (tag.contains("audioSlotChoices", Tag.TAG_LIST)) {
            ListTag lt = tag.getList("audioSlotChoices", 8);
            for (int i = 0; i < Math.min(lt.size(), d.audioSlotChoices.length); i++) {
                d.audioSlotChoices[i] = TardisAudioMatrix.migrateChoice(lt.getString(i));
            }
        } else if (d.flightSoundPack != null) {
            String leaf = d.flightSoundPack.getPath();
            int slash = leaf.lastIndexOf('/');
            if (slash >= 0) {
                leaf = leaf.substring(slash + 1);
            }
            leaf = TardisAudioMatrix.migrateChoice(leaf);
            for (int i = 0; i < d.audioSlotChoices.length; i++) {
                d.audioSlotChoices[i] = leaf;
            }
        }
        // Copies at most one byte per slot. Only when no choice list was saved does a slot whose
        // source byte equals MUTE's ordinal get its choice forced to "mute".
        if (tag.contains("audioSlotSources")) {
            byte[] raw = tag.getByteArray("audioSlotSources");
            System.arraycopy(raw, 0, d.audioSlotSources, 0, Math.min(raw.length, d.audioSlotSources.length));
            if (!tag.contains("audioSlotChoices")) {
                for (int i = 0; i < d.audioSlotSources.length; i++) {
                    if (d.audioSlotSources[i] == TardisAudioSource.MUTE.ordinal()) {
                        d.audioSlotChoices[i] = "mute";
                    }
                }
            }
        }
        // Extra cue keys are lower-cased with Locale.ROOT so that audioChoice's lower-cased
        // lookups find them. Blank keys are skipped.
        if (tag.contains("extraAudioChoices", Tag.TAG_COMPOUND)) {
            CompoundTag extra = tag.getCompound("extraAudioChoices");
            for (String key : extra.getAllKeys()) {
                if (key == null || key.isBlank()) continue;
                d.extraAudioChoices.put(key.toLowerCase(Locale.ROOT),
                        TardisAudioMatrix.migrateChoice(extra.getString(key)));
            }
        }
        // Saved volumes are clamped again on load, so a hand-edited 5.0 comes back as 2.0.
        if (tag.contains("audioDoorVolume")) d.audioDoorVolume = clampVolume(tag.getFloat("audioDoorVolume"));
        if (tag.contains("audioFlightVolume")) d.audioFlightVolume = clampVolume(tag.getFloat("audioFlightVolume"));
        if (tag.contains("audioHumVolume")) d.audioHumVolume = clampVolume(tag.getFloat("audioHumVolume"));
        if (tag.contains("audioControlVolume")) d.audioControlVolume = clampVolume(tag.getFloat("audioControlVolume"));
        d.restoreVortexAfterFlight = tag.getBoolean("restoreVortexAfterFlight");
        // A grounded ship that still carries the restore flag gets vortex flight back on and the
        // flag cleared. A ship saved mid-flight keeps both flags as stored.
        if (d.restoreVortexAfterFlight && d.flightState == FlightState.GROUNDED) {
            d.vortexFlightEnabled = true;
            d.restoreVortexAfterFlight = false;
        }
        if (tag.getBoolean("tuckedDoorway")) {
            d.tuckedDoorway = true;
            if (tag.contains("tuckedExteriorPos")) {
                d.tuckedExteriorPos = BlockPos.of(tag.getLong("tuckedExteriorPos"));
            }
        }
        // Waypoints with blank names are dropped. Two saved names that normalise to the same key
        // leave only the later one.
        if (tag.contains("waypoints", Tag.TAG_LIST)) {
            ListTag list = tag.getList("waypoints", Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                TardisWaypoint wp = TardisWaypoint.load(list.getCompound(i));
                if (wp.name() != null && !wp.name().isBlank()) {
                    d.waypoints.put(normalizeWaypointName(wp.name()), wp);
                }
            }
        }
        // Feeds each artron store back through its own setter, so whatever those setters enforce
        // also applies to the loaded values.
        d.artron.setMain(d.artron.main());
        d.artron.setBuffer(d.artron.buffer());
        d.artron.setEmergency(d.artron.emergency());
        // Roles: prefer accessRoster; migrate legacy authorizedPlayers → PILOT.
        if (tag.contains("accessRoster", Tag.TAG_LIST)) {
            ListTag list = tag.getList("accessRoster", Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag entry = list.getCompound(i);
                if (entry.hasUUID("uuid")) {
                    KeyRole role = KeyRole.byNameOr(entry.getString("role"), KeyRole.PILOT);
                    if (role == KeyRole.MASTER) {
                        role = KeyRole.PILOT;
                    }
                    d.accessRoster.put(entry.getUUID("uuid"), role);
                }
            }
        } else if (tag.contains("authorizedPlayers", Tag.TAG_LIST)) {
            ListTag list = tag.getList("authorizedPlayers", Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag entry = list.getCompound(i);
                if (entry.hasUUID("uuid")) {
                    d.accessRoster.put(entry.getUUID("uuid"), KeyRole.PILOT);
                }
            }
        }
        // Keys are indexed by keyId, so a duplicate id keeps the later entry. assignMissingSerials
        // then gives any key with a serial of 0 or below a fresh one.
        if (tag.contains("issuedKeys", Tag.TAG_LIST)) {
            ListTag list = tag.getList("issuedKeys", Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                IssuedKey key = IssuedKey.load(list.getCompound(i));
                d.issuedKeys.put(key.keyId(), key);
            }
            d.assignMissingSerials();
        }
        if (tag.contains("chronoDestinationTick")) {
            d.chronoDestinationTick = tag.getLong("chronoDestinationTick");
        }
        d.pendingChronoEngage = tag.getBoolean("pendingChronoEngage");
        d.pendingChronoReturn = tag.getBoolean("pendingChronoReturn");
        if (tag.hasUUID("chronoPilotId")) {
            d.chronoPilotId = tag.getUUID("chronoPilotId");
        }
        // An absent viewTick defaults to the anchor tick, and an absent radius to 128.
        if (tag.contains("chronoSession", Tag.TAG_COMPOUND)) {
            CompoundTag session = tag.getCompound("chronoSession");
            d.chronoSessionActive = true;
            d.chronoAnchorTick = session.contains("anchorTick") ? session.getLong("anchorTick") : -1L;
            d.chronoViewTick = session.contains("viewTick") ? session.getLong("viewTick") : d.chronoAnchorTick;
            if (session.contains("centerDimension")) {
                ResourceLocation dimId = ResourceLocation.tryParse(session.getString("centerDimension"));
                if (dimId != null) {
                    d.chronoCenterDimension = ResourceKey.create(Registries.DIMENSION, dimId);
                }
            }
            if (session.contains("centerPos")) {
                d.chronoCenterPos = BlockPos.of(session.getLong("centerPos"));
            }
            d.chronoBubbleRadius = session.contains("bubbleRadius") ? session.getInt("bubbleRadius") : 128;
            d.chronoFullDimension = session.getBoolean("fullDimension");
        }
        // Console state — absent keys (old saves) keep the defaults:
        // handbrake on, locking, demat primed, power on, no alarms, land 0.
        d.consoleIncrement = tag.contains("consoleIncrement") ? tag.getInt("consoleIncrement") : 10;
        if (tag.contains("consoleHandbrake")) {
            d.consoleHandbrake = tag.getBoolean("consoleHandbrake");
        }
        if (tag.contains("consoleLockingDown")) {
            d.consoleLockingDown = tag.getBoolean("consoleLockingDown");
        }
        if (tag.contains("consoleDematPrimed")) {
            d.consoleDematPrimed = tag.getBoolean("consoleDematPrimed");
        }
        if (tag.contains("consolePowerOn")) {
            d.consolePowerOn = tag.getBoolean("consolePowerOn");
        }
        d.consoleAlarms = tag.getBoolean("consoleAlarms");
        d.consoleLandType = tag.getInt("consoleLandType");
        // Console sequence state — absent keys (old saves) default to idle.
        if (tag.contains("consoleSequenceId")) {
            d.consoleSequenceId = tag.getString("consoleSequenceId");
        }
        d.consoleSequenceStep = tag.getInt("consoleSequenceStep");
        d.consoleSequenceUntil = tag.getLong("consoleSequenceUntil");
        d.consoleCsrControl = tag.contains("consoleCsrControl") ? tag.getString("consoleCsrControl") : "";
        d.consoleCsrUntil = tag.getLong("consoleCsrUntil");
        if (tag.contains("flightDanceId")) d.flightDanceId = tag.getString("flightDanceId");
        d.flightDanceStep = tag.getInt("flightDanceStep");
        d.flightDanceMask = tag.getInt("flightDanceMask");
        d.flightDanceDeadline = tag.getLong("flightDanceDeadline");
        d.flightDanceNextAt = tag.getLong("flightDanceNextAt");
        d.flightDancesRemaining = tag.getInt("flightDancesRemaining");
        d.flightDanceDamaged = tag.contains("flightDanceDamaged") ? tag.getString("flightDanceDamaged") : "";
        // A missing key reads as false, the other half of save writing this only when true.
        d.consoleShields = tag.getBoolean("consoleShields");
        // 10 is the NBT compound type id. Any HullState field not copied in this list keeps the
        // value a new HullState gives it after a reload.
        if (tag.contains("hull", 10)) {
            HullState loaded = HullState.load(tag.getCompound("hull"));
            d.hull.health = loaded.health;
            d.hull.shields = loaded.shields;
            d.hull.shieldsRestore = loaded.shieldsRestore;
            d.hull.charging = loaded.charging;
            d.hull.chargeAim = loaded.chargeAim;
            d.hull.chargeStart = loaded.chargeStart;
            d.hull.lastHit = loaded.lastHit;
            d.hull.regenAt = loaded.regenAt;
            d.hull.repairPrimed = loaded.repairPrimed;
            d.hull.repairing = loaded.repairing;
            d.hull.repairArm = loaded.repairArm;
            d.hull.repairDelay = loaded.repairDelay;
            d.hull.repairUntil = loaded.repairUntil;
            d.hull.repairStarted = loaded.repairStarted;
            d.hull.cabinLit = loaded.cabinLit;
            d.hull.cloisterQuiet = loaded.cloisterQuiet;
            d.hull.powerBeforeRepair = loaded.powerBeforeRepair;
            d.hull.brokenFlight = loaded.brokenFlight;
            d.hull.nextLurch = loaded.nextLurch;
            d.hull.missPending = loaded.missPending;
            d.hull.missDim = loaded.missDim;
            d.hull.missPos = loaded.missPos;
            d.hull.missFacing = loaded.missFacing;
            d.hull.missDiagonal = loaded.missDiagonal;
            d.hull.missExact = loaded.missExact;
        }
        d.consoleHads = tag.getBoolean("consoleHads");
        d.consoleCloak = tag.getBoolean("consoleCloak");
        d.cloakRestore = tag.getBoolean("cloakRestore");
        d.cloakRevealAt = tag.getLong("cloakRevealAt");
        d.hadsDisplacement = tag.getBoolean("hadsDisplacement");
        // The report is restored only when both keys exist and the dimension parses, so the
        // dimension and position are never half set.
        if (tag.contains("hadsReportDim") && tag.contains("hadsReportPos")) {
            ResourceLocation reportDim = ResourceLocation.tryParse(tag.getString("hadsReportDim"));
            if (reportDim != null) {
                d.hadsReportDimension = ResourceKey.create(Registries.DIMENSION, reportDim);
                d.hadsReportPos = BlockPos.of(tag.getLong("hadsReportPos"));
            }
        }
        if (tag.contains("consoleLamps")) {
            d.consoleLamps = tag.getBoolean("consoleLamps");
        }
        if (tag.contains("consoleLifeSupport")) {
            d.consoleLifeSupport = tag.getBoolean("consoleLifeSupport");
        }
        d.consoleTranslator = tag.getBoolean("consoleTranslator");
        if (tag.contains("consoleSequenceOverrides", Tag.TAG_LIST)) {
            ListTag list = tag.getList("consoleSequenceOverrides", Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag entry = list.getCompound(i);
                d.consoleSequenceOverrides.put(entry.getString("id"), entry.getString("steps"));
            }
        }
        return d;
    }

    /**
     * An empty or unparseable string returns the fallback. No id migration happens here.
     */
    private static ResourceLocation parseRl(String raw, ResourceLocation fallback) {
        if (raw == null || raw.isEmpty()) {
            return fallback;
        }
        ResourceLocation parsed = ResourceLocation.tryParse(raw);
        return parsed == null ? fallback : parsed;
    }

    /**
     * Re-points legacy {@code gallifreys_legacy} police box exterior ids to {@code exteriors/police_box}.
     */
    private static ResourceLocation migrateExteriorId(ResourceLocation id) {
        // Only the mod's own namespace is rewritten. For example,
        // gallifreys_legacy:tardis_exterior becomes gallifreys_legacy:exteriors/police_box, while
        // another namespace or any other path comes back unchanged.
        if (!"gallifreys_legacy".equals(id.getNamespace())) {
            return id;
        }
        String path = id.getPath();
        if (path.equals("police_box") || path.equals("tardis_exterior")) {
            return ResourceLocation.fromNamespaceAndPath("gallifreys_legacy", "exteriors/police_box");
        }
        return id;
    }

    /**
     * Matches the same two paths as migrateExteriorId, but only as a test. configuredDefault uses
     * it to reject those ids instead of migrating them.
     */
    private static boolean isLegacyPoliceBoxDefault(ResourceLocation id) {
        if (!"gallifreys_legacy".equals(id.getNamespace())) {
            return false;
        }
        String path = id.getPath();
        return path.equals("police_box") || path.equals("tardis_exterior");
    }

    /**
     * Re-points legacy {@code gallifreys_legacy} interior ids to {@link #DEFAULT_INTERIOR}.
     */
    private static ResourceLocation migrateInteriorId(ResourceLocation id) {
        // Four paths in the mod's namespace map to DEFAULT_INTERIOR. For example,
        // gallifreys_legacy:default becomes interiors/defaults/classic, and any other id is
        // returned unchanged.
        if (!"gallifreys_legacy".equals(id.getNamespace())) {
            return id;
        }
        String path = id.getPath();
        if (path.equals("classic") || path.equals("interiors/classic")
                || path.equals("tardis_interior") || path.equals("default")) {
            return DEFAULT_INTERIOR;
        }
        return id;
    }

    public UUID id() {
        return id;
    }

    public UUID owner() {
        return owner;
    }

    public String ownerName() {
        return ownerName;
    }

    public String name() {
        return name;
    }

    public int color() {
        return color;
    }

    public ResourceLocation exteriorType() {
        return exteriorType;
    }

    public ResourceLocation consoleType() {
        // Null-safe read, so save and callers always get an id even if the field was never set.
        return consoleType == null ? TardisConsoleRegistry.DEFAULT_ID : consoleType;
    }

    public void setConsoleType(ResourceLocation type) {
        this.consoleType = type == null ? TardisConsoleRegistry.DEFAULT_ID : type;
    }

    public ResourceLocation interiorType() {
        return interiorType;
    }

    public ResourceKey<Level> interiorDimension() {
        return interiorDimension;
    }

    public ResourceKey<Level> exteriorDimension() {
        return exteriorDimension;
    }

    public BlockPos exteriorPos() {
        return exteriorPos;
    }

    public BlockPos interiorDoorPos() {
        return interiorDoorPos;
    }

    public Direction interiorDoorFacing() {
        return Direction.from2DDataValue(interiorDoorFacing);
    }

    /** Packed {@link TardisDoorAlignment} slide offset; 0 = centred on the wall. */
    public int interiorDoorAlign() {
        return interiorDoorAlign;
    }

    public int exteriorFacing() {
        return exteriorFacing;
    }

    /**
     * Whether the hull parks diagonally; false is the orthogonal grid.
     */
    public boolean exteriorDiagonal() {
        return exteriorDiagonal;
    }

    public ArtronSystem artron() {
        return artron;
    }

    /** Flight spendable artron (main + buffer). */
    public double artronEnergy() {
        // Returns what flight can spend, which differs from fuel(), which reports the main store
        // alone.
        return artron.flyable();
    }

    /** Main artron store only. */
    @Deprecated
    public double fuel() {
        return artron.main();
    }

    /**
     * Sets only the main store. The buffer is left as it is.
     */
    public void setArtronEnergy(double amount) {
        artron.setMain(amount);
    }

    public void addArtronEnergy(double amount) {
        // Zero and negative amounts are ignored, so this can never reduce the stores.
        if (amount <= 0.0) return;
        artron.addMain(amount);
    }

    /**
     * All or nothing. If main plus buffer, allowing 1e-9 slack, cannot cover the amount, nothing
     * is taken and the result is false. Otherwise main pays first and the buffer covers the rest:
     * with main 30 and buffer 20, a cost of 40 takes 30 from main and 10 from the buffer, while a
     * cost of 60 fails. An amount of 0 or below succeeds without change.
     */
    public boolean tryConsumeArtron(double amount) {
        if (amount <= 0.0) return true;
        if (artron.flyable() + 1.0e-9 < amount) return false;
        double need = amount;
        need -= artron.takeMain(need);
        if (need > 1.0e-9) artron.takeBuffer(need);
        return true;
    }

    /**
     * Takes as much as possible up to {@code amount}, main store first, then
     * buffer; returns the removed amount (0 if none).
     */
    public double consumeArtronUpTo(double amount) {
        // Unlike tryConsumeArtron, this takes what it can. With main 5 and buffer 3, a request of
        // 10 takes 5 from main and asks the buffer for the remaining 5, returning 5 plus whatever
        // the buffer yields.
        if (amount <= 0.0) return 0.0;
        double taken = artron.takeMain(amount);
        if (taken + 1.0e-9 < amount) {
            taken += artron.takeBuffer(amount - taken);
        }
        return taken;
    }

    public void addFlightArtronSpent(double amount) {
        artron.addFlightSpent(amount);
    }

    public void beginFlightArtronBudget(double budget) {
        artron.beginFlightBudget(budget);
    }

    /** Raises the wibbly fraction (capped at 0.5) and grows the flight budget to match. */
    public void applyWibblyFraction(double fraction) {
        // Only ever raises the fraction, clamped to the range 0 to 0.5. The base budget is
        // recovered by dividing out the current fraction, then the new total is passed to
        // growFlightBudget. For example, a budget of 120 at fraction 0.2 has a base of 100, and
        // raising to 0.5 passes 150.
        double next = Math.max(0.0, Math.min(0.5, fraction));
        if (next <= wibblyFraction + 1.0e-6) return;
        double base = wibblyFraction <= 0.0
                ? artron.flightBudget() : (artron.flightBudget() / (1.0 + wibblyFraction));
        wibblyFraction = next;
        artron.growFlightBudget(base * (1.0 + wibblyFraction));
    }

    public void clearFlightArtronBudget() {
        artron.clearFlightBudget();
    }

    public void setSpaceTimeThrottle(int setting) {
        // Clamps into the range 1 to 4, so 0 becomes 1 and 9 becomes 4.
        this.spaceTimeThrottle = Math.max(1, Math.min(4, setting));
    }

    public void setDoorSealUntil(long gameTime) {
        // 0 means no timed seal. doorsSealed ignores the tick unless it is positive.
        this.doorSealUntilTick = gameTime;
    }

    public boolean doorsSealed(MinecraftServer server) {
        // Always uses the overworld clock, whichever dimension the ship is in. Doors are sealed in
        // any non-GROUNDED phase, during hull repair, or before the seal tick: with a seal until
        // 1200, tick 1199 is sealed and tick 1200 is open.
        long now = server.overworld().getGameTime();
        return isFlying() || hull.repairing
                || (doorSealUntilTick > 0L && now < doorSealUntilTick);
    }

    /** The throttle cannot change while taking off or landing. */
    public boolean throttleChangeLocked() {
        // Changes are allowed while grounded and during IN_FLIGHT, and blocked only in the two
        // transition phases.
        return flightState == FlightState.TAKING_OFF || flightState == FlightState.LANDING;
    }

    public int artronCapacityTiers() {
        return artron.capacityLevel();
    }

    public void setArtronCapacityTiers(int tiers) {
        artron.setCapacityLevel(tiers);
    }

    public boolean upgradeArtronCapacityTiers() {
        return artron.upgradeCapacityLevel();
    }

    public FlightControlMode flightControlMode() {
        return flightControlMode;
    }

    public boolean vortexLimbo() {
        return vortexLimbo;
    }

    public boolean pendingHandbrake() {
        return pendingHandbrake;
    }

    public boolean chameleonEngaged() {
        // Engagement is derived purely from whether a true exterior is stored. There is no
        // separate flag.
        return chameleonTrueExterior != null;
    }

    @Nullable
    public ResourceLocation chameleonTrueExterior() {
        return chameleonTrueExterior;
    }

    /** The real exterior behind an engaged chameleon disguise (null when disengaged). */
    public void setChameleonTrueExterior(@Nullable ResourceLocation trueExterior) {
        this.chameleonTrueExterior = trueExterior;
    }

    public boolean adventureMode() {
        return adventureMode;
    }

    public java.util.Set<ResourceKey<Level>> sampledDimensions() {
        // Read-only view. Changes go through sampleDimension and clearSampledDimensions.
        return java.util.Collections.unmodifiableSet(sampledDimensions);
    }

    public boolean physLock() {
        return physLock;
    }

    public boolean antiGrav() {
        return antiGrav;
    }

    public boolean vortexFlightEnabled() {
        return vortexFlightEnabled;
    }

    /**
     * Alias of {@link #audioPack()} for existing flight-era call sites
     * (@Deprecated — prefer {@link #audioPack()}).
     */
    @Deprecated
    @Nullable
    public ResourceLocation flightSoundPack() {
        return flightSoundPack;
    }

    /**
     * The selected sound-pack folder, or null when none is selected.
     */
    @Nullable
    public ResourceLocation audioPack() {
        return flightSoundPack;
    }

    /**
     * Audible root for the current audio choices, resolved by the Audio Matrix.
     */
    public ResourceLocation flightSoundRoot() {
        // Works out the audible root from this record's current pack and choices through
        // TardisAudioMatrix.
        return TardisAudioMatrix.flightRoot(this);
    }

    /** The migrated choice for a slot; empty for a null slot. */
    public String audioSlotChoice(TardisAudioSlot slot) {
        if (slot == null) return "";
        // The choice is migrated on read as well as on write, so a value stored under an older
        // choice name still comes back in its current form.
        String c = audioSlotChoices[slot.ordinal()];
        return TardisAudioMatrix.migrateChoice(c);
    }

    /**
     * Slot or extra-cue choice. Blank, unknown or unset ids return {@code "default"}.
     */
    public String audioChoice(@Nullable String cueId) {
        // Fixed slot ids go to the slot array. Any other id is trimmed and lower-cased before the
        // extra-cue lookup. A missing or blank stored choice reads as "default".
        if (cueId == null || cueId.isBlank()) return "default";
        TardisAudioSlot slot = TardisAudioSlot.byId(cueId);
        if (slot != null) return audioSlotChoice(slot);
        String key = cueId.trim().toLowerCase(Locale.ROOT);
        String c = extraAudioChoices.get(key);
        return c == null || c.isBlank() ? "default" : TardisAudioMatrix.migrateChoice(c);
    }

    public void setAudioSlotChoice(TardisAudioSlot slot, @Nullable String choice) {
        if (slot == null) return;
        // Any choice that migrates to a non-empty string clears the selected pack, so the ship
        // then follows per-slot choices. An empty choice leaves the pack in place.
        String v = TardisAudioMatrix.migrateChoice(choice);
        audioSlotChoices[slot.ordinal()] = v;
        if (!v.isEmpty()) flightSoundPack = null;
    }

    public void setAudioChoice(@Nullable String cueId, @Nullable String choice) {
        if (cueId == null || cueId.isBlank()) return;
        TardisAudioSlot slot = TardisAudioSlot.byId(cueId);
        if (slot != null) {
            setAudioSlotChoice(slot, choice);
            return;
        }
        // Unlike slot choices, an extra cue always clears the pack, even when the choice is empty.
        String key = cueId.trim().toLowerCase(Locale.ROOT);
        String v = TardisAudioMatrix.migrateChoice(choice);
        extraAudioChoices.put(key, v);
        flightSoundPack = null;
    }

    /**
     * Sets {@code choice} on every fixed slot, every registered custom cue and
     * every stored extra cue, and clears the selected pack.
     */
    public void setAllAudioSlotChoices(@Nullable String choice) {
        // Registered custom cues are added under their ids exactly as given. The loop over a copy
        // of the key set then overwrites every stored extra cue, including ones no longer
        // registered.
        String v = TardisAudioMatrix.migrateChoice(choice);
        for (int i = 0; i < audioSlotChoices.length; i++) audioSlotChoices[i] = v;
        for (TardisAudioCue cue : TardisAudioCueRegistry.customCues()) {
            extraAudioChoices.put(cue.id(), v);
        }
        for (String key : new java.util.ArrayList<>(extraAudioChoices.keySet())) {
            extraAudioChoices.put(key, v);
        }
        flightSoundPack = null;
    }

    public String encodeExtraAudioChoices() {
        // A map with no keys, or only blank keys, encodes as an empty string.
        if (extraAudioChoices.isEmpty()) return "";
        // When every extra cue shares the same choice, emit the compact form
        // `*=<choice>`. Diverging choices fall back to `;`-separated
        // `id=choice;id=choice;...`.
        String shared = null;
        boolean uniform = true;
        int counted = 0;
        for (java.util.Map.Entry<String, String> e : extraAudioChoices.entrySet()) {
            if (e.getKey() == null || e.getKey().isBlank()) continue;
            counted++;
            String val = e.getValue() == null ? "" : e.getValue();
            if (shared == null) shared = val;
            else if (!shared.equals(val)) uniform = false;
        }
        // Examples: {a=mute, b=mute} encodes as "*=mute", while {a=mute, b=classic} encodes as
        // "a=mute;b=classic". Any ';' or '=' inside a key or value becomes '_', so the separators
        // stay unambiguous.
        if (counted == 0) return "";
        if (uniform) {
            return "*=" + (shared == null ? "" : shared).replace(";", "_").replace("=", "_");
        }
        StringBuilder sb = new StringBuilder();
        for (java.util.Map.Entry<String, String> e : extraAudioChoices.entrySet()) {
            if (e.getKey() == null || e.getKey().isBlank()) continue;
            if (sb.length() > 0) sb.append(';');
            sb.append(e.getKey().replace("=", "_").replace(";", "_")).append('=')
                    .append((e.getValue() == null ? "" : e.getValue()).replace(";", "_").replace("=", "_"));
        }
        return sb.toString();
    }

    public java.util.Map<String, String> extraAudioChoices() {
        return java.util.Collections.unmodifiableMap(extraAudioChoices);
    }

    /**
     * Derived source: the "mute" choice means MUTE, anything else PACK.
     */
    public TardisAudioSource audioSource(TardisAudioSlot slot) {
        // Derived from the choice string alone. The stored audioSlotSources byte is not read here,
        // so SHELL or AUTO are never returned.
        String choice = audioSlotChoice(slot);
        if ("mute".equalsIgnoreCase(choice)) return TardisAudioSource.MUTE;
        return TardisAudioSource.PACK;
    }

    public void setAudioSource(TardisAudioSlot slot, TardisAudioSource source) {
        if (slot == null) return;
        // Stores the source ordinal, with null stored as 0, and keeps the choice in step: MUTE
        // sets "mute", SHELL and AUTO set "default", and PACK leaves the choice untouched. Both
        // "mute" and "default" are non-empty, so those three cases also clear the pack.
        audioSlotSources[slot.ordinal()] = (byte) (source != null ? source.ordinal() : 0);
        if (source == TardisAudioSource.MUTE) setAudioSlotChoice(slot, "mute");
        else if (source == TardisAudioSource.SHELL
                || source == TardisAudioSource.AUTO) setAudioSlotChoice(slot, "default");
    }

    public void setAllAudioSources(TardisAudioSource source) {
        // Same mapping as setAudioSource, applied to every slot. The choice change goes through
        // setAllAudioSlotChoices, so it also reaches the extra cues.
        byte v = (byte) (source != null ? source.ordinal() : 0);
        for (int i = 0; i < audioSlotSources.length; i++) audioSlotSources[i] = v;
        if (source == TardisAudioSource.MUTE) setAllAudioSlotChoices("mute");
        else if (source == TardisAudioSource.SHELL
                || source == TardisAudioSource.AUTO) setAllAudioSlotChoices("default");
    }

    public float audioDoorVolume() { return audioDoorVolume; }
    public float audioFlightVolume() { return audioFlightVolume; }
    public float audioHumVolume() { return audioHumVolume; }
    public float audioControlVolume() { return audioControlVolume; }

    public void setAudioDoorVolume(float v) { audioDoorVolume = clampVolume(v); }
    public void setAudioFlightVolume(float v) { audioFlightVolume = clampVolume(v); }
    public void setAudioHumVolume(float v) { audioHumVolume = clampVolume(v); }
    public void setAudioControlVolume(float v) { audioControlVolume = clampVolume(v); }

    private static float clampVolume(float v) {
        // Clamps into the range 0 to 2: for example, -0.1 becomes 0, 2.5 becomes 2, and 1.3 is
        // returned unchanged.
        if (v < 0f) return 0f;
        if (v > 2f) return 2f;
        return v;
    }

    /**
     * Returns the pending vestibule removal position once, then clears it.
     */
    @Nullable
    public BlockPos takePendingVestibuleRemoval() {
        // One-shot: a second call returns null until a new removal is queued.
        BlockPos pos = pendingVestibuleRemoval;
        pendingVestibuleRemoval = null;
        return pos;
    }

    public boolean needsVestibulePurge() {
        return pendingVestibuleRemoval != null;
    }

    public boolean tuckedDoorway() {
        return tuckedDoorway;
    }

    public void setTuckedDoorway(boolean tucked) {
        this.tuckedDoorway = tucked;
        // Clearing the flag also forgets the recorded exterior position, so it cannot leak into a
        // later tuck.
        if (!tucked) {
            this.tuckedExteriorPos = null;
        }
    }

    /**
     * Exterior position recorded while the doorway is tucked.
     */
    @Nullable
    public BlockPos tuckedExteriorPos() {
        return tuckedExteriorPos;
    }

    public void setTuckedExteriorPos(@Nullable BlockPos pos) {
        // Stores an immutable copy, so later changes to a mutable position the caller passed in do
        // not move it.
        this.tuckedExteriorPos = pos == null ? null : pos.immutable();
    }

    /** Interior spawn position from the server config. */
    public static BlockPos configuredInteriorSpawn() {
        // Reads the three config values on every call, so config changes show up immediately.
        return new BlockPos(TardisConfig.INTERIOR_SPAWN_X.get(),
                TardisConfig.INTERIOR_SPAWN_Y.get(),
                TardisConfig.INTERIOR_SPAWN_Z.get());
    }

    public boolean ignoresGravity() {
        return antiGrav;
    }

    /**
     * May this TARDIS travel to {@code dim}? Open in default mode; in
     * adventure mode only sampled dimensions unlock.
     */
    public boolean canTravelTo(@Nullable ResourceKey<Level> dim) {
        // The order matters. A null dimension is allowed before any other check, interior
        // dimensions are refused even outside adventure mode, and only then does adventure mode
        // restrict travel to sampled dimensions.
        if (dim == null) {
            return true;
        }
        // TARDIS interior dimensions are never a flight destination.
        if (TardisDimensionHelper.isInteriorDimension(dim)) {
            return false;
        }
        if (!adventureMode) {
            return true;
        }
        return sampledDimensions.contains(dim);
    }

    public java.util.Map<String, TardisWaypoint> waypoints() {
        return java.util.Collections.unmodifiableMap(waypoints);
    }

    @Nullable
    public TardisWaypoint waypoint(String name) {
        // The lookup key is normalised the same way putWaypoint stores it, so " Home " finds
        // "home".
        return waypoints.get(normalizeWaypointName(name));
    }

    public boolean locked() {
        return locked;
    }

    public int lockGeneration() {
        return lockGeneration;
    }

    public int nextKeySerial() {
        return nextKeySerial;
    }

    public boolean deadlocked() {
        return deadlocked;
    }

    public boolean isomorphic() {
        return isomorphic;
    }

    public void setDeadlocked(boolean deadlocked) {
        this.deadlocked = deadlocked;
    }

    public void setIsomorphic(boolean isomorphic) {
        this.isomorphic = isomorphic;
    }

    public int allocateKeySerial() {
        // Pre-increments, so the returned serial is always above every serial handed out before.
        return ++nextKeySerial;
    }

    /**
     * Assigns serials to issued keys that lack them and moves
     * {@link #nextKeySerial} up to the highest serial in use. Idempotent.
     */
    public void assignMissingSerials() {
        // Begins from the highest of nextKeySerial and every existing serial, then numbers the
        // keys lacking one upward in map order. For example, serials 3, 0, 5, 0 with nextKeySerial
        // 2 become 3, 6, 5, 7, and nextKeySerial becomes 7. A second run finds nothing to assign.
        int max = nextKeySerial;
        for (IssuedKey key : issuedKeys.values()) {
            if (key.serial() > max) {
                max = key.serial();
            }
        }
        for (IssuedKey key : new ArrayList<>(issuedKeys.values())) {
            if (key.serial() <= 0) {
                max++;
                issuedKeys.put(key.keyId(), key.withSerial(max));
            }
        }
        this.nextKeySerial = max;
    }

    public FlightState flightState() {
        return flightState;
    }

    public boolean isFlying() {
        // True in TAKING_OFF and LANDING as well as IN_FLIGHT.
        return flightState != FlightState.GROUNDED;
    }

    @Nullable
    public ResourceKey<Level> destinationDimension() {
        return destinationDimension;
    }

    @Nullable
    public BlockPos destinationPos() {
        return destinationPos;
    }

    public boolean scannerView() {
        return scannerView;
    }

    public void setScannerView(boolean scannerView) {
        this.scannerView = scannerView;
    }

    public float scannerYaw() {
        return scannerYaw;
    }

    public float scannerPitch() {
        return scannerPitch;
    }

    public float scannerZoom() {
        return scannerZoom <= 0f ? 1.0f : scannerZoom;
    }

    public void setScannerAim(float yaw, float pitch, float zoom) {
        this.scannerYaw = yaw;
        this.scannerPitch = pitch;
        // Stored as given. Only the zoom getter guards against values of 0 or below.
        this.scannerZoom = zoom;
    }

    @Nullable
    public BlockPos consoleAnchor() {
        return consoleAnchor;
    }

    public void setConsoleAnchor(@Nullable BlockPos consoleAnchor) {
        this.consoleAnchor = consoleAnchor;
    }

    public List<BlockPos> displayScreens() {
        // Returns an immutable snapshot, so callers must use addDisplayScreen and
        // removeDisplayScreen to change the list.
        return List.copyOf(displayScreens);
    }

    /**
     * Adds a display screen at {@code pos} unless already present.
     */
    public void addDisplayScreen(BlockPos pos) {
        // Duplicates are detected with BlockPos equality, and an immutable copy is stored so the
        // entry cannot move later.
        if (pos != null && !displayScreens.contains(pos)) {
            displayScreens.add(pos.immutable());
        }
    }

    public void removeDisplayScreen(BlockPos pos) {
        // Also drops the screen's tune, which is keyed by the packed position.
        displayScreens.remove(pos);
        if (pos != null) {
            displayScreenTunes.remove(pos.asLong());
        }
    }

    /** Tune for the console's own screen. */
    public ScannerScreenTune consoleScreenTune() {
        return consoleScreen;
    }

    /** Per-screen tune, created on demand, or the {@link #consoleScreenTune()} for null. */
    public ScannerScreenTune displayScreenTune(@Nullable BlockPos pos) {
        // A null position means the console's own screen. Otherwise a default tune is created and
        // kept on first use, and save skips it until it is changed.
        if (pos == null) {
            return consoleScreen;
        }
        return displayScreenTunes.computeIfAbsent(pos.asLong(), key -> new ScannerScreenTune());
    }

    /**
     * The saved grid facing for a landing — {@code -1} when unset.
     */
    public int destinationFacing() {
        return destinationFacing;
    }

    /**
     * Whether the saved landing orientation is diagonal.
     */
    public boolean destinationDiagonal() {
        return destinationDiagonal;
    }

    /** Perpendicular-to-door grid step. */
    public int destinationPerpStep() {
        return destinationPerpStep;
    }

    /** Door-axis depth grid step. */
    public int destinationDepthStep() {
        return destinationDepthStep;
    }

    /**
     * When {@code true}, landing uses the stored {@link #destinationPos} as-is.
     */
    public boolean destinationExact() {
        return destinationExact;
    }

    public boolean landingGravityPending() {
        return landingGravityPending;
    }

    public void setLandingGravityPending(boolean pending) {
        this.landingGravityPending = pending;
    }

    public void clearLandingGravityPending() {
        this.landingGravityPending = false;
    }

    public boolean takeoffGravityPending() {
        return takeoffGravityPending;
    }

    public void setTakeoffGravityPending(boolean pending) {
        this.takeoffGravityPending = pending;
    }

    public void clearTakeoffGravityPending() {
        this.takeoffGravityPending = false;
    }

    public boolean takeoffPhaseStarted() {
        return takeoffPhaseStarted;
    }

    public void setTakeoffPhaseStarted(boolean started) {
        this.takeoffPhaseStarted = started;
    }

    /**
     * @return the "Go back" return dimension, or null if none saved
     */
    @Nullable
    public ResourceKey<Level> previousDimension() {
        return previousDimension;
    }

    @Nullable
    public BlockPos previousPos() {
        return previousPos;
    }

    /**
     * @return snapped exterior facing for "Go back", or {@code -1} if unsaved
     */
    public int previousFacing() {
        return previousFacing;
    }

    /**
     * @return "Go back" diagonal bay flag
     */
    public boolean previousDiagonal() {
        return previousDiagonal;
    }

    public int previousPerpStep() {
        return previousPerpStep;
    }

    public int previousDepthStep() {
        return previousDepthStep;
    }

    public boolean hasPreviousLocation() {
        // "Go back" needs both parts. A dimension without a position does not count.
        return previousDimension != null && previousPos != null;
    }

    public long flightDeparture() {
        return flightDeparture;
    }

    public long flightArrival() {
        return flightArrival;
    }

    /**
     * @return Space-Time Throttle setting, 1 to 4
     */
    public int spaceTimeThrottle() {
        return spaceTimeThrottle;
    }

    public double flightArtronBudget() {
        return artron.flightBudget();
    }

    public double flightArtronSpent() {
        return artron.flightSpent();
    }

    public double flightArtronRemaining() {
        return artron.flightRemaining();
    }

    /**
     * Read-only view of the role roster. The owner is not listed; see
     * {@link #roleOf}.
     */
    public java.util.Map<UUID, KeyRole> accessRoster() {
        return Collections.unmodifiableMap(accessRoster);
    }

    /**
     * @deprecated Use {@link #accessRoster()}.
     */
    @Deprecated
    public Set<UUID> authorizedPlayers() {
        // Lists roster players ranked PILOT or above. The owner is never included, because the
        // owner is never in the roster.
        return accessRoster.entrySet().stream()
                .filter(e -> e.getValue().atLeast(KeyRole.PILOT))
                .map(Map.Entry::getKey)
                .collect(Collectors.toCollection(java.util.LinkedHashSet::new));
    }

    public java.util.Map<UUID, IssuedKey> issuedKeys() {
        return Collections.unmodifiableMap(issuedKeys);
    }

    /**
     * Effective role for {@code playerUuid}: MASTER for the owner, roster entry,
     * else null.
     */
    @Nullable
    public KeyRole roleOf(UUID playerUuid) {
        // The owner comparison runs before the roster lookup, so the owner is MASTER even if a
        // roster entry existed. Unknown players get null.
        if (playerUuid == null) {
            return null;
        }
        if (owner.equals(playerUuid)) {
            return KeyRole.MASTER;
        }
        return accessRoster.get(playerUuid);
    }

    /**
     * @return true if {@code playerUuid} is the owner or may pilot
     */
    public boolean isAuthorized(UUID playerUuid) {
        KeyRole role = roleOf(playerUuid);
        // Any rank from PILOT up authorises, and so does the owner's MASTER.
        return role != null && role.atLeast(KeyRole.PILOT);
    }

    /**
     * @return true if {@code playerUuid} has at least {@code required} rank
     */
    public boolean hasRoleAtLeast(UUID playerUuid, KeyRole required) {
        KeyRole role = roleOf(playerUuid);
        return role != null && role.atLeast(required);
    }

    /**
     * Sets the exterior placement (not diagonal).
     */
    public void setExteriorLocation(ResourceKey<Level> dim, BlockPos pos, int facing) {
        setExteriorLocation(dim, pos, facing, false);
    }

    public void setExteriorLocation(ResourceKey<Level> dim, BlockPos pos, int facing,
            boolean diagonal) {
        // The dimension, position, facing and diagonal flag are replaced together.
        this.exteriorDimension = dim;
        this.exteriorPos = pos;
        this.exteriorFacing = facing;
        this.exteriorDiagonal = diagonal;
    }

    public void setFlightControlMode(FlightControlMode mode) {
        // A null mode becomes STABILISED, the same mode a missing save key loads as.
        this.flightControlMode = mode == null ? FlightControlMode.STABILISED : mode;
    }

    public void setVortexLimbo(boolean vortexLimbo) {
        this.vortexLimbo = vortexLimbo;
    }

    public void setPendingHandbrake(boolean pendingHandbrake) {
        this.pendingHandbrake = pendingHandbrake;
    }

    public boolean landingSequenceOffered() {
        return landingSequenceOffered;
    }

    public void setLandingSequenceOffered(boolean landingSequenceOffered) {
        this.landingSequenceOffered = landingSequenceOffered;
    }

    public void setAdventureMode(boolean adventureMode) {
        this.adventureMode = adventureMode;
    }

    /**
     * Records a sampled dimension; returns true when newly learned.
     */
    public boolean sampleDimension(ResourceKey<Level> dim) {
        // A null dimension is ignored and reported as not new.
        if (dim == null) {
            return false;
        }
        return sampledDimensions.add(dim);
    }

    public void clearSampledDimensions() {
        sampledDimensions.clear();
    }

    public void setPhysLock(boolean physLock) {
        this.physLock = physLock;
    }

    public void setAntiGrav(boolean antiGrav) {
        this.antiGrav = antiGrav;
    }

    public boolean stasis() {
        return stasis;
    }

    public void setStasis(boolean stasis) {
        this.stasis = stasis;
    }

    public int danceShake() {
        return danceShake;
    }

    public void setDanceShake(int danceShake) {
        // Clamps into the range 0 to 3.
        this.danceShake = Math.max(0, Math.min(3, danceShake));
    }

    public int thermoHeat() {
        return thermoHeat;
    }

    public void setThermoHeat(int thermoHeat) {
        this.thermoHeat = Math.max(0, thermoHeat);
    }

    public boolean hasThermoFire() {
        return thermoFire != Long.MIN_VALUE;
    }

    /**
     * When no fire is stored this decodes the Long.MIN_VALUE sentinel into an ordinary-looking
     * position, so callers check hasThermoFire first.
     */
    public BlockPos thermoFirePos() {
        return BlockPos.of(thermoFire);
    }

    public void setThermoFire(BlockPos pos) {
        // A null position clears the fire, like clearThermoFire.
        thermoFire = pos == null ? Long.MIN_VALUE : pos.asLong();
    }

    public void clearThermoFire() {
        thermoFire = Long.MIN_VALUE;
    }

    public double wibblyFraction() {
        return wibblyFraction;
    }

    public void setWibblyFraction(double wibblyFraction) {
        // Clamps into the range 0 to 0.5 without touching the flight budget, unlike
        // applyWibblyFraction.
        this.wibblyFraction = Math.max(0.0, Math.min(0.5, wibblyFraction));
    }

    public int flightSpinMode() {
        return flightSpinMode;
    }

    public void setFlightSpinMode(int flightSpinMode) {
        // Keeps only the sign: 5 becomes 1, -7 becomes -1, and 0 stays 0.
        this.flightSpinMode = flightSpinMode == 0 ? 0 : (flightSpinMode > 0 ? 1 : -1);
    }

    public void setVortexFlightEnabled(boolean vortexFlightEnabled) {
        this.vortexFlightEnabled = vortexFlightEnabled;
        // An explicit setting cancels any pending restore, so load's grounded-restore step cannot
        // undo this choice later.
        this.restoreVortexAfterFlight = false;
    }

    /**
     * Alias of {@link #setAudioPack(ResourceLocation)}.
     */
    public void setFlightSoundPack(@Nullable ResourceLocation flightSoundPack) {
        setAudioPack(flightSoundPack);
    }

    /**
     * Selects a sound pack and seeds every slot with the last path segment of its
     * id. Null clears the pack and all slot choices.
     */
    public void setAudioPack(@Nullable ResourceLocation audioPack) {
        // For example, pack "gallifreys_legacy:packs/classic" sets every slot and extra cue to the
        // migrated form of "classic". A null pack empties every choice instead.
        this.flightSoundPack = audioPack;
        if (audioPack == null) {
            setAllAudioSlotChoices("");
            return;
        }
        String leaf = audioPack.getPath();
        int slash = leaf.lastIndexOf('/');
        if (slash >= 0) {
            leaf = leaf.substring(slash + 1);
        }
        setAllAudioSlotChoices(leaf);
        // setAllAudioSlotChoices clears the pack, so restore it.
        this.flightSoundPack = audioPack;
    }

    public boolean restoreVortexAfterFlight() {
        return restoreVortexAfterFlight;
    }

    public void setRestoreVortexAfterFlight(boolean restoreVortexAfterFlight) {
        this.restoreVortexAfterFlight = restoreVortexAfterFlight;
    }

    public long chronoDestinationTick() {
        return chronoDestinationTick;
    }

    public void setChronoDestinationTick(long tick) {
        this.chronoDestinationTick = tick;
    }

    public boolean pendingChronoEngage() {
        return pendingChronoEngage;
    }

    public void setPendingChronoEngage(boolean pending) {
        this.pendingChronoEngage = pending;
    }

    public boolean pendingChronoReturn() {
        return pendingChronoReturn;
    }

    public void setPendingChronoReturn(boolean pending) {
        this.pendingChronoReturn = pending;
    }

    @Nullable
    public UUID chronoPilotId() {
        return chronoPilotId;
    }

    public void setChronoPilotId(@Nullable UUID pilotId) {
        this.chronoPilotId = pilotId;
    }

    public void clearChronoFlightIntent() {
        // Resets both chrono flags and the pilot together, so isChronoFlight becomes false.
        this.pendingChronoEngage = false;
        this.pendingChronoReturn = false;
        this.chronoPilotId = null;
    }

    /** True while a chrono engage or return is pending. */
    public boolean isChronoFlight() {
        return pendingChronoEngage || pendingChronoReturn;
    }

    public boolean chronoSessionActive() {
        return chronoSessionActive;
    }

    public long chronoAnchorTick() {
        return chronoAnchorTick;
    }

    public long chronoViewTick() {
        return chronoViewTick;
    }

    @Nullable
    public ResourceKey<Level> chronoCenterDimension() {
        return chronoCenterDimension;
    }

    @Nullable
    public BlockPos chronoCenterPos() {
        return chronoCenterPos;
    }

    public int chronoBubbleRadius() {
        return chronoBubbleRadius;
    }

    public boolean chronoFullDimension() {
        return chronoFullDimension;
    }

    /**
     * Starts a chrono session.
     */
    public void beginChronoSession(
            long anchorTick,
            long viewTick,
            @Nullable ResourceKey<Level> centerDim,
            @Nullable BlockPos centerPos,
            int bubbleRadius,
            boolean fullDimension) {
        // Overwrites every session field, including the radius and full-dimension flag that
        // clearChronoSession leaves behind.
        this.chronoSessionActive = true;
        this.chronoAnchorTick = anchorTick;
        this.chronoViewTick = viewTick;
        this.chronoCenterDimension = centerDim;
        this.chronoCenterPos = centerPos;
        this.chronoBubbleRadius = bubbleRadius;
        this.chronoFullDimension = fullDimension;
    }

    /**
     * Updates the view tick; ignored when no session is active.
     */
    public void setChronoViewTick(long viewTick) {
        // Does nothing outside an active session, so the view tick stays -1 after a clear.
        if (!chronoSessionActive) {
            return;
        }
        this.chronoViewTick = viewTick;
    }

    public void clearChronoSession() {
        // Does not touch the chrono flight intent or chronoDestinationTick. Those are cleared
        // separately.
        this.chronoSessionActive = false;
        this.chronoAnchorTick = -1L;
        this.chronoViewTick = -1L;
        this.chronoCenterDimension = null;
        this.chronoCenterPos = null;
    }

    /**
     * @return null on success, else an error token: {@code full} or
     * {@code invalid_name}
     */
    @Nullable
    public String putWaypoint(TardisWaypoint waypoint) {
        // The name is trimmed and lower-cased, then must be 32 characters or fewer and contain
        // only a-z, 0-9, '_' and '-'. " Home_1 " is stored as "home_1", while "my base" fails
        // because of the space. Replacing an existing key does not count against the configured
        // maximum, and the stored copy carries the normalised name.
        if (waypoint == null || waypoint.name() == null || waypoint.name().isBlank()) {
            return "invalid_name";
        }
        String key = normalizeWaypointName(waypoint.name());
        if (key.length() > 32 || !key.matches("[a-z0-9_\\-]+")) {
            return "invalid_name";
        }
        int max = TardisConfig.MAX_WAYPOINTS.get();
        if (!waypoints.containsKey(key) && waypoints.size() >= max) {
            return "full";
        }
        waypoints.put(key, new TardisWaypoint(
                key, waypoint.dimension(), waypoint.pos(), waypoint.facing(),
                waypoint.diagonal(), waypoint.perpStep(), waypoint.depthStep()));
        return null;
    }

    public boolean deleteWaypoint(String name) {
        // Matches on the normalised name, so case and surrounding spaces do not matter.
        return waypoints.remove(normalizeWaypointName(name)) != null;
    }

    private static String normalizeWaypointName(String raw) {
        // Null becomes an empty string. It never matches a stored waypoint, because putWaypoint
        // refuses blank names.
        return raw == null ? "" : raw.toLowerCase().trim();
    }

    /**
     * Replaces the exterior datapack type.
     */
    public void setExteriorType(ResourceLocation type) {
        this.exteriorType = type;
    }

    public void setInteriorType(ResourceLocation type) {
        this.interiorType = type;
    }

    public void setInteriorDoorPos(BlockPos pos) {
        this.interiorDoorPos = pos;
    }

    public void setInteriorDoorFacing(Direction facing) {
        this.interiorDoorFacing = facing.get2DDataValue();
    }

    public void setInteriorDoorAlign(int align) {
        // TardisDoorAlignment.clamp keeps the packed offset inside its allowed range.
        this.interiorDoorAlign = TardisDoorAlignment.clamp(align);
    }

    public void setName(String name) {
        this.name = name == null ? "" : name;
    }

    public void setColor(int color) {
        // Masks to the low 24 bits: for example, 0xFF4A6FE3 is stored as 0x4A6FE3.
        this.color = color & 0xFFFFFF;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    /**
     * Forgets where this TARDIS was parked.
     */
    public void clearExteriorPlacement() {
        // Only the dimension and position are cleared. Facing and the diagonal flag keep their
        // last values.
        this.exteriorDimension = null;
        this.exteriorPos = null;
    }

    public void setFlightState(FlightState state) {
        this.flightState = state == null ? FlightState.GROUNDED : state;
    }

    /**
     * The shorter overloads fill in defaults: facing -1, not diagonal, steps 1 and 1, not exact.
     */
    public void setDestination(@Nullable ResourceKey<Level> dim, @Nullable BlockPos pos) {
        setDestination(dim, pos, -1);
    }

    public void setDestination(@Nullable ResourceKey<Level> dim, @Nullable BlockPos pos, int facing) {
        setDestination(dim, pos, facing, false);
    }

    public void setDestination(@Nullable ResourceKey<Level> dim, @Nullable BlockPos pos, int facing,
            boolean diagonal) {
        setDestination(dim, pos, facing, diagonal, 1, 1);
    }

    public void setDestination(@Nullable ResourceKey<Level> dim, @Nullable BlockPos pos, int facing,
            boolean diagonal, int perpStep, int depthStep) {
        setDestination(dim, pos, facing, diagonal, perpStep, depthStep, false);
    }

    /** @param exact when true, {@link #destinationExact()} pins the anchor to {@code pos}. */
    public void setDestination(@Nullable ResourceKey<Level> dim, @Nullable BlockPos pos, int facing,
            boolean diagonal, int perpStep, int depthStep, boolean exact) {
        // The diagonal flag is kept only when a facing is set. Exact mode needs both a dimension
        // and a position. Every call clears the gravity flags and the takeoff phase, so a new
        // route starts its takeoff from the beginning.
        this.destinationDimension = dim;
        this.destinationPos = pos;
        this.destinationFacing = normalizeDestinationFacing(facing);
        this.destinationDiagonal = destinationFacing >= 0 && diagonal;
        this.destinationPerpStep = TardisExteriorGridOffset.clampStep(perpStep);
        this.destinationDepthStep = TardisExteriorGridOffset.clampStep(depthStep);
        this.destinationExact = exact && dim != null && pos != null;
        this.landingGravityPending = false;
        this.takeoffGravityPending = false;
        // new route — reset the takeoff flags
        this.takeoffPhaseStarted = false;
    }

    /**
     * Sets an exact destination.
     */
    public void setPilotDestination(@Nullable ResourceKey<Level> dim, @Nullable BlockPos pos, int facing,
            boolean diagonal) {
        // Same as setDestination, but always asks for an exact landing at the given position.
        setPilotDestination(dim, pos, facing, diagonal, 1, 1);
    }

    public void setPilotDestination(@Nullable ResourceKey<Level> dim, @Nullable BlockPos pos, int facing,
            boolean diagonal, int perpStep, int depthStep) {
        setDestination(dim, pos, facing, diagonal, perpStep, depthStep, true);
    }

    /**
     * Values above 3 are read as compass degrees and snapped to a grid facing.
     */
    private static int normalizeDestinationFacing(int facing) {
        // Negative input becomes -1, and 0 to 3 stay as they are. Larger values are treated as
        // compass degrees and snapped by TardisRotation. If that yields no direction, the low two
        // bits are used instead: 270 & 3 gives 2.
        if (facing < 0) return -1;
        if (facing > 3) {
            Direction d = TardisRotation.facingFromCompassDegrees(facing);
            return d != null ? d.get2DDataValue() : (facing & 3);
        }
        return facing & 3;
    }

    /**
     * Records the "Go back" return point.
     */
    public void recordPreviousLocation(@Nullable ResourceKey<Level> dim, @Nullable BlockPos pos,
            int facing, boolean diagonal) {
        recordPreviousLocation(dim, pos, facing, diagonal, 1, 1);
    }

    public void recordPreviousLocation(@Nullable ResourceKey<Level> dim, @Nullable BlockPos pos, int facing,
            boolean diagonal, int perpStep, int depthStep) {
        this.previousDimension = dim;
        this.previousPos = pos;
        // Facing is masked with & 3 and not snapped as degrees, so 5 is stored as 1. The diagonal
        // flag, as for destinations, needs a facing of 0 or above.
        this.previousFacing = facing < 0 ? -1 : (facing & 3);
        this.previousDiagonal = facing >= 0 && diagonal;
        this.previousPerpStep = TardisExteriorGridOffset.clampStep(perpStep);
        this.previousDepthStep = TardisExteriorGridOffset.clampStep(depthStep);
    }

    public void setFlightTiming(long departure, long arrival) {
        this.flightDeparture = departure;
        this.flightArrival = arrival;
    }

    public void setOwner(UUID owner, String ownerName) {
        this.owner = owner;
        // A null name is stored as an empty string, matching save's handling.
        this.ownerName = ownerName == null ? "" : ownerName;
    }

    public int consoleIncrement() {
        return consoleIncrement;
    }

    public void setConsoleIncrement(int increment) {
        // Never below 1, so 0 or a negative increment becomes 1.
        this.consoleIncrement = Math.max(1, increment);
    }

    public boolean consoleHandbrake() {
        return consoleHandbrake;
    }

    public void setConsoleHandbrake(boolean consoleHandbrake) {
        this.consoleHandbrake = consoleHandbrake;
    }

    public boolean consoleLockingDown() {
        return consoleLockingDown;
    }

    public void setConsoleLockingDown(boolean consoleLockingDown) {
        this.consoleLockingDown = consoleLockingDown;
    }

    public boolean consoleDematPrimed() {
        return consoleDematPrimed;
    }

    public void setConsoleDematPrimed(boolean consoleDematPrimed) {
        this.consoleDematPrimed = consoleDematPrimed;
    }

    public boolean consolePowerOn() {
        return consolePowerOn;
    }

    public void setConsolePowerOn(boolean consolePowerOn) {
        this.consolePowerOn = consolePowerOn;
    }

    public boolean consoleAlarms() {
        return consoleAlarms;
    }

    public void setConsoleAlarms(boolean consoleAlarms) {
        this.consoleAlarms = consoleAlarms;
    }

    public int consoleLandType() {
        return consoleLandType;
    }

    public void setConsoleLandType(int consoleLandType) {
        this.consoleLandType = consoleLandType;
    }

    /**
     * Which console sequence recipe is in progress.
     */
    public String consoleSequenceId() {
        // The idle value "NONE" is returned for a null field, matching save's rule of omitting
        // "NONE".
        return consoleSequenceId == null ? "NONE" : consoleSequenceId;
    }

    public void setConsoleSequenceId(String consoleSequenceId) {
        this.consoleSequenceId = consoleSequenceId == null ? "NONE" : consoleSequenceId;
    }

    public int consoleSequenceStep() {
        return consoleSequenceStep;
    }

    public void setConsoleSequenceStep(int consoleSequenceStep) {
        // Negative steps become 0.
        this.consoleSequenceStep = Math.max(0, consoleSequenceStep);
    }

    public long consoleSequenceUntil() {
        return consoleSequenceUntil;
    }

    public void setConsoleSequenceUntil(long consoleSequenceUntil) {
        this.consoleSequenceUntil = consoleSequenceUntil;
    }

    /**
     * Last control nudged on this console ("" = none).
     */
    public String consoleCsrControl() {
        return consoleCsrControl == null ? "" : consoleCsrControl;
    }

    public void setConsoleCsrControl(String consoleCsrControl) {
        this.consoleCsrControl = consoleCsrControl == null ? "" : consoleCsrControl;
    }

    public long consoleCsrUntil() {
        return consoleCsrUntil;
    }

    public void setConsoleCsrUntil(long consoleCsrUntil) {
        this.consoleCsrUntil = consoleCsrUntil;
    }

    // ── Flight-dance state ───────────────────────────────────────────────────

    public String flightDanceId() {
        return flightDanceId == null ? "NONE" : flightDanceId;
    }

    public void setFlightDanceId(String id) {
        // A null or blank id means idle and is stored as "NONE".
        this.flightDanceId = (id == null || id.isBlank()) ? "NONE" : id;
    }

    public int flightDanceStep() {
        return flightDanceStep;
    }

    public void setFlightDanceStep(int step) {
        // Starting a new step discards the clicks recorded toward the previous one.
        this.flightDanceStep = Math.max(0, step);
        this.flightDanceMask = 0;
    }

    public int flightDanceMask() {
        return flightDanceMask;
    }

    public void setFlightDanceMask(int mask) {
        // A mask using bit 31 is negative and is clamped to 0, so only the lower 31 bits can
        // record clicks.
        this.flightDanceMask = Math.max(0, mask);
    }

    public long flightDanceDeadline() {
        return flightDanceDeadline;
    }

    public void setFlightDanceDeadline(long deadline) {
        this.flightDanceDeadline = Math.max(0L, deadline);
    }

    public long flightDanceNextAt() {
        return flightDanceNextAt;
    }

    public void setFlightDanceNextAt(long next) {
        this.flightDanceNextAt = Math.max(0L, next);
    }

    public int flightDancesRemaining() {
        return flightDancesRemaining;
    }

    public void setFlightDancesRemaining(int remaining) {
        this.flightDancesRemaining = Math.max(0, remaining);
    }

    public boolean isFlightDanceDamaged(String controlName) {
        // Exact, case-sensitive match against the comma-separated names.
        if (controlName == null || controlName.isBlank() || flightDanceDamaged == null
                || flightDanceDamaged.isEmpty()) return false;
        for (String part : flightDanceDamaged.split(",")) {
            if (controlName.equals(part)) return true;
        }
        return false;
    }

    public java.util.List<String> flightDanceDamagedControls() {
        if (flightDanceDamaged == null || flightDanceDamaged.isEmpty()) return java.util.List.of();
        java.util.List<String> out = new java.util.ArrayList<>();
        // Blank pieces are skipped, and the result is an immutable list.
        for (String part : flightDanceDamaged.split(",")) if (!part.isBlank()) out.add(part);
        return java.util.List.copyOf(out);
    }

    public int flightDanceDamageCount() {
        if (flightDanceDamaged == null || flightDanceDamaged.isEmpty()) return 0;
        int count = 0;
        for (String part : flightDanceDamaged.split(",")) if (!part.isBlank()) count++;
        return count;
    }

    public boolean damageFlightDanceControl(String controlName) {
        // Adds a name only once. A repeat, null or blank name returns false and changes nothing.
        if (controlName == null || controlName.isBlank() || isFlightDanceDamaged(controlName)) return false;
        flightDanceDamaged = flightDanceDamaged == null || flightDanceDamaged.isEmpty()
                ? controlName : flightDanceDamaged + "," + controlName;
        return true;
    }

    /**
     * Resets the current dance to "none".
     */
    public void clearFlightDance() {
        // Resets only the current dance. The schedule, remaining count, damaged controls, shake,
        // heat and wibbly fraction stay, unlike clearFlightDanceGrounded.
        this.flightDanceId = "NONE";
        this.flightDanceStep = 0;
        this.flightDanceMask = 0;
        this.flightDanceDeadline = 0L;
    }

    /**
     * Clears the dance plus the remaining dance state: schedule, damaged
     * controls, shake, heat and wibbly fraction.
     */
    public void clearFlightDanceGrounded() {
        // Everything clearFlightDance resets plus the schedule, damage list, shake, heat and
        // wibbly fraction. The flight budget is not touched.
        clearFlightDance();
        this.flightDanceNextAt = 0L;
        this.flightDancesRemaining = 0;
        this.flightDanceDamaged = "";
        this.danceShake = 0;
        this.thermoHeat = 0;
        this.wibblyFraction = 0.0;
    }

    public boolean consoleShields() {
        return consoleShields;
    }

    public void setConsoleShields(boolean consoleShields) {
        this.consoleShields = consoleShields;
    }

    public HullState hull() {
        // Returns the live instance, so changes made by callers are saved with this record.
        return hull;
    }

    public boolean consoleHads() {
        return consoleHads;
    }

    public void setConsoleHads(boolean consoleHads) {
        this.consoleHads = consoleHads;
    }

    public boolean consoleCloak() {
        return consoleCloak;
    }

    public void setConsoleCloak(boolean consoleCloak) {
        this.consoleCloak = consoleCloak;
    }

    public boolean cloakRestore() {
        return cloakRestore;
    }

    public void setCloakRestore(boolean cloakRestore) {
        this.cloakRestore = cloakRestore;
    }

    public long cloakRevealAt() {
        return cloakRevealAt;
    }

    public void setCloakRevealAt(long cloakRevealAt) {
        this.cloakRevealAt = cloakRevealAt;
    }

    /**
     * Whether HADS is ready at the given game time.
     */
    public boolean hadsReady(long consoleGameTime) {
        // Ready once the game time reaches hadsReadyAt: with it set to 500, tick 499 is not ready
        // and tick 500 is.
        return consoleGameTime >= hadsReadyAt;
    }

    public void setHadsReadyAt(long hadsReadyAt) {
        this.hadsReadyAt = hadsReadyAt;
    }

    public boolean hadsDisplacement() {
        return hadsDisplacement;
    }

    public void setHadsDisplacement(boolean hadsDisplacement) {
        this.hadsDisplacement = hadsDisplacement;
    }

    @Nullable
    public ResourceKey<Level> hadsReportDimension() {
        return hadsReportDimension;
    }

    @Nullable
    public BlockPos hadsReportPos() {
        return hadsReportPos;
    }

    public void setHadsReport(ResourceKey<Level> dimension, BlockPos pos) {
        // Both parts are set together, which save needs before it will write the report.
        this.hadsReportDimension = dimension;
        this.hadsReportPos = pos;
    }

    public void clearHadsReport() {
        this.hadsReportDimension = null;
        this.hadsReportPos = null;
    }

    public boolean consoleLamps() {
        return consoleLamps;
    }

    public void setConsoleLamps(boolean consoleLamps) {
        this.consoleLamps = consoleLamps;
    }

    public boolean consoleLifeSupport() {
        return consoleLifeSupport;
    }

    public void setConsoleLifeSupport(boolean consoleLifeSupport) {
        this.consoleLifeSupport = consoleLifeSupport;
    }

    public boolean consoleTranslator() {
        return consoleTranslator;
    }

    public void setConsoleTranslator(boolean consoleTranslator) {
        this.consoleTranslator = consoleTranslator;
    }

    /**
     * This ship's sequence override for one recipe id, or null when none (or
     * no step name resolves).
     */
    @Nullable
    public java.util.List<ConsoleControlId> consoleSequenceOverride(
            String recipeId) {
        // The stored names are split on commas and trimmed, and names that do not resolve are
        // dropped. If none resolve, the result is null, the same as having no override.
        String raw = consoleSequenceOverrides.get(recipeId);
        if (raw == null || raw.isBlank()) {
            return null;
        }
        java.util.List<ConsoleControlId> out =
                new java.util.ArrayList<>();
        for (String part : raw.split(",")) {
            ConsoleControlId id =
                    ConsoleControlId.byName(part.trim());
            if (id != null) {
                out.add(id);
            }
        }
        return out.isEmpty() ? null : out;
    }

    public void setConsoleSequenceOverride(String recipeId, List<String> steps) {
        if (recipeId == null || recipeId.isBlank()) {
            return;
        }
        // A null or empty step list removes the override. Otherwise the steps are joined with
        // commas, the form consoleSequenceOverride splits back apart.
        if (steps == null || steps.isEmpty()) {
            consoleSequenceOverrides.remove(recipeId);
            return;
        }
        consoleSequenceOverrides.put(recipeId, String.join(",", steps));
    }

    public void clearConsoleSequenceOverride(String recipeId) {
        if (recipeId != null) {
            consoleSequenceOverrides.remove(recipeId);
        }
    }

    public java.util.Map<String, String> consoleSequenceOverrides() {
        return Collections.unmodifiableMap(consoleSequenceOverrides);
    }

    /**
     * Invalidates all previously minted TARDIS keys in one step.
     */
    public int bumpLockGeneration() {
        // Returns the new generation. activeIssuedKeyCount counts only keys minted at the current
        // generation, so after a bump from 3 to 4 every key with generation 3 drops out of that
        // count.
        return ++lockGeneration;
    }

    public void clearAccessRoster() {
        // The owner keeps MASTER, because the owner's rank comes from owner, not from the roster.
        accessRoster.clear();
    }

    /**
     * @deprecated Use {@link #clearAccessRoster()}.
     */
    @Deprecated
    public void clearAuthorizedPlayers() {
        clearAccessRoster();
    }

    /**
     * Grants PILOT rank.
     *
     * @return true if the roster changed
     */
    public boolean grantAccess(UUID playerUuid) {
        return grantAccess(playerUuid, KeyRole.PILOT);
    }

    /**
     * Sets {@code role} for a non-owner. Never grants {@link KeyRole#MASTER}.
     *
     * @return true if the roster changed
     */
    public boolean grantAccess(UUID playerUuid, KeyRole role) {
        // Refuses null players, the owner, a null role and MASTER. It returns true for a new entry
        // or a changed role, and false when the player already held that exact role.
        if (playerUuid == null || playerUuid.equals(owner) || role == null || role == KeyRole.MASTER) {
            return false;
        }
        KeyRole previous = accessRoster.put(playerUuid, role);
        return previous != role;
    }

    /**
     * Removes one player from the roster.
     *
     * @return true if they were present
     */
    public boolean revokeAccess(UUID playerUuid) {
        // A player who was not listed returns false, and the roster is left unchanged.
        return accessRoster.remove(playerUuid) != null;
    }

    /**
     * Records a minted key.
     */
    public boolean registerIssuedKey(IssuedKey key) {
        if (key == null) {
            return false;
        }
        // A key with the same keyId replaces the earlier record.
        issuedKeys.put(key.keyId(), key);
        return true;
    }

    /**
     * Revokes one issued key by stable id.
     *
     * @return true if the key existed and was not already revoked
     */
    public boolean revokeIssuedKey(UUID keyId) {
        // Revocation stores a copy marked revoked, so the key remains listed in issuedKeys.
        IssuedKey existing = issuedKeys.get(keyId);
        if (existing == null || existing.revoked()) {
            return false;
        }
        issuedKeys.put(keyId, existing.withRevoked(true));
        return true;
    }

    /**
     * Revokes every issued key without touching {@link #lockGeneration}.
     */
    public void revokeAllIssuedKeys() {
        // Iterates over a snapshot while writing revoked copies back under the same ids. Keys
        // already revoked are left as they are.
        List<IssuedKey> snapshot = new ArrayList<>(issuedKeys.values());
        for (IssuedKey key : snapshot) {
            if (!key.revoked()) {
                issuedKeys.put(key.keyId(), key.withRevoked(true));
            }
        }
    }

    @Nullable
    public IssuedKey issuedKey(UUID keyId) {
        return issuedKeys.get(keyId);
    }

    /**
     * Counts keys that are not revoked and were minted at the current lock generation. For
     * example, with generation 2 and keys at generations 1, 2 and 2, one of them revoked, the
     * count is 1.
     */
    public int activeIssuedKeyCount() {
        int n = 0;
        for (IssuedKey key : issuedKeys.values()) {
            if (!key.revoked() && key.issuedAtGen() == lockGeneration) {
                n++;
            }
        }
        return n;
    }
}
