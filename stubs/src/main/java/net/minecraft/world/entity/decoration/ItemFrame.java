// Stand-in for Minecraft's ItemFrame: only what this mod tests or reads.
package net.minecraft.world.entity.decoration;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class ItemFrame extends Entity {
    protected ItemFrame(EntityType<? extends ItemFrame> type, Level level) { super(type, level); }
    /**
     * The framed item stays EMPTY, with no setter, while Minecraft keeps it in synched data that
     * can be changed.
     */
    private net.minecraft.world.item.ItemStack item = net.minecraft.world.item.ItemStack.EMPTY;
    public net.minecraft.world.item.ItemStack getItem() { return item; }
    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {}
    @Override protected void readAdditionalSaveData(CompoundTag tag) {}
    @Override protected void addAdditionalSaveData(CompoundTag tag) {}
}
