/*
 * Static facade over a TARDIS's Artron state: every public method other than the Internal ones
 * first looks up TardisData through ApiInternals.data and treats null as an unknown TARDIS, giving
 * 0, false, OFFLINE or a notFound result. Reads go straight to ArtronSystem, PowerBus,
 * PowerStateMachine or ArtronEnergyManager, while successful writes call
 * ApiInternals.markDirty(server). Capacity tier changes post a cancellable
 * TardisArtronCapacityEvent.Pre before altering data and a Post after. The Internal methods take
 * TardisData directly and skip both lookup and dirty-marking.
 */
package com.garnelia.gallifreyslegacy.api.power;

import com.garnelia.gallifreyslegacy.access.ArtronCharge;
import com.garnelia.gallifreyslegacy.api.ApiResult;
import com.garnelia.gallifreyslegacy.api.TardisHandle;
import com.garnelia.gallifreyslegacy.api.event.TardisArtronCapacityEvent;
import com.garnelia.gallifreyslegacy.data.TardisData;
import com.garnelia.gallifreyslegacy.internal.ApiInternals;
import com.garnelia.gallifreyslegacy.item.ArtronCapacitorItem;
import com.garnelia.gallifreyslegacy.power.ArtronCapacityTiers;
import com.garnelia.gallifreyslegacy.power.ArtronEnergyManager;
import com.garnelia.gallifreyslegacy.power.ArtronSystem;
import com.garnelia.gallifreyslegacy.power.PowerBus;
import com.garnelia.gallifreyslegacy.power.PowerStateMachine;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;

import org.jetbrains.annotations.ApiStatus;

/**
 * Artron power subsystem.
 */
@Deprecated(forRemoval = true)
public final class TardisPowerApi {
    private TardisPowerApi() {
    }

    public static double getPool(MinecraftServer server, UUID tardisId, ArtronPool pool) {
        TardisData d = ApiInternals.data(server, tardisId);
        if (d == null) return 0.0;
        // The switch expression must cover every ArtronPool constant, so a new pool needs a case
        // here and in getPoolMax or compilation fails; a null pool throws NullPointerException.
        return switch (pool) {
            case MAIN -> d.artron().main();
            case BUFFER -> d.artron().buffer();
            case EMERGENCY -> d.artron().emergency();
        };
    }

    public static double getPoolMax(MinecraftServer server, UUID tardisId, ArtronPool pool) {
        TardisData d = ApiInternals.data(server, tardisId);
        if (d == null) return 0.0;
        return switch (pool) {
            case MAIN -> d.artron().mainMax();
            case BUFFER -> d.artron().bufferMax();
            case EMERGENCY -> d.artron().emergencyMax();
        };
    }

    /** Flyable Artron budget ({@code PowerBus.availableFlyable}). */
    public static double availableFlyable(MinecraftServer server, UUID tardisId) {
        TardisData d = ApiInternals.data(server, tardisId);
        return d == null ? 0.0 : PowerBus.availableFlyable(d);
    }

    public static double emergencyRemaining(MinecraftServer server, UUID tardisId) {
        TardisData d = ApiInternals.data(server, tardisId);
        return d == null ? 0.0 : PowerBus.emergencyRemaining(d);
    }

    public static PowerState getState(MinecraftServer server, UUID tardisId) {
        TardisData d = ApiInternals.data(server, tardisId);
        return d == null ? PowerState.OFFLINE : PowerStateMachine.compute(d);
    }

    public static boolean isLimp(MinecraftServer server, UUID tardisId) {
        TardisData d = ApiInternals.data(server, tardisId);
        return d != null && d.artron().limp();
    }

    public static boolean isBrownout(MinecraftServer server, UUID tardisId) {
        TardisData d = ApiInternals.data(server, tardisId);
        return d != null && d.artron().brownout();
    }

    public static int brownoutGraceTicks(MinecraftServer server, UUID tardisId) {
        TardisData d = ApiInternals.data(server, tardisId);
        return d == null ? 0 : d.artron().brownoutGraceTicks();
    }

    public static boolean canAffordFlyable(MinecraftServer server, UUID tardisId, double amount) {
        TardisData d = ApiInternals.data(server, tardisId);
        return d != null && PowerBus.canAffordFlyable(d, amount);
    }

    public static boolean canTakeOff(MinecraftServer server, UUID tardisId) {
        TardisData d = ApiInternals.data(server, tardisId);
        return d != null && PowerStateMachine.canTakeOff(d);
    }

    public static int capacitorCount(MinecraftServer server, UUID tardisId) {
        TardisData d = ApiInternals.data(server, tardisId);
        // Uses the size of capacitorSlots, so 0 covers both a TARDIS with no capacitors and an
        // unknown TARDIS.
        return d == null ? 0 : d.artron().capacitorSlots().size();
    }

    public static boolean canInstallCapacitor(MinecraftServer server, UUID tardisId) {
        TardisData d = ApiInternals.data(server, tardisId);
        return d != null && d.artron().canInstallCapacitor();
    }

    public static ApiResult<Void> setPool(MinecraftServer server, UUID tardisId, ArtronPool pool, double amount) {
        // Checked before the lookup so a null server fails at once with NullPointerException
        // instead of reaching ApiInternals.data.
        Objects.requireNonNull(server, "server");
        TardisData d = ApiInternals.data(server, tardisId);
        if (d == null) return ApiResult.notFound();
        var r = PowerBus.setPool(server, d, pool, amount);
        // Only a successful PowerBus result marks data dirty; a failed one is returned to the
        // caller unchanged.
        if (r.isOk()) ApiInternals.markDirty(server);
        return r;
    }

    public static ApiResult<Void> addPool(MinecraftServer server, UUID tardisId, ArtronPool pool, double amount) {
        Objects.requireNonNull(server, "server");
        TardisData d = ApiInternals.data(server, tardisId);
        if (d == null) return ApiResult.notFound();
        var r = PowerBus.addToPool(server, d, pool, amount);
        if (r.isOk()) ApiInternals.markDirty(server);
        return r;
    }

    public static ApiResult<Void> fillAll(MinecraftServer server, UUID tardisId) {
        TardisData d = ApiInternals.data(server, tardisId);
        if (d == null) return ApiResult.notFound();
        // Maxima are read once from this ArtronSystem before any setPool, and each setPool repeats
        // the lookup and dirty-marking for its own pool.
        ArtronSystem a = d.artron();
        var r = setPool(server, tardisId, ArtronPool.MAIN, a.mainMax());
        // Stops at the first non-ok result, so a BUFFER failure leaves MAIN already full and
        // EMERGENCY untouched.
        if (!r.isOk()) return r;
        r = setPool(server, tardisId, ArtronPool.BUFFER, a.bufferMax());
        if (!r.isOk()) return r;
        return setPool(server, tardisId, ArtronPool.EMERGENCY, a.emergencyMax());
    }

    /**
     * Policy-aware debit. Returns whether the draw succeeded.
     */
    public static ApiResult<Boolean> tryDraw(MinecraftServer server, UUID tardisId, ArtronSubsystem subsystem, double amount) {
        Objects.requireNonNull(server, "server");
        TardisData d = ApiInternals.data(server, tardisId);
        if (d == null) return ApiResult.notFound();
        // Dirty-marking follows only a successful draw; a refused draw still returns ok carrying
        // false, so callers must check the Boolean, not just isOk.
        boolean ok = PowerBus.tryDraw(server, d, subsystem, amount);
        if (ok) ApiInternals.markDirty(server);
        return ApiResult.ok(ok);
    }

    /**
     * Upgrade storage tier; returns {@code true} if capacity increased.
     * Fires {@link com.garnelia.gallifreyslegacy.api.event.TardisArtronCapacityEvent} pre/post.
     */
    public static ApiResult<Boolean> upgradeCapacity(MinecraftServer server, UUID tardisId) {
        TardisData d = ApiInternals.data(server, tardisId);
        if (d == null) return ApiResult.notFound();
        // Upgradability is checked before any event, so listeners see Pre only for a tier that can
        // rise; from level 2 the Pre names 2 to 3.
        if (!ArtronCapacityTiers.canUpgrade(d)) return ApiResult.ok(false);

        int from = d.artron().capacityLevel();
        int to = from + 1;
        // The same handle is passed to both Pre and Post.
        TardisHandle handle = ApiInternals.wrap(d);
        var pre = new TardisArtronCapacityEvent.Pre(server, handle, from, to);
        NeoForge.EVENT_BUS.post(pre);
        // Cancellation leaves data untouched and skips markDirty and Post.
        if (pre.isCanceled()) return ApiResult.cancelled();

        // The upgrade itself may still refuse after Pre has fired; then false is returned with no
        // Post and no dirty-marking.
        if (!d.upgradeArtronCapacityTiers()) return ApiResult.ok(false);
        ApiInternals.markDirty(server);
        // Post reports the level read back after the upgrade rather than the planned to.
        NeoForge.EVENT_BUS.post(new TardisArtronCapacityEvent.Post(server, handle, from, d.artron().capacityLevel()));
        return ApiResult.ok(true);
    }

    /**
     * Buy a capacity tier by drawing its cost through {@link ArtronSubsystem#AUX}.
     */
    public static ApiResult<Boolean> purchaseCapacityUpgrade(MinecraftServer server, UUID tardisId) {
        TardisData d = ApiInternals.data(server, tardisId);
        if (d == null) return ApiResult.notFound();
        if (!ArtronCapacityTiers.canUpgrade(d)) return ApiResult.ok(false);
        double cost = ArtronCapacityTiers.upgradeCost(d);
        ArtronSystem a = d.artron();
        int from = a.capacityLevel();
        // Pool levels are snapshotted before the draw so each pool's debit can be found as before
        // minus after; e.g. main 100 falling to 40 leaves main = 60.
        double main = a.main(), buffer = a.buffer(), emergency = a.emergency();
        // A refused draw returns ok(false) and no upgrade is attempted.
        if (!PowerBus.tryDraw(server, d, ArtronSubsystem.AUX, cost)) return ApiResult.ok(false);
        main -= a.main();
        buffer -= a.buffer();
        emergency -= a.emergency();
        // Marked dirty right after the debit, before the upgrade outcome is known.
        ApiInternals.markDirty(server);
        // Repeats the lookup and may post Pre and Post; a cancelled Pre yields cancelled, which is
        // still returned after the refund below.
        var r = upgradeCapacity(server, tardisId);
        // If the tier did not rise, the drawn amounts are returned to their pools.
        if (d.artron().capacityLevel() <= from) {
            // The refund's addToPool results are not checked and no further markDirty call
            // follows.
            PowerBus.addToPool(server, d, ArtronPool.MAIN, main);
            PowerBus.addToPool(server, d, ArtronPool.BUFFER, buffer);
            PowerBus.addToPool(server, d, ArtronPool.EMERGENCY, emergency);
        }
        return r;
    }

    public static ApiResult<Void> setCapacityTiers(MinecraftServer server, UUID tardisId, int tiers) {
        TardisData d = ApiInternals.data(server, tardisId);
        if (d == null) return ApiResult.notFound();
        int from = d.artron().capacityLevel();
        // The requested tiers pass through ArtronCapacityTiers.clamp first, and an unchanged level
        // returns ok without events or dirty-marking.
        int to = ArtronCapacityTiers.clamp(tiers);
        if (from == to) return ApiResult.ok();

        TardisHandle handle = ApiInternals.wrap(d);
        var pre = new TardisArtronCapacityEvent.Pre(server, handle, from, to);
        NeoForge.EVENT_BUS.post(pre);
        if (pre.isCanceled()) return ApiResult.cancelled();

        // Unlike upgradeCapacity, the setter's outcome is not checked, so Post reports the clamped
        // target as the new level.
        d.setArtronCapacityTiers(to);
        ApiInternals.markDirty(server);
        NeoForge.EVENT_BUS.post(new TardisArtronCapacityEvent.Post(server, handle, from, to));
        return ApiResult.ok();
    }

    public static ApiResult<Boolean> installCapacitor(MinecraftServer server, UUID tardisId, ItemStack cell) {
        TardisData d = ApiInternals.data(server, tardisId);
        if (d == null) return ApiResult.notFound();
        // The item type is checked before the charge is read, so only capacitor stacks reach
        // chargeOf.
        if (!(cell.getItem() instanceof ArtronCapacitorItem)) return ApiResult.invalid("not_a_capacitor");

        ArtronCharge c = ArtronCapacitorItem.chargeOf(cell);
        // A refused install returns ok(false) and leaves the stack as it was; on success exactly
        // one item is taken from the caller's stack, whatever its count.
        if (!d.artron().installCapacitor(c.capacity(), c.stored())) return ApiResult.ok(false);
        cell.shrink(1);
        ApiInternals.markDirty(server);
        return ApiResult.ok(true);
    }

    public static ApiResult<ItemStack> ejectCapacitor(MinecraftServer server, UUID tardisId) {
        TardisData d = ApiInternals.data(server, tardisId);
        if (d == null) return ApiResult.notFound();
        // A null array means nothing to eject and gives ok(EMPTY) without marking dirty; otherwise
        // its first two entries rebuild the capacitor item.
        double[] caps = d.artron().ejectLastCapacitor();
        if (caps == null) return ApiResult.ok(ItemStack.EMPTY);
        ItemStack stack = ArtronCapacitorItem.create(caps[0], caps[1]);
        ApiInternals.markDirty(server);
        return ApiResult.ok(stack);
    }

    /** @return modified Artron budget for flight, or 0 if unknown TARDIS. */
    public static double estimateFlightCost(MinecraftServer server, UUID tardisId) {
        TardisData d = ApiInternals.data(server, tardisId);
        return d == null ? 0.0 : ArtronEnergyManager.modifiedFlightBudget(server, d);
    }

    public static double estimateFlightCost(MinecraftServer server, UUID tardisId,
                                            ResourceKey<Level> toDim, BlockPos toPos) {
        TardisData d = ApiInternals.data(server, tardisId);
        // This overload hands toDim and toPos on to ArtronEnergyManager; like the other, it
        // returns 0.0 for an unknown TARDIS.
        return d == null ? 0.0 : ArtronEnergyManager.modifiedFlightBudget(server, d, toDim, toPos);
    }

    // --- Internals ---

    /**
     * Flight debit through {@link ArtronSubsystem#FLIGHT}; returns the amount drawn.
     */
    @ApiStatus.Internal
    public static double consumeUpToInternal(MinecraftServer server, TardisData data, double amount) {
        // Returns whatever PowerBus.draw reports as drawn; no dirty-marking happens here, so that
        // is left to the caller.
        return PowerBus.draw(server, data, ArtronSubsystem.FLIGHT, amount);
    }

    @ApiStatus.Internal
    public static void addPassiveInternal(MinecraftServer server, TardisData data, double amount) {
        // No lookup or dirty-marking; the caller supplies already resolved data.
        PowerBus.addPassive(server, data, amount);
    }

    @ApiStatus.Internal
    public static void applyDeltaInternal(MinecraftServer server, TardisData data, double delta) {
        // Zero or positive deltas credit MAIN, negative ones draw their magnitude through
        // CHRONOLOGY, e.g. 5 adds 5 to MAIN while -5 draws 5; the draw's return value is dropped.
        if (delta >= 0) {
            PowerBus.addToPool(server, data, ArtronPool.MAIN, delta);
        } else {
            PowerBus.draw(server, data, ArtronSubsystem.CHRONOLOGY, -delta);
        }
    }

}
