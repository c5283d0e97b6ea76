package com.garnelia.gallifreyslegacy.portal;

import com.garnelia.gallifreyslegacy.network.PortalViewParticlePayload;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

import qouteall.imm_ptl.core.portal.Portal;

/**
 * Relays particles to players in other dimensions who are looking at the particle's level through one
 * of our portal views. Each particle is re-sent as a {@link PortalViewParticlePayload}.
 */
public final class PortalParticleRelay {

    /** Radius around a player in which portal views are searched. */
    private static final double VIEWER_REACH = 32.0;

    /** Squared max distance between the particle and a view portal's destination point to relay. */
    private static final double SCENE_REACH_SQR = 48.0 * 48.0;

    private PortalParticleRelay() {}

    /**
     * Send a particle emit to every player in another dimension who has a nearby portal view onto
     * {@code level} whose destination point is within reach of the particle. The payload is built
     * lazily so relays without viewers cost nothing.
     */
    public static void relay(ServerLevel level, ParticleOptions particle, double x, double y, double z,
            int count, double xDist, double yDist, double zDist, double speed) {
        if (level.getServer() == null || particle == null) return;
        Vec3 at = new Vec3(x, y, z);
        // The payload is created once, on the first viewer, and the same instance is sent to every
        // viewer.
        PortalViewParticlePayload payload = null;
        for (ServerPlayer viewer : level.getServer().getPlayerList().getPlayers()) {
            // Players in the particle's own dimension are skipped.
            if (viewer.level().dimension().equals(level.dimension())) continue; // same-level players get the normal broadcast
            if (!views(viewer, level, at)) continue;
            if (payload == null) {
                // The spread and speed values are narrowed to float for the payload.
                payload = new PortalViewParticlePayload(level.dimension(), particle, x, y, z,
                        (float) xDist, (float) yDist, (float) zDist, (float) speed, count);
            }
            PacketDistributor.sendToPlayer(viewer, payload);
        }
    }

    /** True if a portal view near {@code viewer} leads into {@code source} with its destination point
     *  within reach of {@code at}. */
    private static boolean views(ServerPlayer viewer, ServerLevel source, Vec3 at) {
        AABB box = viewer.getBoundingBox().inflate(VIEWER_REACH);
        // Only portals within 32 blocks of the viewer, in the viewer's own level, are considered.
        for (Portal view : viewer.serverLevel().getEntitiesOfClass(Portal.class, box)) {
            if (!isView(view.portalTag)) continue;
            Level dest = view.getDestWorld();
            if (dest == null || !dest.dimension().equals(source.dimension())) continue;
            Vec3 dp = view.getDestPos();
            // A view counts when its destination point is within 48 blocks (2304 squared) of the
            // particle.
            if (dp != null && dp.distanceToSqr(at) <= SCENE_REACH_SQR) return true;
        }
        return false;
    }

    /** Our portal views carry a tag starting with the mod namespace and ":". */
    private static boolean isView(@Nullable String tag) {
        return tag != null && tag.startsWith("gallifreys_legacy:");
    }
}
