/*
 * Carries the open state of the two interior door leaves out to the exterior shell.
 * readInteriorDoorFlags finds the interior door through the TARDIS record and packs its OPEN_LEFT
 * and OPEN_RIGHT values into DoorFlags, and applyDoorFlags writes those values onto an exterior
 * block state. Neither call places a block, so the caller must set the returned state itself.
 */
package com.garnelia.gallifreyslegacy.portal;

import com.garnelia.gallifreyslegacy.block.TardisExteriorBlock;
import com.garnelia.gallifreyslegacy.block.TardisInteriorDoorBlock;
import com.garnelia.gallifreyslegacy.data.TardisData;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

/** Reads the interior door's leaf state and applies it to exterior block states. */
public final class TardisDoorSync {

    private TardisDoorSync() {
    }

    /**
     * Immutable pair of leaf flags; closed() is the fallback whenever the interior door can't be
     * read.
     */
    public record DoorFlags(boolean openLeft, boolean openRight) {
        public static DoorFlags closed() {
            return new DoorFlags(false, false);
        }

        public boolean anyOpen() {
            return openLeft || openRight;
        }
    }

    /** Mirror the interior door's leaf state; closed when anything is missing. */
    public static DoorFlags readInteriorDoorFlags(MinecraftServer server, TardisData data) {
        if (server == null || data == null) {
            return DoorFlags.closed();
        }
        // getLevel gives null when the interior dimension is not present on this server, so a
        // missing level reads as closed instead of failing.
        ServerLevel interior = server.getLevel(data.interiorDimension());
        if (interior == null) {
            return DoorFlags.closed();
        }
        BlockPos doorPos = data.interiorDoorPos();
        if (doorPos == null) {
            return DoorFlags.closed();
        }
        BlockState intState = interior.getBlockState(doorPos);
        // Guards the getValue calls below, which need the interior door's properties; air or a
        // replaced block reads as closed.
        if (!(intState.getBlock() instanceof TardisInteriorDoorBlock)) {
            return DoorFlags.closed();
        }
        return new DoorFlags(
                intState.getValue(TardisInteriorDoorBlock.OPEN_LEFT),
                intState.getValue(TardisInteriorDoorBlock.OPEN_RIGHT));
    }

    public static BlockState applyDoorFlags(BlockState exteriorState, DoorFlags flags) {
        // Non-exterior states pass through unchanged; OPEN_RIGHT is assumed present whenever
        // OPEN_LEFT is.
        if (!exteriorState.hasProperty(TardisExteriorBlock.OPEN_LEFT)) {
            return exteriorState;
        }
        return exteriorState
                .setValue(TardisExteriorBlock.OPEN_LEFT, flags.openLeft())
                .setValue(TardisExteriorBlock.OPEN_RIGHT, flags.openRight());
    }

}
