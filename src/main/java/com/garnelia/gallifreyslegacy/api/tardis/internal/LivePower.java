/*
 * Exposes a ship's artron power through the Tardis.Power view. Each read asks for a fresh handle
 * via ship.handle(), so values reflect the saved data at call time rather than a cached copy. Each
 * mutation runs inside SessionGate.calling, so the given source is the ambient one while
 * TardisPowerApi works. Its ApiResult then goes through Outcomes.from: a cancelled result becomes
 * a veto, ok becomes its value, and anything else becomes a denial named after the status.
 */
package com.garnelia.gallifreyslegacy.api.tardis.internal;

import com.garnelia.gallifreyslegacy.api.power.ArtronPool;
import com.garnelia.gallifreyslegacy.api.power.ArtronSubsystem;
import com.garnelia.gallifreyslegacy.api.power.PowerState;
import com.garnelia.gallifreyslegacy.api.power.TardisPowerApi;
import com.garnelia.gallifreyslegacy.api.tardis.ActionSource;
import com.garnelia.gallifreyslegacy.api.tardis.Outcome;
import com.garnelia.gallifreyslegacy.api.tardis.Tardis;

import net.minecraft.world.item.ItemStack;

final class LivePower implements Tardis.Power {
    private final LiveTardis ship;

    LivePower(LiveTardis ship) {
        this.ship = ship;
    }

    @Override
    public double main() {
        return ship.handle().artronMain();
    }

    @Override
    public double buffer() {
        return ship.handle().artronBuffer();
    }

    @Override
    public double emergency() {
        return ship.handle().artronEmergency();
    }

    /**
     * Maps to the handle's artronEnergy, a separate value from the main, buffer and emergency pool
     * reads above.
     */
    @Override
    public double flyable() {
        return ship.handle().artronEnergy();
    }

    @Override
    public PowerState state() {
        return ship.handle().powerState();
    }

    @Override
    public boolean brownout() {
        return ship.handle().brownout();
    }

    @Override
    public int capacitors() {
        return ship.handle().capacitorCount();
    }

    @Override
    public Outcome<Void> add(ArtronPool pool, double amount, ActionSource source) {
        // Returns Outcome<Void>, so a successful add carries a null value.
        return SessionGate.calling(source, () -> Outcomes.from(TardisPowerApi.addPool(ship.server, ship.id(), pool, amount)));
    }

    @Override
    public Outcome<Boolean> draw(ArtronSubsystem subsystem, double amount, ActionSource source) {
        // The Boolean inside a successful outcome is whatever tryDraw reported; a non-ok result is
        // a denial instead of false.
        return SessionGate.calling(source, () -> Outcomes.from(TardisPowerApi.tryDraw(ship.server, ship.id(), subsystem, amount)));
    }

    @Override
    public Outcome<Void> fill(ActionSource source) {
        return SessionGate.calling(source, () -> Outcomes.from(TardisPowerApi.fillAll(ship.server, ship.id())));
    }

    @Override
    public Outcome<Boolean> installCapacitor(ItemStack stack, ActionSource source) {
        return SessionGate.calling(source, () -> Outcomes.from(TardisPowerApi.installCapacitor(ship.server, ship.id(), stack)));
    }

    @Override
    public Outcome<ItemStack> ejectCapacitor(ActionSource source) {
        // The ejected stack is the outcome value; ok with no value yields null.
        return SessionGate.calling(source, () -> Outcomes.from(TardisPowerApi.ejectCapacitor(ship.server, ship.id())));
    }

    @Override
    public Outcome<Boolean> upgradeCapacity(ActionSource source) {
        return SessionGate.calling(source, () -> Outcomes.from(TardisPowerApi.upgradeCapacity(ship.server, ship.id())));
    }
}
