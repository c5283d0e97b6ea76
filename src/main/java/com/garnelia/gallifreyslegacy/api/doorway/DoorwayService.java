package com.garnelia.gallifreyslegacy.api.doorway;

import com.garnelia.gallifreyslegacy.api.ApiResult;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * Facade over the TARDIS tucked-away doorway system: choosing whether a
 * TARDIS exterior opens onto the surface as a porch, and ensuring that
 * porch exists in world.
 *
 * <p>The heavy lifting lives in
 * {@link com.garnelia.gallifreyslegacy.portal.TardisVestibuleDoorway}.
 *
 * @deprecated Delegates to {@link TardisDoorwayApi}; will be removed.
 */
@Deprecated(forRemoval = true)
public final class DoorwayService {

    /**
     * This is a shared, stateless instance. Every method forwards to the static method of the same
     * name in TardisDoorwayApi.
     */
    public static final DoorwayService INSTANCE = new DoorwayService();

    private DoorwayService() {}

    /** A porch is supported for any exterior; {@code false} only for the null sentinel. */
    public boolean supportsTucked(ResourceLocation exteriorType) {
        return TardisDoorwayApi.supportsTucked(exteriorType);
    }

    /**
     * Never returns null: an unknown TARDIS or a null server reads as MAIN.
     */
    public DoorwayMode getMode(MinecraftServer server, UUID tardisId) {
        return TardisDoorwayApi.getMode(server, tardisId);
    }

    /** World position of the porch's outer door, or {@code null} for main mode / unset. */
    @Nullable
    public BlockPos vestibulePos(MinecraftServer server, UUID tardisId) {
        return TardisDoorwayApi.vestibulePos(server, tardisId);
    }

    /**
     * Switch the presentation. Only meaningful for shapes that support a porch
     * ({@link #supportsTucked} reports whether this does anything).
     */
    @Deprecated
    public ApiResult<Void> setMode(MinecraftServer server, UUID tardisId, DoorwayMode mode) {
        // Unlike the lookups, this throws NullPointerException on a null server, id or mode.
        return TardisDoorwayApi.setMode(server, tardisId, mode);
    }

    /** Ensure (create or repair) a ready porch; requires tucked mode. */
    @Deprecated
    public ApiResult<Void> ensureVestibule(MinecraftServer server, UUID tardisId) {
        // Passes back notFound, invalid("main") or invalid("no_porch") from the delegate and adds
        // no checks of its own.
        return TardisDoorwayApi.ensureVestibule(server, tardisId);
    }

    /** Whether any online player is currently inside the TARDIS interior. */
    public boolean anyPlayerInsideInterior(MinecraftServer server, UUID tardisId) {
        // Throws on a null server or id; an unknown TARDIS gives false.
        return TardisDoorwayApi.anyPlayerInsideInterior(server, tardisId);
    }
}
