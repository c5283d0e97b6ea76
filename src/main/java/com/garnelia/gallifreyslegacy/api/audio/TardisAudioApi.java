package com.garnelia.gallifreyslegacy.api.audio;

import com.garnelia.gallifreyslegacy.api.ApiResult;
import com.garnelia.gallifreyslegacy.api.TardisHandle;
import com.garnelia.gallifreyslegacy.api.content.TardisSoundPackBuilder;
import com.garnelia.gallifreyslegacy.api.event.TardisAudioChangedEvent;
import com.garnelia.gallifreyslegacy.blockentity.TardisExteriorBlockEntity;
import com.garnelia.gallifreyslegacy.blockentity.TardisInteriorDoorBlockEntity;
import com.garnelia.gallifreyslegacy.content.TardisAudioCueRegistry;
import com.garnelia.gallifreyslegacy.content.TardisAudioMatrix;
import com.garnelia.gallifreyslegacy.content.TardisSoundPackDef;
import com.garnelia.gallifreyslegacy.content.TardisSoundPackRegistry;
import com.garnelia.gallifreyslegacy.data.TardisData;
import com.garnelia.gallifreyslegacy.internal.ApiInternals;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.common.NeoForge;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Nullable;

/**
 * <b>Deprecated</b> static facade for audio: sound packs, per-Tardis slot
 * choices, custom cue registration, per-category volume, and resolution of
 * which sounds a slot plays.
 *
 * <p>Choice changes and volume changes fire a cancellable
 * {@link TardisAudioChangedEvent.Pre} followed by a
 * {@link TardisAudioChangedEvent.Post}, and nudge the interior door and
 * exterior block entities to resync their audio.</p>
 *
 * @see TardisAudioMatrix the resolver
 * @see TardisSoundPackRegistry for the sound-pack registry
 * @see TardisAudioCueRegistry for the cue registry
 * @see TardisAudioSlot for the slot enum
 */
@Deprecated(forRemoval = true)
public final class TardisAudioApi {

    /** Choice that means "use the bundled default pack". */
    public static final String DEFAULT_PACK = "default";

    /** Choice that means "play nothing". */
    public static final String CHOICE_MUTE = "mute";

    private TardisAudioApi() {}

    // ── Sound packs · builder + registry ──────────────────────

    /** Start a new {@link TardisSoundPackBuilder} keyed by {@code id}. */
    public static TardisSoundPackBuilder soundPackBuilder(ResourceLocation id) {
        return TardisSoundPackBuilder.of(id);
    }

    /** Ids of every sound pack registered so far. */
    public static Collection<ResourceLocation> registeredSoundPackIds() {
        return TardisSoundPackRegistry.ids();
    }

    // ── Sound packs · lookup ───────────────────────────────────────────────

    /**
     * Look up a registered sound pack by id.
     *
     * @param id the pack id
     * @see #listRegisteredSoundPacks()
     */
    public static Optional<TardisSoundPackView> getSoundPack(ResourceLocation id) {
        Objects.requireNonNull(id, "id");
        return TardisSoundPackRegistry.get(id).map(TardisAudioApi::toView);
    }

    /**
     * Snapshot of every registered sound pack, returned as read-only
     * {@link TardisSoundPackView views}.
     */
    public static Collection<TardisSoundPackView> listRegisteredSoundPacks() {
        List<TardisSoundPackView> out = new ArrayList<>();
        for (TardisSoundPackDef def : TardisSoundPackRegistry.all()) out.add(toView(def));
        // The copy cannot be modified and does not reflect later registrations or removals.
        return List.copyOf(out);
    }

    /**
     * Remove a registered sound pack. Returns {@code true} iff a pack was
     * registered under {@code id}.
     */
    public static boolean unregisterSoundPack(ResourceLocation id) {
        Objects.requireNonNull(id, "id");
        // Presence is checked first so the return value tells whether anything was removed.
        if (TardisSoundPackRegistry.get(id).isEmpty()) return false;
        TardisSoundPackRegistry.unregister(id);
        return true;
    }

    // ── Slots & cues · cue registry ────────────────────────────────────────

    /**
     * Register a new named in-world audio cue.
     *
     * @param id          cue id
     * @param category    one of {@link TardisAudioSlot.Category}
     * @param displayName human-readable label shown in player-facing UI
     * @return the registry's result for this registration
     */
    public static boolean registerCue(String id, TardisAudioSlot.Category category, Component displayName) {
        Objects.requireNonNull(category, "category");
        Objects.requireNonNull(displayName, "displayName");
        // Category and display name are checked here. The id is passed to the registry unchecked.
        return TardisAudioCueRegistry.register(id, category, displayName);
    }

    /** Unregister a cue. */
    public static boolean unregisterCue(String id) {
        return TardisAudioCueRegistry.unregister(id);
    }

    /** Look up an audio cue by id. */
    public static Optional<TardisAudioCue> getCue(@Nullable String id) {
        return TardisAudioCueRegistry.get(id);
    }

    /** All registered cues. */
    public static Collection<TardisAudioCue> allCues() {
        return TardisAudioCueRegistry.all();
    }

    /** All cues whose category matches {@code category}. */
    public static List<TardisAudioCue> cuesIn(TardisAudioSlot.Category category) {
        Objects.requireNonNull(category, "category");
        return TardisAudioCueRegistry.cuesIn(category);
    }

    // ── Choices · list / read / write ──────────────────────────────────────

    /**
     * The string ids offered as choices for {@code slot}.
     * Always begins with {@value #CHOICE_MUTE}, followed by the matrix's variants.
     */
    public static List<String> listChoices(TardisAudioSlot slot) {
        Objects.requireNonNull(slot, "slot");
        // Built-in slots go through their file slot id, so the slot and cue overloads share one
        // list.
        return listChoices(slot.fileSlot());
    }

    /** Same as {@link #listChoices(TardisAudioSlot)} but for a cue id. */
    public static List<String> listChoices(String cueId) {
        Objects.requireNonNull(cueId, "cueId");
        List<String> out = new ArrayList<>();
        // "mute" always comes first, whatever variants the matrix offers.
        out.add(CHOICE_MUTE);
        out.addAll(TardisAudioMatrix.listVariants(cueId));
        return List.copyOf(out);
    }

    /** Display name for {@code choiceId} in the given slot context. */
    public static Component choiceDisplayName(TardisAudioSlot slot, @Nullable String choiceId) {
        return TardisAudioMatrix.variantDisplayName(slot, choiceId);
    }

    /** Same as {@link #choiceDisplayName(TardisAudioSlot, String)} but for a cue id. */
    public static Component choiceDisplayName(String cueId, @Nullable String choiceId) {
        return TardisAudioMatrix.variantDisplayName(cueId, choiceId);
    }

    /** Whether {@code choiceId} is an accepted choice. */
    public static boolean isValidChoice(@Nullable String choiceId) {
        return TardisAudioMatrix.isValidChoice(choiceId);
    }

    /** Map an older choice id to its current canonical form. */
    public static String migrateChoice(@Nullable String raw) {
        return TardisAudioMatrix.migrateChoice(raw);
    }

    /**
     * Set the audio choice for {@code slot} on {@code tardisId}. Fires
     * {@link com.garnelia.gallifreyslegacy.api.event.TardisAudioChangedEvent.Pre Pre}
     * first (cancellable), then {@code Post}.
     *
     * @return {@code notFound} / {@code invalid} / {@code cancelled} as appropriate
     */
    public static ApiResult<Void> setChoice(MinecraftServer server, UUID tardisId,
                                            TardisAudioSlot slot, @Nullable String choiceId) {
        Objects.requireNonNull(slot, "slot");
        // Delegates with the slot's file slot id, which the cue overload maps back to the built-in
        // slot through byId.
        return setChoice(server, tardisId, slot.fileSlot(), choiceId);
    }

    /** Same as {@link #setChoice(MinecraftServer, UUID, TardisAudioSlot, String)} but for a cue id. */
    public static ApiResult<Void> setChoice(MinecraftServer server, UUID tardisId,
                                            String cueId, @Nullable String choiceId) {
        Objects.requireNonNull(server, "server");
        Objects.requireNonNull(tardisId, "tardisId");
        Objects.requireNonNull(cueId, "cueId");

        TardisData data = ApiInternals.data(server, tardisId);
        if (data == null) return ApiResult.notFound();

        // The id is normalised so lookups and stored keys ignore case and surrounding spaces.
        // Locale.ROOT keeps lower-casing the same whatever the server locale.
        String c = cueId.trim().toLowerCase(Locale.ROOT);
        // A null slot means the id is not built-in. That branch accepts only ids in the cue
        // registry, and its events carry a null slot.
        TardisAudioSlot slot = TardisAudioSlot.byId(c);
        if (slot == null) {
            // Custom cue (modded) — accept any registered id.
            if (TardisAudioCueRegistry.get(c).isEmpty()) {
                return ApiResult.invalid("unknown_audio_cue");
            }
            String from = data.audioChoice(c);
            String to = TardisAudioMatrix.migrateChoice(choiceId);
            if (!TardisAudioMatrix.isValidChoice(to)) return ApiResult.invalid("unknown_audio_choice");
            // An unchanged choice returns before Pre, so no events fire and nothing is marked
            // dirty.
            if (from.equals(to)) return ApiResult.ok();
            TardisHandle handle = ApiInternals.wrap(data);
            var pre = new TardisAudioChangedEvent.Pre(server, handle,
                TardisAudioChangedEvent.Kind.SLOT_CHOICE, null, c, null, from, to, 0f, 0f);
            NeoForge.EVENT_BUS.post(pre);
            if (pre.isCanceled()) return ApiResult.cancelled();
            // A Pre listener may replace the target, so it is migrated and validated again. This
            // stops a listener from storing an invalid choice.
            to = TardisAudioMatrix.migrateChoice(pre.getToChoice());
            if (!TardisAudioMatrix.isValidChoice(to)) return ApiResult.invalid("unknown_audio_choice");
            data.setAudioChoice(c, to);
            // Marked dirty so the change is saved. The nudge pushes it to loaded door and exterior
            // block entities before Post fires.
            ApiInternals.markDirty(server);
            nudgeAudioSync(server, data);
            NeoForge.EVENT_BUS.post(new TardisAudioChangedEvent.Post(server, handle,
                TardisAudioChangedEvent.Kind.SLOT_CHOICE, null, c, null, from, to, 0f, 0f));
            return ApiResult.ok();
        }

        String from = data.audioChoice(c);
        String to = TardisAudioMatrix.migrateChoice(choiceId);
        if (!TardisAudioMatrix.isValidChoice(to)) return ApiResult.invalid("unknown_audio_choice");
        if (from.equals(to)) return ApiResult.ok();

        TardisHandle handle = ApiInternals.wrap(data);
        var pre = new TardisAudioChangedEvent.Pre(server, handle,
            TardisAudioChangedEvent.Kind.SLOT_CHOICE, slot, c, null, from, to, 0f, 0f);
        NeoForge.EVENT_BUS.post(pre);
        if (pre.isCanceled()) return ApiResult.cancelled();

        // The listener's target is migrated and rechecked here, the same as in the custom-cue
        // branch.
        to = TardisAudioMatrix.migrateChoice(pre.getToChoice());
        if (!TardisAudioMatrix.isValidChoice(to)) return ApiResult.invalid("unknown_audio_choice");

        data.setAudioChoice(c, to);
        ApiInternals.markDirty(server);
        nudgeAudioSync(server, data);

        NeoForge.EVENT_BUS.post(new TardisAudioChangedEvent.Post(server, handle,
            TardisAudioChangedEvent.Kind.SLOT_CHOICE, slot, c, null, from, to, 0f, 0f));
        return ApiResult.ok();
    }

    /** Overwrite every slot — "apply to all". */
    public static ApiResult<Void> setAllChoices(MinecraftServer server, UUID tardisId,
                                                @Nullable String choiceId) {
        Objects.requireNonNull(server, "server");
        Objects.requireNonNull(tardisId, "tardisId");

        TardisData data = ApiInternals.data(server, tardisId);
        if (data == null) return ApiResult.notFound();

        // Sentinel resolution happens here and again after Pre, so listeners
        // can override the resolved target.
        String to = normalizeApplyAll(choiceId, data);
        // Validated before Pre so listeners only ever see a valid target.
        if (!TardisAudioMatrix.isValidChoice(to)) return ApiResult.invalid("unknown_audio_choice");

        // There is no single per-slot from for applyAll; record TAKEOFF as a
        // representative.
        String from = data.audioSlotChoice(TardisAudioSlot.TAKEOFF);
        TardisHandle handle = ApiInternals.wrap(data);
        var pre = new TardisAudioChangedEvent.Pre(server, handle,
            TardisAudioChangedEvent.Kind.APPLY_ALL, null, null, null, from, to, 0f, 0f);
        NeoForge.EVENT_BUS.post(pre);
        if (pre.isCanceled()) return ApiResult.cancelled();

        // The listener's value goes through the same sentinel handling, so a listener may return
        // "PACK" or "MUTE".
        to = normalizeApplyAll(pre.getToChoice(), data);
        if (!TardisAudioMatrix.isValidChoice(to)) return ApiResult.invalid("unknown_audio_choice");

        // Unlike setChoice, there is no early return when nothing changes. Pre and Post fire even
        // if every slot already holds this choice.
        data.setAllAudioSlotChoices(to);
        ApiInternals.markDirty(server);
        nudgeAudioSync(server, data);

        NeoForge.EVENT_BUS.post(new TardisAudioChangedEvent.Post(server, handle,
            TardisAudioChangedEvent.Kind.APPLY_ALL, null, null, null, from, to, 0f, 0f));
        return ApiResult.ok();
    }

    // ── Volume ─────────────────────────────────────────────────────────────

    /**
     * Set the output volume for {@code category} on {@code tardisId}.
     * Silently clamps the volume to {@code [0, 2]}.
     */
    public static ApiResult<Void> setVolume(MinecraftServer server, UUID tardisId,
                                            TardisAudioSlot.Category category, float volume) {
        Objects.requireNonNull(server, "server");
        Objects.requireNonNull(tardisId, "tardisId");
        Objects.requireNonNull(category, "category");

        TardisData data = ApiInternals.data(server, tardisId);
        if (data == null) return ApiResult.notFound();

        float from = volumeOf(data, category);
        float to = clampVolume(volume);
        // Equal after clamping counts as no change: no events, no save, no resync.
        if (Float.compare(from, to) == 0) return ApiResult.ok();

        TardisHandle handle = ApiInternals.wrap(data);
        var pre = new TardisAudioChangedEvent.Pre(server, handle,
            TardisAudioChangedEvent.Kind.VOLUME, null, null, category, "", "", from, to);
        NeoForge.EVENT_BUS.post(pre);
        if (pre.isCanceled()) return ApiResult.cancelled();

        // The listener's volume is clamped again so stored values always stay within [0, 2].
        to = clampVolume(pre.getToVolume());
        applyVolume(data, category, to);
        ApiInternals.markDirty(server);
        nudgeAudioSync(server, data);

        NeoForge.EVENT_BUS.post(new TardisAudioChangedEvent.Post(server, handle,
            TardisAudioChangedEvent.Kind.VOLUME, null, null, category, "", "", from, to));
        return ApiResult.ok();
    }

    // ── Resolution · the call-this method ──────────────────────────────────

    /**
     * Resolve which sound ids {@code slot} should play for {@code tardis}.
     *
     * @return sound ids, or empty if the Tardis is unknown or the slot is silent
     */
    public static List<ResourceLocation> resolveEvents(TardisHandle tardis, TardisAudioSlot slot) {
        Objects.requireNonNull(tardis, "tardis");
        Objects.requireNonNull(slot, "slot");

        TardisData data = ApiInternals.data(tardis);
        if (data == null) return List.of();

        return TardisAudioMatrix.resolveEvents(data, slot);
    }

    /** Same as {@link #resolveEvents(TardisHandle, TardisAudioSlot)} but for a cue id. */
    public static List<ResourceLocation> resolveEvents(TardisHandle tardis, String cueId) {
        Objects.requireNonNull(tardis, "tardis");
        Objects.requireNonNull(cueId, "cueId");
        TardisData data = ApiInternals.data(tardis);
        if (data == null) return List.of();
        return TardisAudioMatrix.resolveEvents(data, cueId);
    }

    /** First resolved sound id for {@code slot}, or empty when silent. */
    public static Optional<ResourceLocation> resolveEvent(TardisHandle tardis, TardisAudioSlot slot) {
        List<ResourceLocation> ids = resolveEvents(tardis, slot);
        // Only the first resolved id is used. The rest of the list is ignored.
        return ids.isEmpty() ? Optional.empty() : Optional.of(ids.getFirst());
    }

    /**
     * Same as {@link #resolveEvents(TardisHandle, TardisAudioSlot)} but for
     * callers that already have the raw inputs and no {@link TardisData}.
     *
     * @param choiceId     raw choice string
     * @param exteriorType exterior type, or null
     * @param interiorType interior type, or null
     * @param slot         slot to resolve
     * @return sound ids, or empty if the slot should be silent
     */
    public static List<ResourceLocation> resolveEvents(@Nullable String choiceId,
                                                       @Nullable ResourceLocation exteriorType,
                                                       @Nullable ResourceLocation interiorType,
                                                       TardisAudioSlot slot) {
        Objects.requireNonNull(slot, "slot");
        return TardisAudioMatrix.resolveEvents(choiceId, exteriorType, interiorType, slot);
    }

    /** Same as {@link #resolveEvents(String, ResourceLocation, ResourceLocation, TardisAudioSlot)} but for a cue id. */
    public static List<ResourceLocation> resolveEvents(@Nullable String choiceId,
                                                       @Nullable ResourceLocation exteriorType,
                                                       @Nullable ResourceLocation interiorType,
                                                       String cueId) {
        Objects.requireNonNull(cueId, "cueId");
        return TardisAudioMatrix.resolveEvents(choiceId, exteriorType, interiorType, cueId);
    }

    // ── Resolution · roots ──────────────────────────────────────────────────

    /**
     * The <em>sound root</em> a slot is currently driven from.
     *
     * @return the resolved root, or empty when the Tardis is unknown or no root resolves
     */
    public static Optional<ResourceLocation> resolveSoundRoot(TardisHandle tardis, TardisAudioSlot slot) {
        Objects.requireNonNull(tardis, "tardis");
        Objects.requireNonNull(slot, "slot");

        TardisData data = ApiInternals.data(tardis);
        if (data == null) return Optional.empty();

        ResourceLocation root = TardisAudioMatrix.resolveRoot(data, slot);
        return root == null ? Optional.empty() : Optional.of(root);
    }

    /**
     * Sound root for a slot; the default pack root when the Tardis is unknown.
     *
     * @return the sound root
     */
    public static ResourceLocation soundRootForSlot(TardisHandle tardis, TardisAudioSlot slot) {
        Objects.requireNonNull(tardis, "tardis");
        Objects.requireNonNull(slot, "slot");

        TardisData data = ApiInternals.data(tardis);
        // Used when no TardisData exists for the handle, so callers never get null.
        if (data == null) return ResourceLocation.fromNamespaceAndPath(
            "gallifreys_legacy", "sound_packs/default");
        return TardisAudioMatrix.soundRootForSlot(data, slot);
    }

    /** Convenience for the {@link TardisAudioSlot#TAKEOFF} slot's sound root. */
    public static ResourceLocation flightSoundRoot(TardisHandle tardis) {
        return soundRootForSlot(tardis, TardisAudioSlot.TAKEOFF);
    }

    /** Convenience for the {@link TardisAudioSlot#LAND} slot's sound root. */
    public static ResourceLocation landSoundRoot(TardisHandle tardis) {
        return soundRootForSlot(tardis, TardisAudioSlot.LAND);
    }

    // ── Internals ───────────────────────────────────────────────────────────

    private static TardisSoundPackView toView(TardisSoundPackDef def) {
        return new TardisSoundPackView(def.id(), def.displayName(),
            def.folder(), def.folderNamespace(), def.choiceKey(),
            def.shellAliases(), def.volume(), def.pitch());
    }

    private static String normalizeApplyAll(@Nullable String raw, TardisData data) {
        String r = raw == null ? "" : raw.trim();
        // An empty value, or AUTO, SHELL or DEFAULT in any case, all map to the default pack.
        if (r.isEmpty() || "AUTO".equalsIgnoreCase(r)
                || "SHELL".equalsIgnoreCase(r)
                || "DEFAULT".equalsIgnoreCase(r)) return DEFAULT_PACK;
        if ("MUTE".equalsIgnoreCase(r)) return CHOICE_MUTE;
        // PACK copies the current TAKEOFF choice to every slot. A blank or mute TAKEOFF falls back
        // to "default", so PACK never yields mute.
        if ("PACK".equalsIgnoreCase(r)) {
            String sub = data.audioSlotChoice(TardisAudioSlot.TAKEOFF);
            return sub == null || sub.isBlank() || CHOICE_MUTE.equalsIgnoreCase(sub)
                ? DEFAULT_PACK : TardisAudioMatrix.migrateChoice(sub);
        }
        // Anything else is treated as a pack choice and migrated. Validity is checked by the
        // caller.
        return TardisAudioMatrix.migrateChoice(r);
    }

    private static float volumeOf(TardisData data, TardisAudioSlot.Category category) {
        // A switch expression over the enum, so adding a Category without a case here fails to
        // compile.
        return switch (category) {
            case DOORS -> data.audioDoorVolume();
            case FLIGHT -> data.audioFlightVolume();
            // AMBIENT is stored as the hum volume and CONSOLE as the control volume.
            case AMBIENT -> data.audioHumVolume();
            case CONSOLE -> data.audioControlVolume();
        };
    }

    private static void applyVolume(TardisData data,
                                    TardisAudioSlot.Category category, float v) {
        // Must be kept in step with volumeOf. This statement switch has no exhaustiveness check,
        // so an unmatched category stores nothing.
        switch (category) {
            case DOORS -> data.setAudioDoorVolume(v);
            case FLIGHT -> data.setAudioFlightVolume(v);
            case AMBIENT -> data.setAudioHumVolume(v);
            case CONSOLE -> data.setAudioControlVolume(v);
        }
    }

    private static float clampVolume(float v) {
        // For example, 2.5 becomes 2, -0.3 becomes 0, and 1.2 is unchanged.
        if (v < 0f) return 0f;
        if (v > 2f) return 2f;
        return v;
    }

    /**
     * Ask the interior door to resync its flight state and the exterior to
     * resync its audio right away. Internal.
     */
    @ApiStatus.Internal
    public static void nudgeAudioSync(MinecraftServer server, TardisData data) {
        // The door is skipped when its position is unset, its level is not available, or the block
        // entity there is not an interior door.
        if (data.interiorDoorPos() != null) {
            ServerLevel interior = server.getLevel(data.interiorDimension());
            if (interior != null
                    && interior.getBlockEntity(data.interiorDoorPos())
                    instanceof TardisInteriorDoorBlockEntity door) {
                door.syncFlightStateNow(data);
            }
        }
        // The exterior needs both a position and a dimension before its level can be looked up.
        if (data.exteriorPos() != null && data.exteriorDimension() != null) {
            ServerLevel ext = server.getLevel(data.exteriorDimension());
            if (ext != null
                    && ext.getBlockEntity(data.exteriorPos())
                    instanceof TardisExteriorBlockEntity exterior) {
                exterior.syncAudioNow(data);
            }
        }
    }
}
