package com.garnelia.gallifreyslegacy.content;

import com.garnelia.gallifreyslegacy.TardisMod;
import com.garnelia.gallifreyslegacy.api.audio.TardisAudioSlot;
import com.garnelia.gallifreyslegacy.data.TardisData;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.fml.ModList;
import net.neoforged.neoforgespi.language.IModFileInfo;

import org.jetbrains.annotations.Nullable;

/**
 * Sound resolution for a TARDIS root through the {@link TardisAudioMatrix}. This class resolves
 * the takeoff/land roots (for phase-duration timing) and the flight loop root. For other
 * slots use {@link #slotSoundRoot}.
 */
public final class TardisFlightSounds {
    private TardisFlightSounds() {
    }

    public static final ResourceLocation DEFAULT_TAKEOFF = ResourceLocation.withDefaultNamespace("block.beacon.deactivate");
    public static final ResourceLocation DEFAULT_LAND = ResourceLocation.withDefaultNamespace("block.beacon.activate");
    /**
     * 70 ticks is 3.5 seconds at 20 ticks per second. It is used whenever no slot file is found or
     * its length can't be read.
     */
    public static final int DEFAULT_PHASE_TICKS = 70;
    /**
     * Measured lengths are clamped to 20..600 ticks, which is 1 to 30 seconds.
     */
    private static final int MIN_PHASE_TICKS = 20;
    private static final int MAX_PHASE_TICKS = 600;

    /**
     * The optional digits let takeoff.ogg, takeoff2.ogg and so on match. File names are also
     * lowercased before matching.
     */
    private static final Pattern TAKEOFF_FILE = Pattern.compile("^takeoff\\d*\\.ogg$", Pattern.CASE_INSENSITIVE);
    private static final Pattern LAND_FILE = Pattern.compile("^land\\d*\\.ogg$", Pattern.CASE_INSENSITIVE);
    private static final Pattern FLIGHT_FILE = Pattern.compile("^flight\\d*\\.ogg$", Pattern.CASE_INSENSITIVE);

    private static final Map<ResourceLocation, ResourceLocation> TAKEOFF_CACHE = new ConcurrentHashMap<>();
    private static final Map<ResourceLocation, ResourceLocation> LAND_CACHE = new ConcurrentHashMap<>();
    /**
     * Entries last until clearCache(). computeIfAbsent stores nothing when the mapping returns
     * null, so a root with no flight file is rescanned on every call.
     */
    private static final Map<ResourceLocation, ResourceLocation> FLIGHT_LOOP_CACHE = new ConcurrentHashMap<>();
    private static final Map<ResourceLocation, Integer> TAKEOFF_TICKS_CACHE = new ConcurrentHashMap<>();
    private static final Map<ResourceLocation, Integer> LAND_TICKS_CACHE = new ConcurrentHashMap<>();

    /** Takeoff sound root from the audio matrix. */
    public static ResourceLocation soundRoot(TardisData data) {
        return slotSoundRoot(data, TardisAudioSlot.TAKEOFF);
    }

    /**
     * Sound root for a given slot from the audio matrix.
     */
    public static ResourceLocation slotSoundRoot(TardisData data, TardisAudioSlot slot) {
        return TardisAudioMatrix.soundRootForSlot(data, slot);
    }

    public static void playTakeoff(MinecraftServer server, TardisData data, ServerLevel exteriorLevel, BlockPos exteriorPos) {
        // Intentionally a no-op on the server.
    }

    public static void playLand(MinecraftServer server, TardisData data, ServerLevel exteriorLevel, BlockPos exteriorPos) {
        // Intentionally a no-op on the server.
    }

    /** Phase hold length in ticks from the takeoff file. */
    public static int takeoffDurationTicks(ResourceLocation soundRoot) {
        // Cached per root, so a file's length is parsed once until clearCache().
        return TAKEOFF_TICKS_CACHE.computeIfAbsent(soundRoot, id -> durationTicks(id, TAKEOFF_FILE));
    }

    public static int takeoffDurationTicks(TardisData data) {
        return takeoffDurationTicks(slotSoundRoot(data, TardisAudioSlot.TAKEOFF));
    }

    /** Landing hold length in ticks from the land file. */
    public static int landDurationTicks(ResourceLocation soundRoot) {
        return LAND_TICKS_CACHE.computeIfAbsent(soundRoot, id -> durationTicks(id, LAND_FILE));
    }

    public static int landDurationTicks(TardisData data) {
        return landDurationTicks(slotSoundRoot(data, TardisAudioSlot.LAND));
    }

    /**
     * Duration in ticks of the first matching sound file in {@code soundRoot}'s
     * folder for a given slot string (e.g. "bump", "coordinates_bad").
     * Returns -1 if the slot file is not found.
     */
    public static int slotDurationTicks(ResourceLocation soundRoot, String slot) {
        if (soundRoot == null || slot == null || slot.isBlank()) return -1;
        // The slot is quoted so regex characters in it match literally. For example, "bump"
        // matches bump.ogg or bump3.ogg.
        Pattern pattern = Pattern.compile("^" + Pattern.quote(slot) + "\\d*\\.ogg$", Pattern.CASE_INSENSITIVE);
        Path file = findSlotFile(soundRoot, pattern);
        // The existence check must come first: durationTicks returns DEFAULT_PHASE_TICKS rather
        // than -1 for a missing file.
        if (file == null) return -1;
        return durationTicks(soundRoot, pattern);
    }

    /**
     * Looping flight sound for {@code soundRoot}'s folder, or null when the folder
     * has no {@code flight*.ogg}. Built as the root with a trailing {@code /flight}.
     */
    @Nullable
    public static ResourceLocation resolveFlightLoop(ResourceLocation soundRoot) {
        if (soundRoot == null) {
            return null;
        }
        return FLIGHT_LOOP_CACHE.computeIfAbsent(soundRoot, id -> {
            Path file = findSlotFile(id, FLIGHT_FILE);
            if (file == null) {
                return null;
            }
            return ResourceLocation.fromNamespaceAndPath(id.getNamespace(), id.getPath() + "/flight");
        });
    }

    /** Clear memoized mappings, including the audio matrix cache. */
    public static void clearCache() {
        TAKEOFF_CACHE.clear();
        LAND_CACHE.clear();
        FLIGHT_LOOP_CACHE.clear();
        TAKEOFF_TICKS_CACHE.clear();
        LAND_TICKS_CACHE.clear();
        TardisAudioMatrix.clearCache();
    }

    private static ResourceLocation resolveTakeoff(ResourceLocation soundRoot) {
        return TAKEOFF_CACHE.computeIfAbsent(soundRoot, id -> resolve(id, "takeoff", TAKEOFF_FILE, DEFAULT_TAKEOFF));
    }

    private static ResourceLocation resolveLand(ResourceLocation soundRoot) {
        return LAND_CACHE.computeIfAbsent(soundRoot, id -> resolve(id, "land", LAND_FILE, DEFAULT_LAND));
    }

    private static ResourceLocation resolve(
            ResourceLocation soundRoot,
            String slot,
            Pattern filePattern,
            ResourceLocation fallback
    ) {
        if (soundRoot == null) {
            return fallback;
        }
        Path file = findSlotFile(soundRoot, filePattern);
        if (file == null) {
            return fallback;
        }
        warnIfNotMono(soundRoot, slot, file);
        // The event id is the root plus "/" plus the slot, e.g.
        // gallifreys_legacy:sound_packs/default becomes
        // gallifreys_legacy:sound_packs/default/takeoff.
        return ResourceLocation.fromNamespaceAndPath(soundRoot.getNamespace(), soundRoot.getPath() + "/" + slot);
    }

    /**
     * Minecraft only distance-attenuates MONO sounds, so warn when a slot file has more
     * than one channel.
     */
    private static void warnIfNotMono(ResourceLocation soundRoot, String slot, Path file) {
        try {
            // A file with no Vorbis identification header yields -1 channels, so no warning is
            // logged.
            int channels = vorbisChannels(Files.readAllBytes(file));
            if (channels > 1) {
                TardisMod.LOGGER.warn(
                        "TARDIS flight sound '{}' ({} slot for {}) is {}-channel (stereo). "
                                + "Minecraft only attenuates MONO sounds with distance, so this one will play at full volume "
                                + "everywhere. Re-export it as mono (e.g. ffmpeg -i in.ogg -ac 1 out.ogg) to get distance falloff.",
                        file.getFileName(), slot, soundRoot, channels
                );
            }
        } catch (Exception ignored) {
            // Best-effort diagnostic only; never affect playback.
        }
    }

    private static int durationTicks(ResourceLocation soundRoot, Pattern filePattern) {
        Path file = findSlotFile(soundRoot, filePattern);
        if (file == null) {
            return DEFAULT_PHASE_TICKS;
        }
        double seconds = parseOggSeconds(file);
        if (seconds <= 0) {
            return DEFAULT_PHASE_TICKS;
        }
        // Example: 3.5 s gives 70 ticks, 0.4 s gives 8 and is raised to 20, and 45 s gives 900 and
        // is cut to 600.
        int ticks = (int) Math.round(seconds * 20.0);
        return Math.max(MIN_PHASE_TICKS, Math.min(MAX_PHASE_TICKS, ticks));
    }

    /** Find the slot file in {@code soundRoot}'s folder inside the owning mod file. */
    private static Path findSlotFile(ResourceLocation soundRoot, Pattern filePattern) {
        if (soundRoot == null) {
            return null;
        }
        Path dir;
        try {
            // The folder lives under the mod's assets dir: assets/<ns>/sounds/<path>.
            String ns = soundRoot.getNamespace();
            // Example: root ns:sound_packs/default becomes the lookup assets, ns, sounds,
            // sound_packs, default.
            String[] sub = ("sounds/" + soundRoot.getPath()).split("/");
            String[] lookup = new String[sub.length + 2];
            lookup[0] = "assets";
            lookup[1] = ns;
            System.arraycopy(sub, 0, lookup, 2, sub.length);
            // The namespace is tried as a mod id first. A namespace that isn't a loaded mod is
            // searched in this mod's own file.
            IModFileInfo mod = ModList.get().getModFileById(ns);
            if (mod == null) {
                // Fall back to this mod's own file.
                mod = ModList.get().getModFileById("gallifreys_legacy");
            }
            if (mod == null) {
                return null;
            }
            dir = mod.getFile().findResource(lookup);
        } catch (Throwable t) {
            return null;
        }
        if (dir == null || !Files.isDirectory(dir)) {
            return null;
        }

        // try-with-resources closes the directory stream. Files.list gives no fixed order, so when
        // several files match, which one is returned is not fixed.
        try (Stream<Path> files = Files.list(dir)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                if (!Files.isRegularFile(file)) {
                    continue;
                }
                // Lowercased with Locale.ROOT so that matching does not depend on the default
                // locale.
                String name = file.getFileName().toString().toLowerCase(Locale.ROOT);
                if (filePattern.matcher(name).matches()) {
                    return file;
                }
            }
        } catch (Exception e) {
            TardisMod.LOGGER.warn("Failed scanning flight sounds for {}: {}", soundRoot, e.getMessage());
        }

        return null;
    }

    /** Seconds of an Ogg Vorbis file: last granule position divided by sample rate. */
    private static double parseOggSeconds(Path file) {
        try {
            byte[] b = Files.readAllBytes(file);
            int sampleRate = vorbisSampleRate(b);
            if (sampleRate <= 0) {
                return -1;
            }
            long granule = lastGranulePosition(b);
            if (granule <= 0) {
                return -1;
            }
            // Example: a last granule of 132300 at 44100 Hz gives 3.0 seconds.
            return granule / (double) sampleRate;
        } catch (Exception e) {
            return -1;
        }
    }

    /** Sample rate from the Vorbis identification header ("\x01vorbis" + version + channels + rate LE). */
    private static int vorbisSampleRate(byte[] b) {
        // The i + 16 bound keeps reads through offset 15 in range. Layout: 0x01, "vorbis" at 1..6,
        // version at 7..10, channels at 11, rate at 12..15.
        for (int i = 0; i + 16 <= b.length; i++) {
            if ((b[i] & 0xFF) == 1 && b[i + 1] == 'v' && b[i + 2] == 'o' && b[i + 3] == 'r'
                    && b[i + 4] == 'b' && b[i + 5] == 'i' && b[i + 6] == 's') {
                // A rate with the high bit set reads as negative and is rejected by the <= 0 check
                // in parseOggSeconds.
                return readLEInt(b, i + 12);
            }
        }
        return -1;
    }

    /** Channel count from the Vorbis identification header. 1 = MONO (attenuates with distance), >1 = stereo. */
    private static int vorbisChannels(byte[] b) {
        for (int i = 0; i + 16 <= b.length; i++) {
            if ((b[i] & 0xFF) == 1 && b[i + 1] == 'v' && b[i + 2] == 'o' && b[i + 3] == 'r'
                    && b[i + 4] == 'b' && b[i + 5] == 'i' && b[i + 6] == 's') {
                return b[i + 11] & 0xFF;
            }
        }
        return -1;
    }

    /** Granule position of the last Ogg page ("OggS" header), i.e. the end sample of the stream. */
    private static long lastGranulePosition(byte[] b) {
        // Starting at length - 14 keeps the 8-byte granule at i+6..i+13 in bounds. The first
        // "OggS" found from the end marks the last page.
        for (int i = b.length - 14; i >= 0; i--) {
            if (b[i] == 'O' && b[i + 1] == 'g' && b[i + 2] == 'g' && b[i + 3] == 'S') {
                return readLELong(b, i + 6);
            }
        }
        return -1;
    }

    private static int readLEInt(byte[] b, int o) {
        return (b[o] & 0xFF)
                | ((b[o + 1] & 0xFF) << 8)
                | ((b[o + 2] & 0xFF) << 16)
                | ((b[o + 3] & 0xFF) << 24);
    }

    private static long readLELong(byte[] b, int o) {
        long v = 0;
        for (int i = 0; i < 8; i++) {
            // Little-endian: byte i is shifted left by 8*i bits.
            v |= ((long) (b[o + i] & 0xFF)) << (8 * i);
        }
        return v;
    }
}
