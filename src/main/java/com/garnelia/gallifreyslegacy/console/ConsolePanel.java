/*
 * Lists the console panels, each with a lowercase id used for lookup and for its translation key.
 * Unknown ordinals or ids resolve to FLIGHT.
 */
package com.garnelia.gallifreyslegacy.console;

import net.minecraft.network.chat.Component;

public enum ConsolePanel {
    FLIGHT("flight"),
    DESTINATION("destination"),
    POWER("power"),
    WAYPOINTS("waypoints"),
    SYSTEMS("systems"),
    SCANNER("scanner"),
    SOUNDS("sounds");

    private final String id;

    ConsolePanel(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public Component displayName() {
        // For example, POWER yields the key gallifreys_legacy.console.panel.power.
        return Component.translatable("gallifreys_legacy.console.panel." + id);
    }

    /**
     * Lookup follows declaration order, so reordering the constants changes which panel an index
     * maps to.
     */
    public static ConsolePanel byOrdinal(int ordinal) {
        ConsolePanel[] values = values();
        if (ordinal < 0 || ordinal >= values.length) {
            return FLIGHT;
        }
        return values[ordinal];
    }

    public static ConsolePanel byId(String id) {
        if (id == null) return FLIGHT;
        for (ConsolePanel p : values()) {
            // Ids match case-insensitively.
            if (p.id.equalsIgnoreCase(id)) return p;
        }
        return FLIGHT;
    }
}
