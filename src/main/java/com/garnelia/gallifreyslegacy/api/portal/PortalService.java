/*
 * Singleton facade, marked for removal, whose instance methods forward unchanged to the same-named
 * static methods of TardisPortalApi. Callers holding the instance therefore get identical null
 * checks, results, events and world changes as direct static callers.
 */
package com.garnelia.gallifreyslegacy.api.portal;

import com.garnelia.gallifreyslegacy.api.ApiResult;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;

@Deprecated(forRemoval = true)
public final class PortalService {

    /**
     * Sole instance, created eagerly; the private constructor keeps others from being made.
     */
    public static final PortalService INSTANCE = new PortalService();

    private PortalService() {}

    public boolean areAnyDoorsOpen(MinecraftServer server, UUID tardisId) {
        return TardisPortalApi.areAnyDoorsOpen(server, tardisId);
    }

    public boolean portalsLinked(MinecraftServer server, UUID tardisId) {
        return TardisPortalApi.portalsLinked(server, tardisId);
    }

    public void refreshPortals(MinecraftServer server, UUID tardisId) {
        TardisPortalApi.refreshPortals(server, tardisId);
    }

    public ApiResult<Void> closeAllDoors(MinecraftServer server, UUID tardisId) {
        return TardisPortalApi.closeAllDoors(server, tardisId);
    }

    public ApiResult<Void> setDoorOpen(MinecraftServer server, UUID tardisId, DoorLeaf leaf, boolean open) {
        return TardisPortalApi.setDoorOpen(server, tardisId, leaf, open);
    }
}
