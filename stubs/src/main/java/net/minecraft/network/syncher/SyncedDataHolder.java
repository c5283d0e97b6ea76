// Stand-in for Minecraft's SyncedDataHolder: owner of a SynchedEntityData, told when a value changes.
package net.minecraft.network.syncher;


public interface SyncedDataHolder {
    void onSyncedDataUpdated(EntityDataAccessor<?> key);
}
