/*
 * Runs the per-second artron drains for every TARDIS. tick counts calls and does its work only on
 * every 20th. It then walks every TardisData in the overworld's saved data and marks the data
 * dirty once if any ship changed. For each ship, tickOne first restores the true shell when power
 * is lost, then drains chameleon, cloak, anti-grav and real-world flight in turn; a short draw
 * switches that feature off and messages players. Grounded ships also pay life-support and
 * open-door drains, capped so the flyable pool stays at or above the powered threshold. When life
 * support is off, occupants get hunger instead.
 */
package com.garnelia.gallifreyslegacy.power;

import com.garnelia.gallifreyslegacy.api.TardisApi;
import com.garnelia.gallifreyslegacy.api.flight.TardisFlightApi;
import com.garnelia.gallifreyslegacy.api.power.ArtronSubsystem;
import com.garnelia.gallifreyslegacy.chameleon.ChameleonCircuit;
import com.garnelia.gallifreyslegacy.cloak.TardisCloak;
import com.garnelia.gallifreyslegacy.config.TardisConfig;
import com.garnelia.gallifreyslegacy.data.TardisData;
import com.garnelia.gallifreyslegacy.data.TardisSavedData;
import com.garnelia.gallifreyslegacy.entity.TardisPilotedExteriorEntity;
import com.garnelia.gallifreyslegacy.flight.RealWorldFlight;
import com.garnelia.gallifreyslegacy.portal.ScannerViews;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.Level;

/**
 * Per-second artron drains: chameleon, cloak, anti-grav, flight, etc.
 * Every drain goes through {@link #drawShort} / {@link PowerBus}.
 */
public final class ArtronSubsystemTicker {
    /**
     * Static counter shared by every ship, reset to 0 on each 20th call.
     */
    private static int tickCounter;

    private ArtronSubsystemTicker() {
    }

    public static void tick(MinecraftServer server) {
        // At the usual 20 game ticks per second, working once per 20 calls lines up with the
        // per-second config rates.
        if (++tickCounter < 20) {
            return;
        }
        tickCounter = 0;

        TardisSavedData saved = TardisSavedData.get(server.overworld());
        boolean dirty = false;
        // A single dirty flag covers all ships, so setDirty is called at most once per cycle.
        for (TardisData data : saved.all().values()) {
            if (tickOne(server, data)) {
                dirty = true;
            }
        }
        if (dirty) {
            saved.setDirty();
        }
    }

    private static boolean tickOne(MinecraftServer server, TardisData data) {
        boolean dirty = false;

        // Grid-dead must strip chameleon before any short-circuit (including early returns below).
        if ((data.artron().brownout() || data.artron().limp() || !ArtronEnergyManager.isPowered(data))
                && data.chameleonEngaged()
                && ChameleonCircuit.restoreTrueShell(server, data)) {
            dirty = true;
        }

        // The chameleon only drains while grounded. The message is sent only when restoreTrueShell
        // reports that it acted, but any draw marks the ship dirty.
        if (!data.isFlying() && data.chameleonEngaged()) {
            double rate = TardisConfig.ARTRON_CHAMELEON_DRAIN_PER_SECOND.get();
            if (rate > 0.0) {
                boolean depleted = drawShort(server, data, ArtronSubsystem.CHAMELEON, rate);
                if (depleted && ChameleonCircuit.restoreTrueShell(server, data)) {
                    tell(server, data, "gallifreys_legacy.artron.drained.chameleon");
                }
                dirty = true;
            }
        }
        if (data.consoleCloak()) {
            double rate = TardisConfig.ARTRON_CLOAK_DRAIN_PER_SECOND.get();
            if (rate > 0.0) {
                boolean depleted = drawShort(server, data, ArtronSubsystem.CLOAK, rate);
                if (depleted) {
                    TardisCloak.set(server, data, false, true);
                    tell(server, data, "gallifreys_legacy.artron.drained.cloak");
                }
                dirty = true;
            }
        }
        // Looked up once and reused for both the anti-grav air surcharge and the real-world flight
        // drain.
        TardisPilotedExteriorEntity realWorld = RealWorldFlight.find(server, data.id());
        if (data.antiGrav()) {
            double rate = TardisConfig.ARTRON_ANTIGRAV_DRAIN_PER_SECOND.get();
            // The air surcharge applies only while a piloted exterior exists and is off the
            // ground.
            if (realWorld != null && !realWorld.onGround()) {
                rate += TardisConfig.ARTRON_ANTIGRAV_AIR_DRAIN_PER_SECOND.get();
            }
            if (rate > 0.0) {
                boolean depleted = drawShort(server, data, ArtronSubsystem.ANTIGRAV, rate);
                if (depleted) {
                    TardisFlightApi.setAntiGrav(server, data.id(), false);
                    tell(server, data, "gallifreys_legacy.artron.drained.antigrav");
                }
                dirty = true;
            }
        }
        if (realWorld != null) {
            // The rate is hover cost plus speed cost times effort: a hover cost of 2, a speed cost
            // of 4 and an effort of 0.5 give 4 per second.
            double rate = TardisConfig.ARTRON_REAL_WORLD_HOVER_PER_SECOND.get()
                    + TardisConfig.ARTRON_REAL_WORLD_SPEED_PER_SECOND.get() * realWorld.flightEffort();
            if (rate > 0.0) {
                boolean depleted = drawShort(server, data, ArtronSubsystem.FLIGHT, rate);
                if (depleted) {
                    RealWorldFlight.cutDown(server, data);
                    tell(server, data, "gallifreys_legacy.artron.drained.flight");
                }
                dirty = true;
            }
        }
        // Ships in flight skip the life-support and door drains below.
        if (data.isFlying()) {
            return dirty;
        }

        double life = TardisConfig.ARTRON_LIFE_SUPPORT_DRAIN_PER_SECOND.get();
        // If life support is on with a positive rate, it draws above the floor. If life support is
        // off, occupants starve. If it is on with a rate of zero or less, nothing happens.
        if (interiorOccupied(server, data)) {
            if (data.consoleLifeSupport() && life > 0.0) {
                if (drawAboveLampFloor(server, data, ArtronSubsystem.LIFE_SUPPORT, life)) {
                    dirty = true;
                }
            } else if (!data.consoleLifeSupport()) {
                starveInterior(server, data);
            }
        }

        double doors = TardisConfig.ARTRON_DOORS_DRAIN_PER_SECOND.get();
        // Doors only drain while the ship is powered and at least one door is open.
        if (doors > 0.0
                && ArtronEnergyManager.isPowered(data)
                && TardisApi.areAnyDoorsOpen(server, data.id())
                && drawAboveLampFloor(server, data, ArtronSubsystem.DOORS, doors)) {
            dirty = true;
        }

        return dirty;
    }

    /** Draws the rate; returns true if less than the full rate could be taken. */
    private static boolean drawShort(MinecraftServer server, TardisData data, ArtronSubsystem subsystem,
            double rate) {
        // The 1e-6 slack keeps floating-point rounding from being reported as depletion.
        double taken = PowerBus.draw(server, data, subsystem, rate);
        return taken + 1e-6 < rate;
    }

    private static void tell(MinecraftServer server, TardisData data, String key) {
        Component message = Component.translatable(key);
        ResourceKey<Level> interior = data.interiorDimension();
        boolean told = false;
        // Sends the message as an action-bar overlay to every player in the interior dimension.
        if (interior != null) {
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                if (player.level().dimension().equals(interior)) {
                    player.displayClientMessage(message, true);
                    told = true;
                }
            }
        }
        if (told) {
            return;
        }
        // Nobody inside: fall back to the player aiming the scanner view.
        UUID pilotId = ScannerViews.aimer(data.id());
        if (pilotId == null) {
            return;
        }
        // The aiming player may be offline, in which case nobody is told.
        ServerPlayer pilot = server.getPlayerList().getPlayer(pilotId);
        if (pilot != null) {
            pilot.displayClientMessage(message, true);
        }
    }

    /** Drain may not take the flyable pool below the lamp-off threshold. */
    private static boolean drawAboveLampFloor(MinecraftServer server, TardisData data,
            ArtronSubsystem subsystem, double rate) {
        // With a flyable pool of 30, a threshold of 25 and a rate of 10, only 5 is drawn. At 20
        // flyable the room is negative, so nothing is drawn and the method returns false. A true
        // result means a draw was requested, not that the full amount was taken.
        double room = data.artron().flyable() - TardisConfig.ARTRON_POWERED_THRESHOLD.get();
        double draw = Math.min(rate, Math.max(0.0, room));
        if (draw <= 1e-6) {
            return false;
        }
        PowerBus.draw(server, data, subsystem, draw);
        return true;
    }

    /**
     * An unloaded or unknown interior dimension counts as empty. Occupancy is checked by level
     * identity.
     */
    private static boolean interiorOccupied(MinecraftServer server, TardisData data) {
        ResourceKey<Level> interior = data.interiorDimension();
        if (interior == null) {
            return false;
        }
        ServerLevel level = server.getLevel(interior);
        if (level == null) {
            return false;
        }
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (player.level() == level) {
                return true;
            }
        }
        return false;
    }

    private static void starveInterior(MinecraftServer server, TardisData data) {
        ResourceKey<Level> interior = data.interiorDimension();
        if (interior == null) {
            return;
        }
        ServerLevel level = server.getLevel(interior);
        if (level == null) {
            return;
        }
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (player.level() == level) {
                // Applies Hunger for 40 ticks as an ambient effect with no particles. Reapplying
                // it every second keeps it active for as long as life support stays off and the
                // player stays inside.
                player.addEffect(new MobEffectInstance(MobEffects.HUNGER, 40, 0, true, false));
            }
        }
    }
}
