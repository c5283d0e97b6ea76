/*
 * Maps an ArtronSystem to a PowerState. Brownout, then limp, take priority; after that, no
 * capacity or near-zero flyable energy is OFFLINE. Otherwise the fill ratio decides NOMINAL, and
 * the absolute takeoff minimum splits LOW from CRITICAL.
 */
package com.garnelia.gallifreyslegacy.power;

import com.garnelia.gallifreyslegacy.api.power.PowerState;
import com.garnelia.gallifreyslegacy.config.TardisConfig;
import com.garnelia.gallifreyslegacy.data.TardisData;

/**
 * Derives flight readiness from tiered Artron pools (flyable = main + buffer).
 */
public final class PowerStateMachine {

    private PowerStateMachine() {
    }

    public static PowerState compute(TardisData data) {
        ArtronSystem a = data.artron();
        if (a.brownout()) {
            return PowerState.BROWNOUT;
        }
        if (a.limp()) {
            return PowerState.LIMP;
        }
        double flyable = a.flyable();
        double max = a.flyableMax();
        if (max <= 0.0D) {
            return PowerState.OFFLINE;
        }
        if (flyable <= 1.0E-6D) {
            return PowerState.OFFLINE;
        }
        // For example, flyable 150 of a max of 1000 gives 0.15; with a threshold of 0.25 and a
        // takeoff minimum of 100, the result is LOW.
        double ratio = flyable / max;
        if (ratio >= TardisConfig.ARTRON_CRITICAL_THRESHOLD.get()) {
            return PowerState.NOMINAL;
        }
        if (flyable >= TardisConfig.ARTRON_TAKEOFF_MINIMUM.get()) {
            return PowerState.LOW;
        }
        return PowerState.CRITICAL;
    }

    public static boolean isPowered(TardisData data) {
        return data.artron().flyable() >= TardisConfig.ARTRON_POWERED_THRESHOLD.get();
    }

    /**
     * Either distress flag blocks takeoff whatever the energy level, and emergency energy never
     * counts toward it.
     */
    public static boolean canTakeOff(TardisData data) {
        if (data.artron().brownout() || data.artron().limp()) {
            return false;
        }
        return data.artron().flyable() >= TardisConfig.ARTRON_TAKEOFF_MINIMUM.get();
    }
}
