// Stand-in for Minecraft's BlockGetter: block, fluid and block-entity lookup, and the block ray cast.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public interface BlockGetter extends LevelHeightAccessor {
    BlockEntity getBlockEntity(BlockPos pos);
    BlockState getBlockState(BlockPos pos);
    default FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }
    default int getLightEmission(BlockPos pos) { return getBlockState(pos).getLightEmission(this, pos); }
    default net.neoforged.neoforge.common.world.AuxiliaryLightManager getAuxLightManager(BlockPos pos) { return null; }

    /** Walks the cells the segment crosses and returns the first shape face it meets. */
    default BlockHitResult clip(ClipContext ctx) {
        Vec3 from = ctx.getFrom(), to = ctx.getTo();
        double dx = to.x - from.x, dy = to.y - from.y, dz = to.z - from.z;
        int x = (int) Math.floor(from.x), y = (int) Math.floor(from.y), z = (int) Math.floor(from.z);
        int sx = dx > 0 ? 1 : dx < 0 ? -1 : 0, sy = dy > 0 ? 1 : dy < 0 ? -1 : 0, sz = dz > 0 ? 1 : dz < 0 ? -1 : 0;
        double tdx = sx == 0 ? Double.MAX_VALUE : 1 / Math.abs(dx), tdy = sy == 0 ? Double.MAX_VALUE : 1 / Math.abs(dy), tdz = sz == 0 ? Double.MAX_VALUE : 1 / Math.abs(dz);
        double tx = sx == 0 ? Double.MAX_VALUE : tdx * (sx > 0 ? 1 - (from.x - x) : from.x - x);
        double ty = sy == 0 ? Double.MAX_VALUE : tdy * (sy > 0 ? 1 - (from.y - y) : from.y - y);
        double tz = sz == 0 ? Double.MAX_VALUE : tdz * (sz > 0 ? 1 - (from.z - z) : from.z - z);
        // The walk stops after 4096 cells and then reports a miss; the game walks the whole
        // segment.
        for (int i = 0; i < 4096; i++) {
            BlockPos pos = new BlockPos(x, y, z);
            BlockState state = getBlockState(pos);
            BlockHitResult hit = clipShape(from, to, pos, ctx.getBlockShape(state, this, pos));
            // The fluid shape is tried only when the block shape misses; the game tests both and
            // keeps the hit nearer the start.
            if (hit == null) hit = clipShape(from, to, pos, ctx.getFluidShape(getFluidState(pos), this, pos));
            if (hit != null) return hit;
            double t = Math.min(tx, Math.min(ty, tz));
            if (t > 1) break;
            if (t == tx) { x += sx; tx += tdx; } else if (t == ty) { y += sy; ty += tdy; } else { z += sz; tz += tdz; }
        }
        Vec3 d = from.subtract(to);
        Direction face = Math.abs(d.x) >= Math.abs(d.y) && Math.abs(d.x) >= Math.abs(d.z) ? (d.x > 0 ? Direction.EAST : Direction.WEST)
                : Math.abs(d.y) >= Math.abs(d.z) ? (d.y > 0 ? Direction.UP : Direction.DOWN) : (d.z > 0 ? Direction.SOUTH : Direction.NORTH);
        return BlockHitResult.miss(to, face, new BlockPos((int) Math.floor(to.x), (int) Math.floor(to.y), (int) Math.floor(to.z)));
    }

    private static BlockHitResult clipShape(Vec3 from, Vec3 to, BlockPos pos, VoxelShape shape) {
        BlockHitResult best = null;
        double bestD = Double.MAX_VALUE;
        for (AABB box : shape.toAabbs()) {
            AABB b = box.move(pos);
            var hit = b.clip(from, to);
            if (hit.isEmpty()) continue;
            Vec3 h = hit.get();
            double d = h.distanceToSqr(from);
            if (d >= bestD) continue;
            bestD = d;
            double e = 1.0E-7;
            Direction face = Math.abs(h.x - b.minX) < e ? Direction.WEST : Math.abs(h.x - b.maxX) < e ? Direction.EAST
                    : Math.abs(h.y - b.minY) < e ? Direction.DOWN : Math.abs(h.y - b.maxY) < e ? Direction.UP
                    : Math.abs(h.z - b.minZ) < e ? Direction.NORTH : Direction.SOUTH;
            best = new BlockHitResult(h, face, pos, b.contains(from));
        }
        return best;
    }
}
