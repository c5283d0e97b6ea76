package com.garnelia.gallifreyslegacy.client.sound;

import com.garnelia.gallifreyslegacy.TardisMod;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.util.Mth;

import org.lwjgl.stb.STBVorbis;
import org.lwjgl.stb.STBVorbisInfo;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

/**
 * Pre-analysed loudness profiles for TARDIS exterior sounds ({@code sounds/<type>/<slot>.ogg}).
 * <p>
 * Instead of guessing when the mesh should thud to life from a single RMS number, we decode the OGG
 * once with STB Vorbis, reduce it to a ~60 Hz amplitude curve plus an accumulated-energy curve, and use
 * shape features such as {@link Envelope#onsetProgress}, {@link Envelope#tailStartProgress},
 * {@link Envelope#thudProgress} and {@link Envelope#pulseAt}.
 * Envelopes are cached per resource path and shared across all TARDISes.
 * <p>
 * <b>Envelope revision {@value #ENVELOPE_REVISION}:</b> finds sharp local amplitude maxima in
 * {@code amp[]} and records them as {@code thudProgress[]} / {@code thudAmp[]} anchors.
 */
public final class TardisSoundEnvelope {

    private TardisSoundEnvelope() {}

    /** Analysis windows per second. */
    public static final int WINDOWS_PER_SECOND = 60;

    /** Cumulative energy fraction that counts as "the part of the clip that actually has content". */
    private static final float ONSET_ENERGY = 0.08f;
    /** Fraction of the clip's peak amplitude below which the tail is considered faded to nothing. */
    private static final float TAIL_AMP_FLOOR = 0.10f;

    /** Broad-spike scan must find a peak stronger than this (noise / filler rejection). */
    private static final float THUD_MIN_AMP = 0.22f;
    /** Minimum spacing between detected spike anchors in progress. */
    private static final float THUD_MIN_GAP = 0.025f;

    /** Land: require a peak near the file end to exceed this fraction of the range max. */
    private static final float THUD_MAJOR_FRAC = 0.52f;
    /** Land: spacing used only when listing all major thuds (not the last-hit anchor). */
    private static final float THUD_MULTI_MIN_GAP = 0.045f;
    /** Cap on the number of listed thud peaks. */
    private static final int THUD_MAX_PEAKS = 8;

    /** Zero-amplitude profile used wherever the sound's OGG isn't readable (missing file, decode failure). */
    public static final Envelope NONE = new Envelope(new float[0], new float[0], 70, 0f, 1f, 20, new float[0], new float[0], new float[0]);

    /** Cache-key revision — part of the key every envelope is cached under. */
    private static final int ENVELOPE_REVISION = 5;

    private static final Map<ResourceLocation, Envelope> CACHE = new ConcurrentHashMap<>();

    /**
     * Envelope for one of a type's own event sounds — {@code sounds/<type>/<slot>.ogg} — or {@link #NONE}
     * when the type has no such file (vanilla-sound mesh, missing asset, …).
     */
    public static Envelope forExteriorSlot(ResourceLocation exteriorType, String slot) {
        if (exteriorType == null) return NONE;
        ResourceLocation ogg = ResourceLocation.fromNamespaceAndPath(exteriorType.getNamespace(),
                "sounds/" + exteriorType.getPath() + "/" + slot + ".ogg");
        return cached(ogg, slot);
    }

    /** Envelope for any sound event by id; {@link #NONE} when its {@code sounds/<path>.ogg} isn't present. */
    public static Envelope forSoundEvent(ResourceLocation soundEventId) {
        if (soundEventId == null) return NONE;
        ResourceLocation ogg = ResourceLocation.fromNamespaceAndPath(soundEventId.getNamespace(),
                "sounds/" + soundEventId.getPath() + ".ogg");
        String slot = slotFromSoundPath(soundEventId.getPath());
        return cached(ogg, slot);
    }

    private static Envelope cached(ResourceLocation ogg, String slot) {
        // The key is the ogg path under an "envelope/v" + ENVELOPE_REVISION prefix, so
        // forExteriorSlot and forSoundEvent calls that resolve to the same file share one entry.
        // Whichever slot reaches computeIfAbsent first decides the thud analysis for that entry.
        ResourceLocation key = ResourceLocation.fromNamespaceAndPath(ogg.getNamespace(), "envelope/v" + ENVELOPE_REVISION + "/" + ogg.getPath());
        // The key holds only the ogg path; the slot is expected to be stable per path.
        return CACHE.computeIfAbsent(key, k -> load(ogg, slot));
    }

    /** Which event slot a sound event id refers to (last path segment {@code land} → {@code land}, anything unknown → {@code takeoff}). */
    private static String slotFromSoundPath(String path) {
        if (path == null || path.isEmpty()) return "takeoff";
        int slash = path.lastIndexOf('/');
        String leaf = slash >= 0 ? path.substring(slash + 1) : path;
        return switch (leaf.toLowerCase(Locale.ROOT)) {
            case "land", "flight", "takeoff", "hum" -> leaf.toLowerCase(Locale.ROOT);
            default -> "takeoff";
        };
    }

    /** Drops all cached envelopes. */
    public static void clearCache() {
        CACHE.clear();
    }

    private static Envelope load(ResourceLocation ogg, String slot) {
        try {
            Optional<Resource> res = Minecraft.getInstance().getResourceManager().getResource(ogg);
            if (res.isEmpty()) return NONE;
            byte[] bytes;
            try (InputStream in = res.get().open()) {
                bytes = in.readAllBytes();
            }
            if (bytes.length == 0) return NONE;
            return decode(bytes, slot);
        } catch (Throwable t) {
            // Every failure, decode errors included, collapses to NONE. Because this runs inside
            // computeIfAbsent, the NONE is cached and the file is not retried until clearCache.
            TardisMod.LOGGER.warn("TARDIS sound envelope load failed for {}: {}", ogg, t.toString());
            return NONE;
        }
    }

    /** STB Vorbis: full-buffer decode → RMS windows → normalised curves. */
    private static Envelope decode(byte[] bytes, String slot) {
        // Off-heap copy for STB. stb_vorbis_open_memory reads from this buffer, so it is freed in
        // the outer finally only after the handle is closed.
        ByteBuffer encoded = MemoryUtil.memAlloc(bytes.length);
        try {
            encoded.put(bytes).flip();
            try (MemoryStack stack = MemoryStack.stackPush()) {
                IntBuffer error = stack.mallocInt(1);
                long handle = STBVorbis.stb_vorbis_open_memory(encoded, error, null);
                if (handle == MemoryUtil.NULL) return NONE;
                ShortBuffer pcm = null;
                try {
                    STBVorbisInfo info = STBVorbisInfo.malloc(stack);
                    STBVorbis.stb_vorbis_get_info(handle, info);
                    int channels = info.channels();
                    int sampleRate = info.sample_rate();
                    int lengthSamples = STBVorbis.stb_vorbis_stream_length_in_samples(handle);
                    if (channels <= 0 || sampleRate <= 0 || lengthSamples <= 0) return NONE;
                    // Interleaved buffer of lengthSamples frames times channels shorts. The decode
                    // below returns frames per channel, not total shorts.
                    pcm = MemoryUtil.memAllocShort(lengthSamples * channels);
                    int frames = STBVorbis.stb_vorbis_get_samples_short_interleaved(handle, channels, pcm);
                    if (frames <= 0) return NONE;
                    float seconds = frames / (float) sampleRate;
                    // Clips shorter than 3.5 s still report 70 ticks. A 2.5 s clip rounds to 50
                    // ticks, then becomes 70.
                    int durationTicks = Math.max(70, (int) Math.round(seconds * 20d));
                    return build(pcm, frames, channels, sampleRate, durationTicks, slot);
                } finally {
                    STBVorbis.stb_vorbis_close(handle);
                    if (pcm != null) MemoryUtil.memFree(pcm);
                }
            }
        } finally {
            MemoryUtil.memFree(encoded);
        }
    }

    private static Envelope build(ShortBuffer pcm, int frames, int channels, int sampleRate, int durationTicks, String slot) {
        // Samples per window. At 48000 Hz this is 800, and at 44100 Hz it is 735. The max(1, …)
        // guards sample rates below 60.
        int windowSize = Math.max(1, sampleRate / WINDOWS_PER_SECOND);
        // Ceiling division, so a partial last window still gets its own slot. At 48000 Hz, 48100
        // frames give 61 windows.
        int n = Math.max(1, (frames + windowSize - 1) / windowSize);
        float[] amp = new float[n];
        float max = 0f;
        for (int w = 0; w < n; w++) {
            int start = w * windowSize;
            int end = Math.min(frames, start + windowSize);
            double sumSq = 0;
            int count = 0;
            for (int s = start; s < end; s++) {
                int base = s * channels;
                for (int c = 0; c < channels; c++) {
                    // Dividing by 32768 maps signed 16-bit samples into [-1, 1).
                    float norm = pcm.get(base + c) / 32768f;
                    sumSq += norm * norm;
                    count++;
                }
            }
            float rms = count > 0 ? (float) Math.sqrt(sumSq / count) : 0f;
            amp[w] = rms;
            if (rms > max) max = rms;
        }
        // A clip that is effectively silent is left unscaled rather than blown up by a tiny max.
        if (max > 1e-5f) {
            for (int i = 0; i < n; i++) amp[i] /= max;
        }
        float[] energy = new float[n];
        double total = 0;
        for (int i = 0; i < n; i++) total += (double) (amp[i] * amp[i]);
        if (total <= 0) {
            // When there is no energy, the cumulative curve becomes a linear 0..1 ramp so energyAt
            // still rises. A single window reads 1.
            for (int i = 0; i < n; i++) energy[i] = n == 1 ? 1f : (float) i / (n - 1);
        } else {
            double cum = 0;
            for (int i = 0; i < n; i++) {
                cum += (double) (amp[i] * amp[i]);
                energy[i] = (float) (cum / total);
            }
        }
        float onset = 0f;
        for (int i = 0; i < n; i++) {
            // First window whose cumulative energy reaches 8%, as progress. With 61 windows and
            // the crossing at window 6, onset is 0.1.
            if (energy[i] >= ONSET_ENERGY) { onset = n == 1 ? 0f : (float) i / (n - 1); break; }
        }
        float tailStart = 1f;
        for (int i = n - 1; i >= 0; i--) {
            // Last window at or above 10% of peak marks where the fade begins. If no window
            // qualifies, tailStart stays 1.
            if (amp[i] >= TAIL_AMP_FLOOR) { tailStart = n == 1 ? 1f : (float) i / (n - 1); break; }
        }
        // The result is always clamped to 12..18 ticks. With tailStart 0.9 on a 100-tick clip,
        // ceil(10) = 10, which is raised to 12.
        int tailTicks = Math.max(12, (int) Math.ceil((1f - tailStart) * durationTicks));
        tailTicks = Math.min(tailTicks, 18);

        float[][] thuds = findThudPeaks(amp, slot);
        // Thud anchors are merged into the beat list, so pulseAt and slowPeriodTicks also see
        // impacts.
        float[] beats = mergeMarks(findBeatMarks(amp), thuds[0]);
        return new Envelope(amp, energy, durationTicks, onset, tailStart, tailTicks, thuds[0], thuds[1], beats);
    }

    /**
     * Finds "beats" in the track: local maxima that are the tallest within a surrounding radius,
     * kept at least a minimum number of windows apart. These become secondary visual/physics pulses.
     */
    private static float[] findBeatMarks(float[] amp) {
        if (amp.length < 3) return new float[0];
        // Minimum distance of 36 windows (~0.6 s) to avoid over-triggering on massive hum peaks.
        int minGap = Math.max(18, Math.round(WINDOWS_PER_SECOND * 0.6f));
        ArrayList<Float> marks = new ArrayList<>();
        // Starts one gap before index 0, so the first qualifying peak always passes the spacing
        // test.
        int last = -minGap;
        for (int i = 1; i < amp.length - 1; i++) {
            if (amp[i] < 0.18f) continue; // Skip noise
            if (amp[i] < amp[i - 1] || amp[i] < amp[i + 1]) continue;
            
            // Radius of 12 windows (about 0.2 s) on each side. The peak must be the tallest in
            // that span, with ties allowed.
            int radius = Math.max(2, minGap / 3);
            int from = Math.max(0, i - radius);
            int to = Math.min(amp.length - 1, i + radius);
            boolean tallest = true;
            for (int j = from; j <= to; j++) {
                if (amp[j] > amp[i]) {
                    tallest = false;
                    break;
                }
            }
            if (!tallest) continue;
            
            // A peak closer than minGap never adds a mark. It replaces the previous mark only if
            // it is louder, and only then does the spacing restart from it.
            if (i - last < minGap) {
                // If it's another peak right next to the previous one, only take the highest
                if (!marks.isEmpty()) {
                    // The previous mark's window is recovered by rounding its progress back to an
                    // index.
                    int prevIdx = Math.round(marks.get(marks.size()-1) * (amp.length - 1));
                    prevIdx = Math.max(0, Math.min(amp.length - 1, prevIdx));
                    if (amp[i] > amp[prevIdx]) {
                        marks.set(marks.size()-1, indexToProgress(i, amp.length));
                        last = i;
                    }
                }
                continue;
            }
            marks.add(indexToProgress(i, amp.length));
            last = i;
        }
        return toFloatArray(marks);
    }

    /** Sorted beat list + every distinct thud time so {@link Envelope#pulseAt} sees all phases. */
    private static float[] mergeMarks(float[] beats, float[] thuds) {
        if (thuds.length == 0) return beats;
        ArrayList<Float> out = new ArrayList<>();
        for (float b : beats) out.add(b);
        for (float t : thuds) {
            boolean near = false;
            for (float b : out) {
                // A thud within 0.02 progress of an existing mark is treated as the same moment
                // and not added twice.
                if (Math.abs(b - t) < 0.02f) { near = true; break; }
            }
            if (!near) out.add(t);
        }
        out.sort(Float::compare);
        return toFloatArray(out);
    }

    /**
     * Impact anchor of the takeoff/land audio: the first spike before 0.55 for takeoff, the last major
     * spike between 0.72 and 0.92 for land.
     */
    private static float[][] findThudPeaks(float[] amp, String slot) {
        float[] empty = new float[0];
        if (amp.length == 0) return new float[][]{ empty, empty };
        boolean landing = "land".equalsIgnoreCase(slot);
        // Every slot except land (takeoff, flight, hum) uses the first spike before 0.55.
        if (!landing) return singleThudFallback(amp, false, 0f, 0.55f);
        
        float searchStart = 0.72f;
        float searchEnd = 0.92f;
        int primaryIdx = findLastLandingThudIndex(amp, searchStart, searchEnd);
        // For non-empty amp the index is always in range, so this read cannot go out of bounds.
        float primaryAmp = amp[primaryIdx];
        float primaryP = indexToProgress(primaryIdx, amp.length);
        // A weak final spike falls back to the loudest window in 0.72..0.92, even if that is also
        // below THUD_MIN_AMP. Both paths return exactly one anchor.
        if (primaryAmp < THUD_MIN_AMP) {
            return singleThudFallback(amp, true, searchStart, searchEnd);
        }
        return new float[][]{ { primaryP }, { primaryAmp } };
    }

    /**
     * Final impact — the <b>last</b> sharp spike in the range, not necessarily the loudest.
     */
    private static int findLastLandingThudIndex(float[] amp, float rangeStart, float rangeEnd) {
        if (amp.length <= 2) return findLoudestIndex(amp, rangeStart, rangeEnd);
        // Clamping to 1..length-2 guarantees that amp[i - 1] and amp[i + 1] exist in the loop
        // below.
        int iStart = Math.max(1,          (int) (rangeStart * (amp.length - 1)));
        int iEnd   = Math.min(amp.length - 2, (int) (rangeEnd   * (amp.length - 1)));
        if (iEnd <= iStart) return findLoudestIndex(amp, rangeStart, rangeEnd);

        float maxInRange = 0f;
        for (int i = iStart; i <= iEnd; i++) {
            if (amp[i] > maxInRange) maxInRange = amp[i];
        }
        // The spike must reach 52% of the range maximum, and never less than 0.22. A maximum of
        // 0.9 gives a floor of 0.468, while a maximum of 0.3 gives 0.22.
        float floor = Math.max(THUD_MIN_AMP, maxInRange * THUD_MAJOR_FRAC);

        int lastIdx = -1;
        for (int i = iStart; i <= iEnd; i++) {
            if (amp[i] < THUD_MIN_AMP) continue;
            if (amp[i] < amp[i - 1] || amp[i] < amp[i + 1]) continue;
            // A later qualifying peak overwrites an earlier one, which is why the last impact wins
            // over the loudest.
            if (amp[i] >= floor) lastIdx = i;
        }
        if (lastIdx >= 0) return lastIdx;
        return findLoudestIndex(amp, rangeStart, rangeEnd);
    }

    private static int findLoudestIndex(float[] amp, float rangeStart, float rangeEnd) {
        if (amp.length == 0) return 0;
        if (amp.length == 1) return 0;
        int iStart = Math.max(0, (int) (rangeStart * (amp.length - 1)));
        int iEnd = Math.min(amp.length - 1, (int) (rangeEnd * (amp.length - 1)));
        // For an empty or flat range this returns iStart. Ties keep the earliest window.
        int best = iStart;
        for (int i = iStart + 1; i <= iEnd; i++) {
            if (amp[i] > amp[best]) best = i;
        }
        return best;
    }

    /** Collects local amplitude maxima inside a progress range. */
    private static void collectLocalPeaks(float[] amp, float minAmp, float minGapFrac,
            float rangeStart, float rangeEnd, ArrayList<Float> progress, ArrayList<Float> peaks) {
        if (amp.length <= 1) return;
        int iStart = Math.max(1, (int) (rangeStart * (amp.length - 1)));
        int iEnd   = Math.min(amp.length - 2, (int) (rangeEnd * (amp.length - 1)));
        for (int i = iStart; i <= iEnd; i++) {
            if (amp[i] < minAmp) continue;
            if (amp[i] < amp[i - 1] || amp[i] < amp[i + 1]) continue;
            float p = indexToProgress(i, amp.length);
            if (!progress.isEmpty()) {
                float lastP = progress.get(progress.size() - 1);
                if (p - lastP < minGapFrac) {
                    // Same thud blob — keep the louder local peak only.
                    if (amp[i] > peaks.get(peaks.size() - 1)) {
                        progress.set(progress.size() - 1, p);
                        peaks.set(peaks.size() - 1, amp[i]);
                    }
                    continue;
                }
            }
            progress.add(p);
            peaks.add(amp[i]);
        }
    }

    private static float[][] singleThudFallback(float[] amp, boolean landing, float searchStart, float searchEnd) {
        int idx = landing ? findLoudestIndex(amp, searchStart, searchEnd)
                : findFirstThudIndex(amp, THUD_MIN_AMP, searchEnd);
        // The thud arrays hold exactly one progress and one amplitude.
        return new float[][]{ { indexToProgress(idx, amp.length) }, { amp[idx] } };
    }

    /** First sharp spike before the search end, else the loudest window up to it. */
    private static int findFirstThudIndex(float[] amp, float minAmp, float searchEndFrac) {
        if (amp.length == 0) return 0;
        if (amp.length == 1) return 0;
        // The end is at least 1 and at most length-1, so the i + 1 read in the loop stays in
        // bounds.
        int end = Math.max(1, (int) (searchEndFrac * (amp.length - 1)));
        for (int i = 1; i < end; i++) {
            if (amp[i] >= minAmp && amp[i] >= amp[i - 1] && amp[i] >= amp[i + 1]) {
                return i;
            }
        }
        // With no spike found, this returns the loudest window in 0..end, with ties going to the
        // earliest.
        int best = 0;
        for (int i = 0; i <= end; i++) {
            if (amp[i] > amp[best]) best = i;
        }
        return best;
    }

    private static float[] toFloatArray(ArrayList<Float> list) {
        float[] arr = new float[list.size()];
        for (int i = 0; i < list.size(); i++) arr[i] = list.get(i);
        return arr;
    }

    private static float indexToProgress(int index, int length) {
        // The first window maps to 0 and the last to 1. Progress is index divided by (length - 1),
        // so 30 of 61 gives 0.5.
        return length <= 1 ? 0f : (float) index / (length - 1);
    }

    /**
     * Loudness profile across {@code 0..1} of a clip.
     *
     * @param amp                  peak-normalised RMS amplitude per analysis window, index 0 = progress 0
     * @param energy               accumulated fraction of total energy reached at each window (monotone, ends at 1)
     * @param durationTicks        clip length expressed in 20 Hz game ticks
     * @param onsetProgress        when the clip's signal first becomes non-silent (energy reached the onset fraction)
     * @param tailStartProgress    when the clip's own fade-out begins (amp past this point stays below the tail floor)
     * @param tailFadeTicks        usable tail length in ticks — how long a fade-out actually takes in THIS clip
     * @param thudProgress         progress anchors for distinct impacts (empty if none detected)
     * @param thudAmp              normalised peak amplitude per thud anchor
     * @param beatProgress         detected beat marks merged with the thud anchors, sorted
     */
    public record Envelope(float[] amp, float[] energy, int durationTicks, float onsetProgress,
                           float tailStartProgress, int tailFadeTicks,
                           float[] thudProgress, float[] thudAmp,
                           float[] beatProgress) {

        /** Whether this carries real sample data (false for {@link #NONE} and unreadable clips). */
        public boolean isValid() {
            // NONE and all unreadable clips have an empty amp array.
            return amp.length > 0;
        }

        /** Earliest detected thud progress (0–1), or 0.04 when none was found. */
        @Deprecated
        public float takeoffThudProgress() { return thudProgress.length > 0 ? thudProgress[0] : 0.04f; }

        /** Amplitude of the earliest thud (0–1), or 0.65 when none was found. */
        @Deprecated
        public float takeoffThudAmp() { return thudAmp.length > 0 ? thudAmp[0] : 0.65f; }

        /** Latest detected thud progress (0–1) — on land the final impact anchor. */
        @Deprecated
        public float landingThudProgress() {
            // With thuds present, land returns the single final-impact anchor; 0.88 applies only
            // with no anchors.
            return thudProgress.length > 0 ? thudProgress[thudProgress.length - 1] : 0.88f;
        }

        /** Strongest detected thud amplitude (0–1). */
        @Deprecated
        public float landingThudAmp() {
            if (thudAmp.length == 0) return 0.75f;
            float best = thudAmp[0];
            for (float a : thudAmp) if (a > best) best = a;
            return best;
        }

        /** Peak-normalised amplitude at a progress point (linear interpolation between windows). */
        public float amplitudeAt(float progress) {
            return sample(amp, progress);
        }

        /**
         * Hull pulse between 0.70 and a loudness-dependent crest: a cosine cycle with the slow beat period,
         * anchored on the first thud (or the first beat when there is none).
         * <p>
         * The trailing smoothed loudness keeps sudden {@link #amp} cliffs from flashing the mesh white-hot.
         */
        public float pulseAt(float progress) {
            // Beat period converted to progress units. A 50-tick beat over a 200-tick clip gives
            // 0.25, meaning four cycles across the clip.
            float period = slowPeriodTicks() / Math.max(8, durationTicks);
            float anchor = (thudProgress.length > 0) ? thudProgress[0] : (beatProgress.length > 0 ? beatProgress[0] : 0f);
            float cycle  = ((progress - anchor) / Math.max(0.001f, period));
            // The cosine peaks at 1 exactly on the anchor and every period after it. 6.2831855 is
            // 2π.
            float wave = 0.5f + 0.5f * Mth.cos(cycle * 6.2831855f);
            // An exponent of 0.45 lifts mid values so the hull lingers near its crest. A wave of
            // 0.5 becomes about 0.73.
            float held = (float) Math.pow(Mth.clamp(wave, 0f, 1f), 0.45);
            float loud = smoothedLoudness(progress);
            // Louder tail windows paint closer to full white so final impacts shine through the surges.
            float crest = Mth.lerp(loud, 0.96f, 1.0f);
            // Output always lies in 0.70..1.0; the top end is 0.96 for a quiet clip and 1.0 for a
            // loud one.
            return Mth.lerp(held, 0.70f, crest);
        }

        /**
         * Dominant slow beat in ticks — the median gap between beat marks spaced at least 30 ticks apart,
         * clamped to 40..100; 50 when there are too few marks.
         */
        private float slowPeriodTicks() {
            if (beatProgress.length < 2) return 50f;
            float minGap = 30f;
            float last = beatProgress[0];
            float[] gaps = new float[beatProgress.length - 1];
            int count = 0;
            for (int i = 1; i < beatProgress.length; i++) {
                // Gaps are measured from the last accepted mark. A mark under 30 ticks away is
                // skipped, and the next gap is still measured from the earlier mark.
                float gap = (beatProgress[i] - last) * durationTicks;
                if (gap < minGap) continue;
                gaps[count++] = gap;
                last = beatProgress[i];
            }
            if (count == 0) return 50f;
            Arrays.sort(gaps, 0, count);
            // For an even count this picks the upper of the two middle gaps.
            return Mth.clamp(gaps[count / 2], 40f, 100f);
        }

        /** Weighted average of {@link #amplitudeAt} over a trailing 40-tick window (recent samples weigh more). */
        private float smoothedLoudness(float progress) {
            // Example: on a 200-tick clip the window spans 0.2 of progress. The max(8, …) keeps
            // very short durations from blowing the span up.
            float span = (40f / Math.max(8, durationTicks)); // 40 ticks (2 s at 20 Hz)
            float sum = 0f;
            float weight = 0f;
            final int samples = 8;
            for (int i = 0; i < samples; i++) {
                float towardNow = (float) i / (samples - 1);
                float w = 0.35f + 0.65f * towardNow; // older samples fade toward recent
                // Eight samples run from progress - span up to progress, weighted 0.35 to 1.0
                // (total weight 5.4). Points before 0 clamp to the first window.
                float at = Mth.clamp(progress - span * (1f - towardNow), 0f, 1f);
                sum += w * amplitudeAt(at);
                weight += w;
            }
            return Mth.clamp(sum / Math.max(0.001f, weight), 0f, 1f);
        }

        /** Accumulated energy fraction reached by a progress point (how much of the clip's "work" is done). */
        public float energyAt(float progress) {
            return sample(energy, progress);
        }

        /** Amplitude change between two progress points: {@code amplitudeAt(progress) - amplitudeAt(prevProgress)}. */
        public float transientDelta(float progress, float prevProgress) {
            return amplitudeAt(progress) - amplitudeAt(prevProgress);
        }

        /**
         * Vortex blend during takeoff's final approach. Holds 0 until {@code leadTicks}-worth of progress
         * remains (at most 30% of the clip), then ramps smoothly to 1 by clip end; the local amplitude
         * modulates how strongly the climax pushes. Without sample data the plain ramp is returned.
         *
         * @param leadTicks how many ticks before the clip end the ramp starts
         */
        public float takeoffVortexBlend(float progress, int leadTicks) {
            // A lead of 40 ticks on a 200-tick clip gives leadFrac 0.2, so the ramp runs from 0.8
            // to 1. At 0.9 the smoothstep value is 0.5, which is then scaled by 0.35..1.0 by
            // amplitude.
            float leadFrac = Math.min(0.3f, leadTicks / (float) Math.max(1, durationTicks));
            float tailStart = 1f - leadFrac;
            if (progress < tailStart) return 0f;
            float tail = (progress - tailStart) / Math.max(0.001f, leadFrac);
            if (!isValid()) return smoothstep(tail);
            float amp = amplitudeAt(progress);
            return smoothstep(tail) * (0.35f + 0.65f * amp);
        }

        /**
         * Vortex duck at the start of landing. Starts at 1 at progress 0 and ramps smoothly to 0 once
         * {@code outroTicks}-worth of progress (at most 25% of the clip) has passed; local amplitude
         * reduces how far the duck reaches. Without sample data the plain ramp is returned.
         */
        public float landingVortexDuck(float progress, int outroTicks) {
            // An outro of 30 ticks on a 200-tick clip gives 0.15. Past that point the duck is
            // always 0.
            float outroFrac = Math.min(0.25f, outroTicks / (float) Math.max(1, durationTicks));
            if (progress >= outroFrac) return 0f;
            float head = 1f - progress / Math.max(0.001f, outroFrac);
            if (!isValid()) return smoothstep(head);
            float amp = amplitudeAt(progress);
            // At full amplitude the duck keeps only 45% of its ramp value.
            return smoothstep(head) * (1f - 0.55f * amp);
        }

        /**
         * Dematerialisation drive: maps the clip's accumulated-energy curve, offset by
         * {@link #onsetProgress}, onto a smoothed {@code 0..1}. Without sample data the progress itself
         * is smoothed.
         */
        public float dematerialisationDrive(float progress) {
            if (!isValid()) return smoothstep(progress);
            float e = energyAt(progress);
            // The span floor of 0.05 prevents division blow-up when the onset sits near the end.
            // With onset 0.1, an energy of 0.55 maps to 0.5 before smoothing.
            float span = Math.max(0.05f, 1f - onsetProgress);
            return smoothstep(Mth.clamp((e - onsetProgress) / span, 0f, 1f));
        }

        /** Fade-out length to default to when a caller has no per-clip tuning of its own, see {@link #tailFadeTicks}. */
        public int analysedTailFadeTicks() {
            return tailFadeTicks;
        }

        private float sample(float[] arr, float p) {
            if (arr.length == 0) return 0f;
            if (arr.length == 1) return arr[0];
            // Progress is clamped first, so p = 1 lands exactly on the last window, and j stays
            // there instead of reading past the end.
            float f = Mth.clamp(p, 0f, 1f) * (arr.length - 1);
            int i = (int) Math.floor(f);
            int j = Math.min(arr.length - 1, i + 1);
            return arr[i] + (arr[j] - arr[i]) * (f - i);
        }

        private static float smoothstep(float t) {
            float c = Mth.clamp(t, 0f, 1f);
            // Cubic ease 3c² − 2c³, with zero slope at both ends. An input of 0.5 gives 0.5, and
            // 0.25 gives 0.15625.
            return c * c * (3f - 2f * c);
        }
    }
}
