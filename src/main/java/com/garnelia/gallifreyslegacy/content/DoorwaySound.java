package com.garnelia.gallifreyslegacy.content;

import com.garnelia.gallifreyslegacy.network.LocalSoundPayload;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Positional doorway sound: reaches every player in the same level within a 16-block
 * radius of the emitting position (full volume close up, attenuated toward the edge) via
 * a local sound payload. On non-server levels, or at near-zero volume, it falls back to
 * a vanilla level sound.
 */
public final class DoorwaySound {
    private static final double RANGE = 16.0;

    private DoorwaySound() {}

    public static void play(Level level, BlockPos pos, ResourceLocation sound, float volume, float pitch) {
        // Non-server levels, and volumes of 0.001 or less, use the vanilla level sound instead of
        // the payload.
        if (!(level instanceof ServerLevel server) || volume <= 0.001F) {
            level.playSound(null, pos, SoundEvent.createVariableRangeEvent(sound), SoundSource.BLOCKS, volume, pitch);
            return;
        }
        double rangeSqr = RANGE * RANGE;
        // Distance is measured from the block centre.
        double x = pos.getX() + 0.5;
        double y = pos.getY() + 0.5;
        double z = pos.getZ() + 0.5;
        for (ServerPlayer player : server.players()) {
            // Squared distances are compared so players out of range skip the sqrt.
            double distSqr = player.distanceToSqr(x, y, z);
            if (distSqr > rangeSqr) continue;
            // Linear fade to 20% at the rim of the radius.
            float heard = volume * (float) Mth.clamp(1.0 - Math.sqrt(distSqr) / RANGE, 0.2, 1.0);
            PacketDistributor.sendToPlayer(player, new LocalSoundPayload(sound, heard, pitch));
        }
    }
}
