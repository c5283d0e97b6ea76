/*
 * Builds the exterior pose used by pilot landing and takeoff, made of door cell, facing, diagonal
 * flag and grid offset, either from the destination fields in TardisData or from a placed exterior
 * block state. needsGravityFall compares a pose with its natural resting cell and checks footprint
 * support. touchdownPlacement keeps a pinned door column and takes only the height from the
 * terrain.
 */
package com.garnelia.gallifreyslegacy.flight.landing;

import com.garnelia.gallifreyslegacy.block.TardisExteriorBlock;
import com.garnelia.gallifreyslegacy.blockentity.TardisExteriorBlockEntity;
import com.garnelia.gallifreyslegacy.data.TardisData;
import com.garnelia.gallifreyslegacy.flight.TardisLandingSafety;
import com.garnelia.gallifreyslegacy.model.TardisExteriorGridOffset;
import com.garnelia.gallifreyslegacy.model.TardisExteriorShapes;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Pilot destination pose built from the command position and the stored grid steps.
 */
public final class PilotFlightPose {
    public record Pose(
            BlockPos doorCell,
            Direction facing,
            boolean diagonal,
            TardisExteriorGridOffset.Offset grid) {
    }

    private PilotFlightPose() {
    }

    public static Pose fromDestination(TardisData data, ServerLevel level, BlockPos commandPos) {
        // Y is clamped into the buildable range: with limits -64 and 320, a command Y of 400
        // becomes 319 and -100 becomes -64.
        int y = Math.max(level.getMinBuildHeight(), Math.min(level.getMaxBuildHeight() - 1, commandPos.getY()));
        BlockPos doorCell = new BlockPos(commandPos.getX(), y, commandPos.getZ());
        int destFacing = data.destinationFacing();
        // A negative destinationFacing means none was stored, so both facing and diagonal come
        // from the current exterior, while the grid offset always comes from the destination
        // steps.
        Direction facing = Direction.from2DDataValue(destFacing >= 0 ? destFacing : data.exteriorFacing());
        boolean diagonal = destFacing >= 0 ? data.destinationDiagonal() : data.exteriorDiagonal();
        TardisExteriorGridOffset.Offset grid = TardisExteriorGridOffset.fromSteps(
                data.destinationPerpStep(), data.destinationDepthStep());
        return new Pose(doorCell, facing, diagonal, grid);
    }

    public static Pose fromExterior(BlockPos doorCell, BlockState state) {
        Direction facing = state.getValue(TardisExteriorBlock.FACING);
        boolean diagonal = state.getValue(TardisExteriorBlock.DIAGONAL);
        TardisExteriorGridOffset.Offset grid = TardisExteriorBlock.gridOffset(state);
        return new Pose(doorCell, facing, diagonal, grid);
    }

    public static boolean needsGravityFall(ServerLevel level, Pose pose, ResourceLocation exteriorType) {
        // Subsurface destinations never fall, whatever the support below.
        if (TardisLandingSafety.isSubsurfaceDestination(level, pose.doorCell())) {
            return false;
        }
        BlockPos natural = TardisExteriorShapes.naturalRestDoorCell(
                level, pose.doorCell(), pose.facing(), pose.diagonal(), exteriorType, pose.grid());
        // A door cell above its natural rest must fall, e.g. door Y 80 against a rest Y of 72.
        if (pose.doorCell().getY() > natural.getY()) {
            return true;
        }
        // Even at or below the rest height, an unsupported footprint still needs a fall.
        return !TardisExteriorBlockEntity.footprintSupported(
                level, pose.doorCell(), pose.facing(), pose.diagonal(), exteriorType, pose.grid());
    }

    /**
     * Touchdown placement pinned to the given door column; only Y is taken from the terrain anchor.
     */
    public static TardisExteriorGridOffset.ResolvedPlacement touchdownPlacement(
            ServerLevel level,
            BlockPos pinnedDoorCell,
            int facing2D,
            boolean diagonal,
            TardisExteriorGridOffset.Offset grid,
            ResourceLocation type,
            double feetX, double feetY, double feetZ) {
        Direction facing = Direction.from2DDataValue(facing2D);
        BlockPos terrainAnchor = TardisExteriorShapes.landingAnchorFromFeet(
                level, feetX, feetY, feetZ, facing, diagonal, grid, type);
        // X and Z come from the pinned door cell and only Y from the terrain anchor, so pinned
        // (5,90,7) with anchor (6,64,7) gives (5,64,7).
        BlockPos anchor = new BlockPos(
                pinnedDoorCell.getX(),
                terrainAnchor.getY(),
                pinnedDoorCell.getZ());
        return new TardisExteriorGridOffset.ResolvedPlacement(anchor, grid);
    }
}
