/*
 * Exposes one ship's keys, roles and ownership through the Tardis.Access view. Reads pass straight
 * to the ship's handle. Every change runs inside SessionGate.calling with the caller's source and
 * goes to TardisAccessApi with the ship's server and id. The API's result is then turned into an
 * Outcome.
 */
package com.garnelia.gallifreyslegacy.api.tardis.internal;

import com.garnelia.gallifreyslegacy.TardisMod;
import com.garnelia.gallifreyslegacy.api.access.IssuedKeyView;
import com.garnelia.gallifreyslegacy.api.access.KeyRole;
import com.garnelia.gallifreyslegacy.api.access.TardisAccessApi;
import com.garnelia.gallifreyslegacy.api.tardis.ActionSource;
import com.garnelia.gallifreyslegacy.api.tardis.Outcome;
import com.garnelia.gallifreyslegacy.api.tardis.Tardis;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

final class LiveAccess implements Tardis.Access {

    /**
     * The owning ship, which supplies the server, id, handle and actor resolution for every call.
     */
    private final LiveTardis ship;

    LiveAccess(LiveTardis ship) {
        this.ship = ship;
    }

    @Override
    public Map<UUID, KeyRole> roster() {
        return ship.handle().accessRoster();
    }

    @Override
    public KeyRole roleOf(UUID player) {
        return ship.handle().roleOf(player);
    }

    @Override
    public List<IssuedKeyView> keys() {
        return ship.handle().issuedKeys();
    }

    @Override
    public Outcome<ItemStack> mint(KeyRole role, UUID issuedTo, String name, ActionSource source) {
        // mintKey yields an optional stack: a present stack becomes ok, and an empty one becomes a
        // denial with the mint_failed reason.
        return SessionGate.calling(source, () ->
                TardisAccessApi.mintKey(ship.server, ship.id(), role, issuedTo, name).map(Outcome::ok)
                        .orElseGet(() -> Outcome.denied(TardisMod.id("mint_failed"), Component.literal("mint_failed"))));
    }

    @Override
    public Outcome<Boolean> revoke(UUID keyId, ActionSource source) {
        return SessionGate.calling(source, () -> Outcomes.from(TardisAccessApi.revokeKey(ship.server, ship.id(), keyId)));
    }

    @Override
    public Outcome<ItemStack> rekey(ActionSource source) {
        // This is the only change in this class that passes the player resolved from the source as
        // the actor.
        return SessionGate.calling(source,
                () -> Outcomes.from(TardisAccessApi.rekey(ship.server, ship.id(), ship.actor(source))));
    }

    @Override
    public Outcome<java.lang.Void> transfer(UUID newOwner, ActionSource source) {
        return SessionGate.calling(source, () -> {
            // Only a player currently in the server's player list can receive ownership. An
            // unknown or offline UUID is denied with no_player before the access API is called.
            ServerPlayer player = ship.server.getPlayerList().getPlayer(newOwner);
            if (player == null) return Outcome.denied(TardisMod.id("no_player"), Component.literal("no_player"));
            return Outcomes.from(TardisAccessApi.transferOwner(ship.server, ship.id(), player));
        });
    }

    @Override
    public Outcome<Boolean> setRole(UUID player, KeyRole role, ActionSource source) {
        return SessionGate.calling(source, () -> Outcomes.from(TardisAccessApi.setRole(ship.server, ship.id(), player, role)));
    }
}
