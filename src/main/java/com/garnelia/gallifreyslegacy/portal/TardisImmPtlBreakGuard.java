/*
 * Decides whether a block break is refused because the block is part of a TARDIS doorway: the
 * interior door's indestructible parts, any exterior shell block, and door proxy blocks still tied
 * to a door. shouldBlockCrossPortalBreak is the entry point and defers to
 * isProtectedTardisDoorwayBlock.
 */
package com.garnelia.gallifreyslegacy.portal;

import com.garnelia.gallifreyslegacy.block.TardisDoorProxyBlock;
import com.garnelia.gallifreyslegacy.block.TardisExteriorBlock;
import com.garnelia.gallifreyslegacy.block.TardisInteriorDoorBlock;
import com.garnelia.gallifreyslegacy.blockentity.TardisExteriorBlockEntity;
import com.garnelia.gallifreyslegacy.blockentity.TardisInteriorDoorBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Block-break protection for TARDIS doorway blocks.
 * ImmPtl cross-portal interaction decisions are handled by {@link TardisImmPtlCrossPortalEvents}.
 */
public final class TardisImmPtlBreakGuard {

    private TardisImmPtlBreakGuard() {
    }

    public static boolean isProtectedTardisDoorwayBlock(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // Checked first so the interior door's own rule decides which of its parts count, before
        // the block-type tests below.
        if (TardisInteriorDoorBlock.isIndestructibleDoorwayPart(level, pos, state)) {
            return true;
        }
        if (state.getBlock() instanceof TardisExteriorBlock) {
            return true;
        }
        if (state.getBlock() instanceof TardisDoorProxyBlock) {
            // A proxy is protected only while the position it points back to still holds an
            // exterior or interior door block entity; a proxy whose owner is gone can be broken.
            BlockPos owner = TardisDoorProxyBlock.ownerDoorPos(pos, state);
            if (level.getBlockEntity(owner) instanceof TardisExteriorBlockEntity) {
                return true;
            }
            if (level.getBlockEntity(owner) instanceof TardisInteriorDoorBlockEntity) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return {@code true} if breaking {@code pos} in {@code breakLevel} should be blocked
     *         because it is a protected TARDIS doorway block.
     */
    public static boolean shouldBlockCrossPortalBreak(
            ServerLevel breakLevel,
            ServerPlayer player,
            BlockPos pos) {
        // The result is exactly the protection check; true means the break is blocked.
        if (!isProtectedTardisDoorwayBlock(breakLevel, pos)) {
            return false;
        }
        return true;
    }
}
