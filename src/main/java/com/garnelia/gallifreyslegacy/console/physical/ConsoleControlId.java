/*
 * Lists every console control, each tagged with its panel face and a packed 0xRRGGBB colour.
 * Declaration order matters: ConsoleControlEntity syncs the ordinal, and NAVCOM, declared first,
 * is that entity's default and fallback. getSerializedName lower-cases the constant name,
 * displayName turns it into a translation key with an English fallback from englishName, and
 * byName maps text back to a constant.
 */
package com.garnelia.gallifreyslegacy.console.physical;

import net.minecraft.network.chat.Component;
import net.minecraft.util.StringRepresentable;

import java.util.Locale;

/**
 * Identity of every interactive control on the Type 40 TARDIS console.
 * Each control is an individual, hoverable entity (see {@link ConsoleControlEntity}).
 */
public enum ConsoleControlId implements StringRepresentable {
    // DESTINATION ---------------------------------------------------------
    NAVCOM(ConsolePanelFace.DESTINATION, 0x4A8FD6),
    /**
     * Colours need not be unique; ZIGZAG and RANDOMISER both use 0xE07A3C.
     */
    INCREMENT(ConsolePanelFace.DESTINATION, 0x6BB3E8),
    COORD_X(ConsolePanelFace.DESTINATION, 0xC45C5C),
    COORD_Y(ConsolePanelFace.DESTINATION, 0x5CC47A),
    COORD_Z(ConsolePanelFace.DESTINATION, 0x5C7AC4),
    DIMENSION(ConsolePanelFace.DESTINATION, 0x9B6BD6),
    DIRECTION(ConsolePanelFace.DESTINATION, 0xD6B05C),
    ZIGZAG(ConsolePanelFace.DESTINATION, 0xE07A3C),
    TELEPATHIC(ConsolePanelFace.DESTINATION, 0xC47AD6),
    SCANNER(ConsolePanelFace.DESTINATION, 0x3CC4C4),
    MONITOR(ConsolePanelFace.DESTINATION, 0x8FD6C4),
    AIM(ConsolePanelFace.DESTINATION, 0xD6F0C4),
    WAYPOINT(ConsolePanelFace.DESTINATION, 0xC4C48A),
    RANDOMISER(ConsolePanelFace.DESTINATION, 0xE07A3C),
    RECALL(ConsolePanelFace.DESTINATION, 0x8AC48A),
    HOMING(ConsolePanelFace.DESTINATION, 0x8AB4E0),
    DRIFT(ConsolePanelFace.DESTINATION, 0xE0A06B),

    // FLIGHT --------------------------------------------------------------
    HELMIC(ConsolePanelFace.FLIGHT, 0xE0C04A),
    THROTTLE(ConsolePanelFace.FLIGHT, 0xD64545),
    LOCKING_DOWN(ConsolePanelFace.FLIGHT, 0x8A6B3C),
    HANDBRAKE(ConsolePanelFace.FLIGHT, 0xC43030),
    STABILISERS(ConsolePanelFace.FLIGHT, 0x4AA0E0),
    WIBBLY(ConsolePanelFace.FLIGHT, 0xE0C07A),
    TREMULATOR(ConsolePanelFace.FLIGHT, 0x7AD0E0),
    DEMAT_CIRCUIT(ConsolePanelFace.FLIGHT, 0xF0E6A0),
    MATERIALISE(ConsolePanelFace.FLIGHT, 0xA0E0E0),
    EMERGENCY(ConsolePanelFace.FLIGHT, 0xFF3030),
    RELATIVITY(ConsolePanelFace.FLIGHT, 0xD08040),
    SPATIAL_DRIVE(ConsolePanelFace.FLIGHT, 0x8060C0),

    // TEMPORAL ------------------------------------------------------------
    FAST_RETURN(ConsolePanelFace.TEMPORAL, 0x7CE07C),
    TIME_FLOW(ConsolePanelFace.TEMPORAL, 0xA0A0F0),
    TIME_SENSOR(ConsolePanelFace.TEMPORAL, 0x70D0F0),
    TIME_PATH(ConsolePanelFace.TEMPORAL, 0xF0D070),
    STASIS(ConsolePanelFace.TEMPORAL, 0xA0C0F0),

    // EXTERIOR ------------------------------------------------------------
    DOOR(ConsolePanelFace.EXTERIOR, 0xC4A06B),
    LOCK(ConsolePanelFace.EXTERIOR, 0x6B6B6B),
    CHAMELEON(ConsolePanelFace.EXTERIOR, 0x5CD68A),
    LAND_TYPE(ConsolePanelFace.EXTERIOR, 0x8AB05C),
    SHIELDS(ConsolePanelFace.EXTERIOR, 0x50A0FF),
    REPAIR(ConsolePanelFace.EXTERIOR, 0xE0C060),
    CLOAK(ConsolePanelFace.EXTERIOR, 0x405060),
    HADS(ConsolePanelFace.EXTERIOR, 0xE05080),
    LAMPS(ConsolePanelFace.EXTERIOR, 0xFFE080),
    EXTERIOR_SCAN(ConsolePanelFace.EXTERIOR, 0x90C0A0),

    // POWER ---------------------------------------------------------------
    MASTER_POWER(ConsolePanelFace.POWER, 0xF0D050),
    REFUELER(ConsolePanelFace.POWER, 0x50C8F0),
    ALARMS(ConsolePanelFace.POWER, 0xF05050),
    CAPACITOR(ConsolePanelFace.POWER, 0x80E0C0),
    UPGRADE(ConsolePanelFace.POWER, 0xE0C080),
    LIFE_SUPPORT(ConsolePanelFace.POWER, 0x80E080),
    AUDIO(ConsolePanelFace.POWER, 0xC090E0),
    THERMO_BUFFER(ConsolePanelFace.POWER, 0xF07040),

    // SHIP ----------------------------------------------------------------
    PHYSLOCK(ConsolePanelFace.SHIP, 0xA0A0A0),
    ANTIGRAV(ConsolePanelFace.SHIP, 0x80D0F0),
    VORTEX(ConsolePanelFace.SHIP, 0xC060E0),
    ADVENTURE(ConsolePanelFace.SHIP, 0xE09050),
    SAMPLE(ConsolePanelFace.SHIP, 0x90E0B0),
    COMMUNICATOR(ConsolePanelFace.SHIP, 0x70B0E0),
    FOOD(ConsolePanelFace.SHIP, 0xE0B070),
    SIEGE(ConsolePanelFace.SHIP, 0x808080),
    TRANSLATOR(ConsolePanelFace.SHIP, 0xB0E0E0),
    MANUAL(ConsolePanelFace.SHIP, 0xD0D0D0);

    /**
     * The face groups controls by panel; the order of constants follows these groups.
     */
    private final ConsolePanelFace face;
    private final int color;

    /**
     * The colour becomes the entity's synced colour whenever setControl is called.
     */
    ConsoleControlId(ConsolePanelFace face, int color) {
        this.face = face;
        this.color = color;
    }

    public ConsolePanelFace face() {
        return this.face;
    }

    /** Packed RGB colour of this control. */
    public int color() {
        return this.color;
    }

    /**
     * Example: COORD_X uses the key "gallifreys_legacy.console.control.coord_x" with the fallback
     * "X Coordinate". No constant serialises to "highlight", so these keys never collide with the
     * entity's highlight key.
     */
    public Component displayName() {
        String key = "gallifreys_legacy.console.control." + this.getSerializedName();
        return Component.translatableWithFallback(key, englishName());
    }

    private String englishName() {
        // This switch expression must cover every constant, so adding a control without a label
        // fails to compile. Labels can differ from constant names; CAPACITOR reads "Fluid links"
        // and UPGRADE "Artron capacitor".
        return switch (this) {
            case NAVCOM -> "Program";
            case INCREMENT -> "Increment";
            case COORD_X -> "X Coordinate";
            case COORD_Y -> "Y Coordinate";
            case COORD_Z -> "Z Coordinate";
            case DIMENSION -> "Dimension";
            case DIRECTION -> "Direction";
            case ZIGZAG -> "Zig-Zag Plotter";
            case TELEPATHIC -> "Telepathic Circuits";
            case SCANNER -> "Scanner";
            case MONITOR -> "Monitor";
            case AIM -> "Aim";
            case WAYPOINT -> "Memory Circuit";
            case RANDOMISER -> "Randomiser";
            case RECALL -> "Recall";
            case HOMING -> "Homing Beacon";
            case DRIFT -> "Randomiser / Drift";
            case HELMIC -> "Helmic Regulator";
            case THROTTLE -> "Space-Time Throttle";
            case LOCKING_DOWN -> "Locking-Down Mechanism";
            case HANDBRAKE -> "Time Rotor Handbrake";
            case STABILISERS -> "Stabilisers";
            case WIBBLY -> "Wibbly lever";
            case TREMULATOR -> "Tremulator switches";
            case DEMAT_CIRCUIT -> "Dematerialisation Circuit";
            case MATERIALISE -> "Materialisation Switch";
            case EMERGENCY -> "Emergency Programme One";
            case RELATIVITY -> "Relativity Circuit";
            case SPATIAL_DRIVE -> "Spatial Drive";
            case FAST_RETURN -> "Fast Return Switch";
            case TIME_FLOW -> "Time Rotor — Days";
            case TIME_SENSOR -> "Time Rotor — Hours";
            case TIME_PATH -> "Time Rotor — Ticks";
            case STASIS -> "Stasis switch";
            case DOOR -> "Door Control";
            case LOCK -> "Door Lock";
            case CHAMELEON -> "Chameleon Circuit";
            case LAND_TYPE -> "Land Type";
            case SHIELDS -> "Force-field / Shields";
            case REPAIR -> "Repair";
            case CLOAK -> "Cloak";
            case HADS -> "HADS";
            case LAMPS -> "Exterior lamps";
            case EXTERIOR_SCAN -> "Exterior scan";
            case MASTER_POWER -> "Master Power";
            case REFUELER -> "Refueler";
            case ALARMS -> "Alarms";
            case CAPACITOR -> "Fluid links";
            case UPGRADE -> "Artron capacitor";
            case LIFE_SUPPORT -> "Life support";
            case AUDIO -> "Audio systems";
            case THERMO_BUFFER -> "Thermo-buffer";
            case PHYSLOCK -> "Phys-lock";
            case ANTIGRAV -> "Automatic drift control";
            case VORTEX -> "Vortex Drive";
            case ADVENTURE -> "Adventure mode";
            case SAMPLE -> "Dimensional sample";
            case COMMUNICATOR -> "Communicator";
            case FOOD -> "Food machine";
            case SIEGE -> "Siege mode";
            case TRANSLATOR -> "Translation circuit";
            case MANUAL -> "Instruction manual";
        };
    }

    @Override
    public String getSerializedName() {
        // Locale.ROOT keeps lower-casing independent of the default locale, so names such as
        // "stabilisers" stay stable everywhere.
        return this.name().toLowerCase(Locale.ROOT);
    }

    /**
     * Null or blank input gives null. "program" is checked first because NAVCOM's label reads
     * "Program". Otherwise matching is case-insensitive against the constant or serialised name,
     * so "COORD_X", "coord_x" and "Coord_X" all give COORD_X, while labels such as "X Coordinate"
     * do not match.
     */
    public static ConsoleControlId byName(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        // Alias: "program" maps to NAVCOM.
        if ("program".equalsIgnoreCase(raw)) {
            return NAVCOM;
        }
        for (ConsoleControlId id : values()) {
            if (id.getSerializedName().equalsIgnoreCase(raw) || id.name().equalsIgnoreCase(raw)) {
                return id;
            }
        }
        // Unknown text returns null rather than a default, so callers must handle a missing
        // control.
        return null;
    }
}
