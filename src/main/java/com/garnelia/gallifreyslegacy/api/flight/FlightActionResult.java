package com.garnelia.gallifreyslegacy.api.flight;

/** Specific flight request result with its outcome and total ticks. */
public record FlightActionResult(FlightActionOutcome outcome, int totalTicks) {
    public boolean success() {
        return outcome.success();
    }

    /**
     * Always has zero ticks, and success() is false for it.
     */
    public static FlightActionResult cancelled() {
        return new FlightActionResult(FlightActionOutcome.CANCELLED, 0);
    }
}
