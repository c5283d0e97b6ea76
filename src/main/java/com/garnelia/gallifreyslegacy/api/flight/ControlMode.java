package com.garnelia.gallifreyslegacy.api.flight;

/** Flight control mode. */
public enum ControlMode {
    /**
     * Passed to setControlMode to pick one of these two modes.
     */
    STABILISED,
    UNSTABILISED
}
