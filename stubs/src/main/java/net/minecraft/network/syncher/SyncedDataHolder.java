// Stand-in for Minecraft's SyncedDataHolder: owner of a SynchedEntityData, told when a value changes.
package net.minecraft.network.syncher;

import java.util.List;

public interface SyncedDataHolder {
    void onSyncedDataUpdated(EntityDataAccessor<?> key);
    void onSyncedDataUpdated(List<SynchedEntityData.DataValue<?>> values);
}
