/*
 * Collects door, lock and reject sound lists plus volume, pitch and an optional display name for
 * one profile id, then builds a TardisDoorSoundDef and hands it to TardisDoorSoundRegistry when
 * register() is called. Each setter only overwrites a field and returns the same builder, so calls
 * may come in any order and a later call for the same cue replaces an earlier one. Open, close and
 * reject start with vanilla sounds, while locked, lock and unlock start empty. Nothing is
 * registered before register(), and each register() call builds and registers a new def from the
 * current field values.
 */
package com.garnelia.gallifreyslegacy.api.content;

import com.garnelia.gallifreyslegacy.content.TardisDoorSoundDef;
import com.garnelia.gallifreyslegacy.content.TardisDoorSoundRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * Fluent builder for custom TARDIS door / lock / reject sound profiles.
 * <pre>{@code
 * TardisDoorSoundBuilder.of(rl("my_door"))
 *     .open(rl("sounds/door/marine/open"))
 *     .close(rl("sounds/door/marine/close"))
 *     .lock(rl("sounds/door/marine/swlock"))
 *     .unlock(rl("sounds/door/marine/swunlock"))
 *     .reject(rl("sounds/door/marine/reject"))
 *     .register();
 * }</pre>
 */
public final class TardisDoorSoundBuilder {

    private final ResourceLocation id;
    /**
     * Open and close can never end up empty, because copyNonNull falls back to the vanilla sound
     * whenever a call leaves no non-null entry.
     */
    private List<ResourceLocation> open = List.of(TardisDoorSoundDef.VANILLA_OPEN);
    private List<ResourceLocation> close = List.of(TardisDoorSoundDef.VANILLA_CLOSE);
    private List<ResourceLocation> locked = List.of();
    private List<ResourceLocation> lock = List.of();
    private List<ResourceLocation> unlock = List.of();
    /**
     * Reject starts with the vanilla sound but, unlike open and close, is set through
     * copyNullable, so reject() with no arguments or only nulls leaves it empty instead of
     * restoring the default.
     */
    private List<ResourceLocation> reject = List.of(TardisDoorSoundDef.VANILLA_REJECT);
    private float volume = 1.0F;
    private float pitch = 1.0F;
    @Nullable private Component displayName;

    private TardisDoorSoundBuilder(ResourceLocation id) {
        this.id = Objects.requireNonNull(id, "id");
    }

    public static TardisDoorSoundBuilder of(ResourceLocation id) {
        return new TardisDoorSoundBuilder(id);
    }

    public TardisDoorSoundBuilder open(ResourceLocation... sounds) {
        this.open = copyNonNull(sounds, List.of(TardisDoorSoundDef.VANILLA_OPEN));
        return this;
    }

    public TardisDoorSoundBuilder close(ResourceLocation... sounds) {
        this.close = copyNonNull(sounds, List.of(TardisDoorSoundDef.VANILLA_CLOSE));
        return this;
    }

    public TardisDoorSoundBuilder locked(@Nullable ResourceLocation... sounds) {
        this.locked = copyNullable(sounds);
        return this;
    }

    public TardisDoorSoundBuilder lock(@Nullable ResourceLocation... sounds) {
        this.lock = copyNullable(sounds);
        return this;
    }

    public TardisDoorSoundBuilder unlock(@Nullable ResourceLocation... sounds) {
        this.unlock = copyNullable(sounds);
        return this;
    }

    public TardisDoorSoundBuilder reject(@Nullable ResourceLocation... sounds) {
        this.reject = copyNullable(sounds);
        return this;
    }

    public TardisDoorSoundBuilder volume(float volume) {
        this.volume = volume;
        return this;
    }

    public TardisDoorSoundBuilder pitch(float pitch) {
        this.pitch = pitch;
        return this;
    }

    public TardisDoorSoundBuilder displayName(Component displayName) {
        this.displayName = displayName;
        return this;
    }

    /** Builds and registers this profile. */
    public ResourceLocation register() {
        TardisDoorSoundDef def = build();
        TardisDoorSoundRegistry.register(def);
        return def.id();
    }

    private TardisDoorSoundDef build() {
        // Without an explicit name the key is built from the last path segment of the id, so an id
        // path of door/marine gives gallifreys_legacy.door_sound.marine and my_door gives
        // gallifreys_legacy.door_sound.my_door.
        Component name = displayName != null ? displayName
                : Component.translatable("gallifreys_legacy.door_sound." + leaf(id.getPath()));
        return new TardisDoorSoundDef(id, open, close, locked, lock, unlock, reject, volume, pitch, name);
    }

    private static List<ResourceLocation> copyNonNull(ResourceLocation[] sounds, List<ResourceLocation> fallback) {
        // A null or empty array, or one holding only nulls, yields the fallback list; otherwise
        // nulls are dropped and the remaining sounds are kept in call order in an unmodifiable
        // copy.
        if (sounds == null || sounds.length == 0) return fallback;
        List<ResourceLocation> list = new ArrayList<>(sounds.length);
        for (ResourceLocation sound : sounds) {
            if (sound != null) list.add(sound);
        }
        return list.isEmpty() ? fallback : List.copyOf(list);
    }

    private static List<ResourceLocation> copyNullable(@Nullable ResourceLocation... sounds) {
        // Filters the same way as copyNonNull but has no fallback, so input with no usable sound
        // gives an empty list.
        if (sounds == null || sounds.length == 0) return List.of();
        List<ResourceLocation> list = new ArrayList<>(sounds.length);
        for (ResourceLocation sound : sounds) {
            if (sound != null) list.add(sound);
        }
        return List.copyOf(list);
    }

    private static String leaf(String path) {
        int slash = path.lastIndexOf('/');
        return slash < 0 ? path : path.substring(slash + 1);
    }
}
