package com.garnelia.gallifreyslegacy.chronology;

import com.garnelia.gallifreyslegacy.block.TardisConsoleBlock;
import com.garnelia.gallifreyslegacy.block.TardisDoorInserterBlock;
import com.garnelia.gallifreyslegacy.block.TardisDoorProxyBlock;
import com.garnelia.gallifreyslegacy.block.TardisExteriorBlock;
import com.garnelia.gallifreyslegacy.block.TardisInteriorDoorBlock;
import com.garnelia.gallifreyslegacy.data.TardisData;
import com.garnelia.gallifreyslegacy.dimension.TardisDimensionHelper;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Guards the Chronology Engine applies at its recording and restoration points:
 * Tardis interior dimensions and Tardis blocks are protected, and events are
 * filtered to a session's field (its bubble, or the whole dimension).
 */
public final class ChronologyGuard {

    private ChronologyGuard() {}

    /** True for Tardis interior dimensions, which chronology must not record or restore. */
    public static boolean isProtectedDimension(ResourceKey<Level> dimension) {
        return TardisDimensionHelper.isInteriorDimension(dimension);
    }

    /** True for any Tardis block (exterior, interior door, door proxy, console, door inserter). */
    public static boolean isTardisBlock(BlockState state) {
        return state.getBlock() instanceof TardisExteriorBlock
                || state.getBlock() instanceof TardisInteriorDoorBlock
                || state.getBlock() instanceof TardisDoorProxyBlock
                || state.getBlock() instanceof TardisConsoleBlock
                || state.getBlock() instanceof TardisDoorInserterBlock;
    }

    /**
     * True for positions in the given Tardis's interior dimension, near its exterior,
     * or holding a Tardis block.
     */
    public static boolean isProtectedPosition(ServerLevel level, BlockPos pos,
                                              @Nullable TardisData tardis) {
        if (tardis == null) {
            // Without a Tardis, only the Tardis blocks themselves are protected.
            return isTardisBlock(level.getBlockState(pos));
        }
        // The Tardis's whole interior dimension is off limits.
        if (tardis.interiorDimension().equals(level.dimension())) {
            return true;
        }
        if (tardis.exteriorDimension() != null
                && tardis.exteriorDimension().equals(level.dimension())
                && tardis.exteriorPos() != null
                && tardis.exteriorPos().distSqr(pos) <= 12.0) {
            return true;
        }
        // Tardis blocks stay protected even outside the exterior's neighbourhood.
        return isTardisBlock(level.getBlockState(pos));
    }

    /** True when recording is allowed in this level (any non-protected dimension). */
    public static boolean shouldRecordIn(ServerLevel level) {
        return !isProtectedDimension(level.dimension());
    }

    /** True when restoration may touch this dimension: non-protected and the session's center dimension. */
    public static boolean shouldRestoreIn(ResourceKey<Level> dimension,
                                          ResourceKey<Level> centerDimension) {
        if (isProtectedDimension(dimension)) {
            return false;
        }
        // Restoration never reaches beyond the session's center dimension.
        return dimension.equals(centerDimension);
    }

    // --- Event filtering ---

    /**
     * Whether a captured {@code event} bears on the session's field: in the center
     * dimension, and either within the bubble or, in whole-dimension mode, anything
     * except a player teleport.
     */
    public static boolean affectsEvent(ChronologyEvent event, ChronologySession session) {
        if (!event.dimension().equals(session.centerDimension())) {
            return false;
        }
        if (session.fullDimension()) {
            // Whole-dimension mode: everything except player teleports.
            return event.type() != ChronologyEventType.PLAYER_TELEPORT;
        }
        return isInBubble(event, session);
    }

    /**
     * Whether a captured {@code event}'s location falls within the session's bubble.
     * Level time/weather events pass; block/entity events are tested against the
     * bubble radius; player teleports never pass.
     */
    public static boolean isInBubble(ChronologyEvent event, ChronologySession session) {
        // This repeats the dimension test because isInBubble can be called without affectsEvent.
        if (!event.dimension().equals(session.centerDimension())) {
            return false;
        }
        return switch (event.type()) {
            case LEVEL_TIME, LEVEL_WEATHER -> true; // per-dimension, not per-position
            case PLAYER_TELEPORT -> false;
            case BLOCK_CHANGE -> {
                // The position is stored as a single packed long.
                BlockPos pos = BlockPos.of(event.data().getLong("pos"));
                // closerThan is a strict comparison, so +0.5 admits blocks at exactly the radius.
                // With radius 4, a block 4 away counts (4 < 4.5) and one 5 away does not.
                yield pos.closerThan(session.center(), session.bubbleRadius() + 0.5);
            }
            case ENTITY_SPAWN, ENTITY_DISCARD -> {
                CompoundTag entity = event.data().getCompound("entity");
                if (!entity.contains("Pos", Tag.TAG_LIST)) {
                    yield true; // no position stored — treat as inside
                }
                // If Pos holds elements that are not doubles, the list comes back empty and each
                // coordinate reads as 0.
                ListTag list = entity.getList("Pos", Tag.TAG_DOUBLE);
                double x = list.getDouble(0);
                double y = list.getDouble(1);
                double z = list.getDouble(2);
                // The coordinates are floored to the block that contains the entity's position.
                yield BlockPos.containing(x, y, z)
                        .closerThan(session.center(), session.bubbleRadius() + 0.5);
            }
        };
    }
}
