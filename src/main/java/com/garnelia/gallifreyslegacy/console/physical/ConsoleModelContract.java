/*
 * Gives the bone and animation clip names used to address the console model: fixed names for the
 * rotor, the scanner and the rotor states, and names built from a panel face or from a control's
 * serialized name plus a suffix.
 */
package com.garnelia.gallifreyslegacy.console.physical;

import java.util.Locale;

/** Bone and animation clip names of the console model. */
public final class ConsoleModelContract {

    public static final String ROTOR = "rotor";
    public static final String SCANNER_SCREEN = "scanner_screen";
    public static final String SCANNER_DETAILS = "scanner_details";

    public static final String ROTOR_OFF = "animation.console.rotor_off";
    public static final String ROTOR_IDLE = "animation.console.rotor_idle";
    public static final String ROTOR_FLIGHT = "animation.console.rotor_flight";

    private ConsoleModelContract() {}

    public static String panelBone(ConsolePanelFace face) {
        // Lowercasing with the root locale keeps names the same on any system locale, so POWER
        // becomes panel_power.
        return "panel_" + face.name().toLowerCase(Locale.ROOT);
    }

    public static String controlBone(ConsoleControlId id) {
        return "control_" + id.getSerializedName();
    }

    public static String clip(ConsoleControlId id, String suffix) {
        return "animation.console.control." + id.getSerializedName() + "." + suffix;
    }
}
