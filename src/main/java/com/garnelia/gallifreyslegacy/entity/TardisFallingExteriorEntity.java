/*
 * Simulates a TARDIS exterior shell as an entity that falls under gravity, or is driven by a
 * subclass's piloted-flight hook, and turns into the exterior block on touchdown. `create` works
 * out a spawn pose from a door-anchor block and a rest lift, pins that anchor, and fills the
 * synced fields from saved TARDIS data. On each server tick, `tick` applies gravity, fluid drag
 * and speed caps, then moves the shell either with collision or straight through blocks in a
 * crater drop. It then decides landing from ground contact, direct footprint support, being stuck,
 * a timeout, or falling far below the world, and calls `land` once one holds. `land` resolves a
 * placement, places and configures the exterior block, updates saved data, and discards the
 * entity. Shape-affecting synced fields feed a cached collision shape and bounding box, a
 * server-side flight lamp tracks the door cell, and client-side door animations react to open and
 * close edges.
 */
package com.garnelia.gallifreyslegacy.entity;

import com.garnelia.gallifreyslegacy.TardisMod;
import com.garnelia.gallifreyslegacy.block.TardisDoorProxyBlock;
import com.garnelia.gallifreyslegacy.block.TardisExteriorBlock;
import com.garnelia.gallifreyslegacy.block.TardisFlightLamp;
import com.garnelia.gallifreyslegacy.block.TardisShellLight;
import com.garnelia.gallifreyslegacy.blockentity.TardisExteriorBlockEntity;
import com.garnelia.gallifreyslegacy.content.FlightAudio;
import com.garnelia.gallifreyslegacy.data.TardisData;
import com.garnelia.gallifreyslegacy.data.TardisSavedData;
import com.garnelia.gallifreyslegacy.flight.RealWorldFlight;
import com.garnelia.gallifreyslegacy.flight.TardisFlightManager;
import com.garnelia.gallifreyslegacy.flight.landing.PilotExactTakeoff;
import com.garnelia.gallifreyslegacy.flight.landing.PilotFlightPose;
import com.garnelia.gallifreyslegacy.hull.TardisBlast;
import com.garnelia.gallifreyslegacy.hull.TardisHull;
import com.garnelia.gallifreyslegacy.impulse.TardisImpactShakeEffects;
import com.garnelia.gallifreyslegacy.model.TardisExteriorGridOffset;
import com.garnelia.gallifreyslegacy.model.TardisExteriorShapes;
import com.garnelia.gallifreyslegacy.portal.ScannerViews;
import com.garnelia.gallifreyslegacy.portal.TardisPortalManager;
import com.garnelia.gallifreyslegacy.registry.ModBlocks;
import com.garnelia.gallifreyslegacy.registry.ModEntities;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;
import software.bernie.geckolib.util.RenderUtil;

/**
 * Falling TARDIS exterior shell — descends under gravity and places the exterior block when it lands.
 */
public class TardisFallingExteriorEntity extends Entity implements GeoEntity {
    /**
     * Looped without condition by the "idle" controller that registerControllers adds.
     */
    public static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.tardis.idle");
    /** One-shot door swings. */
    public static final RawAnimation LEFT_OPEN = RawAnimation.begin().thenPlay("animation.tardis.door_left_open");
    public static final RawAnimation LEFT_CLOSE = RawAnimation.begin().thenPlay("animation.tardis.door_left_close");
    public static final RawAnimation RIGHT_OPEN = RawAnimation.begin().thenPlay("animation.tardis.door_right_open");
    public static final RawAnimation RIGHT_CLOSE = RawAnimation.begin().thenPlay("animation.tardis.door_right_close");
    /** Held fixed door poses. */
    public static final RawAnimation LEFT_OPENED = RawAnimation.begin().thenLoop("animation.tardis.door_left_opened");
    /**
     * doorBoneAnim keeps the left door bone on this pose whatever the synced open state is;
     * RIGHT_CLOSED plays the same role for the right bone.
     */
    public static final RawAnimation LEFT_CLOSED = RawAnimation.begin().thenLoop("animation.tardis.door_left_closed");
    public static final RawAnimation RIGHT_OPENED = RawAnimation.begin().thenLoop("animation.tardis.door_right_opened");
    public static final RawAnimation RIGHT_CLOSED = RawAnimation.begin().thenLoop("animation.tardis.door_right_closed");

    /**
     * Stored as a string and parsed on read; exteriorTypeId falls back to
     * TardisData.DEFAULT_EXTERIOR when the text does not parse.
     */
    private static final EntityDataAccessor<String> DATA_EXTERIOR_TYPE = SynchedEntityData.defineId(TardisFallingExteriorEntity.class, EntityDataSerializers.STRING);
    /** Sound root used during flight; falls back to {@link #DATA_EXTERIOR_TYPE}. */
    private static final EntityDataAccessor<String> DATA_FLIGHT_SOUND_ROOT = SynchedEntityData.defineId(TardisFallingExteriorEntity.class, EntityDataSerializers.STRING);
    /** Sound root used while landing; falls back to {@link #DATA_FLIGHT_SOUND_ROOT}. */
    private static final EntityDataAccessor<String> DATA_LAND_SOUND_ROOT = SynchedEntityData.defineId(TardisFallingExteriorEntity.class, EntityDataSerializers.STRING);
    /**
     * Holds a Direction 2D data value; every reader converts it back with
     * Direction.from2DDataValue.
     */
    private static final EntityDataAccessor<Integer> DATA_FACING = SynchedEntityData.defineId(TardisFallingExteriorEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> DATA_DIAGONAL = SynchedEntityData.defineId(TardisFallingExteriorEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_OPEN_LEFT = SynchedEntityData.defineId(TardisFallingExteriorEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_OPEN_RIGHT = SynchedEntityData.defineId(TardisFallingExteriorEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Mirrors the server-side tardisId field so clients can see it; tardisId() prefers this value
     * and falls back to the field.
     */
    private static final EntityDataAccessor<Optional<UUID>> DATA_TARDIS_ID = SynchedEntityData.defineId(TardisFallingExteriorEntity.class, EntityDataSerializers.OPTIONAL_UUID);
    /**
     * Zero means no carried phase, and the shell is then solid and can land. Any other value makes
     * it non-collidable, lets the roof lamp hold, and blocks the hover-landing test in tick. Value
     * 2 makes the lamp read the landing sound root.
     */
    private static final EntityDataAccessor<Integer> DATA_PHASE = SynchedEntityData.defineId(TardisFallingExteriorEntity.class, EntityDataSerializers.INT);
    /**
     * Ticks already spent in the phase before this entity's tickCount started; readers add
     * tickCount, and saving writes the sum back.
     */
    private static final EntityDataAccessor<Integer> DATA_PHASE_ELAPSED = SynchedEntityData.defineId(TardisFallingExteriorEntity.class, EntityDataSerializers.INT);
    /**
     * Kept at least 1 by every writer and by phaseDuration(), so phaseProgress never divides by
     * zero.
     */
    private static final EntityDataAccessor<Integer> DATA_PHASE_DURATION = SynchedEntityData.defineId(TardisFallingExteriorEntity.class, EntityDataSerializers.INT);
    /** Overworld game time when the carried phase must end. {@code 0} = no time limit. */
    private static final EntityDataAccessor<Long> DATA_PHASE_END = SynchedEntityData.defineId(TardisFallingExteriorEntity.class, EntityDataSerializers.LONG);
    /** Exterior grid offset (perp / depth half-steps). */
    private static final EntityDataAccessor<Integer> DATA_PERP_HALF = SynchedEntityData.defineId(TardisFallingExteriorEntity.class, EntityDataSerializers.INT);
    /**
     * Defaults to 1, like DATA_PERP_HALF, both in defineSynchedData and when a saved tag lacks the
     * key.
     */
    private static final EntityDataAccessor<Integer> DATA_DEPTH_HALF = SynchedEntityData.defineId(TardisFallingExteriorEntity.class, EntityDataSerializers.INT);
    /** Door-anchor block while descending — a pinned entity keeps its X/Z centred on it. */
    private static final EntityDataAccessor<Integer> DATA_FALL_ANCHOR_X = SynchedEntityData.defineId(TardisFallingExteriorEntity.class, EntityDataSerializers.INT);
    /**
     * Anchor Y is only read back by resolveClearLandingPlacement for the pinned touchdown;
     * fallDoorPos derives the door row from the entity's Y instead.
     */
    private static final EntityDataAccessor<Integer> DATA_FALL_ANCHOR_Y = SynchedEntityData.defineId(TardisFallingExteriorEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_FALL_ANCHOR_Z = SynchedEntityData.defineId(TardisFallingExteriorEntity.class, EntityDataSerializers.INT);
    /** {@link TardisExteriorShapes#shellRestLift} for the current anchor. */
    private static final EntityDataAccessor<Float> DATA_FALL_REST_LIFT = SynchedEntityData.defineId(TardisFallingExteriorEntity.class, EntityDataSerializers.FLOAT);
    /** When true, the door-anchor (X, Z) and rest-lift are authoritative — entity must not drift laterally during the descent. */
    private static final EntityDataAccessor<Boolean> DATA_FALL_PINNED = SynchedEntityData.defineId(TardisFallingExteriorEntity.class, EntityDataSerializers.BOOLEAN);
    /** Roof lamps lit. */
    private static final EntityDataAccessor<Boolean> DATA_LAMPS = SynchedEntityData.defineId(TardisFallingExteriorEntity.class, EntityDataSerializers.BOOLEAN);
    /** Crater fall — passes through blocks until the footprint is directly supported. */
    private static final EntityDataAccessor<Boolean> DATA_CRATER_FALL = SynchedEntityData.defineId(TardisFallingExteriorEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_CLOAKED = SynchedEntityData.defineId(TardisFallingExteriorEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * Hard cap on falling ticks; at 20 ticks per second this forces a landing after 120 seconds.
     */
    private static final int MAX_FALL_TICKS = 2400;
    /**
     * Number of ticks in a row without a new low point (see DESCENT_EPSILON) after which tick
     * treats the shell as stuck and lands it.
     */
    private static final int STUCK_TICKS = 100;
    /**
     * A tick counts as descent only if Y drops more than this below lowestY, so jitter of a few
     * thousandths of a block does not reset the stuck counter.
     */
    private static final double DESCENT_EPSILON = 0.003;
    /**
     * Air cap in blocks per tick. Left uncapped, gravity plus drag would settle where v = (v +
     * 0.04) × 0.98, that is v = 1.96, so this cap is reached first.
     */
    private static final double MAX_FALL_SPEED = 0.9;
    private static final double AIR_GRAVITY = 0.04;
    private static final double AIR_DRAG = 0.98;
    /**
     * Fluid values replace the air drag and cap when the block at the entity's position holds that
     * fluid; lava is tested before water.
     */
    private static final double WATER_DRAG = 0.88;
    private static final double WATER_MAX_FALL_SPEED = 0.12;
    private static final double LAVA_DRAG = 0.82;
    private static final double LAVA_MAX_FALL_SPEED = 0.04;

    /**
     * GeckoLib animation state for this entity, returned by getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    @Nullable
    private UUID tardisId;
    /**
     * Incremented once per falling tick and saved; compared against MAX_FALL_TICKS.
     */
    private int fallTime;
    /**
     * Starts at positive infinity so the first tick always counts as descent and resets
     * ticksWithoutDescent.
     */
    private double lowestY = Double.POSITIVE_INFINITY;
    private int ticksWithoutDescent;
    @Nullable
    private ChunkPos forcedChunk;
    /**
     * NaN means unknown, and land then uses a fall distance of 0 for impact strength.
     */
    private double fallStartY = Double.NaN;
    /**
     * Largest absolute vertical speed seen after capping; land feeds it to the impact, audio and
     * hull calls.
     */
    private double peakFallSpeed;
    /** Set once the landing impact effects have been applied, so a blocked landing does not repeat them. */
    private boolean landingImpactApplied;
    /** Per-tick cache for {@link #isSupportedOnGround()}. */
    private int supportedGroundTick = -1;
    /**
     * Meaningful only while supportedGroundTick equals tickCount.
     */
    private boolean supportedGroundCached;
    /** Cached shell collision parts for {@link #makeBoundingBox()} — rebuilt only when the anchor or shape changes. */
    @Nullable
    private BlockPos cachedGeoDoorPos;
    /**
     * Long.MIN_VALUE marks "no key"; ensureGeoCollisionParts also rebuilds whenever
     * shellCollisionParts is null.
     */
    private long cachedGeoStateKey = Long.MIN_VALUE;
    @Nullable
    private List<VoxelShape> shellCollisionParts;
    /** Client render — detect open/close edge for door swing animations (see {@link #doorBoneAnim}). */
    @Nullable
    private Boolean prevRenderOpenLeft;
    @Nullable
    private Boolean prevRenderOpenRight;
    @Nullable
    private BlockPos flightLightPos;
    /**
     * -1 never matches a real light level, so the next followFlightLight call always pushes an
     * update.
     */
    private int flightLightLevel = -1;
    /**
     * The pending flags and the until-times form the client swing window: a swing lasts until
     * swingLeftUntil or swingRightUntil, and doorBoneAnim clears the flag once that tick passes.
     */
    private boolean leftSwingPending;
    private boolean rightSwingPending;
    private long swingLeftUntil;
    private long swingRightUntil;

    public TardisFallingExteriorEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    /** Overridden by subclasses that fly under pilot control instead of falling. */
    protected boolean pilotedFlight() {
        // When true, tick skips gravity, landing and chunk handling and calls tickPiloted instead.
        // It also lets holdsRoofLamp light the lamp in phase 0, and stops remove from calling
        // forgetDescending.
        return false;
    }

    /**
     * Server-only hook called from tick after super.tick while pilotedFlight() is true.
     */
    protected void tickPiloted() {
    }

    /** Whether removal releases the forced landing chunk. */
    protected boolean releaseChunkOnRemove() {
        // remove releases forcedChunk only when this returns true.
        return true;
    }

    /**
     * Builds a shell resting above door anchor pos. It uses the larger of the caller's restLift
     * and the lift computed from the terrain at pos; for example, restLift 0.0 and terrain lift
     * 0.5 give 0.5. It seeds the previous-position fields, pins the pose, and copies sound roots,
     * lamps and cloak from saved data. Phase values are clamped and the box is built last.
     */
    public static TardisFallingExteriorEntity create(
            ServerLevel level,
            BlockPos pos,
            Direction facing,
            boolean diagonal,
            boolean openLeft,
            boolean openRight,
            ResourceLocation type,
            UUID tardisId,
            double restLift,
            int perpHalf,
            int depthHalf,
            int phase,
            int phaseElapsed,
            int phaseDuration,
            long phaseEndGameTime) {
        TardisFallingExteriorEntity e = new TardisFallingExteriorEntity(ModEntities.FALLING_EXTERIOR.get(), level);
        TardisExteriorGridOffset.Offset grid = TardisExteriorGridOffset.fromSteps(perpHalf, depthHalf);
        double terrainLift = TardisExteriorShapes.shellRestLift(level, pos, facing, diagonal, type, grid);
        float useLift = (float) Math.max(restLift, terrainLift);
        Vec3 spawn = TardisExteriorGridOffset.entityPosition(pos, facing, diagonal, grid, useLift);
        e.setPos(spawn.x, spawn.y, spawn.z);
        // Start height for the fall distance that land computes.
        e.fallStartY = spawn.y;
        e.peakFallSpeed = 0.0;
        e.setDeltaMovement(Vec3.ZERO);
        // Matching the previous position to the spawn point keeps render interpolation and
        // flightLightCell from lerping in from the origin on the first frame.
        e.xo = e.getX();
        e.yo = e.getY();
        e.zo = e.getZ();
        // Pins the door anchor before the shape fields are set; the bounding box is only built at
        // the end, once every shape input is final.
        e.pinFallPose(pos, useLift);
        e.setExteriorTypeId(type);
        e.setFacing(facing.get2DDataValue());
        e.setDiagonal(diagonal);
        e.setOpenLeft(openLeft);
        e.setOpenRight(openRight);
        e.tardisId = tardisId;
        e.entityData.set(DATA_TARDIS_ID, Optional.ofNullable(tardisId));
        // Without saved data both roots stay as the exterior type, and the lamp and cloak flags
        // keep their synced defaults.
        ResourceLocation soundRoot = type;
        ResourceLocation landRoot = type;
        if (tardisId != null) {
            // Saved TARDIS data is always looked up on the overworld, whatever dimension the shell
            // is in.
            TardisData data = TardisSavedData.get(level.getServer().overworld()).get(tardisId).orElse(null);
            if (data != null) {
                soundRoot = data.flightSoundRoot();
                landRoot = com.garnelia.gallifreyslegacy.content.TardisAudioMatrix.soundRootForSlot(data,
                        com.garnelia.gallifreyslegacy.api.audio.TardisAudioSlot.LAND);
                e.setLampsLit(TardisExteriorBlockEntity.lampsShouldLight(data));
                e.setCloaked(data.consoleCloak());
            }
        }
        e.setFlightSoundRoot(soundRoot);
        e.setLandSoundRoot(landRoot);
        e.entityData.set(DATA_PERP_HALF, grid.perpStep());
        e.entityData.set(DATA_DEPTH_HALF, grid.depthStep());
        e.entityData.set(DATA_PHASE, phase);
        // Elapsed is floored at 0 and duration at 1. The end time is forced to 0 when phase is 0,
        // so a stale deadline cannot clear a phase that does not exist.
        e.entityData.set(DATA_PHASE_ELAPSED, Math.max(0, phaseElapsed));
        e.entityData.set(DATA_PHASE_DURATION, Math.max(1, phaseDuration));
        e.entityData.set(DATA_PHASE_END, phase == 0 ? 0L : phaseEndGameTime);
        // Matches canBeCollidedWith, which is solid only in phase 0; tick recomputes it every
        // tick.
        e.blocksBuilding = phase == 0;
        // Dimensions and box depend on type, facing, grid and the pinned lift, so they are
        // refreshed only after all of those are set.
        e.refreshDimensions();
        e.setBoundingBox(e.makeBoundingBox());
        return e;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_EXTERIOR_TYPE, TardisData.DEFAULT_EXTERIOR.toString());
        // Empty sound roots mean "use the fallback" to flightSoundRoot and landSoundRoot.
        builder.define(DATA_FLIGHT_SOUND_ROOT, "");
        builder.define(DATA_LAND_SOUND_ROOT, "");
        builder.define(DATA_FACING, Direction.NORTH.get2DDataValue());
        builder.define(DATA_DIAGONAL, false);
        builder.define(DATA_OPEN_LEFT, false);
        builder.define(DATA_OPEN_RIGHT, false);
        builder.define(DATA_TARDIS_ID, Optional.empty());
        builder.define(DATA_PHASE, 0);
        builder.define(DATA_PHASE_ELAPSED, 0);
        builder.define(DATA_PHASE_DURATION, 1);
        builder.define(DATA_PHASE_END, 0L);
        builder.define(DATA_PERP_HALF, 1);
        builder.define(DATA_DEPTH_HALF, 1);
        builder.define(DATA_FALL_ANCHOR_X, 0);
        builder.define(DATA_FALL_ANCHOR_Y, 0);
        builder.define(DATA_FALL_ANCHOR_Z, 0);
        builder.define(DATA_FALL_REST_LIFT, 0.0F);
        builder.define(DATA_FALL_PINNED, false);
        // Lamps default to lit; create overrides this only when saved data exists.
        builder.define(DATA_LAMPS, true);
        builder.define(DATA_CRATER_FALL, false);
        builder.define(DATA_CLOAKED, false);
    }

    /** Start a crater drop centred on the given door block. */
    public void beginCraterDrop(BlockPos door) {
        beginCraterDrop(door.getX() + 0.5, door.getY(), door.getZ() + 0.5);
    }

    /**
     * Start a crater drop at the given XYZ.
     */
    public void beginCraterDrop(double x, double y, double z) {
        // Crater mode has fallThroughCrater move the shell without collision. The rest lift is
        // zeroed here and then set again by whichever supported row the shell seats on.
        entityData.set(DATA_CRATER_FALL, true);
        entityData.set(DATA_FALL_REST_LIFT, 0.0F);
        // Dropped before setPos so makeBoundingBox rebuilds parts for the crater state rather than
        // reusing the old shape.
        invalidateShellCollisionCache();
        setPos(x, y, z);
        xo = x;
        yo = y;
        zo = z;
        setBoundingBox(makeBoundingBox());
        // Recomputed at once rather than waiting for the next tick.
        blocksBuilding = canBeCollidedWith();
    }

    public boolean isCraterFall() {
        return entityData.get(DATA_CRATER_FALL);
    }

    /** Move the pinned door anchor to a new block X/Z. */
    protected void retargetHorizontalAnchor(int x, int z) {
        int ox = entityData.get(DATA_FALL_ANCHOR_X);
        int oz = entityData.get(DATA_FALL_ANCHOR_Z);
        if (ox == x && oz == z) {
            return;
        }
        entityData.set(DATA_FALL_ANCHOR_X, x);
        entityData.set(DATA_FALL_ANCHOR_Z, z);
        invalidateShellCollisionCache();
    }

    /** Pin the resolved (anchor block, rest lift) for the descent. */
    protected void pinFallPose(BlockPos doorAnchor, float restLift) {
        entityData.set(DATA_FALL_ANCHOR_X, doorAnchor.getX());
        entityData.set(DATA_FALL_ANCHOR_Y, doorAnchor.getY());
        entityData.set(DATA_FALL_ANCHOR_Z, doorAnchor.getZ());
        entityData.set(DATA_FALL_REST_LIFT, restLift);
        entityData.set(DATA_FALL_PINNED, true);
    }

    /** Door block the shell is currently anchored to: pinned anchor X/Z when pinned, otherwise entity-derived. */
    public BlockPos fallDoorPos() {
        if (!hasPinnedFallPose()) {
            return BlockPos.containing(getX(), getY() + fallRestLift(), getZ());
        }
        int ax = entityData.get(DATA_FALL_ANCHOR_X);
        int az = entityData.get(DATA_FALL_ANCHOR_Z);
        int doorY = Mth.floor(getY() + fallRestLift() + 1.0e-4);
        return new BlockPos(ax, doorY, az);
    }

    /** True while the fall pose is pinned to the door anchor. */
    public boolean hasPinnedFallPose() {
        return entityData.get(DATA_FALL_PINNED);
    }

    public double fallRestLift() {
        return entityData.get(DATA_FALL_REST_LIFT);
    }

    /**
     * World shift from the entity position to the shell footprint centre.
     */
    public Vec3 gridShiftWorld() {
        Direction facing = Direction.from2DDataValue(getFacing());
        return gridOffset().world(facing, isDiagonal());
    }

    /** World XZ of the shell footprint centre. */
    public double shellCenterX() {
        return getX() + gridShiftWorld().x;
    }

    public double shellCenterZ() {
        return getZ() + gridShiftWorld().z;
    }

    public TardisExteriorGridOffset.Offset gridOffset() {
        return TardisExteriorGridOffset.fromSteps(
                entityData.get(DATA_PERP_HALF),
                entityData.get(DATA_DEPTH_HALF));
    }

    /**
     * The footprint span, and so the entity dimensions and collision parts, depend on the grid, so
     * both are refreshed here.
     */
    public void setGridOffset(TardisExteriorGridOffset.Offset grid) {
        entityData.set(DATA_PERP_HALF, grid.perpStep());
        entityData.set(DATA_DEPTH_HALF, grid.depthStep());
        invalidateShellCollisionCache();
        refreshDimensions();
    }

    /**
     * Whether the shell rests on ground, using the real footprint collision. Cached once per tick.
     */
    public boolean isSupportedOnGround() {
        if (supportedGroundTick == tickCount) {
            return supportedGroundCached;
        }
        supportedGroundCached = computeSupportedOnGround();
        supportedGroundTick = tickCount;
        return supportedGroundCached;
    }

    /**
     * Checks in order and stops at the first hit: vanilla onGround, then the shell footprint
     * supported at the door anchor, then any collision in the box lowered by 0.05 blocks.
     */
    private boolean computeSupportedOnGround() {
        Level level = level();
        AABB box = getBoundingBox();
        if (onGround()) {
            return true;
        }
        Direction facing = Direction.from2DDataValue(getFacing());
        TardisExteriorGridOffset.Offset grid = gridOffset();
        // Pinned shells test support at the pinned door cell; unpinned ones back-compute the
        // anchor from the box centre through the grid offset.
        BlockPos anchor = hasPinnedFallPose()
                ? fallDoorPos()
                : TardisExteriorGridOffset.anchorFromCenter(
                        box.getCenter().x, box.getCenter().z, facing, isDiagonal(), grid);
        if (TardisExteriorShapes.footprintSupported(level, anchor, facing, isDiagonal(), exteriorTypeId(), grid)) {
            return true;
        }
        return !level.noCollision(this, box.move(0.0, -0.05, 0.0));
    }

    public boolean hasFragileDeckContact() {
        return TardisExteriorShapes.hasFragileDeckContact(level(), getBoundingBox());
    }

    private void invalidateGroundCaches() {
        supportedGroundTick = -1;
    }

    /**
     * Rebuilds the collision parts when none are cached, when the door cell has moved, or when any
     * shape-affecting synced field has changed the key.
     */
    private void ensureGeoCollisionParts() {
        BlockPos door = hasPinnedFallPose() ? fallDoorPos() : TardisExteriorShapes.entityCurrentDoorPos(this);
        long key = geoCollisionStateKey();
        if (shellCollisionParts != null && door.equals(cachedGeoDoorPos) && key == cachedGeoStateKey) {
            return;
        }
        shellCollisionParts = TardisExteriorShapes.entityShellCollisionParts(this);
        cachedGeoDoorPos = door;
        cachedGeoStateKey = key;
    }

    /**
     * Folds every shape-affecting synced field into one key.
     */
    private long geoCollisionStateKey() {
        long key = exteriorTypeId() == null ? 0L : exteriorTypeId().hashCode();
        key = key * 31 + getFacing();
        key = key * 31 + (isDiagonal() ? 1 : 0);
        key = key * 31 + (isOpenLeft() ? 1 : 0);
        key = key * 31 + (isOpenRight() ? 1 : 0);
        key = key * 31 + entityData.get(DATA_PERP_HALF);
        key = key * 31 + entityData.get(DATA_DEPTH_HALF);
        key = key * 31 + Float.floatToIntBits(entityData.get(DATA_FALL_REST_LIFT));
        key = key * 31 + (isCraterFall() ? 1 : 0);
        return key;
    }

    /**
     * Clearing all three fields forces ensureGeoCollisionParts to rebuild on the next
     * makeBoundingBox call.
     */
    public void invalidateShellCollisionCache() {
        cachedGeoDoorPos = null;
        cachedGeoStateKey = Long.MIN_VALUE;
        shellCollisionParts = null;
    }

    /**
     * Nulls forcedChunk after releasing it, so a second call, for example land followed by remove,
     * does not release again.
     */
    private void releaseForcedChunk(ServerLevel server) {
        if (forcedChunk != null) {
            TardisFlightManager.releaseLandingChunk(server, forcedChunk);
            forcedChunk = null;
        }
    }

    /** Release the landing chunk this shell keeps forced. */
    public void releaseForcedLandingChunk(ServerLevel server) {
        releaseForcedChunk(server);
    }

    public int phase() {
        return entityData.get(DATA_PHASE);
    }

    public int phaseDuration() {
        return Math.max(1, entityData.get(DATA_PHASE_DURATION));
    }

    /**
     * Progress is (stored elapsed + tickCount + partialTick) / duration, clamped to 0..1. For
     * example, 20 + 10 + 0.5 over a duration of 61 gives 0.5. Phase 0 always reports 0.
     */
    public float phaseProgress(float partialTick) {
        if (phase() == 0) {
            return 0f;
        }
        // tickCount restarts at 0 for each loaded entity, so the synced elapsed value carries the
        // ticks from before the spawn or load.
        float elapsed = entityData.get(DATA_PHASE_ELAPSED) + tickCount + partialTick;
        return Mth.clamp(elapsed / phaseDuration(), 0f, 1f);
    }

    /** Ticks spent in the current phase (kept across save / reload). */
    public int phaseElapsedTicks() {
        if (phase() == 0) {
            return 0;
        }
        return entityData.get(DATA_PHASE_ELAPSED) + tickCount;
    }

    public long phaseEndGameTime() {
        return entityData.get(DATA_PHASE_END);
    }

    @Nullable
    public UUID tardisId() {
        return entityData.get(DATA_TARDIS_ID).orElse(tardisId);
    }

    /**
     * Bind the shell to a TARDIS.
     */
    protected void assignTardisId(@Nullable UUID id) {
        this.tardisId = id;
        this.entityData.set(DATA_TARDIS_ID, Optional.ofNullable(id));
    }

    /**
     * Piloted shells only run super.tick and the subclass hook. Falling shells apply gravity,
     * capping and drag around a move; the server then advances the phase, lamp, chunk and portal,
     * tests the landing conditions, and keeps the descending view while the shell is still alive.
     */
    @Override
    public void tick() {
        // Refreshed every tick because phase changes alter solidity.
        blocksBuilding = canBeCollidedWith();
        if (level().isClientSide()) {
            TrackedShells.track(this);
        }
        // Piloted shells return here, so none of the gravity, stuck detection or landing code
        // below runs for them.
        if (pilotedFlight()) {
            super.tick();
            if (!level().isClientSide) {
                tickPiloted();
            } else {
                followFlightLight(1.0f);
            }
            return;
        }
        super.tick();
        fallTime++;
        // The fluid at the entity's block position picks drag and cap for this whole tick; lava
        // wins if a cell somehow reports both.
        FluidState fluid = level().getFluidState(blockPosition());
        double drag = AIR_DRAG;
        double maxFallSpeed = MAX_FALL_SPEED;
        if (fluid.is(FluidTags.LAVA)) {
            drag = LAVA_DRAG;
            maxFallSpeed = LAVA_MAX_FALL_SPEED;
        } else if (fluid.is(FluidTags.WATER)) {
            drag = WATER_DRAG;
            maxFallSpeed = WATER_MAX_FALL_SPEED;
        }

        // Gravity is added before the cap, so a capped shell still reads exactly -maxFallSpeed.
        if (!isNoGravity()) {
            setDeltaMovement(getDeltaMovement().add(0.0, -AIR_GRAVITY, 0.0));
        }
        Vec3 dm = getDeltaMovement();
        if (dm.y < -maxFallSpeed) {
            setDeltaMovement(dm.x, -maxFallSpeed, dm.z);
            dm = getDeltaMovement();
        }

        // Pinned shells lose any horizontal velocity before moving, so only the vertical part
        // reaches move.
        if (hasPinnedFallPose()) {
            setDeltaMovement(0.0, dm.y, 0.0);
        }

        // Sampled after capping, so peakFallSpeed never exceeds the cap of the medium the shell
        // fell through.
        peakFallSpeed = Math.max(peakFallSpeed, Math.abs(getDeltaMovement().y));

        // The rest-lift probe runs only on the server, so clients get the lift through the synced
        // field; crater drops set their lift in fallThroughCrater instead.
        if (!level().isClientSide && !isCraterFall()) {
            updateFallRestLiftFromTerrain((ServerLevel) level());
        }

        // Crater drops bypass collision through setPos; normal falls use move, which may stop on
        // blocks and set onGround or verticalCollision.
        if (isCraterFall()) {
            fallThroughCrater(getDeltaMovement().y);
        } else {
            move(MoverType.SELF, getDeltaMovement());
            if (hasPinnedFallPose()) {
                enforcePinnedHorizontalPose();
            }
        }
        // Drag is applied after moving, so it shapes next tick's speed; in water, 0.12 × 0.88
        // leaves about 0.106 before gravity is added.
        setDeltaMovement(getDeltaMovement().scale(drag));

        if (level().isClientSide) {
            followFlightLight(1.0f);
            return;
        }
        ServerLevel server = (ServerLevel) level();
        // The phase is advanced before the lamp update so the lamp sees a phase that has just
        // ended. The chunk and portal are updated before any landing, so land can release the
        // current chunk.
        advanceCarriedPhase();
        followFlightLight(1.0f);
        keepLandingChunkForced(server);
        updatePortalFollow();

        // For example, with lowestY at 70.000, a Y of 69.998 is not below 69.997, so it counts as
        // a stuck tick.
        if (getY() < lowestY - DESCENT_EPSILON) {
            lowestY = getY();
            ticksWithoutDescent = 0;
        } else {
            ticksWithoutDescent++;
        }
        // Crater drops ignore collision flags and land only when craterSeatReached finds the
        // footprint supported at the door row.
        boolean landed = !isCraterFall() && (onGround() || verticalCollision);
        if (isCraterFall()) {
            landed = craterSeatReached(server);
        }
        // A solid, non-crater shell whose vertical speed is at most 0.01 downward, or rising,
        // lands if its footprint is directly supported, even when move reported no collision.
        if (!landed && !isCraterFall() && phase() == 0 && getDeltaMovement().y >= -0.01) {
            Direction facing = Direction.from2DDataValue(getFacing());
            TardisExteriorGridOffset.Offset grid = gridOffset();
            BlockPos anchor = hasPinnedFallPose()
                    ? fallDoorPos()
                    : TardisExteriorGridOffset.anchorFromCenter(
                            getBoundingBox().getCenter().x,
                            getBoundingBox().getCenter().z,
                            facing,
                            isDiagonal(),
                            grid);
            if (TardisExteriorShapes.footprintDirectlySupported(server, anchor, facing, isDiagonal(), exteriorTypeId(), grid)) {
                landed = true;
            }
        }
        // Failsafes: more than 100 ticks without descent, more than 2400 ticks falling, or more
        // than 16 blocks below the minimum build height all force a landing attempt.
        if (!landed && (ticksWithoutDescent > STUCK_TICKS || fallTime > MAX_FALL_TICKS
                || getY() < level().getMinBuildHeight() - 16)) {
            landed = true;
        }
        // If land returns false the entity stays alive and tries again next tick, and
        // landingImpactApplied keeps the impact effects from firing twice.
        if (landed) {
            land(server);
        }
        // Skipped after a successful land, because discard marks the entity as not alive.
        if (isAlive() && tardisId != null) {
            RealWorldFlight.holdDescendingView(server, this);
        }
    }

    /**
     * The anchor's block centre is the target; offsets of up to 0.0001 are tolerated so the
     * position is not rewritten every tick.
     */
    private void enforcePinnedHorizontalPose() {
        double anchorX = entityData.get(DATA_FALL_ANCHOR_X) + 0.5;
        double anchorZ = entityData.get(DATA_FALL_ANCHOR_Z) + 0.5;
        if (Math.abs(getX() - anchorX) > 1.0e-4 || Math.abs(getZ() - anchorZ) > 1.0e-4) {
            setPos(anchorX, getY(), anchorZ);
        }
    }

    /**
     * Probes the landing anchor below the shell's feet, keeping the pinned X/Z, and computes the
     * terrain lift there. It acts only within 1.35 blocks above the resulting surface. When the
     * lift changes, it stores the new lift and, for a descending shell 0.05 to 0.35 blocks above
     * the surface, snaps it down.
     */
    private void updateFallRestLiftFromTerrain(ServerLevel server) {
        Direction facing = Direction.from2DDataValue(getFacing());
        TardisExteriorGridOffset.Offset grid = gridOffset();
        BlockPos probe = TardisExteriorShapes.landingAnchorFromFeet(
                server, shellCenterX(), getY(), shellCenterZ(), facing, isDiagonal(), grid, exteriorTypeId());
        if (hasPinnedFallPose()) {
            probe = new BlockPos(
                    entityData.get(DATA_FALL_ANCHOR_X),
                    probe.getY(),
                    entityData.get(DATA_FALL_ANCHOR_Z));
        }
        double terrainLift = TardisExteriorShapes.shellRestLift(
                server, probe, facing, isDiagonal(), exteriorTypeId(), grid);
        // Surface feet is the anchor row minus the lift. For example, anchor 64 with lift 0.25
        // gives 63.75, and a shell at Y 63.9 (0.15 above) is snapped onto 63.75.
        double surfaceFeet = probe.getY() - terrainLift;
        if (getY() - surfaceFeet > 1.35) {
            return;
        }
        float current = entityData.get(DATA_FALL_REST_LIFT);
        if (Math.abs(terrainLift - current) > 1.0e-4f) {
            entityData.set(DATA_FALL_REST_LIFT, (float) terrainLift);
            if (getDeltaMovement().y <= 0.0
                    && getY() > surfaceFeet + 0.05
                    && getY() - surfaceFeet < 0.35) {
                setPos(getX(), surfaceFeet, getZ());
            }
            invalidateShellCollisionCache();
        }
    }

    /**
     * Movements shorter than about 0.0001 blocks (squared length 1e-8) leave the ground cache and
     * box alone, which saves rebuilding them for a resting shell.
     */
    @Override
    public void move(MoverType type, Vec3 movement) {
        super.move(type, movement);
        if (movement.lengthSqr() > 1.0E-8) {
            invalidateGroundCaches();
            realignShellCollisionBox();
        }
    }

    /** Keep the AABB matched to the shell shape. */
    private void realignShellCollisionBox() {
        setBoundingBox(makeBoundingBox());
    }

    /**
     * Releases the previous chunk only when the shell has crossed into a new one, then asks
     * TardisFlightManager to keep the new chunk ticking and records it.
     */
    private void keepLandingChunkForced(ServerLevel server) {
        ChunkPos current = chunkPosition();
        if (forcedChunk != null && forcedChunk.equals(current)) {
            return;
        }
        if (forcedChunk != null) {
            TardisFlightManager.releaseLandingChunk(server, forcedChunk);
        }
        TardisFlightManager.keepChunkTicking(server, blockPosition());
        forcedChunk = current;
    }

    /**
     * Crater fall — move through blocks without collision, then seat on the first directly supported level
     * crossed this tick.
     */
    private void fallThroughCrater(double dy) {
        if (dy >= 0.0) {
            return;
        }
        int fromY = fallDoorPos().getY();
        setPos(getX(), getY() + dy, getZ());
        if (hasPinnedFallPose()) {
            enforcePinnedHorizontalPose();
        }
        setBoundingBox(makeBoundingBox());

        int toY = fallDoorPos().getY();
        // Staying within one door row means no new row was crossed, so the shell keeps falling
        // without a support check.
        if (toY >= fromY) {
            return;
        }

        Direction facing = Direction.from2DDataValue(getFacing());
        TardisExteriorGridOffset.Offset grid = gridOffset();
        BlockPos door = fallDoorPos();
        for (int y = fromY - 1; y >= toY; y--) {
            BlockPos at = new BlockPos(door.getX(), y, door.getZ());
            if (!TardisExteriorShapes.footprintDirectlySupported(
                    level(), at, facing, isDiagonal(), exteriorTypeId(), grid)) {
                continue;
            }
            double lift = TardisExteriorShapes.shellRestLift(
                    level(), at, facing, isDiagonal(), exteriorTypeId(), grid);
            // The lift is written before setPos so the Y used for placement and the synced lift
            // agree for makeBoundingBox.
            entityData.set(DATA_FALL_REST_LIFT, (float) lift);
            setPos(getX(), at.getY() - lift, getZ());
            if (hasPinnedFallPose()) {
                enforcePinnedHorizontalPose();
            }
            setBoundingBox(makeBoundingBox());
            // Zeroing vertical speed stops the drop; craterSeatReached, run later in the same
            // tick, then finds the seated row supported and lands.
            setDeltaMovement(getDeltaMovement().x, 0.0, getDeltaMovement().z);
            return;
        }
    }

    /** Crater fall lands once the footprint is directly supported at the door cell. */
    private boolean craterSeatReached(ServerLevel server) {
        Direction facing = Direction.from2DDataValue(getFacing());
        TardisExteriorGridOffset.Offset grid = gridOffset();
        return TardisExteriorShapes.footprintDirectlySupported(
                server, fallDoorPos(), facing, isDiagonal(), exteriorTypeId(), grid);
    }

    /**
     * Crater landings take the seated door cell and current grid as they are, without searching
     * for a clear spot.
     */
    private TardisExteriorGridOffset.ResolvedPlacement craterPlacement() {
        return new TardisExteriorGridOffset.ResolvedPlacement(fallDoorPos(), gridOffset());
    }

    /** Align entity/synced pose with the clear landing placement. */
    private void snapForLanding(ServerLevel server) {
        alignShellToClearLanding(server);
    }

    /**
     * Resolve a clear landing cell, align pose + synced anchor to the placed block, and pin the fall pose there.
     */
    private TardisExteriorGridOffset.ResolvedPlacement alignShellToClearLanding(ServerLevel server) {
        TardisExteriorGridOffset.ResolvedPlacement placement = resolveClearLandingPlacement(server);
        Direction facing = Direction.from2DDataValue(getFacing());
        BlockPos rest = placement.anchor();
        TardisExteriorGridOffset.Offset grid = placement.offset();
        entityData.set(DATA_PERP_HALF, grid.perpStep());
        entityData.set(DATA_DEPTH_HALF, grid.depthStep());
        double restLift = TardisExteriorShapes.shellRestLift(server, rest, facing, isDiagonal(), exteriorTypeId(), grid);
        setPos(rest.getX() + 0.5, rest.getY() - restLift, rest.getZ() + 0.5);
        pinFallPose(rest, (float) restLift);
        invalidateShellCollisionCache();
        return placement;
    }

    /**
     * Uses the same anchor probe as the rest-lift update, keeping the pinned X/Z, and hands it to
     * TardisExteriorShapes.normalizeSnowUnderFootprint before the placement is resolved.
     */
    private void normalizeSnowBeforeLanding(ServerLevel server) {
        Direction facing = Direction.from2DDataValue(getFacing());
        TardisExteriorGridOffset.Offset grid = gridOffset();
        BlockPos doorProbe = TardisExteriorShapes.landingAnchorFromFeet(
                server, shellCenterX(), shellFeetY(), shellCenterZ(), facing, isDiagonal(), grid, exteriorTypeId());
        if (hasPinnedFallPose()) {
            doorProbe = new BlockPos(
                    entityData.get(DATA_FALL_ANCHOR_X),
                    doorProbe.getY(),
                    entityData.get(DATA_FALL_ANCHOR_Z));
        }
        TardisExteriorShapes.normalizeSnowUnderFootprint(
                server, doorProbe, facing, isDiagonal(), exteriorTypeId(), grid);
    }

    /**
     * Pinned shells defer to PilotFlightPose.touchdownPlacement with the full stored anchor,
     * including its Y. Unpinned shells resolve a grid offset for the terrain anchor from the shell
     * centre and then search for a clear placement starting from it.
     */
    private TardisExteriorGridOffset.ResolvedPlacement resolveClearLandingPlacement(ServerLevel server) {
        Direction facing = Direction.from2DDataValue(getFacing());
        TardisExteriorGridOffset.Offset grid = gridOffset();
        BlockPos terrainAnchor = TardisExteriorShapes.landingAnchorFromFeet(
                server, shellCenterX(), shellFeetY(), shellCenterZ(),
                facing, isDiagonal(), grid, exteriorTypeId());
        BlockPos preferredAnchor = hasPinnedFallPose()
                ? new BlockPos(
                        entityData.get(DATA_FALL_ANCHOR_X),
                        terrainAnchor.getY(),
                        entityData.get(DATA_FALL_ANCHOR_Z))
                : terrainAnchor;
        if (hasPinnedFallPose()) {
            return PilotFlightPose.touchdownPlacement(
                    server,
                    new BlockPos(
                            entityData.get(DATA_FALL_ANCHOR_X),
                            entityData.get(DATA_FALL_ANCHOR_Y),
                            entityData.get(DATA_FALL_ANCHOR_Z)),
                    getFacing(), isDiagonal(), gridOffset(), exteriorTypeId(),
                    shellCenterX(), shellFeetY(), shellCenterZ());
        }
        grid = TardisExteriorGridOffset.resolveLanding(preferredAnchor, facing, isDiagonal(),
                shellCenterX(), shellCenterZ()).offset();
        TardisExteriorGridOffset.ResolvedPlacement preferred =
                new TardisExteriorGridOffset.ResolvedPlacement(preferredAnchor, grid);
        return TardisExteriorShapes.findClearLandingPlacement(
                server,
                shellCenterX(), shellFeetY(), shellCenterZ(),
                facing, isDiagonal(), exteriorTypeId(), false,
                TardisExteriorShapes.entityPanelStates(isOpenLeft(), isOpenRight(), exteriorTypeId()),
                preferred);
    }

    /**
     * An existing exterior block can be overwritten, as can any block state that reports
     * canBeReplaced.
     */
    private static boolean canPlaceExteriorAt(ServerLevel server, BlockPos target) {
        BlockState existing = server.getBlockState(target);
        if (existing.getBlock() instanceof TardisExteriorBlock) {
            return true;
        }
        return existing.canBeReplaced();
    }

    /**
     * Returns false without removing the entity when the target cell is blocked or the block did
     * not stick, so tick retries. On success it places the block, records the location, configures
     * the block entity, releases chunks, discards the entity and completes the landing.
     */
    private boolean land(ServerLevel server) {
        MinecraftServer minecraftServer = server.getServer();
        // Fall distance is clamped at 0, so a shell that rose above its start height reports no
        // fall.
        double fallDistance = Double.isNaN(fallStartY) ? 0.0 : Math.max(0.0, fallStartY - getY());
        float impact = TardisImpactShakeEffects.strengthFromGravityFall(peakFallSpeed, fallDistance);
        if (!landingImpactApplied) {
            landingImpactApplied = true;
            TardisImpactShakeEffects.onGravityLanding(
                    minecraftServer, tardisId(), position(), level().dimension(), peakFallSpeed, fallDistance);
            // Fall audio and hull collision need an impact of at least 0.06, a solid shell, and a
            // bound TARDIS.
            if (impact >= 0.06f && phase() == 0 && tardisId != null && minecraftServer != null) {
                TardisSavedData.get(minecraftServer.overworld()).get(tardisId).ifPresent(data -> {
                    FlightAudio.playGravityFall(server, data, position());
                    TardisHull.collision(minecraftServer, data, peakFallSpeed, true);
                });
            }
        }

        normalizeSnowBeforeLanding(server);

        // Crater drops keep their seated cell, pinned shells resolve a touchdown without moving,
        // and unpinned shells are moved and pinned onto the resolved cell.
        TardisExteriorGridOffset.ResolvedPlacement placement = isCraterFall()
                ? craterPlacement()
                : hasPinnedFallPose()
                ? resolveClearLandingPlacement(server)
                : alignShellToClearLanding(server);
        Direction facing = Direction.from2DDataValue(getFacing());
        // Over the void the fallback landing aims below the world; the shell lands on the build floor.
        BlockPos target = placement.anchor().getY() < server.getMinBuildHeight()
                ? new BlockPos(placement.anchor().getX(), server.getMinBuildHeight(), placement.anchor().getZ())
                : placement.anchor();
        TardisExteriorGridOffset.Offset grid = placement.offset();
        // Captured after any alignment, so the block entity receives the feet height the shell
        // actually had at touchdown.
        double feetAtLand = shellFeetY();
        if (!canPlaceExteriorAt(server, target)) {
            TardisMod.LOGGER.warn("TARDIS {} cannot place exterior at {} — cell blocked.", tardisId, target);
            return false;
        }

        // The fluid at the target decides the waterlogged and lavalogged states of the placed
        // block.
        FluidState fluid = server.getFluidState(target);
        boolean lamps = false;
        if (tardisId != null && minecraftServer != null) {
            TardisData lampData = TardisSavedData.get(minecraftServer.overworld()).get(tardisId).orElse(null);
            if (lampData != null) {
                lamps = TardisExteriorBlockEntity.lampsShouldLight(lampData);
            }
        }

        BlockState state = ModBlocks.TARDIS_EXTERIOR.get().defaultBlockState()
                .setValue(TardisExteriorBlock.FACING, facing)
                .setValue(TardisExteriorBlock.DIAGONAL, isDiagonal())
                .setValue(TardisExteriorBlock.OPEN_LEFT, isOpenLeft())
                .setValue(TardisExteriorBlock.OPEN_RIGHT, isOpenRight())
                .setValue(TardisExteriorBlock.WATERLOGGED, fluid.is(FluidTags.WATER))
                .setValue(TardisExteriorBlock.LAVALOGGED, fluid.is(FluidTags.LAVA))
                .setValue(TardisExteriorBlock.PERP_HALF, grid.perpStep())
                .setValue(TardisExteriorBlock.DEPTH_HALF, grid.depthStep())
                .setValue(TardisExteriorBlock.POWERED, lamps);
        // Flag 1 asks only for neighbour updates; clients are told through the explicit
        // sendBlockUpdated calls below.
        server.setBlock(target, state, 1);

        // Reads the block back because placement can be overridden, in which case the shell keeps
        // falling.
        if (!(server.getBlockState(target).getBlock() instanceof TardisExteriorBlock)) {
            TardisMod.LOGGER.warn("TARDIS {} refused to land at {} — keeping falling shell entity.", tardisId, target);
            return false;
        }

        // Records the new exterior location in saved data and marks it dirty, then refreshes view
        // chunks, doorway loaders and scanner views.
        if (tardisId != null) {
            BlockPos landedPos = target;
            TardisSavedData saved = TardisSavedData.get(server.getServer().overworld());
            saved.get(tardisId).ifPresent(data -> {
                data.setExteriorLocation(server.dimension(), landedPos, facing.get2DDataValue(), isDiagonal());
                saved.setDirty();
                if (minecraftServer != null) {
                    RealWorldFlight.keepViewChunks(minecraftServer, server, tardisId, landedPos);
                    TardisPortalManager.ensureDoorwayChunkLoadersForInterior(minecraftServer, data);
                    ScannerViews.holdResync(minecraftServer, data);
                }
            });
        }
        if (server.getBlockEntity(target) instanceof TardisExteriorBlockEntity be) {
            be.setTardisId(tardisId);
            be.applySyncedExteriorType(exteriorTypeId());
            if (tardisId != null && minecraftServer != null) {
                TardisSavedData.get(minecraftServer.overworld()).get(tardisId).ifPresent(data -> {
                    // A TARDIS already marked as taking off, whose takeoff phase has not started,
                    // starts the phase-out at once on the block just placed.
                    if (data.flightState() == com.garnelia.gallifreyslegacy.data.TardisData.FlightState.TAKING_OFF
                            && !data.takeoffPhaseStarted()) {
                        PilotExactTakeoff.startPhaseOut(minecraftServer, data, server, be, server.getGameTime());
                    }
                });
            }
            be.onLanded(server, feetAtLand);
            be.refreshDoorCollision(server);
            server.sendBlockUpdated(target, state, state, 3);
            // Hard non-crater landings blast the surroundings unless shields are up. Power goes
            // linearly from 1.1 at impact 0.45 to 4.0 at impact 1.0, so an impact of 0.725 gives t
            // = 0.5 and power 2.55; larger impacts stay at 4.0.
            if (!isCraterFall() && impact >= 0.45f && tardisId != null && minecraftServer != null) {
                TardisSavedData.get(minecraftServer.overworld()).get(tardisId).ifPresent(data -> {
                    if (TardisHull.shieldsUp(data)) {
                        return;
                    }
                    float t = Mth.clamp((impact - 0.45f) / 0.55f, 0f, 1f);
                    float power = Mth.lerp(t, 1.1f, 4.0f);
                    TardisBlast.blockBlast(server,
                            target.getX() + 0.5, target.getY() + 0.2, target.getZ() + 0.5,
                            power, false);
                });
            }
        } else {
            // Without an exterior block entity the door proxies are placed directly.
            TardisDoorProxyBlock.placeProxies(server, target, facing, isDiagonal(), exteriorTypeId());
            server.sendBlockUpdated(target, state, state, 3);
        }
        // Releases both the chunk this shell held and the target chunk, before discard, so no
        // forced chunk is left behind.
        releaseForcedChunk(server);
        TardisFlightManager.releaseLandingChunk(server, new ChunkPos(target));
        discard();
        if (tardisId != null && minecraftServer != null) {
            TardisFlightManager.completeLandingAfterTouchdown(minecraftServer, tardisId);
        }
        return true;
    }

    /**
     * Client instances register with TrackedShells here and again every tick; remove and
     * onRemovedFromLevel untrack them.
     */
    @Override
    public void onAddedToLevel() {
        super.onAddedToLevel();
        if (level().isClientSide()) {
            TrackedShells.track(this);
        }
    }

    @Override
    public void onRemovedFromLevel() {
        if (level().isClientSide()) {
            TrackedShells.untrack(this);
        }
        super.onRemovedFromLevel();
    }

    /**
     * Clears the flight lamp first, on both sides. On the server it then releases the forced chunk
     * when the subclass allows and forgets the descending view for falling, bound shells.
     */
    @Override
    public void remove(RemovalReason reason) {
        if (level().isClientSide()) {
            TrackedShells.untrack(this);
        }
        clearFlightLight();
        if (!level().isClientSide && level() instanceof ServerLevel server) {
            if (releaseChunkOnRemove()) {
                releaseForcedChunk(server);
            }
            if (!pilotedFlight() && tardisId != null) {
                RealWorldFlight.forgetDescending(this);
            }
        }
        super.remove(reason);
    }

    /** Feet Y of the shell in world space. */
    public double shellFeetY() {
        return getY();
    }

    /**
     * Unions the cached shell collision parts when there are any, otherwise uses the vanilla box
     * from getDimensions. The parts sit for a shell seated at door row minus lift, so the box is
     * shifted by the gap to the current Y; for example, door row 64, lift 0.25 and Y 63.9 give a
     * shift of 0.15.
     */
    @Override
    protected AABB makeBoundingBox() {
        ensureGeoCollisionParts();
        AABB geo = shellCollisionParts != null
                ? TardisExteriorShapes.unionBounds(shellCollisionParts)
                : null;
        if (geo == null) {
            return super.makeBoundingBox();
        }
        BlockPos door = fallDoorPos();
        double dy = getY() - (door.getY() - fallRestLift());
        if (Math.abs(dy) > 1.0e-6) {
            geo = geo.move(0.0, dy, 0.0);
        }
        return geo;
    }

    /**
     * Runs only for a bound shell with at least one door open. It passes the position predicted
     * one tick ahead, the footprint centre plus the current velocity, to
     * TardisPortalManager.followFallingExterior.
     */
    private void updatePortalFollow() {
        if (tardisId == null || (!isOpenLeft() && !isOpenRight())) {
            return;
        }
        MinecraftServer srv = level().getServer();
        if (srv == null) {
            return;
        }
        TardisSavedData saved = TardisSavedData.get(srv.overworld());
        saved.get(tardisId).ifPresent(data -> {
            ServerLevel interior = srv.getLevel(data.interiorDimension());
            Vec3 v = getDeltaMovement();
            TardisPortalManager.followFallingExterior(
                    (ServerLevel) level(), interior, data,
                    shellCenterX() + v.x, getY() + v.y, shellCenterZ() + v.z,
                    Direction.from2DDataValue(getFacing()), isDiagonal(),
                    0.0f, true);
        });
    }

    public ResourceLocation exteriorTypeId() {
        ResourceLocation parsed = ResourceLocation.tryParse(entityData.get(DATA_EXTERIOR_TYPE));
        return parsed != null ? parsed : TardisData.DEFAULT_EXTERIOR;
    }

    /** Synced exterior subtype. */
    public void setExteriorTypeId(ResourceLocation type) {
        entityData.set(DATA_EXTERIOR_TYPE, type.toString());
    }

    /** Sound root used during flight; falls back to the exterior type. */
    public ResourceLocation flightSoundRoot() {
        String raw = entityData.get(DATA_FLIGHT_SOUND_ROOT);
        if (raw != null && !raw.isBlank()) {
            ResourceLocation parsed = ResourceLocation.tryParse(raw);
            if (parsed != null) {
                return parsed;
            }
        }
        return exteriorTypeId();
    }

    public void setFlightSoundRoot(ResourceLocation root) {
        entityData.set(DATA_FLIGHT_SOUND_ROOT, root != null ? root.toString() : "");
    }

    /**
     * Falls back through the flight root, so an empty land root ends at the exterior type when
     * both are empty.
     */
    public ResourceLocation landSoundRoot() {
        String raw = entityData.get(DATA_LAND_SOUND_ROOT);
        if (raw != null && !raw.isBlank()) {
            ResourceLocation parsed = ResourceLocation.tryParse(raw);
            if (parsed != null) {
                return parsed;
            }
        }
        return flightSoundRoot();
    }

    public void setLandSoundRoot(ResourceLocation root) {
        entityData.set(DATA_LAND_SOUND_ROOT, root != null ? root.toString() : "");
    }

    public int getFacing() {
        return entityData.get(DATA_FACING);
    }

    public void setFacing(int facing2d) {
        entityData.set(DATA_FACING, facing2d);
    }

    public boolean isDiagonal() {
        return entityData.get(DATA_DIAGONAL);
    }

    public void setDiagonal(boolean diagonal) {
        entityData.set(DATA_DIAGONAL, diagonal);
    }

    public boolean isOpenLeft() {
        return entityData.get(DATA_OPEN_LEFT);
    }

    public void setOpenLeft(boolean open) {
        entityData.set(DATA_OPEN_LEFT, open);
    }

    public boolean isOpenRight() {
        return entityData.get(DATA_OPEN_RIGHT);
    }

    public void setOpenRight(boolean open) {
        entityData.set(DATA_OPEN_RIGHT, open);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        ResourceLocation type = ResourceLocation.tryParse(tag.getString("ExteriorType"));
        setExteriorTypeId(type != null ? type : TardisData.DEFAULT_EXTERIOR);
        if (tag.contains("FlightSoundRoot")) {
            ResourceLocation root = ResourceLocation.tryParse(tag.getString("FlightSoundRoot"));
            if (root != null) {
                setFlightSoundRoot(root);
            }
        }
        if (tag.contains("LandSoundRoot")) {
            ResourceLocation root = ResourceLocation.tryParse(tag.getString("LandSoundRoot"));
            if (root != null) {
                setLandSoundRoot(root);
            }
        }
        setFacing(tag.getInt("Facing"));
        setDiagonal(tag.getBoolean("Diagonal"));
        setOpenLeft(tag.getBoolean("OpenLeft"));
        setOpenRight(tag.getBoolean("OpenRight"));
        if (tag.hasUUID("TardisId")) {
            this.tardisId = tag.getUUID("TardisId");
        }
        // Set even when no id was saved, so the synced copy holds an empty value and matches the
        // field.
        this.entityData.set(DATA_TARDIS_ID, Optional.ofNullable(tardisId));
        this.fallTime = tag.getInt("FallTime");
        if (tag.contains("FallStartY")) {
            this.fallStartY = tag.getDouble("FallStartY");
        }
        entityData.set(DATA_PHASE, tag.getInt("Phase"));
        entityData.set(DATA_PHASE_ELAPSED, Math.max(0, tag.getInt("PhaseElapsed")));
        entityData.set(DATA_PHASE_DURATION, Math.max(1, tag.contains("PhaseDuration") ? tag.getInt("PhaseDuration") : 1));
        entityData.set(DATA_PHASE_END, tag.contains("PhaseEnd") ? tag.getLong("PhaseEnd") : 0L);
        entityData.set(DATA_PERP_HALF, tag.contains("PerpHalf") ? tag.getInt("PerpHalf") : 1);
        entityData.set(DATA_DEPTH_HALF, tag.contains("DepthHalf") ? tag.getInt("DepthHalf") : 1);
        if (tag.contains("FallPinned")) {
            entityData.set(DATA_FALL_PINNED, tag.getBoolean("FallPinned"));
            entityData.set(DATA_FALL_ANCHOR_X, tag.getInt("FallAnchorX"));
            entityData.set(DATA_FALL_ANCHOR_Z, tag.getInt("FallAnchorZ"));
            entityData.set(DATA_FALL_REST_LIFT, tag.getFloat("FallRestLift"));
            // Tags without FallAnchorY probe the terrain below the feet when a level exists;
            // otherwise they use the same floor(Y + lift + 0.0001) row that fallDoorPos uses.
            if (tag.contains("FallAnchorY")) {
                entityData.set(DATA_FALL_ANCHOR_Y, tag.getInt("FallAnchorY"));
            } else if (level() != null) {
                Direction facing = Direction.from2DDataValue(getFacing());
                TardisExteriorGridOffset.Offset grid = gridOffset();
                BlockPos probed = TardisExteriorShapes.landingAnchorFromFeet(
                        level(), shellCenterX(), getY(), shellCenterZ(),
                        facing, isDiagonal(), grid, exteriorTypeId());
                entityData.set(DATA_FALL_ANCHOR_Y, probed.getY());
            } else {
                entityData.set(DATA_FALL_ANCHOR_Y, Mth.floor(getY() + entityData.get(DATA_FALL_REST_LIFT) + 1.0e-4));
            }
        }
        if (tag.contains("Lamps")) {
            entityData.set(DATA_LAMPS, tag.getBoolean("Lamps"));
        }
        entityData.set(DATA_CLOAKED, tag.getBoolean("Cloaked"));
        if (tag.contains("CraterFall")) {
            entityData.set(DATA_CRATER_FALL, tag.getBoolean("CraterFall"));
        }
        // A saved lamp cell lets clearFlightLight remove a lamp placed before the reload.
        flightLightPos = tag.contains("FlightLamp") ? BlockPos.of(tag.getLong("FlightLamp")) : null;
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putString("ExteriorType", exteriorTypeId().toString());
        tag.putString("FlightSoundRoot", flightSoundRoot().toString());
        tag.putString("LandSoundRoot", landSoundRoot().toString());
        tag.putInt("Facing", getFacing());
        // Diagonal and Cloaked are written only when true; getBoolean reads a missing key as
        // false, so both round-trip.
        if (isDiagonal()) {
            tag.putBoolean("Diagonal", true);
        }
        tag.putBoolean("OpenLeft", isOpenLeft());
        tag.putBoolean("OpenRight", isOpenRight());
        if (tardisId != null) {
            tag.putUUID("TardisId", tardisId);
        }
        tag.putInt("FallTime", fallTime);
        if (!Double.isNaN(fallStartY)) {
            tag.putDouble("FallStartY", fallStartY);
        }
        tag.putInt("Phase", phase());
        // Folds this entity's tickCount into the stored elapsed value, because tickCount starts
        // again at 0 after loading.
        tag.putInt("PhaseElapsed", entityData.get(DATA_PHASE_ELAPSED) + tickCount);
        tag.putInt("PhaseDuration", phaseDuration());
        if (phaseEndGameTime() > 0L) {
            tag.putLong("PhaseEnd", phaseEndGameTime());
        }
        TardisExteriorGridOffset.Offset grid = gridOffset();
        // Grid steps are written only for a non-zero offset; a missing key reads back as steps of
        // 1.
        if (!grid.isZero()) {
            tag.putInt("PerpHalf", grid.perpStep());
            tag.putInt("DepthHalf", grid.depthStep());
        }
        if (hasPinnedFallPose()) {
            tag.putBoolean("FallPinned", true);
            tag.putInt("FallAnchorX", entityData.get(DATA_FALL_ANCHOR_X));
            tag.putInt("FallAnchorY", entityData.get(DATA_FALL_ANCHOR_Y));
            tag.putInt("FallAnchorZ", entityData.get(DATA_FALL_ANCHOR_Z));
            tag.putFloat("FallRestLift", entityData.get(DATA_FALL_REST_LIFT));
        }
        tag.putBoolean("Lamps", lampsLit());
        if (cloaked()) {
            tag.putBoolean("Cloaked", true);
        }
        if (isCraterFall()) {
            tag.putBoolean("CraterFall", true);
        }
        if (flightLightPos != null) {
            tag.putLong("FlightLamp", flightLightPos.asLong());
        }
    }

    public boolean lampsLit() {
        return entityData.get(DATA_LAMPS);
    }

    public boolean cloaked() {
        return entityData.get(DATA_CLOAKED);
    }

    public void setCloaked(boolean cloaked) {
        entityData.set(DATA_CLOAKED, cloaked);
    }

    public void setLampsLit(boolean lit) {
        entityData.set(DATA_LAMPS, lit);
    }

    /**
     * Moves the flight lamp block to the shell's (interpolated) door cell. Server side only.
     */
    public void followFlightLight(float partialTick) {
        if (!(level() instanceof ServerLevel server)) {
            return;
        }
        if (!holdsRoofLamp()) {
            clearFlightLight();
            return;
        }
        int light = exteriorFlightLight(partialTick);
        BlockPos desired = flightLightCell(partialTick);
        if (desired.equals(flightLightPos) && flightLightLevel == light) {
            return;
        }
        BlockPos placed = TardisFlightLamp.update(server, flightLightPos, desired, light);
        if (placed == null) {
            return;
        }
        flightLightPos = placed;
        flightLightLevel = light;
    }

    /**
     * Resets the level to -1 so the next followFlightLight call re-places the lamp.
     */
    public void clearFlightLight() {
        if (level() instanceof ServerLevel server) {
            TardisFlightLamp.clear(server, flightLightPos);
        }
        flightLightPos = null;
        flightLightLevel = -1;
    }

    /**
     * Requires lit lamps and no cloak, plus either piloted flight or a running carried phase; a
     * plain phase-0 fall holds no lamp.
     */
    private boolean holdsRoofLamp() {
        return lampsLit() && !cloaked() && (pilotedFlight() || phase() != 0);
    }

    /** Light level from {@link TardisShellLight#emission} for this shell's phase. */
    protected int exteriorFlightLight(float partialTick) {
        int phase = phase();
        ResourceLocation root = phase == 2 ? landSoundRoot() : flightSoundRoot();
        return TardisShellLight.emission(lampsLit(), phase, phaseProgress(partialTick),
                phaseElapsedTicks() + partialTick, root);
    }

    /** The door cell the shell is passing through right now, tracked sub-block. */
    private BlockPos flightLightCell(float partialTick) {
        double x = Mth.lerp(partialTick, xo, getX());
        double y = Mth.lerp(partialTick, yo, getY());
        double z = Mth.lerp(partialTick, zo, getZ());
        return TardisFlightLamp.doorCell(x, y, z, fallRestLift());
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        ResourceLocation type = exteriorTypeId();
        Direction facing = Direction.from2DDataValue(getFacing());
        return footprintDimensions(type, facing, isDiagonal(), gridOffset());
    }

    /**
     * Width is 2 × horizontal span + 1 - 0.1, at least 0.9, so a span of 1 gives 2.9. Height is
     * the highest footprint Y + 1, at least 1.
     */
    private static EntityDimensions footprintDimensions(
            ResourceLocation type, Direction facing, boolean diagonal, TardisExteriorGridOffset.Offset grid) {
        TardisExteriorShapes.RestingSpan span =
                TardisExteriorShapes.restingFootprintSpan(type, facing, diagonal, grid);
        int extent = span.horizontalSpan();
        float width = Math.max(0.9f, extent * 2 + 1 - 0.1f);
        float height = Math.max(1.0f, span.maxY() + 1);
        return EntityDimensions.fixed(width, height);
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        if (DATA_EXTERIOR_TYPE.equals(key)
                || DATA_FACING.equals(key)
                || DATA_DIAGONAL.equals(key)
                || DATA_PERP_HALF.equals(key)
                || DATA_DEPTH_HALF.equals(key)
                || DATA_OPEN_LEFT.equals(key)
                || DATA_OPEN_RIGHT.equals(key)
                || DATA_FALL_REST_LIFT.equals(key)
                || DATA_FALL_PINNED.equals(key)
                || DATA_CRATER_FALL.equals(key)
                || DATA_FALL_ANCHOR_X.equals(key)
                || DATA_FALL_ANCHOR_Y.equals(key)
                || DATA_FALL_ANCHOR_Z.equals(key)
                || DATA_PHASE.equals(key)) {
            invalidateShellCollisionCache();
            refreshDimensions();
            blocksBuilding = canBeCollidedWith();
        }
    }

    /** Solid only while no carried phase is running. */
    @Override
    public boolean canBeCollidedWith() {
        return !isRemoved() && phase() == 0;
    }

    /**
     * Ends the phase when the overworld game time reaches a non-zero deadline, or when elapsed
     * ticks reach the duration, whichever comes first.
     */
    private void advanceCarriedPhase() {
        if (phase() == 0) {
            return;
        }
        MinecraftServer srv = level().getServer();
        long phaseEnd = phaseEndGameTime();
        if (phaseEnd > 0L && srv != null && srv.overworld().getGameTime() >= phaseEnd) {
            clearCarriedPhase();
            return;
        }
        if (phaseElapsedTicks() >= phaseDuration()) {
            clearCarriedPhase();
        }
    }

    /**
     * Leaves elapsed and duration as they are, since phase 0 makes phaseProgress and
     * phaseElapsedTicks return 0; the caches are dropped because solidity and shape change.
     */
    private void clearCarriedPhase() {
        entityData.set(DATA_PHASE, 0);
        entityData.set(DATA_PHASE_END, 0L);
        blocksBuilding = true;
        invalidateGroundCaches();
        invalidateShellCollisionCache();
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    /** A pinned shell only takes the vertical part of a push. */
    @Override
    public void push(double xa, double ya, double za) {
        if (hasPinnedFallPose()) {
            super.push(0.0, ya, 0.0);
            return;
        }
        super.push(xa, ya, za);
    }

    @Override
    public void push(Entity entity) {
        if (hasPinnedFallPose()) {
            return;
        }
        super.push(entity);
    }

    @Override
    public AABB getBoundingBoxForCulling() {
        return getBoundingBox().inflate(1.0, 4.0, 1.0);
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean isAttackable() {
        return false;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>(this, "idle", 0, state -> {
            state.setAndContinue(IDLE);
            return PlayState.CONTINUE;
        }));
        controllers.add(new AnimationController<>(this, "door_left", 0, state -> doorBoneAnim(state, true)));
        controllers.add(new AnimationController<>(this, "door_right", 0, state -> doorBoneAnim(state, false)));
    }

    /**
     * Stops for a leaf the exterior type does not have. It takes time from the render tick on
     * clients and from game time otherwise. When the open state differs from last call, it opens a
     * 12-tick swing window, and it clears the pending flag once the window passes. The bone is
     * then held on its closed pose.
     */
    private PlayState doorBoneAnim(AnimationState<TardisFallingExteriorEntity> state, boolean leftBone) {
        TardisExteriorShapes.DoorLeafPresence leaves = TardisExteriorShapes.doorLeafPresence(exteriorTypeId());
        if (leftBone ? !leaves.left() : !leaves.right()) {
            return PlayState.STOP;
        }
        boolean open = leftBone ? isOpenLeft() : isOpenRight();
        long now = level() != null && level().isClientSide
                ? (long) RenderUtil.getCurrentTick()
                : (level() == null ? 0L : level().getGameTime());
        Boolean prev = leftBone ? prevRenderOpenLeft : prevRenderOpenRight;
        if (prev != null && prev != open) {
            long until = now + 12L;
            if (leftBone) {
                swingLeftUntil = until;
                leftSwingPending = true;
            } else {
                swingRightUntil = until;
                rightSwingPending = true;
            }
        } else if (leftBone ? (leftSwingPending && now >= swingLeftUntil) : (rightSwingPending && now >= swingRightUntil)) {
            if (leftBone) {
                leftSwingPending = false;
            } else {
                rightSwingPending = false;
            }
        }
        if (leftBone) {
            prevRenderOpenLeft = open;
        } else {
            prevRenderOpenRight = open;
        }
        RawAnimation held = leftBone ? LEFT_CLOSED : RIGHT_CLOSED;
        if (!state.isCurrentAnimation(held)) {
            return state.setAndContinue(held);
        }
        return PlayState.CONTINUE;
    }

    /**
     * Client only — whether the given door leaf is mid-swing.
     */
    public boolean isClientDoorPanelSwinging(boolean leftBone) {
        if (level() == null || !level().isClientSide) {
            return false;
        }
        long now = (long) RenderUtil.getCurrentTick();
        return leftBone ? (leftSwingPending && now < swingLeftUntil) : (rightSwingPending && now < swingRightUntil);
    }

    /** Client lerp open↔closed while {@link #isClientDoorPanelSwinging} (12-tick swing). */
    public float clientDoorSwingProgress(boolean leftBone, float partialTick) {
        if (!isClientDoorPanelSwinging(leftBone)) {
            return leftBone ? (isOpenLeft() ? 1f : 0f) : (isOpenRight() ? 1f : 0f);
        }
        long until = leftBone ? swingLeftUntil : swingRightUntil;
        long now = (long) RenderUtil.getCurrentTick();
        double t = now + partialTick;
        long start = until - 12L;
        return (float) Mth.clamp((t - start) / 12.0, 0.0, 1.0);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
