package com.garnelia.gallifreyslegacy.entity;

import com.garnelia.gallifreyslegacy.blockentity.TardisExteriorBlockEntity;
import com.garnelia.gallifreyslegacy.data.TardisData;
import com.garnelia.gallifreyslegacy.data.TardisSavedData;
import com.garnelia.gallifreyslegacy.flight.RealWorldFlight;
import com.garnelia.gallifreyslegacy.flight.TardisFlightManager;
import com.garnelia.gallifreyslegacy.model.TardisExteriorGridOffset;
import com.garnelia.gallifreyslegacy.model.TardisExteriorShapes;
import com.garnelia.gallifreyslegacy.portal.ScannerViews;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * A TARDIS exterior flown as a piloted craft. The travel stick steers it while a scanner is
 * aimed at the TARDIS; open doors carry their portals along with the shell.
 */
public class TardisPilotedExteriorEntity extends TardisFallingExteriorEntity {

    /**
     * At this ceiling and with no input, drag alone leaves 0.612 the next tick (0.85 × 0.72).
     */
    private static final double MAX_SPEED = 0.85;   // normal speed ceiling, blocks per tick
    private static final double THRUST = 0.06;      // horizontal acceleration per tick
    private static final double LIFT = 0.04;        // vertical acceleration per tick
    private static final double BOOST = 3.0;        // thrust/lift multiplier while boosting
    private static final double OPEN_DOOR_BOOST = 2.0; // boost multiplier with a door open
    private static final double BOOST_CAP = 0.95;   // speed ceiling while boosting
    // Spin latch value for anticlockwise turning; +1 is clockwise, 0 holds still.
    private static final int SPIN_ANTICLOCKWISE = -1;

    /**
     * Defaults to anticlockwise; see defineSynchedData.
     */
    private static final net.minecraft.network.syncher.EntityDataAccessor<Integer> DATA_SPIN_DIR =
            SynchedEntityData.defineId(TardisPilotedExteriorEntity.class, net.minecraft.network.syncher.EntityDataSerializers.INT);

    /** Held-button bits last remembered for this shell. Transient. */
    private int lastStick;

    public void rememberStick(int stick) { lastStick = stick; }
    public int lastStick() { return lastStick; }

    /** Held-button bits from the travel stick. */
    private int stick;
    /** Server tick the bits were last set at; they only count while fresh. */
    private long stickTick = Long.MIN_VALUE;
    private boolean handingOff;
    /** The chunk this shell currently keeps ticking. */
    @Nullable private ChunkPos forcedChunk;
    /** Tick before which door clicks are ignored. */
    private int doorLockTick;
    // Y rotation in degrees; spinO is the previous tick's value for render interpolation.
    private float spin;
    private float spinO;
    private float spinRate;  // current turn rate factor, eased toward spinMode
    /**
     * Packed positions of the blocks the shell touched last tick. {@code Long.MIN_VALUE} marks
     * a hit with no block contact. Only newly touched blocks count as a crash.
     */
    private final Set<Long> crashContacts = new HashSet<>();
    /** Last game tick this client advanced the spin at. */
    private long spinGameTime = Long.MIN_VALUE;

    /** Which way the spin latch sits: +1 clockwise, -1 anticlockwise, 0 held still. */
    public int spinMode() { return entityData.get(DATA_SPIN_DIR); }

    /**
     * Steps the spin latch through a three-state cycle: from anticlockwise the next press is
     * clockwise, from clockwise it is rest, and from rest it is anticlockwise.
     */
    public int cycleSpin() {
        int mode = spinMode();
        // The cycle runs -1 → +1 → 0 → -1, so three presses return to the start.
        int next = mode == SPIN_ANTICLOCKWISE ? 1 : mode == 1 ? 0 : SPIN_ANTICLOCKWISE;
        setSpinMode(next);
        return next;
    }
    public void setSpinMode(int mode) {
        // Any value is folded to -1, 0 or +1; for example 5 becomes +1 and -7 becomes -1.
        entityData.set(DATA_SPIN_DIR, mode == 0 ? 0 : (mode > 0 ? 1 : SPIN_ANTICLOCKWISE));
    }

    /** Releases the chunk ticket this shell forced for flight. */
    public void releaseParkedChunk() {
        if (!(level() instanceof ServerLevel sl)) return;
        releaseOwnChunk(sl);
    }

    public TardisPilotedExteriorEntity(EntityType<? extends TardisPilotedExteriorEntity> type, Level level) {
        super(type, level);
        this.setNoGravity(true); // hovering: it holds its altitude, the pilot picks the altitude
    }

    @Override protected boolean pilotedFlight() { return true; }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // A fresh shell starts with its latch anticlockwise.
        builder.define(DATA_SPIN_DIR, SPIN_ANTICLOCKWISE);
        builder.define(DATA_FORCE_SPIN, false);
        builder.define(DATA_FORCED_SPIN, 0.0F);
    }

    @Override
    protected void addAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("SpinDir", spinMode());
    }

    @Override
    protected void readAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Without a saved SpinDir the latch keeps its synched default.
        if (tag.contains("SpinDir")) entityData.set(DATA_SPIN_DIR, tag.getInt("SpinDir"));
    }

    /** Whether the spin angle is held at a forced value instead of its own physics. */
    private static final net.minecraft.network.syncher.EntityDataAccessor<Boolean> DATA_FORCE_SPIN =
            SynchedEntityData.defineId(TardisPilotedExteriorEntity.class, net.minecraft.network.syncher.EntityDataSerializers.BOOLEAN);
    /** The forced spin angle in degrees. */
    private static final net.minecraft.network.syncher.EntityDataAccessor<Float> DATA_FORCED_SPIN =
            SynchedEntityData.defineId(TardisPilotedExteriorEntity.class, net.minecraft.network.syncher.EntityDataSerializers.FLOAT);

    /** Force the spin to a fixed angle until released. */
    public void forceSpin(float angleDeg) {
        this.spin = angleDeg;
        entityData.set(DATA_FORCED_SPIN, angleDeg);
        entityData.set(DATA_FORCE_SPIN, true);
    }

    /** Give the spin back to its own physics. */
    public void releaseForcedSpin() {
        // Does nothing unless a forced angle is in effect.
        if (!entityData.get(DATA_FORCE_SPIN)) return;
        entityData.set(DATA_FORCE_SPIN, false);
    }

    /** The current spin angle in degrees. */
    public float flightSpin() { return spin; }

    /** Spin angle interpolated between the last two ticks, for rendering. */
    public float renderSpin(float partialTicks) { return Mth.rotLerp(partialTicks, spinO, spin); }

    /** Client side: advances the spin once per elapsed game tick, at most three steps at a time. */
    public void clientAdvanceSpin(long now) {
        if (!level().isClientSide || now == spinGameTime) return;
        // The first call advances one step. Later calls catch up on at most three missed ticks, so
        // a ten-tick stall advances three steps. A clock that went backwards advances nothing but
        // still moves the mark.
        long elapsed = spinGameTime < 0 ? 1 : Math.min(3, now - spinGameTime);
        spinGameTime = now;
        for (long keyframe = 0; keyframe < elapsed; keyframe++) advanceSpin();
    }

    private void advanceSpin() {
        spinO = spin;
        if (entityData.get(DATA_FORCE_SPIN)) {
            spin = entityData.get(DATA_FORCED_SPIN);
            return;
        }
        // On the ground the target rate is zero; the rate eases toward its target either way.
        float target = restingOnGround() ? 0f : spinMode();
        // The rate closes 6% of the gap per step; from rest toward +1 the first step reaches 0.06.
        spinRate += (target - spinRate) * 0.06f;
        float rate = spinRate;
        // Snaps to exactly zero once nearly stopped with a zero target, so the rate does not decay
        // forever. The angle is left unchanged this step.
        if (Math.abs(rate) < 0.015f && Math.abs(target) < 0.01f) { spinRate = 0f; return; }
        // Faster flight turns the shell faster.
        double speed = Math.min(getDeltaMovement().length(), MAX_SPEED);
        // The step is 6 degrees per unit rate at rest and 14 at MAX_SPEED. At a quarter of
        // MAX_SPEED, sqrt(0.25) = 0.5 gives 10.
        float envelope = 6f + (float) (Math.sqrt(speed / MAX_SPEED) * 8f);
        spin = Mth.wrapDegrees(spin + envelope * rate);
    }

    /** Whether any block with a collision shape lies just below the first two blocks of the
     *  shell's footprint on each axis. */
    private boolean restingOnGround() {
        AABB box = getBoundingBox();
        // Samples the block layer 0.05 below the bottom of the box.
        int y = Mth.floor(box.minY - 0.05);
        int minX = Mth.floor(box.minX);
        // Checks at most three columns per axis; minX 10.3 checks x = 10 to 12 when the box is
        // wide enough.
        int maxX = Mth.floor(Math.min(box.maxX, box.minX + 2.0));
        int minZ = Mth.floor(box.minZ);
        int maxZ = Mth.floor(Math.min(box.maxZ, box.minZ + 2.0));
        BlockPos.MutableBlockPos sample = new BlockPos.MutableBlockPos();
        for (int x = minX; x <= maxX; x++) for (int z = minZ; z <= maxZ; z++) {
            sample.set(x, y, z);
            if (!level().getBlockState(sample).getCollisionShape(level(), sample).isEmpty()) return true;
        }
        return false;
    }

    /** A handoff keeps the chunk tickets; only a plain removal releases them. */
    @Override
    protected boolean releaseChunkOnRemove() {
        // While handingOff is set, the chunk tickets stay with the TARDIS for the shell that takes
        // over.
        return !handingOff;
    }

    public static TardisPilotedExteriorEntity create(ServerLevel level, BlockPos parked, Direction facing,
                                                     boolean diagonal, boolean openLeft, boolean openRight,
                                                     ResourceLocation exteriorType,
                                                     java.util.UUID tardisId, double restLift,
                                                     int perpHalf, int depthHalf) {
        TardisPilotedExteriorEntity e = new TardisPilotedExteriorEntity(
                com.garnelia.gallifreyslegacy.registry.ModEntities.PILOTED_EXTERIOR.get(), level);
        TardisExteriorGridOffset.Offset grid = TardisExteriorGridOffset.fromSteps(perpHalf, depthHalf);
        double safeLift = TardisExteriorShapes.shellRestLift(level, parked, facing, diagonal, exteriorType, grid);
        // Uses the larger of the requested lift and the lift computed for this spot.
        float actuation = (float)Math.max(restLift, safeLift);
        Vec3 spawn = TardisExteriorGridOffset.entityPosition(parked, facing, diagonal, grid, actuation);
        e.setPos(spawn.x, spawn.y, spawn.z);
        // Seed the previous position so the first frame does not interpolate from elsewhere.
        e.xo = e.getX(); e.yo = e.getY(); e.zo = e.getZ();
        e.setDeltaMovement(Vec3.ZERO);
        e.pinFallPose(parked, actuation);
        e.setExteriorTypeId(exteriorType);
        e.setFacing(facing.get2DDataValue());
        e.setDiagonal(diagonal);
        e.setOpenLeft(openLeft);
        e.setOpenRight(openRight);
        e.assignTardisId(tardisId);
        if (tardisId != null) {
            com.garnelia.gallifreyslegacy.data.TardisData td = com.garnelia.gallifreyslegacy.data.TardisSavedData
                    .get(level.getServer().overworld()).get(tardisId).orElse(null);
            if (td != null) e.setCloaked(td.consoleCloak());
        }
        e.setGridOffset(grid);
        // Rebuilt last: makeBoundingBox depends on the position and the pinned fall pose set
        // above.
        e.setBoundingBox(e.makeBoundingBox());
        return e;
    }

    /** Latch the pilot's held-button bits and the tick they arrived at. */
    public void setStick(int bits, long tick) {
        this.stick = bits;
        this.stickTick = tick;
    }

    /** Zero the held input. */
    public void clearStick() {
        this.stick = 0;
        this.stickTick = Long.MIN_VALUE;
    }

    /** How hard the craft is currently flying, 0-1 of MAX_SPEED. */
    public double flightEffort() {
        return Math.min(1.0, getDeltaMovement().length() / MAX_SPEED);
    }

    /** Debounced door click: allows one click per ten ticks. */
    public boolean tryDoorClick() {
        if (this.tickCount < this.doorLockTick) return false;
        // One click per ten ticks of this entity's age; a click at tick 100 blocks further clicks
        // until tick 110.
        this.doorLockTick = this.tickCount + 10;
        return true;
    }

    /** The shell as an exterior block state. */
    public net.minecraft.world.level.block.state.BlockState virtualState() {
        TardisExteriorGridOffset.Offset grid = gridOffset();
        return com.garnelia.gallifreyslegacy.registry.ModBlocks.TARDIS_EXTERIOR.get().defaultBlockState()
                .setValue(com.garnelia.gallifreyslegacy.block.TardisExteriorBlock.FACING,
                        Direction.from2DDataValue(getFacing()))
                .setValue(com.garnelia.gallifreyslegacy.block.TardisExteriorBlock.DIAGONAL, isDiagonal())
                .setValue(com.garnelia.gallifreyslegacy.block.TardisExteriorBlock.OPEN_LEFT, isOpenLeft())
                .setValue(com.garnelia.gallifreyslegacy.block.TardisExteriorBlock.OPEN_RIGHT, isOpenRight())
                .setValue(com.garnelia.gallifreyslegacy.block.TardisExteriorBlock.PERP_HALF,
                        grid.perpStep())
                .setValue(com.garnelia.gallifreyslegacy.block.TardisExteriorBlock.DEPTH_HALF,
                        grid.depthStep());
    }

    /** Ends piloted flight: the TARDIS leaves the real world, the shell drops to gravity and
     *  this entity is discarded. */
    public void disengage() {
        // handingOff is set before discard(), so remove() neither repeats the handover nor
        // releases the chunk tickets. A second call returns here.
        if (handingOff || !(level() instanceof ServerLevel sl)) return;
        handingOff = true;
        net.minecraft.server.MinecraftServer server = sl.getServer();
        if (server != null && tardisId() != null)
            com.garnelia.gallifreyslegacy.data.TardisSavedData.get(server.overworld())
                    .get(tardisId()).ifPresent(d ->
                            com.garnelia.gallifreyslegacy.hull.TardisHull.leaveRealWorld(
                                    server, d, this));
        com.garnelia.gallifreyslegacy.flight.RealWorldFlight.dropToGravity(sl, this);
        discard();
    }

    @Override
    public void remove(net.minecraft.world.entity.Entity.RemovalReason reason) {
        // A destroyed shell hands over to a falling one first.
        if (!handingOff && !level().isClientSide && reason.shouldDestroy()
                && level() instanceof ServerLevel sl) {
            handingOff = true;
            MinecraftServer server = sl.getServer();
            if (server != null && tardisId() != null) {
                TardisSavedData.get(server.overworld()).get(tardisId())
                        .ifPresent(data -> com.garnelia.gallifreyslegacy.hull.TardisHull
                                .leaveRealWorld(server, data, this));
            }
            RealWorldFlight.dropToGravity(sl, this);
        }
        // Reached only when no handover happened, so a handover keeps its tickets for the
        // successor.
        if (!handingOff && !level().isClientSide && level() instanceof ServerLevel sl) {
            releaseOwnChunk(sl);
            if (tardisId() != null)
                com.garnelia.gallifreyslegacy.portal.TardisPortalManager
                        .releaseFlightChunks(sl.getServer(), tardisId());
        }
        // Runs on both sides and after either branch, so the flight registry never keeps a removed
        // shell.
        RealWorldFlight.forgetIf(this);
        super.remove(reason);
    }

    @Override
    protected void tickPiloted() {
        if (!(level() instanceof ServerLevel sl)) return;
        RealWorldFlight.remember(this);
        // Twins are only cleared during the first eight ticks after spawn.
        if (tickCount < 8) discardTwinShells(sl);
        keepChunk(sl);
        keepFlightView(sl);
        // The anchor is retargeted before the move and again after it (see below).
        retargetHorizontalAnchor(Mth.floor(getX()), Mth.floor(getZ()));
        advanceSpin();

        MinecraftServer server = sl.getServer();
        long now = server == null ? 0 : server.getTickCount();
        // Input counts only if it arrived this tick or the one before.
        int s = stickTick >= 0 && (now - stickTick) <= 1 ? stick : 0;
        TardisData data = null;
        if (server != null && tardisId() != null) {
            data = TardisSavedData.get(server.overworld()).get(tardisId()).orElse(null);
            if (data != null) {
                boolean lit = TardisExteriorBlockEntity.lampsShouldLight(data);
                if (lit != lampsLit()) setLampsLit(lit);
                if (data.consoleCloak() != cloaked()) setCloaked(data.consoleCloak());
            }
        }
        // Steering requires a scanner aimed at this TARDIS.
        if (data != null && !isAiming(server, data)) s = 0;
        // Input is zeroed above when stale or unaimed, so steer then only applies the speed cap.
        Vec3 v = steer(s, data);
        if (data != null && server != null) {
            long gt = server.overworld().getGameTime();
            v = com.garnelia.gallifreyslegacy.hull.TardisHull.disturbRealWorld(
                            server, data, this, v, s, gt);
        }
        setDeltaMovement(v);

        // Position before the move, so noteCrash can compare intended against actual travel.
        Vec3 even = position();
        move(MoverType.SELF, v);
        noteCrash(sl, server, data, v, position().subtract(even));

        retargetHorizontalAnchor(Mth.floor(getX()), Mth.floor(getZ()));
        // Drag: stronger when no input is held.
        setDeltaMovement(getDeltaMovement().scale(s == 0 ? 0.72 : 0.9));
        // Runs after drag, so the portals follow the velocity the shell will actually use next
        // tick.
        weldPortals(data);
        followFlightLight(1.0f);
        if (server != null && data != null) {
            ScannerViews.refresh(server, data);
        }
    }

    /** Detects crashes from the motion lost this tick; a crash fires only for newly touched
     *  blocks, with shake, sound per new contact, and hull damage. */
    private void noteCrash(ServerLevel sl, @Nullable MinecraftServer server, @Nullable TardisData data,
                           Vec3 intended, Vec3 travelled) {
        double lost = intended.subtract(travelled).length();
        boolean wall = horizontalCollision || verticalCollision;
        float speed = (float) Mth.clamp(intended.length() / MAX_SPEED, 0, 1);
        // A bump needs a collision flag, more than 0.08 blocks of motion lost, and at least 16% of
        // MAX_SPEED (about 0.136 blocks per tick).
        boolean bump = wall && lost > 0.08 && data != null && server != null
                && speed >= 0.16f && tardisId() != null;
        Set<Long> contacts = solidContacts();
        int fresh = 0;
        if (contacts.isEmpty()) {
            // The Long.MIN_VALUE entry stands for a contactless bump, so the next contactless bump
            // does not fire again.
            boolean wasAir = crashContacts.contains(Long.MIN_VALUE);
            crashContacts.clear();
            if (bump && !wasAir) { crashContacts.add(Long.MIN_VALUE); fresh = 1; }
        } else if (!bump) {
            // Without a bump, blocks merely rested against are recorded, so a later bump into them
            // does not count as new.
            crashContacts.clear();
            crashContacts.addAll(contacts);
        } else {
            // Each block not touched last tick adds one crash sound. retainAll then forgets
            // released blocks, so touching one again counts anew.
            for (long c : contacts) if (crashContacts.add(c)) fresh++;
            crashContacts.retainAll(contacts);
        }
        if (fresh == 0) return;
        // Shake grows from 0.22 at rest to 1.0 at full speed; at half speed it is 0.61.
        float mag = Math.min(1f, 0.22f + speed * 0.78f);
        com.garnelia.gallifreyslegacy.impulse.TardisImpactShakeEffects.onFlightCrash(
                server, tardisId(), position(), sl.dimension(), mag);
        Vec3 where = position();
        for (int i = 0; i < fresh; i++)
            com.garnelia.gallifreyslegacy.content.FlightAudio
                    .playCrash(sl, data, where);
        com.garnelia.gallifreyslegacy.hull.TardisHull.collision(server, data, intended.length(),
                verticalCollision && !horizontalCollision);
    }

    /** Packed positions of the block collision shapes the shell overlaps this instant,
     *  skipping degenerate shapes. */
    private Set<Long> solidContacts() {
        Set<Long> out = new HashSet<>();
        // Inflated slightly so faces that touch without overlapping still count as contact.
        AABB box = getBoundingBox().inflate(0.001);
        for (net.minecraft.world.phys.shapes.VoxelShape shape : level().getBlockCollisions(this, box)) {
            AABB b = shape.bounds();
            // Skips shapes that are empty in all three axes.
            if (b.getXsize() < 1e-4 && b.getYsize() < 1e-4 && b.getZsize() < 1e-4) continue;
            // Each contact is keyed by the block containing its shape's centre.
            out.add(net.minecraft.core.BlockPos.containing(b.getCenter()).asLong());
        }
        return out;
    }

    /** True while any scanner is aimed at this TARDIS. */
    private static boolean isAiming(@Nullable MinecraftServer server, TardisData data) {
        if (server == null) return false;
        java.util.UUID aimer = com.garnelia.gallifreyslegacy.portal.ScannerViews.aimer(data.id());
        return aimer != null;
    }

    /** Adds this tick's thrust from the held buttons to the velocity: forward follows the
     *  scanner's direction (shell rotation plus boom yaw), strafing goes sideways, up/down
     *  lift. The result is capped in speed. */
    private Vec3 steer(int s, @Nullable TardisData data) {
        Vec3 v = getDeltaMovement();
        if (s == 0 || data == null) return clamp(v, MAX_SPEED);
        // The scanner yaw is added to the shell's facing, so steering follows the boom, not the
        // shell.
        float rotY = Direction.from2DDataValue(getFacing()).toYRot() + data.scannerYaw();
        Vec3 boom = Vec3.directionFromRotation(-data.scannerPitch(), rotY);
        // Falls back to +Z if the boom direction has no length.
        Vec3 fwd = boom.lengthSqr() < 1.0E-8 ? new Vec3(0, 0, 1) : boom.normalize();
        // Forward points opposite the scanner boom.
        fwd = fwd.scale(-1);
        // With fwd = +Z, fwd × up = -X. When fwd is straight up or down the product is zero and
        // the fallback +X is used.
        Vec3 right = fwd.cross(new Vec3(0, 1, 0));
        right = right.lengthSqr() < 1.0E-8 ? new Vec3(1, 0, 0) : right.normalize();
        // Boosting is weaker while a door is open.
        boolean boosting = (s & RealWorldFlight.BOOST) != 0;
        double thrust = THRUST, lift = LIFT, cap = MAX_SPEED;
        // With a door open, boosted thrust is 0.12 instead of 0.18. The cap is 0.95 either way.
        if (boosting) { double b = (isOpenLeft() || isOpenRight()) ? OPEN_DOOR_BOOST : BOOST; thrust *= b; lift *= b; cap = BOOST_CAP; }
        Vec3 wish = Vec3.ZERO;
        if ((s & RealWorldFlight.FORWARD) != 0) wish = wish.add(fwd.scale(thrust));
        if ((s & RealWorldFlight.BACK) != 0) wish = wish.add(fwd.scale(-thrust));
        if ((s & RealWorldFlight.RIGHT) != 0) wish = wish.add(right.scale(thrust));
        if ((s & RealWorldFlight.LEFT) != 0) wish = wish.add(right.scale(-thrust));
        if ((s & RealWorldFlight.UP) != 0) wish = wish.add(0, lift, 0);
        if ((s & RealWorldFlight.DOWN) != 0) wish = wish.add(0, -lift, 0);
        // The cap applies to the summed vector, so diagonal input does not exceed it.
        return clamp(v.add(wish), cap);
    }

    /** Scales the vector down to the cap if it is longer. */
    private static Vec3 clamp(Vec3 v, double cap) {
        double len = v.length();
        return (len <= cap || len < 1.0E-8) ? v : v.scale(cap / len);
    }

    /**
     * While a door is open, moves the shell's portals to where the shell will be next tick
     * (see TardisPortalManager.followFallingExterior).
     */
    public void weldPortals(@Nullable TardisData data) {
        if (data == null || tardisId() == null) return;
        if (!isOpenLeft() && !isOpenRight()) return;
        if (!(level() instanceof ServerLevel sl)) return;
        MinecraftServer srv = sl.getServer();
        if (srv == null) return;
        ServerLevel interior = srv.getLevel(data.interiorDimension());
        Vec3 v = getDeltaMovement();
        // Position plus velocity is where the shell will be after next tick's move.
        com.garnelia.gallifreyslegacy.portal.TardisPortalManager.followFallingExterior(sl,
                interior, data, shellCenterX() + v.x, getY() + v.y, shellCenterZ() + v.z,
                Direction.from2DDataValue(getFacing()), isDiagonal(), spin, true);
    }

    /** Removes other shells of the same TARDIS near this one. */
    private void discardTwinShells(ServerLevel sl) {
        java.util.UUID id = tardisId();
        if (id == null) return;
        // Searches eight blocks around the box.
        net.minecraft.world.phys.AABB near = getBoundingBox().inflate(8.0);
        java.util.List<TardisFallingExteriorEntity> shells = sl.getEntitiesOfClass(
                TardisFallingExteriorEntity.class, near,
                candidate -> candidate != this && id.equals(candidate.tardisId()));
        for (TardisFallingExteriorEntity shell : shells) {
            // Piloted twins are abandoned so their removal skips the handover and keeps the chunk
            // tickets.
            if (shell instanceof TardisPilotedExteriorEntity piloted)
                piloted.abandon();
            else
                shell.discard();
        }
    }

    /** Discards this shell as a handoff, so removal keeps its chunk tickets. */
    public void abandon() {
        handingOff = true;
        discard();
    }

    /** Keeps the aiming pilot's flight chunks loaded around the point the shell will reach
     *  in about twelve ticks at its current velocity. */
    private void keepFlightView(ServerLevel sl) {
        java.util.UUID id = tardisId();
        MinecraftServer server = sl.getServer();
        if (id == null || server == null) return;
        java.util.UUID aimer = com.garnelia.gallifreyslegacy.portal.ScannerViews.aimer(id);
        if (aimer == null) return;
        net.minecraft.server.level.ServerPlayer pilot = server.getPlayerList().getPlayer(aimer);
        if (pilot == null) return;
        Vec3 motion = getDeltaMovement();
        // Looks twelve ticks ahead; at 0.85 blocks per tick that is about ten blocks.
        int cycleX = Mth.floor(getX() + motion.x * 12.0);
        int cycleZ = Mth.floor(getZ() + motion.z * 12.0);
        com.garnelia.gallifreyslegacy.portal.TardisPortalManager.followFlightChunks(sl,
                pilot, id, new BlockPos(cycleX, Mth.floor(getY()), cycleZ));
    }

    /** Keeps the shell's current chunk ticking, moving the ticket when it crosses into
     *  another chunk. */
    private void keepChunk(ServerLevel sl) {
        ChunkPos current = chunkPosition();
        // Tickets move only when the shell enters a new chunk. The old one is released before the
        // new one is taken.
        if (forcedChunk != null && forcedChunk.equals(current)) return;
        if (forcedChunk != null) TardisFlightManager.releaseLandingChunk(sl, forcedChunk);
        TardisFlightManager.keepChunkTicking(sl, blockPosition());
        forcedChunk = current;
    }

    /** Releases the chunk ticket held by this shell, if any. */
    private void releaseOwnChunk(ServerLevel sl) {
        if (forcedChunk == null) return;
        TardisFlightManager.releaseLandingChunk(sl, forcedChunk);
        forcedChunk = null;
    }

    /** The inherited box, shifted horizontally by the offset between the entity position and
     *  the centre of the fall door block. */
    @Override
    protected net.minecraft.world.phys.AABB makeBoundingBox() {
        net.minecraft.world.phys.AABB b = super.makeBoundingBox();
        net.minecraft.core.BlockPos door = fallDoorPos();
        // Only the horizontal offset is applied.
        double dx = getX() - (door.getX() + 0.5);
        double dz = getZ() - (door.getZ() + 0.5);
        // Shifts under 1e-6 are skipped.
        if (Math.abs(dx) > 1.0E-6 || Math.abs(dz) > 1.0E-6) b = b.move(dx, 0, dz);
        return b;
    }
}
