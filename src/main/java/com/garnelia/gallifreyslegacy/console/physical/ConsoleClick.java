package com.garnelia.gallifreyslegacy.console.physical;

/**
 * Which kind of click the player made on a control. Drives both analog step direction and step magnitude.
 */
public enum ConsoleClick {
    PRIMARY,
    SECONDARY,
    FULL,
    SNEAK_SECONDARY;

    public boolean sneak() {
        return this == FULL || this == SNEAK_SECONDARY;
    }

    public boolean right() {
        return this == PRIMARY || this == FULL;
    }

    public boolean left() {
        return this == SECONDARY || this == SNEAK_SECONDARY;
    }

    public int analogSign() {
        return left() ? -1 : 1;
    }

    /**
     * Sneak variants step ten units instead of one, so FULL moves +10 and SNEAK_SECONDARY moves
     * -10.
     */
    public int analogScale() {
        return sneak() ? 10 : 1;
    }
}
