package com.garnelia.gallifreyslegacy.api.audio;

import com.garnelia.gallifreyslegacy.api.ApiResult;
import com.garnelia.gallifreyslegacy.api.TardisHandle;
import com.garnelia.gallifreyslegacy.api.content.TardisSoundPackBuilder;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * <b>Deprecated</b> instance facade for audio: sound packs, cue registration,
 * per-Tardis slot choices, volumes and sound resolution. Every method
 * delegates to {@link TardisAudioApi}.
 *
 * @see TardisAudioApi for the static-dispatch sibling
 * @see TardisSoundPackView for the read-only pack snapshot
 * @see TardisAudioCue for the cue metadata
 */
@Deprecated(forRemoval = true)
public final class AudioService {

    /**
     * Shared instance. The private constructor keeps it the only one, and it holds no state
     * because every method forwards to TardisAudioApi.
     */
    public static final AudioService INSTANCE = new AudioService();

    private AudioService() {}

    // ── Sound packs · builder + registry ─────────────────────────────────────

    /** Fluent builder for a new sound pack keyed by {@code id}. */
    public TardisSoundPackBuilder soundPackBuilder(ResourceLocation id) {
        return TardisAudioApi.soundPackBuilder(id);
    }

    /** Ids of every registered Tardis sound pack. */
    public Collection<ResourceLocation> registeredSoundPackIds() {
        return TardisAudioApi.registeredSoundPackIds();
    }

    // ── Sound packs · lookup ───────────────────────────────────────────

    /** Look up a registered sound pack by id. */
    public Optional<TardisSoundPackView> getSoundPack(ResourceLocation id) {
        return TardisAudioApi.getSoundPack(id);
    }

    /**
     * Snapshot of every registered sound pack, returned as read-only
     * {@link TardisSoundPackView views}.
     */
    public Collection<TardisSoundPackView> listRegisteredSoundPacks() {
        return TardisAudioApi.listRegisteredSoundPacks();
    }

    /**
     * Remove a registered sound pack. Returns {@code true} iff a pack was
     * registered under {@code id}.
     */
    public boolean unregisterSoundPack(ResourceLocation id) {
        return TardisAudioApi.unregisterSoundPack(id);
    }

    // ── Slots & cues · cue registry ────────────────────────────────────

    /**
     * Register a new named in-world audio cue.
     *
     * @param id          cue id
     * @param category    the cue's {@link TardisAudioSlot.Category}
     * @param displayName human-readable label
     * @return the registry's result for this registration
     */
    public boolean registerCue(String id, TardisAudioSlot.Category category, Component displayName) {
        return TardisAudioApi.registerCue(id, category, displayName);
    }

    public boolean unregisterCue(String id) {
        return TardisAudioApi.unregisterCue(id);
    }

    /**
     * The id may be null and is passed straight through to TardisAudioApi.getCue.
     */
    public Optional<TardisAudioCue> getCue(@Nullable String id) {
        return TardisAudioApi.getCue(id);
    }

    public Collection<TardisAudioCue> allCues() {
        return TardisAudioApi.allCues();
    }

    /**
     * A null category throws NullPointerException before the registry is consulted.
     */
    public List<TardisAudioCue> cuesIn(TardisAudioSlot.Category category) {
        return TardisAudioApi.cuesIn(category);
    }

    // ── Choices ────────────────────────────────────────────────────────

    /** String ids offered as choices for {@code slot}. */
    public List<String> listChoices(TardisAudioSlot slot) {
        // The list always starts with "mute", followed by the matrix variants for the slot's file
        // slot. It cannot be modified.
        return TardisAudioApi.listChoices(slot);
    }

    /** Same over a cue id. */
    public List<String> listChoices(String cueId) {
        return TardisAudioApi.listChoices(cueId);
    }

    public Component choiceDisplayName(TardisAudioSlot slot, @Nullable String choice) {
        return TardisAudioApi.choiceDisplayName(slot, choice);
    }

    public Component choiceDisplayName(String cueId, @Nullable String choice) {
        return TardisAudioApi.choiceDisplayName(cueId, choice);
    }

    /**
     * This only checks the choice id itself. It is not tied to any slot or cue.
     */
    public boolean isValidChoice(@Nullable String choice) {
        return TardisAudioApi.isValidChoice(choice);
    }

    /** Translate an older choice id to its current canonical form. */
    public String migrateChoice(@Nullable String raw) {
        return TardisAudioApi.migrateChoice(raw);
    }

    /**
     * Returns notFound for an unknown Tardis, invalid for an unknown choice, and cancelled when a
     * Pre listener cancels. An unchanged choice returns ok without firing any events.
     */
    public ApiResult<Void> setChoice(MinecraftServer server, UUID tardisId,
                                     TardisAudioSlot slot, @Nullable String choice) {
        return TardisAudioApi.setChoice(server, tardisId, slot, choice);
    }

    /**
     * The cue id is trimmed and lower-cased before lookup, so " TAKEOFF " and "takeoff" are the
     * same key. An id that is neither a built-in slot nor a registered cue returns invalid.
     */
    public ApiResult<Void> setChoice(MinecraftServer server, UUID tardisId,
                                     String cueId, @Nullable String choice) {
        return TardisAudioApi.setChoice(server, tardisId, cueId, choice);
    }

    /** Overwrite every slot — "apply to all" semantics. */
    public ApiResult<Void> setAllChoices(MinecraftServer server, UUID tardisId,
                                         @Nullable String choice) {
        // A null or blank choice means the default pack. AUTO, SHELL, DEFAULT, MUTE and PACK are
        // resolved against this Tardis before storing.
        return TardisAudioApi.setAllChoices(server, tardisId, choice);
    }

    // ── Volume ─────────────────────────────────────────────────────────

    public ApiResult<Void> setVolume(MinecraftServer server, UUID tardisId,
                                     TardisAudioSlot.Category category, float volume) {
        // The volume is clamped to [0, 2], so 3.5 is stored as 2 and -1 as 0. A value equal to the
        // current one after clamping returns ok without events.
        return TardisAudioApi.setVolume(server, tardisId, category, volume);
    }

    // ── Resolution ─────────────────────────────────────────────────────

    /** Sound ids for {@code slot} on {@code tardis}. */
    public List<ResourceLocation> resolveEvents(TardisHandle tardis, TardisAudioSlot slot) {
        return TardisAudioApi.resolveEvents(tardis, slot);
    }

    /** Same over a cue id. */
    public List<ResourceLocation> resolveEvents(TardisHandle tardis, String cueId) {
        return TardisAudioApi.resolveEvents(tardis, cueId);
    }

    /** Optional first resolved event for {@code slot}. */
    public Optional<ResourceLocation> resolveEvent(TardisHandle tardis, TardisAudioSlot slot) {
        // Empty when the Tardis is unknown or the slot resolves to no sounds.
        return TardisAudioApi.resolveEvent(tardis, slot);
    }

    /** Pure overload for arbitrary choice / presence inputs. */
    public List<ResourceLocation> resolveEvents(@Nullable String choice,
                                                @Nullable ResourceLocation exteriorType,
                                                @Nullable ResourceLocation interiorType,
                                                TardisAudioSlot slot) {
        return TardisAudioApi.resolveEvents(choice, exteriorType, interiorType, slot);
    }

    /** Cue-id variant of {@link #resolveEvents(String, ResourceLocation, ResourceLocation, TardisAudioSlot)}. */
    public List<ResourceLocation> resolveEvents(@Nullable String choice,
                                                @Nullable ResourceLocation exteriorType,
                                                @Nullable ResourceLocation interiorType,
                                                String cueId) {
        return TardisAudioApi.resolveEvents(choice, exteriorType, interiorType, cueId);
    }

    /** Resolve which sound <em>root</em> the slot is driven from, if any. */
    public Optional<ResourceLocation> resolveSoundRoot(TardisHandle tardis, TardisAudioSlot slot) {
        return TardisAudioApi.resolveSoundRoot(tardis, slot);
    }

    /**
     * Sound root for a slot, falling back to the default pack root.
     *
     * @return the sound root, never {@code null}
     */
    public ResourceLocation soundRootForSlot(TardisHandle tardis, TardisAudioSlot slot) {
        // An unknown Tardis yields the bundled default pack root instead of null.
        return TardisAudioApi.soundRootForSlot(tardis, slot);
    }

    /** Sound root for the takeoff slot. */
    public ResourceLocation flightSoundRoot(TardisHandle tardis) {
        return TardisAudioApi.flightSoundRoot(tardis);
    }

    /** Sound root for the land slot. */
    public ResourceLocation landSoundRoot(TardisHandle tardis) {
        return TardisAudioApi.landSoundRoot(tardis);
    }
}
