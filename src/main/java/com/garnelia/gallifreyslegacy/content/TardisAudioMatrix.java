package com.garnelia.gallifreyslegacy.content;

import com.garnelia.gallifreyslegacy.TardisMod;
import com.garnelia.gallifreyslegacy.api.audio.TardisAudioChoiceLogic;
import com.garnelia.gallifreyslegacy.api.audio.TardisAudioSlot;
import com.garnelia.gallifreyslegacy.console.physical.ConsoleControlSounds;
import com.garnelia.gallifreyslegacy.data.TardisData;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Resolves the modular TARDIS sound matrix: single-cue overrides plus legacy categories.
 *
 * <p>A sound pack is a folder under {@code assets/<namespace>/sounds/sound_packs/<PackName>/}
 * with ogg files named after the cue they override — {@code open.ogg}, or numbered variants like
 * {@code open1.ogg}, {@code open2.ogg}. Any such folder in a mod's jar that carries a cue's file
 * becomes a pickable pack for that cue.
 */
public final class TardisAudioMatrix {
    @Deprecated
    public static final String CHOICE_SHELL = "";
    public static final String CHOICE_MUTE = "mute";
    public static final String DEFAULT_PACK = "default";
    public static final String FOLDER_PACKS = "sound_packs";

    /** @deprecated use {@link #FOLDER_PACKS} */
    @Deprecated
    public static final String FOLDER_SLOTS = FOLDER_PACKS;

    /** cue key → (stored choice key → display name), sorted for the in-console picker. */
    private static final Map<String, LinkedHashMap<String, String>> VARIANTS = new ConcurrentHashMap<>();
    /** Pack folder (e.g. {@code NEW}) → display name. Unlisted folders are derived by
     * {@link TardisAudioChoiceLogic#folderDisplayName}. */
    private static final Map<String, String> PACK_LABELS = new ConcurrentHashMap<>();
    /** Optional client-side scanner that contributes further pack choices. */
    @Nullable
    private static BiConsumer<TardisAudioSlot, Map<String, String>> clientScanner;

    private TardisAudioMatrix() {
    }

    /** Installs (or removes) the client-side scanner and drops the cached pack lists. */
    public static void setClientScanner(@Nullable BiConsumer<TardisAudioSlot, Map<String, String>> scanner) {
        // Cached picker lists may hold entries from the previous scanner, so they are dropped.
        clientScanner = scanner;
        clearCache();
    }

    /** Replaces the pack display-name map. Folders not listed keep their readable derived name. */
    public static void loadPackLabels(java.util.Map<String, String> labels) {
        // Cleared first so labels missing from the new map do not linger. A null map leaves no
        // labels at all.
        PACK_LABELS.clear();
        if (labels != null) {
            labels.forEach((k, v) -> {
                if (k != null && v != null && !k.isBlank() && !v.isBlank()) {
                    // Keys are normalised so that folderDisplayName, which normalises before
                    // lookup, finds them.
                    PACK_LABELS.put(TardisAudioChoiceLogic.normalizeFolderId(k), v.trim());
                }
            });
        }
        // Cached picker entries carry display names computed from the old labels.
        clearCache();
    }

    public static List<String> listVariants(TardisAudioSlot slot) {
        return listVariants(slot.fileSlot());
    }

    public static List<String> listVariants(String cueId) {
        ensureScanned(cueId);
        // getOrDefault covers the cache being cleared between the scan and the read. The result is
        // a copy, unaffected by later rescans.
        return java.util.Collections.unmodifiableList(
                new java.util.ArrayList<>(VARIANTS.getOrDefault(cueKey(cueId), new LinkedHashMap<>()).keySet()));
    }

    public static Component variantDisplayName(@Nullable TardisAudioSlot slot, @Nullable String variant) {
        return variantDisplayName(slot != null ? slot.fileSlot() : null, variant);
    }

    public static Component variantDisplayName(@Nullable String cueId, @Nullable String variant) {
        // Null, blank and "shell" show the default pack's name. The recursion ends because
        // DEFAULT_PACK is neither blank nor "shell".
        if (variant == null || variant.isBlank() || "shell".equalsIgnoreCase(variant)) {
            return variantDisplayName(cueId, DEFAULT_PACK);
        }
        if (CHOICE_MUTE.equalsIgnoreCase(variant)) {
            return Component.translatable("gallifreys_legacy.console.gui.audio.choice.mute");
        }
        // Legacy shell ids render as their target pack's name.
        String id = migrateChoice(variant);
        var registered = TardisSoundPackRegistry.byChoice(id);
        if (registered != null) {
            return registered.displayName();
        }
        if (cueId != null) {
            ensureScanned(cueId);
            LinkedHashMap<String, String> map = VARIANTS.get(cueKey(cueId));
            if (map != null) {
                String custom = map.get(id);
                if (custom != null && !custom.isBlank()) {
                    return Component.literal(custom);
                }
            }
        }
        String key = "gallifreys_legacy.console.gui.audio.variant." + bareLeaf(id);
        Component named = Component.translatable(key);
        // A translatable component whose key has no language entry renders as the key itself; that
        // equality marks a missing translation.
        if (!named.getString().equals(key)) {
            return named;
        }
        return Component.literal(folderDisplayName(bareLeaf(id)));
    }

    /** @deprecated pass the cue id */
    @Deprecated
    public static Component variantDisplayName(String variant) {
        // A null cue skips the scanned-label lookup.
        return variantDisplayName((String) null, variant);
    }

    /** Maps stored or legacy choice ids to the pack they mean ("" / shell → default). */
    public static String migrateChoice(@Nullable String raw) {
        if (raw == null) return DEFAULT_PACK;
        String v = raw.trim();
        // Checked after trimming, so " shell " also maps to the default pack.
        if (CHOICE_SHELL.equals(v) || "shell".equalsIgnoreCase(v)) return DEFAULT_PACK;
        if (CHOICE_MUTE.equalsIgnoreCase(v)) return CHOICE_MUTE;
        // Already a canonical choice id (namespace:id): pass it through as parsed.
        if (v.contains(":")) {
            var rl = net.minecraft.resources.ResourceLocation.tryParse(v);
            // An id that fails to parse is kept as the trimmed raw string.
            return rl != null ? rl.toString() : v;
        }
        // A legacy shell leaf maps to the pack registered for that shell.
        String leaf = bareLeaf(v);
        var aliased = TardisSoundPackRegistry.packIdForShellAlias(leaf);
        if (aliased != null) {
            var def = TardisSoundPackRegistry.get(aliased).orElse(null);
            // An alias whose pack definition is gone still yields the alias id as a string.
            return def != null ? def.choiceKey() : aliased.toString();
        }
        return TardisAudioChoiceLogic.migrateChoice(leaf);
    }

    public static boolean isValidFolderId(@Nullable String id) {
        return TardisAudioChoiceLogic.isValidFolderId(id);
    }

    public static String normalizeFolderId(@Nullable String id) {
        return TardisAudioChoiceLogic.normalizeFolderId(id);
    }

    public static String folderDisplayName(@Nullable String folderName) {
        String leaf = bareLeaf(folderName);
        if (leaf.isEmpty()) {
            return "";
        }
        // An explicit label wins over every derivation.
        String fromBuild = PACK_LABELS.get(TardisAudioChoiceLogic.normalizeFolderId(leaf));
        if (fromBuild != null && !fromBuild.isBlank()) {
            return fromBuild;
        }
        // Initialisms (UNIT, NEW) keep their case — a TitleCase pass would read "Unit".
        String letters = leaf.replaceAll("[^A-Za-z]", "");
        if (!letters.isEmpty() && letters.equals(letters.toUpperCase(Locale.ROOT))) {
            return leaf;
        }
        return TardisAudioChoiceLogic.folderDisplayName(leaf);
    }

    public static boolean isValidChoice(@Nullable String choice) {
        String v = migrateChoice(choice);
        if (CHOICE_MUTE.equalsIgnoreCase(v)) {
            return true;
        }
        // Registered packs are always valid choices.
        if (TardisSoundPackRegistry.byChoice(v) != null) {
            return true;
        }
        // For unregistered choices only the folder id's form is checked, not whether the folder
        // exists.
        return isValidFolderId(bareLeaf(v));
    }

    /** First event this slot resolves to, or null when nothing plays. */
    @Nullable
    public static ResourceLocation resolveEvent(TardisData data, TardisAudioSlot slot) {
        List<ResourceLocation> list = resolveEvents(data, slot);
        if (list.isEmpty()) {
            return null;
        }
        return list.getFirst();
    }

    public static List<ResourceLocation> resolveEvents(TardisData data, TardisAudioSlot slot) {
        return resolveEvents(data, slot.fileSlot());
    }

    /** All events this cue may play; callers pick which one sounds. */
    public static List<ResourceLocation> resolveEvents(TardisData data, String cueId) {
        // While Chameleon is engaged, door cues may come from the disguised exterior's own folder.
        var shellDoorEvents = chameleonShellDoorEvents(data, cueId);
        if (shellDoorEvents != null) {
            return shellDoorEvents;
        }
        return resolveEvents(data.audioChoice(cueId),
                data.exteriorType(), data.interiorType(), cueId);
    }

    /** While Chameleon is engaged and the console is on the default pack, answers door cues with the
     * exterior folder's own file for that cue. Null = not applicable, so normal resolution applies. */
    @Nullable
    private static List<ResourceLocation> chameleonShellDoorEvents(TardisData data, String cueId) {
        if (data == null || !data.chameleonEngaged()) {
            return null;
        }
        var slot = TardisAudioSlot.byId(cueId);
        if (slot == null || slot.category() != TardisAudioSlot.Category.DOORS) {
            return null;
        }
        // An explicitly chosen pack takes precedence over the exterior's files.
        String choice = migrateChoice(data.audioChoice(cueId));
        // Compared by leaf, so any choice whose leaf is the default pack lets the exterior's own
        // door files take over.
        if (!DEFAULT_PACK.equalsIgnoreCase(bareLeaf(choice))) {
            return null;
        }
        var exterior = data.exteriorType();
        if (exterior == null || !exteriorFolderHasCue(exterior, slot.fileSlot())) {
            return null;
        }
        // For exterior "modid:box" and cue "open", the event id is "modid:box/open".
        return List.of(net.minecraft.resources.ResourceLocation.fromNamespaceAndPath(
                exterior.getNamespace(), exterior.getPath() + "/" + slot.fileSlot()));
    }

    /** True iff the exterior's own sound folder ships this cue file. */
    private static boolean exteriorFolderHasCue(net.minecraft.resources.ResourceLocation exterior, String cueFile) {
        try {
            // For exterior "modid:shells/box" the lookup segments are assets, modid, sounds,
            // shells, box.
            String[] sub = ("sounds/" + exterior.getPath()).split("/");
            String[] lookup = new String[sub.length + 2];
            lookup[0] = "assets";
            lookup[1] = exterior.getNamespace();
            System.arraycopy(sub, 0, lookup, 2, sub.length);
            var info = net.neoforged.fml.ModList.get().getModFileById(exterior.getNamespace());
            if (info == null) {
                // When the exterior's namespace is not a loaded mod id, the same path is looked up
                // in this mod's jar.
                info = net.neoforged.fml.ModList.get().getModFileById("gallifreys_legacy");
            }
            if (info == null) {
                return false;
            }
            var dir = info.getFile().findResource(lookup);
            return dir != null && java.nio.file.Files.isDirectory(dir) && folderHasCue(dir, cueFile);
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Same resolution as {@link #resolveEvents(TardisData, String)} for callers that have a choice
     * and shell types but no {@link TardisData}.
     */
    public static List<ResourceLocation> resolveEvents(@Nullable String slotChoice,
            @Nullable ResourceLocation exteriorType, @Nullable ResourceLocation interiorType, TardisAudioSlot slot) {
        return resolveEvents(slotChoice, exteriorType, interiorType, slot.fileSlot());
    }

    public static List<ResourceLocation> resolveEvents(@Nullable String slotChoice,
            @Nullable ResourceLocation exteriorType, @Nullable ResourceLocation interiorType, String cueId) {
        // Order: mute, then registered pack (explicit sounds, then its folder), then the pack
        // folder by id, then the default pack, then a vanilla sound. An empty list means nothing
        // plays.
        String choice = migrateChoice(slotChoice);
        if (CHOICE_MUTE.equalsIgnoreCase(choice)) {
            return List.of();
        }
        String cue = cueKey(cueId);
        // Guards a blank result from migration; a null choice already became DEFAULT_PACK.
        String pack = choice.isBlank() ? DEFAULT_PACK : choice;
        // A registered pack answers first: its explicit sounds, then its own folder.
        var packDef = TardisSoundPackRegistry.byChoice(pack);
        if (packDef != null) {
            var explicit = packDef.soundsForCue(cue);
            if (!explicit.isEmpty()) {
                return explicit;
            }
            var folderEvent = packDef.folderEvent(cue);
            // folderEvent is only returned when the folder really ships the cue. Otherwise
            // resolution continues with the generic pack lookup below.
            if (hasPackCue(packDef.folderNamespace(), packDef.folder(), cue)) {
                return List.of(folderEvent);
            }
        }
        ResourceLocation fromPack = packEvent(pack, cue);
        // hasSoundAsset only finds a file named exactly "<cue>.ogg". hasPackCueForChoice also
        // accepts numbered variants such as "open1.ogg", so a pack shipping only variants still
        // resolves to the same event id.
        if (hasSoundAsset(fromPack) || hasPackCueForChoice(pack, cue)) {
            return List.of(fromPack);
        }
        // A pack missing this cue falls back to the default pack, then to a vanilla sound.
        if (!DEFAULT_PACK.equals(bareLeaf(pack))) {
            ResourceLocation fallback = packEvent(DEFAULT_PACK, cue);
            if (hasSoundAsset(fallback) || hasPackCue("gallifreys_legacy", DEFAULT_PACK, cue)) {
                return List.of(fallback);
            }
        }
        ResourceLocation vanilla = vanillaFallback(cue);
        return vanilla != null ? List.of(vanilla) : List.of();
    }

    @Nullable
    static ResourceLocation vanillaFallback(String cue) {
        // Last-resort sounds for cues no pack provides.
        return switch (cueKey(cue)) {
            case "open" -> TardisDoorSoundDef.VANILLA_OPEN;
            case "close" -> TardisDoorSoundDef.VANILLA_CLOSE;
            case "reject" -> TardisDoorSoundDef.VANILLA_REJECT;
            case "crash" -> net.minecraft.resources.ResourceLocation.withDefaultNamespace("block.anvil.land");
            case "flight_dance" -> net.minecraft.resources.ResourceLocation.withDefaultNamespace("block.note_block.bell");
            case "flight_dance_done" -> net.minecraft.resources.ResourceLocation.withDefaultNamespace("block.note_block.pling");
            case "flight_dance_fail" -> net.minecraft.resources.ResourceLocation.withDefaultNamespace("block.note_block.bass");
            case "landing_ready" -> net.minecraft.resources.ResourceLocation.withDefaultNamespace("block.note_block.chime");
            default -> null;
        };
    }

    /** Sound-pack root chosen for the takeoff slot. */
    public static ResourceLocation flightRoot(TardisData data) {
        return soundRootForSlot(data, TardisAudioSlot.TAKEOFF);
    }

    /** Resolves the {@code sound_packs/<Folder>} root for a legacy category slot. */
    public static ResourceLocation soundRootForSlot(TardisData data, TardisAudioSlot slot) {
        ResourceLocation root = resolveRoot(data, slot);
        // resolveRoot returns null for mute, so this method never returns null.
        return root != null ? root : rootForPack(DEFAULT_PACK);
    }

    /** Resolves a sound pack root from its choice id ({@code ""} or mute means default). */
    public static ResourceLocation packRoot(@Nullable String choice) {
        String c = migrateChoice(choice);
        // Mute maps to the default root here, whereas resolveRoot returns null for it.
        if (c.isBlank() || CHOICE_MUTE.equalsIgnoreCase(c)) {
            return rootForPack(DEFAULT_PACK);
        }
        return rootForPack(c);
    }

    @Nullable
    public static ResourceLocation resolveRoot(TardisData data, TardisAudioSlot slot) {
        // Reads audioSlotChoice(slot), not audioChoice(cueId) as event resolution does.
        String choice = migrateChoice(data.audioSlotChoice(slot));
        if (CHOICE_MUTE.equalsIgnoreCase(choice)) {
            return null;
        }
        String pack = choice.isBlank() ? DEFAULT_PACK : choice;
        return rootForPack(pack);
    }

    public static float categoryVolume(TardisData data, TardisAudioSlot.Category category) {
        // An enum switch expression without default must cover every category, so adding one fails
        // to compile until it is mapped here.
        return switch (category) {
            case DOORS -> data.audioDoorVolume();
            case FLIGHT -> data.audioFlightVolume();
            case AMBIENT -> data.audioHumVolume();
            case CONSOLE -> data.audioControlVolume();
        };
    }

    public static void play(Level level, BlockPos pos, TardisData data, TardisAudioSlot slot) {
        play(level, pos, data, slot.fileSlot());
    }

    public static void play(Level level, BlockPos pos, TardisData data, String cueId) {
        List<ResourceLocation> ids = resolveEvents(data, cueId);
        if (ids.isEmpty()) {
            return;
        }
        ResourceLocation id = pick(ids, level.getRandom());
        String cue = cueKey(cueId);
        TardisAudioSlot builtin = TardisAudioSlot.byId(cue);
        // A cue that is neither built-in nor registered is treated as a door cue for volume.
        TardisAudioSlot.Category category = builtin != null
                ? builtin.category()
                : TardisAudioCueRegistry.get(cue).map(c -> c.category()).orElse(TardisAudioSlot.Category.DOORS);
        float vol = categoryVolume(data, category);
        float pitch = 1.0F;
        // The chosen pack's own volume/pitch scale the cue.
        String choice = migrateChoice(data.audioChoice(cue));
        var packDef = TardisSoundPackRegistry.byChoice(choice);
        if (packDef != null) {
            vol *= packDef.volume();
            pitch *= packDef.pitch();
        }
        // Near-zero volumes skip playback entirely rather than sending an inaudible sound to
        // clients.
        if (vol <= 0.001F) {
            return;
        }
        // Reject is scaled after the 0.001 silence check. A pack volume of 0.002 therefore still
        // plays, at 0.0006. With volume 1.0 and pitch 1.0, reject plays at 0.3 volume and 0.8
        // pitch.
        if (builtin == TardisAudioSlot.REJECT || "reject".equals(cue)) {
            vol *= 0.3F;
            pitch *= 0.8F;
        }
        // Open and close go through DoorwaySound; every other cue plays as a block sound at pos
        // for all nearby players.
        if (builtin == TardisAudioSlot.OPEN || builtin == TardisAudioSlot.CLOSE) {
            DoorwaySound.play(level, pos, id, vol, pitch);
            return;
        }
        level.playSound(null, pos, SoundEvent.createVariableRangeEvent(id), SoundSource.BLOCKS, vol, pitch);
    }

    /**
     * Plays one file stem through the modular matrix using the console's choice for
     * {@code choiceCue}. Plays the lever fallback sound when nothing resolves.
     */
    public static void playStem(Level level, BlockPos pos, TardisData data, String choiceCue, String fileStem,
            TardisAudioSlot.Category category) {
        String choice = migrateChoice(data.audioChoice(choiceCue));
        // Mute stays silent; only an unresolved stem falls back to the lever sound.
        if (CHOICE_MUTE.equalsIgnoreCase(choice)) {
            return;
        }
        // Goes straight to choice-based resolution, so the Chameleon door override never applies
        // to stems.
        List<ResourceLocation> ids = resolveEvents(choice, data.exteriorType(), data.interiorType(), fileStem);
        if (ids.isEmpty()) {
            ConsoleControlSounds.playLeverFallback(level, pos);
            return;
        }
        ResourceLocation id = pick(ids, level.getRandom());
        float vol = categoryVolume(data, category);
        float pitch = 1.0F;
        var packDef = TardisSoundPackRegistry.byChoice(choice);
        if (packDef != null) {
            vol *= packDef.volume();
            pitch *= packDef.pitch();
        }
        if (vol <= 0.001F) {
            return;
        }
        level.playSound(null, pos, SoundEvent.createVariableRangeEvent(id), SoundSource.BLOCKS, vol, pitch);
    }

    /**
     * Plays a flight cue from the given pack choice at the flight volume, scaled by the given
     * multipliers. Does nothing when muted or when nothing resolves.
     */
    public static void playFlightCue(Level level, Vec3 pos, TardisData data, @Nullable String choice, String fileStem,
            float volumeMul, float pitchMul) {
        String picked = migrateChoice(choice);
        if (CHOICE_MUTE.equalsIgnoreCase(picked)) {
            return;
        }
        List<ResourceLocation> ids = resolveEvents(picked, data.exteriorType(), data.interiorType(), fileStem);
        if (ids.isEmpty()) {
            return;
        }
        ResourceLocation id = pick(ids, level.getRandom());
        // Flight volume 0.8 with volumeMul 0.5 and pack volume 1.0 gives 0.4.
        float vol = categoryVolume(data, TardisAudioSlot.Category.FLIGHT) * volumeMul;
        float pitch = pitchMul;
        var packDef = TardisSoundPackRegistry.byChoice(picked);
        if (packDef != null) {
            vol *= packDef.volume();
            pitch *= packDef.pitch();
        }
        if (vol <= 0.001F) {
            return;
        }
        level.playSound(null, pos.x, pos.y, pos.z, SoundEvent.createVariableRangeEvent(id),
                SoundSource.BLOCKS, vol, pitch);
    }

    public static void playOpen(Level level, BlockPos pos, TardisData data) {
        play(level, pos, data, TardisAudioSlot.OPEN);
    }

    public static void playClose(Level level, BlockPos pos, TardisData data) {
        play(level, pos, data, TardisAudioSlot.CLOSE);
    }

    public static void playLocked(Level level, BlockPos pos, TardisData data) {
        play(level, pos, data, TardisAudioSlot.LOCKED);
    }

    public static void playLock(Level level, BlockPos pos, TardisData data) {
        play(level, pos, data, TardisAudioSlot.LOCK);
    }

    public static void playUnlock(Level level, BlockPos pos, TardisData data) {
        play(level, pos, data, TardisAudioSlot.UNLOCK);
    }

    public static void playReject(Level level, BlockPos pos, TardisData data) {
        play(level, pos, data, TardisAudioSlot.REJECT);
    }

    public static net.minecraft.resources.ResourceLocation shellRoot(TardisData data, TardisAudioSlot slot) {
        return rootForPack(shellPackId(data, slot));
    }

    /** Pack id for the TARDIS's shell and this slot. */
    public static String shellPackId(TardisData data, TardisAudioSlot slot) {
        return shellPackId(data.exteriorType(), data.interiorType(), slot);
    }

    /**
     * Pack id carried by the shell for this slot: the interior for the hum, the exterior otherwise.
     * The shell's pack is returned only when it has the slot's cue file; otherwise the default pack.
     */
    public static String shellPackId(@Nullable net.minecraft.resources.ResourceLocation exteriorType,
                                     @Nullable net.minecraft.resources.ResourceLocation interiorType,
                                     TardisAudioSlot slot) {
        // The hum follows the interior and every other slot the exterior; a missing type uses the
        // TARDIS default.
        net.minecraft.resources.ResourceLocation shell = slot == TardisAudioSlot.HUM
                ? (interiorType != null ? interiorType : TardisData.DEFAULT_INTERIOR)
                : (exteriorType != null ? exteriorType : TardisData.DEFAULT_EXTERIOR);
        String mapped = packIdForShell(shell);
        // A shell whose pack lacks this cue yields the default pack instead.
        if (hasPackCueForChoice(mapped, slot.fileSlot())) {
            return mapped;
        }
        return DEFAULT_PACK;
    }

    /** Shell block id → sound pack id, via the registry's shell aliases. */
    public static String packIdForShell(@Nullable net.minecraft.resources.ResourceLocation shellType) {
        if (shellType == null) {
            return DEFAULT_PACK;
        }
        String leaf = bareLeaf(shellType.getPath());
        var aliased = TardisSoundPackRegistry.packIdForShellAlias(leaf);
        if (aliased != null) {
            return TardisSoundPackRegistry.get(aliased)
                    .map(TardisSoundPackDef::choiceKey)
                    .orElse(aliased.toString());
        }
        String mapped = migrateChoice(leaf);
        // Guards an empty migration result.
        return mapped.isEmpty() ? DEFAULT_PACK : mapped;
    }

    /** Event id under one sound pack folder, by enum slot. */
    public static ResourceLocation packEvent(String packId, TardisAudioSlot slot) {
        return packEvent(packId, slot.fileSlot());
    }

    /**
     * Event id under one sound pack folder, by cue name. Accepts a registered pack's choice key,
     * a canonical choice key ({@code namespace:folder}), or a bare leaf (a folder in this mod).
     */
    public static ResourceLocation packEvent(String packId, String slotFile) {
        var def = TardisSoundPackRegistry.byChoice(packId);
        if (def != null) {
            return ResourceLocation.fromNamespaceAndPath(def.folderNamespace(),
                    FOLDER_PACKS + "/" + def.folder() + "/" + slotFile);
        }
        String ns = "gallifreys_legacy";
        String folder = bareLeaf(packId);
        // A namespaced id takes its namespace from the parse; an unparseable one stays in this
        // mod's namespace.
        if (packId != null && packId.contains(":")) {
            var rl = net.minecraft.resources.ResourceLocation.tryParse(packId);
            if (rl != null) {
                ns = rl.getNamespace();
                folder = bareLeaf(rl.getPath());
            }
        }
        return ResourceLocation.fromNamespaceAndPath(ns, FOLDER_PACKS + "/" + folder + "/" + slotFile);
    }

    /** True when {@code namespace} ships {@code sound_packs/<folder>/<slot>.ogg} for this cue. */
    public static boolean hasPackCue(String namespace, String folder, TardisAudioSlot slot) {
        return hasPackCue(namespace, folder, slot.fileSlot());
    }

    public static boolean hasPackCue(String namespace, String folder, String cueFile) {
        try {
            java.nio.file.Path dir = null;
            if (net.neoforged.fml.ModList.get().getModFileById(namespace) != null) {
                dir = net.neoforged.fml.ModList.get().getModFileById(namespace).getFile().findResource(
                        "assets", namespace, "sounds", FOLDER_PACKS, folder);
            }
            // A foreign namespace that is not loaded is retried against the same folder name in
            // this mod's jar.
            if (net.neoforged.fml.ModList.get().getModFileById(namespace) == null && !"gallifreys_legacy".equals(namespace)) {
                // Fall back to the same folder name in this mod's own jar.
                var defMod = net.neoforged.fml.ModList.get().getModFileById("gallifreys_legacy");
                if (defMod != null) {
                    dir = defMod.getFile().findResource("assets",
                            "gallifreys_legacy", "sounds",
                            FOLDER_PACKS, folder);
                }
            }
            if (dir == null || !java.nio.file.Files.isDirectory(dir)) {
                return false;
            }
            // Matching is case-insensitive. For cue "open", the names "open.ogg", "Open.OGG",
            // "open1.ogg" and "open12.ogg" match; "open_1.ogg" and "opening.ogg" do not.
            // Pattern.quote keeps regex characters in a cue name literal.
            String slotName = cueFile.toLowerCase(Locale.ROOT);
            try (Stream<java.nio.file.Path> files = java.nio.file.Files.list(dir)) {
                return files.anyMatch(file -> {
                    if (!java.nio.file.Files.isRegularFile(file)) {
                        return false;
                    }
                    String name = file.getFileName().toString().toLowerCase(Locale.ROOT);
                    return name.equals(slotName + ".ogg") || name.matches(java.util.regex.Pattern.quote(slotName) + "\\d+\\.ogg");
                });
            }
        } catch (Throwable t) {
            // Any I/O or lookup failure reports the cue as absent.
            return false;
        }
    }

    /** Drops the scanned pack lists so they are rebuilt on next use. */
    public static void clearCache() {
        // Pack labels are kept; only the per-cue picker lists are rebuilt.
        VARIANTS.clear();
    }

    private static ResourceLocation rootForPack(String pack) {
        // Registry def → its declared folder; canonical choice key → parse and use as declared;
        // bare leaf → this mod's own folder.
        var def = TardisSoundPackRegistry.byChoice(pack);
        if (def != null) {
            return ResourceLocation.fromNamespaceAndPath(def.folderNamespace(), FOLDER_PACKS + "/" + def.folder());
        }
        if (pack != null && pack.contains(":")) {
            var rl = net.minecraft.resources.ResourceLocation.tryParse(pack);
            if (rl != null) {
                return ResourceLocation.fromNamespaceAndPath(rl.getNamespace(), FOLDER_PACKS + "/" + bareLeaf(rl.getPath()));
            }
        }
        return TardisMod.id(FOLDER_PACKS + "/" + bareLeaf(pack));
    }

    private static boolean hasPackCueForChoice(String choice, String cueFile) {
        var def = TardisSoundPackRegistry.byChoice(choice);
        if (def != null) {
            return def.providesCue(cueFile);
        }
        if (choice != null && choice.contains(":")) {
            var rl = net.minecraft.resources.ResourceLocation.tryParse(choice);
            if (rl != null) {
                return hasPackCue(rl.getNamespace(), bareLeaf(rl.getPath()), cueFile);
            }
        }
        // Bare leaf → a folder in this mod's own jar.
        return hasPackCue("gallifreys_legacy", bareLeaf(choice), cueFile);
    }

    private static ResourceLocation pick(List<ResourceLocation> ids, RandomSource random) {
        // A single entry returns without drawing from the random source. An empty list must never
        // reach this method, because nextInt(0) throws; every caller returns early on empty.
        if (ids.size() == 1) {
            return ids.getFirst();
        }
        return ids.get(random.nextInt(ids.size()));
    }

    private static void ensureScanned(TardisAudioSlot slot) {
        ensureScanned(slot.fileSlot());
    }

    private static void ensureScanned(String cueId) {
        String cue = cueKey(cueId);
        // Check-then-put is not atomic: concurrent first calls for one cue may both scan, and the
        // later put wins.
        if (VARIANTS.containsKey(cue)) {
            return;
        }
        LinkedHashMap<String, String> found = new LinkedHashMap<>();
        // The scan looks for the flight file stem first, then the console control stem, then the
        // cue itself.
        String scanCue = FlightAudio.fileStem(cue);
        if (scanCue == null || scanCue.isBlank()) {
            scanCue = ConsoleControlSounds.scanStem(cue);
        }
        if (scanCue == null || scanCue.isBlank()) {
            scanCue = cue;
        }
        // Jar folders are added first. putIfAbsent then keeps a jar entry's folder-derived name
        // when a registered pack shares its key.
        scanJarPacks(scanCue, found);
        // Registered packs that provide this cue.
        for (var def : TardisSoundPackRegistry.all()) {
            if (def.providesCue(scanCue) || def.providesCue(cue)) {
                found.putIfAbsent(def.choiceKey(), def.displayName().getString());
            }
        }
        TardisAudioSlot builtin = TardisAudioSlot.byId(scanCue);
        if (builtin == null) {
            builtin = TardisAudioSlot.byId(cue);
        }
        BiConsumer<TardisAudioSlot, Map<String, String>> scanner = clientScanner;
        // The client scanner only runs for built-in slots and may add to or overwrite entries in
        // the found map.
        if (scanner != null && builtin != null) {
            scanner.accept(builtin, found);
        }
        LinkedHashMap<String, String> sorted = new LinkedHashMap<>();
        java.util.Set<String> seenEffective = new java.util.LinkedHashSet<>();
        // Default first, then A–Z by display name.
        found.entrySet().stream().sorted((a, b) -> {
            boolean aDef = DEFAULT_PACK.equalsIgnoreCase(bareLeaf(a.getKey()));
            boolean bDef = DEFAULT_PACK.equalsIgnoreCase(bareLeaf(b.getKey()));
            if (aDef != bDef) {
                return aDef ? -1 : 1;
            }
            int byName = String.CASE_INSENSITIVE_ORDER.compare(
                    a.getValue() != null ? a.getValue() : a.getKey(),
                    b.getValue() != null ? b.getValue() : b.getKey());
            if (byName != 0) {
                return byName;
            }
            return String.CASE_INSENSITIVE_ORDER.compare(a.getKey(), b.getKey());
        }).forEach(e -> {
            // Several keys can migrate to the same pack; keep only the first seen per effective pack.
            String effective = migrateChoice(e.getKey()).toLowerCase(Locale.ROOT);
            if (seenEffective.add(effective)) {
                sorted.put(e.getKey(), e.getValue());
            }
        });
        // Stored under the normalised cue, not the scan stem, matching the lookups in listVariants
        // and variantDisplayName.
        VARIANTS.put(cue, sorted);
    }

    /** Scans every mod's {@code sound_packs} folder. Any subfolder carrying the cue's file joins
     * the picker; the folder name is the pack id. */
    private static void scanJarPacks(String cueFile, Map<String, String> out) {
        for (var mod : net.neoforged.fml.ModList.get().getMods()) {
            String namespace = mod.getModId();
            try {
                var info = net.neoforged.fml.ModList.get().getModFileById(namespace);
                if (info == null) {
                    continue;
                }
                var dir = info.getFile().findResource("assets", namespace, "sounds", FOLDER_PACKS);
                if (dir == null || !java.nio.file.Files.isDirectory(dir)) {
                    continue;
                }
                try (Stream<java.nio.file.Path> children = java.nio.file.Files.list(dir)) {
                    for (java.nio.file.Path child : (Iterable<java.nio.file.Path>) children::iterator) {
                        if (!java.nio.file.Files.isDirectory(child)) {
                            continue;
                        }
                        // The choice key uses the normalised name, but the display name comes from
                        // the original folder name, so the initialism case check still sees "NEW"
                        // rather than its normalised form.
                        String original = child.getFileName().toString();
                        String name = normalizeFolderId(original);
                        if (!isValidFolderId(name)) {
                            continue;
                        }
                        if (!folderHasCue(child, cueFile)) {
                            continue;
                        }
                        // This mod's own packs keep their bare name.
                        String choice = "gallifreys_legacy".equals(namespace)
                                ? name
                                : namespace + ":" + name;
                        out.putIfAbsent(choice, folderDisplayName(original));
                    }
                }
            } catch (Throwable t) {
                // One mod's unreadable jar is logged at debug and skipped; scanning continues with
                // the next mod.
                com.garnelia.gallifreyslegacy.TardisMod.LOGGER.debug("sound_packs jar scan skipped for {}: {}", namespace, t.toString());
            }
        }
    }

    /** Does this sound-pack folder ship the requested cue, including numbered variants? */
    private static boolean folderHasCue(java.nio.file.Path folder, String cueFile) {
        String slotName = cueFile.toLowerCase(Locale.ROOT);
        try (Stream<java.nio.file.Path> files = java.nio.file.Files.list(folder)) {
            return files.anyMatch(file -> {
                if (!java.nio.file.Files.isRegularFile(file)) {
                    return false;
                }
                String name = file.getFileName().toString().toLowerCase(Locale.ROOT);
                return name.equals(slotName + ".ogg") || name.matches(java.util.regex.Pattern.quote(slotName) + "\\d+\\.ogg");
            });
        } catch (Throwable t) {
            // If the folder cannot be listed, only the exact "<cue>.ogg" is checked, so numbered
            // variants are not seen.
            return java.nio.file.Files.isRegularFile(folder.resolve(slotName + ".ogg"));
        }
    }

    private static boolean hasSoundAsset(ResourceLocation eventId) {
        try {
            // "gallifreys_legacy:sound_packs/default/open" is checked as
            // assets/gallifreys_legacy/sounds/sound_packs/default/open.ogg.
            String[] sub = ("sounds/" + eventId.getPath() + ".ogg").split("/");
            String[] lookup = new String[sub.length + 2];
            lookup[0] = "assets";
            lookup[1] = eventId.getNamespace();
            System.arraycopy(sub, 0, lookup, 2, sub.length);
            var info = net.neoforged.fml.ModList.get().getModFileById(eventId.getNamespace());
            if (info == null) {
                // A namespace that is not a loaded mod id is looked up in this mod's jar.
                info = net.neoforged.fml.ModList.get().getModFileById("gallifreys_legacy");
            }
            if (info == null) {
                return false;
            }
            java.nio.file.Path file = info.getFile().findResource(lookup);
            return file != null && java.nio.file.Files.isRegularFile(file);
        } catch (Throwable t) {
            return false;
        }
    }

    private static String cueKey(@Nullable String cueId) {
        // " Open " and "OPEN" both become "open"; null becomes "".
        return cueId == null ? "" : cueId.trim().toLowerCase(Locale.ROOT);
    }

    private static String bareLeaf(String raw) {
        return TardisAudioChoiceLogic.bareLeaf(raw);
    }
}
