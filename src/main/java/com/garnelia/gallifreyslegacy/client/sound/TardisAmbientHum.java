/*
 * Plays a single looping hum for whichever source is loudest at the player: interior doors when
 * the level is a TARDIS interior, plus open exteriors in any level. clientTick notes level changes
 * for a short grace window and drops an instance the sound manager no longer plays, keeping its
 * loop position. It then picks the loudest source with findLoudest and scales it by environment,
 * flight state and config. When the hum id changes it starts a new TardisHumSoundInstance;
 * otherwise it retargets the current one. Enclosure probing is cached and recomputed on every
 * fifth call.
 */
package com.garnelia.gallifreyslegacy.client.sound;

import com.garnelia.gallifreyslegacy.api.client.TardisClientApi;
import com.garnelia.gallifreyslegacy.block.TardisExteriorBlock;
import com.garnelia.gallifreyslegacy.block.TardisInteriorDoorBlock;
import com.garnelia.gallifreyslegacy.blockentity.TardisExteriorBlockEntity;
import com.garnelia.gallifreyslegacy.blockentity.TardisInteriorDoorBlockEntity;
import com.garnelia.gallifreyslegacy.client.TardisClientFlight;
import com.garnelia.gallifreyslegacy.client.TardisClientScan;
import com.garnelia.gallifreyslegacy.config.TardisConfig;
import com.garnelia.gallifreyslegacy.content.TardisAudioMatrix;
import com.garnelia.gallifreyslegacy.model.TardisExteriorShapes;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.Vec3;

public final class TardisAmbientHum {
	private TardisAmbientHum() {}

	/**
	 * Smoothstep from floor at outer to base at inner. For INTERIOR at 12.5 blocks, t = 9.5/19 =
	 * 0.5, smooth = 0.5, and the volume is 0.28 + 0.42 × 0.5 = 0.49.
	 */
	private record Profile(double inner, double outer, float base, float floor) {
		float volumeAt(double dist) {
			double t = Mth.clamp((outer - dist) / (outer - inner), 0.0, 1.0);
			double smooth = t * t * (3.0 - 2.0 * t);
			return (float) (floor + (base - floor) * smooth);
		}
	}

	// Interior: loud near the door, with a floor so the hum never fully drops out.
	private static final Profile INTERIOR = new Profile(3.0, 22.0, 0.70f, 0.28f);
	// Exterior: what you hear leaking out an open door — quieter and a tighter
	// bubble than the cabin itself.
	private static final Profile EXTERIOR_LEAK = new Profile(1.0, 4.0, 0.40f, 0f);

	/**
	 * Volume a new instance starts at and fades up from, unless snapping back.
	 */
	private static final float FADE_IN_START_VOLUME = 0.03f;
	private static final float FLIGHT_HUM_BOOST = 1.3f;
	/** Below this, stop looping — avoids near-silent playback. */
	private static final float SILENCE_THRESHOLD = 0.01f;

	private static TardisHumSoundInstance active;
	private static ResourceLocation activeHumId;
	/**
	 * Loop position carried from a lost instance into the next one, then consumed.
	 */
	private static float pendingLoopResume;
	private static ClientLevel trackedLevel;
	/**
	 * For 5 ticks after a level change, new instances start at full target volume instead of
	 * fading in.
	 */
	private static int switchGraceTicks;
	private static final int SWITCH_GRACE_TICKS = 5;

	private static final float POWERED_PITCH = 1.0f;

	public static void clientTick() {
		Minecraft mc = Minecraft.getInstance();
		ClientLevel level = mc.level;
		LocalPlayer player = mc.player;
		if (level == null || player == null) {
			stopActive(mc);
			trackedLevel = null;
			return;
		}

		boolean switchedLevel = level != trackedLevel;
		trackedLevel = level;
		if (switchedLevel) {
			switchGraceTicks = SWITCH_GRACE_TICKS;
		} else if (switchGraceTicks > 0) {
			switchGraceTicks--;
		}
		boolean snapBack = switchedLevel || switchGraceTicks > 0;

		// If the sound manager dropped the instance without it being stopped, its loop progress is
		// kept so the replacement resumes there.
		if (active != null && (active.isStopped() || !mc.getSoundManager().isActive(active))) {
			if (!active.isStopped()) {
				pendingLoopResume = active.loopProgress();
			}
			active = null;
			activeHumId = null;
			if (switchedLevel) {
				switchGraceTicks = SWITCH_GRACE_TICKS;
			}
		}

		Best best = findLoudest(mc, level, player);
		// The faded instance stays referenced until it reports stopped, and then the check above
		// clears it.
		if (best == null) {
			if (active != null) {
				active.fadeOutAndStop();
			}
			return;
		}

		float envFactor = environmentFactor(level, player);
		float targetVolume = best.volume() * envFactor;
		// Vortex travel cuts the volume to 22%. Otherwise flight boosts it; with ride and beat at
		// 1 the factor is 1.3 × 1.42 ≈ 1.85.
		if (TardisClientFlight.vortexTravelLeg()) {
			targetVolume *= 0.22f;
		} else if (TardisClientFlight.flying()) {
			float ride = TardisClientFlight.rideIntensity();
			float beat = TardisFlightSync.beatAccent();
			targetVolume *= FLIGHT_HUM_BOOST * (1.0f + 0.30f * ride + 0.12f * beat);
		}
		targetVolume *= TardisConfig.AMBIENT_HUM_VOLUME.get().floatValue();
		// The silence check runs before the unpowered 0.72 cut below.
		if (targetVolume <= SILENCE_THRESHOLD) {
			if (active != null) {
				active.fadeOutAndStop();
			}
			return;
		}
		// Pitch stays flat; unpowered rooms are only quieter.
		float targetPitch = POWERED_PITCH;
		if (!best.powered()) {
			targetVolume *= 0.72f;
		}

		// On a new hum id, the old instance is stopped immediately rather than faded.
		if (active == null || !best.humId().equals(activeHumId)) {
			if (active != null) {
				mc.getSoundManager().stop(active);
			}
			float startVolume = snapBack ? Math.max(targetVolume, FADE_IN_START_VOLUME) : FADE_IN_START_VOLUME;
			float loopResume = pendingLoopResume;
			pendingLoopResume = 0f;
			active = new TardisHumSoundInstance(best.humId(), startVolume, targetPitch, loopResume);
			active.setTargetVolume(targetVolume);
			active.setTargetPitch(targetPitch);
			activeHumId = best.humId();
			mc.getSoundManager().play(active);
		} else {
			active.keepAlive();
			active.setTargetVolume(targetVolume);
			active.setTargetPitch(targetPitch);
		}
	}

	private record Best(ResourceLocation humId, float volume, boolean powered) {}

	private static Best findLoudest(Minecraft mc, ClientLevel level, LocalPlayer player) {
		Vec3 playerPos = player.position();
		ResourceLocation bestId = null;
		float bestVolume = 0f;
		boolean bestPowered = true;

		// Each candidate must beat bestVolume on distance volume alone, while the stored best
		// includes the hum multiplier.
		if (TardisClientScan.isTardisInterior(level.dimension())) {
			for (TardisInteriorDoorBlockEntity demat : TardisClientScan.interiorDoors()) {
				Profile profile = INTERIOR;
				ResourceLocation interiorId = demat.interiorType();
				Vec3 anchor = doorAnchor(demat.getBlockPos(), demat.getBlockState(),
					TardisInteriorDoorBlock.FACING, demat.geoVariant(), 0.0);
				double dist = TardisClientScan.interiorAcousticDistance(playerPos, anchor);
				float volume = profile.volumeAt(dist);
				if (volume <= bestVolume) continue;

				float humVolMul = Math.max(0f, demat.syncedAudioHumVolume());
				if (humVolMul <= 0.001f) continue;

				ResourceLocation humId = demat.syncedHumSound();
				// Without a synced hum, the id is resolved from the pack's hum event. Candidates
				// whose id or sound event is missing are skipped.
				if (humId == null) {
					humId = TardisClientApi.resolveHum(interiorId, null, TardisAudioMatrix.packEvent(
						TardisAudioMatrix.packIdForShell(interiorId), "hum"));
				}
				if (humId == null || mc.getSoundManager().getSoundEvent(humId) == null) continue;
				bestId = humId;
				bestVolume = volume * humVolMul;
				bestPowered = demat.syncedPowered();
			}
		}

		// Open exteriors are checked after doors, anchored 0.5 blocks forward, and always count as
		// powered.
		for (TardisExteriorBlockEntity exterior : TardisClientScan.openExteriors()) {
			Profile profile = EXTERIOR_LEAK;
			ResourceLocation interiorId = exterior.interiorType();
			Vec3 anchor = doorAnchor(exterior.getBlockPos(), exterior.getBlockState(),
				TardisExteriorBlock.FACING, exterior.exteriorType(), 0.5);
			float volume = profile.volumeAt(Math.sqrt(playerPos.distanceToSqr(anchor)));
			if (volume <= bestVolume) continue;

			float humVolMul = Math.max(0f, exterior.syncedAudioHumVolume());
			if (humVolMul <= 0.001f) continue;

			ResourceLocation humId = exterior.syncedHumSound();
			if (humId == null) {
				humId = TardisClientApi.resolveHum(interiorId, exterior.exteriorType(), TardisAudioMatrix.packEvent(
					TardisAudioMatrix.packIdForShell(interiorId), "hum"));
			}
			if (humId == null || mc.getSoundManager().getSoundEvent(humId) == null) continue;
			bestId = humId;
			bestVolume = volume * humVolMul;
			bestPowered = true;
		}

		return bestId == null ? null : new Best(bestId, bestVolume, bestPowered);
	}

	private static float environmentFactor(ClientLevel level, LocalPlayer player) {
		float factor = 1.0f;
		if (player.isUnderWater()) {
			factor *= 0.40f;
		}
		// Enclosure maps to 0.70..1.0; with 3 of 6 directions blocked the factor is 0.85.
		factor *= 0.70f + 0.30f * enclosure(level, player.blockPosition().above());
		return factor;
	}

	private static float cachedEnclosure = 1.0f;
	private static int enclosureStale = 4;

	private static float enclosure(ClientLevel level, BlockPos center) {
		// Starting at 4, the first call computes; the next four return the cached value.
		if (enclosureStale < 4) { enclosureStale++; return cachedEnclosure; }
		enclosureStale = 0;
		int reach = 4;
		int blocked = 0;
		BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();
		for (Direction dir : Direction.values()) {
			// Walks up to 4 blocks in each of the six directions; the first non-air block marks
			// that direction as blocked.
			for (int step = 1; step <= reach; step++) {
				probe.set(center.getX() + dir.getStepX() * step,
					center.getY() + dir.getStepY() * step,
					center.getZ() + dir.getStepZ() * step);
				if (!level.getBlockState(probe).isAir()) {
					blocked++;
					break;
				}
			}
		}
		cachedEnclosure = (float) blocked / Direction.values().length;
		return cachedEnclosure;
	}

	private static Vec3 doorAnchor(BlockPos pos, BlockState state,
	DirectionProperty facingProp, ResourceLocation type, double forwardPush) {
		// Falls back to NORTH when the state has no facing property. The anchor sits one block up,
		// shifted sideways by the seam offset.
		Direction facing = state.hasProperty(facingProp) ? state.getValue(facingProp) : Direction.NORTH;
		double seam = TardisExteriorShapes.doorSeam(type, facing).offset();
		Direction right = facing.getCounterClockWise();
		double x = pos.getX() + 0.5 + right.getStepX() * seam + facing.getStepX() * forwardPush;
		double z = pos.getZ() + 0.5 + right.getStepZ() * seam + facing.getStepZ() * forwardPush;
		double y = pos.getY() + 1.0;
		return new Vec3(x, y, z);
	}

	private static void stopActive(Minecraft mc) {
		// Cleared so a later session starts its loop from the beginning.
		pendingLoopResume = 0f;
		if (active != null) {
			mc.getSoundManager().stop(active);
			active = null;
			activeHumId = null;
		}
	}

}
