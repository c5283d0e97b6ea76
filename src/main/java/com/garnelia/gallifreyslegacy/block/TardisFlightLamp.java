/*
 * Moves one light-emitting lamp block so it follows a desired position, tracking ownership only
 * through the position the caller passes back in. update clamps the light level, chooses a cell
 * through cellFor and canOccupy, clears the previously owned cell if the lamp moved, and writes
 * the lamp state. Callers must keep the returned position and hand it back as current on the next
 * update or clear; a lamp whose position is lost is never removed by this code.
 */
package com.garnelia.gallifreyslegacy.block;

import com.garnelia.gallifreyslegacy.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/** Server-side placement/cleanup for a single TARDIS_FLIGHT_LAMP block. */
public final class TardisFlightLamp {
    /**
     * Neighbour search order: the cell above is tried first, then below, then the four horizontal
     * sides.
     */
    private static final Direction[] NEAR = {
            Direction.UP, Direction.DOWN, Direction.NORTH, Direction.SOUTH,
            Direction.EAST, Direction.WEST
    };
    /**
     * No UPDATE_NEIGHBORS flag is set, so moving the lamp sends the change to clients without
     * triggering neighbour block updates.
     */
    private static final int LIGHT_FLAGS = Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE;

    private TardisFlightLamp() {}

    /**
     * Example: feetY 63.99999 with doorLift 1.0 gives floor(65.00009) = 65, where without the
     * epsilon it would round down to 64.
     */
    public static BlockPos doorCell(double centerX, double feetY, double centerZ, double doorLift) {
        int x = Mth.floor(centerX);
        int z = Mth.floor(centerZ);
        // Lifted foot height; the small epsilon keeps exact block heights from rounding down.
        int y = Mth.floor(feetY + doorLift + 0.0001);
        return new BlockPos(x, y, z);
    }

    /** Places or refreshes the lamp near {@code desired}. Returns the owned cell, or {@code current} if no cell is free. */
    @Nullable
    public static BlockPos update(ServerLevel level, @Nullable BlockPos current, BlockPos desired, int rawLevel) {
        // The level is clamped to the lamp property's range, so 20 becomes 15 and -2 becomes 0.
        int lightLevel = Mth.clamp(rawLevel, 0, 15);
        BlockPos target = cellFor(level, current, desired);
        // When no cell is usable, nothing is placed or cleared, and the old position is returned
        // unchanged.
        if (target == null) return current;

        // The old lamp is removed before the new one is placed, so only one lamp is owned after
        // the move.
        if (current != null && !current.equals(target)) clear(level, current);

        BlockState lamp = ModBlocks.TARDIS_FLIGHT_LAMP.get()
                .defaultBlockState()
                .setValue(TardisFlightLampBlock.LEVEL, lightLevel);
        BlockState existing = level.getBlockState(target);
        // The block is written only when its state differs, so repeated calls at the same spot and
        // level cause no block updates.
        if (!existing.equals(lamp)) level.setBlock(target, lamp, LIGHT_FLAGS);
        return target;
    }

    public static void clear(ServerLevel level, @Nullable BlockPos current) {
        // Unloaded positions are skipped rather than loaded; the caller may then drop the
        // position, leaving that lamp in place.
        if (current == null || !level.isLoaded(current)) return;
        if (level.getBlockState(current).getBlock() instanceof TardisFlightLampBlock) {
            level.setBlock(current, Blocks.AIR.defaultBlockState(), LIGHT_FLAGS);
        }
    }

    @Nullable
    private static BlockPos cellFor(ServerLevel level, @Nullable BlockPos current, BlockPos desired) {
        if (canOccupy(level, desired, current)) return desired;
        // Desired cell is taken: try its six neighbours, then fall back to the current cell.
        for (Direction direction : NEAR) {
            BlockPos candidate = desired.relative(direction);
            if (canOccupy(level, candidate, current)) return candidate;
        }
        // The current cell is reused only if it is still occupiable, that is, still this lamp or
        // empty air.
        return current != null && canOccupy(level, current, current) ? current : null;
    }

    private static boolean canOccupy(ServerLevel level, BlockPos pos, @Nullable BlockPos owned) {
        if (!level.isLoaded(pos) || level.isOutsideBuildHeight(pos)) return false;
        BlockState state = level.getBlockState(pos);
        // Another lamp counts as occupied; the only lamp that may be reused is the one at the
        // owned position.
        if (state.getBlock() instanceof TardisFlightLampBlock) {
            return owned != null && owned.equals(pos);
        }
        // Only empty air with no fluid can take a lamp, so the lamp never replaces real blocks.
        return state.isAir() && state.getFluidState().isEmpty();
    }
}
