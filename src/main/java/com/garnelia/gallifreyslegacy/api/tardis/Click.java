package com.garnelia.gallifreyslegacy.api.tardis;

/**
 * Console click kinds.
 */
public enum Click {
    /** Right-mouse without sneaking. */
    PRIMARY,
    /** Left-mouse without sneaking. */
    SECONDARY,
    /** Right-mouse while sneaking. */
    FULL,
    /** Left-mouse while sneaking. */
    SNEAK_SECONDARY;

    /** @return true for {@link #PRIMARY} / {@link #FULL} (a right-mouse interaction). */
    public boolean right() {
        // right() and sneak() split the four kinds into a two-by-two grid. SECONDARY is the only
        // kind that is neither right nor sneaking.
        return this == PRIMARY || this == FULL;
    }

    /** @return true for {@link #FULL} / {@link #SNEAK_SECONDARY} (a sneaking interaction). */
    public boolean sneak() {
        return this == FULL || this == SNEAK_SECONDARY;
    }
}
