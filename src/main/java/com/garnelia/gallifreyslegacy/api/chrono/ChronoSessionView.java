package com.garnelia.gallifreyslegacy.api.chrono;

/**
 * Read-only chronology session state.
 *
 * @param viewTick current viewed tick while scrubbing
 * @param destinationTick armed target tick, or {@code -1} if none
 */
public record ChronoSessionView(
        boolean active,
        long viewTick,
        long anchorTick,
        long destinationTick
) {
    /**
     * Active is false and view and anchor ticks are 0. Pass -1 when no destination is armed.
     */
    public static ChronoSessionView inactive(long destinationTick) {
        return new ChronoSessionView(false, 0L, 0L, destinationTick);
    }
}
