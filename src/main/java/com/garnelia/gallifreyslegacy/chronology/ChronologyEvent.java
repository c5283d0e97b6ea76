/*
 * Holds one recorded change at a chronology tick in one dimension, with a free-form data tag.
 * toNbt and fromNbt round-trip it under the keys tick, type, dim and data.
 */
package com.garnelia.gallifreyslegacy.chronology;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

public record ChronologyEvent(
        long tick,
        ChronologyEventType type,
        ResourceKey<Level> dimension,
        CompoundTag data
) {
    public CompoundTag toNbt() {
        CompoundTag tag = new CompoundTag();
        tag.putLong("tick", tick);
        // The type is stored by constant name, so valueOf in fromNbt throws for a name that
        // matches no constant.
        tag.putString("type", type.name());
        tag.putString("dim", dimension.location().toString());
        // The tag is copied so that later edits to this record's tag do not change the saved tag.
        tag.put("data", data.copy());
        return tag;
    }

    public static ChronologyEvent fromNbt(CompoundTag tag) {
        long tick = tag.getLong("tick");
        ChronologyEventType type = ChronologyEventType.valueOf(tag.getString("type"));
        ResourceLocation dimId =
                ResourceLocation.parse(tag.getString("dim"));
        ResourceKey<Level> dim = ResourceKey.create(Registries.DIMENSION, dimId);
        CompoundTag data = tag.getCompound("data");
        return new ChronologyEvent(tick, type, dim, data);
    }
}
