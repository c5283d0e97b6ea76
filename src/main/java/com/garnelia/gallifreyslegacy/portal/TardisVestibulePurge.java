/*
 * Tears down vestibule porches in a TARDIS interior. It removes the porch block, its door proxies
 * and the barrier blocks under its ground-level footprint, and returns the interior door to its
 * untucked form. removePorch, purgeTardis and purgeShellIfVestibule all reach removeVestibuleAt,
 * which acts only when the block entity at the position is flagged vestibule. The latter two also
 * clear legacy tucked hop portals, restore the interior door and mark the saved data dirty.
 * purgeTardis skips all of this while the TARDIS is tucked and ensures the doorway instead.
 */
package com.garnelia.gallifreyslegacy.portal;

import com.garnelia.gallifreyslegacy.TardisMod;
import com.garnelia.gallifreyslegacy.block.TardisDoorProxyBlock;
import com.garnelia.gallifreyslegacy.block.TardisExteriorBlock;
import com.garnelia.gallifreyslegacy.block.TardisInteriorDoorBlock;
import com.garnelia.gallifreyslegacy.blockentity.TardisExteriorBlockEntity;
import com.garnelia.gallifreyslegacy.blockentity.TardisInteriorDoorBlockEntity;
import com.garnelia.gallifreyslegacy.data.TardisData;
import com.garnelia.gallifreyslegacy.data.TardisSavedData;
import com.garnelia.gallifreyslegacy.dimension.TardisDimensionHelper;
import com.garnelia.gallifreyslegacy.model.TardisExteriorShapes;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/** Removes vestibule porches and their platform barriers. */
public final class TardisVestibulePurge {

    private TardisVestibulePurge() {
    }

    /** Removes the vestibule porch at the given position. */
    public static void removePorch(ServerLevel interior, BlockPos pos) {
        // Does nothing unless a vestibule block entity sits at pos.
        removeVestibuleAt(interior, pos);
    }

    /** Ensures the doorway when tucked; otherwise removes the pending porch and restores the interior door. */
    public static void purgeTardis(MinecraftServer server, TardisData data) {
        if (server == null || data == null) {
            return;
        }
        // A tucked TARDIS keeps its doorway, so it is ensured rather than purged.
        if (data.tuckedDoorway()) {
            TardisVestibuleDoorway.ensure(server, data, null);
            return;
        }
        ServerLevel interior = server.getLevel(data.interiorDimension());
        if (interior == null) {
            return;
        }
        // A null result means no porch removal is recorded, but portal cleanup and door
        // restoration still run.
        BlockPos vestPos = data.takePendingVestibuleRemoval();
        if (vestPos != null) {
            removeVestibuleAt(interior, vestPos);
        }
        TardisPortalManager.removeLegacyTuckedHopPortals(server, data);
        restoreInteriorDoor(interior, data);
        // The data changes are marked dirty on the overworld saved data so they are persisted.
        TardisSavedData.get(server.overworld()).setDirty();
    }

    /** Removes the shell only when its BE is a vestibule, then cleans up its TARDIS's portals and door. */
    public static void purgeShellIfVestibule(ServerLevel interior, BlockPos pos, TardisExteriorBlockEntity be) {
        // The check runs before removal because removing the block drops the block entity. The id
        // used below is read from the be reference passed in.
        if (interior == null || pos == null || be == null || !be.isVestibule()) {
            return;
        }
        removeVestibuleAt(interior, pos);
        if (be.tardisId() != null) {
            // When the id has no saved TARDIS, only the shell is removed and the portals and door
            // are left alone.
            TardisSavedData.get(interior.getServer().overworld()).get(be.tardisId()).ifPresent(data -> {
                TardisPortalManager.removeLegacyTuckedHopPortals(interior.getServer(), data);
                restoreInteriorDoor(interior, data);
                TardisSavedData.get(interior.getServer().overworld()).setDirty();
            });
        }
        TardisMod.LOGGER.info("Removed leftover TARDIS vestibule shell at {}", pos);
    }

    public static void restoreInteriorDoor(ServerLevel interior, TardisData data) {
        BlockPos doorPos = data.interiorDoorPos();
        if (doorPos == null) {
            return;
        }
        // The door is put back first if it is missing, so the block entity check below can then
        // find it.
        TardisDimensionHelper.restoreInteriorDoorIfAbsent(interior, data);
        if (interior.getBlockEntity(doorPos) instanceof TardisInteriorDoorBlockEntity be) {
            BlockState state = interior.getBlockState(doorPos);
            // A state without FACING gives no direction for the proxies, so they are skipped.
            if (!state.hasProperty(TardisInteriorDoorBlock.FACING)) {
                return;
            }
            be.ensureUntuckedProxies(interior, state.getValue(TardisInteriorDoorBlock.FACING));
        }
    }

    private static void removeVestibuleAt(ServerLevel interior, BlockPos pos) {
        if (!(interior.getBlockEntity(pos) instanceof TardisExteriorBlockEntity be)
                || !be.isVestibule()) {
            return;
        }
        BlockState state = interior.getBlockState(pos);
        ResourceLocation type = be.exteriorType();
        // Without FACING only the porch block itself is removed.
        if (state.hasProperty(TardisExteriorBlock.FACING)) {
            Direction facing = state.getValue(TardisExteriorBlock.FACING);
            boolean wasDiagonal = state.getValue(TardisExteriorBlock.DIAGONAL);
            TardisDoorProxyBlock.clearAllProxies(interior, pos, facing, wasDiagonal);
            // A diagonal porch is also cleared with the straight layout, which covers proxies
            // placed in either orientation.
            if (wasDiagonal) {
                TardisDoorProxyBlock.clearAllProxies(interior, pos, facing, false);
            }
            clearVestibulePlatform(interior, pos, facing, type);
        }
        interior.removeBlock(pos, false);
    }

    private static void clearVestibulePlatform(ServerLevel interior, BlockPos doorPos, Direction facing,
                                               @Nullable ResourceLocation type) {
        // Without an exterior type there are no slots to read, and even the barrier under the door
        // is left.
        if (type == null) {
            return;
        }
        Direction side = facing.getClockWise();
        clearBarrier(interior, doorPos.below());
        for (TardisExteriorShapes.SlotKey slot : TardisExteriorShapes.requiredSlots(type)) {
            // Only ground-row slots (yOffset 0) have a barrier beneath them.
            if (slot.yOffset() != 0) {
                continue;
            }
            // For example, facing north gives side east, so perp 1 and depth 2 mean one block east
            // and two north, and the cell below that one is cleared.
            BlockPos cell = doorPos.relative(side, slot.perpOffset()).relative(facing, slot.depthOffset());
            clearBarrier(interior, cell.below());
        }
    }

    private static void clearBarrier(ServerLevel level, BlockPos pos) {
        // Only barriers are removed, so any other block under the footprint stays.
        if (level.getBlockState(pos).is(Blocks.BARRIER)) {
            level.removeBlock(pos, false);
        }
    }
}
