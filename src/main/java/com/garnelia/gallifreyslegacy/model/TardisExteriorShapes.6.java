package com.garnelia.gallifreyslegacy.model;
import com.garnelia.gallifreyslegacy.TardisMod;
import com.garnelia.gallifreyslegacy.block.TardisDoorProxyBlock;
import com.garnelia.gallifreyslegacy.block.TardisExteriorBlock;
import com.garnelia.gallifreyslegacy.block.TardisInteriorDoorBlock;
import com.garnelia.gallifreyslegacy.blockentity.TardisExteriorBlockEntity;
import com.garnelia.gallifreyslegacy.blockentity.TardisInteriorDoorBlockEntity;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DirtPathBlock;
import net.minecraft.world.level.block.FarmBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Exterior TARDIS block shapes: footprints, collision and natural landing support.
 */
public final class TardisExteriorShapes {
	/** Exterior shell geo + footprint type for static shapes — default Factory Exterior. */
    public static final ResourceLocation DEFAULT_TYPE = TardisMod.id("exteriors/factory");

    /**
     * Panel states are stored as int bits so that key equality covers them.
     */
    private record CollisionSlotKey(ResourceLocation type, Direction facing, int panelsBits,
                                    int perp, int depth, int y) {
    }

    /**
     * Lift is keyed in sixteenths, so lifts that map to the same sixteenth share one cached shape.
     * That shape is built from the exact lift of whichever caller first filled the entry.
     */
    private record LoweredCollisionKey(CollisionSlotKey slot, short liftSixteenths) {
    }

    /** Lowered hull collision cache, keyed per slot and lift. */
    private static final Map<LoweredCollisionKey, VoxelShape> LOWERED_COLLISION_CACHE =
            new ConcurrentHashMap<>();

    private static final PanelStates RESTING_PANELS;

    private static final PanelStates SHELL_BODY_ONLY_PANELS;

    public record SlotKey(int perpOffset, int depthOffset, int yOffset) {
        public boolean inLimits() {
            // Perp and depth each stay within -3..3 and Y within 0..7, so a footprint fits in
            // 7x7x8 slots above the door block.
            return Math.abs(perpOffset) <= 3 && Math.abs(depthOffset) <= 3 && yOffset >= 0 && yOffset <= 7;
        }
    }

    public record PanelStates(boolean leftClosed, boolean rightClosed, boolean leftOpen, boolean rightOpen) {
    }

    /** Door-local XZ bounds of a footprint (cell centers, integer slots from origin). */
    private record LocalFootprintBounds(double minPerp, double maxPerp, double minDepth, double maxDepth) {
        /**
         * Bounds are immutable; each expand returns a new record.
         */
        LocalFootprintBounds expand(double perp, double depth) {
            return new LocalFootprintBounds(
                    Math.min(minPerp, perp), Math.max(maxPerp, perp),
                    Math.min(minDepth, depth), Math.max(maxDepth, depth));
        }

        /**
         * Infinite starting bounds make the first expand set both ends to that point. valid()
         * stays false until at least one point has been added.
         */
        static LocalFootprintBounds empty() {
            return new LocalFootprintBounds(Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY,
                    Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY);
        }

        boolean valid() {
            return minPerp <= maxPerp && minDepth <= maxDepth;
        }
    }

    /**
     * Footprint center in exterior-local cells (same space as {@link #collision}).
     */
    public record FootprintCenter(double perp, double depth) {
    }

	/**
	 * Rest Y of the door block using fragile-aware landing support.
	 */
	public static double landingRestYFragileAware(BlockGetter level,
	                                              double centerX, double feetY, double centerZ,
	                                              Direction facing, boolean diagonal,
	                                              TardisExteriorGridOffset.Offset grid, ResourceLocation type) {
		return landingRestY(level, centerX, feetY, centerZ, facing, diagonal, grid, type, true);
	}

	/**
	 * Rest Y of the door block: the landing block's Y minus the shell's rest lift.
	 * With {@code fragileAware} both the landing block and the lift use fragile-aware support.
	 */
	private static double landingRestY(BlockGetter level,
	                                   double centerX, double feetY, double centerZ,
	                                   Direction facing, boolean diagonal,
	                                   TardisExteriorGridOffset.Offset grid, ResourceLocation type,
	                                   boolean fragileAware) {
		// Both the landing block and the lift use the same support rule, so rest Y stays
		// consistent with the chosen landing cell.
		BlockPos rest = fragileAware
				? landingBlockForShellFragileAware(level, centerX, feetY, centerZ, facing, diagonal, grid)
				: landingBlockForShell(level, centerX, feetY, centerZ, facing, diagonal, grid);
		return rest.getY() - (fragileAware
				? shellRestLift(level, rest, facing, diagonal, type, grid)
				: restLift(level, rest, facing, diagonal, type, grid));
	}

	/**
	 * World Y of the exterior door block when the shell lands naturally at feetY, for the default exterior type.
	 */
	@Deprecated
	public static double landingRestY(BlockGetter level,
	                                  double centerX, double feetY, double centerZ,
	                                  Direction facing, boolean diagonal,
	                                  TardisExteriorGridOffset.Offset grid) {
		return landingRestY(level, centerX, feetY, centerZ, facing, diagonal, grid, DEFAULT_TYPE);
	}

	/** Center of resting-grid footprint cells at horizontal band y=0 (door-local slot offsets). */
	public static FootprintCenter footprintCenterOffset(ResourceLocation type, Direction facing) {
		int minPerp = 0;
		int maxPerp = 0;
		int minDepth = 0;
		int maxDepth = 0;
		boolean any = false;
		for (SlotKey slot : requiredSlots(type)) {
			if (slot.yOffset() != 0) continue;
			if (!isRestingFootprintCell(type, facing, slot.perpOffset(), slot.depthOffset())) continue;
			int perp = slot.perpOffset();
			int depth = slot.depthOffset();
			// The any flag stops the zero initial values from pulling the bounds toward the door
			// column. Resting perps 1..3 give a center of 2.0, not 1.5.
			if (!any) {
				minPerp = maxPerp = perp;
				minDepth = maxDepth = depth;
				any = true;
			} else {
				minPerp = Math.min(minPerp, perp);
				maxPerp = Math.max(maxPerp, perp);
				minDepth = Math.min(minDepth, depth);
				maxDepth = Math.max(maxDepth, depth);
			}
		}
		// A type with no ground-level resting cells is treated as centered on the door column.
		if (!any) return new FootprintCenter(0.0, 0.0);
		return new FootprintCenter((minPerp + maxPerp) / 2.0, (minDepth + maxDepth) / 2.0);
	}

	/** Largest horizontal distance from door column (perp,depth=0) through resting footprint. */
    public record RestingSpan(int maxPerpAbs, int maxDepthAbs, int maxY) {
        /**
         * Span (2, 1, 4) gives a horizontal span of 2.
         */
        public int horizontalSpan() {
            return Math.max(maxPerpAbs, maxDepthAbs);
        }
    }

    public static RestingSpan restingFootprintSpan(ResourceLocation type, Direction facing) {
        // Non-diagonal with no grid offset.
        return restingFootprintSpan(type, facing, false, TardisExteriorGridOffset.Offset.ZERO);
    }

    /**
     * Footprint span for natural seat Y — diagonal hulls use the max |X| and max |Z| of occupied
     * ground-level offsets whose column carries resting geometry; maxY covers all occupied offsets.
     */
	public static RestingSpan restingFootprintSpan(ResourceLocation type, Direction facing, boolean diagonal,
	                                               TardisExteriorGridOffset.Offset grid) {
		// Diagonal hulls have no perp/depth axes, so one span built from world X/Z is reported for
		// both.
		if (diagonal) {
			int maxX = 0;
			int maxZ = 0;
			int maxY = 0;
			// With the door at the origin, each column equals its own offset.
			BlockPos doorPos = BlockPos.ZERO;
			for (BlockPos off : diagonalOccupiedCellOffsets(type, facing, grid, true)) {
				// maxY counts every occupied offset, including those without resting geometry, and
				// clamps negative Y to 0.
				maxY = Math.max(maxY, Math.max(0, off.getY()));
				if (off.getY() != 0) continue;
				BlockPos column = doorPos.offset(off);
				if (!columnCarriesRestingGeometry(doorPos, column, facing, true, type, grid)) continue;
				maxX = Math.max(maxX, Math.abs(off.getX()));
				maxZ = Math.max(maxZ, Math.abs(off.getZ()));
			}
			int span = Math.max(maxX, maxZ);
			return new RestingSpan(span, span, maxY);
		}
        int maxPerpAbs = 0;
        int maxDepthAbs = 0;
        int maxY = 0;
        boolean any = false;
        for (SlotKey slot : requiredSlots(type)) {
            // maxY counts every required slot, while the horizontal extents count only
            // ground-level resting cells.
            maxY = Math.max(maxY, slot.yOffset());
            if (slot.yOffset() != 0) continue;
            if (!isRestingFootprintCell(type, facing, slot.perpOffset(), slot.depthOffset())) continue;
            maxPerpAbs = Math.max(maxPerpAbs, Math.abs(slot.perpOffset()));
            maxDepthAbs = Math.max(maxDepthAbs, Math.abs(slot.depthOffset()));
            any = true;
        }
        if (!any) return new RestingSpan(0, 0, maxY);
        return new RestingSpan(maxPerpAbs, maxDepthAbs, maxY);
    }

	/** World Y of the topmost resting footprint cell above the door block. */
	public static int restingShellFootprintTopCellY(BlockPos doorPos, Direction facing, boolean diagonal,
	                                                ResourceLocation type, TardisExteriorGridOffset.Offset grid) {
		// The top comes from the footprint definition alone; world blocks are not checked.
		return doorPos.getY() + restingFootprintSpan(type, facing, diagonal, grid).maxY();
	}

	public static int exteriorShellHighestOccupiedCellY(BlockGetter level, BlockPos doorPos, Direction facing,
	                                                    boolean diagonal, ResourceLocation type,
	                                                    TardisExteriorGridOffset.Offset grid) {
		int top = doorPos.getY();
		// When no exterior door is at doorPos, the door's own Y is returned and no cells are
		// probed.
		if (!(level.getBlockState(doorPos).getBlock() instanceof TardisExteriorBlock)) {
			return top;
		}
		if (diagonal) {
			for (BlockPos off : diagonalOccupiedCellOffsets(type, facing, grid, true)) {
				BlockPos cell = doorPos.offset(off);
				Block block = level.getBlockState(cell).getBlock();
				// Only cells really held by an exterior block or a proxy count, so an unbuilt cell
				// never raises the top.
				if (block instanceof TardisExteriorBlock || block instanceof TardisDoorProxyBlock) {
					top = Math.max(top, cell.getY());
				}
			}
			return top;
		}
		// Perp runs along the clockwise side of facing and depth along facing. With facing north,
		// perp points east.
		Direction side = facing.getClockWise();
		for (SlotKey slot : requiredSlots(type)) {
			BlockPos cell = doorPos.above(slot.yOffset())
					.relative(side, slot.perpOffset())
					.relative(facing, slot.depthOffset());
			Block block = level.getBlockState(cell).getBlock();
			if (block instanceof TardisExteriorBlock || block instanceof TardisDoorProxyBlock) {
				top = Math.max(top, cell.getY());
			}
		}
		return top;
	}

	/**
	 * World Y of the resting hull collision top.
	 */
	public static double exteriorShellCollisionTopWorldY(BlockGetter level, BlockPos doorPos, Direction facing,
	                                                     boolean diagonal, ResourceLocation type,
	                                                     TardisExteriorGridOffset.Offset grid,
	                                                     PanelStates panels) {
		return restingShellTopWorldY(level, doorPos, facing, diagonal, type, grid, panels);
	}

	/**
	 * {@code pos} is clear if its block Y is above {@code floor(shellTop)} of every exterior shell in
	 * {@code doorPoses}; an empty set is never clear.
	 */
	public static boolean hasVerticalClearanceAboveShell(BlockGetter level, BlockPos pos, Set<BlockPos> doorPoses) {
		// Any one shell that reaches pos makes it not clear. Entries that are no longer exterior
		// blocks are skipped, so a non-empty set holding only such entries counts as clear.
		for (BlockPos doorPos : doorPoses) {
			BlockState doorState = level.getBlockState(doorPos);
			if (!(doorState.getBlock() instanceof TardisExteriorBlock)) continue;
			Direction facing = doorState.getValue(TardisExteriorBlock.FACING);
			boolean diagonal = doorState.getValue(TardisExteriorBlock.DIAGONAL);
			ResourceLocation type = TardisExteriorBlock.exteriorTypeAt(level, doorPos);
			TardisExteriorGridOffset.Offset grid = TardisExteriorBlock.gridOffset(doorState);
			PanelStates panels = entityPanelStates(
					doorState.getValue(TardisExteriorBlock.OPEN_LEFT),
					doorState.getValue(TardisExteriorBlock.OPEN_RIGHT),
					type);
			double shellTopY = exteriorShellCollisionTopWorldY(
					level, doorPos, facing, diagonal, type, grid, panels);
			// The small epsilon keeps a top lying exactly on a block boundary from claiming the
			// block above. A top of 65.0 floors to 64, so Y 65 is clear; a top of 65.3 floors to
			// 65, so Y 65 is not clear.
			if (pos.getY() <= Math.floor(shellTopY - 1.0e-4)) {
				return false;
			}
		}
		return !doorPoses.isEmpty();
	}

	/** Uses the door's rest lift. Prefer the lift overload when available. */
	public static boolean proxySlotCarriesCollision(BlockGetter level, BlockPos doorPos, Direction facing,
	                                                ResourceLocation type, SlotKey slot,
	                                                TardisExteriorGridOffset.Offset grid) {
		// The lift is the door's non-diagonal rest lift.
		return proxySlotCarriesCollision(level, doorPos, facing, type, slot, grid,
				restLift(level, doorPos, facing, false, type, grid));
	}

    public static boolean proxySlotCarriesCollision(BlockGetter level, BlockPos doorPos, Direction facing,
                                                    ResourceLocation type, SlotKey slot,
                                                    TardisExteriorGridOffset.Offset grid,
                                                    double lift) {
        BlockState doorState = level.getBlockState(doorPos);
        if (doorState.getBlock() instanceof TardisInteriorDoorBlock) {
            BlockEntity be = level.getBlockEntity(doorPos);
			boolean linked = be instanceof TardisInteriorDoorBlockEntity interiorDoor
					&& interiorDoor.syncedPortalsLinked();
			PanelStates panels = interiorDoorPanelStates(level, doorPos, type);
			// A missing open property counts as not shut; only both flags present and false make
			// the door shut.
			boolean shut = doorState.hasProperty(TardisInteriorDoorBlock.OPEN_LEFT)
					&& doorState.hasProperty(TardisInteriorDoorBlock.OPEN_RIGHT)
					&& !doorState.getValue(TardisInteriorDoorBlock.OPEN_LEFT)
					&& !doorState.getValue(TardisInteriorDoorBlock.OPEN_RIGHT);
			return interiorProxySlotCarriesCollision(type, facing, panels, linked, shut,
					slot.perpOffset(), slot.depthOffset(), slot.yOffset(), lift);
		}
		if (doorState.getBlock() instanceof TardisExteriorBlock) {
			return TardisDoorProxyBlock.exteriorProxySlotCarriesCollision(level, doorPos, facing, type, grid,
					slot.perpOffset(), slot.depthOffset(), slot.yOffset());
		}
		PanelStates panels = entityPanelStates(
				doorState.getValue(TardisExteriorBlock.OPEN_LEFT),
				doorState.getValue(TardisExteriorBlock.OPEN_RIGHT),
				type);
		VoxelShape shape = collisionLowered(
				type, facing, false, panels,
				slot.perpOffset(), slot.depthOffset(), slot.yOffset(), lift, grid);
		return !shape.isEmpty();
	}

	/** Interior-door proxy collision decision. */
	public static boolean interiorProxySlotCarriesCollision(ResourceLocation geo, Direction facing,
	                                                        PanelStates panels,
	                                                        boolean portalsLinked, boolean shutBlockState,
	                                                        int perp, int depth, int y, double lift) {
		// For interior-door variants, cells off the door plane collide only with door panels, and
		// only while open and not clear for portal traversal.
		if (TardisDoorsGeoComposer.isInteriorDoorVariant(geo) && depth != 0) {
			if (!shutBlockState && !interiorSlotPortalTraversalClear(geo, facing, panels, perp, depth, y, portalsLinked)) {
				return !doorPanels(geo, facing, panels, perp, depth, y).isEmpty();
			}
			return false;
		}
		// Clear portal columns keep only the shell body collision.
		if (interiorSlotPortalTraversalClear(geo, facing, panels, perp, depth, y, portalsLinked)) {
			return !collisionLowered(geo, facing, SHELL_BODY_ONLY_PANELS, perp, depth, y, lift).isEmpty();
		}
		// Shut door: closed panel collision, falling back to the shut door shape at the origin cell.
		if (shutBlockState) {
			PanelStates closed = shutPanelStates(geo);
			VoxelShape closedShape = collisionLowered(geo, facing, closed, perp, depth, y, lift);
			// The shut-door fallback applies only at the origin cell, because other slots have no
			// shut shape to fall back on.
			if (closedShape.isEmpty() && perp == 0 && depth == 0 && y == 0) {
				closedShape = interiorDoorShutCollision(geo, facing, lift);
			}
			return !closedShape.isEmpty();
		}
		VoxelShape live = collisionLowered(geo, facing, panels, perp, depth, y, lift);
		return !live.isEmpty();
	}

	private static PanelStates interiorDoorPanelStates(BlockGetter level, BlockPos doorPos, ResourceLocation type) {
		BlockState doorState = level.getBlockState(doorPos);
		// With a block entity, panel solidity follows the door's bone state. Without one, it falls
		// back to the block-state open flags.
		if (level.getBlockEntity(doorPos) instanceof TardisInteriorDoorBlockEntity doorEntity) {
			return new PanelStates(
					TardisInteriorDoorBlock.isBonePanelClosedSolid(
							doorState, TardisInteriorDoorBlock.OPEN_LEFT, doorEntity, true),
					TardisInteriorDoorBlock.isBonePanelClosedSolid(
							doorState, TardisInteriorDoorBlock.OPEN_RIGHT, doorEntity, false),
					TardisInteriorDoorBlock.isBonePanelOpenSolid(
							doorState, TardisInteriorDoorBlock.OPEN_LEFT, doorEntity, true),
					TardisInteriorDoorBlock.isBonePanelOpenSolid(
							doorState, TardisInteriorDoorBlock.OPEN_RIGHT, doorEntity, false));
		}
		return entityPanelStates(
				doorState.getValue(TardisInteriorDoorBlock.OPEN_LEFT),
				doorState.getValue(TardisInteriorDoorBlock.OPEN_RIGHT),
				type);
	}

	public static boolean diagonalFootprintCellCarriesCollision(BlockGetter level, BlockPos doorPos, Direction facing,
	                                                            ResourceLocation type,
	                                                            TardisExteriorGridOffset.Offset grid,
	                                                            BlockPos cellOffset) {
		// The lift is the door's diagonal rest lift.
		return diagonalFootprintCellCarriesCollision(level, doorPos, facing, type, grid, cellOffset,
				restLift(level, doorPos, facing, true, type, grid));
	}

    public static boolean diagonalFootprintCellCarriesCollision(BlockGetter level, BlockPos doorPos, Direction facing,
                                                                ResourceLocation type,
                                                                TardisExteriorGridOffset.Offset grid,
                                                                BlockPos cellOffset,
                                                                double lift) {
        BlockState doorState = level.getBlockState(doorPos);
		if (doorState.getBlock() instanceof TardisExteriorBlock) {
			return TardisDoorProxyBlock.exteriorDiagonalFootprintCarriesCollision(level, doorPos, facing, type, grid,
					cellOffset);
		}
		// By this point the door block is never an exterior, so resting panels are used.
		PanelStates panels = doorState.getBlock() instanceof TardisExteriorBlock
				? entityPanelStates(
						doorState.getValue(TardisExteriorBlock.OPEN_LEFT),
						doorState.getValue(TardisExteriorBlock.OPEN_RIGHT),
						type)
				: RESTING_PANELS;
		return !diagonalCellCollision(type, facing, cellOffset, panels, lift, grid, true).isEmpty();
	}

	/** True if this world block is an exterior door block or a proxy owned by one. */
	public static boolean isExteriorShellBlock(BlockGetter level, BlockPos pos) {
		BlockState state = level.getBlockState(pos);
		if (state.getBlock() instanceof TardisExteriorBlock) return true;
		if (state.getBlock() instanceof TardisDoorProxyBlock) {
			// A proxy counts only while its owner is an exterior door; proxies owned by interior
			// doors do not.
			BlockPos door = TardisDoorProxyBlock.ownerDoorPos(pos, state);
			return level.getBlockState(door).getBlock() instanceof TardisExteriorBlock;
		}
		return false;
	}

	/** XZ inside resting hull footprint bounds — ignores slot gaps. */
    private static boolean cellWithinRestingFootprintHorizontalBounds(BlockPos doorPos, BlockPos cell,
                                                                      Direction facing, ResourceLocation type,
                                                                      TardisExteriorGridOffset.Offset grid) {
        LocalFootprintBounds bounds = shiftedRestingFootprintBounds(doorPos, facing, false, type, grid);
        if (bounds == null) return false;
        double[] local = localPerpDepth(cell.getX() + 0.5, cell.getZ() + 0.5, doorPos, facing);
        double perp = local[0];
        double depth = local[1];
        int minDepthSlot = minRestingDepthOffset(type, facing);
        // Cell centers are compared against bounds built from slot centers, so 0.501 admits the
        // neighbouring half cell. Bounds of -1..1 accept perp values from -1.501 to 1.501.
        double margin = 0.501; // include slot edges
        return perp >= bounds.minPerp() - margin && perp <= bounds.maxPerp() + margin
                && depth >= minDepthSlot - 0.45 && depth <= bounds.maxDepth() + margin;
    }

		/** Door cell the shell rests at, using strict support. */
		public static BlockPos landingRestPos(BlockGetter level, BlockPos pos) {
			return landingRestPos(level, pos, false);
		}

		/** Door cell the shell rests at, using fragile-aware support. */
		public static BlockPos landingRestPosFragileAware(BlockGetter level, BlockPos pos) {
			return landingRestPos(level, pos, true);
		}

		/**
		 * Scans down from {@code doorCell} to the first cell whose footprint is supported and returns its
		 * rest cell; without support returns the cell at the build floor. Off-server uses {@link #landingRestPos}.
		 */
		public static BlockPos naturalRestDoorCell(BlockGetter level, BlockPos doorCell, Direction facing,
		                                           boolean diagonal, ResourceLocation type,
		                                           TardisExteriorGridOffset.Offset grid) {
			if (level instanceof ServerLevel server) {
				int minY = level.getMinBuildHeight();
				// The scan includes the build floor itself. If no footprint is supported, the
				// floor cell is returned without passing through landingRestPos.
				for (int y = doorCell.getY(); y >= minY; y--) {
					BlockPos probe = new BlockPos(doorCell.getX(), y, doorCell.getZ());
					if (TardisExteriorBlockEntity.footprintSupported(server, probe, facing, diagonal, type, grid)) {
						return landingRestPos(level, probe);
					}
				}
				return new BlockPos(doorCell.getX(), minY, doorCell.getZ());
			}
			// Off the server footprint support is not checked, and the requested cell goes
			// straight through strict landing.
			return landingRestPos(level, doorCell);
		}

		private static BlockPos landingRestPos(BlockGetter level, BlockPos pos, boolean fragileAware) {
			BlockPos target = pos;
			// If neither the target nor the cell below gives support but thin cover lies two
			// below, the shell drops one cell. Otherwise, if only the cell below is thin cover, it
			// also drops one cell.
			if (!restsOn(level, target, fragileAware)
					&& !restsOn(level, target.below(), fragileAware)
					&& restsOnThinCover(level, target.below(2), fragileAware)) {
				target = target.below();
			} else if (!restsOn(level, target, fragileAware) && restsOnThinCover(level, target.below(), fragileAware)) {
				target = target.below();
			}
			// Once a supporting cell is found, the door sits in the cell above it.
			if (restsOn(level, target, fragileAware)) {
				target = target.above();
			}
			// Climb up to three blocks while the support surface below sticks above the target.
			int climb = 0;
			// The counter is incremented before the surface test, so the target climbs at most
			// three cells. The 1.0e-4 tolerance stops a surface lying exactly at the target's Y
			// from triggering a climb.
			while (climb++ < 3 && supportSurfaceWorldY(level, target.below()) > target.getY() + 1.0e-4) {
				target = target.above();
			}
			return target;
		}

	private static boolean restsOn(BlockGetter level, BlockPos pos, boolean fragileAware) {
		return fragileAware
				? shellRestsOnForLanding(level, pos)
				: shellRestsOn(level, pos);
	}

	/**
	 * True when the shell rests directly on a solid top-filling block below {@code pos} (full block,
	 * dirt path, farmland, slab column) — not on thin floor cover.
	 */
	public static boolean restsDirectlyOnFullBlock(BlockGetter level, BlockPos pos) {
		BlockPos below = pos.below();
		// A slab column filling the block is accepted before the thin-cover rejection is tried.
		if (slabColumnFormsFullBlock(level, below)) {
			return true;
		}
		BlockState belowState = level.getBlockState(below);
		if (isThinFloorCoverAt(level, below)) {
			return false;
		}
		VoxelShape shape = belowState.getCollisionShape(level, below);
		// Dirt path and farmland fall short of a full block, so they are accepted despite a top
		// below 1.0.
		return !shape.isEmpty() && (shape.max(Direction.Axis.Y) >= 1.0 || needsFreeCellAbove(level, below));
	}

	/** Support dips (dirt path, farmland) need the cell above free for the TARDIS to rest. */
	public static boolean needsFreeCellAbove(BlockGetter level, BlockPos pos) {
		Block block = level.getBlockState(pos).getBlock();
		return block instanceof DirtPathBlock || block instanceof FarmBlock;
	}

	/**
	 * Collision lowered by {@code lift}, cached per slot and lift in sixteenths.
	 */
	public static VoxelShape collisionLowered(ResourceLocation type, Direction facing,
	                                          PanelStates panels, int perp, int depth, int y,
	                                          double lift) {
		short liftKey = liftSixteenths(lift);
		// A lift that maps to zero sixteenths bypasses the cache and returns the unlowered
		// collision directly.
		if (liftKey == 0) {
			return collision(type, facing, panels, perp, depth, y);
		}
		// Panel states are packed into the key, so each open/closed combination is cached
		// separately for the same slot and lift.
		CollisionSlotKey slot = new CollisionSlotKey(type, facing, panelBits(panels), perp, depth, y);
		LoweredCollisionKey key = new LoweredCollisionKey(slot, liftKey);
		return LOWERED_COLLISION_CACHE.computeIfAbsent(key,
				k -> buildCollisionLowered(type, facing, panels, perp, depth, y, lift));
	}

}
