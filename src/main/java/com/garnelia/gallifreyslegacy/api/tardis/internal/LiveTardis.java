/*
 * Live view of one ship over a server and its TardisData. The sub-views it returns are new objects
 * on every call, sharing this instance's fields and holding no state of their own. Each
 * event-bearing mutator runs inside SessionGate.calling and follows one order. No-op changes
 * return early, the Before is posted through SessionGate.cancelled, and the internal API runs.
 * Then drop undoes the depth count on failure or finish posts the After on success. In each such
 * method every non-vetoed cancelled call is matched by one drop or finish, so the per-thread depth
 * for that event type returns to zero.
 */
package com.garnelia.gallifreyslegacy.api.tardis.internal;

import com.garnelia.gallifreyslegacy.TardisMod;
import com.garnelia.gallifreyslegacy.api.InteriorPopulateResult;
import com.garnelia.gallifreyslegacy.api.TardisApi;
import com.garnelia.gallifreyslegacy.api.TardisHandle;
import com.garnelia.gallifreyslegacy.api.access.TardisAccessApi;
import com.garnelia.gallifreyslegacy.api.spawn.TardisSpawnApi;
import com.garnelia.gallifreyslegacy.api.tardis.ActionSource;
import com.garnelia.gallifreyslegacy.api.tardis.Outcome;
import com.garnelia.gallifreyslegacy.api.tardis.ShipEvents;
import com.garnelia.gallifreyslegacy.api.tardis.Tardis;
import com.garnelia.gallifreyslegacy.data.TardisData;
import com.garnelia.gallifreyslegacy.internal.ApiInternals;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

public final class LiveTardis implements Tardis {
    final MinecraftServer server;
    final TardisData data;

    /**
     * The saved data behind this ship.
     */
    public TardisData saved() {
        return data;
    }

    LiveTardis(MinecraftServer server, TardisData data) {
        this.server = server;
        this.data = data;
    }

    /**
     * Wraps the saved data again on each call instead of keeping a handle.
     */
    public TardisHandle handle() {
        return ApiInternals.wrap(data);
    }

    /**
     * Null when the source names no player or that player isn't on the server's player list.
     */
    @Nullable
    ServerPlayer actor(ActionSource source) {
        if (source.actor() == null) {
            return null;
        }
        return server.getPlayerList().getPlayer(source.actor());
    }

    @Override
    public UUID id() {
        return data.id();
    }

    @Override
    public MinecraftServer server() {
        return server;
    }

    /**
     * The latch flags are read straight from data rather than through the handle.
     */
    @Override
    public Tardis.Snapshot capture() {
        var handle = handle();
        return new Tardis.Snapshot(
                handle.id(),
                handle.owner(),
                handle.name(),
                handle.color(),
                handle.locked(),
                handle.flightPhase(),
                handle.isFlying(),
                handle.spaceTimeThrottle(),
                handle.controlMode(),
                handle.vortexFlightEnabled(),
                handle.vortexLimbo(),
                handle.pendingHandbrake(),
                handle.flightDance(),
                handle.damagedFlightControls(),
                handle.destination(),
                handle.artronEnergy(),
                handle.powerState(),
                handle.brownout(),
                handle.physLock(),
                handle.antiGrav(),
                handle.adventureMode(),
                new Tardis.Latches(
                        data.consoleShields(), data.consoleHads(),
                        data.consoleLamps(), data.pendingHandbrake()));
    }

    @Override
    public Flight flight() {
        return new LiveFlight(this);
    }

    @Override
    public Console console() {
        return new LiveConsole(this);
    }

    @Override
    public Power power() {
        return new LivePower(this);
    }

    @Override
    public Doors doors() {
        return new LiveDoors(this);
    }

    @Override
    public Access access() {
        return new LiveAccess(this);
    }

    @Override
    public Audio audio() {
        return new LiveAudio(this);
    }

    @Override
    public Chronology chronology() {
        return new LiveChronology(this);
    }

    @Override
    public Landing landing() {
        return new LiveLanding(this);
    }

    @Override
    public ResourceLocation exterior() {
        return handle().exteriorType();
    }

    @Override
    public Outcome<Void> setExterior(ResourceLocation exterior, ActionSource source) {
        return SessionGate.calling(source, () -> {
            ResourceLocation from = handle().exteriorType();
            // An unchanged exterior returns ok without posting any Before or After.
            if (from.equals(exterior)) {
                return Outcome.ok(null);
            }
            var before = new ShipEvents.ExteriorBefore(this, source, from, exterior);
            if (SessionGate.cancelled(before)) {
                return Outcome.vetoed(before.vetoer());
            }
            // A false return is reported as an unknown exterior. The drop undoes the depth
            // increment from cancelled, so the next call posts its Before again.
            if (!TardisApi.setExterior(server, id(), exterior)) {
                SessionGate.drop(ShipEvents.ExteriorBefore.class);
                return Outcome.denied(TardisMod.id("unknown_exterior"), Component.literal("unknown_exterior"));
            }
            // The After carries the exterior read back from the handle after the change, not the
            // requested value.
            SessionGate.finish(
                    new ShipEvents.ExteriorAfter(this, source, from, handle().exteriorType()),
                    ShipEvents.ExteriorBefore.class);
            return Outcome.ok(null);
        });
    }

    @Override
    public Outcome<Boolean> engageChameleon(ResourceLocation disguise, ActionSource source) {
        return SessionGate.calling(source, () -> {
            var before = new ShipEvents.ChameleonBefore(this, source, true, disguise);
            return gate(before, () -> new ShipEvents.ChameleonAfter(this, source, true, disguise),
                    () -> Outcomes.from(TardisApi.engageChameleon(server, id(), disguise)));
        });
    }

    @Override
    public Outcome<Boolean> disengageChameleon(ActionSource source) {
        return SessionGate.calling(source, () -> {
            // Disengaging has no disguise, so both events carry false and null.
            var before = new ShipEvents.ChameleonBefore(this, source, false, null);
            return gate(before, () -> new ShipEvents.ChameleonAfter(this, source, false, null),
                    () -> Outcomes.from(TardisApi.disengageChameleon(server, id())));
        });
    }

    @Override
    public ResourceLocation interior() {
        return handle().interiorType();
    }

    @Override
    public Outcome<InteriorPopulateResult> setInterior(ResourceLocation interior, ActionSource source) {
        return SessionGate.calling(source, () -> {
            ResourceLocation from = handle().interiorType();
            // Unlike setExterior there is no same-type shortcut, so the Before is posted even when
            // the interior doesn't change.
            var before = new ShipEvents.InteriorBefore(this, source, from, interior);
            if (SessionGate.cancelled(before)) {
                return Outcome.vetoed(before.vetoer());
            }
            var result = TardisApi.setInterior(server, id(), interior);
            if (result.isEmpty()) {
                SessionGate.drop(ShipEvents.InteriorBefore.class);
                return Outcome.denied(TardisMod.id("unknown_interior"), Component.literal("unknown_interior"));
            }
            return finishInterior(from, result.get());
        });
    }

    @Override
    public Outcome<InteriorPopulateResult> rebuildInterior(ActionSource source) {
        return SessionGate.calling(source, () -> {
            ResourceLocation type = handle().interiorType();
            // The Before reports the current type as both from and to, since a rebuild keeps the
            // type.
            var before = new ShipEvents.InteriorBefore(this, source, type, type);
            if (SessionGate.cancelled(before)) {
                return Outcome.vetoed(before.vetoer());
            }
            var result = TardisApi.rebuildInterior(server, id());
            if (result.isEmpty()) {
                SessionGate.drop(ShipEvents.InteriorBefore.class);
                return Outcome.denied(TardisMod.id("not_found"), Component.literal("not_found"));
            }
            return finishInterior(type, result.get());
        });
    }

    @Override
    public Outcome<Void> setName(@Nullable String name, ActionSource source) {
        return SessionGate.calling(source, () -> {
            // Null and empty names compare equal, so clearing a name that is already null returns
            // ok with no events. The original, possibly null, name is still what reaches setName.
            String current = data.name() == null ? "" : data.name();
            String to = name == null ? "" : name;
            if (current.equals(to)) {
                return Outcome.ok(null);
            }
            var before = new ShipEvents.NameBefore(this, source, current, to);
            if (SessionGate.cancelled(before)) {
                return Outcome.vetoed(before.vetoer());
            }
            Outcome<Void> result = Outcomes.from(TardisAccessApi.setName(server, id(), name));
            if (!result.succeeded()) {
                SessionGate.drop(ShipEvents.NameBefore.class);
                return result;
            }
            // The After reports the name read back from data, which may differ from the requested
            // one.
            String applied = data.name() == null ? "" : data.name();
            SessionGate.finish(new ShipEvents.NameAfter(this, source, current, applied),
                    ShipEvents.NameBefore.class);
            return result;
        });
    }

    @Override
    public Outcome<Void> setColor(int color, ActionSource source) {
        return SessionGate.calling(source, () -> {
            // Only the low 24 bits take part, so 0xFF123456 and 0x00123456 count as the same
            // colour and return ok with no events.
            int from = data.color() & 0x00FFFFFF;
            int to = color & 0x00FFFFFF;
            if (from == to) {
                return Outcome.ok(null);
            }
            var before = new ShipEvents.ColorBefore(this, source, from, to);
            if (SessionGate.cancelled(before)) {
                return Outcome.vetoed(before.vetoer());
            }
            Outcome<Void> result = Outcomes.from(TardisAccessApi.setColor(server, id(), to));
            if (!result.succeeded()) {
                SessionGate.drop(ShipEvents.ColorBefore.class);
                return result;
            }
            SessionGate.finish(new ShipEvents.ColorAfter(this, source, from, data.color() & 0x00FFFFFF),
                    ShipEvents.ColorBefore.class);
            return result;
        });
    }

    @Override
    public Outcome<Void> remove(ActionSource source) {
        return SessionGate.calling(source, () -> {
            // SYSTEM sources, and player sources whose player isn't online, remove the exterior
            // without an actor; only an online player is passed along.
            if (source.kind() == ActionSource.Kind.SYSTEM) {
                return Outcomes.from(TardisSpawnApi.removeExterior(server, data.id()));
            }
            ServerPlayer actor = actor(source);
            if (actor == null) {
                return Outcomes.from(TardisSpawnApi.removeExterior(server, data.id()));
            }
            return Outcomes.from(TardisSpawnApi.removeExterior(server, data.id(), actor));
        });
    }

    /**
     * Returns ok even when populating fails, leaving the failure inside the result. The After's
     * source is the ambient one bound by the enclosing calling.
     */
    private Outcome<InteriorPopulateResult> finishInterior(ResourceLocation from, InteriorPopulateResult populated) {
        if (populated.success()) {
            SessionGate.finish(
                    new ShipEvents.InteriorAfter(this, SessionGate.source(), from, handle().interiorType()),
                    ShipEvents.InteriorBefore.class);
        } else {
            SessionGate.drop(ShipEvents.InteriorBefore.class);
        }
        return Outcome.ok(populated);
    }

    /**
     * Shared by both chameleon calls. Unlike the other mutators, success is judged by the body's
     * outcome, and a vetoed Before returns before the body runs.
     */
    private <T> Outcome<T> gate(ShipEvents.ChameleonBefore before, Supplier<ShipEvents.ChameleonAfter> after, Supplier<Outcome<T>> body) {
        if (SessionGate.cancelled(before)) {
            return Outcome.vetoed(before.vetoer());
        }
        Outcome<T> result = body.get();
        if (result.succeeded()) {
            SessionGate.finish(after.get(), ShipEvents.ChameleonBefore.class);
        } else {
            SessionGate.drop(ShipEvents.ChameleonBefore.class);
        }
        return result;
    }
}
