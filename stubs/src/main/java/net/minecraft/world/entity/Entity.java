// Stand-in for Minecraft's Entity: keeps its level, position, motion, rotation, UUID, id, name, synched data
// and attachments; move() stops at block collision boxes (axis by axis, setting the collision and ground flags); removal posts EntityLeaveLevelEvent.
package net.minecraft.world.entity;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SyncedDataHolder;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.attachment.AttachmentHolder;

public abstract class Entity extends AttachmentHolder implements SyncedDataHolder, qouteall.imm_ptl.core.ducks.IEEntity {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    protected final RandomSource random = RandomSource.create();
    protected final SynchedEntityData entityData;
    private Vec3 position = Vec3.ZERO;
    private BlockPos blockPosition = BlockPos.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private AABB bb = new AABB(0, 0, 0, 0, 0, 0);
    private float yRot, xRot;
    private EntityDimensions dimensions;
    private RemovalReason removalReason;
    private boolean onGround, noGravity, invulnerable;
    public double xo, yo, zo;
    public float yRotO, xRotO, fallDistance;
    public boolean horizontalCollision, verticalCollision, noPhysics, blocksBuilding, hasImpulse;
    public PortalProcessor portalProcess;
    private int portalCooldown;
    private Component customName;
    private boolean customNameVisible;
    public int tickCount;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.dimensions = type.getDimensions();
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        defineSynchedData(builder);
        this.entityData = builder.build();
        setPos(0, 0, 0);
    }

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);
    protected abstract void readAdditionalSaveData(CompoundTag tag);
    protected abstract void addAdditionalSaveData(CompoundTag tag);
    @Override public void onSyncedDataUpdated(EntityDataAccessor<?> key) {}

    public EntityType<?> getType() { return type; }
    public Level level() { return level; }
    public void setLevel(Level level) { this.level = level; }
    public MinecraftServer getServer() { return level == null ? null : level.getServer(); }
    public RandomSource getRandom() { return random; }
    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public UUID getUUID() { return uuid; }
    public void setUUID(UUID uuid) { this.uuid = uuid; }
    /**
     * This is always the type's name, where the game's getName gives the custom name when one is
     * set.
     */
    public Component getName() { return type.getDescription(); }
    public Component getDisplayName() { return customName != null ? customName : getName(); }
    public Component getCustomName() { return customName; }
    public void setCustomName(Component name) { customName = name; }
    public boolean isCustomNameVisible() { return customNameVisible; }
    public void setCustomNameVisible(boolean b) { customNameVisible = b; }
    public net.minecraft.world.damagesource.DamageSources damageSources() { return level.damageSources(); }
    public int getPortalCooldown() { return portalCooldown; }
    public boolean isOnPortalCooldown() { return portalCooldown > 0; }
    public void setPortalCooldown() { portalCooldown = 300; }
    /**
     * playSound, setSilent, setInvisible and the head and body rotation setters do nothing here,
     * where the game plays the sound or stores the flag or angle.
     */
    public void playSound(net.minecraft.sounds.SoundEvent sound, float volume, float pitch) {}
    /**
     * isSprinting and isShiftKeyDown are fixed false here, where the game reads them from shared
     * flags in synched data.
     */
    public boolean isSprinting() { return false; }
    public net.minecraft.world.phys.Vec2 getRotationVector() { return new net.minecraft.world.phys.Vec2(xRot, yRot); }

    // saving: position, motion, rotation, UUID and the subclass data
    public CompoundTag saveWithoutId(CompoundTag tag) {
        net.minecraft.nbt.ListTag pos = new net.minecraft.nbt.ListTag();
        pos.add(net.minecraft.nbt.DoubleTag.valueOf(getX())); pos.add(net.minecraft.nbt.DoubleTag.valueOf(getY())); pos.add(net.minecraft.nbt.DoubleTag.valueOf(getZ()));
        tag.put("Pos", pos);
        // Rotation goes under two float keys, where the game writes one two-float Rotation list
        // and also saves motion and fall distance, so these tags don't match the game's format.
        tag.putFloat("YRot", yRot); tag.putFloat("XRot", xRot);
        tag.putUUID("UUID", uuid);
        addAdditionalSaveData(tag);
        return tag;
    }
    public void load(CompoundTag tag) {
        net.minecraft.nbt.ListTag pos = tag.getList("Pos", net.minecraft.nbt.Tag.TAG_DOUBLE);
        if (pos.size() == 3) moveTo(pos.getDouble(0), pos.getDouble(1), pos.getDouble(2), tag.getFloat("YRot"), tag.getFloat("XRot"));
        if (tag.hasUUID("UUID")) uuid = tag.getUUID("UUID");
        readAdditionalSaveData(tag);
    }

    // position and motion
    public Vec3 position() { return position; }
    public double getX() { return position.x; }
    public double getY() { return position.y; }
    public double getZ() { return position.z; }
    public BlockPos blockPosition() { return blockPosition; }
    public int getBlockX() { return blockPosition.getX(); }
    public int getBlockY() { return blockPosition.getY(); }
    public int getBlockZ() { return blockPosition.getZ(); }
    public net.minecraft.world.level.ChunkPos chunkPosition() { return new net.minecraft.world.level.ChunkPos(blockPosition); }
    public void setPos(double x, double y, double z) { setPosRaw(x, y, z); setBoundingBox(makeBoundingBox()); }
    public final void setPosRaw(double x, double y, double z) {
        position = new Vec3(x, y, z);
        blockPosition = new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }
    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z); setYRot(yRot); setXRot(xRot);
        xo = x; yo = y; zo = z; yRotO = yRot; xRotO = xRot;
    }
    public void teleportTo(double x, double y, double z) { moveTo(x, y, z, yRot, xRot); }
    public void setOldPosAndRot() { xo = getX(); yo = getY(); zo = getZ(); yRotO = yRot; xRotO = xRot; }
    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 v) { deltaMovement = v; }
    public void setDeltaMovement(double x, double y, double z) { deltaMovement = new Vec3(x, y, z); }
    /**
     * Unlike the game, there is no step-up, no entity or world border collision and no fall
     * distance update, and any shortfall, however tiny, counts as a collision, where the game
     * allows a small tolerance.
     */
    public void move(MoverType type, Vec3 movement) {
        if (noPhysics || level == null) { setPos(getX() + movement.x, getY() + movement.y, getZ() + movement.z); return; }
        AABB box = getBoundingBox();
        double dy = collide(box, Direction.Axis.Y, movement.y); box = box.move(0, dy, 0);
        // X is always resolved before Z, where the game resolves the larger horizontal component
        // first.
        double dx = collide(box, Direction.Axis.X, movement.x); box = box.move(dx, 0, 0);
        double dz = collide(box, Direction.Axis.Z, movement.z);
        verticalCollision = dy != movement.y;
        horizontalCollision = dx != movement.x || dz != movement.z;
        onGround = verticalCollision && movement.y < 0;
        setPos(getX() + dx, getY() + dy, getZ() + dz);
    }
    private double collide(AABB box, Direction.Axis axis, double d) {
        if (d == 0) return 0;
        AABB swept = box.expandTowards(axis == Direction.Axis.X ? d : 0, axis == Direction.Axis.Y ? d : 0, axis == Direction.Axis.Z ? d : 0);
        for (BlockPos p : BlockPos.betweenClosed(BlockPos.containing(swept.minX, swept.minY, swept.minZ), BlockPos.containing(swept.maxX, swept.maxY, swept.maxZ))) {
            for (AABB b : level.getBlockState(p).getCollisionShape(level, p).move(p.getX(), p.getY(), p.getZ()).toAabbs()) {
                if (axis != Direction.Axis.X && (b.maxX <= box.minX || b.minX >= box.maxX)) continue;
                if (axis != Direction.Axis.Y && (b.maxY <= box.minY || b.minY >= box.maxY)) continue;
                if (axis != Direction.Axis.Z && (b.maxZ <= box.minZ || b.minZ >= box.maxZ)) continue;
                if (d > 0 && b.min(axis) >= box.max(axis)) d = Math.min(d, b.min(axis) - box.max(axis));
                else if (d < 0 && b.max(axis) <= box.min(axis)) d = Math.max(d, b.max(axis) - box.min(axis));
            }
        }
        return d;
    }
    public void push(double x, double y, double z) { deltaMovement = deltaMovement.add(x, y, z); }
    public void push(Entity other) {}
    public boolean onGround() { return onGround; }
    public boolean isNoGravity() { return noGravity; }
    public void setNoGravity(boolean b) { noGravity = b; }
    public void setSilent(boolean b) {}
    public void setInvisible(boolean b) {}
    public void setInvulnerable(boolean b) { invulnerable = b; }
    public boolean isInvulnerable() { return invulnerable; }
    public double distanceToSqr(double x, double y, double z) { return position.distanceToSqr(x, y, z); }
    public double distanceToSqr(Vec3 v) { return position.distanceToSqr(v); }
    public Direction getDirection() { return Direction.fromYRot(yRot); }

    // rotation
    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    public void setYRot(float v) { yRot = v; }
    public void setXRot(float v) { xRot = v; }
    public void setYHeadRot(float v) {}
    public void setYBodyRot(float v) {}
    /**
     * The partial tick is ignored, so the view vector and eye position are the current ones, where
     * the game interpolates from the previous tick.
     */
    public Vec3 getViewVector(float partialTick) { return Vec3.directionFromRotation(xRot, yRot); }
    /**
     * Eye height is 0.85 of the box height for every type and pose, where the game lets each type
     * set its own.
     */
    public float getEyeHeight() { return dimensions.height() * 0.85F; }
    public Vec3 getEyePosition() { return position.add(0, getEyeHeight(), 0); }
    public Vec3 getEyePosition(float partialTick) { return getEyePosition(); }
    public HitResult pick(double distance, float partialTick, boolean fluids) {
        Vec3 eye = getEyePosition(partialTick), end = eye.add(getViewVector(partialTick).scale(distance));
        return level.clip(new net.minecraft.world.level.ClipContext(eye, end, net.minecraft.world.level.ClipContext.Block.OUTLINE,
                fluids ? net.minecraft.world.level.ClipContext.Fluid.ANY : net.minecraft.world.level.ClipContext.Fluid.NONE, this));
    }

    // box and size
    public AABB getBoundingBox() { return bb; }
    public void setBoundingBox(AABB box) { bb = box; }
    protected AABB makeBoundingBox() { return dimensions.makeBoundingBox(position); }
    public AABB getBoundingBoxForCulling() { return getBoundingBox(); }
    /**
     * The pose is ignored and refreshDimensions always asks for STANDING, where the game sizes the
     * box per pose.
     */
    public EntityDimensions getDimensions(Pose pose) { return type.getDimensions(); }
    public void refreshDimensions() { dimensions = getDimensions(Pose.STANDING); setBoundingBox(makeBoundingBox()); }
    public float getBbHeight() { return dimensions.height(); }
    public boolean isPickable() { return false; }
    public boolean isPushable() { return false; }
    public boolean canBeCollidedWith() { return false; }
    public boolean isAttackable() { return true; }
    public float getPickRadius() { return 0.0F; }
    public boolean shouldBeSaved() { return removalReason == null || removalReason.shouldSave(); }

    // life cycle
    public void tick() { baseTick(); }
    /**
     * Fire, fluid state and portal travel are not processed here, unlike the game's base tick.
     */
    public void baseTick() { setOldPosAndRot(); tickCount++; if (portalCooldown > 0) portalCooldown--; }
    public boolean isAlive() { return !isRemoved(); }

    // Immersive Portals mixes these in: the portal last collided with and the game time of that collision.
    private qouteall.imm_ptl.core.portal.Portal ipCollidingPortal;
    private long ipCollidingTime;
    @Override public void ip_notifyCollidingWithPortal(Entity portal) { ipCollidingPortal = (qouteall.imm_ptl.core.portal.Portal) portal; ipCollidingTime = level.getGameTime(); }
    @Override public qouteall.imm_ptl.core.portal.Portal ip_getCollidingPortal() { return ip_isRecentlyCollidingWithPortal() ? ipCollidingPortal : null; }
    /** A collision counts as recent for the tick it was noted and the next one. */
    public boolean ip_isRecentlyCollidingWithPortal() { return ipCollidingPortal != null && level.getGameTime() - ipCollidingTime <= 1; }
    public boolean isRemoved() { return removalReason != null; }
    public RemovalReason getRemovalReason() { return removalReason; }
    public void remove(RemovalReason reason) { setRemoved(reason); }
    public void discard() { remove(RemovalReason.DISCARDED); }
    public void setRemoved(RemovalReason reason) {
        if (removalReason == null) {
            removalReason = reason; onRemovedFromLevel();
            if (level != null) net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent(this, level));
        }
    }
    public boolean hurt(DamageSource source, float amount) { return false; }
    public InteractionResult interact(Player player, InteractionHand hand) { return InteractionResult.PASS; }
    public boolean skipAttackInteraction(Entity attacker) { return false; }
    public boolean isPassenger() { return false; }
    public boolean isShiftKeyDown() { return false; }
    public boolean isCrouching() { return isShiftKeyDown(); }
    public boolean isSpectator() { return false; }
    /**
     * This checks the fluid at the block position on each call, where the game reads a flag
     * refreshed each tick.
     */
    public boolean isInWater() { return !level.getFluidState(blockPosition).isEmpty() && level.getFluidState(blockPosition).is(net.minecraft.world.level.material.Fluids.WATER); }
    public boolean isUnderWater() { BlockPos eye = BlockPos.containing(getEyePosition()); return level.getFluidState(eye).is(net.minecraft.world.level.material.Fluids.WATER); }
    public void sendSystemMessage(Component message) {}

    // NeoForge entity extension hooks.
    public void onAddedToLevel() {}
    public void unsetRemoved() { removalReason = null; }
    public void onRemovedFromLevel() {}

    @Override public String toString() { return getClass().getSimpleName() + "['" + getName().getString() + "'/" + id + ", " + level + ", x=" + getX() + ", y=" + getY() + ", z=" + getZ() + "]"; }

    public enum RemovalReason {
        KILLED(true, false), DISCARDED(true, false), UNLOADED_TO_CHUNK(false, true), UNLOADED_WITH_PLAYER(false, false), CHANGED_DIMENSION(false, false);
        private final boolean destroy, save;
        RemovalReason(boolean destroy, boolean save) { this.destroy = destroy; this.save = save; }
        public boolean shouldDestroy() { return destroy; }
        public boolean shouldSave() { return save; }
    }
}
