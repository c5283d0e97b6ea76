package com.garnelia.gallifreyslegacy.hull;

import com.garnelia.gallifreyslegacy.block.TardisConsoleBlock;
import com.garnelia.gallifreyslegacy.block.TardisConsoleProxyBlock;
import com.garnelia.gallifreyslegacy.block.TardisDisplayScreenBlock;
import com.garnelia.gallifreyslegacy.block.TardisDoorProxyBlock;
import com.garnelia.gallifreyslegacy.block.TardisExteriorBlock;
import com.garnelia.gallifreyslegacy.block.TardisFlightLampBlock;
import com.garnelia.gallifreyslegacy.block.TardisInteriorDoorBlock;
import com.garnelia.gallifreyslegacy.block.TardisInteriorPortalFrameBlock;
import com.garnelia.gallifreyslegacy.blockentity.TardisExteriorBlockEntity;
import com.garnelia.gallifreyslegacy.model.TardisExteriorGridOffset;
import com.garnelia.gallifreyslegacy.model.TardisExteriorShapes;

import java.util.ArrayList;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.ExplosionDamageCalculator;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Block-breaking explosions set off by the ship. The blast spares every ship block, and afterwards any
 * exterior shell in reach whose floor was carved away is dropped.
 */
public final class TardisBlast {
    private TardisBlast() {}

    /** Set while one of this class's own explosions is running. */
    private static final ThreadLocal<Boolean> OWN = ThreadLocal.withInitial(() -> Boolean.FALSE);

    /** True while {@link #blockBlast}'s explosion is inside {@code level.explode}. */
    public static boolean isOwn() {
        return OWN.get();
    }

    /**
     * Explodes at the given point with block interaction, sparing ship pieces, then drops any exterior
     * shell nearby that was left without ground. Does nothing for a null level or power below 0.5.
     */
    public static void blockBlast(ServerLevel level, double x, double y, double z, float power, boolean fire) {
        if (level == null || power < 0.5F) return;
        // Cleared in finally, so an exception in explode cannot leave the flag stuck and mark
        // later explosions as ours.
        OWN.set(Boolean.TRUE);
        try {
            level.explode(null, null, ShipPieces.INSTANCE, x, y, z, power, fire, Level.ExplosionInteraction.BLOCK);
        } finally {
            OWN.set(Boolean.FALSE);
        }
        // Runs after the explosion, so floor blocks the blast already broke are counted as gone.
        dropShellsWithNoGround(level, x, y, z, power);
    }

    /** Finds exterior shells within reach of the blast, carves the floor under them and drops any left without ground. */
    private static void dropShellsWithNoGround(ServerLevel level, double x, double y, double z, float power) {
        // Search radius grows with power, e.g. power 4 gives ceil(8) + 2 = 10, a 21-block cube.
        int reach = Mth.ceil(power * 2.0F) + 2;
        BlockPos centre = BlockPos.containing(x, y, z);
        ArrayList<BlockPos> shells = new ArrayList<>();
        for (BlockPos p : BlockPos.betweenClosed(centre.offset(-reach, -reach, -reach), centre.offset(reach, reach, reach))) {
            // betweenClosed reuses one mutable position, so each hit is copied before it is kept.
            if (level.getBlockEntity(p) instanceof TardisExteriorBlockEntity) shells.add(p.immutable());
        }
        Vec3 centre3 = new Vec3(x, y, z);
        for (BlockPos p : shells)
            if (level.getBlockEntity(p) instanceof TardisExteriorBlockEntity ext) {
                clearFloorUnder(level, ext, centre3, power);
                ext.dropIfGroundGone(level);
            }
    }

    /**
     * Breaks the block below each footprint column of a shell when the blast, weakened by distance,
     * still has enough strength left for that block's resistance.
     */
    private static void clearFloorUnder(ServerLevel level, TardisExteriorBlockEntity ext,
                                        Vec3 centre, float power) {
        BlockState st = ext.getBlockState();
        // Any state without FACING is skipped.
        if (!st.hasProperty(TardisExteriorBlock.FACING)) return;
        Direction facing = st.getValue(TardisExteriorBlock.FACING);
        boolean diagonal = st.getValue(TardisExteriorBlock.DIAGONAL);
        TardisExteriorGridOffset.Offset off = TardisExteriorBlock.gridOffset(st);
        ResourceLocation typeId = ext.exteriorType();
        for (BlockPos col : TardisExteriorShapes
                .liftFootprintColumns(ext.getBlockPos(), facing, diagonal, typeId, off)) {
            BlockPos floor = col.below();
            BlockState fs = level.getBlockState(floor);
            if (fs.isAir() || shipPiece(fs.getBlock())) continue; // already open / the ship's own block
            float resist = Math.max(fs.getBlock().getExplosionResistance(), fs.getFluidState().getExplosionResistance());
            // Blocks or fluids with resistance of 100 or more are never broken here.
            if (resist >= 100.0F) continue; // very resistant blocks and fluids hold
            double dist = Vec3.atCenterOf(floor).distanceTo(centre);
            // Strength falls off with distance, e.g. power 4 at 3 blocks gives 3.4 - 2.25 = 1.15.
            // That breaks a block of resistance 0.5 (needs 0.24) but not one of resistance 6
            // (needs 1.89).
            float atFloor = power * 0.85F - (float) (dist / 0.3D) * 0.22500001F;
            if (atFloor > (resist + 0.3F) * 0.3F) level.destroyBlock(floor, true);
        }
    }

    /** Explosion calculator that leaves every ship block untouched. */
    private static final class ShipPieces extends ExplosionDamageCalculator {
        private static final ShipPieces INSTANCE = new ShipPieces();

        /** Ship blocks do not absorb the blast. */
        @Override public Optional<Float> getBlockExplosionResistance(Explosion explosion,
                BlockGetter reader, BlockPos pos,
                BlockState state, FluidState fluid) {
            // An empty result adds no resistance, so blast rays pass through ship blocks as
            // through air.
            if (shipPiece(state.getBlock())) return Optional.empty();
            return super.getBlockExplosionResistance(explosion, reader, pos, state, fluid);
        }

        /** Ship blocks are never destroyed by the blast. */
        @Override public boolean shouldBlockExplode(Explosion explosion,
                BlockGetter reader, BlockPos pos,
                BlockState state, float power) {
            if (shipPiece(state.getBlock())) return false;
            return super.shouldBlockExplode(explosion, reader, pos, state, power);
        }
    }

    /** Whether the block is part of the ship itself. */
    public static boolean shipPiece(@Nullable Block b) {
        // A null block matches none of these and gives false.
        return b instanceof TardisExteriorBlock
                || b instanceof TardisInteriorDoorBlock
                || b instanceof TardisDoorProxyBlock
                || b instanceof TardisInteriorPortalFrameBlock
                || b instanceof TardisConsoleBlock
                || b instanceof TardisConsoleProxyBlock
                || b instanceof TardisDisplayScreenBlock
                || b instanceof TardisFlightLampBlock;
    }
}
