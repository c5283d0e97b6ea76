/*
 * Drives a placed shell block: it ties the block to a saved TardisData record through tardisId,
 * animates how high the shell sits above uneven ground, and handles door clicks, automatic door
 * closing, gravity falls and the outgoing and incoming phases. Server state is looked up in
 * TardisSavedData from the overworld each time it is needed. The synced* fields copy the parts
 * that clients need and travel through getUpdateTag, saveAdditional and loadAdditional. The server
 * tick runs staggered chores keyed on tickCount (every 5, 10, 20 and 40 ticks), while lift
 * animation and block light update on both sides. A fall removes this block and spawns a
 * TardisFallingExteriorEntity, setting relocating first so that onRemoved does not delete the
 * record.
 */
package com.garnelia.gallifreyslegacy.blockentity;

import com.garnelia.gallifreyslegacy.TardisMod;
import com.garnelia.gallifreyslegacy.access.KeyAuth;
import com.garnelia.gallifreyslegacy.api.TardisApi;
import com.garnelia.gallifreyslegacy.api.event.TardisCreatedEvent;
import com.garnelia.gallifreyslegacy.api.event.TardisDestroyedEvent;
import com.garnelia.gallifreyslegacy.block.TardisDoorPicker;
import com.garnelia.gallifreyslegacy.block.TardisDoorProxyBlock;
import com.garnelia.gallifreyslegacy.block.TardisExteriorBlock;
import com.garnelia.gallifreyslegacy.block.TardisFlightLamp;
import com.garnelia.gallifreyslegacy.block.TardisShellLight;
import com.garnelia.gallifreyslegacy.config.TardisConfig;
import com.garnelia.gallifreyslegacy.console.physical.ConsoleSequenceActions;
import com.garnelia.gallifreyslegacy.content.TardisAudioMatrix;
import com.garnelia.gallifreyslegacy.content.TardisAudioSource;
import com.garnelia.gallifreyslegacy.content.TardisDoorSoundDef;
import com.garnelia.gallifreyslegacy.content.TardisDoorSoundRegistry;
import com.garnelia.gallifreyslegacy.data.TardisData;
import com.garnelia.gallifreyslegacy.data.TardisSavedData;
import com.garnelia.gallifreyslegacy.dimension.TardisDimensionHelper;
import com.garnelia.gallifreyslegacy.entity.TardisFallingExteriorEntity;
import com.garnelia.gallifreyslegacy.flight.TardisLandingSafety;
import com.garnelia.gallifreyslegacy.flight.landing.PilotFlightPose;
import com.garnelia.gallifreyslegacy.item.TardisKeyItem;
import com.garnelia.gallifreyslegacy.model.TardisExteriorGridOffset;
import com.garnelia.gallifreyslegacy.model.TardisExteriorShapes;
import com.garnelia.gallifreyslegacy.portal.TardisDoorSync;
import com.garnelia.gallifreyslegacy.portal.TardisPortalManager;
import com.garnelia.gallifreyslegacy.power.ArtronEnergyManager;
import com.garnelia.gallifreyslegacy.registry.ModAttachments;
import com.garnelia.gallifreyslegacy.registry.ModBlockEntities;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.world.AuxiliaryLightManager;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoBlockEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;
import software.bernie.geckolib.util.RenderUtil;

public class TardisExteriorBlockEntity extends BlockEntity implements GeoBlockEntity {

	/**
	 * Looping base animation, registered on its own controller; the door bones are driven
	 * separately by doorBoneAnim.
	 */
	public static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.tardis.idle");

	/**
	 * One-shot swing animations (LEFT_OPEN through RIGHT_CLOSE) play when a leaf changes state;
	 * the *_OPENED and *_CLOSED loops below hold the leaf at rest afterwards.
	 */
	public static final RawAnimation LEFT_OPEN = RawAnimation.begin().thenPlay("animation.tardis.door_left_open");

	public static final RawAnimation LEFT_CLOSE = RawAnimation.begin().thenPlay("animation.tardis.door_left_close");

	public static final RawAnimation RIGHT_OPEN = RawAnimation.begin().thenPlay("animation.tardis.door_right_open");

	public static final RawAnimation RIGHT_CLOSE = RawAnimation.begin().thenPlay("animation.tardis.door_right_close");

	public static final RawAnimation LEFT_OPENED = RawAnimation.begin()
			.thenLoop("animation.tardis.door_left_opened");

	public static final RawAnimation LEFT_CLOSED = RawAnimation.begin()
			.thenLoop("animation.tardis.door_left_closed");

	public static final RawAnimation RIGHT_OPENED = RawAnimation.begin()
			.thenLoop("animation.tardis.door_right_opened");

	public static final RawAnimation RIGHT_CLOSED = RawAnimation.begin()
			.thenLoop("animation.tardis.door_right_closed");

	/**
	 * Phase codes stored in phase: NONE means solid and idle, OUT is the outgoing phase, IN is the
	 * incoming phase. These same ints go into the update tag and the falling entity.
	 */
	public static final int PHASE_NONE = 0;
	public static final int PHASE_OUT = 1;
	public static final int PHASE_IN = 2;

	/**
	 * Default phase length in ticks, used when a saved tag carries no "PhaseDur".
	 */
	public static final int PHASE_DURATION_TICKS = 70;
	/**
	 * Period of the alpha pulse in phaseAlpha; with 25 ticks the pulse peaks at elapsed 0, 25, 50
	 * and so on.
	 */
	private static final float PULSE_PERIOD_TICKS = 25.0f;
	/**
	 * Floor of the pulse factor, so at the bottom of a pulse the alpha is present × 0.08 instead
	 * of zero.
	 */
	private static final float PULSE_MIN_ALPHA = 0.08f;
	/**
	 * GeckoLib animation cache that belongs to this block entity and is returned by
	 * getAnimatableInstanceCache.
	 */
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

	/**
	 * Key into TardisSavedData. While it is null the shell counts as unbound: onUse shows the
	 * unbound message, and gravity, the periodic data sync and removal cleanup all skip.
	 */
	@Nullable
	private UUID tardisId;

	/**
	 * A vestibule copy keeps its lift pinned at zero, skips gravity and auto-close, refuses door
	 * toggles and is ignored by onRemoved.
	 */
	private boolean vestibule;

	/**
	 * Interior door position mirrored for clients; it is written into both the save tag and the
	 * update tag.
	 */
	@Nullable
	private BlockPos syncedInteriorDoorPos;

	/**
	 * Whether portals are currently linked, as last pushed by setSyncedPortalsLinked.
	 * relinkPortalsIfOpen reads it to choose between refreshing the portals and linking them anew.
	 */
	private boolean syncedPortalsLinked;

	/**
	 * Ticks counted by this instance since load. It is not saved, so the modulo schedules in tick
	 * restart after each reload.
	 */
	private int tickCount;
	/**
	 * Set just before this block is removed for a fall or by markRelocating, so onRemoved and
	 * dropIfGroundGone leave the saved record alone.
	 */
	private boolean relocating;
	/**
	 * Set from outside when the shell materialised above its natural rest height;
	 * computePilotGravityFallNeeded treats it as a forced fall, and beginPilotGravityFall clears
	 * it.
	 */
	private boolean materializedAboveRest;

	/**
	 * Current phase code (PHASE_NONE, PHASE_OUT or PHASE_IN).
	 */
	private int phase = PHASE_NONE;
	/**
	 * Game time at which the current phase ends. The phase start is derived as phaseEndGameTime −
	 * phaseDuration.
	 */
	private long phaseEndGameTime;

	/**
	 * Length of the current phase in ticks. Readers clamp it to at least 1 so the progress
	 * division never divides by zero.
	 */
	private int phaseDuration = PHASE_DURATION_TICKS;

	/**
	 * Mirrored hull values kept for clients. The 600 default is the figure that
	 * syncedHullHealthPercent maps to 100%.
	 */
	private int syncedHullHealth = 600;
	private int syncedHullShields = 2400;
	private boolean syncedHullShieldsOn = true;

	/**
	 * Mirrored cloak flag; while it is set, blockLight returns 0.
	 */
	private boolean syncedCloaked;

	/**
	 * Game time at which the doors became eligible to auto-close, or −1 while no countdown is
	 * running.
	 */
	private long autoCloseEligibleSince = -1L;

	/**
	 * tickCount at which the footprint was last seen supported; tryGravity measures the settle
	 * delay from it.
	 */
	private int lastSupportedTick;
	/**
	 * Whether the footprint had direct support on the last check. Losing direct support skips the
	 * settle delay, and tick uses this flag to run an extra gravity check between the five-tick
	 * checks.
	 */
	private boolean hadDirectSupport = false;

	/**
	 * Ticks to skip gravity after a landing; onLanded sets it to the settle ticks plus 10.
	 */
	private int gravityGraceTicks;

	/**
	 * Target rest lift: how far the shell sits raised above its door cell, as computed from the
	 * ground under the footprint.
	 */
	private double frozenLift;

	/**
	 * Displayed lift, eased toward frozenLift each tick; animatedLiftO holds the previous tick's
	 * value so clients can interpolate between them.
	 */
	private double animatedLift;
	private double animatedLiftO;
	/**
	 * Current easing speed in blocks per tick; it grows by LIFT_FALL_GRAVITY each step and is
	 * capped at LIFT_FALL_MAX_SPEED.
	 */
	private double liftFallVelocity;
	/**
	 * Whether the lift was animating on the previous server tick, so tickLiftAnimation can detect
	 * when animation starts and when it ends.
	 */
	private boolean wasLiftAnimating;
	/**
	 * Lift at which portals were last linked. It starts as NaN, and every "> 0.01" comparison
	 * against NaN is false, so the lift-driven relinks wait until onLanded or a relink assigns a
	 * real value.
	 */
	private double portalLinkedLift = Double.NaN;

	/**
	 * Per-tick speed increase and speed cap for lift easing. Worked example with a target of 0.5
	 * from 0: after step one the velocity is 0.034 and the lift 0.034; after step two 0.068 and
	 * 0.102; after step three 0.102 and 0.204.
	 */
	private static final double LIFT_FALL_GRAVITY = 0.034;
	private static final double LIFT_FALL_MAX_SPEED = 0.82;

	/**
	 * Game time of the last refreshRenderLift made through renderLift. Long.MIN_VALUE forces a
	 * refresh on the next call.
	 */
	private long liftRefreshGameTime = Long.MIN_VALUE;

	/**
	 * Client fallbacks: exteriorType(), interiorType(), flightSoundRoot() and landSoundRoot()
	 * return these values when no saved record can be read, which is always the case on the
	 * client.
	 */
	@Nullable
	private ResourceLocation syncedExteriorType;

	@Nullable
	private ResourceLocation syncedInteriorType;

	/**
	 * Flight sound root mirrored for clients. landSoundRoot() falls back to it, and blockLight
	 * passes it to TardisShellLight outside the incoming phase.
	 */
	@Nullable
	private ResourceLocation syncedFlightSoundRoot;
	@Nullable
	private ResourceLocation syncedLandSoundRoot;
	@Nullable
	private ResourceLocation syncedHumSound;
	/**
	 * Mirrored hum volume. It is 0 when the hum slot is muted, and it is only saved when it
	 * differs from 1.
	 */
	private float syncedAudioHumVolume = 1f;
	/**
	 * Cells passed to pushShellCollisionUpdates. It is never null; setCollisionProxyCells stores
	 * an unmodifiable copy.
	 */
	private List<BlockPos> collisionProxyCells = List.of();
	/**
	 * Per-side earliest game time for the next door click, indexed by DoorSide ordinal. A click
	 * sets it 12 ticks ahead, and isPanelSwinging reads the same window.
	 */
	private final long[] nextClickAllowedTick = new long[TardisDoorPicker.DoorSide.values().length];
	/**
	 * Door state seen by the previous animation frame; null until the first frame so that the
	 * first frame does not count as a swing.
	 */
	private Boolean prevRenderOpenLeft;
	private Boolean prevRenderOpenRight;
	/**
	 * Client animation clock value at which each side's swing window ends, paired with the pending
	 * flags below.
	 */
	private long swingLeftUntil;
	private long swingRightUntil;
	/**
	 * Set when a leaf change is detected and cleared once the swing animation finishes or its
	 * window runs out.
	 */
	private boolean leftSwingPending;
	private boolean rightSwingPending;

	/**
	 * Binds to the registered TARDIS_EXTERIOR block entity type. Every other field starts at its
	 * declared default until loadAdditional or bindToPlayer runs.
	 */
	public TardisExteriorBlockEntity(BlockPos pos, BlockState state) {
		super(ModBlockEntities.TARDIS_EXTERIOR.get(), pos, state);
	}

	/**
	 * Lift used for rendering without refreshing it: 0 for a vestibule, otherwise the current
	 * animatedLift.
	 */
	public double frozenRenderLift() {
		return vestibule ? 0.0 : animatedLift;
	}

	/**
	 * The rest lift that the animation is moving toward.
	 */
	public double targetRestLift() {
		return frozenLift;
	}

	/**
	 * True while the displayed lift differs from the target by more than 1e-5, the same tolerance
	 * advanceLiftAnimation uses to snap.
	 */
	public boolean isLiftAnimating() {
		return Math.abs(animatedLift - frozenLift) > 1.0e-5;
	}

	/**
	 * Convenience overload that uses partialTick 1, which returns the current tick value with no
	 * interpolation.
	 */
	public double renderLift() {
		return renderLift(1f);
	}

	/**
	 * Returns the displayed lift. It refreshes the target from the ground at most once per game
	 * time, and on clients interpolates between the last two ticks for fractional partial ticks.
	 */
	public double renderLift(float partialTick) {
		if (vestibule || level == null) {
			return vestibule ? 0.0 : animatedLift;
		}
		// While TardisExteriorShapes reports that a rest-lift computation is in progress, the
		// current value is returned and no refresh is started.
		if (TardisExteriorShapes.isComputingRestLift()) {
			return animatedLift;
		}
		long now = level.getGameTime();
		// Refreshes at most once per game time; requestLiftRefresh and applySyncedExteriorType
		// reset the stamp to force a recompute.
		if (liftRefreshGameTime != now) {
			refreshRenderLift();
			liftRefreshGameTime = now;
		}
		// A partial tick of 0 or 1 returns animatedLift directly. Example: 0.5 between 0.2 and 0.4
		// gives 0.3.
		if (level.isClientSide && partialTick > 0f && partialTick < 1f) {
			return Mth.lerp(partialTick, animatedLiftO, animatedLift);
		}
		return animatedLift;
	}

	/**
	 * Forces an immediate recompute and jumps straight to the new lift with no easing. onLoad uses
	 * it so a freshly loaded shell does not animate into place.
	 */
	public void refreshRenderLiftNow() {
		this.liftRefreshGameTime = Long.MIN_VALUE;
		// On the server, snow under the footprint is normalised first so that the rest-lift
		// computation sees the final ground.
		if (level instanceof ServerLevel server) {
			BlockState state = getBlockState();
			TardisExteriorShapes.normalizeSnowUnderFootprint(server, worldPosition,
					state.getValue(TardisExteriorBlock.FACING),
					state.getValue(TardisExteriorBlock.DIAGONAL),
					exteriorType(),
					TardisExteriorBlock.gridOffset(state));
		}
		refreshRenderLift();
		snapAnimatedLiftToTarget();
	}

	/**
	 * Places the shell at its target at once and clears the fall velocity, so the next tick
	 * reports no animation.
	 */
	private void snapAnimatedLiftToTarget() {
		animatedLift = frozenLift;
		animatedLiftO = frozenLift;
		liftFallVelocity = 0.0;
		wasLiftAnimating = false;
	}

	/**
	 * One easing step toward frozenLift. The speed accelerates in both directions but never
	 * overshoots the target, because each step is min(remaining distance, velocity).
	 */
	private void advanceLiftAnimation() {
		animatedLiftO = animatedLift;
		// Outside the outgoing phase, the lift holds still while the footprint lacks support or
		// lacks direct support; gravity is expected to take over in that case.
		if (level != null && phase != PHASE_OUT) {
			BlockState state = getBlockState();
			if (state.hasProperty(TardisExteriorBlock.FACING) && !TardisExteriorShapes.footprintSupported(level, worldPosition,
					state.getValue(TardisExteriorBlock.FACING),
					state.getValue(TardisExteriorBlock.DIAGONAL),
					exteriorType(),
					TardisExteriorBlock.gridOffset(state))) {
				return;
			}
			if (state.hasProperty(TardisExteriorBlock.FACING) && !TardisExteriorShapes.footprintDirectlySupported(level, worldPosition,
					state.getValue(TardisExteriorBlock.FACING),
					state.getValue(TardisExteriorBlock.DIAGONAL),
					exteriorType(),
					TardisExteriorBlock.gridOffset(state))) {
				return;
			}
		}
		// Worked example of the upward branch: target 0.1, lift 0, velocity 0. Velocity becomes
		// 0.034 and the lift 0.034; next velocity 0.068 and the lift 0.1, since only 0.066
		// remained.
		double target = frozenLift;
		if (animatedLift < target - 1.0e-5) {
			liftFallVelocity = Math.min(LIFT_FALL_MAX_SPEED, liftFallVelocity + LIFT_FALL_GRAVITY);
			animatedLift += Math.min(target - animatedLift, liftFallVelocity);
		} else if (animatedLift > target + 1.0e-5) {
			liftFallVelocity = Math.min(LIFT_FALL_MAX_SPEED, liftFallVelocity + LIFT_FALL_GRAVITY);
			animatedLift -= Math.min(animatedLift - target, liftFallVelocity);
		} else {
			// Within tolerance, the lift snaps exactly to the target and the velocity resets so
			// the next move starts slowly again.
			animatedLift = target;
			liftFallVelocity = 0.0;
		}
	}

	/**
	 * Advances the lift on both sides; on the server it also keeps open-door portals aligned with
	 * the moving shell.
	 */
	private void tickLiftAnimation(Level level, BlockPos pos, BlockState state) {
		advanceLiftAnimation();
		// Clients only animate; portal handling needs saved data and a ServerLevel.
		if (level.isClientSide()) {
			return;
		}
		if (level instanceof ServerLevel server) {
			boolean animating = isLiftAnimating();
			// While the lift moves with a door open, portals are moved every tick to the current
			// animatedLift.
			if (animating && TardisExteriorBlock.anyDoorOpen(state) && tardisId != null) {
				TardisSavedData saved = TardisSavedData.get(server.getServer().overworld());
				saved.get(tardisId).ifPresent(data -> {
					ServerLevel interior = server.getServer().getLevel(data.interiorDimension());
					// Smoothing is switched off only on the tick the animation starts, so the
					// portals track the shell without lag.
					if (!wasLiftAnimating) {
						TardisPortalManager.disablePortalSmoothing(server, interior, data);
					}
					// Passes the animated lift, not frozenLift, so the portal matches what is
					// drawn this tick.
					TardisPortalManager.followRestingExterior(server, interior, data, worldPosition, state, animatedLift);
				});
			} else if (wasLiftAnimating && !animating && (TardisExteriorBlock.anyDoorOpen(state) || syncedPortalsLinked)
					&& Math.abs(portalLinkedLift - frozenLift) > 0.01) {
				// When an animation finishes and the linked lift is more than 0.01 off the final
				// target, the portals are relinked once at the rest height.
				relinkPortalsIfOpen(server, state);
				portalLinkedLift = frozenLift;
			}
			wasLiftAnimating = animating;
		}
	}

	/**
	 * Called when a ground block changes. It finds shells whose rest lift depends on that cell and
	 * makes them recompute. Door cells are searched one and two blocks above the ground within ±6
	 * blocks horizontally, which is 13 × 13 × 2 = 338 positions.
	 */
	public static void refreshLiftForGroundCell(Level level, BlockPos groundPos) {
		if (level == null || level.isClientSide()) {
			return;
		}
		// A shell's door cell can sit one or two blocks above the changed ground cell.
		for (int shellOffset = 1; shellOffset <= 2; shellOffset++) {
			int shellY = groundPos.getY() + shellOffset;
			for (int dx = -6; dx <= 6; dx++) {
				for (int dz = -6; dz <= 6; dz++) {
					BlockPos doorPos = new BlockPos(groundPos.getX() + dx, shellY, groundPos.getZ() + dz);
					BlockState state = level.getBlockState(doorPos);
					if (!(state.getBlock() instanceof TardisExteriorBlock)
							|| !(level.getBlockEntity(doorPos) instanceof TardisExteriorBlockEntity be)) {
						continue;
					}
					// Skips shells whose footprint does not include this ground cell, as decided
					// by groundCellAffectsRestLift.
					if (!footprintIncludesGround(level, doorPos, state, be, groundPos)) {
						continue;
					}
					// Snow is normalised before the refresh so that the new lift reflects the
					// settled ground.
					if (level instanceof ServerLevel server) {
						Direction facing = state.getValue(TardisExteriorBlock.FACING);
						boolean diagonal = state.getValue(TardisExteriorBlock.DIAGONAL);
						TardisExteriorGridOffset.Offset grid = TardisExteriorBlock.gridOffset(state);
						TardisExteriorShapes.normalizeSnowUnderFootprint(server, doorPos, facing, diagonal, be.exteriorType(), grid);
					}
					// Recomputes at once (not at the next renderLift) and marks the chunk as
					// dirty.
					be.requestLiftRefresh();
					be.setChanged();
				}
			}
		}
	}

	/**
	 * Asks TardisExteriorShapes whether groundPos affects this shell's rest lift, using the
	 * shell's facing, diagonal flag, type and grid offset.
	 */
	private static boolean footprintIncludesGround(Level level, BlockPos doorPos, BlockState state,
			TardisExteriorBlockEntity be, BlockPos groundPos) {
		Direction facing = state.getValue(TardisExteriorBlock.FACING);
		boolean diagonal = state.getValue(TardisExteriorBlock.DIAGONAL);
		TardisExteriorGridOffset.Offset grid = TardisExteriorBlock.gridOffset(state);
		return TardisExteriorShapes.groundCellAffectsRestLift(level, doorPos, groundPos, facing, diagonal,
				be.exteriorType(), grid);
	}

	/**
	 * Recomputes frozenLift from the ground. TardisExteriorShapes.holdRestLiftWhenSupportLost
	 * picks between the previous and computed values based on direct support. A change of more
	 * than 0.01 marks the block entity dirty, and on the server may relink open-door portals.
	 */
	private void refreshRenderLift() {
		if (level == null) {
			return;
		}
		BlockState state = getBlockState();
		Direction facing = state.getValue(TardisExteriorBlock.FACING);
		boolean diagonal = state.getValue(TardisExteriorBlock.DIAGONAL);
		TardisExteriorGridOffset.Offset grid = TardisExteriorBlock.gridOffset(state);
		ResourceLocation type = exteriorType();
		double previous = frozenLift;
		double computed = TardisExteriorShapes.restLift(level, worldPosition, facing, diagonal, type, grid);
		boolean direct = TardisExteriorShapes.footprintDirectlySupported(level, worldPosition, facing, diagonal, type, grid);
		// The choice between keeping the previous lift and taking the computed one is made
		// entirely by holdRestLiftWhenSupportLost, using the direct-support flag.
		frozenLift = TardisExteriorShapes.holdRestLiftWhenSupportLost(previous, computed, direct);
		if (Math.abs(frozenLift - previous) > 0.01) {
			setChanged();
		}
		// Relinks here only when the lift is settled; while it animates, tickLiftAnimation moves
		// the portals instead. The portalLinkedLift check avoids relinking to the same height
		// twice.
		if (!level.isClientSide && tardisId != null
				&& Math.abs(frozenLift - previous) > 0.01
				&& Math.abs(frozenLift - portalLinkedLift) > 0.01
				&& TardisExteriorBlock.anyDoorOpen(state)
				&& !isLiftAnimating()) {
			relinkPortalsIfOpen((ServerLevel) level, state);
			portalLinkedLift = frozenLift;
		}
	}

	/**
	 * Clears the refresh stamp and recomputes at once. Unlike refreshRenderLiftNow, it does not
	 * snap, so the lift then eases toward the new value.
	 */
	public void requestLiftRefresh() {
		this.liftRefreshGameTime = Long.MIN_VALUE;
		refreshRenderLift();
	}

	/**
	 * On load the lift jumps to its rest value and the direct-support state is re-sampled, so the
	 * first gravity checks start from the current ground.
	 */
	@Override
	public void onLoad() {
		super.onLoad();
		refreshRenderLiftNow();
		syncGravitySupportState();
	}

	/**
	 * Records whether the footprint is directly supported now and treats the current tick as the
	 * last supported tick. It is skipped on clients and for blocks without FACING.
	 */
	public void syncGravitySupportState() {
		if (!(level instanceof ServerLevel server)) {
			return;
		}
		BlockState state = getBlockState();
		if (!state.hasProperty(TardisExteriorBlock.FACING)) {
			return;
		}
		hadDirectSupport = footprintDirectlySupported(server, worldPosition,
				state.getValue(TardisExteriorBlock.FACING),
				state.getValue(TardisExteriorBlock.DIAGONAL),
				exteriorType(),
				TardisExteriorBlock.gridOffset(state));
		// Resetting lastSupportedTick restarts any settle countdown in tryGravity from this tick.
		lastSupportedTick = tickCount;
	}

	/**
	 * Client-side handling of an update tag. A received FrozenLift snaps the displayed lift to it,
	 * and the phase fields are only replaced when "Phase" is present.
	 */
	@Override
	public void handleUpdateTag(CompoundTag tag, net.minecraft.core.HolderLookup.Provider registries) {
		super.handleUpdateTag(tag, registries);
		// Snapping here means clients show the server's rest lift at once instead of easing from
		// an old value.
		if (tag.contains("FrozenLift")) {
			frozenLift = tag.getDouble("FrozenLift");
			snapAnimatedLiftToTarget();
		}
		// A missing key reads as false, so a tag without "PortalsLinked" clears the flag.
		syncedPortalsLinked = tag.getBoolean("PortalsLinked");
		if (tag.contains("InteriorDoorPos")) {
			syncedInteriorDoorPos = BlockPos.of(tag.getLong("InteriorDoorPos"));
		}
		if (tag.contains("FlightSoundRoot")) {
			syncedFlightSoundRoot = ResourceLocation.tryParse(tag.getString("FlightSoundRoot"));
		}
		if (tag.contains("LandSoundRoot")) {
			syncedLandSoundRoot = ResourceLocation.tryParse(tag.getString("LandSoundRoot"));
		}
		// "PhaseDur" is clamped to at least 1 because phaseProgress and phaseElapsed divide by it
		// or subtract it.
		if (tag.contains("Phase")) {
			phase = tag.getInt("Phase");
			phaseEndGameTime = tag.getLong("PhaseEnd");
			if (tag.contains("PhaseDur")) {
				phaseDuration = Math.max(1, tag.getInt("PhaseDur"));
			}
		}
	}

	/**
	 * Creates a new record for a freshly placed shell. It gives the shell a random id, records the
	 * id on the player, and on the server creates the data, sets the exterior location, ensures an
	 * interior exists and posts TardisCreatedEvent.
	 */
	public void bindToPlayer(Player player) {
		// A new random UUID on each call, so binding again replaces the id on this block and on
		// the player.
		UUID id = UUID.randomUUID();
		this.tardisId = id;
		// The player's OWNED_TARDIS attachment is set on both sides, before the server-only block
		// below.
		player.setData(ModAttachments.OWNED_TARDIS, id);

		// Nothing is stored in TardisSavedData on the client; only tardisId and the player
		// attachment change there.
		if (this.level instanceof ServerLevel server) {
			TardisSavedData saved = TardisSavedData.get(server.getServer().overworld());
			TardisData data = saved.getOrCreate(id, player.getUUID(), player.getGameProfile().getName());

			BlockState st = getBlockState();
			data.setExteriorLocation(server.dimension(), worldPosition,
				st.getValue(TardisExteriorBlock.FACING).get2DDataValue(),
				st.getValue(TardisExteriorBlock.DIAGONAL));
			saved.setDirty();

			// The interior must exist before the creation event so that listeners can reach it
			// through the wrapped data.
			saved.ensureInterior(server, data);
			// The triggering player is passed only when it is a ServerPlayer; otherwise the event
			// carries null.
			NeoForge.EVENT_BUS.post(new TardisCreatedEvent(server.getServer(), TardisApi.wrap(server.getServer(), data), player instanceof net.minecraft.server.level.ServerPlayer sp ? sp : null));
			syncGravitySupportState();
		}
		setChanged();
	}

	/**
	 * Per-tick driver for both sides. A vestibule only pins the lift to 0 and refreshes light.
	 * Clients animate the lift and refresh light. The server additionally ends expired phases,
	 * handles takeoff gravity, runs periodic maintenance, checks gravity, ticks the forcefield,
	 * and every 20 ticks syncs data-driven fields to clients.
	 */
	public void tick(Level level, BlockPos pos, BlockState state) {
		tickCount++;
		// A vestibule's lift is forced to 0 every tick, and the chunk is only marked dirty when a
		// value actually changed.
		if (vestibule) {
			if (frozenLift != 0.0 || animatedLift != 0.0 || animatedLiftO != 0.0) {
				frozenLift = 0.0;
				animatedLift = 0.0;
				animatedLiftO = 0.0;
				liftFallVelocity = 0.0;
				setChanged();
			}
			refreshBlockLight();
			return;
		}

		// During the outgoing phase the lift is frozen; the shell is leaving, so it does not
		// settle onto the ground.
		if (phase != PHASE_OUT) {
			renderLift();
			tickLiftAnimation(level, pos, state);
		}

		// Clients stop after lift and light; everything below needs a ServerLevel and saved data.
		if (level.isClientSide) {
			refreshBlockLight();
			return;
		}

		// Any roof lamp left from a previous phase is cleared every server tick before light is
		// recomputed.
		clearRoofLamp();
		refreshBlockLight();

		if (vestibule) return;
		// Phase end is checked against serverPhaseClock, the overworld game time, matching how
		// phaseEndGameTime is compared elsewhere on the server.
		long phaseClock = serverPhaseClock();
		if (phase != PHASE_NONE && phaseClock >= phaseEndGameTime) {
			// An expired outgoing phase is left as is and the tick stops; only an expired incoming
			// phase is cleared here.
			if (phase == PHASE_OUT) return;
			// Players standing inside the shell footprint are moved out before the shell turns
			// solid again.
			if (phase == PHASE_IN && level instanceof ServerLevel serverLevel) {
				nudgePlayersOutOfMaterialisingShell(serverLevel, pos, state);
			}
			setPhase(PHASE_NONE, 0L, 0);
			return;
		}
		// While taking off, only the pending takeoff gravity fall is handled; every other chore is
		// skipped.
		boolean takeoff = phase == PHASE_OUT;
		boolean landing = phase == PHASE_IN;

		if (takeoff) {
			if (level instanceof ServerLevel gravityServer && tardisId != null) {
				TardisData takeoffData = TardisSavedData.get(gravityServer.getServer().overworld())
						.get(tardisId)
						.orElse(null);
				if (takeoffData != null && takeoffData.takeoffGravityPending()) {
					tryTakeoffGravityFall(gravityServer);
				}
			}
			return;
		}

		// Every 40 ticks outside landing, door proxy blocks that went missing are placed again.
		if (!landing && tickCount % 40 == 0 && state.hasProperty(TardisExteriorBlock.FACING)) {
			TardisDoorProxyBlock.tryPlaceMissingProxies(level, pos,
					state.getValue(TardisExteriorBlock.FACING),
					state.getValue(TardisExteriorBlock.DIAGONAL),
					exteriorType(),
					List.of());
		}
		// Every 20 ticks, snow under the footprint is normalised so that the rest lift keeps
		// matching it.
		if (level instanceof ServerLevel snowServer && tickCount % 20 == 0
				&& phase != TardisExteriorBlockEntity.PHASE_OUT
				&& state.hasProperty(TardisExteriorBlock.FACING)) {
			TardisExteriorShapes.normalizeSnowUnderFootprint(snowServer, pos,
					state.getValue(TardisExteriorBlock.FACING),
					state.getValue(TardisExteriorBlock.DIAGONAL),
					exteriorType(),
					TardisExteriorBlock.gridOffset(state));
		}
		// Trapdoors under the footprint are closed every 10 ticks, and gravity is checked every 5
		// ticks outside landing.
		if (level instanceof ServerLevel gravityServer) {
			if (tickCount % 10 == 0) {
				sealTrapdoorsUnderFootprint(gravityServer, state);
			}
			boolean checkGravity = !landing && tickCount % 5 == 0;
			// On the other ticks, a shell that had direct support gets an immediate check as soon
			// as that support is gone, so its fall is not delayed by up to 4 ticks.
			if (!landing && !checkGravity && hadDirectSupport && state.hasProperty(TardisExteriorBlock.FACING)) {
				checkGravity = !footprintDirectlySupported(gravityServer, pos,
						state.getValue(TardisExteriorBlock.FACING),
						state.getValue(TardisExteriorBlock.DIAGONAL),
						exteriorType(),
						TardisExteriorBlock.gridOffset(state));
			}
			// When tryGravity starts a fall, this block is already removed, so the tick stops.
			if (checkGravity && tryGravity(gravityServer, pos, state)) {
				return;
			}
		}

		// During landing the auto-close countdown is reset, so it starts fresh once the phase
		// ends.
		if (landing) {
			autoCloseEligibleSince = -1L;
			return;
		}

		// The forcefield ticks every 10 ticks, only when idle and bound.
		if (level instanceof ServerLevel shieldLevel
				&& tickCount % 10 == 0
				&& phase == PHASE_NONE
				&& tardisId != null) {
			TardisSavedData.get(shieldLevel.getServer().overworld())
				.get(tardisId)
				.ifPresent(data -> ConsoleSequenceActions.tickForcefield(shieldLevel, pos, data));
		}

		// The remaining work runs once every 20 ticks, roughly once per second at the normal tick
		// rate.
		if (tickCount % 20 != 0) return;

		if (tardisId == null) return;
		if (level instanceof ServerLevel server) {
			TardisSavedData saved = TardisSavedData.get(server.getServer().overworld());
			BlockState blockState = state;
			// Nothing happens if the record is gone from TardisSavedData.
			saved.get(tardisId).ifPresent(data -> {
				// Runs first so that a door closed this second is already reflected in the world
				// before the other syncs.
				maybeAutoCloseDoors(server, pos, blockState, saved, data);
				boolean dirty = false;
				// Saved data is marked dirty only when vortex collection actually changed the
				// energy.
				double before = data.artronEnergy();
				ArtronEnergyManager.tickVortexCollection(server.getServer(), data);
				if (data.artronEnergy() != before) {
					dirty = true;
				}
				// Pushes the lamp-powered block state if it no longer matches the data.
				applyPoweredState(server, pos, blockState, data);
				// Refreshes hum sound and volume; a change forces a client update below.
				boolean audioDirty = syncAudioFieldsFrom(data);

				net.minecraft.resources.ResourceLocation landRoot =
						com.garnelia.gallifreyslegacy.content.TardisAudioMatrix.soundRootForSlot(
								data, com.garnelia.gallifreyslegacy.api.audio.TardisAudioSlot.LAND);
				// A cloak change updates the mirrored flag and the block light at once; vestibules
				// ignore cloak.
				boolean cloakDirty = !vestibule && syncedCloaked != data.consoleCloak();
				if (cloakDirty) {
					syncedCloaked = data.consoleCloak();
					refreshBlockLight();
				}
				// Any change in type, sound roots, audio or cloak copies the values into the
				// synced fields and sends a block update so clients re-read the update tag.
				if (!data.exteriorType().equals(syncedExteriorType)
						|| !data.interiorType().equals(syncedInteriorType)
						|| !data.flightSoundRoot().equals(syncedFlightSoundRoot)
						|| !landRoot.equals(syncedLandSoundRoot)
						|| audioDirty
						|| cloakDirty) {
					syncedExteriorType = data.exteriorType();
					syncedInteriorType = data.interiorType();
					syncedFlightSoundRoot = data.flightSoundRoot();
					syncedLandSoundRoot = landRoot;
					setChanged();
					level.sendBlockUpdated(pos, blockState, blockState, 3);
				}
				if (dirty) {
					saved.setDirty();
				}
			});
		}
	}

	/**
	 * Lamps light only when the console lamp switch is on and the artron manager reports the
	 * record as powered.
	 */
	public static boolean lampsShouldLight(TardisData data) {
		return data.consoleLamps() && ArtronEnergyManager.isPowered(data);
	}

	/**
	 * Pushes the powered state to every block that shows lamps: the exterior, the interior door
	 * block entity and a tucked exterior inside the interior. Each step returns early when its
	 * dimension, level or position is missing.
	 */
	public static void syncPoweredState(MinecraftServer server, TardisData data) {
		if (server == null || data.exteriorDimension() == null || data.exteriorPos() == null) {
			return;
		}
		ServerLevel level = server.getLevel(data.exteriorDimension());
		if (level == null) {
			return;
		}
		// The exterior block is read fresh from its level; applyPoweredState returns early if it
		// lacks POWERED.
		applyPoweredState(level, data.exteriorPos(), level.getBlockState(data.exteriorPos()), data);

		if (data.interiorDimension() == null) {
			return;
		}
		ServerLevel interior = server.getLevel(data.interiorDimension());
		if (interior == null) {
			return;
		}
		// Computed once and shared by the interior door and the tucked shell.
		boolean powered = lampsShouldLight(data);
		if (data.interiorDoorPos() != null
				&& interior.getBlockEntity(data.interiorDoorPos()) instanceof TardisInteriorDoorBlockEntity door) {
			door.syncLampsNow(powered);
		}
		// A tucked doorway places an exterior block inside the interior; its POWERED flag is only
		// written when it differs.
		if (data.tuckedDoorway() && data.tuckedExteriorPos() != null) {
			BlockState porch = interior.getBlockState(data.tuckedExteriorPos());
			if (porch.getBlock() instanceof TardisExteriorBlock
					&& porch.getValue(TardisExteriorBlock.POWERED) != powered) {
				interior.setBlock(data.tuckedExteriorPos(),
						porch.setValue(TardisExteriorBlock.POWERED, powered), 3);
			}
		}
	}

	/**
	 * Writes POWERED with flag 3 (update neighbours and clients) only when it differs, so repeated
	 * calls with the same data change nothing.
	 */
	public static void applyPoweredState(ServerLevel server, BlockPos pos, BlockState blockState, TardisData data) {
		if (blockState == null || !blockState.hasProperty(TardisExteriorBlock.POWERED)) {
			return;
		}
		boolean powered = lampsShouldLight(data);
		if (blockState.getValue(TardisExteriorBlock.POWERED) == powered) {
			return;
		}
		server.setBlock(pos, blockState.setValue(TardisExteriorBlock.POWERED, powered), 3);
	}

	/**
	 * True only when the block has POWERED and it is set.
	 */
	public boolean lampsLit() {
		BlockState state = getBlockState();
		return state.hasProperty(TardisExteriorBlock.POWERED)
				&& state.getValue(TardisExteriorBlock.POWERED);
	}

	/**
	 * Shell presence from 0 to 1 for a phase at the given progress. It is linear until progress
	 * 0.82, then eased by a smoothstep over the last 18%. Examples: incoming at p = 0.91 gives t =
	 * 0.5, ease = 0.5, and lerp(0.5, 0.82, 1) = 0.91; outgoing at p = 0.91 gives 0.18 × 0.5 =
	 * 0.09.
	 */
	public static float phasePresence(int phase, float progress) {
		if (phase == PHASE_NONE) {
			return 1f;
		}
		// Out-of-range progress is clamped, so p = 1.2 behaves like 1.
		float p = Mth.clamp(progress, 0f, 1f);
		float linear = phase == PHASE_OUT ? 1f - p : p;
		float endEaseStart = 0.82f;
		// Below the ease start the result is plain linear: 1 − p outgoing, p incoming.
		if (p < endEaseStart) {
			return linear;
		}
		// t runs 0→1 over the last 18% of the phase, and smoothstep 3t² − 2t³ flattens both of its
		// ends.
		float t = (p - endEaseStart) / (1f - endEaseStart);
		float ease = t * t * (3f - 2f * t);
		// Outgoing starts the eased part at 0.18, exactly where the linear part ended, and reaches
		// 0 at p = 1 with no jump.
		if (phase == PHASE_OUT) {
			return (1f - endEaseStart) * (1f - ease);
		}
		// Incoming goes from 0.82 to 1; at p = 0.82 both branches give 0.82, so the curve is
		// continuous.
		return Mth.lerp(ease, endEaseStart, 1f);
	}

	/**
	 * Ticks since the phase began, partial tick included. Example: end 1070 and duration 70 give
	 * start 1000, so clock 1035 with partial 0.5 gives 35.5. Returns 0 when idle.
	 */
	public float phaseElapsed(float partialTick) {
		if (phase == PHASE_NONE || level == null) {
			return 0f;
		}
		int dur = Math.max(1, phaseDuration);
		long start = phaseEndGameTime - dur;
		long clock = level.isClientSide ? level.getGameTime() : serverPhaseClock();
		// Clients read their own level time; the server uses the overworld clock from
		// serverPhaseClock.
		return clock - start + partialTick;
	}

	/**
	 * Lamp glow with no sound root; delegates to the overload that takes one.
	 */
	public static float phaseLampGlow(int phase, float progress, float elapsedTicks) {
		return phaseLampGlow(phase, progress, elapsedTicks, null);
	}

	/**
	 * Glow is computed entirely by TardisShellLight.glow from the phase, progress, elapsed ticks
	 * and sound root.
	 */
	public static float phaseLampGlow(int phase, float progress, float elapsedTicks,
			@Nullable ResourceLocation soundRoot) {
		return TardisShellLight.glow(phase, progress, elapsedTicks, soundRoot);
	}

	/**
	 * Light level the block emits. It is 0 while cloaked; otherwise TardisShellLight picks it from
	 * the lamp state, the phase and its timing, and a sound root.
	 */
	public int blockLight() {
		if (syncedCloaked) {
			return 0;
		}
		// The incoming phase uses the landing sound root, and all other cases use the flight root;
		// the root is passed on to TardisShellLight.
		net.minecraft.resources.ResourceLocation root =
				phase == PHASE_IN ? landSoundRoot() : flightSoundRoot();
		return TardisShellLight.emission(lampsLit(), phase, phaseProgress(0f), phaseElapsed(0f), root);
	}

	/**
	 * Position of a roof lamp block that clearRoofLamp removes. It is saved and loaded as
	 * "RoofLamp".
	 */
	@Nullable
	private BlockPos roofLampPos;

	/**
	 * Clears the lamp in the world only on the server, but forgets the position on both sides.
	 */
	public void clearRoofLamp() {
		if (roofLampPos != null && level instanceof ServerLevel server) {
			TardisFlightLamp.clear(server, roofLampPos);
		}
		roofLampPos = null;
	}

	/**
	 * Last light level pushed. It starts at −1 so that the first refresh with any level from 0 to
	 * 15 pushes it.
	 */
	private int trackedBlockLight = -1;

	/**
	 * Pushes blockLight to the auxiliary light manager only when the level changed since the last
	 * push, so per-tick calls stay cheap.
	 */
	private void refreshBlockLight() {
		if (level == null || worldPosition == null) {
			return;
		}
		int light = blockLight();
		// Unchanged light returns before any light engine work.
		if (light == trackedBlockLight) {
			return;
		}
		trackedBlockLight = light;
		// Without an auxiliary light manager for this position, the light engine is asked to
		// recheck the block instead.
		AuxiliaryLightManager aux = level.getAuxLightManager(worldPosition);
		if (aux != null) {
			aux.setLightAt(worldPosition, light);
		} else {
			level.getChunkSource().getLightEngine().checkBlock(worldPosition);
		}
	}

	/**
	 * Called once a second from tick. It closes both doors after the configured delay once no
	 * player is near either doorway. Each disqualifying condition resets the countdown, so the
	 * delay is measured from the last moment the doors became unattended.
	 */
	private void maybeAutoCloseDoors(ServerLevel exteriorLevel, BlockPos pos, BlockState state,
			TardisSavedData saved, TardisData data) {
		if (vestibule) {
			autoCloseEligibleSince = -1L;
			return;
		}

		// A delay of 0 or less turns auto-close off. Example: 5 seconds means 100 ticks.
		int delaySeconds = TardisConfig.DOOR_AUTO_CLOSE_SECONDS.get();
		if (delaySeconds <= 0 || phase != PHASE_NONE
				|| !TardisExteriorBlock.anyDoorOpen(state)) {
			autoCloseEligibleSince = -1L;
			return;
		}

		// A leaf still inside its click cooldown counts as swinging and postpones the close.
		if (isPanelSwinging(TardisDoorPicker.DoorSide.LEFT)
				|| isPanelSwinging(TardisDoorPicker.DoorSide.RIGHT)) {
			autoCloseEligibleSince = -1L;
			return;
		}

		// The interior is ensured here so that players standing at the interior door also hold the
		// doors open.
		ServerLevel interior = saved.ensureInterior(exteriorLevel, data);
		// Players near either side of the doorway restart the countdown.
		if (playerNearDoorway(exteriorLevel, pos)
				|| (interior != null && data.interiorDoorPos() != null
						&& playerNearDoorway(interior, data.interiorDoorPos()))) {
			autoCloseEligibleSince = -1L;
			return;
		}

		// Uses this level's game time; the countdown is started on the first eligible call and
		// closes on a later call.
		long now = exteriorLevel.getGameTime();
		// The first eligible call only records the time. Since calls come every 20 ticks, a
		// 100-tick delay closes on roughly the sixth call.
		if (autoCloseEligibleSince < 0) {
			autoCloseEligibleSince = now;
			return;
		}
		// Example: eligible since 2000 with a delay of 100 ticks; the call at 2080 returns, and
		// the call at 2100 closes.
		if (now - autoCloseEligibleSince < delaySeconds * 20L) {
			return;
		}

		autoCloseEligibleSince = -1L;
		// The block is re-read, because the passed state may be stale by now; nothing happens if
		// the block changed type or the doors are already shut.
		BlockState current = exteriorLevel.getBlockState(pos);
		if (!current.is(state.getBlock()) || !TardisExteriorBlock.anyDoorOpen(current)) {
			return;
		}

		// Both leaves are cleared regardless of which one was open.
		BlockState closed = current
				.setValue(TardisExteriorBlock.OPEN_LEFT, false)
				.setValue(TardisExteriorBlock.OPEN_RIGHT, false);
		// Consuming both cooldowns starts the 12-tick swing window, so clicks during the closing
		// swing are rejected.
		tryConsumeDoorCooldown(TardisDoorPicker.DoorSide.LEFT);
		tryConsumeDoorCooldown(TardisDoorPicker.DoorSide.RIGHT);
		exteriorLevel.setBlock(pos, closed, 3);
		exteriorLevel.sendBlockUpdated(pos, current, closed, 3);
		playDoorSound(exteriorLevel, pos, false, data);

		if (interior != null && data.interiorDoorPos() != null
				&& interior.getBlockEntity(data.interiorDoorPos()) instanceof TardisInteriorDoorBlockEntity intBe) {
			intBe.mirrorExteriorState(closed);
		}

		if (interior != null) {
			// Portal removal is scheduled 12 ticks later, the same length as the door swing
			// window.
			TardisPortalManager.scheduleClose(exteriorLevel, interior, data, 12);
		}
	}

	/**
	 * True when any player in the level is within the configured range of a point half a block
	 * into the doorway and one block up. The comparison uses squared distance, so a range of 4
	 * means squared distance ≤ 16.
	 */
	private static boolean playerNearDoorway(ServerLevel level, BlockPos doorPos) {
		double range = TardisConfig.DOOR_AUTO_CLOSE_RANGE.get();
		double maxDistanceSqr = range * range;
		double x = doorPos.getX() + 0.5;
		// Measures from one block above the door cell, roughly at player body height.
		double y = doorPos.getY() + 1.0;
		double z = doorPos.getZ() + 0.5;
		for (ServerPlayer player : level.players()) {
			if (player.distanceToSqr(x, y, z) <= maxDistanceSqr) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Moves players who overlap the shell region to the first free neighbouring cell, checked in
	 * this order: front, clockwise side, counter-clockwise side, back, then above. Their motion is
	 * zeroed.
	 */
	private static void nudgePlayersOutOfMaterialisingShell(ServerLevel level, BlockPos pos, BlockState state) {
		if (!state.hasProperty(TardisExteriorBlock.FACING)) {
			return;
		}
		Direction facing = state.getValue(TardisExteriorBlock.FACING);
		for (ServerPlayer player : level.players()) {
			// The test box spans three blocks on each horizontal axis, centred on the door cell,
			// and three blocks up from it.
			if (!player.getBoundingBox().intersects(pos.getX() - 1.0, pos.getY(), pos.getZ() - 1.0,
					pos.getX() + 2.0, pos.getY() + 3.0, pos.getZ() + 2.0)) {
				continue;
			}
			// The order is the preference: the door side first, then the sides, then behind, with
			// above as a last resort.
			BlockPos[] candidates = {
					pos.relative(facing),
					pos.relative(facing.getClockWise()),
					pos.relative(facing.getCounterClockWise()),
					pos.relative(facing.getOpposite()),
					pos.above()
			};
			for (BlockPos candidate : candidates) {
				double x = candidate.getX() + 0.5;
				double y = candidate.getY();
				double z = candidate.getZ() + 0.5;
				double dx = x - player.getX();
				double dy = y - player.getY();
				double dz = z - player.getZ();
				// A move is taken only when the shifted bounding box collides with nothing. If no
				// candidate is free, the player stays where they are.
				if (level.noCollision(player, player.getBoundingBox().move(dx, dy, dz))) {
					player.teleportTo(level, x, y, z, player.getYRot(), player.getXRot());
					player.setDeltaMovement(0.0, 0.0, 0.0);
					break;
				}
			}
		}
	}

	/**
	 * Handles a click on the shell. After the phase, binding, sneak-lock, seal and key checks, it
	 * works out which leaf was hit, toggles it or both (subject to cooldowns and the portal API
	 * gate), plays sounds, mirrors the state to the interior door and opens, closes or schedules
	 * portals to match.
	 */
	public InteractionResult onUse(BlockState state, Level level, BlockPos pos, Player player,
			BlockHitResult hit) {
		// The client returns SUCCESS without acting; all state changes happen on the server.
		if (level.isClientSide) {
			return InteractionResult.SUCCESS;
		}
		// No interaction while a phase runs; CONSUME keeps other handlers from acting on the
		// click.
		if (phase != PHASE_NONE) {
			return InteractionResult.CONSUME;
		}
		if (tardisId == null) {
			player.displayClientMessage(Component.translatable("gallifreys_legacy.message.unbound"), true);
			return InteractionResult.CONSUME;
		}
		ServerLevel server = (ServerLevel) level;
		TardisSavedData saved = TardisSavedData.get(server.getServer().overworld());
		TardisData data = saved.get(tardisId).orElse(null);
		// A bound id with no saved record returns PASS and leaves the click to other handlers.
		if (data == null) return InteractionResult.PASS;
		// A sneak-lock with a key is handled before any door logic and ends the interaction.
		if (TardisKeyItem.trySneakLock(player, server, data)) {
			return InteractionResult.SUCCESS;
		}
		// Sealed doors only give feedback: a repair message while the hull is repairing, and a
		// reject click in all cases.
		if (data.doorsSealed(server.getServer())) {
			if (data.hull().repairing) {
				player.displayClientMessage(Component.translatable("gallifreys_legacy.hull.repair.doors"), true);
			}
			playRejectClick(server, pos, data);
			return InteractionResult.CONSUME;
		}
		// A non-null denial from KeyAuth means the player may not enter; they are shown it and
		// hear the locked sound.
		Component denial = KeyAuth.entryDenial(player, data);
		if (denial != null) {
			player.displayClientMessage(denial, true);
			playLockedSound(level, pos, data);
			return InteractionResult.CONSUME;
		}

		// Vestibule copies accept clicks but never toggle doors here.
		if (vestibule) {
			return InteractionResult.CONSUME;
		}

		// The picker works in cardinal space. For a diagonal shell the hit point is turned into
		// cardinal local space, and a non-zero grid offset moves the reference centre to the
		// shell's real centre.
		Direction facing = state.getValue(TardisExteriorBlock.FACING);
		TardisExteriorGridOffset.Offset grid = TardisExteriorBlock.gridOffset(state);
		TardisExteriorShapes.DoorSeam seam = TardisExteriorShapes.doorSeam(data.exteriorType(), facing);
		BlockHitResult pickHit = hit;
		net.minecraft.world.phys.Vec3 pickCenter = net.minecraft.world.phys.Vec3.atCenterOf(pos);
		// Diagonal shells also use the grid-adjusted shell centre, and the hit is replaced by its
		// cardinalised copy.
		if (state.getValue(TardisExteriorBlock.DIAGONAL)) {
			pickCenter = TardisExteriorGridOffset.shellCenter(pos, facing, true, grid);
			net.minecraft.world.phys.Vec3 local = TardisExteriorShapes.cardinalizeDiagonalHit(
					hit.getLocation(), pos, facing, grid);
			pickHit = new BlockHitResult(local, hit.getDirection(), hit.getBlockPos(), hit.isInside());
		} else if (!grid.isZero()) {
			pickCenter = TardisExteriorGridOffset.shellCenter(pos, facing, false, grid);
		}
		boolean diagonal = state.getValue(TardisExteriorBlock.DIAGONAL);
		boolean openLeft = state.getValue(TardisExteriorBlock.OPEN_LEFT);
		boolean openRight = state.getValue(TardisExteriorBlock.OPEN_RIGHT);
		// With a door open the block hit may not match the visible panel. The player's view is
		// clipped against the open panels at the current lift first, and failing that against the
		// doorway opening.
		if (openLeft || openRight) {
			double lift = frozenRenderLift();
			TardisExteriorShapes.PanelStates live = TardisExteriorShapes.entityPanelStates(
					openLeft, openRight, data.exteriorType());
			BlockHitResult panelClip = TardisExteriorShapes.clipDoorPanelsFootprint(
					data.exteriorType(), facing, pos, player, lift, live, grid, diagonal);
			// A panel hit replaces the pick hit; a diagonal shell needs the same cardinal
			// conversion as above.
			if (panelClip != null) {
				pickHit = panelClip;
				if (diagonal) {
					net.minecraft.world.phys.Vec3 local = TardisExteriorShapes.cardinalizeDiagonalHit(
							panelClip.getLocation(), pos, facing, grid);
					pickHit = new BlockHitResult(local, panelClip.getDirection(), panelClip.getBlockPos(),
							panelClip.isInside());
				}
			} else {
				// With no panel in the line of sight, the doorway opening is tried, within the
				// interior door reach for this exterior type.
				double reach = TardisExteriorShapes.interiorDoorInteractionReach(data.exteriorType(), true);
				BlockHitResult opening = TardisExteriorShapes.clipInteriorDoorwayOpening(
						data.exteriorType(), facing, pos, player, lift, reach);
				if (opening != null) {
					pickHit = opening;
					if (diagonal) {
						net.minecraft.world.phys.Vec3 local = TardisExteriorShapes.cardinalizeDiagonalHit(
								opening.getLocation(), pos, facing, grid);
						pickHit = new BlockHitResult(local, opening.getDirection(), opening.getBlockPos(),
								opening.isInside());
					}
				}
			}
		}

		// Decides LEFT, RIGHT or BOTH from the hit's position relative to the centre and the door
		// seam, then resolves that against which leaves this exterior type actually has.
		TardisDoorPicker.Pick pick = TardisDoorPicker.pick(pickCenter, pickHit, facing,
				seam.offset(), seam.narrowerLeafWidth());
		TardisExteriorShapes.DoorLeafPresence leaves = TardisExteriorShapes.doorLeafPresence(data.exteriorType());
		// resolvePick adjusts the pick to the leaves that exist for this exterior type.
		pick = TardisDoorPicker.resolvePick(pick, leaves);

		boolean doorOpened;
		boolean wasAnyOpen = TardisExteriorBlock.anyDoorOpen(state, data.exteriorType());
		BlockState updated;

		// Toggling both: the result is decided by whether any leaf is open. Example: with only the
		// left open, wasAnyOpen is true, so both close.
		if (pick == TardisDoorPicker.Pick.BOTH) {
			// Either present leaf still in its cooldown rejects the whole toggle.
			if ((leaves.left() && isPanelSwinging(TardisDoorPicker.DoorSide.LEFT))
					|| (leaves.right() && isPanelSwinging(TardisDoorPicker.DoorSide.RIGHT))) {
				playRejectClick(level, pos, data);
				return InteractionResult.CONSUME;
			}
			// Only present leaves consume a cooldown. Their result is ignored here, since the
			// swinging check above has already passed.
			if (leaves.left()) {
				tryConsumeDoorCooldown(TardisDoorPicker.DoorSide.LEFT);
			}
			if (leaves.right()) {
				tryConsumeDoorCooldown(TardisDoorPicker.DoorSide.RIGHT);
			}
			doorOpened = !wasAnyOpen;
			// The portal API may veto the toggle (empty result) or return a different open value
			// to apply.
			java.util.Optional<Boolean> gated = com.garnelia.gallifreyslegacy.api.portal.TardisPortalApi
					.gateDoorToggle(server.getServer(), data.id(),
							com.garnelia.gallifreyslegacy.api.portal.DoorLeaf.BOTH, doorOpened);
			if (gated.isEmpty()) {
				playRejectClick(level, pos, data);
				return InteractionResult.CONSUME;
			}
			// From here on, doorOpened holds the gated value, not the requested one.
			doorOpened = gated.get();
			updated = TardisExteriorShapes.applyDoorOpenBoth(state, doorOpened, leaves);
		} else {
			// Any pick other than BOTH is treated as one side: LEFT maps to LEFT, everything else
			// to RIGHT.
			TardisDoorPicker.DoorSide side = pick == TardisDoorPicker.Pick.LEFT
					? TardisDoorPicker.DoorSide.LEFT : TardisDoorPicker.DoorSide.RIGHT;
			if ((side == TardisDoorPicker.DoorSide.LEFT && !leaves.left())
					|| (side == TardisDoorPicker.DoorSide.RIGHT && !leaves.right())) {
				playRejectClick(level, pos, data);
				return InteractionResult.CONSUME;
			}
			// A click inside the 12-tick cooldown is rejected; a successful check starts a new
			// window.
			if (!tryConsumeDoorCooldown(side)) {
				playRejectClick(level, pos, data);
				return InteractionResult.CONSUME;
			}
			// Maps the side to the block property through the door layout, so a side does not
			// always map to the property with the same name.
			var doorProp = TardisDoorPicker.toProperty(side, TardisExteriorBlock.DOOR_LAYOUT);
			// A single leaf toggles: its new state is the opposite of its current property.
			doorOpened = !state.getValue(doorProp);
			com.garnelia.gallifreyslegacy.api.portal.DoorLeaf leaf =
					side == TardisDoorPicker.DoorSide.LEFT
							? com.garnelia.gallifreyslegacy.api.portal.DoorLeaf.LEFT
							: com.garnelia.gallifreyslegacy.api.portal.DoorLeaf.RIGHT;
			// The same gate as for both leaves, with the single leaf named in the call.
			java.util.Optional<Boolean> gated = com.garnelia.gallifreyslegacy.api.portal.TardisPortalApi
					.gateDoorToggle(server.getServer(), data.id(), leaf, doorOpened);
			if (gated.isEmpty()) {
				playRejectClick(level, pos, data);
				return InteractionResult.CONSUME;
			}
			doorOpened = gated.get();
			// Which animation bone this property drives; applyDoorOpenLeaf uses it to set the
			// right flag.
			boolean isLeftBone = doorProp == TardisExteriorBlock.OPEN_LEFT;
			updated = TardisExteriorShapes.applyDoorOpenLeaf(state, isLeftBone, doorOpened, leaves);
		}

		// Flags for leaves that this exterior type lacks are normalised before the state is
		// written.
		updated = TardisExteriorShapes.normalizeAbsentDoorFlags(updated, leaves);
		level.setBlock(pos, updated, 3);
		level.sendBlockUpdated(pos, state, updated, 3);
		playDoorSound(level, pos, doorOpened, data);
		// Listeners are told which leaf (or both) changed and the final open state after gating.
		com.garnelia.gallifreyslegacy.api.portal.TardisPortalApi.notifyDoorToggled(
				server.getServer(), data.id(),
				pick == TardisDoorPicker.Pick.BOTH
						? com.garnelia.gallifreyslegacy.api.portal.DoorLeaf.BOTH
						: pick == TardisDoorPicker.Pick.LEFT
								? com.garnelia.gallifreyslegacy.api.portal.DoorLeaf.LEFT
								: com.garnelia.gallifreyslegacy.api.portal.DoorLeaf.RIGHT,
				doorOpened);
		boolean nowAnyOpen = TardisExteriorBlock.anyDoorOpen(updated, data.exteriorType());

		// The door state is already written before the interior check. If the interior cannot be
		// loaded, a warning is logged and FAIL is returned without touching portals.
		ServerLevel interior = saved.ensureInterior(server, data);
		if (interior == null) {
			TardisMod.LOGGER.warn("Could not load interior for TARDIS {}", tardisId);
			return InteractionResult.FAIL;
		}
		BlockPos intDoorPos = data.interiorDoorPos();
		// The interior door copies the new exterior state and plays its own door sound at its
		// position.
		if (intDoorPos != null && interior.getBlockEntity(intDoorPos) instanceof TardisInteriorDoorBlockEntity intBe) {
			intBe.mirrorExteriorState(updated);
			playDoorSound(interior, intDoorPos, doorOpened, data);
		}

		// Portals get the clicking player as trigger only when it is a ServerPlayer.
		var trigger = player instanceof net.minecraft.server.level.ServerPlayer sp ? sp : null;
		var portalExterior = server;
		var portalExtPos = pos;
		var portalFacing = facing;
		var portalDiagonal = diagonal;

		// For BOTH, portals only change when the any-open state flipped.
		if (pick == TardisDoorPicker.Pick.BOTH) {
			if (wasAnyOpen != nowAnyOpen) {
				if (nowAnyOpen) {
					// Reopening during a pending scheduled close cancels that close and keeps the
					// existing portals; otherwise a fresh link is made.
					if (!TardisPortalManager.cancelScheduledClose(data.id())) {
						TardisPortalManager.linkExteriorAndInterior(portalExterior, portalExtPos, portalFacing,
								portalDiagonal, interior, data, trigger);
					}
				} else {
					// Closing removes portals after 12 ticks, the length of the door swing.
					TardisPortalManager.scheduleClose(portalExterior, interior, data, 12);
				}
			}
		} else {
			// A single-leaf change recomputes the property and bone so the portal manager gets the
			// leaf and its final open state.
			TardisDoorPicker.DoorSide side = pick == TardisDoorPicker.Pick.LEFT
					? TardisDoorPicker.DoorSide.LEFT : TardisDoorPicker.DoorSide.RIGHT;
			var doorProp = TardisDoorPicker.toProperty(side, TardisExteriorBlock.DOOR_LAYOUT);
			boolean isLeftBone = doorProp == TardisExteriorBlock.OPEN_LEFT;
			TardisPortalManager.onDoorLeafChanged(portalExterior, portalExtPos, portalFacing,
					portalDiagonal, interior, data, isLeftBone
							? TardisPortalManager.DoorLeaf.LEFT
							: TardisPortalManager.DoorLeaf.RIGHT,
					updated.getValue(doorProp), trigger);
		}
		return InteractionResult.SUCCESS;
	}

	/**
	 * Decides whether the shell should fall now and starts the fall if so. It returns true only
	 * when the fall began, because that removes this block and the caller must stop. It returns
	 * false for vestibules, incoming phases, disabled gravity, an unbound shell or a record that
	 * ignores gravity outside a phase, and during grace ticks.
	 */
	private boolean tryGravity(ServerLevel server, BlockPos pos, BlockState state) {
		if (vestibule) {
			return false;
		}
		if (phase == PHASE_IN) {
			return false;
		}
		if (!TardisConfig.ENABLE_GRAVITY.get()) {
			return false;
		}

		// Grace ticks count down only outside phases, one per call; the outgoing phase ignores
		// them.
		boolean phasing = phase == PHASE_OUT;
		if (!phasing && gravityGraceTicks > 0) {
			gravityGraceTicks--;
			return false;
		}

		// A gravity-ignoring record blocks falls except during the outgoing phase.
		if (tardisId != null) {
			net.minecraft.server.MinecraftServer minecraftServer = server.getServer();
			if (minecraftServer != null) {
				TardisData data = TardisSavedData.get(minecraftServer.overworld())
						.get(tardisId)
						.orElse(null);
				if (data != null && data.ignoresGravity() && !phasing) {
					return false;
				}
			}
		}

		if (tardisId == null) {
			return false;
		}
		if (!state.hasProperty(TardisExteriorBlock.FACING)) {
			return false;
		}
		Direction facing = state.getValue(TardisExteriorBlock.FACING);
		boolean diagonal = state.getValue(TardisExteriorBlock.DIAGONAL);
		TardisExteriorGridOffset.Offset grid = TardisExteriorBlock.gridOffset(state);
		ResourceLocation type = exteriorType();

		// Direct support is checked first; supported (but not directly) is the weaker state,
		// handled below.
		boolean direct = footprintDirectlySupported(server, pos, facing, diagonal, type, grid);
		boolean supported = footprintSupported(server, pos, facing, diagonal, type, grid);

		// Direct support resets the settle clock and arms the lost-support fast path.
		if (direct) {
			lastSupportedTick = tickCount;
			hadDirectSupport = true;
			return false;
		}

		// During the outgoing phase, any missing direct support starts a fall, except on the exact
		// first phase tick or earlier.
		if (phasing && (!supported || !direct)) {
			// The phase start is end − duration. Example: end 1070 and duration 70 give 1000, so a
			// clock of 1000 still returns false.
			long phaseStart = phaseEndGameTime - Math.max(1, phaseDuration);
			if (serverPhaseClock() <= phaseStart) {
				return false;
			}
			startFall(server, pos, state);
			return true;
		}

		// Supported but never directly supported keeps the shell in place and refreshes the settle
		// clock.
		if (supported && !hadDirectSupport) {
			lastSupportedTick = tickCount;
			return false;
		}

		// Losing direct support means an immediate fall (0 settle ticks); otherwise the configured
		// settle delay applies from the last supported tick.
		boolean lostDirect = hadDirectSupport;
		// Example: with 20 settle ticks and lastSupportedTick 100, the fall starts at tickCount
		// 120 or later.
		int settleTicks = lostDirect ? 0 : TardisConfig.GRAVITY_SETTLE_TICKS.get();
		hadDirectSupport = false;
		// hadDirectSupport is cleared before this check, so a later call that is still inside the
		// delay takes the configured delay branch.
		if (tickCount - lastSupportedTick < settleTicks) {
			return false;
		}

		startFall(server, pos, state);
		return true;
	}

	/**
	 * Server wrapper over TardisExteriorShapes.footprintSupported with the full footprint
	 * description.
	 */
	public static boolean footprintSupported(ServerLevel server, BlockPos doorPos,
			Direction facing, boolean diagonal, ResourceLocation type, TardisExteriorGridOffset.Offset grid) {
		return TardisExteriorShapes.footprintSupported(server, doorPos, facing, diagonal, type, grid);
	}

	/**
	 * Server wrapper over TardisExteriorShapes.footprintDirectlySupported; this is the stronger
	 * test that tryGravity and dropIfGroundGone use.
	 */
	public static boolean footprintDirectlySupported(ServerLevel server, BlockPos doorPos,
			Direction facing, boolean diagonal, ResourceLocation type, TardisExteriorGridOffset.Offset grid) {
		return TardisExteriorShapes.footprintDirectlySupported(server, doorPos, facing, diagonal, type, grid);
	}

	/**
	 * Older overload that assumes a cardinal (non-diagonal) shell with a zero grid offset.
	 */
	@Deprecated
	public static boolean footprintSupported(ServerLevel server, BlockPos doorPos, Direction facing,
			ResourceLocation type) {
		return footprintSupported(server, doorPos, facing, false, type, TardisExteriorGridOffset.Offset.ZERO);
	}

	/**
	 * Closes any open trapdoor directly under a resting footprint column, using flag 2 (send to
	 * clients, no neighbour updates), so the ground under the shell does not open.
	 */
	private void sealTrapdoorsUnderFootprint(ServerLevel server, BlockState state) {
		if (!state.hasProperty(TardisExteriorBlock.FACING)) {
			return;
		}
		Direction facing = state.getValue(TardisExteriorBlock.FACING);
		boolean diagonal = state.getValue(TardisExteriorBlock.DIAGONAL);
		TardisExteriorGridOffset.Offset grid = TardisExteriorBlock.gridOffset(state);
		// Works on the resting footprint columns and their ground cells one block down.
		for (BlockPos column : TardisExteriorShapes.restingFootprintColumns(worldPosition, facing, diagonal, exteriorType(), grid)) {
			BlockPos below = column.below();
			BlockState ground = server.getBlockState(below);
			if (!(ground.getBlock() instanceof net.minecraft.world.level.block.TrapDoorBlock)
					|| !ground.getValue(net.minecraft.world.level.block.TrapDoorBlock.OPEN)) {
				continue;
			}
			// Only open trapdoors are written; closed ones are left alone.
			server.setBlock(below, ground.setValue(net.minecraft.world.level.block.TrapDoorBlock.OPEN, false), 2);
		}
	}

	/**
	 * Immediate crater drop used when ground vanishes. It skips the grace and settle rules of
	 * tryGravity and returns true when the fall started. Vestibules, removed or relocating blocks
	 * and unbound shells return false.
	 */
	public boolean dropIfGroundGone(ServerLevel server) {
		if (vestibule || isRemoved() || relocating || tardisId == null) {
			return false;
		}
		net.minecraft.server.MinecraftServer minecraftServer = server.getServer();
		// ignoresGravity applies only outside the outgoing phase, as in tryGravity.
		if (minecraftServer != null && phase != PHASE_OUT) {
			TardisData data = TardisSavedData.get(minecraftServer.overworld())
					.get(tardisId)
					.orElse(null);
			if (data != null && data.ignoresGravity()) {
				return false;
			}
		}
		if (!TardisConfig.ENABLE_GRAVITY.get()) {
			return false;
		}
		BlockState state = getBlockState();
		if (!state.hasProperty(TardisExteriorBlock.FACING)) {
			return false;
		}
		Direction facing = state.getValue(TardisExteriorBlock.FACING);
		boolean diagonal = state.getValue(TardisExteriorBlock.DIAGONAL);
		TardisExteriorGridOffset.Offset grid = TardisExteriorBlock.gridOffset(state);
		// Direct support is the only requirement; weaker support alone does not hold the shell
		// here.
		if (footprintDirectlySupported(server, worldPosition, facing, diagonal, exteriorType(), grid)) {
			return false;
		}
		// Grace is cleared before the fall so no leftover grace affects anything that follows.
		gravityGraceTicks = 0;
		startFall(server, worldPosition, state, true);
		return true;
	}

	/**
	 * Non-crater fall that carries the current phase along.
	 */
	private void startFall(ServerLevel server, BlockPos pos, BlockState state) {
		startFall(server, pos, state, false);
	}

	/**
	 * Captures the current phase and how far into it the shell is, so the falling entity can
	 * continue the same phase. Example: end 1070, duration 70, clock 1030 gives elapsed 30.
	 */
	private void startFall(ServerLevel server, BlockPos pos, BlockState state, boolean crater) {
		long phaseClock = serverPhaseClock();
		// The elapsed ticks are measured from the phase start on the overworld clock; idle shells
		// pass 0 and an end time of 0.
		int elapsed = phase == PHASE_NONE ? 0
				: (int) (phaseClock - (phaseEndGameTime - phaseDuration));
		startFall(server, pos, state,
				phase, elapsed, phaseDuration, phase == PHASE_NONE ? 0L : phaseEndGameTime, crater);
	}

	/**
	 * Non-crater overload for callers that supply phase values themselves.
	 */
	private void startFall(ServerLevel server, BlockPos pos, BlockState state,
			int fallPhase, int fallPhaseElapsed, int fallPhaseDuration, long fallPhaseEndGameTime) {
		startFall(server, pos, state, fallPhase, fallPhaseElapsed, fallPhaseDuration, fallPhaseEndGameTime, false);
	}

	/**
	 * Performs the handoff: merges interior door flags into the state, resolves the starting lift,
	 * disables portal smoothing if a door is open, removes this block and spawns a falling entity
	 * carrying the shell's facing, doors, type, id, lift, half flags and phase.
	 */
	private void startFall(ServerLevel server, BlockPos pos, BlockState state,
			int fallPhase, int fallPhaseElapsed, int fallPhaseDuration, long fallPhaseEndGameTime,
			boolean crater) {
		// Interior door flags are merged first so the falling shell shows the doors as they really
		// are on both sides.
		state = withInteriorDoorFlags(server, pos, state);
		Direction facing = state.getValue(TardisExteriorBlock.FACING);
		boolean diagonal = state.getValue(TardisExteriorBlock.DIAGONAL);
		boolean openLeft = state.hasProperty(TardisExteriorBlock.OPEN_LEFT)
				&& state.getValue(TardisExteriorBlock.OPEN_LEFT);
		boolean openRight = state.hasProperty(TardisExteriorBlock.OPEN_RIGHT)
				&& state.getValue(TardisExteriorBlock.OPEN_RIGHT);
		ResourceLocation type = exteriorType();
		UUID id = this.tardisId;
		// The lift is computed before removal, while the ground and this block are still there.
		double lift = resolveFallHandoffLift(server, pos, state);
		// With a door open the portals follow the falling shell, so smoothing is disabled to avoid
		// lag.
		if (openLeft || openRight) {
			TardisSavedData saved = TardisSavedData.get(server.getServer().overworld());
			saved.get(id).ifPresent(data -> {
				ServerLevel interior = server.getServer().getLevel(data.interiorDimension());
				TardisPortalManager.disablePortalSmoothing(server, interior, data);
			});
		}
		// Set before removeBlock, so onRemoved sees relocating and keeps the saved record and
		// interior.
		relocating = true;
		// Removes the block without dropping items.
		server.removeBlock(pos, false);
		TardisFallingExteriorEntity falling = TardisFallingExteriorEntity.create(server, pos, facing, diagonal, openLeft, openRight, type, id, lift,
				state.getValue(TardisExteriorBlock.PERP_HALF),
				state.getValue(TardisExteriorBlock.DEPTH_HALF),
				fallPhase, fallPhaseElapsed, fallPhaseDuration,
				fallPhase == PHASE_NONE ? 0L : fallPhaseEndGameTime);
		// A crater drop is started on the entity before it is added to the world.
		if (crater) {
			falling.beginCraterDrop(pos);
		}
		server.addFreshEntity(falling);
		TardisMod.LOGGER.debug("TARDIS {} lost its footing at {} — falling.", id, pos);
	}

	/**
	 * Merges the interior door's open flags into the exterior state. If that changes anything, the
	 * block is rewritten with flag 2, clients are notified and the merged state is returned;
	 * otherwise the original state is returned.
	 */
	private BlockState withInteriorDoorFlags(ServerLevel server, BlockPos pos, BlockState state) {
		if (tardisId == null || !state.hasProperty(TardisExteriorBlock.OPEN_LEFT)) {
			return state;
		}
		MinecraftServer minecraftServer = server.getServer();
		if (minecraftServer == null) {
			return state;
		}
		TardisData data = TardisSavedData.get(minecraftServer.overworld()).get(tardisId).orElse(null);
		if (data == null) {
			return state;
		}
		// readInteriorDoorFlags supplies the interior side; applyDoorFlags produces the combined
		// state.
		BlockState synced = TardisDoorSync.applyDoorFlags(state, TardisDoorSync.readInteriorDoorFlags(minecraftServer, data));
		if (synced.equals(state)) {
			return state;
		}
		// Flag 2 writes without neighbour updates; the explicit block update notifies clients.
		server.setBlock(pos, synced, 2);
		server.sendBlockUpdated(pos, state, synced, 3);
		return synced;
	}

	/**
	 * Starting lift for the falling entity: the larger of the target and the displayed lift,
	 * raised to the shell rest lift when the footprint still has any support.
	 */
	private double resolveFallHandoffLift(ServerLevel server, BlockPos pos, BlockState state) {
		Direction facing = state.getValue(TardisExteriorBlock.FACING);
		boolean diagonal = state.getValue(TardisExteriorBlock.DIAGONAL);
		TardisExteriorGridOffset.Offset grid = TardisExteriorBlock.gridOffset(state);
		ResourceLocation type = exteriorType();
		// Taking the maximum avoids starting the fall lower than the shell was drawn.
		double lift = Math.max(frozenLift, animatedLift);
		if (footprintSupported(server, pos, facing, diagonal, type, grid)
				|| footprintDirectlySupported(server, pos, facing, diagonal, type, grid)) {
			lift = Math.max(lift,
					TardisExteriorShapes.shellRestLift(server, pos, facing, diagonal, type, grid));
		}
		return lift;
	}

	/**
	 * Landing entry without a feet height; gravity grace is applied afterwards.
	 */
	public void onLanded(ServerLevel server) {
		onLanded(server, Double.NaN, true);
	}

	/**
	 * Same as a landing but with no grace, so gravity can act on the next check.
	 */
	public void onRematerialized(ServerLevel server) {
		onLanded(server, Double.NaN, false);
	}

	/**
	 * Takeoff gravity fall, skipped for vestibules and during the incoming phase.
	 */
	public void tryTakeoffGravityFall(net.minecraft.server.level.ServerLevel server) {
		if (vestibule || phase == PHASE_IN) {
			return;
		}
		tryPilotGravityFall(server, worldPosition, getBlockState(), true);
	}

	/**
	 * Post-landing gravity fall; it runs only when idle and not a vestibule.
	 */
	private void tryGravityAfterLandingPhase(ServerLevel server, BlockPos pos, BlockState state) {
		if (vestibule || phase != PHASE_NONE) {
			return;
		}
		tryPilotGravityFall(server, pos, state, false);
	}

	/**
	 * Decides whether a piloted takeoff or landing must turn into a fall. Subsurface destinations,
	 * disabled gravity, gravity-ignoring records and blocks without FACING never fall. Otherwise
	 * the shell falls when forced by materialisation above rest, a pending gravity flag, an exact
	 * destination that needs a fall, or a door cell higher than the natural rest cell.
	 */
	private boolean computePilotGravityFallNeeded(ServerLevel server, BlockPos pos, BlockState state,
			boolean takeoff) {
		// Subsurface destinations are checked first and win over every other rule.
		if (TardisLandingSafety.isSubsurfaceDestination(server, pos)) {
			return false;
		}
		if (!TardisConfig.ENABLE_GRAVITY.get()) {
			return false;
		}
		TardisData data = null;
		if (tardisId != null) {
			data = TardisSavedData.get(server.getServer().overworld()).get(tardisId).orElse(null);
			if (data != null && data.ignoresGravity()) {
				return false;
			}
		}
		if (!state.hasProperty(TardisExteriorBlock.FACING)) {
			return false;
		}
		Direction facing = state.getValue(TardisExteriorBlock.FACING);
		boolean diagonal = state.getValue(TardisExteriorBlock.DIAGONAL);
		TardisExteriorGridOffset.Offset grid = TardisExteriorBlock.gridOffset(state);
		ResourceLocation type = exteriorType();

		// The forcing reasons are checked in priority order; a takeoff only looks at its own
		// pending flag.
		boolean forceFall = materializedAboveRest;
		if (!forceFall && data != null) {
			if (takeoff && data.takeoffGravityPending()) {
				forceFall = true;
			} else if (!takeoff && data.landingGravityPending()) {
				forceFall = true;
			} else if (!takeoff && data.destinationExact()) {
				forceFall = PilotFlightPose.needsGravityFall(
						server, PilotFlightPose.fromExterior(pos, state), type);
			}
		}
		// Fallback rule: a door cell above the natural rest cell means the shell is floating.
		// Example: Y 70 over a natural cell at Y 66 falls.
		if (!forceFall) {
			BlockPos natural = TardisExteriorShapes.naturalRestDoorCell(server, pos, facing, diagonal, type, grid);
			forceFall = pos.getY() > natural.getY();
		}
		return forceFall;
	}

	/**
	 * Clears the reason for the fall (materialised above rest, takeoff or landing pending), resets
	 * the support and grace state, then starts a non-crater fall with the given phase values.
	 */
	private void beginPilotGravityFall(ServerLevel server, BlockPos pos, BlockState state,
			boolean takeoff, int fallPhase, int fallPhaseElapsed, int fallPhaseDuration,
			long fallPhaseEndGameTime) {
		// Cleared so the same condition does not trigger again.
		materializedAboveRest = false;
		if (tardisId != null) {
			TardisData data = TardisSavedData.get(server.getServer().overworld())
					.get(tardisId)
					.orElse(null);
			if (data != null) {
				if (takeoff) {
					data.clearTakeoffGravityPending();
				} else {
					data.clearLandingGravityPending();
				}
			}
		}
		// Support state is reset, so no settle delay survives into a later landing.
		hadDirectSupport = false;
		lastSupportedTick = 0;
		gravityGraceTicks = 0;
		startFall(server, pos, state, fallPhase, fallPhaseElapsed, fallPhaseDuration, fallPhaseEndGameTime);
	}

	/**
	 * Checks whether a pilot fall is needed and, if so, starts it with the current phase progress.
	 * Example: end 1070, duration 70, clock 1040 gives elapsed 40.
	 */
	private void tryPilotGravityFall(net.minecraft.server.level.ServerLevel server, BlockPos pos, BlockState state,
			boolean takeoff) {
		if (!computePilotGravityFallNeeded(server, pos, state, takeoff)) {
			return;
		}
		long phaseClock = serverPhaseClock();
		int elapsed = phase == PHASE_NONE ? 0
				: (int) (phaseClock - (phaseEndGameTime - phaseDuration));
		beginPilotGravityFall(server, pos, state, takeoff, phase, elapsed, phaseDuration,
				phase == PHASE_NONE ? 0L : phaseEndGameTime);
	}

	/**
	 * Runs the post-landing gravity check and returns true when this block entity is no longer at
	 * its position. That happens when a fall replaced it.
	 */
	public boolean tryHandoffToGravityIfUnsupported(ServerLevel server) {
		if (vestibule || phase != PHASE_NONE) {
			return false;
		}
		BlockPos pos = worldPosition;
		BlockState state = getBlockState();
		if (!state.hasProperty(TardisExteriorBlock.FACING)) {
			return false;
		}
		tryGravityAfterLandingPhase(server, pos, state);
		// A level that is not a ServerLevel also counts as handed off.
		return !(level instanceof ServerLevel levelCheck)
				|| levelCheck.getBlockEntity(pos) != this;
	}

	/**
	 * Landing with a known feet height; grace is applied afterwards.
	 */
	public void onLanded(ServerLevel server, double feetAtLand) {
		onLanded(server, feetAtLand, true);
	}

	/**
	 * Settles the shell after it arrives. It normalises snow, sets the rest lift (optionally
	 * raised to the landed feet height), snaps the animation, re-samples support, sets grace,
	 * records the exterior location, and links or removes portals depending on whether a door is
	 * open.
	 */
	private void onLanded(ServerLevel server, double feetAtLand, boolean applyGravityGrace) {
		if (tardisId == null) return;
		BlockState state = getBlockState();
		Direction facing = state.getValue(TardisExteriorBlock.FACING);
		boolean diagonal = state.getValue(TardisExteriorBlock.DIAGONAL);
		TardisExteriorGridOffset.Offset grid = TardisExteriorBlock.gridOffset(state);
		// Snow is normalised before the lift is computed so that it reflects the final ground.
		TardisExteriorShapes.normalizeSnowUnderFootprint(server, worldPosition, facing, diagonal,
				exteriorType(), grid);
		// A negative computed lift is clamped to 0.
		frozenLift = TardisExteriorShapes.shellRestLift(server, worldPosition, facing, diagonal,
				exteriorType(), grid);
		frozenLift = Math.max(0.0, frozenLift);
		// A feet height below the door cell is used only if it is within 0.15 of the computed
		// lift. Example: Y 64, feet 63.7, lift 0.2 gives 0.3 ≤ 0.35, so the lift becomes 0.3; feet
		// at 63.0 gives 1.0, which is ignored.
		if (!Double.isNaN(feetAtLand)) {
			double fromFeet = Math.max(0.0, worldPosition.getY() - feetAtLand);
			if (fromFeet <= frozenLift + 0.15) {
				frozenLift = Math.max(frozenLift, fromFeet);
			}
		}
		// Snapping and recording portalLinkedLift here keep the lift checks from relinking right
		// after landing.
		snapAnimatedLiftToTarget();
		portalLinkedLift = frozenLift;
		syncGravitySupportState();

		// With grace, gravity waits for the settle ticks plus 10 after landing.
		if (applyGravityGrace) {
			gravityGraceTicks = TardisConfig.GRAVITY_SETTLE_TICKS.get() + 10;
		} else {
			gravityGraceTicks = 0;
		}

		TardisSavedData saved = TardisSavedData.get(server.getServer().overworld());
		saved.get(tardisId).ifPresent(data -> {
			data.setExteriorLocation(server.dimension(), worldPosition, facing.get2DDataValue(), diagonal);
			saved.setDirty();
			syncAudioFieldsFrom(data);
			ServerLevel interior = server.getServer()
					.getLevel(data.interiorDimension());
			// An open door links portals at the new position; closed doors remove any portals
			// bound to the exterior.
			if (TardisExteriorBlock.anyDoorOpen(state)) {
				if (interior != null) {
					TardisPortalManager.linkExteriorAndInterior(server, worldPosition, facing, diagonal,
							interior, data, null);
				}
			} else {
				TardisPortalManager.removeExteriorBoundPortals(server, interior, data);
			}
			TardisPortalManager.syncPortalsLinkedState(server.getServer(), data);
			// During a phase, the collision refresh is deferred to a server task, which runs it
			// only if this block entity is still live in the same level and no longer phasing.
			if (!isPhasing()) {
				refreshDoorCollision(server);
			} else {
				server.getServer().execute(() -> {
					if (!this.isRemoved() && this.level == server && !isPhasing()) {
						refreshDoorCollision(server);
					}
				});
			}
			TardisMod.LOGGER.debug("TARDIS {} landed at {}", tardisId, worldPosition);
		});
	}

	/**
	 * Clock used for phase timing on the server: the overworld game time, so phase end times
	 * compare consistently in any dimension. It falls back to this level's time, or 0 with no
	 * level.
	 */
	private long serverPhaseClock() {
		if (level instanceof ServerLevel server) {
			net.minecraft.server.MinecraftServer srv = server.getServer();
			if (srv != null) {
				return srv.overworld().getGameTime();
			}
		}
		return level != null ? level.getGameTime() : 0L;
	}

	/**
	 * Brings portals, clients and door proxies up to date after a phase or landing. A grounded
	 * record still in a phase has that phase ended, portal state is synced, open doors get linked
	 * portals, and the door proxies and shell collision updates are rebuilt.
	 */
	public void refreshDoorCollision(ServerLevel server) {
		if (tardisId == null) return;
		BlockState state = getBlockState();
		if (!state.hasProperty(TardisExteriorBlock.FACING)) {
			return;
		}
		Direction facing = state.getValue(TardisExteriorBlock.FACING);
		boolean diagonal = state.getValue(TardisExteriorBlock.DIAGONAL);
		TardisSavedData saved = TardisSavedData.get(server.getServer().overworld());
		saved.get(tardisId).ifPresent(data -> {
			// A grounded record must not keep a phase on its shell, so a leftover one is ended
			// here.
			if (data.flightState() == TardisData.FlightState.GROUNDED && isPhasing()) {
				endMaterialisationPhaseForGrounded(server);
			}
			TardisPortalManager.syncPortalsLinkedState(server.getServer(), data);
			TardisPortalManager.ensureInteriorPortalsLinkedFresh(server.getServer(), data);
			// Portals are linked only when a door is open and the shell is solid; without a loaded
			// interior, existing portals are only refreshed.
			if (TardisExteriorBlock.anyDoorOpen(state) && !isPhasing()) {
				ServerLevel interior = server.getServer().getLevel(data.interiorDimension());
				if (interior != null) {
					TardisPortalManager.linkExteriorAndInterior(server, worldPosition, facing, diagonal,
							interior, data, null);
				} else {
					TardisPortalManager.refreshPortalsIfLinked(server.getServer(), data);
				}
			}
		});
		// Clients are sent the block entity only when solid; during a phase the proxies are still
		// rebuilt below.
		if (!isPhasing()) {
			syncBlockEntityToClients(server);
		}
		TardisDoorProxyBlock.rebuildProxies(server, worldPosition, facing, diagonal, exteriorType());
		bumpAllShellBlockUpdates(server);
	}

	/**
	 * Sends this block entity's data packet directly to players in this level within view distance
	 * (horizontally) and to every player in the interior dimension. Example: a view distance of 10
	 * gives 160 blocks, with squared distance ≤ 25600.
	 */
	private void syncBlockEntityToClients(ServerLevel server) {
		setChanged();
		server.getChunkSource().blockChanged(worldPosition);
		net.minecraft.network.protocol.Packet<net.minecraft.network.protocol.game.ClientGamePacketListener> packet =
				net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket.create(this);
		double tx = worldPosition.getX() + 0.5;
		double tz = worldPosition.getZ() + 0.5;
		// The range is the view distance in chunks times 16 blocks, compared as a squared
		// horizontal distance.
		int range = server.getServer().getPlayerList().getViewDistance() * 16;
		int rangeSq = range * range;
		net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> interiorDim = null;
		if (tardisId != null) {
			com.garnelia.gallifreyslegacy.data.TardisData data =
					com.garnelia.gallifreyslegacy.data.TardisSavedData.get(server.getServer().overworld())
							.get(tardisId).orElse(null);
			if (data != null) {
				interiorDim = data.interiorDimension();
			}
		}
		// Players in this level are range-checked and then skipped for the interior test.
		for (net.minecraft.server.level.ServerPlayer player : server.getServer().getPlayerList().getPlayers()) {
			if (player.level() == server) {
				double dx = player.getX() - tx;
				double dz = player.getZ() - tz;
				if (dx * dx + dz * dz <= rangeSq) {
					player.connection.send(packet);
				}
				continue;
			}
			// Interior players get the packet regardless of distance.
			if (interiorDim != null && player.level().dimension().equals(interiorDim)) {
				player.connection.send(packet);
			}
		}
	}

	/**
	 * Pushes collision updates for every shell cell and the stored proxy cells; blocks without
	 * FACING are skipped.
	 */
	private void bumpAllShellBlockUpdates(ServerLevel server) {
		BlockState state = getBlockState();
		if (!state.hasProperty(TardisExteriorBlock.FACING)) {
			return;
		}
		TardisDoorProxyBlock.pushShellCollisionUpdates(server, worldPosition,
				state.getValue(TardisExteriorBlock.FACING),
				state.getValue(TardisExteriorBlock.DIAGONAL),
				exteriorType(),
				collisionProxyCells);
	}

	/**
	 * Alias of bumpAllShellBlockUpdates.
	 */
	private void bumpProxyBlockUpdates(ServerLevel server) {
		bumpAllShellBlockUpdates(server);
	}

	/**
	 * Realigns portals for the shell's current state. When they are marked linked it refreshes
	 * them; otherwise it links them if the interior is loaded. Nothing happens when unbound or
	 * when the record is missing.
	 */
	private void relinkPortalsIfOpen(ServerLevel server, BlockState state) {
		if (tardisId == null) {
			return;
		}
		TardisSavedData saved = TardisSavedData.get(server.getServer().overworld());
		saved.get(tardisId).ifPresent(data -> {
			// Linked portals are refreshed in place rather than linked again.
			if (syncedPortalsLinked) {
				TardisPortalManager.refreshPortalsIfLinked(server.getServer(), data);
				return;
			}
			Direction facing = state.getValue(TardisExteriorBlock.FACING);
			boolean diagonal = state.getValue(TardisExteriorBlock.DIAGONAL);
			ServerLevel interior = server.getServer().getLevel(data.interiorDimension());
			if (interior != null) {
				TardisPortalManager.linkExteriorAndInterior(server, worldPosition, facing, diagonal,
						interior, data, null);
			}
		});
	}

	/**
	 * Cleanup when the shell is destroyed for real. It cancels a scheduled portal close, removes
	 * portals, posts TardisDestroyedEvent, deletes the interior dimension, removes the record and
	 * moves the owner's OWNED_TARDIS to their latest remaining record or EMPTY_UUID.
	 */
	public void onRemoved(ServerLevel level) {
		// A relocation (a fall or markRelocating) removes the block without destroying the record,
		// so cleanup is skipped.
		if (relocating) return;
		if (vestibule) return;
		if (tardisId == null) return;

		net.minecraft.server.MinecraftServer server = level.getServer();
		TardisSavedData saved = TardisSavedData.get(server.overworld());
		TardisData data = saved.get(tardisId).orElse(null);
		if (data == null) return;

		// A pending close is cancelled first so it cannot run against portals removed here.
		TardisPortalManager.cancelScheduledClose(tardisId);

		ServerLevel interior = server.getLevel(data.interiorDimension());
		TardisPortalManager.removePortalsForTardis(level, interior, data);

		// The event is posted before deletion, while the interior and record still exist.
		NeoForge.EVENT_BUS.post(new TardisDestroyedEvent(server, TardisApi.wrap(server, data)));
		TardisDimensionHelper.delete(server, data);
		saved.remove(tardisId);

		// The attachment is updated only when the owner is online and this was their current id.
		var owner = server.getPlayerList().getPlayer(data.owner());
		if (owner != null && owner.getData(ModAttachments.OWNED_TARDIS).equals(tardisId)) {
			// latestOwnedBy excludes this id.
			java.util.UUID fallback = saved.latestOwnedBy(data.owner(), tardisId).map(TardisData::id)
				.orElse(ModAttachments.EMPTY_UUID);
			owner.setData(ModAttachments.OWNED_TARDIS, fallback);
		}

		TardisMod.LOGGER.info("Removed TARDIS {} (dimension {})", tardisId, data.interiorDimension().location());
	}

	/**
	 * Claims the click cooldown for one side. It returns false while the previous 12-tick window
	 * is still open; otherwise it starts a new window and returns true. With no level it allows
	 * the click.
	 */
	public boolean tryConsumeDoorCooldown(TardisDoorPicker.DoorSide side) {
		if (level == null) {
			// With no level there is no clock, so the click is allowed.
			return true;
		}
		long now = level.getGameTime();
		int idx = side.ordinal();
		if (now < nextClickAllowedTick[idx]) {
			return false;
		}
		// Example: a click at tick 500 blocks that side until 512.
		nextClickAllowedTick[idx] = now + 12L;
		return true;
	}

	/**
	 * True while the side's cooldown window is open; the server uses this as its swinging test.
	 */
	public boolean isPanelSwinging(TardisDoorPicker.DoorSide side) {
		if (level == null) {
			return false;
		}
		return level.getGameTime() < nextClickAllowedTick[side.ordinal()];
	}

	/**
	 * Door sound resolved per record through TardisAudioMatrix.
	 */
	public static void playDoorSound(Level level, BlockPos pos, boolean opening, TardisData data) {
		if (opening) {
			TardisAudioMatrix.playOpen(level, pos, data);
		} else {
			TardisAudioMatrix.playClose(level, pos, data);
		}
	}

	/**
	 * Door sound chosen from the exterior type's registered sound definition, with no record
	 * needed.
	 */
	public static void playDoorSound(Level level, BlockPos pos, boolean opening, ResourceLocation exteriorType) {
		TardisDoorSoundDef def = TardisDoorSoundRegistry.forExterior(exteriorType);
		if (opening) {
			def.playOpen(level, pos);
		} else {
			def.playClose(level, pos);
		}
	}

	/**
	 * Reject click through the record's audio matrix; the package-private overload below uses the
	 * exterior type's sound definition instead.
	 */
	public static void playRejectClick(Level level, BlockPos pos, TardisData data) {
		TardisAudioMatrix.playReject(level, pos, data);
	}

	/**
	 * Reject click from the exterior type's registered sound definition.
	 */
	static void playRejectClick(Level level, BlockPos pos, ResourceLocation exteriorType) {
		TardisDoorSoundRegistry.forExterior(exteriorType).playReject(level, pos);
	}

	/**
	 * Locked sound through the record's audio matrix; the overload below uses the exterior type's
	 * sound definition.
	 */
	public static void playLockedSound(Level level, BlockPos pos, TardisData data) {
		TardisAudioMatrix.playLocked(level, pos, data);
	}

	static void playLockedSound(Level level, BlockPos pos, ResourceLocation exteriorType) {
		TardisDoorSoundRegistry.forExterior(exteriorType).playLocked(level, pos);
	}

	/**
	 * Three GeckoLib controllers: an idle loop with no transition, and one per door bone with a
	 * 2-tick transition, each driven by doorBoneAnim.
	 */
	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
		controllers.add(new AnimationController<>(this, "idle", 0, state -> {
			state.setAndContinue(IDLE);
			return PlayState.CONTINUE;
		}));
		// Left and right leaves get separate controllers so they can swing independently.
		controllers.add(new AnimationController<>(this, "door_left", 2,
				state -> doorBoneAnim(state, true)));
		controllers.add(new AnimationController<>(this, "door_right", 2,
				state -> doorBoneAnim(state, false)));
	}

	/**
	 * Clock for door animation: the GeckoLib render tick on clients, the level game time on the
	 * server, and 0 with no level.
	 */
	private static long doorAnimClock(@Nullable Level level) {
		if (level != null && level.isClientSide) {
			return (long) RenderUtil.getCurrentTick();
		}
		return level == null ? 0L : level.getGameTime();
	}

	/**
	 * Chooses a door bone's animation. It detects a change in the open flag since the last frame,
	 * opens a 12-tick swing window, plays the swing until it finishes or the window ends, then
	 * holds the rest loop. A leaf missing for this exterior type stops its controller.
	 */
	private PlayState doorBoneAnim(AnimationState<TardisExteriorBlockEntity> state, boolean leftBone) {
		TardisExteriorShapes.DoorLeafPresence leaves =
				TardisExteriorShapes.doorLeafPresence(exteriorType());
		// An absent leaf stops its controller and no animation is set for it.
		if (leftBone ? !leaves.left() : !leaves.right()) {
			return PlayState.STOP;
		}
		BlockState bs = getBlockState();
		BooleanProperty prop = leftBone ? TardisExteriorBlock.OPEN_LEFT : TardisExteriorBlock.OPEN_RIGHT;
		boolean open = bs.hasProperty(prop) && bs.getValue(prop);
		long now = doorAnimClock(level);
		Boolean prev = leftBone ? prevRenderOpenLeft : prevRenderOpenRight;
		// Only a real change from a known previous value starts a swing. The first frame after
		// load has prev == null and goes straight to the held pose.
		if (prev != null && prev != open) {
			long until = now + 12L;
			if (leftBone) {
				swingLeftUntil = until;
				leftSwingPending = true;
			} else {
				swingRightUntil = until;
				rightSwingPending = true;
			}
		}
		if (leftBone) {
			prevRenderOpenLeft = open;
		} else {
			prevRenderOpenRight = open;
		}

		// The swing and held clips follow the current target state: opening uses *_OPEN and then
		// *_OPENED.
		boolean pending = leftBone ? leftSwingPending : rightSwingPending;
		long until = leftBone ? swingLeftUntil : swingRightUntil;
		RawAnimation swing = open ? (leftBone ? LEFT_OPEN : RIGHT_OPEN) : (leftBone ? LEFT_CLOSE : RIGHT_CLOSE);
		RawAnimation held = open ? (leftBone ? LEFT_OPENED : RIGHT_OPENED) : (leftBone ? LEFT_CLOSED : RIGHT_CLOSED);

		// Inside the window, the swing starts once; when the controller reports it finished, the
		// pending flag is cleared and the held loop takes over.
		if (pending && now < until) {
			// Checking the current animation keeps the swing from being restarted on every frame.
			if (state.isCurrentAnimation(swing)) {
				if (state.getController().hasAnimationFinished()) {
					if (leftBone) {
						leftSwingPending = false;
					} else {
						rightSwingPending = false;
					}
					return state.setAndContinue(held);
				}
				return PlayState.CONTINUE;
			}
			// Starts the swing when some other clip is playing.
			return state.setAndContinue(swing);
		}
		// Once the window has passed, pending is cleared even if the swing never completed, and
		// the held pose is applied.
		if (leftBone) {
			leftSwingPending = false;
		} else {
			rightSwingPending = false;
		}
		// The held loop is set only when not already current, so it keeps playing without
		// restarting.
		if (!state.isCurrentAnimation(held)) {
			return state.setAndContinue(held);
		}
		return PlayState.CONTINUE;
	}

	/**
	 * Client-only swing test: pending and still before the window end on the animation clock. The
	 * server always gets false.
	 */
	public boolean isClientDoorPanelSwinging(boolean leftBone) {
		if (level == null || !level.isClientSide) {
			return false;
		}
		long now = doorAnimClock(level);
		return leftBone ? (leftSwingPending && now < swingLeftUntil)
				: (rightSwingPending && now < swingRightUntil);
	}

	/**
	 * Client swing fraction from 0 to 1 across the 12-tick window. Outside a swing it returns 1
	 * for open and 0 for closed. Example: window end 112, now 105, partial 0.5 gives start 100 and
	 * (105.5 − 100)/12 ≈ 0.458.
	 */
	public float clientDoorSwingProgress(boolean leftBone, float partialTick) {
		if (level == null || !level.isClientSide) {
			return 0f;
		}
		BlockState st = getBlockState();
		BooleanProperty prop = leftBone ? TardisExteriorBlock.OPEN_LEFT : TardisExteriorBlock.OPEN_RIGHT;
		if (!st.hasProperty(prop)) {
			return 0f;
		}
		boolean targetOpen = st.getValue(prop);
		// Outside a swing the value sits at the end the door is heading for.
		if (!isClientDoorPanelSwinging(leftBone)) {
			return targetOpen ? 1f : 0f;
		}
		long until = leftBone ? swingLeftUntil : swingRightUntil;
		long now = doorAnimClock(level);
		// The start is recovered as until − 12, so the window length here must match the 12 used
		// in doorBoneAnim.
		double t = now + partialTick;
		long start = until - 12L;
		return (float) Mth.clamp((t - start) / 12.0, 0.0, 1.0);
	}

	/**
	 * Required by GeoBlockEntity; it returns the one cache created for this instance.
	 */
	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return cache;
	}

	/**
	 * Marks the block as moving, so its next removal skips destruction cleanup and
	 * dropIfGroundGone does nothing.
	 */
	public void markRelocating() {
		this.relocating = true;
	}

	/**
	 * Set by the caller that materialises the shell; a true value forces a landing fall in
	 * computePilotGravityFallNeeded.
	 */
	public void setMaterializedAboveRest(boolean materializedAboveRest) {
		this.materializedAboveRest = materializedAboveRest;
	}

	/**
	 * Changes the phase and updates everything tied to it. An incoming-to-idle change that needs a
	 * gravity fall becomes a fall instead, and the new phase is not stored. Otherwise it stores
	 * the phase, syncs lamps for an incoming phase, refreshes light and the roof lamp, and on the
	 * server syncs clients and schedules collision refreshes when a phase ends.
	 */
	public void setPhase(int phase, long phaseEndGameTime, int durationTicks) {
		int previous = this.phase;
		long previousEnd = this.phaseEndGameTime;
		int previousDuration = this.phaseDuration;
		// The incoming → none change with a fall needed nudges players out first, then falls with
		// the old phase values, so the falling entity finishes the incoming phase.
		if (level != null && !level.isClientSide && level instanceof ServerLevel server
				&& previous == PHASE_IN && phase == PHASE_NONE
				&& computePilotGravityFallNeeded(server, worldPosition, getBlockState(), false)) {
			nudgePlayersOutOfMaterialisingShell(server, worldPosition, getBlockState());
			int elapsed = previousDuration > 0
					? (int) (serverPhaseClock() - (previousEnd - previousDuration))
					: 0;
			beginPilotGravityFall(server, worldPosition, getBlockState(), false,
					previous, elapsed, previousDuration, previousEnd);
			return;
		}
		// The duration is clamped to at least 1 for the progress maths.
		this.phase = phase;
		this.phaseEndGameTime = phaseEndGameTime;
		this.phaseDuration = Math.max(1, durationTicks);
		// On entering the incoming phase, POWERED is updated with flag 0 (no neighbour or client
		// update); the client syncs below carry the change.
		if (phase == PHASE_IN && level instanceof ServerLevel lampLevel && tardisId != null) {
			TardisSavedData.get(lampLevel.getServer().overworld()).get(tardisId).ifPresent(data -> {
				BlockState st = getBlockState();
				if (!st.hasProperty(TardisExteriorBlock.POWERED)) {
					return;
				}
				boolean powered = lampsShouldLight(data);
				if (st.getValue(TardisExteriorBlock.POWERED) != powered) {
					lampLevel.setBlock(worldPosition, st.setValue(TardisExteriorBlock.POWERED, powered), 0);
				}
			});
		}
		// Light follows the new phase at once, since blockLight depends on phase.
		refreshBlockLight();
		if (level instanceof ServerLevel lampServer) {
			clearRoofLamp();
		}
		setChanged();
		// On the server, ending any phase syncs clients and defers the collision refresh to a
		// server task; other changes sync and send a block update.
		if (level != null && !level.isClientSide && level instanceof ServerLevel server) {
			// After an incoming phase, gravity is checked again; if that started a fall this block
			// is gone and the deferred work is skipped.
			if (previous == PHASE_IN && phase == PHASE_NONE) {
				syncBlockEntityToClients(server);
				tryGravityAfterLandingPhase(server, worldPosition, getBlockState());
				// Stops when a fall replaced this block entity.
				if (!(level instanceof ServerLevel levelCheck) || levelCheck.getBlockEntity(worldPosition) != this) {
					return;
				}
				final ServerLevel ref = server;
				// Deferred to a later server task, which checks that this block entity is still
				// live in the same level.
				server.getServer().execute(() -> {
					if (!this.isRemoved() && this.level == ref) {
						refreshDoorCollision(ref);
						bumpAllShellBlockUpdates(ref);
					}
				});
				return;
			}
			// Ending an outgoing phase only syncs and refreshes collision; no gravity check here.
			if (previous != PHASE_NONE && phase == PHASE_NONE) {
				syncBlockEntityToClients(server);
				final ServerLevel ref = server;
				server.getServer().execute(() -> {
					if (!this.isRemoved() && this.level == ref) {
						refreshDoorCollision(ref);
					}
				});
				return;
			}
			// Starting or changing a phase sends the block entity data and a block update so
			// clients start the phase visuals.
			syncBlockEntityToClients(server);
			level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
		}
	}

	/**
	 * Any phase other than NONE counts as phasing, outgoing or incoming.
	 */
	public boolean isPhasing() {
		return phase != PHASE_NONE;
	}

	/**
	 * Ends an incoming phase at once for a record already grounded. It clears the phase fields,
	 * refreshes light and lamp, syncs clients and defers a collision refresh. No gravity check is
	 * made, unlike setPhase.
	 */
	public void endMaterialisationPhaseForGrounded(ServerLevel server) {
		if (phase != PHASE_IN) {
			return;
		}
		phase = PHASE_NONE;
		phaseEndGameTime = 0L;
		// The stored duration is 0, but phaseDuration() and the maths clamp it to 1.
		phaseDuration = 0;
		refreshBlockLight();
		clearRoofLamp();
		setChanged();
		syncBlockEntityToClients(server);
		// Deferred collision refresh; it only runs if this block entity is still live in this
		// level.
		server.getServer().execute(() -> {
			if (!isRemoved() && level == server) {
				refreshDoorCollision(server);
			}
		});
	}

	/**
	 * Collision is suppressed for the whole of any phase.
	 */
	public boolean suppressesCollision() {
		return isPhasing();
	}

	public int phase() {
		return phase;
	}

	/**
	 * Mirrored hull health, rounded from the record by syncHull.
	 */
	public int syncedHullHealth() {
		return syncedHullHealth;
	}

	public int syncedHullShields() {
		return syncedHullShields;
	}

	public boolean syncedHullShieldsOn() {
		return syncedHullShieldsOn;
	}

	/**
	 * Mirrored cloak flag, as last set by tick or syncCloak.
	 */
	public boolean cloaked() {
		return syncedCloaked;
	}

	/**
	 * Sets the cloak flag and light immediately; vestibules and unchanged values are ignored, and
	 * only the server sends a block update.
	 */
	public void syncCloak(boolean on) {
		if (vestibule || syncedCloaked == on) {
			return;
		}
		syncedCloaked = on;
		setChanged();
		refreshBlockLight();
		if (level != null && !level.isClientSide) {
			level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
		}
	}

	/**
	 * Health as a percentage of 600: 300 gives 50 and 600 gives 100. Nothing caps the result.
	 */
	public float syncedHullHealthPercent() {
		return syncedHullHealth * 100f / 600f;
	}

	/**
	 * Copies rounded hull health and shields plus the shield switch from the record. It writes and
	 * sends an update only when one of them changed.
	 */
	public void syncHull(TardisData data) {
		// Rounding means changes smaller than 0.5 leave the synced value the same and send no
		// update.
		int health = Math.round(data.hull().health);
		int shields = Math.round(data.hull().shields);
		boolean on = data.consoleShields();
		if (health == syncedHullHealth && shields == syncedHullShields && on == syncedHullShieldsOn) {
			return;
		}
		syncedHullHealth = health;
		syncedHullShields = shields;
		syncedHullShieldsOn = on;
		setChanged();
		if (level != null && !level.isClientSide) {
			level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
		}
	}

	/**
	 * Raw phase end time. Pair it with phaseDuration() to get the start.
	 */
	public long phaseEndGameTime() {
		return phaseEndGameTime;
	}

	/**
	 * Duration clamped to at least 1, even after endMaterialisationPhaseForGrounded stores 0.
	 */
	public int phaseDuration() {
		return Math.max(1, phaseDuration);
	}

	/**
	 * Fraction of the phase done, clamped to 0..1; idle returns 0. Example: start 1000, duration
	 * 70, clock 1035 with partial 0.5 gives 35.5 / 70 ≈ 0.507.
	 */
	public float phaseProgress(float partialTick) {
		if (phase == PHASE_NONE || level == null) {
			return 0f;
		}
		// Clients use their own level time and the server the overworld clock, the same split as
		// phaseElapsed.
		long clock = level.isClientSide ? level.getGameTime() : serverPhaseClock();
		int dur = Math.max(1, phaseDuration);
		long start = phaseEndGameTime - dur;
		float elapsed = clock - start + partialTick;
		return Mth.clamp(elapsed / dur, 0f, 1f);
	}

	/**
	 * Shell alpha in a phase: smoothstepped presence multiplied by a cosine pulse that runs
	 * between 0.08 and 1. Idle returns 1. Example: at elapsed 12.5 the cosine is −1, so alpha =
	 * present × 0.08; at elapsed 25 it is back to present × 1.
	 */
	public float phaseAlpha(float partialTick) {
		if (phase == PHASE_NONE || level == null) {
			return 1f;
		}
		int dur = Math.max(1, phaseDuration);
		long start = phaseEndGameTime - dur;
		float elapsed = level.getGameTime() - start + partialTick;
		float p = Mth.clamp(elapsed / dur, 0f, 1f);
		float present = phase == PHASE_OUT ? 1f - p : p;
		// Smoothstep of the linear presence: 0.5 stays 0.5, while 0.25 becomes 0.156.
		present = present * present * (3f - 2f * present);
		// osc is 1 at the pulse peaks and 0 at the troughs, with a period of PULSE_PERIOD_TICKS.
		float osc = 0.5f + 0.5f * Mth.cos(elapsed / PULSE_PERIOD_TICKS * (float) Math.PI * 2f);
		// Scales the pulse so its trough keeps 8% of the presence.
		float alpha = present * (PULSE_MIN_ALPHA + (1f - PULSE_MIN_ALPHA) * osc);
		return Mth.clamp(alpha, 0f, 1f);
	}

	/**
	 * Replaces the binding without touching saved data or the player attachment; it only marks the
	 * block entity dirty.
	 */
	public void setTardisId(@Nullable UUID id) {
		this.tardisId = id;
		setChanged();
	}

	/**
	 * Marks the block as a vestibule copy; tick pins the lift to 0 from then on.
	 */
	public void setVestibule(boolean vestibule) {
		this.vestibule = vestibule;
		setChanged();
	}

	public boolean isVestibule() {
		return this.vestibule;
	}

	/**
	 * Interior door position as last synced; it may be null.
	 */
	@Nullable
	public BlockPos syncedInteriorDoorPos() {
		return syncedInteriorDoorPos;
	}

	/**
	 * Marks dirty only on a real change; Objects.equals handles null on either side.
	 */
	public void setSyncedInteriorDoorPos(@Nullable BlockPos pos) {
		if (Objects.equals(this.syncedInteriorDoorPos, pos)) {
			return;
		}
		this.syncedInteriorDoorPos = pos;
		setChanged();
	}

	public boolean syncedPortalsLinked() {
		return syncedPortalsLinked;
	}

	/**
	 * Stores the flag, and on the server sends a block update so clients learn the linked state.
	 */
	public void setSyncedPortalsLinked(boolean linked) {
		if (this.syncedPortalsLinked == linked) {
			return;
		}
		this.syncedPortalsLinked = linked;
		setChanged();
		if (level != null && !level.isClientSide) {
			BlockState state = getBlockState();
			level.sendBlockUpdated(worldPosition, state, state, 3);
		}
	}

	/**
	 * The saved-record key, or null while unbound.
	 */
	@Nullable
	public UUID tardisId() {
		return tardisId;
	}

	/**
	 * Exterior type from the saved record on the server; otherwise the synced copy, then the
	 * default exterior.
	 */
	public net.minecraft.resources.ResourceLocation exteriorType() {
		if (tardisId != null && level instanceof ServerLevel server) {
			TardisSavedData saved = TardisSavedData.get(server.getServer().overworld());
			TardisData data = saved.get(tardisId).orElse(null);
			if (data != null) {
				return data.exteriorType();
			}
		}
		// On clients the synced value comes from the update tag; before one arrives, the default
		// is used.
		return syncedExteriorType != null
				? syncedExteriorType : TardisData.DEFAULT_EXTERIOR;
	}

	/**
	 * Interior type with the same lookup order as exteriorType, falling back to the default
	 * interior.
	 */
	public net.minecraft.resources.ResourceLocation interiorType() {
		if (tardisId != null && level instanceof ServerLevel server) {
			TardisData data = TardisSavedData.get(server.getServer().overworld())
					.get(tardisId).orElse(null);
			if (data != null) {
				return data.interiorType();
			}
		}
		return syncedInteriorType != null
				? syncedInteriorType : TardisData.DEFAULT_INTERIOR;
	}

	/**
	 * Flight sound root from the record on the server; the client falls back to the synced root,
	 * then to the exterior type.
	 */
	public net.minecraft.resources.ResourceLocation flightSoundRoot() {
		if (tardisId != null && level instanceof ServerLevel server) {
			TardisData data = TardisSavedData.get(server.getServer().overworld())
					.get(tardisId).orElse(null);
			if (data != null) {
				return data.flightSoundRoot();
			}
		}
		// Using the exterior type as the last fallback means every shell has some flight root.
		return syncedFlightSoundRoot != null
				? syncedFlightSoundRoot : exteriorType();
	}

	/**
	 * Landing sound root from the LAND slot of the record on the server; the client falls back to
	 * the synced root, then to flightSoundRoot().
	 */
	public net.minecraft.resources.ResourceLocation landSoundRoot() {
		if (tardisId != null && level instanceof ServerLevel server) {
			TardisData data = TardisSavedData.get(server.getServer().overworld())
					.get(tardisId).orElse(null);
			if (data != null) {
				return com.garnelia.gallifreyslegacy.content.TardisAudioMatrix.soundRootForSlot(
						data, com.garnelia.gallifreyslegacy.api.audio.TardisAudioSlot.LAND);
			}
		}
		// The fallback chain ends at the exterior type through flightSoundRoot().
		return syncedLandSoundRoot != null
				? syncedLandSoundRoot : flightSoundRoot();
	}

	/**
	 * Hum sound as last synced; null when no hum event is resolved.
	 */
	@Nullable
	public net.minecraft.resources.ResourceLocation syncedHumSound() {
		return syncedHumSound;
	}

	public float syncedAudioHumVolume() {
		return syncedAudioHumVolume;
	}

	/**
	 * Pulls sound roots, types and hum audio from the record into the synced fields, marking dirty
	 * and (on the server) sending a block update only when something changed.
	 */
	public void syncAudioNow(TardisData data) {
		boolean changed = false;
		net.minecraft.resources.ResourceLocation root = data.flightSoundRoot();
		// A null synced root always counts as a change.
		if (syncedFlightSoundRoot == null || !root.equals(syncedFlightSoundRoot)) {
			syncedFlightSoundRoot = root;
			changed = true;
		}
		net.minecraft.resources.ResourceLocation landRoot =
				com.garnelia.gallifreyslegacy.content.TardisAudioMatrix.soundRootForSlot(
						data, com.garnelia.gallifreyslegacy.api.audio.TardisAudioSlot.LAND);
		if (syncedLandSoundRoot == null || !landRoot.equals(syncedLandSoundRoot)) {
			syncedLandSoundRoot = landRoot;
			changed = true;
		}
		if (!data.exteriorType().equals(syncedExteriorType)) {
			syncedExteriorType = data.exteriorType();
			changed = true;
		}
		if (!data.interiorType().equals(syncedInteriorType)) {
			syncedInteriorType = data.interiorType();
			changed = true;
		}
		// The hum fields are merged into the same change flag so one update covers everything.
		changed |= syncAudioFieldsFrom(data);
		if (!changed) {
			return;
		}
		setChanged();
		if (level != null && !level.isClientSide) {
			level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
		}
	}

	/**
	 * Updates the synced hum event and volume from the record and reports whether either changed.
	 * A muted hum slot gives volume 0.
	 */
	private boolean syncAudioFieldsFrom(TardisData data) {
		net.minecraft.resources.ResourceLocation hum =
				com.garnelia.gallifreyslegacy.content.TardisAudioMatrix.resolveEvent(
						data, com.garnelia.gallifreyslegacy.api.audio.TardisAudioSlot.HUM);
		// Muting is expressed as a volume of 0; the hum event itself is still resolved.
		float humVol = data.audioSource(
				com.garnelia.gallifreyslegacy.api.audio.TardisAudioSlot.HUM)
				== TardisAudioSource.MUTE
				? 0f : data.audioHumVolume();
		boolean changed = false;
		// The event counts as changed when it went to null or differs from the stored one.
		if ((hum == null && syncedHumSound != null) || (hum != null && !hum.equals(syncedHumSound))) {
			syncedHumSound = hum;
			changed = true;
		}
		// Volume changes of 0.001 or less are ignored, so float noise does not trigger updates.
		if (Math.abs(syncedAudioHumVolume - humVol) > 0.001f) {
			syncedAudioHumVolume = humVol;
			changed = true;
		}
		return changed;
	}

	/**
	 * Sets the client-side exterior type; a change clears the lift stamp, because the footprint
	 * and rest lift depend on the type.
	 */
	public void applySyncedExteriorType(net.minecraft.resources.ResourceLocation type) {
		if (!type.equals(syncedExteriorType)) {
			syncedExteriorType = type;
			// The next renderLift recomputes the lift for the new type.
			liftRefreshGameTime = Long.MIN_VALUE;
			setChanged();
		}
	}

	/**
	 * Stores an unmodifiable copy, so later changes to the caller's list do not affect it; null or
	 * empty becomes List.of().
	 */
	public void setCollisionProxyCells(List<BlockPos> cells) {
		this.collisionProxyCells = cells == null || cells.isEmpty() ? List.of() : List.copyOf(cells);
	}

	public List<BlockPos> collisionProxyCells() {
		return collisionProxyCells;
	}

	/**
	 * Saves mostly non-default values; FrozenLift and the hull fields are written every time.
	 */
	@Override
	protected void saveAdditional(CompoundTag tag,
			net.minecraft.core.HolderLookup.Provider registries) {
		super.saveAdditional(tag, registries);
		// Each optional key is written only when set, and loadAdditional treats missing keys as
		// defaults.
		if (tardisId != null) tag.putUUID("TardisId", tardisId);
		if (vestibule) tag.putBoolean("Vestibule", true);
		if (syncedInteriorDoorPos != null) tag.putLong("InteriorDoorPos", syncedInteriorDoorPos.asLong());
		if (syncedPortalsLinked) tag.putBoolean("PortalsLinked", true);
		if (syncedExteriorType != null) tag.putString("ExteriorType", syncedExteriorType.toString());
		if (syncedInteriorType != null) tag.putString("InteriorType", syncedInteriorType.toString());
		if (syncedFlightSoundRoot != null) tag.putString("FlightSoundRoot", syncedFlightSoundRoot.toString());
		if (syncedLandSoundRoot != null) tag.putString("LandSoundRoot", syncedLandSoundRoot.toString());
		if (syncedHumSound != null) tag.putString("HumSound", syncedHumSound.toString());
		if (syncedAudioHumVolume != 1f) tag.putFloat("AudioHumVol", syncedAudioHumVolume);
		if (phase != PHASE_NONE) {
			tag.putInt("Phase", phase);
			tag.putLong("PhaseEnd", phaseEndGameTime);
			tag.putInt("PhaseDur", phaseDuration);
		}
		// The lift is saved every time, so a reload snaps straight to it.
		tag.putDouble("FrozenLift", frozenLift);
		tag.putInt("HullHealth", syncedHullHealth);
		tag.putInt("HullShields", syncedHullShields);
		tag.putBoolean("HullShieldsOn", syncedHullShieldsOn);
		if (syncedCloaked) tag.putBoolean("Cloaked", true);
		if (roofLampPos != null) tag.putLong("RoofLamp", roofLampPos.asLong());
	}

	/**
	 * Restores saved fields. A missing "Phase" reads as 0, which is PHASE_NONE. A missing
	 * "PhaseDur" gives the default duration, and the FrozenLift value is snapped to.
	 */
	@Override
	protected void loadAdditional(CompoundTag tag,
			net.minecraft.core.HolderLookup.Provider registries) {
		super.loadAdditional(tag, registries);
		// tardisId is only replaced when present, so a tag without it keeps the current id.
		if (tag.hasUUID("TardisId")) tardisId = tag.getUUID("TardisId");
		vestibule = tag.getBoolean("Vestibule");
		syncedInteriorDoorPos = tag.contains("InteriorDoorPos") ? BlockPos.of(tag.getLong("InteriorDoorPos")) : null;
		syncedPortalsLinked = tag.getBoolean("PortalsLinked");
		if (tag.contains("ExteriorType")) syncedExteriorType = net.minecraft.resources.ResourceLocation.tryParse(tag.getString("ExteriorType"));
		if (tag.contains("InteriorType")) syncedInteriorType = net.minecraft.resources.ResourceLocation.tryParse(tag.getString("InteriorType"));
		if (tag.contains("FlightSoundRoot")) syncedFlightSoundRoot = net.minecraft.resources.ResourceLocation.tryParse(tag.getString("FlightSoundRoot"));
		if (tag.contains("LandSoundRoot")) syncedLandSoundRoot = net.minecraft.resources.ResourceLocation.tryParse(tag.getString("LandSoundRoot"));
		// A blank hum string becomes null instead of a parsed location.
		if (tag.contains("HumSound")) {
			String raw = tag.getString("HumSound");
			syncedHumSound = raw == null || raw.isBlank()
					? null : net.minecraft.resources.ResourceLocation.tryParse(raw);
		}
		if (tag.contains("AudioHumVol")) syncedAudioHumVolume = tag.getFloat("AudioHumVol");
		// Phase fields are always read; missing keys give 0, which means idle.
		phase = tag.getInt("Phase");
		phaseEndGameTime = tag.getLong("PhaseEnd");
		// A present "PhaseDur" is clamped to at least 1.
		phaseDuration = tag.contains("PhaseDur")
				? Math.max(1, tag.getInt("PhaseDur"))
				: PHASE_DURATION_TICKS;
		// The displayed lift is snapped to the saved lift so a loaded shell starts at rest.
		if (tag.contains("FrozenLift")) {
			frozenLift = tag.getDouble("FrozenLift");
			snapAnimatedLiftToTarget();
		}
		roofLampPos = tag.contains("RoofLamp") ? BlockPos.of(tag.getLong("RoofLamp")) : null;
		// Hull fields are only read when "HullHealth" exists; otherwise the defaults of 600, 2400
		// and on remain.
		if (tag.contains("HullHealth")) {
			syncedHullHealth = tag.getInt("HullHealth");
			syncedHullShields = tag.getInt("HullShields");
			syncedHullShieldsOn = tag.getBoolean("HullShieldsOn");
		}
		syncedCloaked = tag.getBoolean("Cloaked");
	}

	/**
	 * Tag sent to clients. On the server the type, sound roots and hum are resolved from the saved
	 * record, so clients get current values even before the synced fields are refreshed. Phase,
	 * lift and hull fields are always included.
	 */
	@Override
	public CompoundTag getUpdateTag(net.minecraft.core.HolderLookup.Provider registries) {
		CompoundTag tag = super.getUpdateTag(registries);
		if (tardisId != null) tag.putUUID("TardisId", tardisId);
		tag.putString("ExteriorType", exteriorType().toString());
		tag.putString("InteriorType", interiorType().toString());
		tag.putString("FlightSoundRoot", flightSoundRoot().toString());
		tag.putString("LandSoundRoot", landSoundRoot().toString());
		// Starts from the synced hum values, which a readable record on the server replaces.
		net.minecraft.resources.ResourceLocation humForSync = syncedHumSound;
		float humVolForSync = syncedAudioHumVolume;
		// The hum is resolved the same way as in syncAudioFieldsFrom: a muted slot sends volume 0.
		if (tardisId != null && level instanceof ServerLevel serverForAudio) {
			com.garnelia.gallifreyslegacy.data.TardisData audioData =
					com.garnelia.gallifreyslegacy.data.TardisSavedData.get(serverForAudio.getServer().overworld())
							.get(tardisId).orElse(null);
			if (audioData != null) {
				humForSync = com.garnelia.gallifreyslegacy.content.TardisAudioMatrix.resolveEvent(
						audioData, com.garnelia.gallifreyslegacy.api.audio.TardisAudioSlot.HUM);
				humVolForSync = audioData.audioSource(
						com.garnelia.gallifreyslegacy.api.audio.TardisAudioSlot.HUM)
						== TardisAudioSource.MUTE
						? 0f : audioData.audioHumVolume();
			}
		}
		if (humForSync != null) tag.putString("HumSound", humForSync.toString());
		// The volume is sent even at 1, unlike the save tag, where 1 is left out.
		tag.putFloat("AudioHumVol", humVolForSync);
		// Phase keys are always sent, so an idle shell tells clients to clear their phase.
		tag.putInt("Phase", phase);
		tag.putLong("PhaseEnd", phaseEndGameTime);
		tag.putInt("PhaseDur", phaseDuration);
		tag.putDouble("FrozenLift", frozenLift);
		tag.putInt("HullHealth", syncedHullHealth);
		tag.putInt("HullShields", syncedHullShields);
		tag.putBoolean("HullShieldsOn", syncedHullShieldsOn);
		if (syncedCloaked) tag.putBoolean("Cloaked", true);
		if (vestibule) tag.putBoolean("Vestibule", true);
		if (syncedInteriorDoorPos != null) tag.putLong("InteriorDoorPos", syncedInteriorDoorPos.asLong());
		if (syncedPortalsLinked) tag.putBoolean("PortalsLinked", true);
		return tag;
	}

	/**
	 * Standard block-entity data packet built from getUpdateTag.
	 */
	@Override
	public net.minecraft.network.protocol.Packet<net.minecraft.network.protocol.game.ClientGamePacketListener> getUpdatePacket() {
		return net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket.create(this);
	}

}
