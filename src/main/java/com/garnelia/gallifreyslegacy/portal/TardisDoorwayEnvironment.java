package com.garnelia.gallifreyslegacy.portal;

import com.garnelia.gallifreyslegacy.block.TardisExteriorBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Underwater checks for TARDIS doorways. */
public final class TardisDoorwayEnvironment {

    /** Eye height above the doorway block's floor used for the underwater check. */
    private static final double DOORWAY_ENTRY_EYE_HEIGHT = 1.62;

    private TardisDoorwayEnvironment() {
    }

    public static boolean isDoorwayUnderwater(Level level, BlockPos exteriorPos) {
        BlockState state = level.getBlockState(exteriorPos);
        if (!(state.getBlock() instanceof TardisExteriorBlock)) {
            return false;
        }
        // A waterlogged shell counts as underwater without probing the doorway.
        if (state.getValue(TardisExteriorBlock.WATERLOGGED)) {
            return true;
        }
        Direction facing = state.getValue(TardisExteriorBlock.FACING);
        // Otherwise water is judged at a standing player's eye point in the block in front of the
        // door.
        return isPositionUnderwater(level, doorwayEntryEye(level, exteriorPos, facing));
    }

    /**
     * Position to sample fog at: the loaded doorway block in front of the shell when the doorway is underwater,
     * otherwise the exterior block itself.
     */
    public static BlockPos fogSamplePos(Level level, BlockPos exteriorPos, Direction facing) {
        if (isDoorwayUnderwater(level, exteriorPos)) {
            BlockPos doorway = exteriorPos.relative(facing);
            // If the doorway block is unloaded, fog falls back to the exterior block even when the
            // doorway is underwater.
            if (level.isLoaded(doorway)) {
                return doorway;
            }
        }
        return exteriorPos;
    }

    /**
     * Shell exterior block behind an ImmPtl doorway portal face.
     * Steps from the portal plane along -contentDirection (toward the shell interior).
     */
    @Nullable
    public static BlockPos findExteriorBlockPos(Level level, Vec3 portalDestPos, Vec3 contentDirection) {
        // Near-zero vectors are rejected, so a portal placed exactly at the world origin also
        // yields null.
        if (portalDestPos.lengthSqr() < 1.0e-8 || contentDirection.lengthSqr() < 1.0e-8) {
            return null;
        }
        Vec3 intoShell = contentDirection.normalize().scale(-1);
        // Six probes at 0.5 to 3.0 blocks behind the portal plane. Unloaded positions are skipped,
        // and the nearest exterior block found wins.
        for (double d = 0.5; d <= 3.0; d += 0.5) {
            BlockPos pos = BlockPos.containing(portalDestPos.add(intoShell.scale(d)));
            if (!level.isLoaded(pos)) {
                continue;
            }
            if (level.getBlockState(pos).getBlock() instanceof TardisExteriorBlock) {
                return pos;
            }
        }
        return null;
    }

    public static boolean isPositionUnderwater(Level level, Vec3 pos) {
        BlockPos bp = BlockPos.containing(pos);
        if (!level.isLoaded(bp)) {
            return false;
        }
        FluidState fluid = level.getFluidState(bp);
        // Partial water counts only below its surface. Water of height 0.5 in block y=70 covers y
        // below 70.5. Unloaded blocks never count.
        return fluid.is(FluidTags.WATER) && pos.y < bp.getY() + fluid.getHeight(level, bp);
    }

    private static Vec3 doorwayEntryEye(Level level, BlockPos exteriorPos, Direction facing) {
        BlockPos doorway = exteriorPos.relative(facing);
        // With the doorway at y=64 the point is y=65.62, so the block above the doorway floor is
        // the one tested.
        return Vec3.atBottomCenterOf(doorway).add(0, DOORWAY_ENTRY_EYE_HEIGHT, 0);
    }

}
