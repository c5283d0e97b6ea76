/*
 * Resolves takeoff (phase 1) or landing (phase 2) progress for exteriors, falling shells and
 * phasing sources. It prefers the active cue's playback position from TardisFlightSoundFx over the
 * shell's reported progress, then holds the result non-decreasing for each TARDIS. Three static
 * maps keyed by TARDIS id carry state between calls: the held takeoff maximum, the held landing
 * maximum, and the last phase in which an active cue was heard. forExterior, forFalling and
 * forPhasingSource adapt their sources to resolve. clearFlight forgets one TARDIS, and clear
 * forgets all of them.
 */
package com.garnelia.gallifreyslegacy.client.sound;

import com.garnelia.gallifreyslegacy.blockentity.TardisExteriorBlockEntity;
import com.garnelia.gallifreyslegacy.client.TardisClientScan;
import com.garnelia.gallifreyslegacy.entity.TardisFallingExteriorEntity;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/**
 * Takeoff/land playback progress for exteriors, falling shells and phasing sources.
 * Blends {@link TardisFlightSoundFx} playback with the shell's own progress.
 * Phases: 0 none, 1 takeoff, 2 land.
 */
public final class TardisPhasePlayback {

	/** Treat ≥ this as finished. */
	private static final float FINISHED = 0.995f;

	/**
	 * Highest progress seen so far in the current takeoff or landing for each TARDIS; entering one
	 * phase drops the hold for the other.
	 */
	private static final Map<UUID, Float> TAKEOFF_HELD = new ConcurrentHashMap<>();
	private static final Map<UUID, Float> LAND_HELD = new ConcurrentHashMap<>();
	/** Last phase this client heard an active cue for — keeps progress =1 after {@code isCueActive} flips. */
	private static final Map<UUID, Integer> HEARD_PHASE = new ConcurrentHashMap<>();

	private TardisPhasePlayback() {
	}

	public static float forExterior(TardisExteriorBlockEntity be, float partialTick) {
		if (be.phase() == 0) {
			return 0f;
		}
		ResourceLocation flightRoot = be.flightSoundRoot();
		ResourceLocation landRoot = be.landSoundRoot();
		return resolve(be.tardisId(), be.phase(), flightRoot, landRoot,
				be.phaseProgress(partialTick), partialTick);
	}

	public static float forFalling(TardisFallingExteriorEntity entity, float partialTick) {
		if (entity.phase() == 0) {
			return 0f;
		}
		return resolve(entity.tardisId(), entity.phase(),
				entity.flightSoundRoot(), entity.landSoundRoot(),
				entity.phaseProgress(partialTick), partialTick);
	}

	public static float forPhasingSource(@Nullable UUID tardisId,
			TardisClientScan.PhasingSource src,
			float partialTick) {
		return resolve(tardisId, src.phase(), src.soundRoot(), src.landSoundRoot(),
				src.phaseProgress(), partialTick);
	}

	/** @param shellProgress progress reported by the exterior/session. */
	public static float resolve(@Nullable UUID tardisId,
	                            int phase,
	                            ResourceLocation flightRoot,
	                            ResourceLocation landRoot,
	                            float shellProgress,
	                            float partialTick) {
		if (phase == 0) {
			return 0f;
		}
		float audio = TardisFlightSoundFx.playbackProgress(tardisId);
		float shell = Mth.clamp(shellProgress, 0f, 1f);
		float best;
		// An active cue with progress wins and records its phase. A cue heard earlier in this same
		// phase whose position has fallen below 0.01 counts as finished, giving 1. Otherwise the
		// result is the larger of shell and audio progress.
		if (TardisFlightSoundFx.isCueActive(tardisId) && audio > 1e-4f) {
			if (tardisId != null) {
				HEARD_PHASE.put(tardisId, phase);
			}
			best = audio;
		} else if (tardisId != null
				&& HEARD_PHASE.getOrDefault(tardisId, Integer.MIN_VALUE) == phase
				&& audio < 0.01f) {
			best = 1f;
		} else {
			best = Math.max(shell, audio);
		}
		return clampMonotonic(tardisId, phase, Mth.clamp(best, 0f, 1f));
	}

	/** Keeps progress non-decreasing within a phase; entering one phase resets the other. */
	public static float clampMonotonic(@Nullable UUID tardisId, int phase, float progress) {
		float p = Mth.clamp(progress, 0f, 1f);
		if (tardisId == null || phase == 0) {
			return p;
		}
		// Landing readings of 0.4 and then 0.3 both return 0.4; a takeoff call in between removes
		// the landing hold, so the next landing starts again from 0.
		if (phase == 2) {
			TAKEOFF_HELD.remove(tardisId);
			float prev = LAND_HELD.getOrDefault(tardisId, 0f);
			float held = Math.max(p, prev);
			LAND_HELD.put(tardisId, held);
			return held;
		}
		if (phase == 1) {
			LAND_HELD.remove(tardisId);
			float prev = TAKEOFF_HELD.getOrDefault(tardisId, 0f);
			float held = Math.max(p, prev);
			TAKEOFF_HELD.put(tardisId, held);
			return held;
		}
		return p;
	}

	/** Takeoff clip finished and no landing cue has started yet. */
	public static boolean takeoffFinished(@Nullable UUID tardisId) {
		if (tardisId == null) {
			return false;
		}
		// True once the takeoff hold reaches 0.995 while the landing hold is still under 0.05.
		return TAKEOFF_HELD.getOrDefault(tardisId, 0f) >= FINISHED
				&& LAND_HELD.getOrDefault(tardisId, 0f) < 0.05f;
	}

	public static void clearFlight(@Nullable UUID tardisId) {
		if (tardisId == null) {
			return;
		}
		TAKEOFF_HELD.remove(tardisId);
		LAND_HELD.remove(tardisId);
		HEARD_PHASE.remove(tardisId);
	}

	public static void clear() {
		TAKEOFF_HELD.clear();
		LAND_HELD.clear();
		HEARD_PHASE.clear();
	}
}
