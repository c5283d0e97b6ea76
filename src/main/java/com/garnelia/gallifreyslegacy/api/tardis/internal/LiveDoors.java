/*
 * Exposes one ship's doors and portals. Open, sealed, occupancy and link state are queried from
 * the portal, doorway and handle code on each call. Every change runs inside SessionGate.calling
 * with the caller's source. Link and unlink drive the portal code directly and send the linked
 * notification themselves.
 */
package com.garnelia.gallifreyslegacy.api.tardis.internal;

import com.garnelia.gallifreyslegacy.api.access.TardisAccessApi;
import com.garnelia.gallifreyslegacy.api.doorway.TardisDoorwayApi;
import com.garnelia.gallifreyslegacy.api.portal.DoorLeaf;
import com.garnelia.gallifreyslegacy.api.portal.TardisPortalApi;
import com.garnelia.gallifreyslegacy.api.tardis.ActionSource;
import com.garnelia.gallifreyslegacy.api.tardis.Outcome;
import com.garnelia.gallifreyslegacy.api.tardis.Tardis;
import com.garnelia.gallifreyslegacy.portal.TardisPortalManager;

final class LiveDoors implements Tardis.Doors {

    private final LiveTardis ship;

    LiveDoors(LiveTardis ship) {
        this.ship = ship;
    }

    @Override
    public boolean anyOpen() {
        return TardisPortalApi.areAnyDoorsOpen(ship.server, ship.id());
    }

    @Override
    public boolean sealed() {
        return ship.handle().doorsSealed(ship.server);
    }

    @Override
    public boolean anyoneInside() {
        return TardisDoorwayApi.anyPlayerInsideInterior(ship.server, ship.id());
    }

    @Override
    public boolean linked() {
        return TardisPortalApi.portalsLinked(ship.server, ship.id());
    }

    @Override
    public Outcome<java.lang.Void> setOpen(DoorLeaf leaf, boolean open, ActionSource source) {
        return SessionGate.calling(source,
                () -> Outcomes.from(TardisPortalApi.setDoorOpen(ship.server, ship.id(), leaf, open)));
    }

    @Override
    public Outcome<java.lang.Void> close(ActionSource source) {
        return SessionGate.calling(source,
                () -> Outcomes.from(TardisPortalApi.closeAllDoors(ship.server, ship.id())));
    }

    @Override
    public Outcome<Boolean> link(ActionSource source) {
        return SessionGate.calling(source, () -> {
            // Rebuild the portals, then report whether they ended up linked.
            TardisPortalApi.refreshPortals(ship.server, ship.id());
            // Linking reports the state after the rebuild: ok(true) when the portals linked and
            // ok(false) when they did not, never a denial.
            boolean matched = linked();
            if (matched) {
                // Listeners are notified only on success, using the ship's saved record rather
                // than its id.
                TardisPortalApi.notifyPortalsLinked(ship.server, ship.saved(), true);
            }
            return Outcome.ok(matched);
        });
    }

    @Override
    public Outcome<Boolean> unlink(ActionSource source) {
        return SessionGate.calling(source, () -> {
            // Unlinking removes the portals and then always notifies listeners of the unlinked
            // state and returns ok(false), whatever was there before.
            TardisPortalManager
                    .removePortalsForTardis(ship.server, ship.saved());
            TardisPortalApi.notifyPortalsLinked(ship.server, ship.saved(), false);
            return Outcome.ok(false);
        });
    }

    @Override
    public Outcome<Boolean> lock(boolean locked, ActionSource source) {
        // Locking goes through the access API, not the portal API.
        return SessionGate.calling(source,
                () -> Outcomes.from(TardisAccessApi.setLocked(ship.server, ship.id(), locked)));
    }
}
