/*
 * Lists the collapsible console menu sections, each with a lookup key, a starting open state and a
 * minimum body height in design pixels. byKey maps a key string back to its constant and gives
 * null when the key is null or unknown.
 */
package com.garnelia.gallifreyslegacy.client.console;

/**
 * Menu sections for the console control menu.
 */
public enum ConsoleSection {
    FLIGHT_INSTRUMENTS("flight.instruments", true, 108),
    FLIGHT_THROTTLE("flight.throttle", true, 96),
    FLIGHT_CONTROLS("flight.controls", true, 112),
    DEST_PROGRAMMER("dest.programmer", true, 200),
    DEST_HEADING("dest.heading", true, 168),
    POWER_GAUGES("power.gauges", true, 108),
    POWER_ACTIONS("power.actions", true, 72),
    SCANNER_LOCATE("scanner.locate", true, 340),
    /**
     * This is the only section that starts collapsed.
     */
    SCANNER_RADAR("scanner.radar", false, 112),
    WAYPOINT_LIST("waypoints.list", true, 160),
    WAYPOINT_EDITOR("waypoints.editor", true, 120),
    SYSTEMS_CONTROLS("systems.controls", true, 52),
    SYSTEMS_CONSOLE("systems.console", true, 120),
    SYSTEMS_CHAMELEON("systems.chameleon", true, 280),
    AUDIO_CUES("audio.cues", true, 140),
    AUDIO_LIBRARY("audio.library", true, 140);

    private final String key;
    private final boolean defaultOpen;
    /**
     * Unscaled body height; ConsoleSectionLayout uses it as the default body size and multiplies
     * it by the scale.
     */
    private final int minDesignHeight;

    ConsoleSection(String key, boolean defaultOpen, int minDesignHeight) {
        this.key = key;
        this.defaultOpen = defaultOpen;
        this.minDesignHeight = minDesignHeight;
    }

    public String key() {
        return key;
    }

    public boolean defaultOpen() {
        return defaultOpen;
    }

    public int minDesignHeight() {
        return minDesignHeight;
    }

    /**
     * Scans values() for an exact, case-sensitive match, e.g. "scanner.radar" gives SCANNER_RADAR.
     * It returns null rather than throwing, so callers must check for null.
     */
    public static ConsoleSection byKey(String key) {
        if (key == null) {
            return null;
        }
        for (ConsoleSection s : values()) {
            if (s.key.equals(key)) {
                return s;
            }
        }
        return null;
    }
}
