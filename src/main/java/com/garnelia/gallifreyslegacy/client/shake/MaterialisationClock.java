package com.garnelia.gallifreyslegacy.client.shake;

import com.garnelia.gallifreyslegacy.blockentity.TardisInteriorDoorBlockEntity;
import com.garnelia.gallifreyslegacy.client.TardisClientFlight;
import com.garnelia.gallifreyslegacy.client.TardisClientScan;
import com.garnelia.gallifreyslegacy.client.sound.TardisFlightSoundFx;
import com.garnelia.gallifreyslegacy.client.sound.TardisSoundEnvelope;
import com.garnelia.gallifreyslegacy.content.TardisFlightSounds;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/**
 * Normalised 0→1 clocks for materialisation / vortex observer effects.
 * Progress is capped by {@linkplain TardisFlightSoundFx#playbackProgress playback} so visuals
 * and audio stay on one timeline.
 */
public final class MaterialisationClock {

	private MaterialisationClock() {
	}

	/** Interior flight phase (cab / booth / vortex observer). */
	public static float interiorTakeoff() {
		UUID id = interiorTardisId();
		// No flight door means a null id and so no audio cap.
		return clampProgress(TardisClientFlight.takeoffProgress(), playbackCap(id, true));
	}

	public static float interiorLanding() {
		UUID id = interiorTardisId();
		return clampProgress(TardisClientFlight.landingProgress(), playbackCap(id, false));
	}

	/** Exterior shell takeoff phase. */
	public static float exteriorTakeoff(UUID tardisId, TardisClientScan.PhasingSource shell) {
		return clampProgress(shellTakeoffProgress(shell), playbackCap(tardisId, true));
	}

	public static float exteriorLanding(UUID tardisId, TardisClientScan.PhasingSource shell) {
		// Only while the shell is in its landing phase.
		if (shell.phase() != 2) {
			return 0f;
		}
		TardisInteriorDoorBlockEntity door = TardisClientScan.primaryFlightDoor();
		// Our own TARDIS landing: follow the interior flight clock.
		if (door != null && tardisId.equals(door.tardisId())
				&& TardisClientFlight.flightState() == 3) {
			return interiorLanding();
		}
		return clampProgress(shellLandingProgress(shell), playbackCap(tardisId, false));
	}

	/** Per-tick step for chatter ramp — follows takeoff/land cue length. */
	public static float progressStep(ResourceLocation soundRoot, String slot) {
		TardisSoundEnvelope.Envelope env = TardisSoundEnvelope.forExteriorSlot(soundRoot, slot);
		int dur = env.isValid() ? env.durationTicks()
				: "land".equals(slot)
						? TardisFlightSounds.landDurationTicks(soundRoot)
						: TardisFlightSounds.takeoffDurationTicks(soundRoot);
		// Unknown duration falls back to 0.015 per tick, about 67 ticks from 0 to 1.
		return dur > 0 ? 1f / dur : 0.015f;
	}

	@Nullable
	private static UUID interiorTardisId() {
		TardisInteriorDoorBlockEntity door = TardisClientScan.primaryFlightDoor();
		return door != null ? door.tardisId() : null;
	}

	/** Audio gate: when a cue is playing for this TARDIS, never run ahead of {@link TardisFlightSoundFx}. */
	private static float playbackCap(@Nullable UUID tardisId, boolean takeoff) {
		// A cap of 1 means no audio limit.
		if (tardisId == null) {
			return 1f;
		}
		// No ready/playing cue for this TARDIS — do not freeze visuals on another machine's audio.
		if (!TardisFlightSoundFx.isCueActive(tardisId)) {
			return 1f;
		}
		float audio = TardisFlightSoundFx.playbackProgress(tardisId);
		// A cue that has not advanced yet would pin progress at 0, so it does not cap.
		if (audio <= 0.0001f) {
			return 1f;
		}
		return Mth.clamp(audio, 0f, 1f);
	}

	private static float clampProgress(float phase, float cap) {
		// The phase is held to the audio cap first, then the result is kept within 0..1.
		return Mth.clamp(Math.min(phase, cap), 0f, 1f);
	}

	private static float shellTakeoffProgress(TardisClientScan.PhasingSource shell) {
		int dur = phaseDuration(shell, shell.soundRoot(), "takeoff");
		// No end time or duration: use the shell's own progress value.
		if (dur <= 0 || shell.phaseEndGameTime() <= 0L) {
			return Mth.clamp(shell.phaseProgress(), 0f, 1f);
		}
		ClientLevel level = Minecraft.getInstance().level;
		if (level == null) {
			return Mth.clamp(shell.phaseProgress(), 0f, 1f);
		}
		// Start is derived from the end time, e.g. end 1000 and dur 60 give start 940, and game
		// time 970 gives 0.5.
		long start = shell.phaseEndGameTime() - dur;
		return Mth.clamp((level.getGameTime() - start) / (float) dur, 0f, 1f);
	}

	private static float shellLandingProgress(TardisClientScan.PhasingSource shell) {
		int dur = phaseDuration(shell, shell.landSoundRoot(), "land");
		if (dur <= 0 || shell.phaseEndGameTime() <= 0L) {
			return Mth.clamp(shell.phaseProgress(), 0f, 1f);
		}
		ClientLevel level = Minecraft.getInstance().level;
		if (level == null) {
			return Mth.clamp(shell.phaseProgress(), 0f, 1f);
		}
		long start = shell.phaseEndGameTime() - dur;
		return Mth.clamp((level.getGameTime() - start) / (float) dur, 0f, 1f);
	}

	private static int phaseDuration(TardisClientScan.PhasingSource shell, ResourceLocation root, String slot) {
		// Duration precedence: the shell's own value, then the pack envelope, then the
		// flight-sound defaults.
		if (shell.phaseDuration() > 0) {
			return shell.phaseDuration();
		}
		TardisSoundEnvelope.Envelope env = TardisSoundEnvelope.forExteriorSlot(root, slot);
		if (env.isValid()) {
			return env.durationTicks();
		}
		return "land".equals(slot)
				? TardisFlightSounds.landDurationTicks(root)
				: TardisFlightSounds.takeoffDurationTicks(root);
	}
}
