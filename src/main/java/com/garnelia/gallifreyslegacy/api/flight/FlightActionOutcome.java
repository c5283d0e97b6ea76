/*
 * Lists the ways a flight request can end: a started takeoff or landing, refusals, chrono errors,
 * cancellation or failure.
 */
package com.garnelia.gallifreyslegacy.api.flight;

/** Specific outcome for a flight state-machine request. */
public enum FlightActionOutcome {
    TAKEOFF_STARTED,
    LANDING_STARTED,
    NO_DESTINATION,
    NOT_PLACED,
    UNSTABLE,
    DOORS_OPEN,
    ALREADY_LANDING,
    INSUFFICIENT_ARTRON,
    DIMENSION_NOT_SAMPLED,
    INTERIOR_DIMENSION,
    CHRONO_IN_PROGRESS,
    CHRONO_NOT_ACTIVE,
    CHRONO_DISABLED,
    CHRONO_FUTURE,
    CHRONO_ALREADY_THERE,
    CHRONO_IO_ERROR,
    CHRONO_REWINDING,
    CANCELLED,
    FAILED;

    /**
     * Only TAKEOFF_STARTED and LANDING_STARTED return true; every refusal, chrono error, CANCELLED
     * and FAILED return false.
     */
    public boolean success() {
        return this == TAKEOFF_STARTED || this == LANDING_STARTED;
    }
}
