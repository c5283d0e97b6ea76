/*
 * Decides whether a position inside a generated structure is a fit landing place for the shell by
 * testing the floor under a rest position. The floor and room tests first require the rest cell to
 * have support and room, and the floor block to hold the shell. A material probe then counts
 * crafted against natural blocks around the floor. When that fails, a scan for walls in the four
 * horizontal directions separates built rooms from natural caves. Corridor-network structures get
 * a looser corridor test through acceptsInteriorFloor, and floorQualityScore ranks spots that
 * pass.
 */
package com.garnelia.gallifreyslegacy.flight.landing;

import com.garnelia.gallifreyslegacy.flight.TardisLandingSafety;
import com.garnelia.gallifreyslegacy.model.TardisExteriorShapes;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * Distinguishes built structure rooms from natural caves.
 */
public final class StructureFloorProbe {
	/** Minimum crafted-block count around the floor for the material probe to pass. */
	static final int MIN_CRAFTED_BLOCKS = 5;
	/** Half-width of the square checked for a level, passable floor. */
	private static final int FLAT_FLOOR_RADIUS = 1;
	/** Max horizontal distance to scan for walls. */
	private static final int WALL_SCAN_DISTANCE = 6;
	/** Minimum walled directions for a spot to count as a built room. */
	private static final int MIN_WALL_DIRECTIONS = 2;

	private StructureFloorProbe() {
	}

	/**
	 * Tries the rest position derived from the door first; if that fails and differs from the
	 * door, it retries with the door position itself as the rest cell.
	 */
	public static boolean isValidInteriorLanding(ServerLevel level, BlockPos doorPos, StructureStart start) {
		BlockPos rest = TardisExteriorShapes.landingRestPos(level, doorPos);
		return isValidInteriorLandingAtRest(level, rest, start)
				|| (!rest.equals(doorPos) && isValidInteriorLandingAtRest(level, doorPos, start));
	}

	public static boolean isValidInteriorLandingAtRest(ServerLevel level, BlockPos rest, StructureStart start) {
		// A rest cell outside every piece of the start is rejected before any piece lookup or
		// floor test.
		if (!LandingGeometry.isInsideAnyPiece(rest, start)) {
			return false;
		}
		var piece = LandingGeometry.findContainingPiece(rest, start);
		return isStructureFloor(level, rest, piece) && isFlatFloor(level, rest);
	}

	public static boolean isStructureFloor(ServerLevel level, BlockPos restPos) {
		return isStructureFloor(level, restPos, null);
	}

	public static boolean isStructureFloor(ServerLevel level, BlockPos restPos, @Nullable StructurePiece piece) {
		if (!hasBasicLandingVolume(level, restPos)) {
			return false;
		}
		BlockPos floor = restPos.below();
		BlockState floorState = level.getBlockState(floor);
		if (!TardisExteriorShapes.shellRestsOn(level, floor)) {
			return false;
		}
		// Passing the material probe accepts the spot without any wall scan.
		if (passesCraftedMaterialProbe(level, floor)) {
			return true;
		}
		// Piece-aware fallback when the material probe fails.
		if (piece != null && piece.getBoundingBox().isInside(restPos)) {
			// A floor that reads as natural cave is rejected before the wall geometry is
			// consulted.
			if (looksLikeNaturalCave(level, restPos)) {
				return false;
			}
			return hasBuiltRoomGeometry(level, restPos);
		}
		if (looksLikeNaturalCave(level, restPos)) {
			return false;
		}
		return hasBuiltRoomGeometry(level, restPos);
	}

	public static boolean isFlatFloor(ServerLevel level, BlockPos restPos) {
		return isFlatFloor(level, restPos, FLAT_FLOOR_RADIUS);
	}

	/**
	 * Piece-relaxed probe for narrow structure corridors.
	 */
	public static boolean isCorridorFloor(ServerLevel level, BlockPos restPos, @Nullable StructurePiece piece) {
		// Same first two checks as isStructureFloor, but the later tests are looser and no
		// flatness is required.
		if (!hasBasicLandingVolume(level, restPos)) {
			return false;
		}
		BlockPos floor = restPos.below();
		if (!TardisExteriorShapes.shellRestsOn(level, floor)) {
			return false;
		}
		BlockState floorState = level.getBlockState(floor);
		if (isCraftedBlock(floorState)) {
			return true;
		}
		// Radius 1 with dy 0..1 covers 3x3x2 = 18 cells, and two crafted blocks among them are
		// enough.
		if (countCraftedBlocks(level, floor, 1, 0, 1) >= 2) {
			return true;
		}
		// Inside the piece, a single walled direction, meaning any solid block within six steps,
		// also accepts.
		if (piece != null && piece.getBoundingBox().isInside(restPos)) {
			return hasStructureWallNearby(level, floor)
					|| countWallDirections(level, restPos) >= 1;
		}
		return hasStructureWallNearby(level, floor);
	}

	/**
	 * Corridor-network structures that are neither fortress nor deep interior at this column's
	 * surface height take the corridor test. Every other structure needs both the full floor test
	 * and a flat floor.
	 */
	public static boolean acceptsInteriorFloor(
			ServerLevel level, BlockPos rest, StructureStart start, @Nullable StructurePiece piece) {
		int surface = TardisLandingSafety.surfaceY(level, rest.getX(), rest.getZ());
		if (StructureHeuristics.isCorridorNetworkStructure(start)
				&& !StructureHeuristics.isFortressStructure(level, start, surface)
				&& !StructureHeuristics.isDeepInteriorStructure(level, start, surface)) {
			return isCorridorFloor(level, rest, piece);
		}
		return isStructureFloor(level, rest, piece) && isFlatFloor(level, rest);
	}

	/**
	 * With radius 1 this checks a 3x3 grid of nine floor cells. Each one must hold the shell and
	 * have a passable cell above it. Each support top must also lie within 0.05 of the first
	 * cell's top, so a half-height block beside a full block (0.5 apart) fails.
	 */
	private static boolean isFlatFloor(ServerLevel level, BlockPos restPos, int radius) {
		int floorY = restPos.getY() - 1;
		Double uniformTop = null;
		for (int dx = -radius; dx <= radius; dx++) {
			for (int dz = -radius; dz <= radius; dz++) {
				BlockPos floor = new BlockPos(restPos.getX() + dx, floorY, restPos.getZ() + dz);
				if (!TardisExteriorShapes.shellRestsOn(level, floor)) {
					return false;
				}
				if (!TardisLandingSafety.cellPassablePublic(level, floor.above())) {
					return false;
				}
				double top = TardisExteriorShapes.supportSurfaceWorldY(level, floor);
				if (uniformTop == null) {
					uniformTop = top;
				} else if (Math.abs(top - uniformTop) > 0.05) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Crafted blocks are counted in a 5x5 square over the floor layer and the layer above, up to
	 * 50 cells. Walled directions range from 0 to 4. Example: 12 crafted, 2 walls and a flat floor
	 * give 48 + 20 + 20 = 88.
	 */
	public static int floorQualityScore(ServerLevel level, BlockPos rest) {
		BlockPos floor = rest.below();
		int crafted = countCraftedBlocks(level, floor, 2, 0, 1);
		int walls = countWallDirections(level, rest);
		int score = crafted * 4 + walls * 10;
		if (isFlatFloor(level, rest)) {
			score += 20;
		}
		return score;
	}

	public static int craftedBlockScore(ServerLevel level, BlockPos floor) {
		// Counts a 5x5 square over the floor layer and two layers above, 75 cells at most.
		return countCraftedBlocks(level, floor, 2, 0, 2);
	}

	private static boolean hasBasicLandingVolume(ServerLevel level, BlockPos restPos) {
		return TardisLandingSafety.cellHasSupportPublic(level, restPos)
				&& TardisLandingSafety.cellPassablePublic(level, restPos);
	}

	private static boolean passesCraftedMaterialProbe(ServerLevel level, BlockPos floor) {
		// The box is 5x5 and spans one layer below to one above the floor, 75 cells. It needs at
		// least five crafted blocks and no more natural than crafted, so 6 crafted with 7 natural
		// fails.
		int crafted = countCraftedBlocks(level, floor, 2, 1, 1);
		int natural = countNaturalBlocks(level, floor, 2, 1, 1);
		if (crafted < MIN_CRAFTED_BLOCKS || natural > crafted) {
			return false;
		}
		BlockState floorState = level.getBlockState(floor);
		// A natural floor block still passes if a crafted block sits beside it or directly above
		// that side cell.
		return !isNaturalBlock(floorState) || hasStructureWallNearby(level, floor);
	}

	private static boolean hasBuiltRoomGeometry(ServerLevel level, BlockPos rest) {
		boolean[] walled = wallDirections(level, rest);
		int wallCount = 0;
		for (boolean wall : walled) {
			if (wall) {
				wallCount++;
			}
		}
		if (wallCount < MIN_WALL_DIRECTIONS) {
			return false;
		}
		// Two walls count only if they face each other; three or more always count.
		boolean opposing = (walled[0] && walled[2]) || (walled[1] && walled[3]);
		// Indices 0 and 2 are north and south, 1 and 3 are east and west. A north wall with an
		// east wall alone gives two walls, not opposing, so the result is false.
		return wallCount >= 3 || opposing;
	}

	private static boolean looksLikeNaturalCave(ServerLevel level, BlockPos rest) {
		// Two or more walled directions never count as a cave. Fewer count as a cave only when the
		// floor block is natural and no crafted block is in the 5x5 floor and above layers.
		int walls = countWallDirections(level, rest);
		if (walls >= MIN_WALL_DIRECTIONS) {
			return false;
		}
		BlockState floorState = level.getBlockState(rest.below());
		return isNaturalBlock(floorState)
				&& countCraftedBlocks(level, rest.below(), 2, 0, 1) == 0;
	}

	private static int countWallDirections(ServerLevel level, BlockPos rest) {
		int count = 0;
		for (Direction dir : Direction.Plane.HORIZONTAL) {
			if (hasWallInDirection(level, rest, dir)) {
				count++;
			}
		}
		return count;
	}

	/** N, E, S, W -> wall present in that direction. */
	private static boolean[] wallDirections(ServerLevel level, BlockPos rest) {
		boolean[] walled = new boolean[4];
		// The fixed N, E, S, W order puts opposite directions two indices apart, which
		// hasBuiltRoomGeometry relies on.
		Direction[] dirs = {Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST};
		for (int i = 0; i < dirs.length; i++) {
			walled[i] = hasWallInDirection(level, rest, dirs[i]);
		}
		return walled;
	}

	private static boolean hasWallInDirection(ServerLevel level, BlockPos rest, Direction dir) {
		// Steps outward one to six blocks and stops at the first step where any of three heights
		// holds a solid block. The heights run from one below the rest cell to one above it.
		for (int step = 1; step <= WALL_SCAN_DISTANCE; step++) {
			int solidRows = 0;
			for (int yOff = -1; yOff <= 1; yOff++) {
				BlockPos probe = rest.relative(dir, step).above(yOff);
				if (isSolidSupport(level.getBlockState(probe))) {
					solidRows++;
				}
			}
			if (solidRows >= 1) {
				return true;
			}
		}
		return false;
	}

	private static boolean hasStructureWallNearby(ServerLevel level, BlockPos floor) {
		// Looks only at the four cells touching the floor block and the cell above each one, so
		// this reaches one block out, unlike the six-block wall scan.
		for (Direction dir : Direction.Plane.HORIZONTAL) {
			BlockPos side = floor.relative(dir);
			if (isCraftedBlock(level.getBlockState(side))
					|| isCraftedBlock(level.getBlockState(side.above()))) {
				return true;
			}
		}
		return false;
	}

	private static boolean isSolidSupport(BlockState state) {
		// Air and replaceable blocks are never support, whatever their shape.
		if (state.isAir() || state.canBeReplaced()) {
			return false;
		}
		VoxelShape shape = state.getCollisionShape(null, BlockPos.ZERO);
		return !shape.isEmpty();
	}

	private static boolean isCraftedBlock(BlockState state) {
		// Any block with collision that is outside the natural list counts as crafted, unless it
		// is leaves or flowers.
		if (state.isAir() || state.canBeReplaced() || isNaturalBlock(state)) {
			return false;
		}
		if (state.is(BlockTags.LEAVES) || state.is(BlockTags.FLOWERS)) {
			return false;
		}
		VoxelShape shape = state.getCollisionShape(null, BlockPos.ZERO);
		return !shape.isEmpty();
	}

	private static boolean isNaturalBlock(BlockState state) {
		if (state.isAir()) {
			return false;
		}
		// Block tags are checked first, then individual stone, cave and dimension blocks listed by
		// name.
		if (state.is(BlockTags.BASE_STONE_OVERWORLD)
				|| state.is(BlockTags.DIRT)
				|| state.is(BlockTags.SAND)
				|| state.is(BlockTags.ICE)
				|| state.is(BlockTags.BASE_STONE_NETHER)) {
			return true;
		}
		return state.is(Blocks.DEEPSLATE)
				|| state.is(Blocks.TUFF)
				|| state.is(Blocks.CALCITE)
				|| state.is(Blocks.DRIPSTONE_BLOCK)
				|| state.is(Blocks.GRAVEL)
				|| state.is(Blocks.GRANITE)
				|| state.is(Blocks.DIORITE)
				|| state.is(Blocks.ANDESITE)
				|| state.is(Blocks.INFESTED_STONE)
				|| state.is(Blocks.INFESTED_DEEPSLATE)
				|| state.is(Blocks.INFESTED_COBBLESTONE)
				|| state.is(Blocks.MOSS_BLOCK)
				|| state.is(Blocks.POWDER_SNOW)
				|| state.is(Blocks.NETHERRACK)
				|| state.is(Blocks.BASALT)
				|| state.is(Blocks.BLACKSTONE)
				|| state.is(Blocks.END_STONE);
	}

	/**
	 * Scans a box of (2 * radiusXZ + 1) squared times (below + above + 1) cells centred on the
	 * given position.
	 */
	private static int countCraftedBlocks(ServerLevel level, BlockPos center, int radiusXZ, int below, int above) {
		int count = 0;
		for (int dx = -radiusXZ; dx <= radiusXZ; dx++) {
			for (int dz = -radiusXZ; dz <= radiusXZ; dz++) {
				for (int dy = -below; dy <= above; dy++) {
					if (isCraftedBlock(level.getBlockState(center.offset(dx, dy, dz)))) {
						count++;
					}
				}
			}
		}
		return count;
	}

	/**
	 * Uses the same box as countCraftedBlocks. No block counts in both, since crafted excludes
	 * natural, and air counts in neither.
	 */
	private static int countNaturalBlocks(ServerLevel level, BlockPos center, int radiusXZ, int below, int above) {
		int count = 0;
		for (int dx = -radiusXZ; dx <= radiusXZ; dx++) {
			for (int dz = -radiusXZ; dz <= radiusXZ; dz++) {
				for (int dy = -below; dy <= above; dy++) {
					if (isNaturalBlock(level.getBlockState(center.offset(dx, dy, dz)))) {
						count++;
					}
				}
			}
		}
		return count;
	}
}
