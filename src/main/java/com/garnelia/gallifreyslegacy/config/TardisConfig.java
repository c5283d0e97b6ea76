/*
 * Declares the mod's settings as three NeoForge config specs: common settings, server tuning split
 * into gameplay, artron and chronology sections, and client cosmetics. A static initializer
 * creates every setting handle by calling comment and then define or defineInRange on the matching
 * builder. Those calls sit between push and pop pairs, which group the keys into named sections of
 * the config file. Each builder is turned into its spec only after all of its handles have been
 * defined, and the public handles expose each setting's current value.
 */
package com.garnelia.gallifreyslegacy.config;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Holds only static state and cannot be instantiated; every field is assigned once, either by its
 * initializer or in the static block below.
 */
public final class TardisConfig {

    /**
     * Static initializers run in textual order, so these three builders exist before the static
     * block uses them. Each builder collects the definitions for exactly one of the specs built at
     * the end of that block.
     */
    public static final ModConfigSpec.Builder COMMON_BUILDER = new ModConfigSpec.Builder();
    public static final ModConfigSpec.Builder SERVER_BUILDER = new ModConfigSpec.Builder();
    public static final ModConfigSpec.Builder CLIENT_BUILDER = new ModConfigSpec.Builder();

    // === COMMON ===
    public static final ModConfigSpec.BooleanValue START_LOCKED;
    /**
     * The range is 1 to 64, so at least one key can always be minted, whatever the file says.
     */
    public static final ModConfigSpec.IntValue MAX_KEYS_PER_TARDIS;

    // === SERVER ===
    public static final ModConfigSpec.BooleanValue UNIQUE_DIMENSION_PER_PLAYER;
    public static final ModConfigSpec.BooleanValue USE_VISIBLE_PORTALS;
    public static final ModConfigSpec.IntValue INTERIOR_SPAWN_X;
    public static final ModConfigSpec.IntValue INTERIOR_SPAWN_Y;
    public static final ModConfigSpec.IntValue INTERIOR_SPAWN_Z;
    public static final ModConfigSpec.IntValue INTERIOR_RADIUS;
    public static final ModConfigSpec.DoubleValue PORTAL_WIDTH;
    public static final ModConfigSpec.DoubleValue PORTAL_HEIGHT;
    public static final ModConfigSpec.DoubleValue PORTAL_DEPTH_OFFSET;
    public static final ModConfigSpec.DoubleValue PORTAL_MOTION_AFFINITY;
    public static final ModConfigSpec.IntValue PORTAL_CHUNK_LOAD_RADIUS;
    public static final ModConfigSpec.IntValue FAST_RETURN_ENGAGE_TICKS;
    public static final ModConfigSpec.IntValue POST_FLIGHT_DOOR_SEAL_TICKS;
    public static final ModConfigSpec.BooleanValue CLOSE_DOORS_ON_TAKEOFF;
    /**
     * Only the stabilised and unstabilised modes are described. The plain define call gives no
     * list of allowed values, so any string typed into the file reaches whatever reads this
     * handle.
     */
    public static final ModConfigSpec.ConfigValue<String> DEFAULT_FLIGHT_CONTROL_MODE;
    public static final ModConfigSpec.BooleanValue ALLOW_UNSTABILISED_FLIGHT;
    public static final ModConfigSpec.BooleanValue ADVENTURE_MODE_DEFAULT;
    public static final ModConfigSpec.BooleanValue VORTEX_FLIGHT_DEFAULT;
    public static final ModConfigSpec.IntValue MAX_WAYPOINTS;
    public static final ModConfigSpec.BooleanValue CONSOLE_FLIGHT_EVENTS;
    public static final ModConfigSpec.IntValue CONSOLE_SEQUENCE_TIMEOUT_TICKS;
    public static final ModConfigSpec.IntValue CONSOLE_CSR_INTERVAL_TICKS;
    public static final ModConfigSpec.IntValue CONSOLE_CSR_WINDOW_TICKS;
    public static final ModConfigSpec.DoubleValue CONSOLE_WRONG_CONTROL_ARTRON;
    public static final ModConfigSpec.BooleanValue ENABLE_GRAVITY;
    public static final ModConfigSpec.IntValue GRAVITY_SETTLE_TICKS;
    public static final ModConfigSpec.IntValue DOOR_AUTO_CLOSE_SECONDS;
    public static final ModConfigSpec.DoubleValue DOOR_AUTO_CLOSE_RANGE;
    public static final ModConfigSpec.IntValue FAST_RETURN_COOLDOWN_SECONDS;
    public static final ModConfigSpec.DoubleValue INTERIOR_DOOR_DEPTH;
    /**
     * Both default identifiers are free-form strings in the resource-location style. Nothing in
     * this class checks them against registered interiors or exteriors.
     */
    public static final ModConfigSpec.ConfigValue<String> DEFAULT_INTERIOR_TYPE;
    public static final ModConfigSpec.ConfigValue<String> DEFAULT_EXTERIOR_TYPE;

    // Artron energy (Omegas). Mapped to the Type 40 manual's artron subsystem:
    // passive vortex collection while materialised + grounded, flight cost,
    // and a take-off / powered threshold.
    public static final ModConfigSpec.DoubleValue ARTRON_MAX;
    /**
     * The artron rates below are stated per real second, while several other settings count server
     * ticks. At the usual 20 ticks per second, 20 ticks equal one second.
     */
    public static final ModConfigSpec.DoubleValue ARTRON_VORTEX_RECHARGE_PER_SECOND;
    public static final ModConfigSpec.DoubleValue ARTRON_FLIGHT_COST_BASE;
    public static final ModConfigSpec.DoubleValue ARTRON_FLIGHT_COST_PER_BLOCK;
    public static final ModConfigSpec.DoubleValue ARTRON_FLIGHT_CROSS_DIM_COST;
    public static final ModConfigSpec.DoubleValue ARTRON_TAKEOFF_MINIMUM;
    public static final ModConfigSpec.DoubleValue ARTRON_POWERED_THRESHOLD;
    /**
     * The file key for this handle is nominalFraction, not a name derived from the field. Search
     * the config file by that key, not by the field name.
     */
    public static final ModConfigSpec.DoubleValue ARTRON_CRITICAL_THRESHOLD;
    public static final ModConfigSpec.DoubleValue ARTRON_UPGRADE_COST;
    public static final ModConfigSpec.IntValue ARTRON_MAX_CAPACITY_TIER;
    public static final ModConfigSpec.DoubleValue ARTRON_EMERGENCY_FRACTION;
    public static final ModConfigSpec.IntValue ARTRON_MAX_CAPACITOR_SLOTS;
    public static final ModConfigSpec.DoubleValue ARTRON_DEFAULT_CELL_CAPACITY;
    public static final ModConfigSpec.IntValue ARTRON_BROWNOUT_GRACE_TICKS;
    public static final ModConfigSpec.DoubleValue ARTRON_EMERGENCY_REMAT_MIN;

    // Continuous drains (Omegas/second) on the individual systems.
    public static final ModConfigSpec.DoubleValue ARTRON_CHAMELEON_ENGAGE_COST;
    public static final ModConfigSpec.DoubleValue ARTRON_CHAMELEON_DRAIN_PER_SECOND;
    public static final ModConfigSpec.DoubleValue ARTRON_CLOAK_DRAIN_PER_SECOND;
    public static final ModConfigSpec.DoubleValue ARTRON_ANTIGRAV_DRAIN_PER_SECOND;
    /** Added on top of the anti-grav rate while the real-world shell actually floats off the ground. */
    public static final ModConfigSpec.DoubleValue ARTRON_ANTIGRAV_AIR_DRAIN_PER_SECOND;
    /** Hovering in real-world flight is not free, even at zero speed. */
    public static final ModConfigSpec.DoubleValue ARTRON_REAL_WORLD_HOVER_PER_SECOND;
    /** Extra drain at the top of the speed range; slower flight pays a fraction of it. */
    public static final ModConfigSpec.DoubleValue ARTRON_REAL_WORLD_SPEED_PER_SECOND;

    /** Drawn while life support is on and someone is inside. A new TARDIS starts with this off. */
    public static final ModConfigSpec.DoubleValue ARTRON_LIFE_SUPPORT_DRAIN_PER_SECOND;
    /** Drawn only while a door is actually open. */
    public static final ModConfigSpec.DoubleValue ARTRON_DOORS_DRAIN_PER_SECOND;

    // Chronology: timeline recording + fake time travel.
    public static final ModConfigSpec.BooleanValue CHRONOLOGY_ENABLED;
    public static final ModConfigSpec.IntValue CHRONOLOGY_CHECKPOINT_INTERVAL;
    public static final ModConfigSpec.IntValue CHRONOLOGY_FLUSH_INTERVAL;
    public static final ModConfigSpec.IntValue CHRONOLOGY_SEGMENT_SIZE;
    public static final ModConfigSpec.IntValue CHRONOLOGY_SNAPSHOT_CHUNK_RADIUS;
    public static final ModConfigSpec.BooleanValue CHRONOLOGY_FULL_DIMENSION;
    public static final ModConfigSpec.IntValue CHRONOLOGY_BUBBLE_RADIUS;
    public static final ModConfigSpec.DoubleValue CHRONOLOGY_ARTRON_COST_PER_TICK;
    public static final ModConfigSpec.IntValue CHRONOLOGY_REPLAY_BUDGET;

    // === CLIENT ===
    public static final ModConfigSpec.DoubleValue PORTAL_WATER_FOG_VISION;
    public static final ModConfigSpec.DoubleValue FLIGHT_SHAKE_INTENSITY;
    public static final ModConfigSpec.DoubleValue IMPACT_SHAKE_INTENSITY;
    public static final ModConfigSpec.DoubleValue IMPACT_SHAKE_INTERIOR_MULTIPLIER;
    public static final ModConfigSpec.DoubleValue IMPACT_SHAKE_NEARBY_MULTIPLIER;
    public static final ModConfigSpec.DoubleValue FLIGHT_FOV_KICK;
    public static final ModConfigSpec.DoubleValue AMBIENT_HUM_VOLUME;
    public static final ModConfigSpec.DoubleValue FLIGHT_VORTEX_VOLUME;
    public static final ModConfigSpec.DoubleValue EXTERIOR_RAIN_OPEN_VOLUME;
    public static final ModConfigSpec.DoubleValue EXTERIOR_RAIN_ROOF_VOLUME;
    public static final ModConfigSpec.DoubleValue EXTERIOR_THUNDER_VOLUME;
    public static final ModConfigSpec.BooleanValue PREVIEW_WATERMARK;
    public static final ModConfigSpec.BooleanValue PORTAL_LIGHT_BRIDGE;
    public static final ModConfigSpec.IntValue MAX_PORTAL_LAYERS;

    /**
     * The three built specs. They are assigned last in the static block, so no define call can be
     * left out of them.
     */
    public static final ModConfigSpec COMMON_SPEC;
    public static final ModConfigSpec SERVER_SPEC;
    public static final ModConfigSpec CLIENT_SPEC;

    static {
        // ===== COMMON =====
        COMMON_BUILDER.comment("General TARDIS settings shared between client and server.").push("general");

        // Registered as general.startLocked, because of the push of "general" above. With the
        // default false, a freshly placed exterior is open until its owner locks it.
        START_LOCKED = COMMON_BUILDER
                .comment("If true, newly-placed TARDISes start in the locked state.",
                        "If false (default), new TARDISes start unlocked; the owner can lock them",
                        "later with /tardis lock or by sneak-right-clicking the exterior while holding a key.")
                .define("startLocked", false);

        MAX_KEYS_PER_TARDIS = COMMON_BUILDER
                .comment("Maximum active (non-revoked, current-generation) keys that may be minted per TARDIS.")
                .defineInRange("maxKeysPerTardis", 16, 1, 64);

        // Closes the "general" section. A missing pop would leave the builder nested, and later
        // keys would land in the wrong path.
        COMMON_BUILDER.pop();

        // ===== SERVER =====
        SERVER_BUILDER.comment("TARDIS gameplay tuning. Only the server's value applies in multiplayer.").push("gameplay");

        // Settings in this section are scoped as gameplay.<key> in the server config file.
        UNIQUE_DIMENSION_PER_PLAYER = SERVER_BUILDER
                .comment("If true, each TARDIS gets its own dynamically generated dimension (recommended).",
                        "The dimension is created when the exterior block is placed and deleted when it is broken.",
                        "If false, all TARDISes share a single dimension and are spaced apart on a grid.")
                .define("uniqueDimensionPerPlayer", true);

        USE_VISIBLE_PORTALS = SERVER_BUILDER
                .comment("If true and Immersive Portals is installed, render see-through portals at TARDIS doors.",
                        "If false, doors fall back to a non-visible teleport.")
                .define("useVisiblePortals", true);

        // The three spawn coordinates have no comment text, so the generated file shows only their
        // keys and ranges. X and Z allow up to 30,000,000 in either direction; Y is limited to
        // -2048 through 2048.
        INTERIOR_SPAWN_X = SERVER_BUILDER.defineInRange("interiorSpawnX", 0, -30_000_000, 30_000_000);
        INTERIOR_SPAWN_Y = SERVER_BUILDER.defineInRange("interiorSpawnY", 64, -2048, 2048);
        INTERIOR_SPAWN_Z = SERVER_BUILDER.defineInRange("interiorSpawnZ", 0, -30_000_000, 30_000_000);

        // With the default 16, the chamber spans 16 blocks in each direction from spawn. The
        // bounds keep it between 4 and 256.
        INTERIOR_RADIUS = SERVER_BUILDER
                .comment("Radius (in blocks) of the empty interior chamber pre-built around spawn.")
                .defineInRange("interiorRadius", 16, 4, 256);

        // Width and height are used only when the exterior model gives no usable bounds. The
        // defaults of 0.95 by 1.95 blocks sit just under a one-by-two doorway.
        PORTAL_WIDTH = SERVER_BUILDER
                .comment("Fallback portal width (blocks) used when the exterior model has no parseable bounds.")
                .defineInRange("portalWidth", 0.95, 0.1, 8.0);

        PORTAL_HEIGHT = SERVER_BUILDER
                .comment("Fallback portal height (blocks) used when the exterior model has no parseable bounds.")
                .defineInRange("portalHeight", 1.95, 0.1, 16.0);

        PORTAL_DEPTH_OFFSET = SERVER_BUILDER
                .comment("Extra inward nudge (in blocks) applied past the door cubes' inner face.",
                        "0.0 = portal sits flush against the back of the door slab (no visible gap when open).",
                        "Bump slightly (e.g. 0.005) if you hit z-fighting between the portal and closed doors.")
                .defineInRange("portalDepthOffset", 0.0, 0.0, 2.0);

        // The bounds allow negative values down to -1.0, so the setting can push players away from
        // the portal as well as pull them in.
        PORTAL_MOTION_AFFINITY = SERVER_BUILDER
                .comment("Subtle pull into the portal. 0.0 = none, ~0.04 gives the classic TARDIS suction feel.")
                .defineInRange("portalMotionAffinity", 0.04, -1.0, 1.0);

        // The radius applies to each anchor separately. With the default 3, that is a 7 by 7 chunk
        // square, or 49 chunks, around both the cabin door and the world exterior.
        PORTAL_CHUNK_LOAD_RADIUS = SERVER_BUILDER
                .comment("Chunk radius loaded around each doorway anchor (cabin door + world exterior)",
                        "for open portals. Keep it modest: large radii stall the integrated server on hop.")
                .defineInRange("portalChunkLoadRadius", 3, 1, 32);

        ENABLE_GRAVITY = SERVER_BUILDER
                .comment("If true, a placed TARDIS exterior with nothing solid beneath it converts into a",
                        "free-falling entity (like sand/gravel) and drops until it lands, then snaps back to a",
                        "block. While falling with a door open, the Immersive Portals doorway follows the shell",
                        "so the interior view stays attached. Set false to keep exteriors fixed where placed.")
                .define("enableGravity", true);

        // At 20 ticks per second, the default 10 ticks is half a second of settling. Zero removes
        // the wait entirely.
        GRAVITY_SETTLE_TICKS = SERVER_BUILDER
                .comment("Ticks a freshly-placed/landed exterior must stay supported before gravity can",
                        "re-evaluate it. Prevents a one-tick flicker between block and falling entity when",
                        "the support block updates a tick after placement.")
                .defineInRange("gravitySettleTicks", 10, 0, 200);

        // Zero is the off switch here, not an instant close. The default 30 seconds applies once
        // nobody is within doorAutoCloseRange of either doorway.
        DOOR_AUTO_CLOSE_SECONDS = SERVER_BUILDER
                .comment("Seconds after the last player leaves the exterior/interior doorway before open",
                        "TARDIS doors close themselves. Set to 0 to disable automatic door closing.")
                .defineInRange("doorAutoCloseSeconds", 30, 0, 3600);

        DOOR_AUTO_CLOSE_RANGE = SERVER_BUILDER
                .comment("Player distance, in blocks, that keeps auto-close paused near either the exterior",
                        "or interior doorway. Increase this for large console rooms.")
                .defineInRange("doorAutoCloseRange", 4.0, 1.0, 32.0);

        // Measured in seconds, unlike the engage delay below, which is measured in ticks. The
        // default 10 seconds equals 200 ticks.
        FAST_RETURN_COOLDOWN_SECONDS = SERVER_BUILDER
                .comment("Cooldown in seconds after a successful /tardis controls return. Prevents accidental",
                        "double-returns. Set to 0 to disable the cooldown.")
                .defineInRange("fastReturnCooldownSeconds", 10, 0, 3600);

        // The default 30 ticks is a 1.5 second spin-up. Zero makes take-off engage at once.
        FAST_RETURN_ENGAGE_TICKS = SERVER_BUILDER
                .comment("Ticks the fast-return switch must spin up before take-off engages (console feel).")
                .defineInRange("fastReturnEngageTicks", 30, 0, 200);

        // The default 60 ticks keeps the doors sealed for 3 seconds after landing; the upper bound
        // of 600 ticks is 30 seconds.
        POST_FLIGHT_DOOR_SEAL_TICKS = SERVER_BUILDER
                .comment("Ticks after landing before doors can be opened again, so the cabin can finish",
                        "settling after the flight sequence (matches the tail of the camera shake).")
                .defineInRange("postFlightDoorSealTicks", 60, 0, 600);

        // This choice decides whether open doors block take-off. False makes take-off fail instead
        // of closing the doors.
        CLOSE_DOORS_ON_TAKEOFF = SERVER_BUILDER
                .comment("If true, open doors are force-closed when take-off begins (show-accurate dematerialisation).",
                        "If false, take-off is refused while any door is open.")
                .define("closeDoorsOnTakeoff", true);

        DEFAULT_FLIGHT_CONTROL_MODE = SERVER_BUILDER
                .comment("Default flight control for new TARDISes: stabilised (auto-land at ETA) or",
                        "unstabilised (manual handbrake; overshoot enters vortex limbo).")
                .define("defaultFlightControlMode", "stabilised");

        // When false, unstabilised mode is refused even if defaultFlightControlMode says
        // unstabilised.
        ALLOW_UNSTABILISED_FLIGHT = SERVER_BUILDER
                .comment("If false, /tardis controls flight mode unstabilised is rejected and new TARDISes stay stabilised.")
                .define("allowUnstabilisedFlight", true);

        ADVENTURE_MODE_DEFAULT = SERVER_BUILDER
                .comment("If true, new TARDISes start with adventure mode on, so they may only fly to dimensions",
                        "recorded via /tardis controls adventure sample.")
                .define("adventureModeDefault", false);

        VORTEX_FLIGHT_DEFAULT = SERVER_BUILDER
                .comment("If false, new TARDISes skip the in-vortex travel leg (instant hop). Toggle per-TARDIS",
                        "with /tardis controls vortex on|off.")
                .define("vortexFlightDefault", true);

        MAX_WAYPOINTS = SERVER_BUILDER
                .comment("Maximum named waypoints per TARDIS (/tardis controls waypoint save).")
                .defineInRange("maxWaypoints", 32, 1, 128);

        // The three CSR timing settings that follow matter only while this is true; the default is
        // false.
        CONSOLE_FLIGHT_EVENTS = SERVER_BUILDER
                .comment("If true, unstabilised flights raise CSR events that require Helmic / Throttle / Direction.")
                .define("consoleFlightEvents", false);

        // The default 1200 ticks gives a pilot one minute to finish a dematerialisation sequence.
        // The range runs from 5 seconds to 10 minutes.
        CONSOLE_SEQUENCE_TIMEOUT_TICKS = SERVER_BUILDER
                .comment("Ticks before an unfinished demat sequence expires.")
                .defineInRange("consoleSequenceTimeoutTicks", 1200, 100, 12000);

        // The default of 200 ticks averages one event every 10 seconds. The pilot's window of 160
        // ticks, which is 8 seconds, is shorter than that average.
        CONSOLE_CSR_INTERVAL_TICKS = SERVER_BUILDER
                .comment("Average interval between in-flight CSR events when consoleFlightEvents is on.")
                .defineInRange("consoleCsrIntervalTicks", 200, 40, 6000);

        CONSOLE_CSR_WINDOW_TICKS = SERVER_BUILDER
                .comment("Ticks the pilot has to hit the highlighted CSR control.")
                .defineInRange("consoleCsrWindowTicks", 160, 40, 1200);

        // The cost is charged for each wrong control. With the default 2.0, three misses cost 6
        // Omegas.
        CONSOLE_WRONG_CONTROL_ARTRON = SERVER_BUILDER
                .comment("Artron sting for a wrong control during an active sequence or CSR event.")
                .defineInRange("consoleWrongControlArtron", 2.0, 0.0, 100.0);

        // The value is in sixteenths of a block. For example, 8 recesses the door by half a block,
        // and the bounds of plus or minus 32 allow up to 2 blocks either way.
        INTERIOR_DOOR_DEPTH = SERVER_BUILDER
                .comment("Depth nudge for the interior door panels, in model pixels (1/16 of a block).",
                        "Use this to line the interior door up with the exterior door across the doorway",
                        "when a door template's decorative trim sits proud of its opening plane (e.g. the",
                        "police box moulding), which can leave the interior door reading a touch too far",
                        "into the room.",
                        "  > 0  recesses the interior door toward / into the wall (away from the room).",
                        "  < 0  pushes the interior door out into the room.",
                        "0.0 keeps the door at its natural mirrored position. Takes effect on the next",
                        "resource reload (F3+T to preview the model) and world rejoin (to move collision +",
                        "the portal plane to match).")
                .defineInRange("interiorDoorDepth", 0.0, -32.0, 32.0);

        DEFAULT_INTERIOR_TYPE = SERVER_BUILDER
                .comment("Identifier of the default interior layout that new TARDISes will use.",
                        "Should match an auto-discovered NBT or registered interior id (e.g. gallifreys_legacy:interiors/defaults/classic).")
                .define("defaultInterior", "gallifreys_legacy:interiors/defaults/classic");

        DEFAULT_EXTERIOR_TYPE = SERVER_BUILDER
                .comment("Identifier of the default exterior shell new TARDISes will use.",
                        "Must match a TardisExteriorRegistry entry (e.g. gallifreys_legacy:exteriors/factory).")
                .define("defaultExterior", "gallifreys_legacy:exteriors/factory");

        // Closes "gameplay" before opening "artron". The artron and chronology keys must not be
        // nested under gameplay.
        SERVER_BUILDER.pop();

        SERVER_BUILDER.comment("Artron energy, the TARDIS transpower reserve (Omegas). Collects passively from",
                "the space-time vortex while grounded; flight consumes reserves. Based on the Type 40",
                "manual's artron subsystem / Eye of Harmony collection loop.").push("artron");

        // Capacity grows linearly with the tier: max = maxOmegas × (tier + 1). At the default 100,
        // tier 0 holds 100, tier 2 holds 300 and tier 4 holds 500.
        ARTRON_MAX = SERVER_BUILDER
                .comment("Base transpower reserve per TARDIS at capacity tier 0, in Omegas.",
                        "Each unlocked tier adds another 100% (tier 4 = 500% of this value).")
                .defineInRange("maxOmegas", 100.0, 1.0, 1_000_000.0);

        // At the default 0.25 per second, an empty base reserve of 100 refills in 400 seconds, a
        // little under 7 minutes.
        ARTRON_VORTEX_RECHARGE_PER_SECOND = SERVER_BUILDER
                .comment("Omegas recharged per real second while the exterior shell is materialised and grounded.",
                        "Set to 0 to disable passive vortex collection.")
                .defineInRange("vortexRechargePerSecond", 0.25, 0.0, 1000.0);

        ARTRON_FLIGHT_COST_BASE = SERVER_BUILDER
                .comment("Flat Omegas consumed at the start of every flight.")
                .defineInRange("flightCostBase", 5.0, 0.0, 10000.0);

        // The per-block rate applies to same-dimension trips. A 1,000-block trip costs 5 + 0.05 ×
        // 1000 = 55 Omegas at the defaults.
        ARTRON_FLIGHT_COST_PER_BLOCK = SERVER_BUILDER
                .comment("Additional Omegas per block of travel distance (same dimension).")
                .defineInRange("flightCostPerBlock", 0.05, 0.0, 100.0);

        // A cross-dimension hop pays this flat sum on top of the base cost, which is 5 + 15 = 20
        // Omegas at the defaults.
        ARTRON_FLIGHT_CROSS_DIM_COST = SERVER_BUILDER
                .comment("Additional Omegas for a cross-dimension hop (added on top of flightCostBase).")
                .defineInRange("flightCrossDimensionCost", 15.0, 0.0, 10000.0);

        // Both conditions must hold before take-off. With the defaults, a 55-Omega trip needs at
        // least 55 in reserve, while a trip costing 3 still needs 10.
        ARTRON_TAKEOFF_MINIMUM = SERVER_BUILDER
                .comment("Minimum Omegas required before take-off is permitted (must also cover the flight cost).")
                .defineInRange("takeoffMinimum", 10.0, 0.0, 10000.0);

        // The powered threshold is an absolute amount of Omegas, while the nominal setting below
        // is a fraction of the maximum.
        ARTRON_POWERED_THRESHOLD = SERVER_BUILDER
                .comment("Omegas at or above this level keep the exterior 'powered' (redstone lamp on).")
                .defineInRange("poweredThreshold", 1.0, 0.0, 10000.0);

        // The nominal level is measured against the tier-adjusted maximum. At tier 0 with the
        // defaults, the reserve reads nominal from 25 Omegas; at tier 4 it needs 125.
        ARTRON_CRITICAL_THRESHOLD = SERVER_BUILDER
                .comment("Fraction of max reserve (0 to 1) at or above which transpower reads as 'nominal' in /tardis status.")
                .defineInRange("nominalFraction", 0.25, 0.0, 1.0);

        // The cost is base × the tier being unlocked. At the default 25, going from tier 0 to 1
        // costs 25, and going from tier 3 to 4 costs 100, so reaching tier 4 from zero costs 250
        // in total.
        ARTRON_UPGRADE_COST = SERVER_BUILDER
                .comment("Base Omegas cost per capacity tier upgrade (actual cost = base x next tier number).")
                .defineInRange("capacityUpgradeCost", 25.0, 0.0, 100000.0);

        // The upper bound of 4 matches the 500% ceiling in the maxOmegas comment. Setting 0 leaves
        // only the base capacity available.
        ARTRON_MAX_CAPACITY_TIER = SERVER_BUILDER
                .comment("Highest unlockable Main-pool capacity hardware level (0 = base, 4 = 500% of maxOmegas).",
                        "Owners upgrade with /tardis artron upgrade; ops can set levels directly.")
                .defineInRange("maxCapacityTier", 4, 0, 4);

        // The emergency pool follows the Main maximum. At the defaults it is 0.15 × 100 = 15
        // Omegas at tier 0 and 0.15 × 500 = 75 at tier 4.
        ARTRON_EMERGENCY_FRACTION = SERVER_BUILDER
                .comment("Emergency pool max as a fraction of current Main max (sealed reserve for limp/remat).")
                .defineInRange("emergencyFraction", 0.15, 0.0, 1.0);

        // With the defaults, the Buffer bank can hold up to 4 × 50 = 200 Omegas across its slots.
        // Zero slots disables the bank.
        ARTRON_MAX_CAPACITOR_SLOTS = SERVER_BUILDER
                .comment("Maximum artron capacitors that may be installed into the Buffer bank.")
                .defineInRange("maxCapacitorSlots", 4, 0, 16);

        ARTRON_DEFAULT_CELL_CAPACITY = SERVER_BUILDER
                .comment("Default Omegas capacity of a crafted empty artron capacitor cell.")
                .defineInRange("defaultCellCapacity", 50.0, 1.0, 10000.0);

        // The default 100 ticks gives 5 seconds of limping before the forced rematerialisation.
        ARTRON_BROWNOUT_GRACE_TICKS = SERVER_BUILDER
                .comment("Ticks of limp grace after Main+Buffer brownout before forced emergency rematerialisation.")
                .defineInRange("brownoutGraceTicks", 100, 0, 1200);

        // At the defaults, a 15-Omega emergency pool at tier 0 covers this 5-Omega minimum three
        // times over.
        ARTRON_EMERGENCY_REMAT_MIN = SERVER_BUILDER
                .comment("Minimum Emergency Omegas required to attempt a controlled emergency rematerialisation.")
                .defineInRange("emergencyRematMin", 5.0, 0.0, 10000.0);

        // The engage cost is paid once, when a disguise starts. After that,
        // chameleonDrainPerSecond covers the time the disguise stays on.
        ARTRON_CHAMELEON_ENGAGE_COST = SERVER_BUILDER
                .comment("Omegas drawn from Main/Buffer when a chameleon disguise is first engaged.",
                        "Changing to another shell while a disguise is already on does not pay this again.")
                .defineInRange("chameleonEngageCost", 1.0, 0.0, 10000.0);

        ARTRON_CHAMELEON_DRAIN_PER_SECOND = SERVER_BUILDER
                .comment("Omegas/s drawn while a chameleon disguise is active. 0 disables idle drain.")
                .defineInRange("chameleonDrainPerSecond", 0.35, 0.0, 100.0);

        // Unlike the other drains, this comment ties failure to pay to a consequence: the cloak
        // drops when the rate cannot be paid.
        ARTRON_CLOAK_DRAIN_PER_SECOND = SERVER_BUILDER
                .comment("Omegas/s drawn while the shell is cloaked. The cloak drops when this cannot be paid.",
                        "0 disables.")
                .defineInRange("cloakDrainPerSecond", 0.4, 0.0, 100.0);

        ARTRON_ANTIGRAV_DRAIN_PER_SECOND = SERVER_BUILDER
                .comment("Omegas/s drawn while anti-gravs are on. 0 disables.")
                .defineInRange("antiGravDrainPerSecond", 0.3, 0.0, 100.0);

        // This rate stacks with antiGravDrainPerSecond, so an airborne shell at the defaults costs
        // 0.3 + 0.2 = 0.5 Omegas per second.
        ARTRON_ANTIGRAV_AIR_DRAIN_PER_SECOND = SERVER_BUILDER
                .comment("Extra Omegas/s while anti-gravs are holding the real-world shell off the ground.")
                .defineInRange("antiGravAirDrainPerSecond", 0.2, 0.0, 100.0);

        ARTRON_REAL_WORLD_HOVER_PER_SECOND = SERVER_BUILDER
                .comment("Omegas/s drawn while real-world flight is on, even at a hover. 0 disables the hover part.")
                .defineInRange("realWorldHoverPerSecond", 0.2, 0.0, 100.0);

        // The hover rate plus this speed rate gives the cost at the speed cap, which is 0.2 + 0.45
        // = 0.65 Omegas per second at the defaults.
        ARTRON_REAL_WORLD_SPEED_PER_SECOND = SERVER_BUILDER
                .comment("Extra Omegas/s at the real-world speed cap. Slower flight pays a fraction of this.")
                .defineInRange("realWorldSpeedPerSecond", 0.45, 0.0, 100.0);

        // At the default 0.02 per second, an hour with someone inside costs 72 Omegas, close to
        // three-quarters of a base reserve.
        ARTRON_LIFE_SUPPORT_DRAIN_PER_SECOND = SERVER_BUILDER
                .comment("Omegas/s drawn while life support is switched on and someone is inside.",
                        "A new TARDIS starts with life support off, so a parked ship does not spend this.",
                        "0 disables.")
                .defineInRange("lifeSupportDrainPerSecond", 0.02, 0.0, 100.0);

        // At 0.01 per second, a door left open for the default 30-second auto-close delay costs
        // 0.3 Omegas.
        ARTRON_DOORS_DRAIN_PER_SECOND = SERVER_BUILDER
                .comment("Omegas/s drawn while a door is actually open. Shut doors do not draw. 0 disables.")
                .defineInRange("doorsDrainPerSecond", 0.01, 0.0, 100.0);

        // Closes "artron" so the chronology keys that follow get their own section.
        SERVER_BUILDER.pop();

        SERVER_BUILDER.comment("Chronology: server-wide fake time travel. Records block/entity/world events",
                "and periodic chunk snapshots so a TARDIS can scrub backward (or forward within recorded",
                "history) through the timeline.").push("chronology");

        CHRONOLOGY_ENABLED = SERVER_BUILDER
                .comment("Master switch for chronology recording and TARDIS time travel.")
                .define("enabled", true);

        // The default 1200 ticks places a chunk checkpoint every minute. The allowed range runs
        // from 5 seconds up to one hour.
        CHRONOLOGY_CHECKPOINT_INTERVAL = SERVER_BUILDER
                .comment("Server ticks between automatic chunk checkpoints.")
                .defineInRange("checkpointIntervalTicks", 1200, 100, 72000);

        // The default 20 ticks writes buffered events about once a second.
        CHRONOLOGY_FLUSH_INTERVAL = SERVER_BUILDER
                .comment("Server ticks between flushing buffered events to disk.")
                .defineInRange("flushIntervalTicks", 20, 1, 600);

        // Once a segment holds this many events, recording moves on to a new segment file. At the
        // default 512, 2,000 events fill four files, the last one partly.
        CHRONOLOGY_SEGMENT_SIZE = SERVER_BUILDER
                .comment("Buffered events per segment file before rotating to a new segment.")
                .defineInRange("segmentSize", 512, 64, 8192);

        // The default radius of 6 captures a 13 by 13 square of 169 chunks around each player.
        CHRONOLOGY_SNAPSHOT_CHUNK_RADIUS = SERVER_BUILDER
                .comment("Chunk radius around players captured in checkpoints and baselines.")
                .defineInRange("snapshotChunkRadius", 6, 1, 32);

        CHRONOLOGY_FULL_DIMENSION = SERVER_BUILDER
                .comment("When true, chronology replays block/entity/time changes across the entire",
                        "exterior dimension (not just a bubble around the TARDIS). Replay is spread",
                        "across server ticks (see replayBudgetPerTick).")
                .define("fullDimension", true);

        // The default 128 is the radius in blocks. It applies only when fullDimension is false,
        // but the present-stash and portal refresh always use it.
        CHRONOLOGY_BUBBLE_RADIUS = SERVER_BUILDER
                .comment("Block radius around the TARDIS exterior when fullDimension is false, and for",
                        "present-stash / doorway portal refresh (always bubble-scoped).")
                .defineInRange("bubbleRadius", 128, 16, 512);

        // The cost scales with how far the TARDIS travels. Going back 1200 ticks costs 1200 × 0.01
        // = 12 Omegas at the default.
        CHRONOLOGY_ARTRON_COST_PER_TICK = SERVER_BUILDER
                .comment("Omegas consumed per chronology tick travelled when engaging time travel.")
                .defineInRange("artronCostPerTick", 0.01, 0.0, 10.0);

        // Replay is spread over server ticks. At the default 2048, replaying 10,000 events takes 5
        // ticks, because 10,000 / 2048 rounds up to 5.
        CHRONOLOGY_REPLAY_BUDGET = SERVER_BUILDER
                .comment("Maximum chronology events applied per server tick during engage/return/scrub.",
                        "Higher = faster timeline shifts; lower = smoother server TPS.")
                .defineInRange("replayBudgetPerTick", 2048, 64, 1_000_000);

        // Ends the last server section before the client builder starts.
        SERVER_BUILDER.pop();

        // ===== CLIENT =====
        CLIENT_BUILDER.comment("Cosmetic / per-client settings. These only affect what you see locally.").push("cosmetic");

        // This value scales the 96-block underwater fog distance. The default 0.32 gives about
        // 30.7 blocks of visibility, and 0.25 gives 24 blocks.
        PORTAL_WATER_FOG_VISION = CLIENT_BUILDER
                .comment("How clear water looks when you peer through a TARDIS portal at a submerged exterior.",
                        "Vanilla's underwater fog distance is 96 blocks scaled by your 'water vision' (which",
                        "ramps as your eyes adjust, floored at 0.25 the instant you submerge). The pilot is never",
                        "physically submerged, so we pin that scale here. Lower = murkier/closer, higher = clearer.",
                        "0.32 \u2248 a normal eyes-adjusted underwater view; 0.25 matches the murkiest vanilla look.")
                .defineInRange("portalWaterFogVision", 0.32, 0.05, 1.0);

        // Zero switches the shake off completely; the upper bound of 3.0 triples it.
        FLIGHT_SHAKE_INTENSITY = CLIENT_BUILDER
                .comment("Master multiplier for the in-flight camera shake felt by the pilot inside the interior.",
                        "1.0 = default (normal throttle is a faint hum; warp is strongly felt).",
                        "0.0 = no shake, >1.0 = rougher ride.")
                .defineInRange("flightShakeIntensity", 1.0, 0.0, 3.0);

        IMPACT_SHAKE_INTENSITY = CLIENT_BUILDER
                .comment("Master multiplier for TARDIS shell impact camera shake (gravity landings).",
                        "1.0 = default, 0.0 = off.")
                .defineInRange("impactShakeIntensity", 1.0, 0.0, 3.0);

        // This multiplier stacks with impactShakeIntensity. At the defaults, an interior impact
        // shakes at 1.0 × 1.75, and a player near the shell feels 1.0 × 0.45 before distance
        // scaling.
        IMPACT_SHAKE_INTERIOR_MULTIPLIER = CLIENT_BUILDER
                .comment("Extra shake felt inside the TARDIS interior when the exterior shell lands or bumps.",
                        "1.75 = default (stronger than exterior).")
                .defineInRange("impactShakeInteriorMultiplier", 1.75, 0.0, 4.0);

        IMPACT_SHAKE_NEARBY_MULTIPLIER = CLIENT_BUILDER
                .comment("Shake for players near a TARDIS in the exterior world: gravity landings and",
                        "take-off / materialisation vworp thuds (scaled by distance and ground type).",
                        "0.45 = default.")
                .defineInRange("impactShakeNearbyMultiplier", 0.45, 0.0, 4.0);

        // The value is a fraction of the field of view. The default 0.07 widens a 70-degree view
        // by about 4.9 degrees at full kick.
        FLIGHT_FOV_KICK = CLIENT_BUILDER
                .comment("Strength of the field-of-view punch on take-off / landing (sense of acceleration).",
                        "Expressed as the maximum extra FOV fraction at full kick. 0.07 = default, 0.0 = off.")
                .defineInRange("flightFovKick", 0.07, 0.0, 0.5);

        // The volume multipliers here are bounded at 2.0 for the hum and vortex loop and at 3.0
        // for rain and thunder.
        AMBIENT_HUM_VOLUME = CLIENT_BUILDER
                .comment("Master multiplier for the continuous TARDIS ambient hum (interior + the faint leak",
                        "out an open exterior door). 1.0 = default, 0.0 = silent, >1.0 = louder.")
                .defineInRange("ambientHumVolume", 1.0, 0.0, 2.0);

        FLIGHT_VORTEX_VOLUME = CLIENT_BUILDER
                .comment("Master multiplier for the in-flight vortex loop heard inside the interior while",
                        "travelling. 1.0 = default, 0.0 = silent, >1.0 = louder.")
                .defineInRange("flightVortexVolume", 1.0, 0.0, 2.0);

        EXTERIOR_RAIN_OPEN_VOLUME = CLIENT_BUILDER
                .comment("Multiplier for exterior rain leaking through an open TARDIS interior door.",
                        "1.0 keeps the calibrated vanilla-like level; lower values muffle it.")
                .defineInRange("exteriorRainOpenVolume", 1.0, 0.0, 3.0);

        EXTERIOR_RAIN_ROOF_VOLUME = CLIENT_BUILDER
                .comment("Multiplier for the faint closed-door rain-on-the-roof patter inside the TARDIS.",
                        "1.0 keeps the calibrated faint level; 0.0 disables closed-door rain.")
                .defineInRange("exteriorRainRoofVolume", 1.0, 0.0, 3.0);

        EXTERIOR_THUNDER_VOLUME = CLIENT_BUILDER
                .comment("Multiplier for exterior thunder heard inside the TARDIS.")
                .defineInRange("exteriorThunderVolume", 1.0, 0.0, 3.0);

        PREVIEW_WATERMARK = CLIENT_BUILDER
                .comment("Top-left beta preview logo + version caption on the HUD and beneath menu blur.",
                        "Disable for public videos or when the overlay is distracting.")
                .define("previewWatermark", true);

        PORTAL_LIGHT_BRIDGE = CLIENT_BUILDER
                .comment("Carry block light, sky light, held lights, and lighting-mod lights through open",
                        "TARDIS doorways so shader packs and the vanilla lightmap update as those lights move.",
                        "Disable if a doorway is causing chunk rebuild stutter.")
                .define("portalLightBridge", true);

        // The range is 1 to 32. For example, 2 shows the first two portal layers and hides the
        // third.
        MAX_PORTAL_LAYERS = CLIENT_BUILDER
                .comment("How many portals deep a view can go: a portal seen through a portal seen through",
                        "another portal, and so on. 2 stops at the second portal and hides the third.",
                        "6 is the default. Higher values cost more frames. 32 is the maximum.")
                .defineInRange("maxPortalLayers", 6, 1, 32);

        // Closes "cosmetic". Every push in this block is matched by a pop before the builders are
        // turned into specs.
        CLIENT_BUILDER.pop();

        COMMON_SPEC = COMMON_BUILDER.build();
        SERVER_SPEC = SERVER_BUILDER.build();
        CLIENT_SPEC = CLIENT_BUILDER.build();
    }

    /**
     * The private constructor keeps the class from being instantiated, since everything in it is
     * static.
     */
    private TardisConfig() {}
}
