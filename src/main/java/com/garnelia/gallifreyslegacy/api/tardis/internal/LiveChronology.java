/*
 * Exposes one ship's time-travel state. The current chrono session and destination tick are read
 * from the handle. Engaging, scrubbing and returning to the present each run inside
 * SessionGate.calling and go to TardisChronoApi with the actor resolved from the source.
 */
package com.garnelia.gallifreyslegacy.api.tardis.internal;

import com.garnelia.gallifreyslegacy.api.chrono.ChronoSessionView;
import com.garnelia.gallifreyslegacy.api.chrono.TardisChronoApi;
import com.garnelia.gallifreyslegacy.api.tardis.ActionSource;
import com.garnelia.gallifreyslegacy.api.tardis.Outcome;
import com.garnelia.gallifreyslegacy.api.tardis.Tardis;

final class LiveChronology implements Tardis.Chronology {

    private final LiveTardis ship;

    LiveChronology(LiveTardis ship) {
        this.ship = ship;
    }

    @Override
    public ChronoSessionView session() {
        return ship.handle().chronoSession();
    }

    @Override
    public long destinationTick() {
        return ship.handle().chronoDestinationTick();
    }

    @Override
    public Outcome<Boolean> engage(long targetTick, ActionSource source) {
        // The target tick is passed as given, with no bounds checked here, and the API's result is
        // mapped to an Outcome by Outcomes.from.
        return SessionGate.calling(source,
                () -> Outcomes.from(TardisChronoApi.engage(ship.server, ship.id(), targetTick, ship.actor(source))));
    }

    @Override
    public Outcome<Boolean> scrub(long targetTick, ActionSource source) {
        return SessionGate.calling(source,
                () -> Outcomes.from(TardisChronoApi.scrub(ship.server, ship.id(), targetTick, ship.actor(source))));
    }

    @Override
    public Outcome<Boolean> returnToPresent(ActionSource source) {
        return SessionGate.calling(source,
                () -> Outcomes.from(TardisChronoApi.returnToPresent(ship.server, ship.id(), ship.actor(source))));
    }
}
