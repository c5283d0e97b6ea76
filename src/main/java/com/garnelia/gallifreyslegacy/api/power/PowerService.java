/*
 * Exposes the Artron power operations as instance methods on a single shared object, each
 * forwarding its arguments unchanged to the matching static method in TardisPowerApi and returning
 * that result as is. It holds no state of its own, so results, null handling, dirty-marking and
 * event posting all come from TardisPowerApi.
 */
package com.garnelia.gallifreyslegacy.api.power;

import com.garnelia.gallifreyslegacy.api.ApiResult;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Instance wrapper delegating to {@link TardisPowerApi}. */
@Deprecated(forRemoval = true)
public final class PowerService {
    /**
     * The one instance; the private constructor below keeps callers from making others.
     */
    public static final PowerService INSTANCE = new PowerService();

    private PowerService() {
    }

    /**
     * Returns 0.0 for an unknown TARDIS, so a zero here does not tell an empty pool from a missing
     * TARDIS.
     */
    public double getPool(MinecraftServer server, UUID tardisId, ArtronPool pool) {
        return TardisPowerApi.getPool(server, tardisId, pool);
    }

    public double getPoolMax(MinecraftServer server, UUID tardisId, ArtronPool pool) {
        return TardisPowerApi.getPoolMax(server, tardisId, pool);
    }

    public double availableFlyable(MinecraftServer server, UUID tardisId) {
        return TardisPowerApi.availableFlyable(server, tardisId);
    }

    public double emergencyRemaining(MinecraftServer server, UUID tardisId) {
        return TardisPowerApi.emergencyRemaining(server, tardisId);
    }

    /**
     * An unknown TARDIS reports OFFLINE rather than null.
     */
    public PowerState getState(MinecraftServer server, UUID tardisId) {
        return TardisPowerApi.getState(server, tardisId);
    }

    public boolean isLimp(MinecraftServer server, UUID tardisId) {
        return TardisPowerApi.isLimp(server, tardisId);
    }

    public boolean isBrownout(MinecraftServer server, UUID tardisId) {
        return TardisPowerApi.isBrownout(server, tardisId);
    }

    public int brownoutGraceTicks(MinecraftServer server, UUID tardisId) {
        return TardisPowerApi.brownoutGraceTicks(server, tardisId);
    }

    public boolean canAffordFlyable(MinecraftServer server, UUID tardisId, double amount) {
        return TardisPowerApi.canAffordFlyable(server, tardisId, amount);
    }

    public boolean canTakeOff(MinecraftServer server, UUID tardisId) {
        return TardisPowerApi.canTakeOff(server, tardisId);
    }

    public int capacitorCount(MinecraftServer server, UUID tardisId) {
        return TardisPowerApi.capacitorCount(server, tardisId);
    }

    public boolean canInstallCapacitor(MinecraftServer server, UUID tardisId) {
        return TardisPowerApi.canInstallCapacitor(server, tardisId);
    }

    /**
     * The result is notFound for an unknown TARDIS; a null server makes TardisPowerApi throw
     * NullPointerException before any lookup.
     */
    public ApiResult<Void> setPool(MinecraftServer server, UUID tardisId, ArtronPool pool, double amount) {
        return TardisPowerApi.setPool(server, tardisId, pool, amount);
    }

    public ApiResult<Void> addPool(MinecraftServer server, UUID tardisId, ArtronPool pool, double amount) {
        return TardisPowerApi.addPool(server, tardisId, pool, amount);
    }

    /**
     * Fills MAIN, BUFFER and EMERGENCY in that order and stops at the first failing pool, leaving
     * earlier pools already filled.
     */
    public ApiResult<Void> fillAll(MinecraftServer server, UUID tardisId) {
        return TardisPowerApi.fillAll(server, tardisId);
    }

    /**
     * ok(false) means the TARDIS exists but the draw was refused; notFound means no TARDIS data
     * was found.
     */
    public ApiResult<Boolean> tryDraw(MinecraftServer server, UUID tardisId, ArtronSubsystem subsystem, double amount) {
        return TardisPowerApi.tryDraw(server, tardisId, subsystem, amount);
    }

    public ApiResult<Boolean> upgradeCapacity(MinecraftServer server, UUID tardisId) {
        return TardisPowerApi.upgradeCapacity(server, tardisId);
    }

    /**
     * Debits the tier cost through AUX first, then upgrades; if the tier does not rise, the drawn
     * amounts are added back to their pools.
     */
    public ApiResult<Boolean> purchaseCapacityUpgrade(MinecraftServer server, UUID tardisId) {
        return TardisPowerApi.purchaseCapacityUpgrade(server, tardisId);
    }

    public ApiResult<Void> setCapacityTiers(MinecraftServer server, UUID tardisId, int tiers) {
        return TardisPowerApi.setCapacityTiers(server, tardisId, tiers);
    }

    /**
     * A stack whose item is not an ArtronCapacitorItem gives invalid("not_a_capacitor"); on
     * success one item is removed from the passed stack.
     */
    public ApiResult<Boolean> installCapacitor(MinecraftServer server, UUID tardisId, ItemStack cell) {
        return TardisPowerApi.installCapacitor(server, tardisId, cell);
    }

    /**
     * Gives ok carrying ItemStack.EMPTY when there is nothing to eject.
     */
    public ApiResult<ItemStack> ejectCapacitor(MinecraftServer server, UUID tardisId) {
        return TardisPowerApi.ejectCapacitor(server, tardisId);
    }

    public double estimateFlightCost(MinecraftServer server, UUID tardisId) {
        return TardisPowerApi.estimateFlightCost(server, tardisId);
    }

    public double estimateFlightCost(MinecraftServer server, UUID tardisId, ResourceKey<Level> toDim, BlockPos toPos) {
        return TardisPowerApi.estimateFlightCost(server, tardisId, toDim, toPos);
    }
}
