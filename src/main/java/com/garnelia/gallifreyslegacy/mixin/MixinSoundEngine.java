package com.garnelia.gallifreyslegacy.mixin;

import com.garnelia.gallifreyslegacy.client.CloisterFlash;
import com.mojang.blaze3d.audio.ListenerTransform;

import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.client.sounds.ChannelAccess;
import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Drives {@link CloisterFlash}, and keeps already-playing sounds audible when the
 * listener jumps a long way in a single update.
 *
 * <p>When the camera is further than {@link #HOP_DISTANCE_SQR} from the listener
 * position the engine last used, every non-tickable, non-relative sound that was
 * within its audible range of the old position is attached to the listener with
 * distance attenuation turned off.</p>
 */
@Mixin(SoundEngine.class)
public abstract class MixinSoundEngine {

    /**
     * Live map of playing sounds to their channels; entries are only read here, never added or
     * removed.
     */
    @Shadow
    @Final
    private Map<SoundInstance, ChannelAccess.ChannelHandle> instanceToChannel;

    @Shadow
    public abstract ListenerTransform getListenerTransform();

    @Inject(method = "play", at = @At("HEAD"))
    private void gallifreyslegacy$cloisterFlash(SoundInstance instance, CallbackInfo ci) {
        // At the head of play, CloisterFlash sees every sound before the engine handles it.
        CloisterFlash.hear(instance);
    }

    /**
     * Squared distance between the old listener position and the camera above which
     * the move counts as a hop.
     */
    private static final double HOP_DISTANCE_SQR = 32.0D * 32.0D;

    @Inject(method = "updateSource", at = @At("HEAD"))
    private void gallifreyslegacy$keepAudibleSoundsAcrossHop(Camera camera, CallbackInfo ci) {
        // Pin sounds that were audible at the old listener position to the listener
        // once it jumps further than HOP_DISTANCE_SQR.

        if (camera == null || this.instanceToChannel.isEmpty()) return;

        ListenerTransform listener = this.getListenerTransform();
        // The initial transform means no listener update has happened yet, so there is no real old
        // position to measure a hop from.
        if (listener == null || listener.equals(ListenerTransform.INITIAL)) return;

        // At the head of updateSource the listener still holds the position from the previous
        // update.
        Vec3 oldEar = listener.position();
        Vec3 ear = camera.getPosition();

        // Squared compare avoids a square root: a 32-block hop is 1024.
        if (oldEar.distanceToSqr(ear) < HOP_DISTANCE_SQR) return;

        for (Map.Entry<SoundInstance, ChannelAccess.ChannelHandle> entry : this.instanceToChannel.entrySet()) {
            SoundInstance sound = entry.getKey();
            ChannelAccess.ChannelHandle handle = entry.getValue();

            // Relative sounds already follow the listener.
            if (sound == null || handle == null || sound.isRelative()) continue;

            // Tickable sounds are left to position themselves.
            if (sound instanceof TickableSoundInstance) continue;

            double distSqrTillEar = oldEar.distanceToSqr(sound.getX(), sound.getY(), sound.getZ());
            float range = gallifreyslegacy$audibleRange(sound);
            // Both sides are squared; a range of 24 allows up to 576.
            if (distSqrTillEar > (double) range * (double) range) continue; // Out of earshot at the old position.

            handle.execute(channel -> {
                // Attach the channel to the listener and drop distance attenuation.
                channel.setRelative(true);
                channel.disableAttenuation();
                // With relative set, this position is an offset from the listener, so zero places
                // the sound at the ear.
                channel.setSelfPosition(Vec3.ZERO);
            });
        }
    }

    private static float gallifreyslegacy$audibleRange(SoundInstance sound) {
        // The range never drops below 16 blocks, and a volume below 1 never shrinks it;
        // attenuation 24 at volume 1.5 gives 36.
        float soundDistance = 16.0F;
        if (sound.getSound() != null) {
            soundDistance = Math.max(soundDistance, sound.getSound().getAttenuationDistance());
        }
        return soundDistance * Math.max(1.0F, sound.getVolume());
    }
}
