package com.garnelia.gallifreyslegacy.model;
import com.garnelia.gallifreyslegacy.TardisMod;
import com.garnelia.gallifreyslegacy.block.TardisDoorProxyBlock;
import com.garnelia.gallifreyslegacy.block.TardisExteriorBlock;
import com.garnelia.gallifreyslegacy.block.TardisInteriorDoorBlock;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * All state is static; caches are concurrent maps keyed by type, facing and slot, and are emptied
 * on geo reload.
 */
public final class TardisExteriorShapes {

	public record ModelBox(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {}
	private TardisExteriorShapes() {}

	/** Default exterior model. */
	public static final ResourceLocation DEFAULT_TYPE = TardisMod.id("exteriors/factory");

	/** Maximum reach (blocks) for clicking the closed exterior door. */
	public static final double DOOR_INTERACTION_REACH = 1.5;
	/** Reach for clicking the open vestibule door. */
	public static final double VESTIBULE_DOOR_REACH = 4.5;

	/** Reach from eye to the nearest point of the open interior doorway. */
	public static final double INTERIOR_DOOR_INTERACTION_REACH = 1.5;
	/** How far the interior portal plane sits proud of the aperture wall. */
	public static final double INTERIOR_PORTAL_ROOM_NUDGE = 0.01;

	/** Vestibule floor-slab height above the exterior marker, in 1/16ths. */
	private static final double VESTIBULE_FLOOR_SLAB_SIXTEENTHS = 1.0;
	/** Headroom of the open vestibule above the marker, in 1/16ths (two blocks). */
	private static final double VESTIBULE_HEADROOM_SIXTEENTHS = 32.0;

	/** Padding (blocks) added around the interior door's bounds for reliable clicks. */
	private static final double INTERIOR_DOOR_VERT_PAD = 0.35;
	/**
	 * Padding is added on Y and Z only; X keeps the shape's own extent. A box from y 0 to 2 grows
	 * to -0.35 to 2.35.
	 */
	private static final double INTERIOR_DOOR_DEPTH_PAD = 0.22;
	private static final double INTERIOR_DOOR_AIM_RANGE = 3.25;
	/** Aim range for door types that are not interior doors. */
	private static final double DOOR_AIM_RANGE = 2.25;

	/**
	 * An empty shape is returned as is, so bounds() is never taken on it. Anything else collapses
	 * to one padded box.
	 */
	private static VoxelShape inflateInteriorDoorInteractionShape(VoxelShape shape) {
		if (shape.isEmpty()) {
			return shape;
		}
		AABB b = shape.bounds();
		return Shapes.create(
			b.minX,
			b.minY - INTERIOR_DOOR_VERT_PAD,
			b.minZ - INTERIOR_DOOR_DEPTH_PAD,
			b.maxX,
			b.maxY + INTERIOR_DOOR_VERT_PAD,
			b.maxZ + INTERIOR_DOOR_DEPTH_PAD
		);
	}

	private static double interiorDoorAimRange(ResourceLocation type) {
		return TardisDoorsGeoComposer.isInteriorDoorVariant(type)
			? INTERIOR_DOOR_AIM_RANGE
			: DOOR_AIM_RANGE;
	}

	private static double doorInteractionReach(ResourceLocation type) {
		if (TardisDoorsGeoComposer.isInteriorDoorVariant(type)) {
			return INTERIOR_DOOR_INTERACTION_REACH;
		}
		return DOOR_INTERACTION_REACH;
	}

	/** Interior doors with an open leaf get a looser reach. */
	public static double interiorDoorInteractionReach(ResourceLocation type, boolean anyLeafOpen) {
		double base = doorInteractionReach(type);
		if (anyLeafOpen && TardisDoorsGeoComposer.isInteriorDoorVariant(type)) {
			// Any open leaf raises an interior door's reach to at least 3.0 blocks; other door
			// types keep their base reach.
			return Math.max(base, 3.0);
		}
		return base;
	}

	/** Per-exterior-type cache of shape bundles. */
	private static final Map<ResourceLocation, ShapeBundle> CACHE = new ConcurrentHashMap<>();

	/** Cache key for the shifted diagonal shape maps. */
	private record ShiftedDiagonalKey(ResourceLocation type, Direction facing, int perpStep, int depthStep, int panelsBits) {}

	/** Memoized shifted-plane diagonal maps. */
	private static final Map<ShiftedDiagonalKey, Map<BlockPos, VoxelShape>> SHIFTED_DIAG_CACHE = new ConcurrentHashMap<>();

	/** Shifted counterpart of the open-vestibule diagonal map, kept in its own cache. */
	private static final Map<ShiftedDiagonalKey, Map<BlockPos, VoxelShape>> SHIFTED_VESTIBULE_DIAG_CACHE = new ConcurrentHashMap<>();
	private static final Map<ShiftedDiagonalKey, Map<BlockPos, VoxelShape>> SHIFTED_ENTRY_DIAG_CACHE = new ConcurrentHashMap<>();

	/** Per-slot contribution shapes: body + door panels OR'd together, no lift. */
	private record CollisionSlotKey(ResourceLocation type, Direction facing, int panelsBits, int perp, int depth, int y) {}
	/**
	 * The lift is stored in sixteenths, so lowered entries are keyed by the rounded lift, not the
	 * raw double.
	 */
	private record LoweredCollisionKey(CollisionSlotKey slot, short liftSixteenths) {}
	private record OutlineSlotKey(ResourceLocation type, Direction facing, int perp, int depth, int y) {}
	private record LoweredOutlineKey(OutlineSlotKey slot, short liftSixteenths) {}

	private record DiagonalCellLiftKey(ResourceLocation type, Direction facing, int ox, int oy, int oz,
			int panelsBits, short liftSixteenths, int gridPerp, int gridDepth, boolean shellDiagonal) {}
	private record GridShiftedLoweredKey(LoweredCollisionKey lowered, int gridPerp, int gridDepth, boolean shellDiagonal) {}
	private record GridShiftedOutlineKey(LoweredOutlineKey outline, int gridPerp, int gridDepth, boolean shellDiagonal) {}
	private static final Map<CollisionSlotKey, VoxelShape> COLLISION_SLOT_CACHE = new ConcurrentHashMap<>();
	private static final Map<LoweredCollisionKey, VoxelShape> LOWERED_COLLISION_CACHE = new ConcurrentHashMap<>();
	private static final Map<OutlineSlotKey, VoxelShape> OUTLINE_SLOT_CACHE = new ConcurrentHashMap<>();
	private static final Map<LoweredOutlineKey, VoxelShape> LOWERED_OUTLINE_CACHE = new ConcurrentHashMap<>();
	private static final Map<DiagonalCellLiftKey, VoxelShape> DIAGONAL_CELL_LIFT_CACHE = new ConcurrentHashMap<>();
	private static final Map<GridShiftedLoweredKey, VoxelShape> GRID_SHIFTED_LOWERED_CACHE = new ConcurrentHashMap<>();
	private static final Map<GridShiftedOutlineKey, VoxelShape> GRID_SHIFTED_OUTLINE_CACHE = new ConcurrentHashMap<>();

	private record TuckedPassageKey(ResourceLocation type, Direction facing, int panelsBits, int perp, int depth,
			int y, short liftSixteenths, int gridPerp, int gridDepth, boolean vestibuleShell) {}
	private static final Map<TuckedPassageKey, VoxelShape> TUCKED_PASSAGE_CACHE = new ConcurrentHashMap<>();

	/**
	 * Bit layout is 1 left closed, 2 right closed, 4 left open, 8 right open, so values run 0 to
	 * 15. Cache keys depend on this mapping, so each state must keep its own bit.
	 */
	public static int panelBits(PanelStates panels) {
		int bits = 0;
		if (panels.leftClosed()) bits |= 1;
		if (panels.rightClosed()) bits |= 2;
		if (panels.leftOpen()) bits |= 4;
		if (panels.rightOpen()) bits |= 8;
		return bits;
	}

	/** Lift rounded to 1/16ths and clamped to the short range. */
	private static short liftSixteenths(double lift) {
		// An exact zero, including -0.0, skips the arithmetic and maps to key 0.
		if (lift == 0.0) return 0;
		// Rounds half up to the nearest sixteenth, so lifts closer together than 1/32 share one
		// cache key; for example, 0.53 gives floor(8.48 + 0.5) = 8 and -0.03 gives floor(0.02) =
		// 0. The clamp keeps huge lifts from wrapping when cast to short.
		return (short) Mth.clamp(Mth.floor(lift * 16.0 + 0.5), Short.MIN_VALUE, Short.MAX_VALUE);
	}

	/** Drops every runtime shape cache without touching the per-type bundles. */
	public static void clearRuntimeShapeCaches() {
		COLLISION_SLOT_CACHE.clear();
		LOWERED_COLLISION_CACHE.clear();
		OUTLINE_SLOT_CACHE.clear();
		LOWERED_OUTLINE_CACHE.clear();
		DIAGONAL_CELL_LIFT_CACHE.clear();
		GRID_SHIFTED_LOWERED_CACHE.clear();
		GRID_SHIFTED_OUTLINE_CACHE.clear();
		TUCKED_PASSAGE_CACHE.clear();
	}

	/** Drops every cached shape, including the per-type bundles; runs whenever the geo resources reload. */
	public static void invalidateAllBundles() {
		CACHE.clear();
		SHIFTED_DIAG_CACHE.clear();
		SHIFTED_VESTIBULE_DIAG_CACHE.clear();
		SHIFTED_ENTRY_DIAG_CACHE.clear();
		clearRuntimeShapeCaches();
	}

	/** Per-thread nesting depth of rest-lift computations. */
	private static final ThreadLocal<Integer> REST_LIFT_DEPTH = ThreadLocal.withInitial(() -> 0);
	private static final PanelStates CLOSED_PANELS_CLICK = new PanelStates(true, true, false, false);

	/** Cap on how far the resting-floor rule may lift one slot. */
	public static final double REST_LIFT_MAX = 1.5;

	/** Allowed surface height spread (blocks) across the footprint cells. */
	private static final double MAX_FOOTPRINT_SURFACE_SPREAD = 1.01;

	/** Below this fraction of blocks resting on the plane, the shell counts as too sparsely supported. */
	private static final double MIN_SUPPORTED_FRACTION = 0.25;

	/** Most snow layers (1/16 each) provisioned for under the shell. */
	public static final int MAX_SNOW_LAYERS_UNDER_SHELL = 7;

	private static final double GAP_FILL_CORE_INSET = 0.25;

	/** Exteriors known to have thin-walled shells. */
	private static final Set<ResourceLocation> KNOWN_THIN_SHELLS = Set.of(
		TardisMod.id("exteriors/police_box"),
		TardisMod.id("exteriors/test"),
		TardisMod.id("exteriors/single_door"),
		TardisMod.id("exteriors/factory")
	);

	/** Panel states of a resting exterior: both leaves closed. */
	private static final PanelStates RESTING_PANELS = new PanelStates(true, true, false, false);

	/** No door leaves at all: the shell body only. */
	private static final PanelStates SHELL_BODY_ONLY_PANELS = new PanelStates(false, false, false, false);

	/** Anchor of the diagonal pairing lattice. */
	private static final BlockPos DIAG_ORIGIN = new BlockPos(0, 0, 0);
	/**
	 * Both are about 0.7071; they are the rotation terms for a 45-degree turn.
	 */
	private static final double DIAG_COS = Math.cos(Math.toRadians(45.0));
	private static final double DIAG_SIN = Math.sin(Math.toRadians(45.0));

	/** How far inward of the shell the corridor sample sits. */
	private static final double DOORWAY_CORRIDOR_INWARD = 6.0;
	/** Voxels sampled past the footprint sides. */
	private static final int SIDE_OVERSHOOT_VOXELS = 4;
	/** 1/16 block per voxel. */
	private static final int PIXELS_PER_BLOCK = 16;

	/** Thickest wall (blocks) a shell may have to count as thin (five sixteenths). */
	private static final double THIN_SHELL_MAX_WALL_THICKNESS_BLOCKS = 1.0 / 16.0 * 5.0;
	/** Deepest (blocks) a shell may be to count as thin. */
	private static final double THIN_SHELL_MAX_DEPTH_BLOCKS = 1.75;
	/** Arched/chunky shells compose to at least this depth. */
	private static final double CHUNKY_SHELL_MIN_DEPTH_BLOCKS = 2.0;
	/** Minimum collision thickness. */
	private static final double MIN_COLLISION_THICKNESS = PIXELS_PER_BLOCK / 8.0;
	/** Threshold for "a face barely moved". */
	private static final double ZERO_EXTENT_EPS = 1.0E-4;

	static {
		// Registered once at class load, so every geo reload drops all bundles and shapes built
		// from the old models.
		TardisGeoResources.onReload(() -> invalidateAllBundles());
	}

	/**
	 * True while this thread is inside at least one begin/end pair; nested pairs count up and
	 * down.
	 */
	public static boolean isComputingRestLift() {
		return REST_LIFT_DEPTH.get().intValue() > 0;
	}

	public static void beginRestLiftComputation() {
		REST_LIFT_DEPTH.set(REST_LIFT_DEPTH.get().intValue() + 1);
	}

	public static void endRestLiftComputation() {
		int depth = REST_LIFT_DEPTH.get().intValue();
		// Clamps at zero so an unmatched end cannot drive the depth negative. Each begin still
		// needs its own end, or isComputingRestLift stays true on this thread.
		REST_LIFT_DEPTH.set(depth <= 1 ? 0 : depth - 1);
	}

	private static boolean isTardisStructureBlock(Block block) {
		return (Object) block instanceof TardisExteriorBlock || (Object) block instanceof TardisInteriorDoorBlock
			|| block instanceof TardisDoorProxyBlock;
	}

	public static final class Limits {
		public static final int MAX_PERP_OFFSET = 3;
		public static final int MAX_DEPTH_OFFSET = 3;
		public static final int MAX_Y_OFFSET = 7;
		public static final int MAX_FOOTPRINT_OFFSET = 4;

		private Limits() {}
	}

	public record SlotKey(int perpOffset, int depthOffset, int yOffset) {
		public boolean inLimits() {
			// yOffset must be 0 or more, so slots below the marker are always empty. In-limit
			// slots number 7 × 7 × 8 = 392.
			return Math.abs(perpOffset) <= Limits.MAX_PERP_OFFSET
				&& Math.abs(depthOffset) <= Limits.MAX_DEPTH_OFFSET
				&& yOffset >= 0
				&& yOffset <= Limits.MAX_Y_OFFSET;
		}
	}

	/** Which door leaves are present, closed or open. */
	public record PanelStates(
		boolean leftClosed,
		boolean rightClosed,
		boolean leftOpen,
		boolean rightOpen
	) {}

	/** All cached shapes for one exterior type, per facing. */
	private static final class ShapeBundle {
		final EnumMap<Direction, VoxelShape> outline = new EnumMap<>(Direction.class);
		final Map<SlotKey, EnumMap<Direction, VoxelShape>> bodyPerSlot = new HashMap<>();
		/** Per-leaf panel shapes, unioned at assembly time when that leaf state is set. */
		final Map<SlotKey, EnumMap<Direction, VoxelShape>> doorLeftClosed = new HashMap<>();
		final Map<SlotKey, EnumMap<Direction, VoxelShape>> doorRightClosed = new HashMap<>();
		final Map<SlotKey, EnumMap<Direction, VoxelShape>> doorLeftOpen = new HashMap<>();
		final Map<SlotKey, EnumMap<Direction, VoxelShape>> doorRightOpen = new HashMap<>();
		/** Full-model closed door panel(s), reused as the open-door click target. */
		final EnumMap<Direction, VoxelShape> fullClosedPanel = new EnumMap<>(Direction.class);
		final EnumMap<Direction, VoxelShape> fullClosedLeft = new EnumMap<>(Direction.class);
		final EnumMap<Direction, VoxelShape> fullClosedRight = new EnumMap<>(Direction.class);
		/** Which leaves the door surface carries. */
		DoorLeafPresence doorLeaves = DoorLeafPresence.BOTH;
		final Set<SlotKey> requiredSlots = new HashSet<>();
		/** Diagonal shapes per door side. */
		final EnumMap<Direction, Map<BlockPos, VoxelShape>> diagClosed = new EnumMap<>(Direction.class);
		final EnumMap<Direction, Map<BlockPos, VoxelShape>> diagOpen = new EnumMap<>(Direction.class);
		/** Diagonal body solids, without leaf panels. */
		final EnumMap<Direction, Map<BlockPos, VoxelShape>> diagBody = new EnumMap<>(Direction.class);
		/** Per-leaf diagonal panels. */
		final EnumMap<Direction, Map<BlockPos, VoxelShape>> diagDoorLeftClosed = new EnumMap<>(Direction.class);
		final EnumMap<Direction, Map<BlockPos, VoxelShape>> diagDoorRightClosed = new EnumMap<>(Direction.class);
		final EnumMap<Direction, double[]> entryPassageCorridor = new EnumMap<>(Direction.class);
		final EnumMap<Direction, double[]> vestibuleCorridor = new EnumMap<>(Direction.class);
		/** Open-door diagonals of the open vestibule, per door side. */
		final EnumMap<Direction, Map<BlockPos, VoxelShape>> vestibuleDiagOpen = new EnumMap<>(Direction.class);

		/** Diagonal measurement solids still waiting to be built. */
		@Nullable List<OrientedCubeBaker.CollisionSolid> pendingDiagBody;
		@Nullable List<ModelBox> pendingDiagDoorLeft;
		@Nullable List<ModelBox> pendingDiagDoorRight;
		/**
		 * Volatile, so a write from one thread is seen by other threads reading the flag.
		 */
		volatile boolean diagonalsReady;

		boolean thinShell;

	}

	/**
	 * Collision shape for one slot of the exterior: the body plus whichever door panels are set. Slots outside
	 * {@link Limits} get {@link Shapes#empty()}; results are cached per slot.
	 */
	public static VoxelShape collision(
		ResourceLocation type,
		Direction facing,
		PanelStates panels,
		int perpOffsetBlocks,
		int depthOffsetBlocks,
		int yOffsetBlocks
	) {
		SlotKey key = new SlotKey(perpOffsetBlocks, depthOffsetBlocks, yOffsetBlocks);
		// Slots outside the limits return before any cache access, so the slot caches only ever
		// hold keys within the limits.
		if (!key.inLimits()) {
			return Shapes.empty();
		}
		CollisionSlotKey cacheKey = new CollisionSlotKey(type, facing, panelBits(panels),
			perpOffsetBlocks, depthOffsetBlocks, yOffsetBlocks);
		VoxelShape cached = COLLISION_SLOT_CACHE.get(cacheKey);
		if (cached != null) return cached;
		VoxelShape built = buildCollision(type, facing, panels, key);
		// Two threads may build the same slot at once; putIfAbsent keeps the first stored shape,
		// so every caller gets that same instance.
		VoxelShape raced = COLLISION_SLOT_CACHE.putIfAbsent(cacheKey, built);
		return raced != null ? raced : built;
	}

	private static VoxelShape buildCollision(ResourceLocation type, Direction facing, PanelStates panels, SlotKey key) {
		ShapeBundle b = bundle(type);
		VoxelShape acc = lookup(b.bodyPerSlot, key, facing);
		acc = or(acc, panels.leftClosed(), lookup(b.doorLeftClosed, key, facing));
		acc = or(acc, panels.rightClosed(), lookup(b.doorRightClosed, key, facing));
		acc = or(acc, panels.leftOpen(), lookup(b.doorLeftOpen, key, facing));
		acc = or(acc, panels.rightOpen(), lookup(b.doorRightOpen, key, facing));
		// Collapses the unions into a simpler shape before it is cached.
		return acc.optimize();
	}

	/** Just the exterior body with no door panels. */
	public static VoxelShape bodySlice(ResourceLocation type, Direction facing, int perpOffsetBlocks, int depthOffsetBlocks, int yOffsetBlocks) {
		SlotKey key = new SlotKey(perpOffsetBlocks, depthOffsetBlocks, yOffsetBlocks);
		if (!key.inLimits()) {
			return Shapes.empty();
		}
		return lookup(bundle(type).bodyPerSlot, key, facing);
	}

	/** Just the door panel(s) for the given panel states. */
	public static VoxelShape doorPanels(ResourceLocation type, Direction facing, PanelStates panels, int perpOffsetBlocks, int depthOffsetBlocks, int yOffsetBlocks) {
		SlotKey key = new SlotKey(perpOffsetBlocks, depthOffsetBlocks, yOffsetBlocks);
		if (!key.inLimits()) {
			return Shapes.empty();
		}
		ShapeBundle b = bundle(type);
		VoxelShape acc = Shapes.empty();
		acc = or(acc, panels.leftClosed(), lookup(b.doorLeftClosed, key, facing));
		acc = or(acc, panels.rightClosed(), lookup(b.doorRightClosed, key, facing));
		acc = or(acc, panels.leftOpen(), lookup(b.doorLeftOpen, key, facing));
		acc = or(acc, panels.rightOpen(), lookup(b.doorRightOpen, key, facing));
		return acc.optimize();
	}

	/** Bounding box of the closed door panels in one slot, used as a click target. */
	public static VoxelShape doorPanelClickTarget(ResourceLocation type, Direction facing, int perpOffsetBlocks, int depthOffsetBlocks, int yOffsetBlocks) {
		VoxelShape panels = doorPanels(type, facing, CLOSED_PANELS_CLICK, perpOffsetBlocks, depthOffsetBlocks, yOffsetBlocks);
		if (panels.isEmpty()) {
			return Shapes.empty();
		}
		// Uses the bounding box of both leaves, so the seam and any gap between them are clickable
		// too.
		return Shapes.create(panels.bounds());
	}

	/** The full closed door panel silhouette across every slot, reused for open-door click targets. */
	public static VoxelShape fullDoorPanelClickTarget(ResourceLocation type, Direction facing) {
		VoxelShape s = bundle(type).fullClosedPanel.get(facing);
		// A facing with no stored panel yields an empty shape rather than null.
		return s == null ? Shapes.empty() : s;
	}

	/**
	 * Shut interior door panels for {@code geo} (facing-local). Falls back to the closed panel click target, then to a
	 * marker slab sized from the doors template; the result is clipped to one block and lowered by {@code lift}.
	 */
	public static VoxelShape interiorDoorShutCollision(ResourceLocation geo, Direction facing, double lift) {
		PanelStates closed = shutPanelStates(geo);
		// Lift 0.0 here because the lift is applied once, at the end; passing it here as well
		// would lower the shape twice.
		VoxelShape panels = collisionLowered(geo, facing, closed, 0, 0, 0, 0.0);
		if (panels.isEmpty()) {
			panels = doorPanelClickTarget(geo, facing, 0, 0, 0);
		}
		if (panels.isEmpty()) {
			// Fallback height used when there is no mount or its metrics are not positive.
			double heightBlocks = 2.75;
			// A mounted doors template is scaled by its mount's Y scale.
			TardisDoorsGeoComposer.DoorsMount mount = TardisDoorsGeoComposer.doorsMountOf(geo);
			if (mount != null) {
				TardisDoorsGeoComposer.TemplateMetrics tm = TardisDoorsGeoComposer.metricsOf(TardisDoorsGeoComposer.doorsGeoFor(geo));
				if (tm.height() > 0.0 && mount.scaleY() > 0.0) {
					// Template height is in sixteenths scaled by the mount; height 44 with scaleY
					// 1.0 gives 44 / 16 = 2.75 blocks, the same as the default.
					heightBlocks = tm.height() * mount.scaleY() / 16.0;
				}
			}
			panels = markerClickTarget(facing, 0.0, heightBlocks);
		}
		if (!panels.isEmpty()) {
			// Intersecting with the unit block keeps the result inside the door's own block cell,
			// however tall the panels or slab are.
			panels = Shapes.join(panels, Shapes.block(), BooleanOp.AND).optimize();
		}
		// Lowered only after clipping, so the clip is done against the unlifted block.
		return lift != 0.0 && !panels.isEmpty() ? panels.move(0.0, -lift, 0.0) : panels;
	}

	/** Padded pick outline of the open door. */
	public static VoxelShape openDoorPickOutline(ResourceLocation type, Direction facing) {
		return inflateInteriorDoorInteractionShape(fullDoorPanelClickTarget(type, facing));
	}

	/**
	 * World-space box of the interior portal leaf, set on the aperture wall and centred on the closed panel's height;
	 * null when the type has no closed panel.
	 */
	@Nullable
	public static AABB interiorPortalWorldArea(BlockPos pos, Direction facing, Direction portalFacing,
			ResourceLocation geo, double leafWidth, double leafHeight, double leafOffsetX, double lift) {
		VoxelShape panel = bundle(geo).fullClosedPanel.get(facing);
		if (panel != null && !panel.isEmpty()) {
			AABB box = panel.bounds();
			Vec3 lateral = TardisRotation.modelPointToWorldOffset(leafOffsetX, 0.0, 0.0, facing.toYRot());
			double cx = pos.getX() + 0.5 + lateral.x;
			double cz = pos.getZ() + 0.5 + lateral.z;
			// Puts the plane on the block face opposite the facing: NORTH uses z + 1, SOUTH uses
			// z. The lateral leaf offset survives only on the other horizontal axis. UP and DOWN
			// keep both lateral components.
			switch (facing) {
				case NORTH:
					cz = pos.getZ() + 1.0;
					break;
				case SOUTH:
					cz = pos.getZ();
					break;
				case WEST:
					cx = pos.getX() + 1.0;
					break;
				case EAST:
					cx = pos.getX();
					break;
				default:
					break;
			}
			// Moves the plane by 0.01 along the facing; for NORTH this gives pos.z + 1 - 0.01.
			cx += facing.getStepX() * INTERIOR_PORTAL_ROOM_NUDGE;
			cz += facing.getStepZ() * INTERIOR_PORTAL_ROOM_NUDGE;
			// Vertical centre of the closed panel, minus the lift; a panel from 0 to 2.75 gives
			// pos.y + 1.375 before lift.
			double cy = pos.getY() + box.minY + (box.maxY - box.minY) / 2.0 - lift;
			double halfW = leafWidth / 2.0;
			double halfH = leafHeight / 2.0;
			Direction right = portalFacing.getClockWise();
			// Width runs along the portal's clockwise axis. The absolute values keep min below
			// max, and the other horizontal extent is zero, so the box is a flat plane.
			double dx = Math.abs(right.getStepX()) * halfW;
			double dz = Math.abs(right.getStepZ()) * halfW;
			return new AABB(cx - dx, cy - halfH, cz - dz, cx + dx, cy + halfH, cz + dz);
		}
		return null;
	}

	/**
	 * Clips the player's view against the padded interior doorway opening; null on a miss or when the hit lies
	 * beyond the reach.
	 */
	@Nullable
	public static BlockHitResult clipInteriorDoorwayOpening(
		ResourceLocation type,
		Direction facing,
		BlockPos doorPos,
		Player player,
		double lift
	) {
		return clipInteriorDoorwayOpening(type, facing, doorPos, player, lift, INTERIOR_DOOR_INTERACTION_REACH);
	}

	@Nullable
	public static BlockHitResult clipInteriorDoorwayOpening(
		ResourceLocation type,
		Direction facing,
		BlockPos doorPos,
		Player player,
		double lift,
		double maxReachFromEye
	) {
		VoxelShape opening = fullDoorPanelClickTarget(type, facing);
		if (opening.isEmpty()) {
			return null;
		}
		opening = inflateInteriorDoorInteractionShape(opening);
		// The opening is padded first and then lowered, so the padding follows the door down.
		if (lift != 0.0) {
			opening = opening.move(0.0, -lift, 0.0);
		}
		Vec3 eye = player.getEyePosition(1.0F);
		// The ray length uses the aim range, which is longer than the reach. Distance to the hit
		// is checked separately below.
		Vec3 end = eye.add(player.getViewVector(1.0F).scale(interiorDoorAimRange(type)));
		BlockHitResult hit = opening.clip(eye, end, doorPos);
		if (hit == null) {
			return null;
		}
		// The allowed distance grows by the lift, so a lowered doorway stays reachable. With reach
		// 1.5 and lift 0.5, a hit is accepted up to 2.0 blocks from the eye.
		if (hit.getLocation().distanceTo(eye) > maxReachFromEye + Math.abs(lift)) {
			return null;
		}
		return hit;
	}


	/** Door seam offset and the narrower leaf's width; {@link #NONE} when there is no seam. */
	public record DoorSeam(double offset, double narrowerLeafWidth) {
		public static final DoorSeam NONE = new DoorSeam(0.0, 0.0);
	}

	/** Which of the two door leaves the door surface carries. */
	public record DoorLeafPresence(boolean left, boolean right) {
		public static final DoorLeafPresence BOTH = new DoorLeafPresence(true, true);
		/**
		 * True only when exactly one leaf is present; no leaves counts as not single.
		 */
		public boolean isSingle() { return left != right; }
	}

	public static DoorLeafPresence doorLeafPresence(ResourceLocation type) {
		DoorLeafPresence p = bundle(type).doorLeaves;
		// A null presence reads as both leaves.
		return p != null ? p : DoorLeafPresence.BOTH;
	}

}
