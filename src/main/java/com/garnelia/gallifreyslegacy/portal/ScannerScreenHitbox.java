/*
 * Provides an invisible, unsaved, immovable entity whose bounding box serves as a click target for
 * the scanner screen. The box is centred on the entity position, with half-extents held in synced
 * entity data. The server sets both position and half-extents through fit, and each client
 * rebuilds the box when the synced values change. setPos, tick and data updates all recompute the
 * box from those halves, so it stays aligned after any move. A main-hand shift-use on the server
 * calls ScannerViews.toggleFromPortal, while attacks and damage are refused.
 */
package com.garnelia.gallifreyslegacy.portal;

import com.garnelia.gallifreyslegacy.registry.ModEntities;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Invisible pick surface for the scanner screen; shift-using it with the main hand toggles the scanner
 * view.
 */
public class ScannerScreenHitbox extends Entity {

    /**
     * Half-extents along each world axis, synced so the client's pick box matches the server's.
     */
    private static final EntityDataAccessor<Float> HALF_X = SynchedEntityData.defineId(ScannerScreenHitbox.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> HALF_Y = SynchedEntityData.defineId(ScannerScreenHitbox.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> HALF_Z = SynchedEntityData.defineId(ScannerScreenHitbox.class, EntityDataSerializers.FLOAT);

    public ScannerScreenHitbox(EntityType<? extends ScannerScreenHitbox> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
        this.setInvulnerable(true);
        this.setSilent(true);
        this.setInvisible(true);
    }

    public static ScannerScreenHitbox create(Level level) {
        return ModEntities.SCANNER_SCREEN_HITBOX.get().create(level);
    }

    /**
     * Centres the entity on box and stores half its size per axis, floored at 0.05 so a flat box
     * still gives a 0.1-thick target; for example, a 2 by 1 by 0 box gives halves 1, 0.5 and 0.05.
     */
    public void fit(AABB box) {
        Vec3 center = box.getCenter();
        this.setPos(center.x, center.y, center.z);
        this.entityData.set(HALF_X, (float) Math.max(0.05, box.getXsize() * 0.5));
        this.entityData.set(HALF_Y, (float) Math.max(0.05, box.getYsize() * 0.5));
        this.entityData.set(HALF_Z, (float) Math.max(0.05, box.getZsize() * 0.5));
        this.applyBox();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // Until fit runs, the box is 1 wide, 1 tall and 0.1 deep.
        builder.define(HALF_X, 0.5F);
        builder.define(HALF_Y, 0.5F);
        builder.define(HALF_Z, 0.05F);
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // The server already applied the box in fit; clients rebuild it here once the new halves
        // arrive.
        if (this.level().isClientSide) {
            this.applyBox();
        }
    }

    @Override
    public void setPos(double x, double y, double z) {
        super.setPos(x, y, z);
        this.applyBox();
    }

    @Override
    protected AABB makeBoundingBox() {
        // While entityData is still null no halves can be read, so the default box is used.
        if (this.entityData == null) {
            return super.makeBoundingBox();
        }
        float hx = this.entityData.get(HALF_X);
        float hy = this.entityData.get(HALF_Y);
        float hz = this.entityData.get(HALF_Z);
        return new AABB(getX() - hx, getY() - hy, getZ() - hz, getX() + hx, getY() + hy, getZ() + hz);
    }

    private void applyBox() {
        this.setBoundingBox(this.makeBoundingBox());
    }

    @Override
    public boolean isPickable() {
        return true;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean canBeCollidedWith() {
        return false;
    }

    /**
     * Never written to disk, so the halves are not persisted either; the save methods below are
     * empty.
     */
    @Override
    public boolean shouldBeSaved() {
        return false;
    }

    @Override
    public boolean isAttackable() {
        return false;
    }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        if (hand == InteractionHand.MAIN_HAND && player.isShiftKeyDown()) {
            // The client reports success without toggling; only the server side calls
            // ScannerViews.
            if (this.level().isClientSide) {
                return InteractionResult.SUCCESS;
            }
            if (player instanceof ServerPlayer sp) {
                ScannerViews.toggleFromPortal(sp);
            }
            return InteractionResult.CONSUME;
        }
        return InteractionResult.PASS;
    }

    @Override
    public boolean skipAttackInteraction(Entity attacker) {
        return true;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        return false;
    }

    @Override
    public void tick() {
        super.tick();
        // Re-apply the box every tick.
        this.applyBox();
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }
}
