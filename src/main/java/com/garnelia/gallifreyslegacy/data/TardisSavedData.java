/*
 * Keeps the world's registry of TARDIS records by UUID in the overworld's saved data, along with
 * an index from interior dimension key to TARDIS id. getOrCreate builds and indexes a new record
 * on first use, and remove drops both the record and its index entry. Only the records are saved,
 * so load rebuilds the index from them. Every change goes through setDirty so the storage writes
 * it back.
 */
package com.garnelia.gallifreyslegacy.data;

import com.garnelia.gallifreyslegacy.TardisMod;
import com.garnelia.gallifreyslegacy.config.TardisConfig;
import com.garnelia.gallifreyslegacy.dimension.TardisDimensionHelper;
import com.garnelia.gallifreyslegacy.registry.ModDimensions;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

public class TardisSavedData extends SavedData {
    private static final String NAME = "gallifreys_legacy_registry";

    private final Map<UUID, TardisData> tardises = new HashMap<>();
    private final Map<ResourceKey<Level>, UUID> byInteriorDimension = new HashMap<>();

    /**
     * Because this is stored on the overworld, all callers share one instance, saved under NAME.
     * The factory's constructor serves a new world, and load reads an existing file.
     */
    public static TardisSavedData get(ServerLevel overworld) {
        return overworld.getDataStorage().computeIfAbsent(
            new SavedData.Factory<>(TardisSavedData::new, TardisSavedData::load),
            NAME
        );
    }

    /**
     * An existing record is returned unchanged. Only the first call for an id chooses the
     * dimension and door, so later config changes don't move existing TARDISes.
     */
    public TardisData getOrCreate(UUID id, UUID owner, String ownerName) {
        return tardises.computeIfAbsent(id, k -> {
            ResourceKey<Level> dim;
            // With per-player dimensions enabled, the path is "tardis_" followed by the UUID with
            // its dashes removed. Otherwise every TARDIS shares the fallback level, and the index
            // then maps that one key to whichever was indexed last.
            if (TardisConfig.UNIQUE_DIMENSION_PER_PLAYER.get()) {
                ResourceLocation dimId = ResourceLocation.fromNamespaceAndPath(
                    "gallifreys_legacy", "tardis_" + id.toString().replace("-", "")
                );
                dim = ResourceKey.create(Registries.DIMENSION, dimId);
            } else {
                dim = ModDimensions.TARDIS_FALLBACK_LEVEL;
            }

            // The door is placed r blocks toward lower z from the configured spawn point; for
            // example, spawn z 0 with radius 8 gives door z -8.
            int r = TardisConfig.INTERIOR_RADIUS.get();
            BlockPos doorPos = new BlockPos(
                TardisConfig.INTERIOR_SPAWN_X.get(),
                TardisConfig.INTERIOR_SPAWN_Y.get(),
                TardisConfig.INTERIOR_SPAWN_Z.get() - r
            );

            TardisData data = TardisData.createDefault(id, owner, ownerName, dim, doorPos);
            index(data);
            setDirty();
            return data;
        });
    }

    public Optional<TardisData> get(UUID id) {
        return Optional.ofNullable(tardises.get(id));
    }

    public Optional<TardisData> byInteriorDimension(ResourceKey<Level> dimension) {
        UUID id = byInteriorDimension.get(dimension);
        return id == null ? Optional.empty() : get(id);
    }

    /**
     * Finds a TARDIS owned by {@code owner} other than the one with id {@code exclude}.
     */
    public Optional<TardisData> latestOwnedBy(UUID owner, UUID exclude) {
        // This returns whichever match the HashMap iteration reaches first, since the map keeps no
        // insertion order.
        return tardises.values().stream()
            .filter(data -> data.owner().equals(owner))
            .filter(data -> !data.id().equals(exclude))
            .findFirst();
    }

    public void remove(UUID id) {
        TardisData removed = tardises.remove(id);
        if (removed != null) {
            // The two-argument remove drops the index entry only if it still points at this id, so
            // in a shared dimension another TARDIS's mapping stays.
            byInteriorDimension.remove(removed.interiorDimension(), id);
            setDirty();
        }
    }

    /**
     * This exposes the backing map itself, not a copy.
     */
    public Map<UUID, TardisData> all() {
        return tardises;
    }

    private void index(TardisData data) {
        byInteriorDimension.put(data.interiorDimension(), data.id());
    }

    private void rebuildIndex() {
        byInteriorDimension.clear();
        for (TardisData data : tardises.values()) {
            index(data);
        }
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        // The dimension index is not written because load derives it again from these records.
        ListTag list = new ListTag();
        for (TardisData data : tardises.values()) {
            list.add(data.save());
        }
        tag.put("tardises", list);
        return tag;
    }

    public static TardisSavedData load(CompoundTag tag, HolderLookup.Provider registries) {
        TardisSavedData data = new TardisSavedData();
        ListTag list = tag.getList("tardises", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            // A bad entry is logged by its list position and skipped, so the other records still
            // load.
            try {
                TardisData td = TardisData.load(list.getCompound(i));
                data.tardises.put(td.id(), td);
            } catch (Exception e) {
                TardisMod.LOGGER.warn("Failed to load TARDIS entry {}: {}", i, e.getMessage());
            }
        }
        data.rebuildIndex();
        return data;
    }

    public ServerLevel ensureInterior(ServerLevel anyLevel, TardisData data) {
        // This is checked before getOrCreate because afterwards the level exists; setDirty runs
        // only when this call caused the level to load or be created.
        boolean alreadyLoaded = anyLevel.getServer().getLevel(data.interiorDimension()) != null;
        ServerLevel level = TardisDimensionHelper.getOrCreate(anyLevel.getServer(), data);
        if (!alreadyLoaded && level != null) {
            setDirty();
        }
        return level;
    }
}
