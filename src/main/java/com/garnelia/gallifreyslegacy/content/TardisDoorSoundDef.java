package com.garnelia.gallifreyslegacy.content;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * The cue map for a TARDIS door-sound set.
 *
 * <ul>
 *   <li>Open / close cues play via {@link DoorwaySound} (FOLLOWING).</li>
 *   <li>Locked / lock / unlock / reject cues play as a plain positioned block sound
 *       at the door.</li>
 * </ul>
 *
 * Every cue is a pool; each play picks a random pool member. Empty pools are silent
 * no-ops.
 */
public record TardisDoorSoundDef(
        ResourceLocation id,
        List<ResourceLocation> openSounds,
        List<ResourceLocation> closeSounds,
        List<ResourceLocation> lockedSounds,
        List<ResourceLocation> lockSounds,
        List<ResourceLocation> unlockSounds,
        List<ResourceLocation> rejectSounds,
        float volume,
        float pitch,
        Component displayName) {

    /**
     * open and close pools must be non-null, since List.copyOf rejects a null list or a null
     * member; a null pool is tolerated only for the four cues below.
     */
    public TardisDoorSoundDef {
        // Normalise to unmodifiable copies so the def is genuinely immutable and
        // never shares the caller's list.
        openSounds = List.copyOf(openSounds);
        closeSounds = List.copyOf(closeSounds);
        // A null locked, lock, unlock or reject pool becomes an empty, silent pool.
        lockedSounds = lockedSounds == null ? List.of() : List.copyOf(lockedSounds);
        lockSounds = lockSounds == null ? List.of() : List.copyOf(lockSounds);
        unlockSounds = unlockSounds == null ? List.of() : List.copyOf(unlockSounds);
        rejectSounds = rejectSounds == null ? List.of() : List.copyOf(rejectSounds);
    }

    // ----- bundled vanilla fallbacks (so the default set is never silent)

    /** A plain vanilla open creak used when a set supplies no own open sound. */
    public static final ResourceLocation VANILLA_OPEN =
            ResourceLocation.withDefaultNamespace("block.wooden_door.open");
    /** A plain vanilla close creak. */
    public static final ResourceLocation VANILLA_CLOSE =
            ResourceLocation.withDefaultNamespace("block.wooden_door.close");
    /** A vanilla "rejected / can't do that" click for the default reject pool. */
    public static final ResourceLocation VANILLA_REJECT =
            ResourceLocation.withDefaultNamespace("block.wooden_button.click_off");

    // ----- Single-cue convenience accessors (first of the pool, or fallback) -----

    @Deprecated public ResourceLocation openSound()   { return openSounds.isEmpty() ? VANILLA_OPEN : openSounds.getFirst(); }
    @Deprecated public ResourceLocation closeSound()  { return closeSounds.isEmpty() ? VANILLA_CLOSE : closeSounds.getFirst(); }
    /**
     * Unlike open and close, these four cues have no vanilla fallback and return null for an empty
     * pool.
     */
    @Deprecated @Nullable public ResourceLocation lockedSound() { return lockedSounds.isEmpty() ? null : lockedSounds.getFirst(); }
    @Deprecated @Nullable public ResourceLocation lockSound()   { return lockSounds.isEmpty() ? null : lockSounds.getFirst(); }
    @Deprecated @Nullable public ResourceLocation unlockSound() { return unlockSounds.isEmpty() ? null : unlockSounds.getFirst(); }
    @Deprecated @Nullable public ResourceLocation rejectSound() { return rejectSounds.isEmpty() ? null : rejectSounds.getFirst(); }

    // ----- Factory helpers --------------------------------------------------

    /**
     * Builds a set using the vanilla open / close / reject sounds, with no
     * locked / lock / unlock cues.
     */
    public static TardisDoorSoundDef of(ResourceLocation id, Component displayName) {
        // Volume and pitch are both 1.0. The lock-related pools are empty, so those cues are
        // silent, while reject still clicks.
        return new TardisDoorSoundDef(id,
                List.of(VANILLA_OPEN), List.of(VANILLA_CLOSE),
                List.of(), List.of(), List.of(), List.of(VANILLA_REJECT),
                1.0f, 1.0f, displayName);
    }

    /**
     * The always-present default set on {@link TardisDoorSoundRegistry#DEFAULT_ID}:
     * vanilla wooden-door open/close and the vanilla reject click.
     */
    public static TardisDoorSoundDef defaults() {
        // Builds a new instance on every call; registry fallbacks rely on this when DEFAULT_ID is
        // not registered.
        return of(TardisDoorSoundRegistry.DEFAULT_ID,
                Component.translatable("gallifreys_legacy.door_sound.default"));
    }

    // ----- Playback ---------------------------------------------------------

    /** Plays the open cue on the door — FOLLOWING, emanates from the doorway. */
    public void playOpen(Level level, BlockPos doorPos) {
        playFollowing(level, doorPos, openSounds, volume, pitch);
    }

    /** Plays the close cue on the door — FOLLOWING. */
    public void playClose(Level level, BlockPos doorPos) {
        playFollowing(level, doorPos, closeSounds, volume, pitch);
    }

    /** Plays the locked cue at the door (no-op if the set has none). */
    public void playLocked(Level level, BlockPos doorPos) {
        play(level, doorPos, lockedSounds, volume, pitch);
    }

    /** Plays the lock cue at the door (no-op if the set has none). */
    public void playLock(Level level, BlockPos doorPos) {
        play(level, doorPos, lockSounds, volume, pitch);
    }

    /** Plays the unlock cue at the door (no-op if the set has none). */
    public void playUnlock(Level level, BlockPos doorPos) {
        play(level, doorPos, unlockSounds, volume, pitch);
    }

    /**
     * Plays a reject (“nope”) cue at the door, picked randomly from the reject pool
     * at a fixed quieter volume and lower pitch. No-op if the set supplies none.
     */
    public void playReject(Level level, BlockPos doorPos) {
        // The reject cue ignores the set's own volume and pitch and always uses the fixed pair
        // below.
        play(level, doorPos, rejectSounds, REJECT_VOLUME, REJECT_PITCH);
    }

    /** Quieter / lower reject click so the gesture doesn't blare over a deliberate open. */
    private static final float REJECT_VOLUME = 0.3f;
    private static final float REJECT_PITCH = 0.8f;

    // ----- helpers ----------------------------------------------------------

    /** FOLLOWING playback that skips an empty pool (silence, not a crash). */
    private static void playFollowing(Level level, BlockPos pos, List<ResourceLocation> pool,
                                      float vol, float pit) {
        // Returning early on an empty pool keeps pick from ever seeing zero members.
        if (pool == null || pool.isEmpty()) return;
        // Pitch is floored at 0.1, so a set pitch of 0 plays at 0.1. Volume passes through
        // unclamped.
        DoorwaySound.play(level, pos, pick(pool, level.getRandom()), vol, Math.max(0.1f, pit));
    }

    /** Positioned block-sound playback across the pool, skipping an empty pool. */
    private static void play(Level level, BlockPos pos, List<ResourceLocation> pool,
                             float vol, float pit) {
        if (pool == null || pool.isEmpty()) return;
        ResourceLocation soundId = pick(pool, level.getRandom());
        // The id is wrapped in a variable-range event on each play rather than looked up as a
        // registered event.
        var sound = SoundEvent.createVariableRangeEvent(soundId);
        // With a null source player, no player is excluded from hearing the sound.
        level.playSound(null, pos, sound, SoundSource.BLOCKS, vol, Math.max(0.1f, pit));
    }

    /** Uniformly random pool member; single-element pools short-circuit. */
    private static ResourceLocation pick(List<ResourceLocation> pool, RandomSource random) {
        // A single-member pool returns without drawing from the level's random source.
        if (pool.size() == 1) return pool.getFirst();
        // The index is uniform over [0, size); a pool of 3 yields 0, 1 or 2.
        return pool.get(random.nextInt(pool.size()));
    }
}
