// Stand-in for Immersive Portals' ClientWorldLoader: the client levels by dimension (the one the host has loaded, and
// one made the first time another dimension is asked for, kept until it is disposed).
package qouteall.imm_ptl.core;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public class ClientWorldLoader {
    private static final Map<ResourceKey<Level>, ClientLevel> CLIENT_WORLD_MAP = new HashMap<>();
    public static Map<ResourceKey<Level>, ResourceKey<DimensionType>> dimIdToDimTypeId = Map.of();
    private static boolean isCreatingClientWorld;

    public static ClientLevel getOptionalWorld(ResourceKey<Level> dimension) {
        ClientLevel current = Minecraft.getInstance().level;
        return current != null && current.dimension().equals(dimension) ? current : CLIENT_WORLD_MAP.get(dimension);
    }

    /** The dimension's client world, made the first time it is asked for. */
    public static ClientLevel getWorld(ResourceKey<Level> dimension) {
        ClientLevel world = getOptionalWorld(dimension);
        if (world == null) {
            isCreatingClientWorld = true;
            world = new ClientLevel(dimension, dimensionType(dimension));
            CLIENT_WORLD_MAP.put(dimension, world);
            isCreatingClientWorld = false;
        }
        return world;
    }

    /** The type named for the dimension in the registries the server sends, else the default (overworld) type. */
    private static DimensionType dimensionType(ResourceKey<Level> dimension) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        ResourceKey<DimensionType> type = dimIdToDimTypeId.get(dimension);
        DimensionType found = server == null || type == null ? null
                : server.registryAccess().registryOrThrow(Registries.DIMENSION_TYPE).get(type);
        return found != null ? found : DimensionType.DEFAULT;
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
