package com.garnelia.gallifreyslegacy.model;
import com.garnelia.gallifreyslegacy.TardisMod;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.PressurePlateBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.WeightedPressurePlateBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * Exterior shell collision geometry and the support / landing rules the shell rests on.
 */
public final class TardisExteriorShapes {

	/** Exterior type used when none is given. */
	public static final ResourceLocation DEFAULT_TYPE = TardisMod.id("exteriors/factory");

	/**
	 * One shell slot position relative to the door ({@code perpOffset = 0} is the door centerline).
	 */
	public record SlotKey(int perpOffset, int depthOffset, int yOffset) {
		public boolean inLimits() {
			// Slots span -3..3 sideways and in depth, and 0..7 upward: a 7 x 7 x 8 box.
			return Math.abs(perpOffset) <= 3
					&& Math.abs(depthOffset) <= 3
					&& yOffset >= 0 && yOffset <= 7;
		}
	}

	/**
	 * World-space body collision of the shell part in {@code shellColumn}, lowered by {@code lift}
	 * and shifted by the grid offset.
	 */
	private static VoxelShape restingBodyCollisionWorldAt(BlockPos doorPos, BlockPos shellColumn, Direction facing,
			boolean diagonal, ResourceLocation type, TardisExteriorGridOffset.Offset grid, double lift) {
		// The grid shift is applied only to the footprint containment test. The returned shape is
		// moved separately.
		Vec3 shift = grid.world(facing, diagonal);
		VoxelShape body = Shapes.empty();
		if (!diagonal) {
			Direction side = facing.getClockWise();
			SlotKey match = null;
			for (SlotKey slot : requiredSlots(type)) {
				// Only slots in the same row as the shell column can match it.
				if (slot.yOffset() != shellColumn.getY() - doorPos.getY()) {
					continue;
				}
				BlockPos slotCell = doorPos.relative(side, slot.perpOffset()).relative(facing, slot.depthOffset());
				if (shiftedFootprintContains(shellColumn, slotCell, shift)) {
					match = slot;
					break;
				}
			}
			// When no required slot matches, the door cell itself is used, but only if its
			// footprint is a body-resting cell.
			if (match == null && shiftedFootprintContains(shellColumn, doorPos, shift)
					&& isBodyRestingFootprintCell(type, facing, 0, 0)) {
				match = new SlotKey(0, 0, 0);
			}
			if (match != null) {
				body = bodyLowered(type, facing, match.perpOffset(), match.depthOffset(), match.yOffset(), lift);
				body = TardisExteriorGridOffset.moveShape(body, grid, facing, false);
			}
		} else {
			ShapeBundle b = bundle(type);
			// diagBody is read only after ensureDiagonals has run on the bundle.
			ensureDiagonals(b);
			Map<BlockPos, VoxelShape> bodyMap = b.diagBody.get(facing);
			if (bodyMap != null) {
				for (Map.Entry<BlockPos, VoxelShape> entry : bodyMap.entrySet()) {
					BlockPos off = entry.getKey();
					if (off.getY() != shellColumn.getY() - doorPos.getY()) continue;
					if (!shiftedFootprintContains(shellColumn, doorPos.offset(off), shift)) continue;
					body = entry.getValue();
					break;
				}
			}
		}
		// An empty body is returned without being moved into world space.
		if (body.isEmpty()) {
			return body;
		}
		// Straight shells are already lowered inside bodyLowered, so the lift is applied here only
		// for diagonal bodies.
		if (lift != 0.0 && diagonal) {
			body = body.move(0.0, -lift, 0.0);
		}
		// Local shell coordinates become world coordinates relative to the column origin.
		return body.move(shellColumn.getX(), shellColumn.getY(), shellColumn.getZ());
	}

	// ── Collision ────────────────────────────────────────────────────────────────

	private static boolean placedBlockRestsOnOrAboveShellPart(VoxelShape placedWorld, VoxelShape shellPart) {
		double placedMinY = placedWorld.bounds().minY;
		double shellMaxY = shellPart.bounds().maxY;
		// A placed block counts as resting on the shell part when its bottom is no more than a
		// quarter block (plus 1.0e-4 of float slack) below the part's top. With a shell top at
		// 65.0, a bottom at 64.75 passes and one at 64.7 does not.
		return placedMinY >= shellMaxY - 0.25 - 1.0e-4;
	}

	/** True when the shell part reaches into the inner core of the placement cell. */
	private static boolean placedBlockCoreIntersectsShell(VoxelShape placedWorld, VoxelShape shellPart, BlockPos pos) {
		// The core is the middle half of the cell on every axis (0.25..0.75). A shell part that
		// only touches the outer quarter shell does not count.
		double inset = 0.25;
		VoxelShape core = Shapes.create(new AABB(
				pos.getX() + inset, pos.getY() + inset, pos.getZ() + inset,
				pos.getX() + 1.0 - inset, pos.getY() + 1.0 - inset, pos.getZ() + 1.0 - inset));
		return Shapes.joinIsNotEmpty(shellPart, core, BooleanOp.AND);
	}

	/**
	 * True when the bounds of the placed block and the shell part overlap by more than a sliver
	 * in the direction the placed block sits off the cell center.
	 */
	private static boolean placedBlockDirectionallyClipsShell(VoxelShape placedWorld, VoxelShape shellPart,
			BlockPos pos) {
		AABB placed = placedWorld.bounds();
		AABB shell = shellPart.bounds();
		if (!placed.intersects(shell)) {
			return false;
		}
		AABB overlap = placed.intersect(shell);
		if (overlap.getSize() == 0.0) {
			return false;
		}
		return axisAlignedShapeSubstantiallyPenetratesCell(overlap, pos.getX(), pos.getY(), pos.getZ(),
				placed.getCenter().x, placed.getCenter().y, placed.getCenter().z);
	}

	/**
	 * Penetration counts only along an axis where the probe center sits off the cell center and the
	 * overlap goes deeper than a sliver.
	 */
	private static boolean axisAlignedShapeSubstantiallyPenetratesCell(AABB overlap, int x, int y, int z,
			double probeCenterX, double probeCenterY, double probeCenterZ) {
		// The overlap must reach more than a quarter block into the cell, measured from the face
		// on the side the probe leans toward. With the probe center at x + 0.2 (dx = -0.3), an
		// overlap whose maxX is x + 0.3 counts, but one whose maxX is x + 0.2 does not.
		double sliver = 0.25;
		double ccx = x + 0.5;
		double ccy = y + 0.5;
		double ccz = z + 0.5;
		double dx = probeCenterX - ccx;
		double dy = probeCenterY - ccy;
		double dz = probeCenterZ - ccz;
		// A probe centered within 0.05 on an axis leans neither way, so that axis can never report
		// penetration.
		double axisEps = 0.05;
		if (dx < -axisEps && overlap.maxX - x > sliver) {
			return true;
		}
		if (dx > axisEps && x + 1.0 - overlap.minX > sliver) {
			return true;
		}
		if (dy < -axisEps && overlap.maxY - y > sliver) {
			return true;
		}
		if (dy > axisEps && y + 1.0 - overlap.minY > sliver) {
			return true;
		}
		if (dz < -axisEps && overlap.maxZ - z > sliver) {
			return true;
		}
		return dz > axisEps && z + 1.0 - overlap.minZ > sliver;
	}

	private static boolean isFullCubePlacement(VoxelShape placedLocal) {
		if (placedLocal.isEmpty()) {
			return false;
		}
		AABB bounds = placedLocal.bounds();
		// The 1.0e-4 slack on each face absorbs float error in shape bounds.
		return bounds.minX <= 1.0e-4 && bounds.minY <= 1.0e-4 && bounds.minZ <= 1.0e-4
				&& bounds.maxX >= 1.0 - 1.0e-4 && bounds.maxY >= 1.0 - 1.0e-4 && bounds.maxZ >= 1.0 - 1.0e-4;
	}

	/** Carpets, rails, trapdoors, non-double slabs, redstone wire, snow layers and pressure plates. */
	private static boolean isAllowedThinFloorCover(BlockState state) {
		if (state.is(BlockTags.WOOL_CARPETS) || state.is(BlockTags.RAILS)) {
			return true;
		}
		if (state.is(BlockTags.TRAPDOORS)) {
			return true;
		}
		if (state.is(BlockTags.SLABS)) {
			// A slab-tagged block that is not a SlabBlock always counts. A real double slab never
			// counts.
			return !(state.getBlock() instanceof SlabBlock)
					|| state.getValue(SlabBlock.TYPE) != SlabType.DOUBLE;
		}
		if (state.is(Blocks.REDSTONE_WIRE)) {
			return true;
		}
		var block = state.getBlock();
		// The class checks also accept these blocks when they are missing from the tags.
		return block instanceof SnowLayerBlock
				|| block instanceof SlabBlock
				|| block instanceof TrapDoorBlock
				|| block instanceof PressurePlateBlock
				|| block instanceof WeightedPressurePlateBlock;
	}

	/** True when the collision shape (or, failing that, the outline shape) has a top above the cell floor. */
	private static boolean blockHasWalkableSurface(BlockGetter level, BlockPos pos, BlockState state) {
		var shape = state.getCollisionShape(level, pos);
		if (shape.isEmpty()) {
			shape = state.getShape(level, pos);
		}
		// A shape whose top lies flat on the cell floor gives nothing to stand on.
		return !shape.isEmpty() && shape.max(Direction.Axis.Y) > 0;
	}

	/**
	 * Height of the block's top surface inside the cell (0..1), e.g. 0.5 for a bottom slab.
	 */
	private static double surfaceTopWithinCell(BlockGetter level, BlockPos cell) {
		BlockState st = level.getBlockState(cell);
		// Vegetation and TARDIS structure blocks report no height, so the shell never sits on top
		// of them.
		if (isVegetationNoSupport(st)) {
			return 0.0;
		}
		if (isTardisStructureBlock(st.getBlock())) {
			return 0.0;
		}
		var block = st.getBlock();
		if (block instanceof SnowLayerBlock) {
			// Layers are capped at 7, so a full eight-layer snow block reports 7/8, the same as a
			// snow block. Three layers give 0.375.
			int layers = Math.min(st.getValue(SnowLayerBlock.LAYERS), 7);
			return layers / 8.0;
		}
		if (st.is(Blocks.SNOW_BLOCK)) {
			return 7.0 / 8.0;
		}
		if (block instanceof SlabBlock) {
			return switch (st.getValue(SlabBlock.TYPE)) {
				case TOP -> 1.0;
				case DOUBLE -> 1.0;
				case BOTTOM -> 0.5;
			};
		}
		if (block instanceof TrapDoorBlock || st.is(BlockTags.TRAPDOORS)) {
			var trapShape = st.getCollisionShape(level, cell);
			if (trapShape.isEmpty()) {
				trapShape = st.getShape(level, cell);
			}
			// The real trapdoor shape wins. The closed-state table is used only when both shapes
			// are empty. An open trapdoor with no shape falls through to the generic lookup.
			if (!trapShape.isEmpty()) {
				return trapShape.max(Direction.Axis.Y);
			}
			if (!st.getValue(TrapDoorBlock.OPEN)) {
				return st.getValue(TrapDoorBlock.HALF) == Half.TOP ? 1.0 : 3.0 / 16.0;
			}
		}
		var shape = st.getCollisionShape(level, cell);
		if (shape.isEmpty()) {
			shape = st.getShape(level, cell);
		}
		if (!shape.isEmpty()) {
			return shape.max(Direction.Axis.Y);
		}
		// With no shape at all, the height comes from the thin-cover table, which gives 0 for
		// anything it does not list.
		return thinCoverFallbackSurfaceTop(st);
	}

	/**
	 * {@link #surfaceTopWithinCell}, falling back to the thin-cover table when that finds no surface
	 * on a thin floor cover.
	 */
	private static double restingSurfaceTopWithinCell(BlockGetter level, BlockPos cell) {
		double top = surfaceTopWithinCell(level, cell);
		// Any top above 1.0e-4 is taken as found. Only an effectively zero top falls back to the
		// thin-cover table.
		if (top > 1.0e-4) {
			return top;
		}
		if (isThinFloorCoverAt(level, cell)) {
			return thinCoverFallbackSurfaceTop(level.getBlockState(cell));
		}
		return top;
	}

	private static double thinCoverFallbackSurfaceTop(BlockState st) {
		var block = st.getBlock();
		if (block instanceof SlabBlock) {
			return switch (st.getValue(SlabBlock.TYPE)) {
				case TOP, DOUBLE -> 1.0;
				case BOTTOM -> 0.5;
			};
		}
		if (block instanceof TrapDoorBlock) {
			if (st.getValue(TrapDoorBlock.OPEN)) {
				return 0.0;
			}
			return st.getValue(TrapDoorBlock.HALF) == Half.TOP ? 1.0 : 3.0 / 16.0;
		}
		if (block instanceof SnowLayerBlock) {
			int layers = Math.min(st.getValue(SnowLayerBlock.LAYERS), 7);
			return layers / 8.0;
		}
		if (st.is(Blocks.SNOW_BLOCK)) {
			return 7.0 / 8.0;
		}
		// Carpet is one pixel high.
		if (st.is(BlockTags.WOOL_CARPETS)) return 1.0 / 16.0;
		return 0.0;
	}

	@Nullable
	public static BlockPos placementSupportUnderClick(BlockGetter level,
			BlockPos clicked, Direction clickedFace) {
		// Missing inputs and air give no support rather than an error.
		if (level == null || clicked == null) {
			return null;
		}
		BlockState state = level.getBlockState(clicked);
		if (state.isAir()) {
			return null;
		}
		boolean hasCollision = !state.getCollisionShape(level, clicked).isEmpty();
		boolean cover = isThinFloorCoverAt(level, clicked)
				|| shellRestsOnThinCover(level, clicked)
				|| (hasCollision && state.canBeReplaced());
		double top = surfaceTopWithinCell(level, clicked);
		// Partial means a resting support whose top is strictly between the cell floor and just
		// under full height.
		boolean partial = shellRestsOn(level, clicked) && top > 0.0 && top < 1.0 - 1.0e-4;
		// A click on the top face accepts any resting support. A click on any other face accepts
		// only covers or partial-height blocks, so a full block clicked on its side gives null.
		if (clickedFace == Direction.UP && (cover || partial || shellRestsOn(level, clicked))) {
			return clicked;
		}
		if (!cover && !partial) {
			return null;
		}
		return clicked;
	}

	public static BlockPos placementAnchorAboveSupport(BlockGetter level, BlockPos support) {
		BlockPos anchor = support.above();
		double top = support.getY() + surfaceTopWithinCell(level, support);
		int guard = 0;
		// The loop only runs when the support's top reaches above its own cell, such as a 1.5-high
		// collision top. Such a top raises the anchor once to support + 2. The guard caps the
		// climb at three extra blocks.
		while (guard++ < 3 && top > anchor.getY() + 1.0e-4) {
			anchor = anchor.above();
		}
		return anchor;
	}

	public static boolean shellSupported(BlockGetter level, BlockPos pos) {
		// The cell two below counts only when it is full-height or needs a free cell above.
		return shellRestsOn(level, pos.below()) || shellRestsOnFullOrTall(level, pos.below(2));
	}

	/**
	 * Shell body can sit on this cell: not air, vegetation or a TARDIS structure block, and either a
	 * walkable thin floor cover or a solid / colliding block.
	 */
	public static boolean shellRestsOn(BlockGetter level, BlockPos belowPos) {
		BlockState s = level.getBlockState(belowPos);
		if (s.isAir()) {
			return false;
		}
		if (isVegetationNoSupport(s)) {
			return false;
		}
		if (isTardisStructureBlock(s.getBlock())) {
			return false;
		}
		if (isAllowedThinFloorCover(s) && blockHasWalkableSurface(level, belowPos, s)) {
			return true;
		}
		// A replaceable block still supports when it has collision, and a non-replaceable block
		// supports even without collision.
		return !s.canBeReplaced() || !s.getCollisionShape(level, belowPos).isEmpty();
	}

	/** World Y of the top surface of the block in {@code belowPos}. */
	public static double supportSurfaceWorldY(BlockGetter level, BlockPos belowPos) {
		return belowPos.getY() + surfaceTopWithinCell(level, belowPos);
	}

	/** True only for a full cube top — thin floor covers are not. */
	public static boolean shellRestsOnFullBlock(BlockGetter level, BlockPos belowPos) {
		BlockState s = level.getBlockState(belowPos);
		if (s.isAir()) {
			return false;
		}
		if (isVegetationNoSupport(s)) {
			return false;
		}
		if (isTardisStructureBlock(s.getBlock())) {
			return false;
		}
		// Stacked slabs that form a full block are tested before the thin-cover rejection, so they
		// can still count as a full-block support.
		if (slabColumnFormsFullBlock(level, belowPos)) {
			return surfaceTopWithinCell(level, belowPos) >= 1.0 - 1.0e-4;
		}
		if (isAllowedThinFloorCover(s)) {
			return false;
		}
		// Replaceable non-colliders are never structural supports.
		if (s.canBeReplaced() && s.getCollisionShape(level, belowPos).isEmpty()) {
			return false;
		}
		return surfaceTopWithinCell(level, belowPos) >= 1.0 - 1.0e-4;
	}

	/**
	 * Full block support whose top is full height or which needs a free cell above.
	 */
	public static boolean shellRestsOnFullBlockOrTall(BlockGetter level, BlockPos belowPos) {
		return shellRestsOnFullBlock(level, belowPos)
				&& (surfaceTopWithinCell(level, belowPos) >= 1.0 - 1.0e-4
					|| needsFreeCellAbove(level, belowPos));
	}

	/** Bushes and plant-like blocks (matched by class name) are not shell supports. */
	private static boolean isVegetationNoSupport(BlockState state) {
		var block = state.getBlock();
		if (block instanceof BushBlock) {
			return true;
		}
		// Any block whose class simple name contains one of these words matches, including classes
		// from other mods.
		String name = block.getClass().getSimpleName();
		return name.contains("Cactus") || name.contains("SugarCane") || name.contains("Bamboo")
				|| name.contains("Vine") || name.contains("Kelp") || name.contains("Seagrass")
				|| name.contains("SeaPickle");
	}

	/**
	 * Support cell with a full-height top, or one that needs a free cell above.
	 */
	public static boolean shellRestsOnFullOrTall(BlockGetter level, BlockPos belowPos) {
		return shellRestsOn(level, belowPos)
				&& (surfaceTopWithinCell(level, belowPos) >= 1.0
					|| needsFreeCellAbove(level, belowPos));
	}

	/** Support cell that is a thin floor cover or has a partial-height top. */
	public static boolean shellRestsOnThinCover(BlockGetter level, BlockPos belowPos) {
		if (!shellRestsOn(level, belowPos)) {
			return false;
		}
		// Supports that need the cell above free are never treated as thin covers.
		if (needsFreeCellAbove(level, belowPos)) {
			return false;
		}
		if (isThinFloorCoverAt(level, belowPos)) {
			return true;
		}
		double top = surfaceTopWithinCell(level, belowPos);
		// Bounds are exclusive, so an empty top (0) or a full top (1) is not partial.
		return top > 0.0 && top < 1.0;
	}

	public static BlockPos landingBlockForShell(BlockGetter level, double feetX, double feetY, double feetZ) {
		return landingBlockForShell(level, feetX, feetY, feetZ, false);
	}

	public static BlockPos landingBlockForShellFragileAware(BlockGetter level, double feetX, double feetY, double feetZ) {
		return landingBlockForShell(level, feetX, feetY, feetZ, true);
	}

	private static BlockPos landingBlockForShell(BlockGetter level, double feetX, double feetY, double feetZ,
			boolean fragileAware) {
		BlockPos feetCell = BlockPos.containing(feetX, feetY, feetZ);
		BlockPos fromFeet = landingRestPos(level, feetCell, fragileAware);
		double restYFeet = fromFeet.getY() - restLift(level, fromFeet, fragileAware);

		BlockPos fromBelow = landingRestPos(level, feetCell.below(), fragileAware);
		double restYBelow = fromBelow.getY() - restLift(level, fromBelow, fragileAware);

		double surfaceAtFeet = landingProbeRestSurfaceY(level, feetX, feetY, feetZ, fragileAware);
		// NaN means no resting surface was found under the probe, so the feet are never treated as
		// flush.
		boolean flushOnSurface = !Double.isNaN(surfaceAtFeet)
				&& Math.abs(feetY - surfaceAtFeet) <= 0.05;

		// Rest on the lower cell only when it is strictly lower, the feet are within 1.25 above
		// it, and the feet are not already flush with a surface. With feet at 64.3, a feet-cell
		// rest of 64.0 and a lower rest of 63.5, the lower cell wins unless the feet sit flush.
		if (restYBelow < restYFeet - 0.01 && feetY - restYBelow <= 1.25 && !flushOnSurface) {
			return fromBelow;
		}
		return fromFeet;
	}

	/** Resting surface under the probe column; fragile-aware first tries the feet rest surface. */
	private static double landingProbeRestSurfaceY(BlockGetter level, double feetX, double feetY,
			double feetZ, boolean fragileAware) {
		if (fragileAware) {
			double y = feetRestSurfaceY(level, feetX, feetY, feetZ);
			if (!Double.isNaN(y)) {
				return y;
			}
		}
		BlockPos cell = BlockPos.containing(feetX, feetY, feetZ);
		BlockPos rest = landingRestPos(level, cell, fragileAware);
		return rest.getY() - restLift(level, rest, fragileAware);
	}

	private static double restLift(BlockGetter level, BlockPos doorPos, boolean fragileAware) {
		// Fragile-aware lift is measured for a north-facing, non-diagonal shell of the default
		// type with no grid offset, whatever the actual shell is.
		return fragileAware
				? shellRestLift(level, doorPos, Direction.NORTH, false, DEFAULT_TYPE,
						TardisExteriorGridOffset.Offset.ZERO)
				: restLift(level, doorPos);
	}

	public static BlockPos landingBlockForShell(BlockGetter level, double centerX, double feetY,
			double centerZ, Direction facing, TardisExteriorGridOffset.Offset grid) {
		return landingBlockForShell(level, centerX, feetY, centerZ, facing, false, grid);
	}

	public static BlockPos landingBlockForShell(BlockGetter level, double centerX, double feetY,
			double centerZ, Direction facing, boolean diagonal, TardisExteriorGridOffset.Offset grid) {
		return landingBlockForShell(level, centerX, feetY, centerZ, facing, diagonal, grid, false);
	}

	public static BlockPos landingBlockForShellFragileAware(BlockGetter level, double centerX,
			double feetY, double centerZ, Direction facing, boolean diagonal,
			TardisExteriorGridOffset.Offset grid) {
		return landingBlockForShell(level, centerX, feetY, centerZ, facing, diagonal, grid, true);
	}

	/**
	 * Door anchor for a shell whose feet are at {@code feetY}: the anchor column from the center,
	 * raised by the shell rest lift, pulled down one block when only the lower footprint is directly
	 * supported and close enough.
	 */
	public static BlockPos landingAnchorFromFeet(BlockGetter level, double centerX, double feetY,
			double centerZ, Direction facing, boolean diagonal, TardisExteriorGridOffset.Offset grid,
			ResourceLocation type) {
		BlockPos axPos = TardisExteriorGridOffset.anchorFromCenter(centerX, centerZ, facing, diagonal, grid);
		int ax = axPos.getX();
		int az = axPos.getZ();

		// The first floor picks the door row used to measure the lift. The second floor adds the
		// lift and re-floors. With feetY 64.6 and a lift of 0.5, the door row becomes 65. The
		// 1.0e-4 stops 64.99999 from flooring to 64.
		int doorY = Mth.floor(feetY + 1.0e-4);
		double lift = shellRestLift(level, new BlockPos(ax, doorY, az), facing, diagonal, type, grid);
		doorY = Mth.floor(feetY + lift + 1.0e-4);
		BlockPos anchor = new BlockPos(ax, doorY, az);
		// Without footprint support at the computed row, the surface probe from feetY decides
		// instead.
		if (!footprintSupported(level, anchor, facing, diagonal, type, grid)) {
			// Footprint not supported here: fall back to surface resolution for the cell containing feetY.
			return landingBlockForShellFragileAware(level, centerX, feetY, centerZ, facing, diagonal, grid);
		}
		return doorCellAboveSupport(level,
				pullDownGravityLandingAnchor(level, anchor, feetY, facing, diagonal, type, grid));
	}

	/**
	 * Landing rest cell for {@code cell} when the shell can rest on it; otherwise {@code cell} itself.
	 */
	public static BlockPos doorCellAboveSupport(BlockGetter level, BlockPos cell) {
		// A null level or cell, or a cell the shell cannot rest on, comes back unchanged.
		if (level == null || cell == null || !shellRestsOn(level, cell)) {
			return cell;
		}
		return landingRestPos(level, cell);
	}

	/** Moves the anchor one block down when only the lower footprint is directly supported and within reach. */
	private static BlockPos pullDownGravityLandingAnchor(BlockGetter level, BlockPos anchor, double feetY,
			Direction facing, boolean diagonal, ResourceLocation type, TardisExteriorGridOffset.Offset grid) {
		// A directly supported anchor is kept as it is. Otherwise the anchor moves down only when
		// the row below is directly supported.
		if (footprintDirectlySupported(level, anchor, facing, diagonal, type, grid)) {
			return anchor;
		}
		BlockPos lower = anchor.below();
		if (!footprintDirectlySupported(level, lower, facing, diagonal, type, grid)) {
			return anchor;
		}
		double lowerFeet = lower.getY() - shellRestLift(level, lower, facing, diagonal, type, grid);
		// This uses the same 1.25 reach as the two-cell landing probe, so a shell never drops
		// farther than that.
		if (feetY - lowerFeet > 1.25) {
			return anchor;
		}
		return lower;
	}

	private static BlockPos landingBlockForShell(BlockGetter level, double centerX, double feetY,
			double centerZ, Direction facing, boolean diagonal, TardisExteriorGridOffset.Offset grid,
			boolean fragileAware) {
		BlockPos anchor = TardisExteriorGridOffset.anchorFromCenter(centerX, centerZ, facing, diagonal, grid);
		Vec3 canonical = TardisExteriorGridOffset.shellCenter(anchor, facing, diagonal, grid);
		BlockPos probed = landingBlockForShell(level, canonical.x, feetY, canonical.z, fragileAware);
		// Only the Y comes from the probe. X and Z stay on the grid-snapped anchor, and the probe
		// ran at the canonical center of that anchor.
		return new BlockPos(anchor.getX(), probed.getY(), anchor.getZ());
	}

	/** Feet Y of the shell once landed from the given feet position. */
	public static double landingRestY(BlockGetter level, double feetX, double feetY, double feetZ) {
		BlockPos rest = landingBlockForShell(level, feetX, feetY, feetZ);
		return rest.getY() - restLift(level, rest);
	}

	public static double landingRestY(BlockGetter level, double centerX, double feetY,
			double centerZ, Direction facing, TardisExteriorGridOffset.Offset grid) {
		return landingRestY(level, centerX, feetY, centerZ, facing, false, grid);
	}

	public static double landingRestY(BlockGetter level, double centerX, double feetY,
			double centerZ, Direction facing, boolean diagonal, TardisExteriorGridOffset.Offset grid,
			ResourceLocation type) {
		return landingRestY(level, centerX, feetY, centerZ, facing, diagonal, grid, type, false);
	}

}
