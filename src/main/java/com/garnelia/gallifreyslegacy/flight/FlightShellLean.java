package com.garnelia.gallifreyslegacy.flight;

import com.garnelia.gallifreyslegacy.entity.TardisPilotedExteriorEntity;

/** Exterior lean during flight; currently always level. */
public final class FlightShellLean {

    /** Shell rest height above the flight pivot. */
    public static final float MODEL_LIFT = 0.01f;

    /** Always level. */
    public final float roll;
    /**
     * Always level, as with roll.
     */
    public final float pitch;

    private FlightShellLean(float roll, float pitch) {
        this.roll = roll;
        this.pitch = pitch;
    }

    /** No lean — always returns a level pose. */
    public static FlightShellLean of(TardisPilotedExteriorEntity piloted, float geoYawDegrees, float partialTick) {
        return new FlightShellLean(0.0f, 0.0f);
    }
}
