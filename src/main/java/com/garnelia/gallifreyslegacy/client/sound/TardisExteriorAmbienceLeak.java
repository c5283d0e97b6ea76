package com.garnelia.gallifreyslegacy.client.sound;

import com.garnelia.gallifreyslegacy.block.TardisExteriorBlock;
import com.garnelia.gallifreyslegacy.blockentity.TardisInteriorDoorBlockEntity;
import com.garnelia.gallifreyslegacy.client.TardisClientScan;
import com.garnelia.gallifreyslegacy.config.TardisConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/**
 * Lets the exterior weather and ambience of interior doors leak to the player.
 *
 * Two mechanisms:
 *  - AMBIENT LOOPS are driven as two {@link TardisCrossfadeLoopInstance}s crossfaded against each
 *    other and steered to one target volume each tick. Only the loudest open door's ambience plays.
 *  - RAIN / THUNDER are re-fired as one-shots at randomized intervals.
 *
 * Rain leaks through the roof anywhere in range ({@link TardisConfig#EXTERIOR_RAIN_ROOF_VOLUME}) and
 * louder through an open door ({@link TardisConfig#EXTERIOR_RAIN_OPEN_VOLUME}). Storm weather also
 * sends thunder, quieter through the roof than through an open door.
 *
 * Driven from the client tick off the cached interior-door set ({@link TardisClientScan}).
 */
public final class TardisExteriorAmbienceLeak {
    /** Open-door falloff: full volume within INNER blocks, silent beyond OUTER. */
    private static final double INNER = 1.0;
    private static final double OUTER = 8.0;
    /** Distance at which roof-carried rain and thunder fade to silence. */
    private static final double ROOF_RANGE = 24;
    /** Peak volume of a door's ambience loop. */
    private static final float AMBIENT_MAX = 0.35F;
    /** Rain level through an open door and through the roof. */
    private static final float RAIN_OPEN_FRACTION = 0.42F;
    private static final float RAIN_ROOF_FRACTION = 0.12F;

    private TardisExteriorAmbienceLeak() {}

    private static final ResourceLocation RAIN_SOUND = ResourceLocation.withDefaultNamespace("weather.rain");
    /** Volume of each rain one-shot at full leak. */
    private static final float RAIN_HIT_VOLUME = 0.20F;
    private static final ResourceLocation THUNDER_SOUND = ResourceLocation.withDefaultNamespace("entity.lightning_bolt.thunder");
    private static final float STABLE_PITCH = 1.0F;
    /** Rain level chases its target at this fraction of the gap per tick, so fades dissolve
     *  instead of snapping. */
    private static final float RAIN_EASE = 0.08F;
    private static final float RAIN_SILENCE_EPSILON = 0.004F;
    /** Ambience crossfade: cycle length, crossfade length, easing and silence threshold. */
    private static final int AMBIENT_CYCLE_TICKS = 24;
    private static final int AMBIENT_XFADE_TICKS = 8;
    private static final float AMBIENT_EASE = 0.08F;
    private static final float AMBIENT_SILENCE_EPSILON = 0.006F;
    /** Thunder is quieter through the roof than through an open door. */
    private static final float THUNDER_ROOF_LEVEL = 0.18F;
    private static final float THUNDER_OPEN_MAX = 0.45F;
    /** Minimum gap between strikes, plus a random extra delay. */
    private static final int THUNDER_MIN_DELAY_TICKS = 160;
    private static final int THUNDER_RANDOM_DELAY_TICKS = 300;

    /** Per-tick target state, scanned from the interior-door cache. */
    private record Leak(ResourceLocation ambientId, float ambientVolume,
                        float rainFraction, float thunderVolume) {}

    private static final RandomSource RANDOM = RandomSource.create();

    /** One crossfading pair of loop instances. */
    private static final class LoopState {
        private ResourceLocation soundId;
        private TardisCrossfadeLoopInstance primary;
        private TardisCrossfadeLoopInstance secondary;
        private int phase;
        private float master;
    }

    private static final LoopState ambientLoop = new LoopState();
    private static float rainLeak;
    /** Ticks since the last rain one-shot; drives the randomized re-fire cadence. */
    private static int rainSoundTime;
    /**
     * The first strike of a storm comes at least the minimum gap after the storm is entered.
     */
    private static int thunderCooldown = THUNDER_MIN_DELAY_TICKS;
    private static ClientLevel trackedLevel;
    private static int switchGraceTicks;
    /**
     * Ticks after a level switch during which rising levels jump to their target instead of
     * easing in.
     */
    private static final int SWITCH_GRACE_TICKS = 5;
    private static final Leak SILENT = new Leak(null, 0, 0, 0);
    /** Ticks of rain one-shots fired on every tick when rain starts during a snap. */
    private static final int RAIN_FILL_TICKS = 18;
    private static int rainFillTicks;
    /** Minimum falloff factor while the player is inside the TARDIS interior. */
    private static final float CABIN_FLOOR = 0.28F;

    /** Scans and steers the leak; called once per client tick. */
    public static void clientTick() {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        LocalPlayer player = mc.player;
        // With no world, everything resets, including trackedLevel, so the next level counts as a
        // switch.
        if (level == null || player == null) {
            stopAll(mc);
            return;
        }
        // This is an identity check, so any new ClientLevel object counts as a switch.
        boolean switchedLevel = level != trackedLevel;
        trackedLevel = level;
        if (switchedLevel) {
            switchGraceTicks = SWITCH_GRACE_TICKS;
        } else if (switchGraceTicks > 0) {
            switchGraceTicks--;
        }
        // Snapping lasts 5 ticks in all: the switch tick plus 4 grace ticks.
        boolean snap = switchedLevel || switchGraceTicks > 0;
        Leak leak = collectLeak(mc, level, player);
        updateCrossfadeLoop(mc, ambientLoop, leak.ambientId(), leak.ambientVolume(),
            AMBIENT_CYCLE_TICKS, AMBIENT_XFADE_TICKS, AMBIENT_EASE, AMBIENT_SILENCE_EPSILON, snap);
        updateRain(mc, leak.rainFraction(), snap);
        updateThunder(mc, leak.thunderVolume());
    }

    /**
     * Eases the rain level toward its target and fires rain one-shots, gated on the sound
     * actually existing.
     */
    private static void updateRain(Minecraft mc, float fraction, boolean snap) {
        // Captured before the update, so the fill burst triggers only on a transition out of
        // silence.
        boolean wasSilent = rainLeak <= RAIN_SILENCE_EPSILON;
        // A snap only raises the level; falling levels always ease. For example, easing from 0
        // toward 0.5 gives 0.04 on the first tick.
        rainLeak = snap && fraction > rainLeak ? fraction
            : Mth.lerp(RAIN_EASE, rainLeak, fraction);
        // Once the target is zero and the level has faded below epsilon, it is zeroed outright.
        if (fraction <= 0.0F && rainLeak <= RAIN_SILENCE_EPSILON) {
            rainLeak = 0.0f;
            rainSoundTime = 0;
            return;
        }
        // Check the sound exists before any fill ticks are consumed.
        if (mc.getSoundManager().getSoundEvent(RAIN_SOUND) == null) return;
        // Rain starting during a snap fires on every tick for RAIN_FILL_TICKS.
        if (snap && wasSilent && rainLeak > RAIN_SILENCE_EPSILON) {
            rainFillTicks = RAIN_FILL_TICKS;
            rainSoundTime = 0;
        }
        // For example, a leak of 0.42 gives one-shots at 0.084.
        float volume = RAIN_HIT_VOLUME * rainLeak;
        boolean fire;
        if (rainFillTicks > 0) {
            rainFillTicks--;
            fire = true; // fill phase: fire every tick
        } else {
            // Continuous rain: re-fire after a random gap of a few ticks.
            fire = RANDOM.nextInt(3) < rainSoundTime++;
            // Because of the post-increment, the next shot lands 2 to 4 ticks after the previous
            // one, never on the very next tick.
            if (fire) rainSoundTime = 0;
        }
        if (fire) {
            mc.getSoundManager().play(new TardisOneShotSoundInstance(
                RAIN_SOUND, SoundSource.WEATHER, volume, STABLE_PITCH));
        }
    }

    /**
     * Two-instance crossfade: the primary plays until the crossfade window opens, then a secondary
     * fades in and takes over at the end of the cycle.
     */
    private static void updateCrossfadeLoop(Minecraft mc, LoopState state,
            ResourceLocation soundId, float target,
            int cycle, int crossfade, float ease, float epsilon, boolean snap) {
        // With no door ambience, the current sound is kept and faded to zero. If none is playing,
        // the loop is just reset.
        if (soundId == null) {
            if (state.soundId == null) {
                stopLoop(mc, state);
                return;
            }
            // Ease to silence: fade out the sound we have.
            soundId = state.soundId;
            target = 0.0F;
        }
        // A different sound cuts the old pair at once with no crossfade. The new sound rises from
        // master 0 unless snapping.
        if (state.soundId != null && !state.soundId.equals(soundId)) {
            stopLoop(mc, state);
        }
        state.soundId = soundId;
        // Snap when the target rises during a snap window; ease otherwise.
        state.master = snap && target > state.master ? target
            : Mth.lerp(ease, state.master, target);
        if (target <= 0.0F && state.master <= epsilon) {
            stopLoop(mc, state);
            return;
        }
        if (mc.getSoundManager().getSoundEvent(soundId) == null) {
            stopLoop(mc, state);
            return;
        }
        // Instances that finished or were dropped by the sound manager are forgotten.
        if (state.primary != null && (state.primary.isStopped() || !mc.getSoundManager().isActive(state.primary))) {
            state.primary = null;
        }
        if (state.secondary != null && (state.secondary.isStopped() || !mc.getSoundManager().isActive(state.secondary))) {
            state.secondary = null;
        }
        if (state.primary == null && state.secondary != null) {
            // Primary died mid-fade: promote the fading instance and resume at the end of the
            // crossfade so it completes once.
            state.primary = state.secondary;
            state.secondary = null;
            state.phase = crossfade;
        }
        if (state.primary == null) {
            state.primary = new TardisCrossfadeLoopInstance(soundId, STABLE_PITCH);
            mc.getSoundManager().play(state.primary);
            state.phase = 0;
        }
        state.phase++;
        // With cycle 24 and crossfade 8, the secondary starts at phase 16. At phase 20 each
        // instance gets half of master, and at 24 the handover occurs.
        int xfadeStart = cycle - crossfade;
        // Start the next instance once the crossfade window opens.
        if (state.phase >= xfadeStart && state.secondary == null) {
            state.secondary = new TardisCrossfadeLoopInstance(soundId, STABLE_PITCH);
            mc.getSoundManager().play(state.secondary);
        }
        if (state.secondary != null && state.phase >= xfadeStart) {
            float p = Mth.clamp((float) (state.phase - xfadeStart) / crossfade, 0.0F, 1.0F);
            state.primary.setVolume(state.master * (1.0F - p));
            state.secondary.setVolume(state.master * p);
        } else {
            state.primary.setVolume(state.master);
        }
        // At handover the old primary is stopped immediately and the secondary takes over at full
        // master volume.
        if (state.phase >= cycle) {
            state.primary.kill();
            mc.getSoundManager().stop(state.primary);
            state.primary = state.secondary;
            state.secondary = null;
            state.phase = 0;
            if (state.primary != null) {
                state.primary.setVolume(state.master);
            }
        }
    }

    private static void stopLoop(Minecraft mc, LoopState state) {
        if (state.primary != null) {
            state.primary.kill();
            mc.getSoundManager().stop(state.primary);
            state.primary = null;
        }
        if (state.secondary != null) {
            state.secondary.kill();
            mc.getSoundManager().stop(state.secondary);
            state.secondary = null;
        }
        state.soundId = null;
        state.phase = 0;
        state.master = 0.0F;
    }

    /** Storm thunder: one-shots at jittered gaps with randomized pitch and level. */
    private static void updateThunder(Minecraft mc, float volume) {
        // A zero volume or a missing thunder event re-arms the full minimum gap.
        if (volume <= 0.0F || mc.getSoundManager().getSoundEvent(THUNDER_SOUND) == null) {
            thunderCooldown = THUNDER_MIN_DELAY_TICKS; // fresh grace on next storm entry
            return;
        }
        // With the post-decrement, strikes land 161 to 461 ticks apart.
        if (thunderCooldown-- > 0) return;
        // Pitch ranges over 0.82 to 1.0, and level over 75 to 100 percent of volume.
        float pitch = 0.82f + RANDOM.nextFloat() * 0.18f;
        float level = volume * (0.75f + RANDOM.nextFloat() * 0.25f);
        mc.getSoundManager().play(new TardisOneShotSoundInstance(
            THUNDER_SOUND, SoundSource.WEATHER, level, pitch));
        thunderCooldown = THUNDER_MIN_DELAY_TICKS + RANDOM.nextInt(THUNDER_RANDOM_DELAY_TICKS + 1);
    }

    /**
     * Scans the cached interior-door set: picks the loudest open-door ambience and the strongest
     * rain and thunder levels.
     */
    private static Leak collectLeak(Minecraft mc, ClientLevel level, LocalPlayer player) {
        Vec3 playerPos = player.position();
        ResourceLocation bestAmbientId = null;
        float bestAmbientVolume = 0.0f;
        float rainRoof = 0.0f;
        float rainOpen = 0.0f;
        float thunderVolume = 0.0f;
        for (TardisInteriorDoorBlockEntity door : TardisClientScan.interiorDoors()) {
            int weather = door.exteriorWeather();
            ResourceLocation amb = door.exteriorAmbientSound();
            // Doors with neither weather nor ambience contribute nothing.
            if (weather == 0 && amb == null) continue;
            Vec3 doorCenter = Vec3.atCenterOf(door.getBlockPos());
            double dist = Math.sqrt(playerPos.distanceToSqr(doorCenter));
            boolean open = TardisExteriorBlock.anyDoorOpen(door.getBlockState());
            // Weather 1 leaks rain only. A value of 2 or more also sends thunder.
            if (weather > 0) {
                // Roof rain reaches anywhere in range; an open door adds a louder doorway level.
                rainRoof = Math.max(rainRoof, roofVolumeAt(dist) * RAIN_ROOF_FRACTION
                    * TardisConfig.EXTERIOR_RAIN_ROOF_VOLUME.get().floatValue());
                if (open) rainOpen = Math.max(rainOpen, doorVolumeAt(dist) * RAIN_OPEN_FRACTION
                    * TardisConfig.EXTERIOR_RAIN_OPEN_VOLUME.get().floatValue());
                if (weather >= 2) {
                    // Thunder through the roof or an open door, whichever is louder, then the config trim.
                    float roofThunder = roofVolumeAt(dist) * THUNDER_ROOF_LEVEL;
                    float openThunder = open ? doorVolumeAt(dist) * THUNDER_OPEN_MAX : 0.0f;
                    thunderVolume = Math.max(thunderVolume,
                        Math.max(roofThunder, openThunder)
                            * TardisConfig.EXTERIOR_THUNDER_VOLUME.get().floatValue());
                }
            }
            // Ambience comes only from open doors with a registered sound. The loudest wins, and
            // on a tie the first door found is kept.
            if (!open || amb == null || mc.getSoundManager().getSoundEvent(amb) == null) continue;
            float v = doorVolumeAt(dist) * AMBIENT_MAX;
            if (v > bestAmbientVolume) {
                bestAmbientVolume = v;
                bestAmbientId = amb;
            }
        }
        return new Leak(bestAmbientId, bestAmbientVolume,
            // The louder of roof and open-door rain; the two are not summed.
            Math.max(rainRoof, rainOpen), thunderVolume);
    }

    /** Falloff through an open door: full at the door block, silence by {@link #OUTER}. */
    private static float doorVolumeAt(double dist) {
        return smoothFalloff(dist, INNER, OUTER);
    }

    /** Falloff through the roof, out to {@link #ROOF_RANGE}. */
    private static float roofVolumeAt(double dist) {
        return smoothFalloff(dist, INNER, ROOF_RANGE);
    }

    /**
     * Full across {@code inner}, smoothstep out to silence at {@code outer}. Inside the TARDIS
     * interior the result never drops below {@link #CABIN_FLOOR}.
     */
    private static float smoothFalloff(double dist, double inner, double outer) {
        // Smoothstep falloff. With inner 1 and outer 8, a distance of 4.5 gives t = 0.5 and a
        // result of 0.5; 1 or less gives 1, and 8 or more gives 0.
        double t = Mth.clamp((outer - dist) / (outer - inner), 0.0, 1.0);
        double smooth = t * t * (3.0 - 2.0 * t);
        if (TardisClientScan.isPlayerInTardisInterior()) {
            // Inside the interior, 0.5 becomes 0.28 + 0.72 * 0.5 = 0.64, and even out-of-range
            // doors give 0.28.
            return (float) (CABIN_FLOOR + (1.0 - CABIN_FLOOR) * smooth);
        }
        return (float) smooth;
    }

    private static void stopAll(Minecraft mc) {
        stopLoop(mc, ambientLoop);
        rainLeak = 0.0f;
        rainSoundTime = 0;
        rainFillTicks = 0;
        thunderCooldown = THUNDER_MIN_DELAY_TICKS;
        switchGraceTicks = 0;
        trackedLevel = null;
    }
}
