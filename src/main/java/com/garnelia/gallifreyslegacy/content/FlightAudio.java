package com.garnelia.gallifreyslegacy.content;

import com.garnelia.gallifreyslegacy.TardisMod;
import com.garnelia.gallifreyslegacy.api.audio.TardisAudioApi;
import com.garnelia.gallifreyslegacy.api.audio.TardisAudioSlot;
import com.garnelia.gallifreyslegacy.data.TardisData;
import com.garnelia.gallifreyslegacy.network.console.ConsoleOpenPayload;

import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Flight audio cues, grouped into an exterior and an interior list so the console Audio
 * category is a menu of category -> flight -> exterior/interior (-> cue). The interior
 * list carries its own takeoff/land/crash cues plus the flight loop.
 */
public final class FlightAudio {
    public static final String EXTERIOR = "exterior";
    public static final String INTERIOR = "interior";
    /**
     * Interior cue ids are both the persisted choice id and the sound-file stem.
     */
    public static final String INTERIOR_TAKEOFF = "interior_takeoff";
    public static final String INTERIOR_LAND = "interior_land";
    public static final String INTERIOR_CRASH = "interior_crash";

    /** One chooser cue: persisted choice id, the sound-file stem it plays, and its label. */
    public record Cue(String choiceId, String fileStem, String labelKey) {
        public Component label() {
            return Component.translatable(labelKey);
        }
    }

    /**
     * Exterior cues reuse the builtin slot file names as both their choice id and their stem.
     */
    private static final List<Cue> EXTERIOR_CUES = List.of(
            new Cue(TardisAudioSlot.TAKEOFF.fileSlot(), TardisAudioSlot.TAKEOFF.fileSlot(),
                    "gallifreys_legacy.console.gui.audio.slot.takeoff"),
            new Cue(TardisAudioSlot.LAND.fileSlot(), TardisAudioSlot.LAND.fileSlot(),
                    "gallifreys_legacy.console.gui.audio.slot.land"),
            new Cue(TardisAudioSlot.CRASH.fileSlot(), TardisAudioSlot.CRASH.fileSlot(),
                    "gallifreys_legacy.console.gui.audio.slot.crash"));

    /**
     * This list sets the menu order. groupOf searches it, so the FLIGHT loop counts as interior.
     */
    private static final List<Cue> INTERIOR_CUES = List.of(
            new Cue(INTERIOR_TAKEOFF, INTERIOR_TAKEOFF, "gallifreys_legacy.console.gui.audio.slot.takeoff"),
            new Cue(TardisAudioSlot.FLIGHT.fileSlot(), TardisAudioSlot.FLIGHT.fileSlot(),
                    "gallifreys_legacy.console.gui.audio.slot.flight"),
            new Cue(INTERIOR_LAND, INTERIOR_LAND, "gallifreys_legacy.console.gui.audio.slot.land"),
            new Cue(INTERIOR_CRASH, INTERIOR_CRASH, "gallifreys_legacy.console.gui.audio.slot.crash"));

    private FlightAudio() {}

    /** Registers the interior-only cues (takeoff/land/crash) in the generic audio cue registry. */
    public static void registerCues() {
        // Only these three ids are registered here. The other cues in both lists use
        // TardisAudioSlot file slots.
        TardisAudioApi.registerCue(INTERIOR_TAKEOFF, TardisAudioSlot.Category.FLIGHT,
                Component.translatable("gallifreys_legacy.console.gui.audio.slot.takeoff"));
        TardisAudioApi.registerCue(INTERIOR_LAND, TardisAudioSlot.Category.FLIGHT,
                Component.translatable("gallifreys_legacy.console.gui.audio.slot.land"));
        TardisAudioApi.registerCue(INTERIOR_CRASH, TardisAudioSlot.Category.FLIGHT,
                Component.translatable("gallifreys_legacy.console.gui.audio.slot.crash"));
    }

    public static boolean isGroup(@Nullable String id) {
        return EXTERIOR.equals(id) || INTERIOR.equals(id);
    }

    public static List<String> groups() {
        return List.of(EXTERIOR, INTERIOR);
    }

    public static List<Cue> cues(String group) {
        // Any group other than "interior", including null, gets the exterior list.
        return INTERIOR.equals(group) ? INTERIOR_CUES : EXTERIOR_CUES;
    }

    /** Which list a flight choice belongs to. */
    public static String groupOf(@Nullable String choiceId) {
        // Null and unrecognised ids fall back to the exterior group.
        if (choiceId == null) return EXTERIOR;
        for (Cue cue : INTERIOR_CUES) {
            // The match is exact, with no trim or lowercasing, unlike fileStem.
            if (cue.choiceId().equals(choiceId)) return INTERIOR;
        }
        return EXTERIOR;
    }

    public static Component groupLabel(String group) {
        return Component.translatable(INTERIOR.equals(group)
                ? "gallifreys_legacy.console.gui.audio.flight.interior"
                : "gallifreys_legacy.console.gui.audio.flight.exterior");
    }

    /** The sound-file stem a flight choice plays; {@code null} for non-flight ids. */
    @Nullable
    public static String fileStem(@Nullable String choiceId) {
        if (choiceId == null) return null;
        // Ids are trimmed and lowercased before matching, and the exterior list is checked first.
        String key = choiceId.trim().toLowerCase(Locale.ROOT);
        for (Cue cue : EXTERIOR_CUES) {
            if (cue.choiceId().equals(key)) return cue.fileStem();
        }
        for (Cue cue : INTERIOR_CUES) {
            if (cue.choiceId().equals(key)) return cue.fileStem();
        }
        return null;
    }

    /** The generic slot an interior cue defers to when left unset. */
    @Nullable
    public static TardisAudioSlot inheritSlot(@Nullable String choiceId) {
        // Exact match only; anything else, including null, returns null.
        if (INTERIOR_TAKEOFF.equals(choiceId)) return TardisAudioSlot.TAKEOFF;
        if (INTERIOR_LAND.equals(choiceId)) return TardisAudioSlot.LAND;
        if (INTERIOR_CRASH.equals(choiceId)) return TardisAudioSlot.CRASH;
        return null;
    }

    /** The pack choice an interior cue currently shows: its own non-blank setting, else the
     *  choice of the slot it defers to. */
    public static String displayedChoice(ConsoleOpenPayload data, String choiceId) {
        TardisAudioSlot inherit = inheritSlot(choiceId);
        // Ids that inherit nothing return their own choice, or "" when data is null.
        if (inherit == null || data == null) {
            return data == null ? "" : data.audioChoice(choiceId);
        }
        String explicit = data.audioChoice(choiceId);
        // A null or blank setting falls back to the inherited slot's choice.
        return explicit != null && !explicit.isBlank() ? explicit : data.audioChoice(inherit);
    }

    /** Sound root of the pack the interior takeoff plays: its own choice if set, else the
     *  takeoff slot's root. */
    public static ResourceLocation interiorTakeoffRoot(TardisData data) {
        return packRoot(data, INTERIOR_TAKEOFF, TardisAudioSlot.TAKEOFF);
    }

    /**
     * Same rule as interiorTakeoffRoot, using the LAND slot.
     */
    public static ResourceLocation interiorLandRoot(TardisData data) {
        return packRoot(data, INTERIOR_LAND, TardisAudioSlot.LAND);
    }

    /** Plays the crash sound at the shell in the exterior world and to every player in the
     *  interior, scaled by the flight category volume. */
    public static void playCrash(ServerLevel exterior, TardisData data, Vec3 shell) {
        // The volume is checked before the 0.9 scale, while playGravityFall checks after it. Both
        // play "tardis/fall" at 0.9 × the category volume.
        float vol = TardisAudioMatrix.categoryVolume(data, TardisAudioSlot.Category.FLIGHT);
        if (vol <= 0.001F) return;
        playAt(exterior, data, shell, TardisMod.id("tardis/fall"), vol * 0.9F);
    }

    /** Plays the fall sound at the shell and to every player in the interior. */
    public static void playGravityFall(ServerLevel exterior, TardisData data, Vec3 shell) {
        float vol = 0.9F * TardisAudioMatrix.categoryVolume(data, TardisAudioSlot.Category.FLIGHT);
        if (vol <= 0.001F) return;
        playAt(exterior, data, shell, TardisMod.id("tardis/fall"), vol);
    }

    private static void playAt(ServerLevel exterior, TardisData data, Vec3 shell,
                               ResourceLocation cue, float vol) {
        SoundEvent sound = SoundEvent.createVariableRangeEvent(cue);
        exterior.playSound(null, shell.x, shell.y, shell.z, sound, SoundSource.BLOCKS, vol, 1.0F);
        // If the interior level is not loaded, only the exterior hears the sound.
        ServerLevel interior = exterior.getServer().getLevel(data.interiorDimension());
        if (interior == null) return;
        for (ServerPlayer player : interior.players()) {
            player.playNotifySound(sound, SoundSource.BLOCKS, vol, 1.0F);
        }
    }

    private static ResourceLocation packRoot(TardisData data, String choiceId, TardisAudioSlot inherit) {
        // The slot is only used when the id is absent. Any stored entry, blank included, goes to
        // packRoot, unlike displayedChoice, which treats blank as unset.
        if (!data.extraAudioChoices().containsKey(choiceId)) {
            return TardisAudioMatrix.soundRootForSlot(data, inherit);
        }
        return TardisAudioMatrix.packRoot(data.audioChoice(choiceId));
    }
}
