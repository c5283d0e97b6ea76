package com.garnelia.gallifreyslegacy.chameleon;

import com.garnelia.gallifreyslegacy.api.ApiResult;
import com.garnelia.gallifreyslegacy.api.TardisApi;
import com.garnelia.gallifreyslegacy.api.power.ArtronSubsystem;
import com.garnelia.gallifreyslegacy.config.TardisConfig;
import com.garnelia.gallifreyslegacy.console.ConsoleMonitor;
import com.garnelia.gallifreyslegacy.content.TardisExteriorRegistry;
import com.garnelia.gallifreyslegacy.data.TardisData;
import com.garnelia.gallifreyslegacy.data.TardisSavedData;
import com.garnelia.gallifreyslegacy.internal.ApiInternals;
import com.garnelia.gallifreyslegacy.power.PowerBus;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * Chameleon circuit: the TARDIS visually takes on a different exterior while the true shell
 * is remembered so it can be restored later.
 */
public final class ChameleonCircuit {

    private ChameleonCircuit() {}

    /**
     * Engage disguise:
     *
     * <ul>
     *   <li>Charges the configured engage cost when it is first enabled.</li>
     *   <li>Swaps the exterior via {@link TardisApi#setExterior} and stores the true shell on
     *       {@link TardisData#chameleonTrueExterior()}.</li>
     *   <li>If already engaged, only swaps the visible exterior to {@code disguise}.</li>
     * </ul>
     */
    public static ApiResult<Boolean> engage(MinecraftServer server, UUID tardisId, ResourceLocation disguise) {
        Objects.requireNonNull(server, "server");
        Objects.requireNonNull(disguise, "disguise");

        TardisData data = ApiInternals.data(server, tardisId);
        if (data == null) {
            return ApiResult.notFound();
        }
        // The disguise is checked before the flight check and before any power is drawn.
        if (TardisExteriorRegistry.get(disguise).isEmpty()) {
            return ApiResult.invalid("unknown_exterior");
        }
        if (data.isFlying()) {
            return ApiResult.failed("in_flight");
        }
        // Changing the disguise while already engaged costs nothing and keeps the recorded true
        // shell.
        if (data.chameleonEngaged()) {
            if (data.exteriorType().equals(disguise)) {
                return ApiResult.ok(true);
            }
            if (!TardisApi.setExterior(server, tardisId, disguise)) {
                return ApiResult.failed("exterior_swap");
            }
            return ApiResult.ok(true);
        }

        ResourceLocation trueShell = data.exteriorType();
        if (trueShell.equals(disguise)) {
            return ApiResult.ok(false);
        }

        double engageCost = TardisConfig.ARTRON_CHAMELEON_ENGAGE_COST.get();
        // A cost of zero or less skips the draw. A failed draw returns before anything is recorded
        // or swapped.
        if (engageCost > 0 && !PowerBus.tryDraw(server, data, ArtronSubsystem.CHAMELEON, engageCost)) {
            return ApiResult.failed("insufficient_artron");
        }
        // The true shell is recorded before the swap and cleared if the swap fails, so a failed
        // engage leaves no true shell recorded.
        data.setChameleonTrueExterior(trueShell);
        if (!TardisApi.setExterior(server, tardisId, disguise)) {
            data.setChameleonTrueExterior(null);
            return ApiResult.failed("exterior_swap");
        }
        TardisSavedData.get(server.overworld()).setDirty();
        return ApiResult.ok(true);
    }

    /** Restores the recorded true exterior shell when chameleon was active. */
    public static ApiResult<Boolean> disengage(MinecraftServer server, UUID tardisId) {
        TardisData data = ApiInternals.data(server, tardisId);
        if (data == null) {
            return ApiResult.notFound();
        }
        // Returns ok(false) when no disguise is recorded or the TARDIS is flying.
        return ApiResult.ok(restoreTrueShell(server, data));
    }

    /**
     * If a chameleon disguise is active, swaps back to the recorded true exterior (or the
     * default exterior if the recorded one is no longer registered). Returns {@code false}
     * if no disguise is active or the TARDIS is in flight; on {@code true} the recorded
     * true shell is cleared.
     */
    public static boolean restoreTrueShell(MinecraftServer server, TardisData data) {
        ResourceLocation trueShell = data.chameleonTrueExterior();
        if (trueShell == null) {
            return false;
        }
        // Cleared and then restored when flying, so in flight the marker ends unchanged and
        // nothing is swapped.
        data.setChameleonTrueExterior(null);
        if (data.isFlying()) {
            data.setChameleonTrueExterior(trueShell);
            return false;
        }
        ResourceLocation failSafe = trueShell;
        // A true shell that is no longer registered falls back to the default exterior.
        if (TardisExteriorRegistry.get(failSafe).isEmpty()) {
            failSafe = TardisData.defaultExteriorType();
        }
        TardisApi.setExterior(server, data.id(), failSafe);
        // Clear the true-shell marker regardless of the swap's outcome.
        data.setChameleonTrueExterior(null);
        TardisSavedData.get(server.overworld()).setDirty();
        ConsoleMonitor.syncViewers(server, data.id());
        return true;
    }

    @Nullable
    public static ResourceLocation trueExterior(TardisData data) {
        return data.chameleonTrueExterior();
    }
}
