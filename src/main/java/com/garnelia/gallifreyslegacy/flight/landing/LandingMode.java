package com.garnelia.gallifreyslegacy.flight.landing;

/**
 * Each ArrivalContext carries exactly one of these.
 */
public enum LandingMode {
    /** Outdoor search. */
    SURFACE,
    /** Deep / buried / dungeon structure interiors. */
    INTERIOR,
    /** Open fluid. */
    AQUATIC
}
