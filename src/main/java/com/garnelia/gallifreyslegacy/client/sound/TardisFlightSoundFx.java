/*
 * Plays positional takeoff and landing cues on the client for each TARDIS that is phasing in or
 * out, driven once per tick by clientTick. Each tick gathers sources from the scan, keeps recently
 * seen ones for 40 ticks through scan gaps, and inside a cabin lets a source at the flight door
 * override the player's own TARDIS. Each source gets a volume from acoustic distance and the
 * pack's phase envelope, then either steers its playing cue or starts one at the clip position
 * matching phase progress. Per-leg sets record which cues have started or been mostly heard, so a
 * phase is not replayed.
 */
package com.garnelia.gallifreyslegacy.client.sound;

import com.garnelia.gallifreyslegacy.TardisMod;
import com.garnelia.gallifreyslegacy.api.client.TardisClientApi;
import com.garnelia.gallifreyslegacy.blockentity.TardisInteriorDoorBlockEntity;
import com.garnelia.gallifreyslegacy.client.TardisClientFlight;
import com.garnelia.gallifreyslegacy.client.TardisClientScan;
import com.garnelia.gallifreyslegacy.content.TardisFlightSounds;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Client-only: 3D materialise (land) / dematerialise (take off) cues for every TARDIS in audio range.
 *
 * <p>Volume follows the distance to the <b>exterior shell</b> anchor and is scaled by the
 * shell's phase envelope so the hum fades in sync with the shell.</p>
 */
public final class TardisFlightSoundFx {

    /** Full volume inside this radius. */
    private static final double INNER = 3.0;
    /** Inaudible beyond this radius outside the cabin. */
    private static final double OUTER = 32.0;
    /** Full volume. */
    private static final float BASE = 1.0f;
    /** Volume floor outside the cabin. */
    private static final float FLOOR = 0f;
    /** Volume floor inside the cabin. */
    private static final float CABIN_FLOOR = 0.28f;
    /** Below this, a cue starts almost silent and an already-started leg is not restarted. */
    private static final float START_MIN_VOLUME = 0.22f;
    /** Hold a source this long after losing it from the scan. */
    private static final int SESSION_RETAIN_TICKS = 40; // 2s @ 20 TPS
    private static final float FADE_IN_START_VOLUME = 0.03f;
    private static final float STABLE_PITCH = 1.0f;

    /**
     * Snapshot of one phasing TARDIS. Phase 1 is takeoff and 2 is landing, phaseProgress runs 0–1
     * through that phase, and cabin marks a source built from the interior flight door rather than
     * the scan.
     */
    private record Source(
            Vec3 anchor,
            int phase,
            ResourceLocation exteriorType,
            ResourceLocation soundRoot,
            ResourceLocation landSoundRoot,
            float phaseProgress,
            long phaseEndGameTime,
            boolean cabin) {}

    /** One materialisation per TARDIS, phase and flight departure. */
    private record PhaseLegKey(UUID tardisId, int phase, long flightDeparture) {}

    /**
     * Pairs a playing cue with the leg it was started for, so a later tick can tell whether the
     * same materialisation is still in progress.
     */
    private record ActiveSlot(TardisFlightSoundInstance inst, PhaseLegKey leg) {}

    /**
     * Holds at most one playing cue per TARDIS id.
     */
    private static final Map<UUID, ActiveSlot> ACTIVE = new HashMap<>();
    /** Ignore restart attempts once a cue has played this far (anim still showed phase). */
    private static final float TAIL_ALREADY_HEARD = 0.72f;
    /**
     * Legs that have started a cue; they are pruned in clientTick once their LEG_END has passed
     * and their phase is gone.
     */
    private static final Set<PhaseLegKey> LEGS_STARTED = new HashSet<>();
    /**
     * Legs whose cue had reached TAIL_ALREADY_HEARD when it ended; skipRestart never starts these
     * again.
     */
    private static final Set<PhaseLegKey> LEGS_DONE = new HashSet<>();
    /**
     * The clientAge tick until which a leg is kept in LEGS_STARTED: the cue's remaining length
     * plus SESSION_RETAIN_TICKS.
     */
    private static final Map<PhaseLegKey, Long> LEG_END = new HashMap<>();
    /** Last known phasing source — survives scan gaps during shell fade-out. */
    private static final Map<UUID, Source> STICKY_SHELL = new HashMap<>();
    /**
     * clientAge deadline for each STICKY_SHELL entry, pushed forward each tick the scan still
     * reports that TARDIS.
     */
    private static final Map<UUID, Integer> STICKY_UNTIL = new HashMap<>();
    /**
     * Counts ticks while a level and player exist and serves as the clock for every deadline here;
     * stopAll does not reset it.
     */
    private static int clientAge;

    private TardisFlightSoundFx() {}

    /** 0–1 playback progress for a TARDIS still playing phase audio (after scan entry leaves). */
    public static float playbackProgress(@Nullable UUID tardisId) {
        if (tardisId == null) {
            return 0f;
        }
        ActiveSlot slot = ACTIVE.get(tardisId);
        return slot != null ? slot.inst().playbackProgress() : 0f;
    }

    /** True while a scan-tracked TARDIS still has an in-flight materialisation sound. */
    public static boolean isCueActive(@Nullable UUID tardisId) {
        if (tardisId == null) {
            return false;
        }
        ActiveSlot slot = ACTIVE.get(tardisId);
        // A slot alone is not enough: the sound manager must still be playing the instance.
        return slot != null
                && Minecraft.getInstance().getSoundManager().isActive(slot.inst());
    }

    public static void clientTick() {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        LocalPlayer player = mc.player;
        if (level == null || player == null) {
            stopAll(mc);
            return;
        }
        clientAge++;

        Map<UUID, Source> sources = collectSources();
        // Drops cues that stopped or that the sound manager no longer plays. A cue that had played
        // at least 72% marks its leg done, so it is not replayed from the tail.
        Iterator<Map.Entry<UUID, ActiveSlot>> activeIt = ACTIVE.entrySet().iterator();
        while (activeIt.hasNext()) {
            Map.Entry<UUID, ActiveSlot> e = activeIt.next();
            TardisFlightSoundInstance inst = e.getValue().inst();
            if (!inst.isStopped() && mc.getSoundManager().isActive(inst)) {
                continue;
            }
            if (inst.playbackProgress() >= TAIL_ALREADY_HEARD) {
                LEGS_DONE.add(e.getValue().leg());
            }
            if (!inst.isStopped()) {
                mc.getSoundManager().stop(inst);
            }
            activeIt.remove();
        }
        // One cue per leg — a leg is forgotten only once its cue window has passed and its phase is gone.
        LEGS_STARTED.removeIf(key -> {
            Long end = LEG_END.get(key);
            if (end != null && clientAge <= end) {
                return false;
            }
            long dep = TardisClientFlight.flightDeparture();
            if (dep > 0L && key.flightDeparture() != dep) {
                return true;
            }
            Source live = sources.get(key.tardisId());
            if (live != null && live.phase() == key.phase()) {
                return false;
            }
            Source sticky = STICKY_SHELL.get(key.tardisId());
            return sticky == null || sticky.phase() != key.phase();
        });
        // Done markers and end times are kept only for legs that are still started.
        LEG_END.entrySet().removeIf(entry -> !LEGS_STARTED.contains(entry.getKey()));
        LEGS_DONE.removeIf(key -> !LEGS_STARTED.contains(key));

        // Sticky sources expire once clientAge passes their deadline; a missing deadline counts as
        // 0, so such an entry is removed at once.
        STICKY_SHELL.entrySet().removeIf(entry -> {
            int until = STICKY_UNTIL.getOrDefault(entry.getKey(), 0);
            if (clientAge <= until) {
                return false;
            }
            STICKY_UNTIL.remove(entry.getKey());
            return true;
        });

        Vec3 ear = player.position();
        for (Map.Entry<UUID, Source> entry : sources.entrySet()) {
            UUID id = entry.getKey();
            Source src = entry.getValue();
            PhaseLegKey leg = legKeyFor(id, src);
            // Acoustic distance from the ear to the shell anchor.
            float volume = volumeAt(TardisClientScan.interiorAcousticDistance(ear, src.anchor()));
            ResourceLocation envelopeRoot = packRootForPhase(src);
            // Materialisation hum follows the pack's phase envelope, like the shell.
            volume *= TardisFlightSync.exteriorVolumeScale(envelopeRoot, src.phase(), src.phaseProgress());

            ActiveSlot slot = ACTIVE.get(id);
            if (slot != null) {
                boolean sameMaterialisation = slot.leg().equals(leg);
                // The same phase under a different key happens when the departure or phase-end
                // part of the key changes mid-phase. One case is a cabin source with no local
                // departure, whose phaseEnd moves every tick. Restarting here would replay the
                // cue.
                if (!sameMaterialisation && slot.leg().phase() == src.phase()) {
                    // Same phase under a new leg key — keep the playing cue and track the new leg.
                    slot.inst().setTargetVolume(volume);
                    LEGS_STARTED.add(leg);
                    LEG_END.merge(leg, heardUntil(src), Math::max);
                    continue;
                }
                if (sameMaterialisation) {
                    slot.inst().setTargetVolume(volume);
                    LEG_END.merge(leg, heardUntil(src), Math::max);
                    continue;
                }
                // A different phase (takeoff to landing or back) cuts the old cue before the new
                // one is considered.
                mc.getSoundManager().stop(slot.inst());
                ACTIVE.remove(id);
                slot = null;
            }

            // A source already at or past 0.995 gets a cue only if this leg never started and the
            // local flight has just entered the matching phase. In that case the clip plays from
            // the start instead of its last sliver.
            float startAt = cueStartProgress(src);
            if (startAt >= 0.995f) {
                boolean freshLeg = !LEGS_STARTED.contains(leg) && freshPhase(src);
                if (!freshLeg) {
                    continue;
                }
                startAt = 0f;
            }
            if (skipRestart(id, src.phase(), leg, startAt, volume)) {
                continue;
            }

            ResourceLocation soundId = resolveSound(mc, src);
            if (soundId == null) {
                continue;
            }
            String soundSlot = src.phase() == 1 ? "takeoff" : "land";
            // Quiet sources start at 0.0015 instead of 0.03, so a distant cue does not blip before
            // easing to its target.
            float startVolume = volume < START_MIN_VOLUME ? 0.0015f : FADE_IN_START_VOLUME;
            TardisFlightSoundInstance started = new TardisFlightSoundInstance(
                    soundId, startVolume, STABLE_PITCH, startAt, packRootForPhase(src), soundSlot);
            started.setTargetVolume(volume);
            LEGS_STARTED.add(leg);
            // put rather than merge, so a newly started cue resets the leg's end time.
            LEG_END.put(leg, heardUntil(src));
            ACTIVE.put(id, new ActiveSlot(started, leg));
            mc.getSoundManager().play(started);
        }
    }

    /**
     * Refuses a start in three cases. The leg's cue was already mostly heard. The start point is
     * at or past 72% and any leg for this TARDIS and phase, from any departure, has started. Or
     * this leg has started and the source is now quieter than START_MIN_VOLUME.
     */
    private static boolean skipRestart(UUID id, int phase, PhaseLegKey leg, float startAt, float volume) {
        if (LEGS_DONE.contains(leg)) {
            return true;
        }
        if (startAt >= TAIL_ALREADY_HEARD) {
            for (PhaseLegKey started : LEGS_STARTED) {
                if (started.tardisId().equals(id) && started.phase() == phase) {
                    return true;
                }
            }
        }
        return LEGS_STARTED.contains(leg) && volume < START_MIN_VOLUME;
    }

    /** Where in the clip to start — always follow phaseProgress. */
    private static float cueStartProgress(Source src) {
        return Mth.clamp(src.phaseProgress(), 0f, 1f);
    }

    /** True only within the first second of the matching local flight phase. */
    private static boolean freshPhase(Source src) {
        // Phase 1 matches local takeoff (state 1) and phase 2 matches local landing (state 3).
        int state = TardisClientFlight.flightState();
        boolean matching = src.phase() == 1
                ? state == 1
                : state == 3 && src.phase() == 2;
        return matching && TardisClientFlight.phaseTicks() <= 20;
    }

    /**
     * Example: a 100-tick cue at progress 0.25 leaves 75 ticks, so the leg is held until clientAge
     * + 75 + 40. The max with 1 keeps a zero or negative duration from giving a negative
     * remainder.
     */
    private static long heardUntil(Source src) {
        int dur = Math.max(1, cueDuration(src));
        float start = Mth.clamp(src.phaseProgress(), 0f, 1f);
        int remain = (int) ((1f - start) * dur);
        return (long) clientAge + remain + SESSION_RETAIN_TICKS;
    }

    /**
     * The local flight's departure identifies the leg when it is above 0; otherwise the source's
     * phaseEndGameTime is used as the session part of the key.
     */
    private static PhaseLegKey legKeyFor(UUID id, Source src) {
        long session = TardisClientFlight.flightDeparture();
        if (session <= 0L) {
            session = src.phaseEndGameTime();
        }
        return new PhaseLegKey(id, src.phase(), session);
    }

    /**
     * Scan entries take priority and refresh their sticky copy and deadline. Sticky copies fill
     * only the TARDISes the scan missed, with progress advanced by refreshProgress. When the
     * player is inside a TARDIS, the door source then overrides or removes that TARDIS's entry.
     */
    private static Map<UUID, Source> collectSources() {
        Map<UUID, Source> out = new HashMap<>();
        for (Map.Entry<UUID, TardisClientScan.PhasingSource> entry : TardisClientScan.phasingSources().entrySet()) {
            Source src = fromPhasing(entry.getValue());
            out.put(entry.getKey(), src);
            STICKY_SHELL.put(entry.getKey(), src);
            STICKY_UNTIL.put(entry.getKey(), clientAge + SESSION_RETAIN_TICKS);
        }
        // Keep recent phasing sources through scan gaps.
        for (Map.Entry<UUID, Source> entry : STICKY_SHELL.entrySet()) {
            out.putIfAbsent(entry.getKey(), refreshProgress(entry.getKey(), entry.getValue()));
        }
        if (TardisClientScan.isPlayerInTardisInterior()) {
            collectInteriorSources(out, false);
        }
        return out;
    }

    private static Source fromPhasing(TardisClientScan.PhasingSource src) {
        return new Source(
                src.anchor(), src.phase(), src.exteriorType(),
                src.soundRoot(), src.landSoundRoot(),
                src.phaseProgress(), src.phaseEndGameTime(), false);
    }

    /**
     * Progress never moves backwards. It takes the largest of the stored progress, the playing
     * cue's progress and, when the local flight is in the matching phase, the local takeoff or
     * landing progress. The refreshed copy goes only into this tick's map, while STICKY_SHELL
     * keeps the stored one.
     */
    private static Source refreshProgress(UUID tardisId, Source src) {
        float progress = src.phaseProgress();
        float audio = playbackProgress(tardisId);
        if (audio > progress) {
            progress = audio;
        }
        if (src.phase() == 1 && TardisClientFlight.flightState() == 1) {
            progress = Math.max(progress, TardisClientFlight.takeoffProgress());
        } else if (src.phase() == 2
                && TardisClientFlight.flightState() == 3) {
            progress = Math.max(progress, TardisClientFlight.landingProgress());
        }
        return new Source(src.anchor(), src.phase(), src.exteriorType(),
                src.soundRoot(), src.landSoundRoot(), progress, src.phaseEndGameTime(), src.cabin());
    }

    /** Cue length in ticks — cabin sources prefer the interior clip length. */
    private static int cueDuration(Source src) {
        // Cabin sources use the interior clip length when the pack reports one above 0; otherwise
        // they use the full takeoff or landing length.
        boolean land = src.phase() == 2;
        if (src.cabin()) {
            ResourceLocation root = land ? src.landSoundRoot() : src.soundRoot();
            int interior = TardisFlightSounds.slotDurationTicks(
                    root, land ? "interior_land" : "interior_takeoff");
            if (interior > 0) {
                return interior;
            }
        }
        return land
                ? TardisFlightSounds.landDurationTicks(src.landSoundRoot())
                : TardisFlightSounds.takeoffDurationTicks(src.soundRoot());
    }

    /**
     * With onlyIfAbsent false this drops the sticky copy for the door's TARDIS, so the cabin
     * source takes its place. It also removes that TARDIS from out when its door is neither taking
     * off (1) nor landing (3), so no cue plays for it.
     */
    private static void collectInteriorSources(Map<UUID, Source> out, boolean onlyIfAbsent) {
        TardisInteriorDoorBlockEntity door = TardisClientScan.primaryFlightDoor();
        if (door == null || door.tardisId() == null) {
            return;
        }
        UUID id = door.tardisId();
        if (onlyIfAbsent && out.containsKey(id)) {
            return;
        }
        if (!onlyIfAbsent) {
            STICKY_SHELL.remove(id);
            STICKY_UNTIL.remove(id);
        }
        int fs = door.flightState();
        if (fs != 1 && fs != 3) {
            if (!onlyIfAbsent) {
                out.remove(id);
            }
            return;
        }
        int phase = fs == 1 ? 1 : 2;
        ResourceLocation takeoffRoot = door.flightSoundRoot();
        ResourceLocation landRoot = door.landSoundRoot();
        int duration = fs == 1
                ? cabinDuration(takeoffRoot, "interior_takeoff", true)
                : cabinDuration(landRoot, "interior_land", false);
        // The phase end is counted in clientAge ticks from now, so it moves forward every tick.
        long phaseEnd = (long) clientAge + duration;
        // Progress comes from the local flight, not from the door.
        float progress = fs == 1
                ? TardisClientFlight.takeoffProgress()
                : TardisClientFlight.landingProgress();
        out.put(id, new Source(
                Vec3.atCenterOf(door.getBlockPos()), phase, door.exteriorType(),
                takeoffRoot, landRoot, progress, phaseEnd, true));
    }

    /** Interior clip length; falls back to the full takeoff/land length. */
    private static int cabinDuration(ResourceLocation root, String slot, boolean takeoff) {
        int interior = TardisFlightSounds.slotDurationTicks(root, slot);
        if (interior > 0) {
            return interior;
        }
        return takeoff ? TardisFlightSounds.takeoffDurationTicks(root)
                : TardisFlightSounds.landDurationTicks(root);
    }

    /**
     * Smoothstep from OUTER down to INNER. Example: distance 17.5 gives t = (32 − 17.5) / 29 = 0.5
     * and smooth 0.5, so 0.5 outside and 0.28 + 0.72 × 0.5 = 0.64 inside the cabin. A distance of
     * 3 or less gives 1, and 32 or more gives the floor.
     */
    private static float volumeAt(double dist) {
        double t = Mth.clamp((OUTER - dist) / (OUTER - INNER), 0.0, 1.0);
        double smooth = t * t * (3.0 - 2.0 * t);
        float floor = TardisClientScan.isPlayerInTardisInterior() ? CABIN_FLOOR : FLOOR;
        return (float) (floor + (BASE - floor) * smooth);
    }

    private static ResourceLocation packRootForPhase(Source src) {
        return src.phase() == 2 ? src.landSoundRoot() : src.soundRoot();
    }

    @Nullable
    private static ResourceLocation damagedFlightCue(Minecraft mc, boolean takeoff) {
        // The damage variant depends only on the scanned hull health being at or below 40% and on
        // the sound being registered, so it applies to every source alike.
        if (TardisClientScan.hullHealthPercent() > 40f) {
            return null;
        }
        ResourceLocation id = TardisMod.id(takeoff ? "tardis/demat_damaged" : "tardis/mat_damaged");
        return mc.getSoundManager().getSoundEvent(id) != null ? id : null;
    }

    @Nullable
    private static ResourceLocation resolveSound(Minecraft mc, Source src) {
        boolean takeoff = src.phase() == 1;
        ResourceLocation hurt = damagedFlightCue(mc, takeoff);
        if (hurt != null) {
            return hurt;
        }
        ResourceLocation packRoot = packRootForPhase(src);
        if (src.cabin()) {
            String interiorSlot = takeoff ? "interior_takeoff" : "interior_land";
            ResourceLocation interior = ResourceLocation.fromNamespaceAndPath(
                    packRoot.getNamespace(), packRoot.getPath() + "/" + interiorSlot);
            if (mc.getSoundManager().getSoundEvent(interior) != null) {
                return interior;
            }
        }
        String slot = takeoff ? "takeoff" : "land";
        ResourceLocation custom = ResourceLocation.fromNamespaceAndPath(
                packRoot.getNamespace(),
                packRoot.getPath() + "/" + slot);
        ResourceLocation resolved = TardisClientApi.resolveFlightSound(
                src.soundRoot(), takeoff,
                null, src.landSoundRoot(), null, custom);
        if (resolved != null && mc.getSoundManager().getSoundEvent(resolved) != null) {
            return resolved;
        }
        if (mc.getSoundManager().getSoundEvent(custom) != null) {
            return custom;
        }
        return takeoff ? TardisFlightSounds.DEFAULT_TAKEOFF : TardisFlightSounds.DEFAULT_LAND;
    }

    /**
     * Clears all leg and sticky bookkeeping along with the cues, so a new level starts with no
     * memory of earlier legs.
     */
    private static void stopAll(Minecraft mc) {
        LEGS_STARTED.clear();
        LEGS_DONE.clear();
        LEG_END.clear();
        STICKY_SHELL.clear();
        STICKY_UNTIL.clear();
        stopActiveSounds(mc);
    }

    private static void stopActiveSounds(Minecraft mc) {
        for (ActiveSlot slot : ACTIVE.values()) {
            mc.getSoundManager().stop(slot.inst());
        }
        ACTIVE.clear();
    }
}
