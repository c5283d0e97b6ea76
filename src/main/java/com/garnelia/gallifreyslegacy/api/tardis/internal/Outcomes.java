/*
 * Converts the result types returned by internal APIs into Outcome values. A cancelled result
 * becomes a veto attributed to a "listener" id, an ok result becomes its value, and any other
 * status becomes a denial. The flight variant also looks inside the FlightActionResult before
 * falling back to the general conversion. The gate helper posts a Before directly on the NeoForge
 * bus.
 */
package com.garnelia.gallifreyslegacy.api.tardis.internal;

import com.garnelia.gallifreyslegacy.TardisMod;
import com.garnelia.gallifreyslegacy.api.ApiResult;
import com.garnelia.gallifreyslegacy.api.flight.FlightActionOutcome;
import com.garnelia.gallifreyslegacy.api.flight.FlightActionResult;
import com.garnelia.gallifreyslegacy.api.tardis.Before;
import com.garnelia.gallifreyslegacy.api.tardis.Outcome;

import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Translates the result types the internal APIs return into the single
 * {@link Outcome} contract.
 */
final class Outcomes {
    private Outcomes() {
    }

    /**
     * An ok result with no value becomes ok(null). A status constant FOO_BAR becomes the id path
     * foo_bar, and without a message that string also serves as the text.
     */
    static <T> Outcome<T> from(ApiResult<T> result) {
        if (result.isCancelled()) {
            return Outcome.vetoed(TardisMod.id("listener"));
        }
        if (result.isOk()) {
            return Outcome.ok(result.value().orElse(null));
        }
        String status = result.status().name().toLowerCase(Locale.ROOT);
        String message = result.message() == null ? status : result.message();
        return Outcome.denied(TardisMod.id(status), Component.literal(message));
    }

    static Outcome<FlightActionResult> flight(ApiResult<FlightActionResult> result) {
        if (result.isCancelled()) {
            return Outcome.vetoed(TardisMod.id("listener"));
        }
        // An ok result with an empty value skips this block and ends up as ok(null) through from.
        if (result.isOk() && !result.value().isEmpty()) {
            FlightActionResult value = result.value().get();
            if (value.outcome() == FlightActionOutcome.CANCELLED) {
                return Outcome.vetoed(TardisMod.id("listener"));
            }
            // An unsuccessful flight outcome uses its lowercased name as both the denial id and
            // its message.
            if (!value.outcome().success()) {
                String reason = value.outcome().name().toLowerCase(Locale.ROOT);
                return Outcome.denied(TardisMod.id(reason), Component.literal(reason));
            }
            return Outcome.ok(value);
        }
        return from(result);
    }

    /** Posts a Before; returns a veto outcome if it was cancelled, or null to proceed. */
    static <T> Outcome<T> gate(Before before) {
        // Unlike SessionGate.cancelled, this posts every time with no nesting depth count, and
        // callers must test for null before going on.
        NeoForge.EVENT_BUS.post(before);
        if (before.isCanceled()) {
            return Outcome.vetoed(before.vetoer());
        }
        return null;
    }
}
