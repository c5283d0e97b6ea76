package com.garnelia.gallifreyslegacy.impulse;

import com.garnelia.gallifreyslegacy.data.TardisData;
import com.garnelia.gallifreyslegacy.data.TardisSavedData;
import com.garnelia.gallifreyslegacy.network.TardisImpactShakePayload;

import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Server side: derives a shake strength from how violently a TARDIS hit something and
 * sends it to the players who should feel it. This class has no client imports.
 */
public final class TardisImpactShakeEffects {

    /** Fall speed (blocks/tick) that counts as a full-strength gravity shake. */
    private static final double MAX_GRAVITY_FALL_SPEED = 0.9;
    /** Fall distance (blocks) that counts as a full-strength gravity shake. */
    private static final double MAX_FALL_DISTANCE = 24.0;

    private TardisImpactShakeEffects() {}

    /**
     * Crash strength from a gravity landing. The speed component is weighted ~1.4x the
     * distance one.
     */
    public static float strengthFromGravityFall(double peakFallSpeed, double fallDistance) {
        // A negative speed or distance clamps to 0, and anything past the full-strength constant
        // clamps to 1.
        float speedN = (float) Mth.clamp(peakFallSpeed / MAX_GRAVITY_FALL_SPEED, 0.0, 1.0);
        float distN = (float) Mth.clamp(fallDistance / MAX_FALL_DISTANCE, 0.0, 1.0);
        // The result is never below 0.1. Distance alone tops out at 0.1 + 0.9 * 0.72 = 0.748.
        // Example: speed 0.45 gives speedN 0.5, distance 12 gives 0.5 * 0.72 = 0.36, so the max is
        // 0.5 and strength is 0.1 + 0.45 = 0.55.
        return Mth.clamp(0.1f + 0.9f * Math.max(speedN, distN * 0.72f), 0.0f, 1.0f);
    }

    /** Sends a gravity-landing shake; too weak a landing sends nothing. */
    public static void onGravityLanding(MinecraftServer server, @Nullable UUID tardisId, Vec3 shellPos,
                                        ResourceKey<Level> exteriorDim, double peakFallSpeed, double fallDistance) {
        if (tardisId == null) return;
        float strength = strengthFromGravityFall(peakFallSpeed, fallDistance);
        if (strength < 0.06f) return;
        // Kind 0 marks a gravity landing and kind 1 a flight crash, so both kinds share one
        // payload type.
        broadcast(server, tardisId, strength, TardisImpactShakePayload.KIND_GRAVITY_LAND, shellPos, exteriorDim);
    }

    /** Sends a flight-crash shake with the given strength, clamped to [0, 1]. */
    public static void onFlightCrash(MinecraftServer server, @Nullable UUID tardisId, Vec3 shellPos,
                                     ResourceKey<Level> exteriorDim, float strength) {
        // The threshold is tested before clamping, so any strength above 1 is still sent, at 1.
        if (tardisId == null || strength < 0.06f) return;
        broadcast(server, tardisId, Mth.clamp(strength, 0.0f, 1.0f), TardisImpactShakePayload.KIND_IMPACT_WALL, shellPos, exteriorDim);
    }

    private static void broadcast(MinecraftServer server, UUID tardisId, float strength, byte kind,
                                  Vec3 shellPos, ResourceKey<Level> exteriorDim) {
        // An id with no saved TARDIS sends nothing to anyone.
        TardisData data = TardisSavedData.get(server.overworld()).get(tardisId).orElse(null);
        if (data == null) return;
        // Everyone in the interior dimension, then players near the shell who aren't already aboard.
        TardisImpactShakePayload payload = new TardisImpactShakePayload(tardisId, strength, kind);
        // A dimension that isn't loaded returns null, and its players are skipped.
        ServerLevel interior = server.getLevel(data.interiorDimension());
        if (interior != null) {
            for (ServerPlayer p : interior.players()) {
                PacketDistributor.sendToPlayer(p, payload);
            }
        }
        ServerLevel exterior = server.getLevel(exteriorDim);
        if (exterior != null) {
            // This is a 40-block cube centred on the shell, reaching 20 blocks each way.
            var reach = AABB.ofSize(shellPos, 40.0, 40.0, 40.0);
            for (ServerPlayer p : exterior.getPlayers(pl -> reach.contains(pl.position()))) {
                // A player can only be in both sets when the exterior dimension is the interior
                // one. This skip keeps each player to a single packet.
                if (interior != null && interior.players().contains(p)) continue;
                PacketDistributor.sendToPlayer(p, payload);
            }
        }
    }
}
