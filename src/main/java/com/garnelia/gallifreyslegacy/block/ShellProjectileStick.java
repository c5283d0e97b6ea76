package com.garnelia.gallifreyslegacy.block;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Makes projectiles embed in the TARDIS exterior shell: on a shell hit the arrow is placed just
 * inside the shell's collision shape at the hit point and its motion is cleared.
 */
public final class ShellProjectileStick {

    private ShellProjectileStick() {}

    /** True iff the block is (part of) a TARDIS exterior shell: the base block or its door proxy. */
    public static boolean isExteriorShell(Level level, BlockPos pos) {
        BlockState st = level.getBlockState(pos);
        if (st.getBlock() instanceof TardisExteriorBlock) {
            return true;
        }
        if (st.getBlock() instanceof TardisDoorProxyBlock) {
            BlockPos doorPos = TardisDoorProxyBlock.ownerDoorPos(pos, st);
            return level.getBlockState(doorPos).getBlock() instanceof TardisExteriorBlock;
        }
        return false;
    }

    /**
     * Embeds {@code arrow} at {@code hit} on a shell block and clears its motion so it sticks.
     * No-op off the shell.
     */
    public static void seat(AbstractArrow arrow, BlockHitResult hit) {
        Level level = arrow.level();
        BlockPos pos = hit.getBlockPos();
        // The reported block may not be the shell; re-derive it from the struck point.
        if (!isExteriorShell(level, pos)) {
            BlockPos atHit = BlockPos.containing(hit.getLocation());
            // If the struck point lies in the reported block, there is no other candidate to try,
            // so the arrow is left alone.
            if (atHit.equals(pos) || !isExteriorShell(level, atHit)) {
                return;
            }
            pos = atHit;
        }

        VoxelShape shape = level.getBlockState(pos).getCollisionShape(level, pos);
        // An empty collision shape has nothing to embed into, so position and motion stay
        // unchanged.
        if (shape.isEmpty()) {
            return;
        }
        Vec3 entry = inside(shape, pos, hit.getLocation());
        arrow.setPos(entry.x, entry.y, entry.z);
        arrow.setDeltaMovement(Vec3.ZERO);
    }

    /**
     * Moves the impact point to just inside the nearest box of the shape. If the point already
     * sits inside a box it is kept as-is.
     */
    private static Vec3 inside(VoxelShape shape, BlockPos pos, Vec3 world) {
        // Shape boxes are relative to the block origin, so the point is made block-local before
        // any tests.
        Vec3 local = world.subtract(pos.getX(), pos.getY(), pos.getZ());
        AABB nearest = null;
        double best = Double.MAX_VALUE;
        Vec3 nearestPoint = local;
        for (AABB box : shape.toAabbs()) {
            // A point already inside any box keeps its world position and gets no nudge.
            if (box.contains(local)) {
                return world;
            }
            Vec3 clamped = new Vec3(
                    Mth.clamp(local.x, box.minX, box.maxX),
                    Mth.clamp(local.y, box.minY, box.maxY),
                    Mth.clamp(local.z, box.minZ, box.maxZ));
            // Clamping gives the box's closest point to the impact. Squared distance is enough to
            // compare boxes.
            double d = clamped.distanceToSqr(local);
            if (d < best) {
                best = d;
                nearest = box;
                nearestPoint = clamped;
            }
        }
        // Only reached when the shape yields no boxes.
        if (nearest == null) {
            return world;
        }
        // Step a little from the closest surface point toward the box center.
        Vec3 toward = nearest.getCenter().subtract(nearestPoint);
        // A clamped point at the box center cannot give a direction, so the center itself is used.
        // Otherwise the point moves 0.02 toward the center: clamped to face x=0 of a 0..1 box, x
        // becomes about 0.02.
        Vec3 inward = toward.lengthSqr() < 1.0e-8 ? nearest.getCenter()
                : nearestPoint.add(toward.normalize().scale(0.02));
        return new Vec3(pos.getX() + inward.x, pos.getY() + inward.y, pos.getZ() + inward.z);
    }
}
