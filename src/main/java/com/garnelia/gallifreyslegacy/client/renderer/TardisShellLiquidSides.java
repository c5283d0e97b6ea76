/*
 * Decides whether a shell's box overlaps water or lava so the shell can be drawn after liquids.
 * shouldDrawAfterLiquid only runs the scan when late rendering is deferred and shader-pack shading
 * is on; overlapsLiquid then walks the blocks under the box.
 */
package com.garnelia.gallifreyslegacy.client.renderer;

import com.garnelia.gallifreyslegacy.compat.iris.ShaderPackCompat;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

/**
 * Detect shell AABBs that intersect water/lava for translucent pack side ordering.
 */
public final class TardisShellLiquidSides {

	/**
	 * Margin in blocks trimmed from the shell's top and bottom, so a fluid surface that only
	 * touches an edge does not count.
	 */
	private static final double SKIM = 2.0e-2;

	private TardisShellLiquidSides() {
	}

	public static boolean shouldDrawAfterLiquid(@Nullable Level level, AABB shell) {
		if (!TardisPhaseLateRender.shouldDefer() || !ShaderPackCompat.packShading()) {
			return false;
		}
		return overlapsLiquid(level, shell);
	}

	public static boolean overlapsLiquid(@Nullable Level level, @Nullable AABB shell) {
		if (level == null || shell == null) {
			return false;
		}
		// Boxes over 24 blocks on any axis are skipped, which caps the scan at about 25 blocks per
		// axis.
		if (shell.getXsize() > 24.0 || shell.getYsize() > 24.0 || shell.getZsize() > 24.0) {
			return false;
		}
		int minX = Mth.floor(shell.minX);
		int minY = Mth.floor(shell.minY);
		int minZ = Mth.floor(shell.minZ);
		// The 1e-4 pull-back keeps a face lying exactly on a block boundary from adding the next
		// block: maxX 3.0 gives 2, not 3.
		int maxX = Mth.floor(shell.maxX - 1e-4);
		int maxY = Mth.floor(shell.maxY - 1e-4);
		int maxZ = Mth.floor(shell.maxZ - 1e-4);
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
		for (int y = minY; y <= maxY; y++) {
			for (int x = minX; x <= maxX; x++) {
				for (int z = minZ; z <= maxZ; z++) {
					pos.set(x, y, z);
					// Unloaded positions are skipped rather than treated as liquid.
					if (!level.isLoaded(pos)) {
						continue;
					}
					FluidState fluid = level.getFluidState(pos);
					if (!fluid.is(FluidTags.WATER) && !fluid.is(FluidTags.LAVA)) {
						continue;
					}
					float height = fluid.getHeight(level, pos);
					if (height <= 0.0f) {
						continue;
					}
					// Fluid spans from the block floor up to its height. For example, water of
					// height 0.9 at y=64 spans 64 to 64.9, which counts for a shell with minY 64.5
					// because 64.9 > 64.52.
					double top = y + height;
					double bottom = y;
					if (top > shell.minY + SKIM && bottom < shell.maxY - SKIM) {
						return true;
					}
				}
			}
		}
		return false;
	}
}
