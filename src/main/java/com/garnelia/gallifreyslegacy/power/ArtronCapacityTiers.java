/*
 * Works out the main-pool ceiling for a capacity tier, what the next tier costs, and whether a
 * flight's cost fits in the flyable pool. Every limit is read from TardisConfig on each call. A
 * tier is clamped into 0..maxTiers before it scales the configured base ceiling, so tier 0 gives
 * the base and each further tier adds one more base amount. The capacity checks get their costs
 * from ArtronEnergyManager and compare them against the flyable pool with a small tolerance. The
 * format helpers turn the same numbers into short status strings.
 */
package com.garnelia.gallifreyslegacy.power;

import com.garnelia.gallifreyslegacy.api.power.ArtronSubsystem;
import com.garnelia.gallifreyslegacy.config.TardisConfig;
import com.garnelia.gallifreyslegacy.data.TardisData;
import com.garnelia.gallifreyslegacy.flight.SpaceTimeThrottle;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Capacity tiers are upgrades that raise the <strong>main</strong> pool ceiling only.
 */
public final class ArtronCapacityTiers {
    private ArtronCapacityTiers() {
    }

    /**
     * Bounds a tier to 0..maxTiers. With a configured maximum of 3, a tier of -1 becomes 0 and a
     * tier of 5 becomes 3.
     */
    public static int clamp(int tier) {
        return Math.max(0, Math.min(maxTiers(), tier));
    }

    public static int maxTiers() {
        return TardisConfig.ARTRON_MAX_CAPACITY_TIER.get();
    }

    /**
     * The multiplier is linear in the clamped tier: tier 0 gives 1.0 and tier 2 gives 3.0.
     */
    public static double multiplier(int tier) {
        return 1.0 + clamp(tier);
    }

    /**
     * With a base ceiling of 1000, tier 2 gives 1000 * 3.0 = 3000.
     */
    public static double maxMain(int tier) {
        return TardisConfig.ARTRON_MAX.get() * multiplier(tier);
    }

    public static double maxMain(TardisData data) {
        return maxMain(data.artron().capacityLevel());
    }

    @Deprecated
    public static double maxEnergy(int tier) {
        return maxMain(tier);
    }

    @Deprecated
    public static double maxEnergy(TardisData data) {
        return maxMain(data);
    }

    /**
     * Compares the stored level, without clamping, against the configured maximum. The result is
     * true only while the level is strictly below it.
     */
    public static boolean canUpgrade(TardisData data) {
        return data.artron().capacityLevel() < maxTiers();
    }

    /**
     * The price scales with the tier being bought. With a cost setting of 500 and a current level
     * of 1, the next tier is 2, so the price is 1000.
     */
    public static double upgradeCost(TardisData data) {
        int next = data.artron().capacityLevel() + 1;
        return TardisConfig.ARTRON_UPGRADE_COST.get() * next;
    }

    /**
     * Inverts the same-dimension cost formula as (flyableMax - base) / perBlock. It ignores the
     * throttle multiplier and the unstabilised discount. For example, a flyable max of 1000, a
     * base of 100 and 2 per block give 450 blocks.
     */
    public static double maxAffordableDistanceBlocks(TardisData data) {
        double perBlock = TardisConfig.ARTRON_FLIGHT_COST_PER_BLOCK.get();
        // A zero or negative per-block cost would divide by zero or flip the sign, so the range is
        // reported as unlimited.
        if (perBlock <= 0.0) {
            return Double.POSITIVE_INFINITY;
        }
        double budget = data.artron().flyableMax() - TardisConfig.ARTRON_FLIGHT_COST_BASE.get();
        // When the base cost alone uses up the flyable pool, no distance is affordable.
        if (budget <= 0.0) {
            return 0.0;
        }
        return budget / perBlock;
    }

    /** True if the destination cost fits in the <strong>flyable</strong> pool. */
    public static boolean destinationWithinCapacity(TardisData data) {
        // The 1e-6 slack lets a budget that equals the pool, apart from floating-point rounding,
        // still count as fitting.
        return ArtronEnergyManager.flightBudget(data) <= data.artron().flyableMax() + 1e-6;
    }

    public static boolean destinationWithinCapacity(TardisData data, ResourceKey<Level> toDim, BlockPos toPos) {
        return ArtronEnergyManager.flightBudget(data, toDim, toPos) <= data.artron().flyableMax() + 1e-6;
    }

    /**
     * Same as {@link #destinationWithinCapacity(TardisData, ResourceKey, BlockPos)} but includes
     * {@link com.garnelia.gallifreyslegacy.api.spi.FlightCostModifier} extensions and
     * {@link com.garnelia.gallifreyslegacy.api.tardis.ShipEvents.FlightFuelCalculation}.
     */
    public static boolean destinationWithinCapacity(@Nullable MinecraftServer server, TardisData data,
            ResourceKey<Level> toDim, BlockPos toPos) {
        double cost = ArtronEnergyManager.modifiedFlightBudget(server, data, toDim, toPos);
        // A negative cost from a modifier or event listener means the flight is refused, so it
        // fails however large the pool is.
        if (cost < 0.0) {
            return false;
        }
        return cost <= data.artron().flyableMax() + 1e-6;
    }

    public static String formatTiers(int tier) {
        // Tier 2 gives a multiplier of 3.0, which displays as "300%".
        int pct = (int) Math.round(multiplier(tier) * 100.0);
        return pct + "%";
    }

    public static String formatAffordableRange(TardisData data) {
        ResourceKey<Level> from = data.exteriorDimension();
        BlockPos fromPos = data.exteriorPos();
        ResourceKey<Level> to = data.destinationDimension();
        BlockPos toPos = data.destinationPos();
        // If any endpoint is missing or the dimensions differ, the string shows base plus
        // cross-dimension cost times the throttle multiplier. The unstabilised halving is not
        // applied here.
        if (from == null || fromPos == null || to == null || toPos == null || !from.equals(to)) {
            double cross = TardisConfig.ARTRON_FLIGHT_COST_BASE.get()
                    + TardisConfig.ARTRON_FLIGHT_CROSS_DIM_COST.get();
            cross *= SpaceTimeThrottle.bySetting(data.spaceTimeThrottle()).artronMultiplier();
            return String.format("cross-dim (~%.0f Omegas)", cross);
        }
        // Straight-line block distance, shown next to the maximum affordable range.
        double dist = Math.sqrt(fromPos.distSqr(toPos));
        double max = maxAffordableDistanceBlocks(data);
        return String.format("%.0f / %.0f blocks", dist, max);
    }

    /** Emergency pool may only be used in true emergency states. */
    public static boolean emergencyAllowed(TardisData data, ArtronSubsystem subsystem) {
        // A non-critical subsystem can never reach the emergency pool. A critical one can only
        // while the ship is limp, browned out or flying.
        if (!subsystem.critical()) {
            return false;
        }
        ArtronSystem artron = data.artron();
        return artron.limp() || artron.brownout() || data.isFlying();
    }
}
