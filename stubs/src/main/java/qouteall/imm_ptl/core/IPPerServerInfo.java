// Stand-in for Immersive Portals' IPPerServerInfo: per-server IP state.
package qouteall.imm_ptl.core;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;

import qouteall.imm_ptl.core.portal.custom_portal_gen.CustomPortalGenManager;

public class IPPerServerInfo {
    private static final Map<MinecraftServer, IPPerServerInfo> INFO = new WeakHashMap<>();

    /** Custom portal generation is not loaded here. */
    public CustomPortalGenManager customPortalGenManager;

    public static synchronized IPPerServerInfo of(MinecraftServer server) {
        return INFO.computeIfAbsent(server, s -> new IPPerServerInfo());
    }
}
