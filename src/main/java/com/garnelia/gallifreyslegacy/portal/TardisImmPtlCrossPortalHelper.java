package com.garnelia.gallifreyslegacy.portal;

import com.garnelia.gallifreyslegacy.data.TardisData;
import com.garnelia.gallifreyslegacy.data.TardisSavedData;
import com.garnelia.gallifreyslegacy.integration.ImmersivePortalsIntegration;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Decides whether ImmPtl cross-portal block interaction is allowed through TARDIS doorway portals.
 */
public final class TardisImmPtlCrossPortalHelper {

    private TardisImmPtlCrossPortalHelper() {
    }

    /** Client-side check: the player is in a TARDIS dimension or near a visible TARDIS doorway portal. */
    public static boolean mayCrossPortalBlockActionOnClient(Player player) {
        // Only meaningful on a client level; on the server this always returns false.
        if (!ImmersivePortalsIntegration.isLoaded() || !player.level().isClientSide()) {
            return false;
        }
        ResourceKey<Level> dim = player.level().dimension();
        if (ImmersivePortalsIntegration.isClientTardisDimension(dim)) {
            return true;
        }
        // Radius 12, narrower than the 16 used for preferring the portal over a local hit.
        return TardisPortalManager.hasVisibleTardisDoorwayPortalNearby(player.level(), player.blockPosition(), 12);
    }

    /**
     * Server-side check for cross-portal block actions:
     * <ul>
     *   <li>Standing inside a TARDIS interior: allowed only while its doorway is open, and only when no remote
     *       dimension is given, the remote dimension is the same, or it is that TARDIS's exterior dimension.</li>
     *   <li>Elsewhere: allowed when some TARDIS with an open doorway links the player's dimension and the remote
     *       dimension (exterior to interior or interior to exterior).</li>
     * </ul>
     *
     * @param remoteDimension remote dimension, or {@code null} if unknown
     * @param remotePos remote block position, or {@code null} if unknown
     */
    public static boolean shouldAllowCrossPortalBlockAction(
            ServerPlayer player,
            @Nullable ResourceKey<Level> remoteDimension,
            @Nullable BlockPos remotePos) {
        if (!ImmersivePortalsIntegration.isLoaded() || player.getServer() == null) {
            return false;
        }
        // TARDIS records live in the overworld's saved data, whatever dimension the player is in.
        TardisSavedData saved = TardisSavedData.get(player.server.overworld());
        Optional<TardisData> standingInterior = saved.byInteriorDimension(player.level().dimension());
        if (standingInterior.isPresent()) {
            TardisData data = standingInterior.get();
            // A closed doorway denies everything, even actions inside the same interior.
            if (!TardisPortalManager.isDoorwayOpenForInteraction(player.server, data)) {
                return false;
            }
            // Inside an interior, an unknown remote dimension is allowed.
            if (remoteDimension == null) {
                return true;
            }
            if (player.level().dimension().equals(remoteDimension)) {
                return true;
            }
            return data.exteriorDimension() != null && data.exteriorDimension().equals(remoteDimension);
        }

        // Outside an interior, no link can be matched without a remote dimension, so the action is
        // denied.
        if (remoteDimension == null) {
            return false;
        }
        // Any open TARDIS linking the two dimensions grants; the order of records does not change
        // the result.
        for (TardisData data : saved.all().values()) {
            if (!TardisPortalManager.isDoorwayOpenForInteraction(player.server, data)) {
                continue;
            }
            // The exterior dimension may be null and is checked. The interior dimension is used
            // without a null check.
            if (data.exteriorDimension() != null
                    && data.exteriorDimension().equals(player.level().dimension())
                    && data.interiorDimension().equals(remoteDimension)) {
                return true;
            }
            if (data.interiorDimension().equals(player.level().dimension())
                    && data.exteriorDimension() != null
                    && data.exteriorDimension().equals(remoteDimension)) {
                return true;
            }
        }
        return false;
    }
}
