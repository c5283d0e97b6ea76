package com.garnelia.gallifreyslegacy.model;
import com.garnelia.gallifreyslegacy.block.TardisDoorProxyBlock;
import com.garnelia.gallifreyslegacy.block.TardisExteriorBlock;
import com.garnelia.gallifreyslegacy.blockentity.TardisExteriorBlockEntity;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ButtonBlock;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.FlowerPotBlock;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.TorchBlock;
import net.minecraft.world.level.block.TripWireBlock;
import net.minecraft.world.level.block.TripWireHookBlock;
import net.minecraft.world.level.block.WallTorchBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Exterior shell geometry keyed by exterior type and cell slot. */
public final class TardisExteriorShapes {
	private static final PanelStates RESTING_PANELS;

	/** One collision cell relative to the exterior block (local perp/depth/Y units). */
	public record SlotKey(int perpOffset, int depthOffset, int yOffset) {
		public boolean inLimits() {
			// A cell is in limits when it lies within ±3 on both horizontal axes and 0 to 7
			// vertically. That is a 7x7 footprint, eight cells tall.
			return Math.abs(perpOffset) <= 3 && Math.abs(depthOffset) <= 3 && yOffset >= 0 && yOffset <= 7;
		}
	}

	/**
	 * Render lift for a lowest-stack ground cell while the shell hovers.
	 * Prefers the shell column directly above {@code groundPos}, then scans neighbouring columns
	 * (diagonal shells place the door corner off-cell from the footprint).
	 */
	public static double shellLiftForGroundCell(BlockGetter level, BlockPos groundPos) {
		BlockPos above = groundPos.above();
		double direct = shellLiftAt(level, above);
		if (direct > 0.0D) {
			return direct;
		}
		int doorShellY = above.getY();
		// The scan covers a 9x9 area at door height. That is one cell beyond the ±3 slot limit, so
		// diagonal shells whose door corner sits off the footprint are still found.
		for (int dx = -4; dx <= 4; dx++) {
			for (int dz = -4; dz <= 4; dz++) {
				BlockPos doorPos = new BlockPos(groundPos.getX() + dx, doorShellY, groundPos.getZ() + dz);
				BlockState doorState = level.getBlockState(doorPos);
				if (!(doorState.getBlock() instanceof TardisExteriorBlock)) {
					continue;
				}
				// The block entity can only be read from a Level. For a plain BlockGetter these
				// doors are skipped and the method can return 0.
				if (!(level instanceof Level lvl) || !(lvl.getBlockEntity(doorPos) instanceof TardisExteriorBlockEntity exterior)) {
					continue;
				}
				Direction facing = doorState.getValue(TardisExteriorBlock.FACING);
				boolean diagonal = doorState.getValue(TardisExteriorBlock.DIAGONAL);
				TardisExteriorGridOffset.Offset grid = TardisExteriorBlock.gridOffset(doorState);
				for (BlockPos column : restingFootprintColumns(doorPos, facing, diagonal, exterior.exteriorType(), grid)) {
					// Footprint columns sit at door height, so the matching ground cell is the one
					// directly below a column.
					if (column.below().equals(groundPos)) {
						return exterior.frozenRenderLift();
					}
				}
			}
		}
		return 0.0D;
	}

	/**
	 * Frozen render lift of the shell occupying {@code pos} (door block or door proxy), or 0.
	 */
	public static double shellLiftAt(BlockGetter level, BlockPos pos) {
		BlockState state = level.getBlockState(pos);
		if (state.getBlock() instanceof TardisExteriorBlock && level instanceof Level lvl
				&& lvl.getBlockEntity(pos) instanceof TardisExteriorBlockEntity exterior) {
			return exterior.frozenRenderLift();
		}
		if (state.getBlock() instanceof TardisDoorProxyBlock && level instanceof Level lvl) {
			BlockPos doorPos = TardisDoorProxyBlock.ownerDoorPos(pos, state);
			if (lvl.getBlockEntity(doorPos) instanceof TardisExteriorBlockEntity exterior) {
				return exterior.frozenRenderLift();
			}
		}
		return 0.0D;
	}

	/**
	 * Grid columns whose voxel base is used for shell support (filtered to those whose resting
	 * collision reaches the cell floor).
	 */
	public static Set<BlockPos> restingFootprintColumns(
			BlockPos doorPos,
			Direction facing,
			boolean diagonal,
			ResourceLocation type,
			TardisExteriorGridOffset.Offset grid
	) {
		// Support columns are the ground footprint cells narrowed to those whose resting collision
		// reaches the cell floor. A shape that never reaches the floor cannot carry the shell.
		return filterRestingBaseColumns(collectRestingFootprintColumns(doorPos, facing, diagonal, type, grid), doorPos, facing, diagonal, type, grid);
	}

	/** Every ground-level footprint cell of the shell, shifted by the grid offset. */
	private static Set<BlockPos> collectRestingFootprintColumns(
			BlockPos doorPos,
			Direction facing,
			boolean diagonal,
			ResourceLocation type,
			TardisExteriorGridOffset.Offset grid
	) {
		Set<BlockPos> columns = new HashSet<>();
		Vec3 shift = grid.world(facing, diagonal);
		if (diagonal) {
			for (BlockPos off : diagonalOccupiedCellOffsets(bundle(type), facing, grid, true)) {
				if (off.getY() != 0) {
					continue;
				}
				columns.add(doorPos.offset(off));
			}
			// The door cell is always added, so a non-empty footprint always includes the door's
			// shifted columns.
			addShiftedFootprintColumns(columns, doorPos, shift);
		} else {
			Direction side = facing.getClockWise();
			for (SlotKey slot : requiredSlots(type)) {
				// Only ground-level slots that count as resting footprint cells contribute
				// columns.
				if (slot.yOffset() != 0 || !isRestingFootprintCell(type, facing, slot.perpOffset(), slot.depthOffset())) {
					continue;
				}
				// Perp runs along the clockwise side of facing and depth runs along facing.
				// slotKeyForColumn relies on this same convention.
				BlockPos slotCell = doorPos.relative(side, slot.perpOffset()).relative(facing, slot.depthOffset());
				addShiftedFootprintColumns(columns, slotCell, shift);
			}
			addShiftedFootprintColumns(columns, doorPos, shift);
		}
		return columns;
	}

	/**
	 * Keeps the columns whose resting collision reaches the cell floor; falls back to all columns
	 * when none do.
	 */
	private static Set<BlockPos> filterRestingBaseColumns(
			Set<BlockPos> columns,
			BlockPos doorPos,
			Direction facing,
			boolean diagonal,
			ResourceLocation type,
			TardisExteriorGridOffset.Offset grid
	) {
		if (columns.isEmpty()) {
			return columns;
		}
		Set<BlockPos> filtered = new HashSet<>();
		for (BlockPos column : columns) {
			if (columnCarriesRestingGeometry(doorPos, column, facing, diagonal, type, grid)) {
				filtered.add(column);
			}
		}
		// When no column touches the floor, all columns are returned unfiltered. Callers therefore
		// get an empty set only when the footprint itself was empty.
		return filtered.isEmpty() ? columns : filtered;
	}

	private static boolean columnCarriesRestingGeometry(
			BlockPos doorPos,
			BlockPos column,
			Direction facing,
			boolean diagonal,
			ResourceLocation type,
			TardisExteriorGridOffset.Offset grid
	) {
		BlockPos cellOff = column.subtract(doorPos);
		VoxelShape shape;
		if (diagonal) {
			shape = diagonalCellCollision(type, facing, cellOff, RESTING_PANELS, 0.0D, grid, true);
		} else {
			SlotKey key = slotKeyForColumn(doorPos, column, facing);
			if (key.yOffset() != 0 || !isRestingFootprintCell(type, facing, key.perpOffset(), key.depthOffset())) {
				return false;
			}
			shape = collisionLowered(type, facing, false, RESTING_PANELS, key.perpOffset(), key.depthOffset(), 0, 0.0D, grid);
		}
		return shapeTouchesCellFloor(shape);
	}

	private static boolean shapeTouchesCellFloor(VoxelShape shape) {
		// 0.0625 is one sixteenth of a block. Geometry starting at or below that height counts as
		// touching the floor. An empty shape never does.
		return !shape.isEmpty() && shape.min(Direction.Axis.Y) <= 0.0625D;
	}

	private static SlotKey slotKeyForColumn(BlockPos doorPos, BlockPos column, Direction facing) {
		Direction side = facing.getClockWise();
		BlockPos delta = column.subtract(doorPos);
		// This inverts the slot placement in collectRestingFootprintColumns. Facing north gives
		// side east, so a delta of (2, 0, -1) maps to perp 2 and depth 1.
		int perp = side.getAxis() == Direction.Axis.X
				? delta.getX() * side.getStepX()
				: delta.getZ() * side.getStepZ();
		int depth = facing.getAxis() == Direction.Axis.X
				? delta.getX() * facing.getStepX()
				: delta.getZ() * facing.getStepZ();
		return new SlotKey(perp, depth, delta.getY());
	}

	private static void addShiftedFootprintColumns(Set<BlockPos> columns, BlockPos slotCell, Vec3 shift) {
		double minX = slotCell.getX() + shift.x;
		double maxX = slotCell.getX() + 1.0D + shift.x;
		double minZ = slotCell.getZ() + shift.z;
		double maxZ = slotCell.getZ() + 1.0D + shift.z;
		int x0 = Mth.floor(minX);
		// The 1e-4 trim keeps an unshifted cell from spilling into the next column. With shift.x 0
		// at x 10, maxX is 11 and floor(10.9999) gives only column 10. With shift.x 0.5 the span
		// is 10.5 to 11.5, which covers columns 10 and 11.
		int x1 = Mth.floor(maxX - 1.0e-4D);
		int z0 = Mth.floor(minZ);
		int z1 = Mth.floor(maxZ - 1.0e-4D);
		for (int x = x0; x <= x1; x++) {
			for (int z = z0; z <= z1; z++) {
				columns.add(new BlockPos(x, slotCell.getY(), z));
			}
		}
	}

	private static boolean shiftedFootprintContains(BlockPos column, BlockPos slotCell, Vec3 shift) {
		if (column.getY() != slotCell.getY()) {
			return false;
		}
		double minX = slotCell.getX() + shift.x;
		double maxX = slotCell.getX() + 1.0D + shift.x;
		double minZ = slotCell.getZ() + shift.z;
		double maxZ = slotCell.getZ() + 1.0D + shift.z;
		int x0 = Mth.floor(minX);
		// This must stay identical to the bounds in addShiftedFootprintColumns, so that membership
		// agrees with collection.
		int x1 = Mth.floor(maxX - 1.0e-4D);
		int z0 = Mth.floor(minZ);
		int z1 = Mth.floor(maxZ - 1.0e-4D);
		return column.getX() >= x0 && column.getX() <= x1 && column.getZ() >= z0 && column.getZ() <= z1;
	}

	private static boolean restsOnThinCover(BlockGetter level, BlockPos belowPos, boolean fragileAware) {
		if (fragileAware) {
			// The flag selects the landing variant, which is aware of fragile blocks.
			return shellRestsOnThinCoverForLanding(level, belowPos);
		}
		return shellRestsOnThinCover(level, belowPos);
	}

	/**
	 * True when at least one lift-footprint column rests on support one cell down,
	 * or on a full or tall block two cells down.
	 */
	public static boolean footprintSupported(
			BlockGetter level,
			BlockPos doorPos,
			Direction facing,
			boolean diagonal,
			ResourceLocation type,
			TardisExteriorGridOffset.Offset grid
	) {
		// One supported column is enough. This includes support two cells down, unlike
		// footprintDirectlySupported.
		for (BlockPos column : liftFootprintColumns(doorPos, facing, diagonal, type, grid)) {
			if (shellSupportedAtColumn(level, column)) {
				return true;
			}
		}
		return false;
	}

	/** Real floor directly under some grid column (not the extended 2-high stack search). */
	public static boolean footprintDirectlySupported(
			BlockGetter level,
			BlockPos doorPos,
			Direction facing,
			boolean diagonal,
			ResourceLocation type,
			TardisExteriorGridOffset.Offset grid
	) {
		for (BlockPos column : liftFootprintColumns(doorPos, facing, diagonal, type, grid)) {
			if (shellDirectlySupportedAtColumn(level, column)) {
				return true;
			}
		}
		return false;
	}

	private static boolean shellSupportedAtColumn(BlockGetter level, BlockPos shellCell) {
		// Support counts if it is one cell below, or if it is a full or tall block two cells
		// below.
		return shellRestsOn(level, shellCell.below()) || shellRestsOnFullOrTall(level, shellCell.below(2));
	}

	/** Floor that directly supports a grid column — does not search two cells down. */
	private static boolean shellDirectlySupportedAtColumn(BlockGetter level, BlockPos shellCell) {
		// Thin cover inside the shell cell itself counts as direct support.
		if (thinCoverInCell(level, shellCell, false)) {
			return true;
		}
		BlockPos below = shellCell.below();
		// Air directly below means no direct support. This variant never looks two cells down.
		if (!level.getBlockState(below).isAir()) {
			return shellRestsOn(level, below) || restsOnThinCover(level, below, false);
		}
		return false;
	}

	private static boolean shellSupportedStableAtColumn(BlockGetter level, BlockPos shellCell) {
		return footprintColumnSupportMode(level, shellCell) != FootprintColumnSupport.NONE;
	}

	private enum FootprintColumnSupport {
		NONE,
		/** Supported within the column or directly under it. */
		DIRECT,
		/** Air directly under the column, resting on support two cells down. */
		FREE_CELL
	}

	private static FootprintColumnSupport footprintColumnSupportMode(BlockGetter level, BlockPos shellCell) {
		if (thinCoverInCell(level, shellCell, true)) {
			return FootprintColumnSupport.DIRECT;
		}
		BlockPos immediate = shellCell.below();
		BlockPos deep = shellCell.below(2);
		// Fragile ground directly below rules the column out, even if solid support lies two cells
		// down.
		if (fragileGroundCell(level, immediate)) {
			return FootprintColumnSupport.NONE;
		}
		BlockState immediateState = level.getBlockState(immediate);
		if (isAllowedThinFloorCover(immediateState) && blockHasWalkableSurface(level, immediate, immediateState)) {
			return FootprintColumnSupport.DIRECT;
		}
		if (shellRestsOnThinCoverForLanding(level, immediate)) {
			return FootprintColumnSupport.DIRECT;
		}
		if (isStableLandingSupport(level, immediate)) {
			return FootprintColumnSupport.DIRECT;
		}
		// A block in the column itself that needs a free cell above can carry the shell directly.
		if (needsFreeCellAbove(level, shellCell) && isStableLandingSupport(level, shellCell)) {
			return FootprintColumnSupport.DIRECT;
		}
		// Support two cells down is considered only when the cell directly below is air.
		if (level.getBlockState(immediate).isAir()) {
			if (shellRestsOnThinCoverForLanding(level, deep)) {
				return FootprintColumnSupport.DIRECT;
			}
			// FREE_CELL requires the deep block to be non-fragile, full or tall, and stable for
			// landing.
			if (!fragileGroundCell(level, deep)
					&& shellRestsOnFullOrTall(level, deep)
					&& isStableLandingSupport(level, deep)) {
				return FootprintColumnSupport.FREE_CELL;
			}
		}
		return FootprintColumnSupport.NONE;
	}

	private record ParkingFootprint(Set<BlockPos> supportedColumns, boolean parkable) {}

	/**
	 * Classifies every resting column as supported or not and decides whether the shell can park.
	 * Rejects broad multi-block ledges while allowing one-cell edge hangs on a large footprint.
	 */
	private static ParkingFootprint analyzeParkingFootprint(
			BlockGetter level,
			BlockPos doorPos,
			Direction facing,
			boolean diagonal,
			ResourceLocation type,
			TardisExteriorGridOffset.Offset grid
	) {
		Set<BlockPos> columns = restingFootprintColumns(doorPos, facing, diagonal, type, grid);
		if (columns.isEmpty()) {
			// With no footprint columns, parking depends on the door column alone. The supported
			// set is then either just the door or empty.
			boolean ok = footprintColumnSupportMode(level, doorPos) != FootprintColumnSupport.NONE;
			return new ParkingFootprint(ok ? Set.of(doorPos) : Set.of(), ok);
		}
		// Either the door column or the footprint center must be supported.
		BlockPos center = restingFootprintCenterCell(doorPos, facing, diagonal, type, grid);
		// If neither the door column nor the footprint centre is supported, the result is rejected
		// before any columns are counted.
		if (!columnHasParkingSupport(level, doorPos)
				&& !columnHasParkingSupport(level, center)) {
			return new ParkingFootprint(Set.of(), false);
		}
		Set<BlockPos> supported = new HashSet<>();
		int unsupported = 0;
		double minSurface = Double.POSITIVE_INFINITY;
		double maxSurface = Double.NEGATIVE_INFINITY;
		for (BlockPos column : columns) {
			if (footprintColumnSupportMode(level, column) == FootprintColumnSupport.NONE) {
				unsupported++;
				continue;
			}
			double restFeetY = restFeetYForColumn(level, column);
			// A column whose rest surface lies more than 1.25 blocks below it rejects the whole
			// footprint, not just that column.
			if (restFeetY < column.getY() - 1.25D) {
				return new ParkingFootprint(Set.of(), false);
			}
			supported.add(column);
			minSurface = Math.min(minSurface, restFeetY);
			maxSurface = Math.max(maxSurface, restFeetY);
		}
		if (supported.isEmpty()) {
			return new ParkingFootprint(Set.of(), false);
		}
		// A height spread over about one block between supported columns blocks parking. The
		// supported set is still returned.
		if (maxSurface - minSurface > 1.01D) {
			return new ParkingFootprint(supported, false);
		}
		int supportedCount = supported.size();
		int total = columns.size();
		if (supportedCount == total) {
			return new ParkingFootprint(supported, true);
		}
		// A single supported column parks however many columns hang free.
		if (supportedCount == 1) {
			return new ParkingFootprint(supported, true);
		}
		// With 2 supported and 2 unsupported columns parking is refused. With 3 supported and 1
		// unsupported the result falls through to the ratio test.
		if (supportedCount >= 2 && unsupported >= 2 && unsupported >= supportedCount) {
			return new ParkingFootprint(supported, false);
		}
		boolean parkable = (double) supportedCount / (double) total >= 0.25D;
		return new ParkingFootprint(supported, parkable);
	}

	public static boolean columnHasParkingSupport(BlockGetter level, BlockPos shellCell) {
		return footprintColumnSupportMode(level, shellCell) != FootprintColumnSupport.NONE;
	}

	/** Shell cell containing the given feet position. */
	public static BlockPos shellCellAtFeet(double feetX, double feetY, double feetZ) {
		return BlockPos.containing(feetX, feetY, feetZ);
	}

	/**
	 * Pilot cell has parking support, or the cell just below the feet (feet - epsilon) does.
	 */
	private static boolean feetColumnSupported(BlockGetter level, double feetX, double feetY, double feetZ) {
		BlockPos occ = shellCellAtFeet(feetX, feetY, feetZ);
		if (columnHasParkingSupport(level, occ)) {
			return true;
		}
		// The probe sits 1e-4 below the feet so that boots exactly on a block boundary test the
		// block underneath. Feet at Y 64.0 give occ at 64 and ground at 63.
		BlockPos ground = BlockPos.containing(feetX, feetY - 1.0e-4D, feetZ);
		return !ground.equals(occ) && columnHasParkingSupport(level, ground);
	}

	/**
	 * Real rest surface at the pilot occupant cell, or the foot cell beneath when the pilot center
	 * has crossed into air over a ledge.
	 */
	private static double feetRestSurfaceY(BlockGetter level, double feetX, double feetY, double feetZ) {
		BlockPos occ = shellCellAtFeet(feetX, feetY, feetZ);
		BlockPos feetCell = BlockPos.containing(feetX, feetY - 1.0e-4D, feetZ);
		if (columnHasParkingSupport(level, occ)) {
			double fromOcc = restFeetYForColumn(level, occ);
			if (!occ.equals(feetCell) && columnHasParkingSupport(level, feetCell)) {
				double fromFeetCell = restFeetYForColumn(level, feetCell);
				// The occupant cell may rest only on support two cells down while the foot cell
				// has nearer support. In that case the lower foot-cell surface is used, provided
				// the feet are within 1.25 blocks of it. This keeps a pilot over a ledge from
				// snapping up to the far surface.
				if (footprintColumnSupportMode(level, occ) == FootprintColumnSupport.FREE_CELL
						&& footprintColumnSupportMode(level, feetCell) != FootprintColumnSupport.FREE_CELL
						&& fromOcc > fromFeetCell + 0.01D && feetY - fromFeetCell <= 1.25D) {
					return fromFeetCell;
				}
			}
			return fromOcc;
		}
		if (columnHasParkingSupport(level, feetCell)) {
			return restFeetYForColumn(level, feetCell);
		}
		// NaN means neither cell is supported. Callers check for it before comparing heights.
		return Double.NaN;
	}

	/**
	 * Highest rest feet Y across the supported footprint columns when they span a small ledge
	 * (more than 0.15 and at most 1.01 blocks apart); NaN otherwise.
	 */
	private static double footprintLedgeRestFeetY(
			BlockGetter level,
			BlockPos doorPos,
			Direction facing,
			boolean diagonal,
			ResourceLocation type,
			TardisExteriorGridOffset.Offset grid
	) {
		ParkingFootprint footprint = analyzeParkingFootprint(level, doorPos, facing, diagonal, type, grid);
		if (footprint.supportedColumns().isEmpty()) {
			return Double.NaN;
		}
		double min = Double.POSITIVE_INFINITY;
		double max = Double.NEGATIVE_INFINITY;
		for (BlockPos column : footprint.supportedColumns()) {
			double rest = restFeetYForColumn(level, column);
			// This uses the same 1.25-block drop limit as analyzeParkingFootprint.
			if (rest < column.getY() - 1.25D) {
				continue;
			}
			min = Math.min(min, rest);
			max = Math.max(max, rest);
		}
		if (min == Double.POSITIVE_INFINITY) {
			return Double.NaN;
		}
		double spread = max - min;
		// A spread of 0.15 or less is treated as flat and returns NaN, so the door's rest height
		// is used instead.
		if (spread > 0.15D && spread <= 1.01D) {
			return max;
		}
		return Double.NaN;
	}

	/**
	 * Feet Y where the rider's boots stand on {@code shellCell}: the resting surface of that column.
	 */
	private static double restFeetYForColumn(BlockGetter level, BlockPos shellCell) {
		FootprintColumnSupport mode = footprintColumnSupportMode(level, shellCell);
		double surfaceY = surfaceYForRestingColumn(level, shellCell, true);
		return switch (mode) {
			case NONE -> surfaceY;
			case DIRECT, FREE_CELL -> surfaceY;
		};
	}

	/**
	 * Pilot may park when their feet column is supported or the footprint as a whole is parkable.
	 */
	public static boolean pilotCanPark(
			BlockGetter level,
			double feetX,
			double feetY,
			double feetZ,
			BlockPos doorPos,
			Direction facing,
			boolean diagonal,
			ResourceLocation type,
			TardisExteriorGridOffset.Offset grid
	) {
		if (feetColumnSupported(level, feetX, feetY, feetZ)) {
			return true;
		}
		// The footprint test is reached only when the pilot's own feet column has no support.
		return footprintUniformlySupported(level, doorPos, facing, diagonal, type, grid);
	}

	/**
	 * Rest feet Y for the pilot: the surface under their feet when close to the door's rest height,
	 * else the footprint ledge height when within about a block of it, else the door's rest height.
	 */
	public static double pilotRestFeetYAt(
			BlockGetter level,
			double feetX,
			double feetY,
			double feetZ,
			BlockPos doorPos,
			Direction facing,
			boolean diagonal,
			ResourceLocation type,
			TardisExteriorGridOffset.Offset grid
	) {
		double fromDoor = pilotedRestFeetY(level, doorPos, facing, diagonal, type, grid);
		double fromFeet = feetRestSurfaceY(level, feetX, feetY, feetZ);
		// The surface under the feet wins only within 0.2 blocks of the door's rest height.
		if (!Double.isNaN(fromFeet) && Math.abs(fromFeet - fromDoor) <= 0.2D) {
			return fromFeet;
		}
		double fromFootprint = footprintLedgeRestFeetY(level, doorPos, facing, diagonal, type, grid);
		// The ledge height is accepted only within 1.05 blocks of the door's rest height, which is
		// about one block step.
		if (!Double.isNaN(fromFootprint) && Math.abs(fromFootprint - fromDoor) <= 1.05D) {
			return fromFootprint;
		}
		return fromDoor;
	}

	/**
	 * Whether the resting footprint as a whole is parkable.
	 */
	private static boolean footprintUniformlySupported(
			BlockGetter level,
			BlockPos doorPos,
			Direction facing,
			boolean diagonal,
			ResourceLocation type,
			TardisExteriorGridOffset.Offset grid
	) {
		return analyzeParkingFootprint(level, doorPos, facing, diagonal, type, grid).parkable();
	}

	/**
	 * Fragile ground cells that must not be treated as shell landing support.
	 */
	public static boolean isLandingPermeableBlock(BlockGetter level, BlockPos pos) {
		return fragileGroundCell(level, pos);
	}

	/**
	 * Collision-only permeability of the block at {@code pos}, for body clipping.
	 */
	public static boolean isLandingPermeableBlockForClip(BlockGetter level, BlockPos pos) {
		return isLandingPermeableCollisionBlockForClip(level.getBlockState(pos));
	}

	public static boolean isLandingPermeableCollisionBlockForClip(BlockState state) {
		// Air always reports as not permeable.
		if (state.isAir()) {
			return false;
		}
		if (isFragileBlockState(state)) {
			return true;
		}
		Block block = state.getBlock();
		return block instanceof ButtonBlock
				|| block instanceof LeverBlock
				|| block instanceof TripWireHookBlock
				|| block instanceof TripWireBlock
				|| block instanceof FlowerPotBlock;
	}

	/**
	 * Passable for the shell body only — not used for shell landing support.
	 * Clip-permeable blocks plus very thin shapes that are not allowed floor cover.
	 */
	public static boolean isLandingPermeableCollisionBlock(BlockState state, BlockGetter level, BlockPos pos) {
		if (isLandingPermeableCollisionBlockForClip(state)) {
			return true;
		}
		VoxelShape shape = state.getShape(level, pos);
		if (!shape.isEmpty()) {
			double top = shape.max(Direction.Axis.Y);
			// Shapes with a top above 0 and up to 0.125 (two sixteenths) are passable unless they
			// are allowed floor cover.
			if (top > 0.0D && top <= 0.125D && !isAllowedThinFloorCover(state)) {
				return true;
			}
		}
		return false;
	}

	private static boolean isFragileBlockState(BlockState state) {
		if (isVegetationNoSupport(state)) {
			return true;
		}
		if (state.is(Blocks.SHORT_GRASS)
				|| state.is(Blocks.TALL_GRASS)
				|| state.is(Blocks.FERN)
				|| state.is(Blocks.LARGE_FERN)
				|| state.is(Blocks.DEAD_BUSH)) {
			return true;
		}
		if (state.is(Blocks.TORCH)
				|| state.is(Blocks.WALL_TORCH)
				|| state.is(Blocks.SOUL_TORCH)
				|| state.is(Blocks.SOUL_WALL_TORCH)
				|| state.is(Blocks.REDSTONE_TORCH)
				|| state.is(Blocks.REDSTONE_WALL_TORCH)) {
			return true;
		}
		Block block = state.getBlock();
		if (block instanceof TorchBlock || block instanceof WallTorchBlock || block instanceof CandleBlock
				|| block instanceof DoublePlantBlock) {
			return true;
		}
		return state.is(BlockTags.FLOWERS)
				|| state.is(BlockTags.SAPLINGS)
				|| state.is(BlockTags.CROPS)
				|| state.is(BlockTags.TALL_FLOWERS);
	}

}
