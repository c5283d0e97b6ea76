// Stand-in for Minecraft's Projectile: only what this mod tests or reads.
package net.minecraft.world.entity.projectile;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class Projectile extends Entity {
    protected Projectile(EntityType<? extends Projectile> type, Level level) { super(type, level); }
    private Entity owner;
    public Entity getOwner() { return owner; }
    public void setOwner(Entity owner) { this.owner = owner; }
    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {}
    /**
     * The owner is neither saved nor loaded here, while Minecraft writes its UUID to the tag.
     */
    @Override protected void readAdditionalSaveData(CompoundTag tag) {}
    @Override protected void addAdditionalSaveData(CompoundTag tag) {}
}
