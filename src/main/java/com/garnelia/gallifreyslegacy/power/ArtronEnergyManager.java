/*
 * Prices flights and draws their fuel while they run, and adds the grounded recharge. Costs build
 * up in stages: baseFlightCost, then flightBudget applies the throttle multiplier and halves the
 * cost in unstabilised mode, then modifiedFlightBudget runs FlightCostModifier extensions and
 * posts a FlightFuelCalculation event when a server is present. beginFlightBudget stores that
 * budget on the TardisData at takeoff. tickFlightDrain then draws the budget in proportion to
 * elapsed flight time and starts brownout grace if the flyable pool empties while fuel is still
 * owed. tickVortexCollection trickles into the main pool while grounded, and the status helpers
 * format pool levels and the PowerStateMachine state.
 */
package com.garnelia.gallifreyslegacy.power;

import com.garnelia.gallifreyslegacy.api.TardisHandle;
import com.garnelia.gallifreyslegacy.api.WorldLocation;
import com.garnelia.gallifreyslegacy.api.event.TardisBrownoutEvent;
import com.garnelia.gallifreyslegacy.api.power.ArtronSubsystem;
import com.garnelia.gallifreyslegacy.api.power.TardisPowerApi;
import com.garnelia.gallifreyslegacy.api.spi.FlightCostModifier;
import com.garnelia.gallifreyslegacy.api.spi.TardisExtensions;
import com.garnelia.gallifreyslegacy.api.tardis.ShipEvents;
import com.garnelia.gallifreyslegacy.config.TardisConfig;
import com.garnelia.gallifreyslegacy.data.TardisData;
import com.garnelia.gallifreyslegacy.flight.FlightControlMode;
import com.garnelia.gallifreyslegacy.flight.RealWorldFlight;
import com.garnelia.gallifreyslegacy.flight.SpaceTimeThrottle;
import com.garnelia.gallifreyslegacy.hull.TardisHull;
import com.garnelia.gallifreyslegacy.internal.ApiInternals;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;

import org.jetbrains.annotations.Nullable;

/**
 * Cost rules, flight budgeting, and shared power drains.
 */
public final class ArtronEnergyManager {
    private ArtronEnergyManager() {
    }

    public static double maxEnergy(TardisData data) {
        return data.artron().mainMax();
    }

    public static double flyableMax(TardisData data) {
        return data.artron().flyableMax();
    }

    @Deprecated
    public static double maxEnergy() {
        return TardisConfig.ARTRON_MAX.get();
    }

    public static SpaceTimeThrottle throttle(TardisData data) {
        return SpaceTimeThrottle.bySetting(data.spaceTimeThrottle());
    }

    public static boolean isPowered(TardisData data) {
        return PowerStateMachine.isPowered(data);
    }

    public static boolean canTakeOff(TardisData data) {
        return PowerStateMachine.canTakeOff(data);
    }

    public static double baseFlightCost(TardisData data) {
        return baseFlightCost(data, data.destinationDimension(), data.destinationPos());
    }

    /**
     * There are three cases. A missing endpoint costs the base alone. Different dimensions cost
     * base plus a flat cross-dimension charge. The same dimension costs base plus straight-line
     * distance times the per-block cost: base 50, 0.5 per block and 200 blocks give 150.
     */
    public static double baseFlightCost(TardisData data, ResourceKey<Level> toDim, BlockPos toPos) {
        double base = TardisConfig.ARTRON_FLIGHT_COST_BASE.get();
        ResourceKey<Level> from = data.exteriorDimension();
        BlockPos fromPos = data.exteriorPos();
        if (from == null || fromPos == null || toDim == null || toPos == null) {
            return base;
        }
        if (!from.equals(toDim)) {
            return base + TardisConfig.ARTRON_FLIGHT_CROSS_DIM_COST.get();
        }
        double blocks = Math.sqrt(fromPos.distSqr(toPos));
        return base + blocks * TardisConfig.ARTRON_FLIGHT_COST_PER_BLOCK.get();
    }

    /**
     * Scales the base cost by the throttle multiplier, then halves it in UNSTABILISED mode. A base
     * of 150 with multiplier 2 gives 300, or 150 when unstabilised.
     */
    public static double flightBudget(TardisData data) {
        double cost = baseFlightCost(data) * throttle(data).artronMultiplier();
        if (data.flightControlMode() == FlightControlMode.UNSTABILISED) {
            cost *= 0.5;
        }
        return cost;
    }

    /**
     * Same rule as the overload above, but for an explicit target rather than the stored
     * destination.
     */
    public static double flightBudget(TardisData data, ResourceKey<Level> toDim, BlockPos toPos) {
        double cost = baseFlightCost(data, toDim, toPos) * throttle(data).artronMultiplier();
        if (data.flightControlMode() == FlightControlMode.UNSTABILISED) {
            cost *= 0.5;
        }
        return cost;
    }

    /**
     * Posts the event so listeners can replace the cost, and returns whatever cost the event holds
     * after they run.
     */
    private static double publishFuel(TardisData data, double cost) {
        ShipEvents.FlightFuelCalculation event =
                new ShipEvents.FlightFuelCalculation(data.id(), cost);
        NeoForge.EVENT_BUS.post(event);
        return event.cost();
    }

    /** Apply {@link com.garnelia.gallifreyslegacy.api.spi.FlightCostModifier} extensions. */
    public static double modifiedFlightBudget(@Nullable MinecraftServer server, TardisData data) {
        double cost = flightBudget(data);
        // Each modifier receives the previous one's result, in the order extensions() yields them.
        // A negative result stops the chain at once and is returned without posting the fuel
        // event; callers treat it as refusal.
        if (server != null && !TardisExtensions.FLIGHT_COST.isEmpty()) {
            TardisHandle handle = ApiInternals.wrap(data);
            WorldLocation dest = handle.destination();
            // An empty location is substituted so modifiers still get a destination object when
            // the ship has none.
            if (dest == null) {
                dest = WorldLocation.of(null, null);
            }
            for (FlightCostModifier mod : TardisExtensions.FLIGHT_COST.extensions()) {
                cost = mod.modifyCost(server, handle, dest, cost);
                if (cost < 0.0) {
                    return cost;
                }
            }
            return publishFuel(data, cost);
        }
        // With no modifiers registered, the fuel event is still posted when a server exists.
        // Without a server, the plain throttled budget is returned untouched.
        return server == null ? cost : publishFuel(data, cost);
    }

    public static double modifiedFlightBudget(@Nullable MinecraftServer server, TardisData data,
            ResourceKey<Level> toDim, BlockPos toPos) {
        double cost = flightBudget(data, toDim, toPos);
        if (server != null && !TardisExtensions.FLIGHT_COST.isEmpty()) {
            TardisHandle handle = ApiInternals.wrap(data);
            WorldLocation dest = new WorldLocation(toDim, toPos, -1, false, 0, 0);
            for (FlightCostModifier mod : TardisExtensions.FLIGHT_COST.extensions()) {
                cost = mod.modifyCost(server, handle, dest, cost);
                if (cost < 0.0) {
                    return cost;
                }
            }
            return publishFuel(data, cost);
        }
        return server == null ? cost : publishFuel(data, cost);
    }

    /** True if the <strong>flyable</strong> pool can pay the modified flight budget. */
    public static boolean canAffordFlight(@Nullable MinecraftServer server, TardisData data) {
        // A negative budget means a modifier or listener refused the flight.
        double cost = modifiedFlightBudget(server, data);
        if (cost < 0.0) {
            return false;
        }
        return PowerBus.canAffordFlyable(data, cost);
    }

    public static void beginFlightBudget(@Nullable MinecraftServer server, TardisData data) {
        // A refused (negative) budget is stored as 0, which makes tickFlightDrain draw nothing for
        // this flight.
        data.beginFlightArtronBudget(Math.max(0.0, modifiedFlightBudget(server, data)));
        data.artron().clearDistress();
    }

    /** Draws fuel during flight; may start a brownout when flyable hits zero with budget remaining. */
    public static boolean tickFlightDrain(@Nullable MinecraftServer server, TardisData data, long now) {
        if (data.flightState() == TardisData.FlightState.GROUNDED) {
            return false;
        }
        double budget = data.flightArtronBudget();
        if (budget <= 0.0) {
            return false;
        }
        long start = data.flightDeparture();
        long end = data.flightArrival();
        // A zero or reversed time window would divide by zero or a negative span, so no fuel is
        // drawn.
        if (end <= start) {
            return false;
        }
        // Draws only the gap between the time-proportional target and what has already been spent.
        // A budget of 300 at the halfway point with 120 spent leaves 30 owed. Clamping progress
        // keeps the target between 0 and the budget before departure and after arrival.
        double progress = clamp((double) (now - start) / (double) (end - start), 0.0, 1.0);
        double targetSpent = budget * progress;
        double owed = targetSpent - data.flightArtronSpent();
        if (owed <= 1e-6) {
            return false;
        }
        // Only the amount actually taken is recorded as spent. Any shortfall stays owed and is
        // asked for again on the next call.
        double taken = server == null
                ? PowerBus.draw(null, data, ArtronSubsystem.FLIGHT, owed)
                : TardisPowerApi.consumeUpToInternal(server, data, owed);
        if (taken > 0.0) {
            data.addFlightArtronSpent(taken);
        }
        // Brownout grace starts only when not already in brownout, the flyable pool is empty, and
        // more than 0.001 of the budget remains. This is the only case that returns true.
        if (!data.artron().brownout() && data.artron().flyable() <= 1e-6 && data.flightArtronRemaining() > 0.001) {
            data.artron().startBrownoutGrace();
            if (server != null) {
                NeoForge.EVENT_BUS.post(new TardisBrownoutEvent(server, ApiInternals.wrap(data)));
            }
            return true;
        }
        return false;
    }

    /** Main-pool trickle while grounded with a placed exterior and not in real-world flight. */
    public static void tickVortexCollection(@Nullable MinecraftServer server, TardisData data) {
        if (data.flightState() != TardisData.FlightState.GROUNDED) {
            return;
        }
        if (data.exteriorDimension() == null || data.exteriorPos() == null) {
            return;
        }
        // No trickle while a real-world piloted exterior exists for this ship.
        if (server != null && RealWorldFlight.find(server, data.id()) != null) {
            return;
        }
        // The exterior calls this once a second, so the per-second config is the amount per call.
        // Example: 10/s with hull factor 1 gives 10 per call.
        double rate = TardisConfig.ARTRON_VORTEX_RECHARGE_PER_SECOND.get()
                * TardisHull.artronFactor(data);
        // A zero or negative product, from the config value or the hull factor, adds nothing.
        if (rate <= 0.0) {
            return;
        }
        // Without a server the amount goes straight into the main pool; with one it goes through
        // the power API.
        if (server == null) {
            data.artron().addMain(rate);
        } else {
            TardisPowerApi.addPassiveInternal(server, data, rate);
        }
    }

    /**
     * Shows each pool as current/max to one decimal place, followed by the computed power state
     * name.
     */
    public static String formatStatus(TardisData data) {
        ArtronSystem a = data.artron();
        return String.format("Main %.1f/%.1f | Buf %.1f/%.1f | Em %.1f/%.1f | %s",
                a.main(), a.mainMax(),
                a.buffer(), a.bufferMax(),
                a.emergency(), a.emergencyMax(),
                PowerStateMachine.compute(data).getSerializedName());
    }

    public static String powerStateLabel(TardisData data) {
        return PowerStateMachine.compute(data).getSerializedName();
    }

    /**
     * Returns min below the range, max above it, and the value otherwise.
     */
    private static double clamp(double value, double min, double max) {
        return value < min ? min : Math.min(value, max);
    }
}
