package com.garnelia.gallifreyslegacy.api.doorway;

import com.garnelia.gallifreyslegacy.api.ApiResult;
import com.garnelia.gallifreyslegacy.data.TardisData;
import com.garnelia.gallifreyslegacy.internal.ApiInternals;
import com.garnelia.gallifreyslegacy.portal.TardisVestibuleDoorway;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Nullable;

/**
 * Facade over the TARDIS tucked-away doorway system.
 */
@Deprecated(forRemoval = true)
public final class TardisDoorwayApi {

    private TardisDoorwayApi() {}

    /** A porch is supported for any exterior; {@code false} only for the null sentinel. */
    public static boolean supportsTucked(ResourceLocation exteriorType) {
        // Only null is rejected; the value of the exterior type is never inspected.
        return exteriorType != null;
    }

    public static DoorwayMode getMode(MinecraftServer server, UUID tardisId) {
        // A null server is tolerated here, unlike in setMode and ensureVestibule, and reads as
        // MAIN.
        TardisData data = server == null ? null : ApiInternals.data(server, tardisId);
        return data != null && data.tuckedDoorway() ? DoorwayMode.TUCKED : DoorwayMode.MAIN;
    }

    /** World position of the porch's outer door, or {@code null} for main mode / unset. */
    @Nullable
    public static BlockPos vestibulePos(MinecraftServer server, UUID tardisId) {
        // A null server or an unknown TARDIS yields null, the same answer as when no porch is set.
        TardisData data = server == null ? null : ApiInternals.data(server, tardisId);
        return data == null ? null : data.tuckedExteriorPos();
    }

    /**
     * Switch the presentation. Only meaningful for shapes that support a porch
     * ({@link #supportsTucked} reports whether this does anything).
     */
    public static ApiResult<Void> setMode(MinecraftServer server, UUID tardisId, DoorwayMode mode) {
        Objects.requireNonNull(server, "server");
        Objects.requireNonNull(tardisId, "tardisId");
        Objects.requireNonNull(mode, "mode");
        return TardisVestibuleDoorway.setMode(server, tardisId, mode);
    }

    /** Ensure (create or repair) a ready porch; requires tucked mode. */
    public static ApiResult<Void> ensureVestibule(MinecraftServer server, UUID tardisId) {
        Objects.requireNonNull(server, "server");
        Objects.requireNonNull(tardisId, "tardisId");
        TardisData data = ApiInternals.data(server, tardisId);
        if (data == null) return ApiResult.notFound();
        // Main mode has no porch to build, so ensure is never called for it.
        if (!data.tuckedDoorway()) return ApiResult.invalid("main");
        TardisVestibuleDoorway.ensure(server, data, null);
        // ensure reports nothing itself, so a porch position that is still unset afterwards is
        // taken as failure.
        return data.tuckedExteriorPos() == null
                ? ApiResult.invalid("no_porch") : ApiResult.ok();
    }

    /** Whether any online player is currently inside the TARDIS interior. */
    public static boolean anyPlayerInsideInterior(MinecraftServer server, UUID tardisId) {
        Objects.requireNonNull(server, "server");
        Objects.requireNonNull(tardisId, "tardisId");
        TardisData data = ApiInternals.data(server, tardisId);
        return data != null && anyPlayerInsideInterior(server, data);
    }

    /**
     * @deprecated equivalent of {@link #anyPlayerInsideInterior(MinecraftServer, UUID)}
     * over live engine data.
     */
    @Deprecated
    @ApiStatus.Internal
    public static boolean anyPlayerInsideInterior(MinecraftServer server, TardisData data) {
        // Presence is judged by dimension alone: any online player in the interior dimension
        // counts, wherever they stand in it.
        ResourceKey<Level> interiorDim = data.interiorDimension();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (p.level().dimension().equals(interiorDim)) return true;
        }
        return false;
    }
}
