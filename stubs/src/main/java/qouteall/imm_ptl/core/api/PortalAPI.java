// Stand-in for Immersive Portals' PortalAPI: portal shape/transformation setters and chunk-loader registration.
package qouteall.imm_ptl.core.api;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import qouteall.imm_ptl.core.chunk_loading.ChunkLoader;
import qouteall.imm_ptl.core.chunk_loading.ImmPtlChunkTracking;
import qouteall.imm_ptl.core.portal.Portal;
import qouteall.imm_ptl.core.portal.PortalManipulation;
import qouteall.q_misc_util.my_util.DQuaternion;
import qouteall.q_misc_util.my_util.IntBox;

public class PortalAPI {
    /** Sets the portal to the face of {@code area} that {@code facing} points out of. */
    public static void setPortalOrthodoxShape(Portal portal, Direction facing, AABB area) {
        PortalManipulation.setPortalOrthodoxShape(portal, facing, area);
    }

    public static void setPortalTransformation(Portal portal, ResourceKey<Level> destDim, Vec3 destPos,
                                               DQuaternion rotation, double scale) {
        portal.setDestinationDimension(destDim);
        portal.setDestination(destPos);
        portal.setRotationTransformation(rotation);
        portal.setScaleTransformation(scale);
    }

    public static void addChunkLoaderForPlayer(ServerPlayer player, ChunkLoader loader) {
        ImmPtlChunkTracking.addPerPlayerAdditionalChunkLoader(player, loader);
    }

    public static void removeChunkLoaderForPlayer(ServerPlayer player, ChunkLoader loader) {
        ImmPtlChunkTracking.removePerPlayerAdditionalChunkLoader(player, loader);
    }

    public static void addGlobalChunkLoader(MinecraftServer server, ChunkLoader loader) {
        ImmPtlChunkTracking.addGlobalAdditionalChunkLoader(server, loader);
    }

    public static void removeGlobalChunkLoader(MinecraftServer server, ChunkLoader loader) {
        ImmPtlChunkTracking.removeGlobalAdditionalChunkLoader(server, loader);
    }

    /** Client block sync; there is no network here. */
    public static void syncBlockUpdateToClientImmediately(ServerLevel level, IntBox box) {
    }
}
