/*
 * Lifecycle phases of a flight; every phase except GROUNDED counts as airborne.
 */
package com.garnelia.gallifreyslegacy.api.flight;

/** Flight lifecycle phase. */
public enum FlightPhase {
    GROUNDED,
    TAKING_OFF,
    IN_FLIGHT,
    LANDING;

    public boolean airborne() {
        return this != GROUNDED;
    }
}
