// Stand-in for Immersive Portals' ClientWorldLoader: the client levels by dimension (the one the host has loaded; no secondary ones are made here).
package qouteall.imm_ptl.core;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;

public class ClientWorldLoader {
    private static final Map<ResourceKey<Level>, ClientLevel> CLIENT_WORLD_MAP = new HashMap<>();
    public static Map<ResourceKey<Level>, ResourceKey<DimensionType>> dimIdToDimTypeId = Map.of();
    private static boolean isCreatingClientWorld;

    public static ClientLevel getOptionalWorld(ResourceKey<Level> dimension) {
        ClientLevel current = Minecraft.getInstance().level;
        return current != null && current.dimension().equals(dimension) ? current : CLIENT_WORLD_MAP.get(dimension);
    }

    public static ClientLevel getWorld(ResourceKey<Level> dimension) {
        return getOptionalWorld(dimension);
    }

    public static LevelRenderer getWorldRenderer(ResourceKey<Level> dimension) {
        return null;
    }

    public static boolean getIsCreatingClientWorld() {
        return isCreatingClientWorld;
    }

    private static void disposeDimensionDynamically(ResourceKey<Level> dimension) {
        CLIENT_WORLD_MAP.remove(dimension);
    }
}
