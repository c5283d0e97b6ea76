/*
 * Holds a named destination with a dimension, block position, optional exterior facing, diagonal
 * flag and two grid step sizes, and converts it to and from NBT. save leaves out fields at their
 * defaults (facing below 0, diagonal false, steps of 1), and load restores those same defaults
 * when the keys are absent, so the short tags round-trip.
 */
package com.garnelia.gallifreyslegacy.data;

import com.garnelia.gallifreyslegacy.model.TardisExteriorGridOffset;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

/**
 * Named position with optional exterior facing.
 *
 * @param facing {@code -1} when unset.
 */
public record TardisWaypoint(
    String name,
    ResourceKey<Level> dimension,
    BlockPos pos,
    int facing,
    boolean diagonal,
    int perpStep,
    int depthStep
) {
    /**
     * Both steps default to 1, which matches what load assumes for missing keys.
     */
    public TardisWaypoint(String name, ResourceKey<Level> dimension, BlockPos pos, int facing, boolean diagonal) {
        this(name, dimension, pos, facing, diagonal, 1, 1);
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putString("name", name);
        tag.putString("dimension", dimension.location().toString());
        // The position is packed into one long by asLong, and load unpacks it with BlockPos.of.
        tag.putLong("pos", pos.asLong());
        if (facing >= 0) {
            tag.putInt("facing", facing);
        }
        if (diagonal) {
            tag.putBoolean("diagonal", true);
        }
        if (perpStep != 1) {
            tag.putInt("perpStep", perpStep);
        }
        if (depthStep != 1) {
            tag.putInt("depthStep", depthStep);
        }
        return tag;
    }

    public static TardisWaypoint load(CompoundTag tag) {
        String name = tag.getString("name");
        // If the stored dimension text doesn't parse, the waypoint falls back to the overworld
        // rather than failing.
        ResourceLocation dimId = ResourceLocation.tryParse(tag.getString("dimension"));
        if (dimId == null) {
            dimId = Level.OVERWORLD.location();
        }
        ResourceKey<Level> dim = ResourceKey.create(Registries.DIMENSION, dimId);
        BlockPos pos = BlockPos.of(tag.getLong("pos"));
        // A missing facing becomes -1, the unset marker that save skips.
        int facing = tag.contains("facing") ? tag.getInt("facing") : -1;
        boolean diagonal = tag.getBoolean("diagonal");
        // Stored steps go through clampStep, while the default of 1 is used as is.
        int perpStep = tag.contains("perpStep")
            ? TardisExteriorGridOffset.clampStep(tag.getInt("perpStep"))
            : 1;
        int depthStep = tag.contains("depthStep")
            ? TardisExteriorGridOffset.clampStep(tag.getInt("depthStep"))
            : 1;
        return new TardisWaypoint(name, dim, pos, facing, diagonal, perpStep, depthStep);
    }
}
