// Stand-in for Minecraft's SynchedEntityData: an entity's synched values by accessor id (kept in memory; no network sync).
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class SynchedEntityData {
    private static final Map<Class<?>, Integer> ID_REGISTRY = new HashMap<>();
    private final SyncedDataHolder entity;
    private final DataItem<?>[] itemsById;

    private SynchedEntityData(SyncedDataHolder entity, DataItem<?>[] items) { this.entity = entity; this.itemsById = items; }

    /** The next free id for {@code clazz}, after the ids its superclasses defined. */
    public static synchronized <T> EntityDataAccessor<T> defineId(Class<? extends SyncedDataHolder> clazz, EntityDataSerializer<T> serializer) {
        int id;
        if (ID_REGISTRY.containsKey(clazz)) id = ID_REGISTRY.get(clazz) + 1;
        else {
            int parent = -1;
            for (Class<?> c = clazz.getSuperclass(); c != null; c = c.getSuperclass()) if (ID_REGISTRY.containsKey(c)) { parent = ID_REGISTRY.get(c); break; }
            id = parent + 1;
        }
        if (id > 254) throw new IllegalArgumentException("Data value id is too big with " + id + "! (Max is 254)");
        ID_REGISTRY.put(clazz, id);
        return serializer.createAccessor(id);
    }

    @SuppressWarnings("unchecked")
    private <T> DataItem<T> getItem(EntityDataAccessor<T> key) {
        DataItem<?> item = key.id() < itemsById.length ? itemsById[key.id()] : null;
        if (item == null) throw new IllegalArgumentException("Unknown data id " + key.id() + " for " + entity);
        return (DataItem<T>) item;
    }
    public <T> T get(EntityDataAccessor<T> key) { return getItem(key).value; }
    public <T> void set(EntityDataAccessor<T> key, T value) { set(key, value, false); }
    /**
     * Nothing is flagged dirty for sending: only the value and the holder's callback change,
     * whereas the game also marks the item and the data dirty.
     */
    public <T> void set(EntityDataAccessor<T> key, T value, boolean force) {
        DataItem<T> item = getItem(key);
        if (force || !Objects.equals(value, item.value)) {
            item.value = value;
            entity.onSyncedDataUpdated(key);
        }
    }

    public record DataValue<T>(int id, EntityDataSerializer<T> serializer, T value) {}

    private static final class DataItem<T> {
        final EntityDataAccessor<T> accessor;
        T value;
        DataItem(EntityDataAccessor<T> accessor, T value) { this.accessor = accessor; this.value = value; }
    }

    public static class Builder {
        private final SyncedDataHolder entity;
        private final Map<Integer, DataItem<?>> items = new HashMap<>();
        public Builder(SyncedDataHolder entity) { this.entity = entity; }
        public <T> Builder define(EntityDataAccessor<T> accessor, T value) {
            if (items.containsKey(accessor.id())) throw new IllegalArgumentException("Duplicate id value for " + accessor.id() + "!");
            items.put(accessor.id(), new DataItem<>(accessor, value));
            return this;
        }
        public SynchedEntityData build() {
            int max = items.keySet().stream().mapToInt(Integer::intValue).max().orElse(-1);
            DataItem<?>[] arr = new DataItem<?>[max + 1];
            // Ids skipped between 0 and the highest defined id stay null and fail only when read
            // or set, whereas the game's build throws at once for any gap.
            items.forEach((id, item) -> arr[id] = item);
            return new SynchedEntityData(entity, arr);
        }
    }
}
