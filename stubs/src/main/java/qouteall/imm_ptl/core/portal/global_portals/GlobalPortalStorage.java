// Stand-in for Immersive Portals' GlobalPortalStorage: global portals per level (the mod creates none).
package qouteall.imm_ptl.core.portal.global_portals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import qouteall.imm_ptl.core.portal.Portal;

public class GlobalPortalStorage {
    private static final Map<Level, GlobalPortalStorage> BY_LEVEL = new WeakHashMap<>();

    public final List<Portal> data = new ArrayList<>();

    /**
     * Kept in memory per level here, while Immersive Portals stores it as saved level data.
     */
    public static synchronized GlobalPortalStorage get(ServerLevel level) {
        return BY_LEVEL.computeIfAbsent(level, l -> new GlobalPortalStorage());
    }

    public static synchronized List<Portal> getGlobalPortals(Level level) {
        GlobalPortalStorage storage = BY_LEVEL.get(level);
        return storage == null ? List.of() : storage.data;
    }

    public void clearAbnormalPortals(MinecraftServer server) {
        data.removeIf(portal -> !portal.isPortalValid());
    }
}
