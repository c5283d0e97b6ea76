package com.garnelia.gallifreyslegacy.model;
import com.garnelia.gallifreyslegacy.TardisMod;
import com.garnelia.gallifreyslegacy.block.TardisDoorInserterBlock;
import com.garnelia.gallifreyslegacy.block.TardisDoorProxyBlock;
import com.garnelia.gallifreyslegacy.block.TardisExteriorBlock;
import com.garnelia.gallifreyslegacy.block.TardisInteriorDoorBlock;
import com.garnelia.gallifreyslegacy.block.TardisInteriorPortalFrameBlock;
import com.garnelia.gallifreyslegacy.blockentity.TardisExteriorBlockEntity;
import com.garnelia.gallifreyslegacy.blockentity.TardisInteriorDoorBlockEntity;
import com.garnelia.gallifreyslegacy.content.TardisExteriorDef;
import com.garnelia.gallifreyslegacy.content.TardisExteriorRegistry;
import com.garnelia.gallifreyslegacy.entity.TardisFallingExteriorEntity;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.ButtonBlock;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.ChainBlock;
import net.minecraft.world.level.block.DirtPathBlock;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.FarmBlock;
import net.minecraft.world.level.block.FlowerPotBlock;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.PressurePlateBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.TorchBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.TripWireBlock;
import net.minecraft.world.level.block.TripWireHookBlock;
import net.minecraft.world.level.block.WallTorchBlock;
import net.minecraft.world.level.block.WeightedPressurePlateBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.CollisionContext;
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

    public record FootprintCenter(double perp, double depth) {
    }

    public static PanelStates shutPanelStates(ResourceLocation type) {
        DoorLeafPresence p = doorLeafPresence(type);
        // The closed flags mirror leaf presence, so a single-leaf shell reports only its present
        // leaf as closed.
        return new PanelStates(p.left(), p.right(), false, false);
    }

    /**
     * Panels used for the shell's collision: body only while the doorway is passable,
     * otherwise the live panels.
     */
    public static PanelStates exteriorShellCollisionPanels(PanelStates live, ResourceLocation type) {
        // While the doorway is passable, the door leaves drop out of collision and only the body
        // blocks.
        if (isDoorwayPassable(live, type)) {
            return materialisedOpenShellPanels();
        }
        return live;
    }

    public static PanelStates materialisedOpenShellPanels() {
        return SHELL_BODY_ONLY_PANELS;
    }

    /**
     * Body-only collision for a proxy cell while the doorway is passable; null when it is not.
     */
    @Nullable
    public static VoxelShape materialisedOpenDoorProxyCollision(ResourceLocation type, Direction facing,
            boolean shellDiagonal, PanelStates livePanels, int perp, int depth, int y,
            BlockPos diagonalCellOffset, double lift, TardisExteriorGridOffset.Offset grid) {
        // Returns null whenever the doorway is not passable. Otherwise the body-only panels are
        // used for both the diagonal and straight paths.
        if (!isDoorwayPassable(livePanels, type)) {
            return null;
        }
        PanelStates bodyOnly = SHELL_BODY_ONLY_PANELS;
        if (shellDiagonal) {
            return diagonalCellCollision(type, facing, diagonalCellOffset, bodyOnly, lift, grid, true);
        }
        return exteriorProxyCollision(type, facing, false, bodyOnly, perp, depth, y, lift, grid);
    }

    public static BlockState applyDoorOpenBoth(BlockState state, boolean open, TardisExteriorShapes.DoorLeafPresence leaves) {
        // A leaf the shell does not have is always written as not open, whatever is requested.
        return state
                .setValue(TardisExteriorBlock.OPEN_LEFT, leaves.left() && open)
                .setValue(TardisExteriorBlock.OPEN_RIGHT, leaves.right() && open);
    }

    public static BlockState applyDoorOpenLeaf(BlockState state, boolean isLeftBone, boolean open, TardisExteriorShapes.DoorLeafPresence leaves) {
        if (isLeftBone) {
            // Asking to move an absent leaf never touches the other leaf. It only clears the flags
            // of absent leaves.
            if (!leaves.left()) {
                return normalizeAbsentDoorFlags(state, leaves);
            }
            return state.setValue(TardisExteriorBlock.OPEN_LEFT, open);
        }
        if (!leaves.right()) {
            return normalizeAbsentDoorFlags(state, leaves);
        }
        return state.setValue(TardisExteriorBlock.OPEN_RIGHT, open);
    }

    public static BlockState normalizeAbsentDoorFlags(BlockState state, TardisExteriorShapes.DoorLeafPresence leaves) {
        BlockState s = state;
        if (!leaves.left()) {
            s = s.setValue(TardisExteriorBlock.OPEN_LEFT, false);
        }
        if (!leaves.right()) {
            s = s.setValue(TardisExteriorBlock.OPEN_RIGHT, false);
        }
        return s;
    }

    /**
     * The seam where the closed shell's two door leaves meet, measured along the shell's
     * door axis from the fully shut leaf collision boxes. NONE when either shut leaf
     * shape is missing or empty.
     */
    public static DoorSeam doorSeam(ResourceLocation type, Direction facing) {
        ShapeBundle b = bundle(type);
        VoxelShape l = b.fullClosedLeft.get(facing);
        VoxelShape r = b.fullClosedRight.get(facing);
        if (l == null || r == null || l.isEmpty() || r.isEmpty()) {
            return DoorSeam.NONE;
        }
        double[] lr = rightAxisRange(l.bounds(), facing);
        double[] rr = rightAxisRange(r.bounds(), facing);
        double lWidth = lr[1] - lr[0];
        double rWidth = rr[1] - rr[0];
        // The seam lies midway between the lower leaf's upper edge and the other leaf's lower edge.
        boolean leftIsLower = lr[0] + lr[1] <= rr[0] + rr[1];
        double seam = leftIsLower ? (lr[1] + rr[0]) / 2.0 : (rr[1] + lr[0]) / 2.0;
        return new DoorSeam(seam, Math.min(lWidth, rWidth));
    }

    /** Extent of the box along {@code facing}'s right axis, relative to the cell centre. */
    private static double[] rightAxisRange(AABB box, Direction facing) {
        Direction right = facing.getCounterClockWise();
        // Subtracting 0.5 centres the cell before projecting on the axis. min/max reorder the ends
        // because the step can be negative: facing north, right is WEST (step x -1), and box x
        // 0.2..0.6 maps to [-0.1, 0.3].
        double a = (box.minX - 0.5) * right.getStepX() + (box.minZ - 0.5) * right.getStepZ();
        double c = (box.maxX - 0.5) * right.getStepX() + (box.maxZ - 0.5) * right.getStepZ();
        return new double[] {Math.min(a, c), Math.max(a, c)};
    }

    /**
     * Rest lift for the block at {@code pos}, choosing facing and geometry from the
     * block found there; falls back to the default type facing north.
     */
    public static double restLift(BlockGetter level, BlockPos pos) {
        if (level == null || pos == null) {
            return 0;
        }
        BlockState state = level.getBlockState(pos);
        Block block = state.getBlock();
        // The block type is checked in this order. Anything else, air included, uses the default
        // type facing north with no diagonal and no grid offset.
        if (block instanceof TardisExteriorBlock
                && state.hasProperty(TardisExteriorBlock.FACING)) {
            return restLift(
                    level,
                    pos,
                    state.getValue(TardisExteriorBlock.FACING),
                    state.getValue(TardisExteriorBlock.DIAGONAL),
                    TardisExteriorBlock.exteriorTypeAt(level, pos),
                    TardisExteriorBlock.gridOffset(state));
        }
        if (block instanceof TardisInteriorDoorBlock
                && state.hasProperty(TardisInteriorDoorBlock.FACING)) {
            // An interior door without its block entity falls back to the generic door geo.
            ResourceLocation geo = level.getBlockEntity(pos) instanceof TardisInteriorDoorBlockEntity door
                    ? door.geoVariant() : TardisInteriorDoorBlock.geoType();
            return interiorDoorRestLift(level, pos, state.getValue(TardisInteriorDoorBlock.FACING), geo);
        }
        if (block instanceof TardisDoorInserterBlock
                && state.hasProperty(TardisDoorInserterBlock.FACING)) {
            // An inserter without an ALIGN property uses alignment 0.
            int align = state.hasProperty(TardisDoorInserterBlock.ALIGN)
                    ? state.getValue(TardisDoorInserterBlock.ALIGN)
                    : 0;
            ResourceLocation geo = TardisDoorsGeoComposer.interiorVariantId(
                    TardisInteriorDoorBlock.geoType(), DEFAULT_TYPE, align);
            return interiorDoorRestLift(level, pos, state.getValue(TardisDoorInserterBlock.FACING), geo);
        }
        if (block instanceof TardisInteriorPortalFrameBlock
                && state.hasProperty(TardisInteriorPortalFrameBlock.FACING)) {
            return interiorDoorRestLift(level, pos,
                state.getValue(TardisInteriorPortalFrameBlock.FACING),
                TardisInteriorDoorBlock.geoType());
        }
        return restLift(level, pos, Direction.NORTH, false, DEFAULT_TYPE, TardisExteriorGridOffset.Offset.ZERO);
    }

    /**
     * Rest lift of an interior door, inserter or portal frame, using its geo with no
     * diagonal and no grid offset.
     */
    public static double interiorDoorRestLift(BlockGetter level, BlockPos doorPos, Direction facing,
            ResourceLocation geo) {
        return restLift(level, doorPos, facing, false, geo, TardisExteriorGridOffset.Offset.ZERO);
    }

    /**
     * Rest lift of the shell base, surveying with fragile ground taken into account.
     */
    public static double shellRestLift(BlockGetter level, BlockPos doorPos,
            Direction facing, boolean diagonal, ResourceLocation type,
            TardisExteriorGridOffset.Offset grid) {
        return restLift(level, doorPos, facing, diagonal, type, grid, true);
    }

    /**
     * Lift from sampled surface heights under the footprint: the highest surface above
     * the cell below the door sets the lift; NaN samples are skipped.
     */
    public static double restLiftFromColumnSurfaces(int doorY, double... surfaceWorldYs) {
        double maxSurface = Double.NEGATIVE_INFINITY;
        boolean any = false;
        for (double surfaceY : surfaceWorldYs) {
            // Same rule as the block survey. With doorY 64, samples {63.5, NaN, 62.0} skip NaN and
            // 62.0 and give a lift of 0.5. Empty input or all samples skipped gives 0.
            if (Double.isNaN(surfaceY) || surfaceY <= doorY - 1.0 + 1.0E-4) {
                continue;
            }
            maxSurface = Math.max(maxSurface, surfaceY);
            any = true;
        }
        if (!any) {
            return 0;
        }
        return clampRestLift(doorY - maxSurface);
    }

    public static double clampRestLift(double lift) {
        // Anything below 1.0E-4, negative values included, becomes 0, and the result never exceeds
        // 1.5 blocks.
        if (lift < 1.0E-4) {
            return 0;
        }
        return Math.min(lift, REST_LIFT_MAX);
    }

    /**
     * Keeps the current lift when the computed one is lower and the footprint is not
     * directly supported; lowering requires direct support.
     */
    public static double holdRestLiftWhenSupportLost(double currentLift,
            double computedLift, boolean directlySupported) {
        // Raising is always accepted. Without direct support, a drop larger than 1.0E-4 is
        // refused: current 0.5, computed 0.2 keeps 0.5. Drops within the tolerance still apply.
        if (!directlySupported && computedLift < currentLift - 1.0E-4) {
            return currentLift;
        }
        return computedLift;
    }

    public static double snowLayerSurfaceTop(int layers) {
        // Layers are clamped to 0..7, so the top is always below a full block. 3 layers gives
        // 0.375; 8 or more gives 0.875; negative counts give 0.
        int capped = Math.min(Math.max(layers, 0), MAX_SNOW_LAYERS_UNDER_SHELL);
        return capped / 8.0;
    }

    public static double restLift(BlockGetter level, BlockPos doorPos,
                                  Direction facing, boolean diagonal,
                                  ResourceLocation type,
                                  TardisExteriorGridOffset.Offset grid) {
        return restLift(level, doorPos, facing, diagonal, type, grid, false);
    }

    /**
     * @param fragileAware whether fragile ground is ignored as support during the survey
     */
    private static double restLift(BlockGetter level, BlockPos doorPos,
                                   Direction facing, boolean diagonal,
                                   ResourceLocation type,
                                   TardisExteriorGridOffset.Offset grid,
                                   boolean fragileAware) {
        if (level == null || doorPos == null) {
            return 0;
        }
        // A call made while another rest-lift survey is still running returns 0 instead of
        // surveying again, so nested lookups cannot recurse. The end call sits in the finally
        // block so a survey that throws does not leave later calls stuck returning 0.
        if (isComputingRestLift()) {
            return 0;
        }
        beginRestLiftComputation();
        try {
            // Only columns under the body's resting footprint are surveyed.
            Set<BlockPos> columns = liftFootprintColumns(doorPos, facing, diagonal, type, grid);
            // An empty footprint still surveys the door's own column. groundCellAffectsRestLift
            // and footprintRestsOnThinCover use the same fallback, so change detection keeps
            // matching the survey.
            if (columns.isEmpty()) {
                columns = Set.of(doorPos);
            }
            double maxSurface = Double.NEGATIVE_INFINITY;
            boolean any = false;
            for (BlockPos column : columns) {
                // A foreign solid block in the shell cell gives no support unless it is thin cover.
                if (foreignBlockOccupiesShellCell(level, column)
                        && !thinCoverInCell(level, column, fragileAware)) {
                    continue;
                }
                double surfaceY = surfaceYForRestingColumn(level, column, fragileAware);
                // surfaceYForRestingColumn returns the floor of the cell below (column Y - 1) when
                // it finds no support, so any surface not clearly above that floor is skipped. For
                // example, with the column at 64, a result of 63.0 is ignored and a slab top at
                // 63.5 counts.
                if (surfaceY <= column.getY() - 1.0 + 1.0E-4) {
                    continue;
                }
                maxSurface = Math.max(maxSurface, surfaceY);
                any = true;
            }
            if (!any) {
                return 0;
            }
            // Lift is the door's Y minus the highest supporting surface. For example, door at 64
            // and surface 63.5 gives a lift of 0.5. A surface inside the shell cell, such as
            // 64.125, gives a negative value that clamps to 0.
            return clampRestLift(doorPos.getY() - maxSurface);
        } finally {
            endRestLiftComputation();
        }
    }

    /**
     * True when a change at {@code groundPos} could change the rest lift: it lies in a
     * footprint column or up to two cells below one, or is thin cover supporting a body column.
     */
    public static boolean groundCellAffectsRestLift(BlockGetter level, BlockPos doorPos,
            BlockPos groundPos, Direction facing, boolean diagonal, ResourceLocation type,
            TardisExteriorGridOffset.Offset grid) {
        Set<BlockPos> columns = liftFootprintColumns(doorPos, facing, diagonal, type, grid);
        if (columns.isEmpty()) {
            columns = Set.of(doorPos);
        }
        for (BlockPos column : columns) {
            // Two cells down matches the deepest cell surfaceYForRestingColumn inspects
            // (below(2)). Changes further down cannot alter the result.
            if (groundPos.equals(column)
                    || groundPos.equals(column.below())
                    || groundPos.equals(column.below(2))) {
                return true;
            }
            if (thinCoverSupportsBodyColumn(level, doorPos, column, groundPos, facing, diagonal, type, grid)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether thin cover at {@code thinPos}, in the shell cell or the cell below it,
     * supports a body-resting column.
     */
    public static boolean thinCoverSupportsBodyColumn(BlockGetter level, BlockPos doorPos,
            BlockPos shellCell, BlockPos thinPos, Direction facing, boolean diagonal,
            ResourceLocation type, TardisExteriorGridOffset.Offset grid) {
        if (!columnCarriesBodyRestingGeometry(doorPos, shellCell, facing, diagonal, type, grid)) {
            return false;
        }
        // Only thin cover in the shell cell itself or directly under it can support the column.
        if (!thinPos.equals(shellCell) && !thinPos.equals(shellCell.below())) {
            return false;
        }
        return thinCoverInCell(level, thinPos, false)
                || shellRestsOnThinCover(level, thinPos);
    }

    /** True when any body column rests on thin cover in its cell or the cell below. */
    public static boolean footprintRestsOnThinCover(BlockGetter level, BlockPos doorPos,
                                                    Direction facing, boolean diagonal,
                                                    ResourceLocation type,
                                                    TardisExteriorGridOffset.Offset grid) {
        Set<BlockPos> columns = liftFootprintColumns(doorPos, facing, diagonal, type, grid);
        if (columns.isEmpty()) {
            columns = Set.of(doorPos);
        }
        for (BlockPos column : columns) {
            if (thinCoverInCell(level, column, false) || shellRestsOnThinCover(level, column.below())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Columns under the body's resting footprint, narrowed to those carrying body
     * geometry when any do.
     */
    public static Set<BlockPos> liftFootprintColumns(BlockPos doorPos, Direction facing,
                                                     boolean diagonal, ResourceLocation type,
                                                     TardisExteriorGridOffset.Offset grid) {
        return filterLiftBaseColumns(
            collectLiftFootprintColumns(doorPos, facing, diagonal, type, grid),
            doorPos, facing, diagonal, type, grid);
    }

    private static Set<BlockPos> collectLiftFootprintColumns(BlockPos doorPos, Direction facing,
                                                     boolean diagonal, ResourceLocation type,
                                                     TardisExteriorGridOffset.Offset grid) {
        Set<BlockPos> columns = new java.util.HashSet<>();
        Vec3 shift = grid.world(facing, diagonal);
        if (diagonal) {
            ShapeBundle b = bundle(type);
            ensureDiagonals(b);
            Map<BlockPos, VoxelShape> bodyMap = b.diagBody.get(facing);
            if (bodyMap != null) {
                for (Map.Entry<BlockPos, VoxelShape> entry : bodyMap.entrySet()) {
                    BlockPos off = entry.getKey();
                    // Only diagonal body pieces at the base layer whose shape reaches the cell
                    // floor define where the shell rests. ensureDiagonals must run first so
                    // diagBody is filled.
                    if (off.getY() != 0 || !shapeTouchesCellFloor(entry.getValue())) {
                        continue;
                    }
                    columns.add(doorPos.offset(off));
                }
            }
            addShiftedFootprintColumns(columns, doorPos, shift);
            return columns;
        }
        Direction side = facing.getClockWise();
        for (SlotKey slot : requiredSlots(type)) {
            // Straight shells use base-layer slots that have a body slice. The door cell is added
            // separately and only when it has body geometry too. The HashSet collapses overlapping
            // shifted columns.
            if (slot.yOffset() != 0
                    || !isBodyRestingFootprintCell(type, facing, slot.perpOffset(), slot.depthOffset())) {
                continue;
            }
            BlockPos slotCell = doorPos.relative(side, slot.perpOffset())
                .relative(facing, slot.depthOffset());
            addShiftedFootprintColumns(columns, slotCell, shift);
        }
        if (isBodyRestingFootprintCell(type, facing, 0, 0)) {
            addShiftedFootprintColumns(columns, doorPos, shift);
        }
        return columns;
    }

    private static Set<BlockPos> filterLiftBaseColumns(Set<BlockPos> columns, BlockPos doorPos,
                                                       Direction facing, boolean diagonal,
                                                       ResourceLocation type,
                                                       TardisExteriorGridOffset.Offset grid) {
        if (columns.isEmpty()) {
            return columns;
        }
        Set<BlockPos> filtered = new java.util.HashSet<>();
        for (BlockPos column : columns) {
            if (columnCarriesBodyRestingGeometry(doorPos, column, facing, diagonal, type, grid)) {
                filtered.add(column);
            }
        }
        // If no column qualifies, the unfiltered set is kept so the survey never ends up with no
        // columns.
        return filtered.isEmpty() ? columns : filtered;
    }

    private static boolean columnCarriesBodyRestingGeometry(BlockPos doorPos, BlockPos column,
                                                            Direction facing, boolean diagonal,
                                                            ResourceLocation type,
                                                            TardisExteriorGridOffset.Offset grid) {
        // Only columns at the door's own height can carry resting geometry.
        if (column.getY() != doorPos.getY()) {
            return false;
        }
        Vec3 shift = grid.world(facing, diagonal);
        if (diagonal) {
            ShapeBundle b = bundle(type);
            ensureDiagonals(b);
            Map<BlockPos, VoxelShape> bodyMap = b.diagBody.get(facing);
            if (bodyMap != null) {
                for (Map.Entry<BlockPos, VoxelShape> entry : bodyMap.entrySet()) {
                    BlockPos off = entry.getKey();
                    if (off.getY() != 0 || !shapeTouchesCellFloor(entry.getValue())) {
                        continue;
                    }
                    if (shiftedFootprintContains(column, doorPos.offset(off), shift)) {
                        return true;
                    }
                }
            }
            return shiftedFootprintContains(column, doorPos, shift);
        }
        Direction side = facing.getClockWise();
        for (SlotKey slot : requiredSlots(type)) {
            if (slot.yOffset() != 0
                    || !isBodyRestingFootprintCell(type, facing, slot.perpOffset(), slot.depthOffset())) {
                continue;
            }
            BlockPos slotCell = doorPos.relative(side, slot.perpOffset())
                .relative(facing, slot.depthOffset());
            if (shiftedFootprintContains(column, slotCell, shift)) {
                return true;
            }
        }
        return isBodyRestingFootprintCell(type, facing, 0, 0)
            && shiftedFootprintContains(column, doorPos, shift);
    }

    /**
     * The body-resting base cell nearest the footprint centre; the door position when
     * there is none. Diagonal shells use the resting footprint centre cell.
     */
    public static BlockPos restingBodyFootprintCenterCell(BlockPos doorPos,
                                                         Direction facing, boolean diagonal,
                                                         ResourceLocation type,
                                                         TardisExteriorGridOffset.Offset grid) {
        if (diagonal) {
            return restingFootprintCenterCell(doorPos, facing, type);
        }
        // The centre may fall between cells; snap it to the nearest body-resting slot.
        FootprintCenter center = footprintCenterOffset(type, facing);
        Direction side = facing.getClockWise();
        double centerPerp = center.perp();
        double centerDepth = center.depth();
        SlotKey best = null;
        double bestDist = Double.MAX_VALUE;
        for (SlotKey slot : requiredSlots(type)) {
            if (slot.yOffset() != 0 || !isBodyRestingFootprintCell(type, facing, slot.perpOffset(), slot.depthOffset())) {
                continue;
            }
            double dist = (slot.perpOffset() - centerPerp) * (slot.perpOffset() - centerPerp)
                + (slot.depthOffset() - centerDepth) * (slot.depthOffset() - centerDepth);
            // A strict comparison keeps the first slot on a tie, so requiredSlots order decides
            // it. For example, centre (0.5, 1.0) is equidistant (0.25) from (0,1) and (1,1).
            if (dist < bestDist) {
                bestDist = dist;
                best = slot;
            }
        }
        if (best == null) {
            return doorPos;
        }
        return doorPos.relative(side, best.perpOffset()).relative(facing, best.depthOffset());
    }

    private static boolean isBodyRestingFootprintCell(ResourceLocation type, Direction facing,
                                                      int perp, int depth) {
        return !bodySlice(type, facing, perp, depth, 0).isEmpty();
    }

    private static boolean foreignBlockOccupiesShellCell(BlockGetter level, BlockPos shellCell) {
        return foreignBlockOccupiesShellCell(level, shellCell, false);
    }

    /**
     * @param treatTardisAsObstacle whether exterior and door proxy blocks count as
     *                              foreign blocks
     */
    private static boolean foreignBlockOccupiesShellCell(BlockGetter level, BlockPos shellCell,
            boolean treatTardisAsObstacle) {
        BlockState state = level.getBlockState(shellCell);
        // Air and replaceable blocks never count as foreign. The shell's own exterior and proxy
        // blocks count only when the flag asks for it. Otherwise, only blocks with a non-empty
        // collision shape count.
        if (state.isAir() || state.canBeReplaced()) {
            return false;
        }
        Block block = state.getBlock();
        if (!treatTardisAsObstacle
                && (block instanceof TardisExteriorBlock || block instanceof TardisDoorProxyBlock)) {
            return false;
        }
        return !state.getCollisionShape(level, shellCell).isEmpty();
    }

    private static double surfaceYForRestingColumn(BlockGetter level, BlockPos shellCell,
                                                   boolean fragileAware) {
        // Checks run in priority order, and the first hit wins: thin cover in the cell itself,
        // then deep thin cover under an air gap, then fragile ground, then the cell below, then a
        // full or tall block two down.
        if (thinCoverInCell(level, shellCell, fragileAware)) {
            return shellCell.getY() + surfaceTopWithinCell(level, shellCell);
        }

        BlockPos below = shellCell.below();
        if (level.getBlockState(below).isAir()) {
            BlockPos deep = shellCell.below(2);
            if (restsOnThinCover(level, deep, fragileAware)) {
                return deep.getY() + surfaceTopWithinCell(level, deep);
            }
        }

        // Fragile ground directly below gives no support; look one cell further down.
        if (fragileAware && fragileGroundCell(level, below)) {
            BlockPos deeper = shellCell.below(2);
            if (restsOnThinCover(level, deeper, fragileAware)) {
                return deeper.getY() + surfaceTopWithinCell(level, deeper);
            }
            if (!fragileGroundCell(level, deeper) && shellRestsOn(level, deeper)) {
                return deeper.getY() + surfaceTopWithinCell(level, deeper);
            }
            return shellCell.getY() - 1;
        }

        if (restsOnThinCover(level, below, fragileAware)) {
            return below.getY() + surfaceTopWithinCell(level, below);
        }

        if (shellRestsOn(level, below)) {
            return below.getY() + surfaceTopWithinCell(level, below);
        }

        // Two cells down, only full or tall blocks count as support.
        BlockPos deep = shellCell.below(2);
        if (fragileAware && fragileGroundCell(level, deep)) {
            return shellCell.getY() - 1;
        }
        if (shellRestsOnFullOrTall(level, deep)) {
            return deep.getY() + surfaceTopWithinCell(level, deep);
        }

        return shellCell.getY() - 1;
    }

    private static boolean thinCoverInCell(BlockGetter level, BlockPos cell,
                                           boolean fragileAware) {
        // Fragile ground is rejected before any other check, and blocks that need a free cell
        // above are never thin cover. Beyond the thin-floor case, only a resting block whose top
        // lies strictly between 0 and 1 qualifies.
        if (fragileAware && fragileGroundCell(level, cell)) {
            return false;
        }
        if (needsFreeCellAbove(level, cell)) {
            return false;
        }
        if (isThinFloorCoverAt(level, cell) && shellRestsOn(level, cell)) {
            return true;
        }
        if (!shellRestsOn(level, cell)) {
            return false;
        }
        double top = surfaceTopWithinCell(level, cell);
        return top > 0 && top < 1.0;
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
		// The build floor supports a shell standing on it, as landing safety counts it.
		if (below.getY() < level.getMinBuildHeight()) {
			return true;
		}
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
		if (maxSurface - minSurface > MAX_FOOTPRINT_SURFACE_SPREAD) {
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
		boolean parkable = (double) supportedCount / (double) total >= MIN_SUPPORTED_FRACTION;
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
		if (spread > 0.15D && spread <= MAX_FOOTPRINT_SURFACE_SPREAD) {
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

    private static boolean fragileGroundCell(final BlockGetter level, final BlockPos pos) {
        if (level.getBlockState(pos).isAir()) {
            return false;
        }
        return isUnstableLandingSupport(level, pos);
    }

    private static boolean fragileIgnoredUnderThinFloor(final BlockGetter level, final BlockPos fragilePos) {
        final BlockPos coverPos = fragilePos.above();
        final BlockState cover = level.getBlockState(coverPos);
        return isAllowedThinFloorCover(cover) && blockHasWalkableSurface(level, coverPos, cover);
    }

    private static boolean countsAsFragileDeckObstacle(final BlockGetter level, final BlockPos pos) {
        // A fragile cell under an allowed thin cover that has a walkable surface is not an
        // obstacle.
        return fragileGroundCell(level, pos) && !fragileIgnoredUnderThinFloor(level, pos);
    }

    public static boolean footprintStablySupported(final BlockGetter level, final BlockPos doorPos, final Direction facing,
            final boolean diagonal, final ResourceLocation type, final TardisExteriorGridOffset.Offset grid) {
        return footprintStablySupported(level, doorPos, facing, diagonal, type, grid, null);
    }

    public static boolean footprintStablySupported(final BlockGetter level,
            final BlockPos doorPos,
            final Direction facing,
            final boolean diagonal,
            final ResourceLocation type,
            final TardisExteriorGridOffset.Offset grid,
            @Nullable final AABB shellBounds) {
        // The fragile-ground check runs only when bounds are given. Without them, only uniform
        // support decides.
        if (shellBounds != null && hasFragileGroundUnderShell(level, shellBounds)) {
            return false;
        }
        return footprintUniformlySupported(level, doorPos, facing, diagonal, type, grid);
    }

    /** True when a fragile cell lies in the one or two layers under the shell's box. */
    public static boolean hasFragileGroundUnderShell(final BlockGetter level, final AABB box) {
        final int x0 = Mth.floor(box.minX);
        // ceil(max) - 1 keeps an edge on a block boundary from pulling in the next column. A box
        // from 10.0 to 12.0 covers columns 10 and 11, and one from 10.2 to 11.5 also covers 10 and
        // 11.
        final int x1 = Mth.ceil(box.maxX) - 1;
        final int z0 = Mth.floor(box.minZ);
        final int z1 = Mth.ceil(box.maxZ) - 1;
        // The small epsilon makes feet resting exactly on a block boundary select the block
        // underneath. Feet at y 64.0 give floor(63.9999) = 63, not 64.
        final int feetY = Mth.floor(box.minY - 1.0e-4);
        // Two layers are scanned: the cell under the feet and the one beneath it.
        for (int yOff = 0; yOff <= 1; ++yOff) {
            final int y = feetY - yOff;
            for (int x = x0; x <= x1; ++x) {
                for (int z = z0; z <= z1; ++z) {
                    if (countsAsFragileDeckObstacle(level, new BlockPos(x, y, z))) return true;
                }
            }
        }
        return false;
    }

    /** True when shell feet actually rest on the surface of a fragile cell. */
    public static boolean feetRestingOnFragileGround(final BlockGetter level, final AABB box) {
        final int x0 = Mth.floor(box.minX);
        final int x1 = Mth.ceil(box.maxX) - 1;
        final int z0 = Mth.floor(box.minZ);
        final int z1 = Mth.ceil(box.maxZ) - 1;
        final double feet = box.minY;
        for (int x = x0; x <= x1; ++x) {
            for (int z = z0; z <= z1; ++z) {
                for (int yOff = 0; yOff <= 1; ++yOff) {
                    final BlockPos pos = new BlockPos(x, Mth.floor(feet - 1.0e-4) - yOff, z);
                    if (!countsAsFragileDeckObstacle(level, pos)) continue;
                    final double top = (double) pos.getY()
                            + surfaceTopWithinCell(level, pos);
                    // Feet count as resting when they sit between 0.08 below and 0.12 above the
                    // fragile surface top. For a cell at y 64 with a surface top of 0.125, that
                    // window is 64.045 to 64.245.
                    if (feet >= top - 0.08 && feet <= top + 0.12) return true;
                }
            }
        }
        return false;
    }

    public static boolean hasFragileDeckContact(final BlockGetter level, final AABB box) {
        if (feetRestingOnFragileGround(level, box)) return true;
        // The scan widens by one column on every side, so a fragile cell next to the shell also
        // counts as contact. A box from 10.0 to 12.0 scans x from 9 to 12.
        final int x0 = Mth.floor(box.minX) - 1;
        final int x1 = Mth.ceil(box.maxX);
        final int z0 = Mth.floor(box.minZ) - 1;
        final int z1 = Mth.ceil(box.maxZ);
        final int feetY = Mth.floor(box.minY - 1.0e-4);
        for (int yOff = 0; yOff <= 1; ++yOff) {
            final int y = feetY - yOff;
            for (int x = x0; x <= x1; ++x) {
                for (int z = z0; z <= z1; ++z) {
                    if (countsAsFragileDeckObstacle(level, new BlockPos(x, y, z))) return true;
                }
            }
        }
        return false;
    }

    public static boolean hasFragileDeckContact(final BlockGetter level,
            final BlockPos doorPos,
            final Direction facing,
            final boolean diagonal,
            final ResourceLocation type,
            final TardisExteriorGridOffset.Offset grid,
            final AABB shellBounds) {
        // This overload scans only the resting footprint columns, without the one-column widening
        // of the box version.
        if (feetRestingOnFragileGround(level, shellBounds)) return true;
        final int feetY = Mth.floor(shellBounds.minY - 1.0e-4);
        for (final BlockPos column : restingFootprintColumns(doorPos, facing, diagonal, type, grid)) {
            for (int yOff = 0; yOff <= 1; ++yOff) {
                final int y = feetY - yOff;
                if (countsAsFragileDeckObstacle(level, new BlockPos(column.getX(), y, column.getZ()))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A fragile cell below never counts as landing support, even where shellRestsOn would accept
     * it.
     */
    public static boolean shellRestsOnForLanding(final BlockGetter level, final BlockPos belowPos) {
        if (fragileGroundCell(level, belowPos)) {
            return false;
        }
        return shellRestsOn(level, belowPos);
    }

    private static boolean shellRestsOnThinCoverForLanding(final BlockGetter level, final BlockPos belowPos) {
        if (fragileGroundCell(level, belowPos)) {
            return false;
        }
        return shellRestsOnThinCover(level, belowPos);
    }

    /**
     * An allowed thin cover is accepted before the instability test. Such a cover passes here even
     * when its state counts as fragile.
     */
    public static boolean isStableLandingSupport(final BlockGetter level, final BlockPos belowPos) {
        if (!shellRestsOn(level, belowPos)) return false;
        final BlockState state = level.getBlockState(belowPos);
        if (isAllowedThinFloorCover(state)) return true;
        return !isUnstableLandingSupport(level, belowPos);
    }

    public static boolean tardisRestsOnGroundCell(final Level level, final BlockPos groundPos) {
        // A positive lift means a resting shell is using this ground cell. Failing that, a placed
        // exterior block directly above counts, and then falling shells are checked.
        if (shellLiftForGroundCell(level, groundPos) > 0.0) return true;
        if (level.getBlockState(groundPos.above()).getBlock() instanceof TardisExteriorBlock) return true;
        return fallingShellRestsOnGroundCell(level, groundPos);
    }

    private static boolean fallingShellRestsOnGroundCell(final Level level, final BlockPos groundPos) {
        final int y = groundPos.getY();
        // The search box spans four blocks out on each side, and five toward positive x and z
        // because AABB maxima are exclusive of the block. It reaches four blocks up.
        final AABB search = new AABB(
                groundPos.getX() - 4,
                y,
                groundPos.getZ() - 4,
                groundPos.getX() + 5,
                y + 4,
                groundPos.getZ() + 5);
        for (final TardisFallingExteriorEntity shell : level.getEntitiesOfClass(
                TardisFallingExteriorEntity.class, search, e -> !e.isRemoved())) {
            final Direction facing = Direction.from2DDataValue(shell.getFacing());
            final AABB box = shell.getBoundingBox();
            // A falling shell is not on a block position, so its door anchor is rebuilt from the
            // bounding box centre.
            final BlockPos anchor = TardisExteriorGridOffset.anchorFromCenter(
                    box.getCenter().x,
                    box.getCenter().z,
                    facing,
                    shell.isDiagonal(),
                    shell.gridOffset());
            for (final BlockPos column : restingFootprintColumns(
                    anchor, facing, shell.isDiagonal(), shell.exteriorTypeId(), shell.gridOffset())) {
                // The ground cell is carried when it lies directly under one of the shell's
                // resting columns.
                if (column.below().equals(groundPos)) return true;
            }
        }
        return false;
    }

    private static boolean isUnstableLandingSupport(final BlockGetter level, final BlockPos pos) {
        final BlockState state = level.getBlockState(pos);
        if (isFragileBlockState(state)) return true;
        // Cells that need a free cell above count as stable before their height is looked at.
        if (needsFreeCellAbove(level, pos)) return false;
        final double top = surfaceTopWithinCell(level, pos);
        // A partial-height surface, strictly between 0 and 1 like a bottom slab at 0.5, is
        // unstable unless it is an allowed thin cover. Heights of exactly 0 or 1 are not.
        if (top > 0.0
                && top < 1.0
                && !isAllowedThinFloorCover(state)) {
            return true;
        }
        return false;
    }

    public static boolean isThinFloorCoverBlock(final BlockState state) {
        return isThinFloorCoverState(state);
    }

    public static boolean isThinFloorCoverAt(final BlockGetter level, final BlockPos pos) {
        // A slab that completes a full cube with its neighbour half no longer counts as thin
        // cover.
        return isThinFloorCoverState(level.getBlockState(pos))
                && !slabColumnFormsFullBlock(level, pos);
    }

    public static boolean snowCoverNeedsCapping(final BlockState state) {
        // Only the eight-layer stack qualifies, since the layer property stops at eight.
        return state.getBlock() instanceof SnowLayerBlock
                && state.getValue(SnowLayerBlock.LAYERS) > MAX_SNOW_LAYERS_UNDER_SHELL;
    }

    /** Caps snow stacks taller than seven layers on the server. */
    public static boolean normalizeSnowCoverAt(final Level level, final BlockPos pos) {
        // Only the server writes. The client always gets false.
        if (level.isClientSide) return false;
        final BlockState state = level.getBlockState(pos);
        if (!snowCoverNeedsCapping(state)) return false;
        // Flag 2 sends the change to clients without notifying neighbours. The result reports
        // whether the block changed.
        return level.setBlock(
                pos,
                state.setValue(SnowLayerBlock.LAYERS, MAX_SNOW_LAYERS_UNDER_SHELL),
                2);
    }

    public static void normalizeSnowUnderFootprint(final ServerLevel level,
            final BlockPos doorPos,
            final Direction facing,
            final boolean diagonal,
            final ResourceLocation type,
            final TardisExteriorGridOffset.Offset grid) {
        Set<BlockPos> columns = liftFootprintColumns(doorPos, facing, diagonal, type, grid);
        // With no lift columns, the door column alone is normalized.
        if (columns.isEmpty()) {
            columns = Set.of(doorPos);
        }
        // Each column is normalized at the feet cell and the two cells below, matching the layers
        // scanned under the feet.
        for (final BlockPos column : columns) {
            normalizeSnowCoverAt(level, column);
            normalizeSnowCoverAt(level, column.below());
            normalizeSnowCoverAt(level, column.below(2));
        }
    }

    /** True when a slab, alone or with its neighbour half, completes one full solid cube. */
    public static boolean slabColumnFormsFullBlock(final BlockGetter level, final BlockPos pos) {
        // A bottom slab with a top or double slab above, or a top slab with a bottom or double
        // slab below, forms a full cube. Two stacked bottom slabs do not.
        final BlockState state = level.getBlockState(pos);
        if (!(state.getBlock() instanceof SlabBlock)) return false;
        final SlabType type = state.getValue(SlabBlock.TYPE);
        if (type == SlabType.DOUBLE) return true;
        if (type == SlabType.BOTTOM && isUpperSlabHalf(level.getBlockState(pos.above()))) {
            return true;
        }
        return type == SlabType.TOP && isLowerSlabHalf(level.getBlockState(pos.below()));
    }

    private static boolean isUpperSlabHalf(final BlockState state) {
        if (!(state.getBlock() instanceof SlabBlock)) {
            return false;
        }
        final SlabType type = state.getValue(SlabBlock.TYPE);
        return type == SlabType.TOP || type == SlabType.DOUBLE;
    }

    private static boolean isLowerSlabHalf(final BlockState state) {
        if (!(state.getBlock() instanceof SlabBlock)) {
            return false;
        }
        final SlabType type = state.getValue(SlabBlock.TYPE);
        return type == SlabType.BOTTOM || type == SlabType.DOUBLE;
    }

    private static boolean isThinFloorCoverState(final BlockState state) {
        return isAllowedThinFloorCover(state);
    }

    /** A proxy cell may be replaced when its collision does not reach into the cell's core. */
    public static boolean proxyCellAllowsBlockReplacement(final BlockGetter level,
            final BlockPos pos,
            final BlockState state) {
        if (!(state.getBlock() instanceof TardisDoorProxyBlock)) return false;
        final VoxelShape local =
                state.getCollisionShape(level, pos, CollisionContext.empty());
        // A proxy without collision is always replaceable.
        if (local.isEmpty()) return true;
        final VoxelShape world =
                local.move(pos.getX(), pos.getY(), pos.getZ());
        return !shellPenetratesCellCore(world, pos.getX(), pos.getY(), pos.getZ());
    }

    /** True when a new block's collision clips solid exterior shell collision. */
    public static boolean placementClipsTardisShell(final Level level,
            final BlockPos pos,
            final BlockState placed) {
        // Exterior and proxy blocks never clip a shell.
        if (placed.getBlock() instanceof TardisExteriorBlock || placed.getBlock() instanceof TardisDoorProxyBlock) {
            return false;
        }
        // Any fluid in the target cell lets the placement through.
        if (!level.getFluidState(pos).isEmpty()) return false;
        final CollisionContext ctx = CollisionContext.empty();
        VoxelShape placedLocal = placed.getCollisionShape(level, pos, ctx);
        // A thin cover without collision is tested by its outline shape instead.
        if (placedLocal.isEmpty() && isThinFloorCoverState(placed)) {
            placedLocal = placed.getShape(level, pos);
        }
        if (placedLocal.isEmpty()) return false;
        final VoxelShape placedWorld = placedLocal.move(pos.getX(), pos.getY(), pos.getZ());
        final boolean fullCube = isFullCubePlacement(placedLocal);
        // Doors are gathered within six blocks horizontally and from 16 below to 8 above. The set
        // keeps each door once even when several proxies lead to it.
        final Set<BlockPos> doors = collectNearbyExteriorDoors(level, pos, 6);
        final BlockState existing = level.getBlockState(pos);
        // A full cube may never replace an exterior cell or a proxy whose collision fills the cell core.
        if (fullCube && existing.getBlock() instanceof TardisExteriorBlock) {
            return true;
        }
        if (fullCube
                && existing.getBlock() instanceof TardisDoorProxyBlock
                && !proxyCellAllowsBlockReplacement(level, pos, existing)) {
            return true;
        }
        // Clearance is checked only after the full-cube replacement rules, so it cannot excuse
        // replacing a shell cell.
        if (hasVerticalClearanceAboveShell(level, pos, doors)) return false;
        final boolean thinCover = !fullCube && isThinFloorCoverState(placed);
        for (final BlockPos doorPos : doors) {
            if (placedBlockClipsRestingShell(
                    level, pos, placedWorld, fullCube, thinCover, doorPos)) {
                return true;
            }
        }
        return false;
    }

    /** True when a cell below the door's Y lies directly under one of the shell's lift columns. */
    private static boolean thinCoverMayPlaceBelowFootprint(final BlockGetter level,
            final BlockPos pos, final BlockPos doorPos) {
        // Only cells strictly below door height qualify.
        if (pos.getY() >= doorPos.getY()) {
            return false;
        }
        final BlockState doorState = level.getBlockState(doorPos);
        // A state without FACING is not a door, so nothing is allowed under it.
        if (!doorState.hasProperty(TardisExteriorBlock.FACING)) {
            return false;
        }
        final Direction facing = doorState.getValue(TardisExteriorBlock.FACING);
        final boolean diagonal = doorState.getValue(TardisExteriorBlock.DIAGONAL);
        final ResourceLocation type = TardisExteriorBlock.exteriorTypeAt(level, doorPos);
        final TardisExteriorGridOffset.Offset grid = TardisExteriorBlock.gridOffset(doorState);
        for (final BlockPos column : liftFootprintColumns(doorPos, facing, diagonal, type, grid)) {
            if (pos.equals(column.below())) {
                return true;
            }
        }
        return false;
    }

    /** True when the cell is the door or one of the shell's slot cells, shifted by the grid offset. */
    private static boolean cellOccupiesShellSlotGrid(final BlockPos doorPos,
            final BlockPos pos,
            final Direction facing,
            final boolean diagonal,
            final ResourceLocation type,
            final TardisExteriorGridOffset.Offset grid) {
        if (pos.equals(doorPos)) return true;
        final Vec3 shift = grid.world(facing, diagonal);
        // Diagonal shells take their slot cells from the diagonal body map keys. The door cell is
        // also tested with the shift applied.
        if (diagonal) {
            final ShapeBundle b = bundle(type);
            ensureDiagonals(b);
            final Map<BlockPos, VoxelShape> bodyMap = b.diagBody.get(facing);
            if (bodyMap != null) {
                for (final BlockPos off : bodyMap.keySet()) {
                    final BlockPos slotCell = doorPos.offset(off);
                    if (shiftedFootprintContains(pos, slotCell, shift)) return true;
                }
            }
            return shiftedFootprintContains(pos, doorPos, shift);
        }
        final Direction side = facing.getClockWise();
        for (final SlotKey slot : requiredSlots(type)) {
            // The perpendicular offset runs along the clockwise side of the facing, depth runs
            // along the facing, and y runs upward from the door.
            final BlockPos slotCell = doorPos
                    .above(slot.yOffset())
                    .relative(side, slot.perpOffset())
                    .relative(facing, slot.depthOffset());
            if (shiftedFootprintContains(pos, slotCell, shift)) return true;
        }
        return false;
    }

    public static Set<BlockPos> collectNearbyExteriorDoors(final Level level, final BlockPos pos, final int radius) {
        final Set<BlockPos> doors = new HashSet<>();
        final BlockPos.MutableBlockPos check = new BlockPos.MutableBlockPos();
        for (int dx = -radius; dx <= radius; ++dx) {
            for (int dy = -16; dy <= 8; ++dy) {
                for (int dz = -radius; dz <= radius; ++dz) {
                    check.set(pos.getX() + dx, pos.getY() + dy, pos.getZ() + dz);
                    final BlockState state = level.getBlockState(check);
                    final BlockPos doorPos;
                    if (state.getBlock() instanceof TardisExteriorBlock) {
                        doorPos = check.immutable();
                    } else if (state.getBlock() instanceof TardisDoorProxyBlock) {
                        // A proxy leads to its owner door and is ignored when that position holds
                        // no exterior block.
                        doorPos = TardisDoorProxyBlock.ownerDoorPos(check, state);
                        if (!(level.getBlockState(doorPos).getBlock() instanceof TardisExteriorBlock)) {
                            continue;
                        }
                    } else {
                        continue;
                    }
                    doors.add(doorPos);
                }
            }
        }
        return doors;
    }

    private static boolean placedBlockClipsRestingShell(final Level level,
            final BlockPos pos,
            final VoxelShape placedWorld,
            final boolean fullCube,
            final boolean thinCover,
            final BlockPos doorPos) {
        final BlockState doorState = level.getBlockState(doorPos);
        final Direction facing = doorState.getValue(TardisExteriorBlock.FACING);
        final boolean diagonal = doorState.getValue(TardisExteriorBlock.DIAGONAL);
        final ResourceLocation type = TardisExteriorBlock.exteriorTypeAt(level, doorPos);
        final TardisExteriorGridOffset.Offset grid = TardisExteriorBlock.gridOffset(doorState);
        final PanelStates panels = entityPanelStates(
                doorState.getValue(TardisExteriorBlock.OPEN_LEFT),
                doorState.getValue(TardisExteriorBlock.OPEN_RIGHT),
                type);
        final double shellTopY = exteriorShellCollisionTopWorldY(
                level, doorPos, facing, diagonal, type, grid, panels);
        final double placedMinY = placedWorld.bounds().minY;
        // Skip cells above the shell's collision top and blocks whose floor sits near that top.
        if (pos.getY() > Math.floor(shellTopY - 1.0e-4)
                || placedMinY >= shellTopY - 0.25 - 1.0e-4) {
            return false;
        }
        // A thin cover clips only on a slot cell at or above door height, on an exterior cell, or
        // on a proxy whose collision fills the cell core.
        if (thinCover) {
            if (pos.getY() >= doorPos.getY()
                    && cellOccupiesShellSlotGrid(doorPos, pos, facing, diagonal, type, grid)) {
                return true;
            }
            final BlockState existing = level.getBlockState(pos);
            if (existing.getBlock() instanceof TardisExteriorBlock) {
                return true;
            }
            if (existing.getBlock() instanceof TardisDoorProxyBlock
                    && !proxyCellAllowsBlockReplacement(level, pos, existing)) {
                return true;
            }
            return false;
        }
        final boolean insideFootprint = cellWithinRestingFootprintHorizontalBounds(
                doorPos, pos, facing, type, grid);
        for (final VoxelShape part : shellCollisionPartsAt(
                level, doorPos, facing, diagonal, type, grid, panels)) {
            // Parts that do not overlap, or that the placed block sits on or above, never clip.
            if (part.isEmpty() || !Shapes.joinIsNotEmpty(placedWorld, part, BooleanOp.AND)) continue;
            if (placedBlockRestsOnOrAboveShellPart(placedWorld, part)) continue;
            if (!insideFootprint) {
                // Outside the footprint only a part reaching the cell core clips; a full cube must also clip directionally.
                if (shellPenetratesCellCore(part, pos.getX(), pos.getY(), pos.getZ())
                        && (!fullCube
                                || placedBlockDirectionallyClipsShell(placedWorld, part, pos))) {
                    return true;
                }
                continue;
            }
            // Corner and wall-hug relief applies only to non-diagonal shells.
            final boolean cornerCell = !diagonal
                    && isFreshPlacementCornerCell(doorPos, pos, facing, diagonal, type, grid);
            final boolean wallHug = !diagonal
                    && isFreshPlacementWallHugCell(doorPos, pos, facing, diagonal, type, grid);
            if (cornerCell || wallHug) {
                if (shellPenetratesCellCore(part, pos.getX(), pos.getY(), pos.getZ())) {
                    return true;
                }
                if (fullCube
                        && placedBlockDirectionallyClipsShell(placedWorld, part, pos)) {
                    return true;
                }
                continue;
            }
            // A block that is not a full cube and lies inside the footprint is decided by the
            // thin-cover test on the first overlapping part. The remaining parts are not checked.
            if (!fullCube) {
                return thinCoverClipsRestingBodyShell(
                        level, doorPos, pos, placedWorld, facing, diagonal, type, grid);
            }
            // A full cube that overlaps a body part away from the corner and wall-hug cells always
            // clips.
            if (shellPenetratesCellCore(part, pos.getX(), pos.getY(), pos.getZ())) {
                return true;
            }
            if (placedBlockDirectionallyClipsShell(placedWorld, part, pos)) {
                return true;
            }
            return true;
        }
        return false;
    }

    private static boolean thinCoverClipsRestingBodyShell(final BlockGetter level,
            final BlockPos doorPos,
            final BlockPos pos,
            final VoxelShape placedWorld,
            final Direction facing,
            final boolean diagonal,
            final ResourceLocation type,
            final TardisExteriorGridOffset.Offset grid) {
        // A cover directly under a lift column, below door height, is always allowed.
        if (thinCoverMayPlaceBelowFootprint(level, pos, doorPos)) {
            return false;
        }
        if (pos.getY() >= doorPos.getY()
                && cellOccupiesShellSlotGrid(doorPos, pos, facing, diagonal, type, grid)) {
            return true;
        }
        // Otherwise test the resting body collision of the lift column directly above the cover.
        final BlockPos shellColumn = pos.above();
        // Only a cover directly beneath a lift column is tested against the resting body.
        if (!liftFootprintColumns(doorPos, facing, diagonal, type, grid).contains(shellColumn)) {
            return false;
        }
        final double lift = restLift(level, doorPos, facing, diagonal, type, grid);
        final VoxelShape bodyWorld = restingBodyCollisionWorldAt(
                doorPos, shellColumn, facing, diagonal, type, grid, lift);
        if (bodyWorld.isEmpty()) {
            return false;
        }
        if (!Shapes.joinIsNotEmpty(placedWorld, bodyWorld, BooleanOp.AND)) {
            return false;
        }
        // An overlap is tolerated only when the cover rests on or above the body collision.
        return !placedBlockRestsOnOrAboveShellPart(placedWorld, bodyWorld);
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
			int layers = Math.min(st.getValue(SnowLayerBlock.LAYERS), MAX_SNOW_LAYERS_UNDER_SHELL);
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
			int layers = Math.min(st.getValue(SnowLayerBlock.LAYERS), MAX_SNOW_LAYERS_UNDER_SHELL);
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
		PanelStates panels = doorState.hasProperty(TardisExteriorBlock.OPEN_LEFT)
				&& doorState.hasProperty(TardisExteriorBlock.OPEN_RIGHT)
				? entityPanelStates(
						doorState.getValue(TardisExteriorBlock.OPEN_LEFT),
						doorState.getValue(TardisExteriorBlock.OPEN_RIGHT),
						type)
				: RESTING_PANELS;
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

    /** {@link #collision} for one slot, lowered by {@code lift} with the neighbor slot's overflow, clipped to the slot. */
    private static VoxelShape buildCollisionLowered(ResourceLocation type, Direction facing, PanelStates panels,
                                                    int perp, int depth, int y, double lift) {
        VoxelShape own = collision(type, facing, panels, perp, depth, y);
        if (lift == 0.0d) {
            return own;
        }
        // An empty slot stays empty even if the neighbor slice would overflow into it. The panel
        // and body variants below have no such check, so they do pick up overflow.
        if (own.isEmpty()) {
            return own;
        }
        VoxelShape self = own.move(0.0d, -lift, 0.0d);
        VoxelShape neighbor = neighborSlice(
                collision(type, facing, panels, perp, depth, neighborY(y, lift)), lift);
        VoxelShape merged = Shapes.or(self, neighbor);
        if (merged.isEmpty()) {
            return merged;
        }
        // optimize merges the boxes left after the clip, so the cached shape stays small.
        return Shapes.join(merged, clipColumn(y, lift), BooleanOp.AND).optimize();
    }

    /**
     * Per-slot collision for an exterior TARDIS, lowered by {@code lift} and shifted by its grid offset.
     * Results are cached.
     */
    public static VoxelShape exteriorProxyCollision(ResourceLocation type, Direction facing, boolean shellDiagonal,
                                                    PanelStates panels, int perp, int depth, int y, double lift,
                                                    TardisExteriorGridOffset.Offset grid) {
        CollisionSlotKey slot = new CollisionSlotKey(type, facing, panelBits(panels), perp, depth, y);
        LoweredCollisionKey lowered = new LoweredCollisionKey(slot, liftSixteenths(lift));
        if (grid.isZero()) {
            // Lifts with the same liftSixteenths key share one cached shape, built from the exact
            // lift of whichever call came first. A zero key skips the lowered cache entirely and
            // uses the unlowered collision.
            return lowered.liftSixteenths() == 0
                    ? collision(type, facing, panels, perp, depth, y)
                    : LOWERED_COLLISION_CACHE.computeIfAbsent(lowered,
                    k -> buildCollisionLowered(type, facing, panels, perp, depth, y, lift));
        }
        GridShiftedLoweredKey key = new GridShiftedLoweredKey(lowered, grid.perpStep(), grid.depthStep(), shellDiagonal);
        // The inner lookup uses a different map. A ConcurrentHashMap mapping function must not
        // update the same map it is running in.
        return GRID_SHIFTED_LOWERED_CACHE.computeIfAbsent(key, k -> {
            VoxelShape shape = lowered.liftSixteenths() == 0
                    ? collision(type, facing, panels, perp, depth, y)
                    : LOWERED_COLLISION_CACHE.computeIfAbsent(lowered,
                    lk -> buildCollisionLowered(type, facing, panels, perp, depth, y, lift));
            return TardisExteriorGridOffset.moveShape(shape, grid, facing, shellDiagonal);
        });
    }

    /** Per-slot outline for an exterior TARDIS, lowered by {@code lift} and shifted by its grid offset. */
    public static VoxelShape exteriorProxyOutline(ResourceLocation type, Direction facing, boolean shellDiagonal,
                                                  int perp, int depth, int y, double lift,
                                                  TardisExteriorGridOffset.Offset grid) {
        OutlineSlotKey slot = new OutlineSlotKey(type, facing, perp, depth, y);
        LoweredOutlineKey lowered = new LoweredOutlineKey(slot, liftSixteenths(lift));
        if (grid.isZero()) {
            // With zero lift this resolves to the unlowered outline cache through outlineLowered.
            return lowered.liftSixteenths() == 0
                    ? outlineLowered(type, facing, perp, depth, y, 0.0d)
                    : LOWERED_OUTLINE_CACHE.computeIfAbsent(lowered,
                    k -> buildOutlineLowered(type, facing, perp, depth, y, lift));
        }
        GridShiftedOutlineKey key = new GridShiftedOutlineKey(lowered, grid.perpStep(), grid.depthStep(), shellDiagonal);
        return GRID_SHIFTED_OUTLINE_CACHE.computeIfAbsent(key, k -> {
            VoxelShape shape = lowered.liftSixteenths() == 0
                    ? outlineLowered(type, facing, perp, depth, y, 0.0d)
                    : LOWERED_OUTLINE_CACHE.computeIfAbsent(lowered,
                    lk -> buildOutlineLowered(type, facing, perp, depth, y, lift));
            return TardisExteriorGridOffset.moveShape(shape, grid, facing, shellDiagonal);
        });
    }

    /**
     * Level of the neighbor slot whose slice overflows into this slot once lowered: the slot above for a
     * positive lift, the slot below otherwise.
     */
    private static int neighborY(int y, double lift) {
        // Lift 0 would give y - 1, but every caller returns before reaching this with zero lift.
        return lift > 0.0d ? y + 1 : y - 1;
    }

    /** Shift a neighbor slice from its own coordinate frame into the origin slot's frame. */
    private static VoxelShape neighborSlice(VoxelShape neighborOwn, double lift) {
        // Moves the neighbor's slice so its overflowing part lands in this cell. With lift 0.25,
        // the slot above is moved by 0.75, so its bottom quarter (0 to 0.25) lands at 0.75 to 1.0,
        // filling the top the lowered self leaves empty. With lift -0.25, the slot below is moved
        // by -0.75, so its top quarter lands at 0 to 0.25.
        double dy = lift > 0.0d ? 1.0d - lift : -1.0d - lift;
        return neighborOwn.move(0.0d, dy, 0.0d);
    }

    /**
     * Region a lowered slot may fill: its own cell, extended {@code lift} downward for the bottom slot
     * of a shell lowered by a positive lift.
     */
    private static VoxelShape clipColumn(int y, double lift) {
        if (lift < 0.0d) {
            return Shapes.block();
        }
        if (y != 0) {
            return Shapes.block();
        }
        // The bottom slot of a shell lowered by a positive lift has no slot below to take its
        // overflow, so it keeps the part moved under its own cell (down to -lift). Every other
        // slot is clipped to its unit cell; the part it pushes out is picked up by the adjacent
        // slot as that slot's neighbor slice.
        return Shapes.create(new AABB(0.0d, -lift, 0.0d, 1.0d, 1.0d, 1.0d));
    }

    /** Per-slot outline lowered by {@code lift}; cached per sixteenth of a block of lift. */
    public static VoxelShape outlineLowered(ResourceLocation type, Direction facing, int perp, int depth, int y,
                                            double lift) {
        short liftKey = liftSixteenths(lift);
        // A lift whose key is 0 returns the unlowered outline, even if the lift itself is not
        // exactly zero.
        if (liftKey == 0) {
            return outlineSlotCached(type, facing, perp, depth, y);
        }
        OutlineSlotKey slot = new OutlineSlotKey(type, facing, perp, depth, y);
        LoweredOutlineKey key = new LoweredOutlineKey(slot, liftKey);
        return LOWERED_OUTLINE_CACHE.computeIfAbsent(key,
                k -> buildOutlineLowered(type, facing, perp, depth, y, lift));
    }

    /** Cached, unlowered outline for one slot. */
    private static VoxelShape outlineSlotCached(ResourceLocation type, Direction facing, int perp, int depth, int y) {
        OutlineSlotKey key = new OutlineSlotKey(type, facing, perp, depth, y);
        return OUTLINE_SLOT_CACHE.computeIfAbsent(key, k -> outlineSlot(type, facing, perp, depth, y));
    }

    /** The slot's outline lowered {@code lift} below its grid cell, plus the neighbor slot's overflow. */
    private static VoxelShape buildOutlineLowered(ResourceLocation type, Direction facing, int perp, int depth, int y,
                                                  double lift) {
        VoxelShape own = outlineSlotCached(type, facing, perp, depth, y);
        if (lift == 0.0d) {
            return own;
        }
        if (own.isEmpty()) {
            return own;
        }
        VoxelShape self = own.move(0.0d, -lift, 0.0d);
        VoxelShape neighbor = neighborSlice(
                outlineSlotCached(type, facing, perp, depth, neighborY(y, lift)), lift);
        VoxelShape merged = Shapes.or(self, neighbor);
        if (merged.isEmpty()) {
            return merged;
        }
        return Shapes.join(merged, clipColumn(y, lift), BooleanOp.AND).optimize();
    }

    private static VoxelShape outlineSlot(ResourceLocation type, Direction facing, int perp, int depth, int y) {
        VoxelShape body = bodySlice(type, facing, perp, depth, y);
        VoxelShape panels = doorPanelClickTarget(type, facing, perp, depth, y);
        // Shapes.or is skipped when either part is empty, so the other shape is returned as is.
        if (body.isEmpty()) {
            return panels;
        }
        if (panels.isEmpty()) {
            return body;
        }
        return Shapes.or(body, panels);
    }

    /**
     * Closed door panels for one slot, lowered by {@code lift} with the neighbor slot's overflow, clipped
     * to the slot.
     */
    private static VoxelShape doorPanelsLowered(ResourceLocation type, Direction facing, int perp, int depth, int y,
                                                double lift) {
        VoxelShape panels = doorPanels(type, facing, CLOSED_PANELS_CLICK, perp, depth, y);
        if (lift == 0.0d) {
            return panels;
        }
        // There is no empty check on the slot's own panels, so a slot without panels still gains
        // the neighbor's overflowing panels.
        VoxelShape self = panels.move(0.0d, -lift, 0.0d);
        VoxelShape neighbor = neighborSlice(
                doorPanels(type, facing, CLOSED_PANELS_CLICK, perp, depth, neighborY(y, lift)), lift);
        VoxelShape merged = Shapes.or(self, neighbor);
        if (merged.isEmpty()) {
            return merged;
        }
        return Shapes.join(merged, clipColumn(y, lift), BooleanOp.AND).optimize();
    }

    /** {@link #bodySlice} for one slot, possibly {@code lift} below its grid cell plus neighbor overflow. */
    private static VoxelShape bodyLowered(ResourceLocation type, Direction facing, int perp, int depth, int y,
                                          double lift) {
        VoxelShape body = bodySlice(type, facing, perp, depth, y);
        if (lift == 0.0d) {
            return body;
        }
        VoxelShape self = body.move(0.0d, -lift, 0.0d);
        VoxelShape neighbor = neighborSlice(
                bodySlice(type, facing, perp, depth, neighborY(y, lift)), lift);
        VoxelShape merged = Shapes.or(self, neighbor);
        if (merged.isEmpty()) {
            return merged;
        }
        return Shapes.join(merged, clipColumn(y, lift), BooleanOp.AND).optimize();
    }

    public static boolean playerRayHitsDoorPanels(ResourceLocation type, Direction facing,
                                                  int perpOffsetBlocks, int depthOffsetBlocks, int yOffsetBlocks,
                                                  Player player, BlockPos pos, double yLift) {
        return playerRayHitsDoorPanels(type, facing, perpOffsetBlocks, depthOffsetBlocks, yOffsetBlocks, player,
                pos, yLift, TardisExteriorGridOffset.Offset.ZERO);
    }

    /**
     * Grid-aware: {@code grid} is the exterior's grid offset (see {@link TardisExteriorGridOffset}); the
     * shapes are moved by it before the ray test.
     */
    public static boolean playerRayHitsDoorPanels(ResourceLocation type, Direction facing,
                                                  int perpOffsetBlocks, int depthOffsetBlocks, int yOffsetBlocks,
                                                  Player player, BlockPos pos, double yLift,
                                                  TardisExteriorGridOffset.Offset grid) {
        return playerRayHitsDoorPanels(type, facing, perpOffsetBlocks, depthOffsetBlocks, yOffsetBlocks, player,
                pos, yLift, grid, false);
    }

    /** {@code diagonal}: see {@link TardisExteriorGridOffset#moveShape}. */
    public static boolean playerRayHitsDoorPanels(ResourceLocation type, Direction facing,
                                                  int perpOffsetBlocks, int depthOffsetBlocks, int yOffsetBlocks,
                                                  Player player, BlockPos pos, double yLift,
                                                  TardisExteriorGridOffset.Offset grid, boolean diagonal) {
        return clipDoorPanels(type, facing, perpOffsetBlocks, depthOffsetBlocks, yOffsetBlocks, player, pos, yLift,
                grid, diagonal) != null;
    }

    /**
     * Whole-footprint door click: tests the player's sight ray against the closed door panels of every
     * required footprint slot and returns the closest hit within the door interaction reach, or
     * {@code null} when no panel is hit.
     */
    @Nullable
    public static BlockHitResult clipDoorPanelsFootprint(ResourceLocation type, Direction facing, BlockPos doorPos,
                                                         Player player, double yLift) {
        return clipDoorPanelsFootprint(type, facing, doorPos, player, yLift,
                TardisExteriorGridOffset.Offset.ZERO, false);
    }

    /** Whole-footprint click test ({@code grid} = exterior grid offset, {@code diagonal} = see moveShape). */
    @Nullable
    public static BlockHitResult clipDoorPanelsFootprint(ResourceLocation type, Direction facing, BlockPos doorPos,
                                                         Player player, double yLift,
                                                         TardisExteriorGridOffset.Offset grid, boolean diagonal) {
        Vec3 eye = player.getEyePosition(1.0F);
        // The ray runs the full aim range, while hits are accepted only within the door
        // interaction reach.
        Vec3 end = eye.add(player.getViewVector(1.0F).scale(interiorDoorAimRange(type)));
        BlockHitResult best = null;
        double bestDistSq = Double.MAX_VALUE;
        Direction sideA = facing.getClockWise();
        for (SlotKey key : requiredSlots(type)) {
            // This uses closed panels lowered with neighbor overflow and clipped to each cell, the
            // same shape clipDoorPanels tests, before the grid shift.
            VoxelShape panels = doorPanelsLowered(type, facing, key.perpOffset(), key.depthOffset(), key.yOffset(), yLift);
            if (panels.isEmpty()) {
                continue;
            }
            panels = TardisExteriorGridOffset.moveShape(panels, grid, facing, diagonal);
            // A slot's cell sits yOffset blocks above the door, perpOffset blocks toward the
            // facing's clockwise side and depthOffset blocks along facing. Shapes are local to
            // that cell, which clip offsets by.
            BlockPos cell = doorPos.above(key.yOffset())
                    .relative(sideA, key.perpOffset())
                    .relative(facing, key.depthOffset());
            BlockHitResult hit = panels.clip(eye, end, cell);
            // Hits past the reach, plus the size of the lift, are dropped even if the ray reached
            // them. Of the remaining hits, the nearest by squared distance wins.
            if (hit == null || hit.getLocation().distanceTo(eye) > doorInteractionReach(type) + Math.abs(yLift)) {
                continue;
            }
            double distSq = hit.getLocation().distanceToSqr(eye);
            if (distSq < bestDistSq) {
                bestDistSq = distSq;
                best = hit;
            }
        }
        return best;
    }

    /** Whole-footprint door click for explicit panel states. */
    @Nullable
    public static BlockHitResult clipDoorPanelsFootprint(ResourceLocation type, Direction facing, BlockPos doorPos,
                                                         Player player, double yLift, PanelStates panels) {
        return clipDoorPanelsFootprint(type, facing, doorPos, player, yLift, panels,
                TardisExteriorGridOffset.Offset.ZERO, false);
    }

    @Nullable
    public static BlockHitResult clipDoorPanelsFootprint(ResourceLocation type, Direction facing, BlockPos doorPos,
                                                         Player player, double yLift, PanelStates panels,
                                                         TardisExteriorGridOffset.Offset grid, boolean diagonal) {
        // The reach depends on whether either leaf is open.
        return clipDoorPanelsFootprint(type, facing, doorPos, player, yLift, panels, grid, diagonal,
                interiorDoorInteractionReach(type, panels.leftOpen() || panels.rightOpen()));
    }

    /**
     * Door click test with an explicit reach. The ray is cast at least as far as {@code reach}, and hits
     * beyond it are ignored.
     */
    @Nullable
    public static BlockHitResult clipDoorPanelsFootprint(ResourceLocation type, Direction facing, BlockPos doorPos,
                                                         Player player, double yLift, PanelStates panels,
                                                         TardisExteriorGridOffset.Offset grid, boolean diagonal,
                                                         double reach) {
        Vec3 eye = player.getEyePosition(1.0F);
        // The ray is at least as long as the reach, so a reach longer than the aim range can still
        // be hit.
        double cast = Math.max(interiorDoorAimRange(type), reach);
        Vec3 end = eye.add(player.getViewVector(1.0F).scale(cast));
        BlockHitResult best = null;
        double bestDistSq = Double.MAX_VALUE;
        Direction sideA = facing.getClockWise();
        for (SlotKey key : requiredSlots(type)) {
            VoxelShape slice = doorPanels(type, facing, panels, key.perpOffset(), key.depthOffset(), key.yOffset());
            if (slice.isEmpty()) {
                continue;
            }
            // Here the slice is only moved down, not merged with the neighbor's overflow or
            // clipped to the cell, so it may extend past its cell. Each slot tests its whole panel
            // slice, and no body occlusion test is made.
            if (yLift != 0.0d) {
                slice = slice.move(0.0d, -yLift, 0.0d);
            }
            slice = TardisExteriorGridOffset.moveShape(slice, grid, facing, diagonal);
            BlockPos cell = doorPos.above(key.yOffset())
                    .relative(sideA, key.perpOffset())
                    .relative(facing, key.depthOffset());
            BlockHitResult hit = slice.clip(eye, end, cell);
            if (hit == null || hit.getLocation().distanceTo(eye) > reach + Math.abs(yLift)) {
                continue;
            }
            double distSq = hit.getLocation().distanceToSqr(eye);
            if (distSq < bestDistSq) {
                bestDistSq = distSq;
                best = hit;
            }
        }
        return best;
    }

    /**
     * Does a world-space point land on any door-panel slice across the required footprint slots? The point
     * is grown into a box by {@code inflate} before the overlap test.
     */
    public static boolean hitLiesOnDoorPanels(ResourceLocation type, Direction facing, BlockPos doorPos,
                                              Vec3 worldHit, double yLift,
                                              PanelStates panels, TardisExteriorGridOffset.Offset grid,
                                              boolean diagonal, double inflate) {
        // A null hit never lies on the panels.
        if (worldHit == null) {
            return false;
        }
        Direction sideA = facing.getClockWise();
        for (SlotKey key : requiredSlots(type)) {
            VoxelShape slice = doorPanels(type, facing, panels, key.perpOffset(), key.depthOffset(), key.yOffset());
            if (slice.isEmpty()) {
                continue;
            }
            if (yLift != 0.0d) {
                slice = slice.move(0.0d, -yLift, 0.0d);
            }
            slice = TardisExteriorGridOffset.moveShape(slice, grid, facing, diagonal);
            BlockPos cell = doorPos.above(key.yOffset())
                    .relative(sideA, key.perpOffset())
                    .relative(facing, key.depthOffset());
            // The hit is made local to the cell, because the slice shapes are in cell coordinates.
            Vec3 local = worldHit.subtract(cell.getX(), cell.getY(), cell.getZ());
            // With inflate 0 the box has no volume, so keep inflate positive if any overlap should
            // count.
            AABB box = new AABB(local, local).inflate(inflate);
            if (Shapes.joinIsNotEmpty(slice, Shapes.create(box), BooleanOp.AND)) {
                return true;
            }
        }
        return false;
    }

    /** Whole-footprint form: true when the sight ray hits a door panel within reach. */
    public static boolean playerRayHitsDoorPanelsFootprint(ResourceLocation type, Direction facing, BlockPos doorPos,
                                                           Player player, double yLift) {
        return clipDoorPanelsFootprint(type, facing, doorPos, player, yLift) != null;
    }

    /** Grid-offset form of {@link #playerRayHitsDoorPanelsFootprint(ResourceLocation, Direction, BlockPos, Player, double)}. */
    public static boolean playerRayHitsDoorPanelsFootprint(ResourceLocation type, Direction facing, BlockPos doorPos,
                                                           Player player, double yLift,
                                                           TardisExteriorGridOffset.Offset grid, boolean diagonal) {
        return clipDoorPanelsFootprint(type, facing, doorPos, player, yLift, grid, diagonal) != null;
    }

    /** Thin blocks that don't fill their cell: fences, walls, iron bars and chains. */
    public static boolean isThinPermeableNeighbor(BlockState state) {
        // Air is checked first, so it never counts as thin.
        if (state.isAir()) {
            return false;
        }
        // Fences and walls are matched by tag; iron bars and chains are matched by block class,
        // which includes subclasses.
        if (state.is(BlockTags.FENCES) || state.is(BlockTags.WALLS)) {
            return true;
        }
        Block block = state.getBlock();
        return block instanceof IronBarsBlock || block instanceof ChainBlock;
    }

    /**
     * Sight-ray hit on one slot's closed door panels within the door interaction reach, or {@code null}
     * when the panels are missed or the body is hit first.
     */
    public static BlockHitResult clipDoorPanels(ResourceLocation type, Direction facing,
                                                int perpOffsetBlocks, int depthOffsetBlocks, int yOffsetBlocks,
                                                Player player, BlockPos pos, double yLift) {
        return clipDoorPanels(type, facing, perpOffsetBlocks, depthOffsetBlocks, yOffsetBlocks, player, pos, yLift,
                TardisExteriorGridOffset.Offset.ZERO);
    }

    /** Grid-aware: moves the panel and body shapes by the grid offset, like {@link #playerRayHitsDoorPanels}. */
    public static BlockHitResult clipDoorPanels(ResourceLocation type, Direction facing,
                                                int perpOffsetBlocks, int depthOffsetBlocks, int yOffsetBlocks,
                                                Player player, BlockPos pos, double yLift,
                                                TardisExteriorGridOffset.Offset grid) {
        return clipDoorPanels(type, facing, perpOffsetBlocks, depthOffsetBlocks, yOffsetBlocks, player, pos, yLift,
                grid, false);
    }

    /**
     * @param shellDiagonal whether the shell is diagonal; passed on to {@link TardisExteriorGridOffset#moveShape}
     *                      for both the panels and the body.
     */
    public static BlockHitResult clipDoorPanels(ResourceLocation type, Direction facing,
                                                int perpOffsetBlocks, int depthOffsetBlocks, int yOffsetBlocks,
                                                Player player, BlockPos pos, double yLift,
                                                TardisExteriorGridOffset.Offset grid, boolean shellDiagonal) {
        VoxelShape panels = doorPanelsLowered(type, facing, perpOffsetBlocks, depthOffsetBlocks, yOffsetBlocks, yLift);
        // Without panels there is nothing to hit, so no ray is cast.
        if (panels.isEmpty()) {
            return null;
        }
        panels = TardisExteriorGridOffset.moveShape(panels, grid, facing, shellDiagonal);
        Vec3 eye = player.getEyePosition(1.0F);
        Vec3 end = eye.add(player.getViewVector(1.0F).scale(interiorDoorAimRange(type)));
        BlockHitResult panelHit = panels.clip(eye, end, pos);
        if (panelHit == null) {
            return null;
        }
        // The reach check runs before the body test, so out-of-reach panels return null without
        // building the body shape. The reach is widened by the size of yLift, in either direction.
        if (panelHit.getLocation().distanceTo(eye) > doorInteractionReach(type) + Math.abs(yLift)) {
            return null;
        }
        VoxelShape body = bodyLowered(type, facing, perpOffsetBlocks, depthOffsetBlocks, yOffsetBlocks, yLift);
        body = TardisExteriorGridOffset.moveShape(body, grid, facing, shellDiagonal);
        if (!body.isEmpty()) {
            // Only the part of the body level with the panels can block them; a body hit nearer than the
            // panel hit means the shell was hit instead.
            AABB band = panels.bounds();
            // The band spans -1 to 2 in x and z, so only Y limits it. This keeps body parts that
            // the grid offset moved up to a block outside the cell, while dropping body above or
            // below the panels.
            body = Shapes.join(body,
                    Shapes.create(new AABB(-1.0d, band.minY, -1.0d, 2.0d, band.maxY, 2.0d)),
                    BooleanOp.AND);
        }
        if (!body.isEmpty()) {
            BlockHitResult bodyHit = body.clip(eye, end, pos);
            // On equal distances the panel hit wins.
            if (bodyHit != null && bodyHit.getLocation().distanceToSqr(eye) < panelHit.getLocation().distanceToSqr(eye)) {
                return null;
            }
        }
        return panelHit;
    }

    /**
     * Whether the sight ray is nearer the left closed door leaf than the right one; {@code null} when it hits
     * neither. A door with only one leaf always answers that leaf.
     */
    public static Boolean nearestDoorBoneIsLeft(ResourceLocation type, Direction facing, BlockPos doorPos, Player player) {
        ShapeBundle b = bundle(type);
        Vec3 eye = player.getEyePosition(1.0F);
        // A fixed 10-block ray, with no lift or grid offset applied.
        Vec3 end = eye.add(player.getViewVector(1.0F).scale(10.0D));
        double left = nearestSlotHit(b.doorLeftClosed, facing, doorPos, eye, end);
        double right = nearestSlotHit(b.doorRightClosed, facing, doorPos, eye, end);
        if (Double.isInfinite(left) && Double.isInfinite(right)) {
            return null;
        }
        // A missing leaf description counts as both leaves. If both flags are false, the distance
        // comparison decides.
        DoorLeafPresence leaves = b.doorLeaves != null ? b.doorLeaves : DoorLeafPresence.BOTH;
        // A single-leaf door answers its leaf once either leaf is hit, whichever is nearer.
        if (leaves.left() && !leaves.right()) {
            return Boolean.TRUE;
        }
        if (!leaves.left() && leaves.right()) {
            return Boolean.FALSE;
        }
        // When both leaves exist, a leaf that was not hit is infinitely far away, and a tie goes
        // to the left leaf.
        return left <= right;
    }

    /**
     * Whether the left door leaf is hit nearer along the player's look than the right one;
     * null when neither leaf is hit.
     */
    @Nullable
    public static Boolean nearestDoorBoneIsLeft(ResourceLocation type, Direction facing, BlockPos doorPos,
            Player player, double yLift, TardisExteriorGridOffset.Offset grid, boolean diagonal,
            boolean openLeft, boolean openRight) {
        // Each leaf is clipped on its own, in its open pose when its open flag is set and in its
        // closed pose otherwise.
        PanelStates leftOnly = openLeft
                ? new PanelStates(false, false, true, false)
                : new PanelStates(true, false, false, false);
        PanelStates rightOnly = openRight
                ? new PanelStates(false, false, false, true)
                : new PanelStates(false, true, false, false);
        double left = nearestPanelsFootprintDistSq(type, facing, doorPos, player, yLift, leftOnly, grid, diagonal);
        double right = nearestPanelsFootprintDistSq(type, facing, doorPos, player, yLift, rightOnly, grid, diagonal);
        if (Double.isInfinite(left) && Double.isInfinite(right))
            return null;
        // Ties go to the left leaf. A leaf that is not hit scores infinity, so the other leaf
        // wins. Null comes back only when neither leaf is hit.
        return left <= right;
    }

    private static double nearestPanelsFootprintDistSq(ResourceLocation type, Direction facing, BlockPos doorPos,
            Player player, double yLift, PanelStates panels, TardisExteriorGridOffset.Offset grid, boolean diagonal) {
        BlockHitResult hit = clipDoorPanelsFootprint(type, facing, doorPos, player, yLift, panels, grid, diagonal);
        if (hit == null)
            return Double.POSITIVE_INFINITY;
        // Squared distances keep the same order as real distances, so no square root is needed for
        // the comparison.
        return hit.getLocation().distanceToSqr(player.getEyePosition(1f));
    }

    /** Squared distance from {@code eye} to the nearest slot shape hit on the ray, or infinity. */
    private static double nearestSlotHit(Map<SlotKey, EnumMap<Direction, VoxelShape>> perSlot,
                                         Direction facing, BlockPos doorPos, Vec3 eye, Vec3 end) {
        double best = Double.POSITIVE_INFINITY;
        Direction sideA = facing.getClockWise();
        for (Map.Entry<SlotKey, EnumMap<Direction, VoxelShape>> entry : perSlot.entrySet()) {
            // Slots with no shape, or an empty one, for this facing are skipped.
            VoxelShape shape = entry.getValue().get(facing);
            if (shape == null || shape.isEmpty())
                continue;
            SlotKey key = entry.getKey();
            // The perpendicular offset runs along the facing's clockwise side, matching SlotKey.
            BlockPos cell = doorPos.above(key.yOffset())
                    .relative(sideA, key.perpOffset())
                    .relative(facing, key.depthOffset());
            BlockHitResult hit = shape.clip(eye, end, cell);
            if (hit != null) {
                double d = hit.getLocation().distanceToSqr(eye);
                // The nearest hit wins. An equal later hit does not replace the earlier one.
                if (d < best)
                    best = d;
            }
        }
        return best;
    }

    /**
     * Selection outline for the facing, falling back to the door click target when the type has none.
     */
    public static VoxelShape outline(ResourceLocation type, Direction facing) {
        ShapeBundle b = bundle(type);
        VoxelShape s = b.outline.get(facing);
        // A type with no outline for this facing falls back to the door click target.
        return s == null ? doorClickTarget(facing) : s;
    }

    /**
     * Outline of a proxy slot: the body shape in that slot joined with the proxy click target.
     * Slots outside {@link SlotKey#inLimits()} get the click target only.
     */
    public static VoxelShape proxyOutline(ResourceLocation type, Direction facing, int perpOffsetBlocks,
                                          int depthOffsetBlocks, int yOffsetBlocks) {
        SlotKey key = new SlotKey(perpOffsetBlocks, depthOffsetBlocks, yOffsetBlocks);
        VoxelShape click = proxyClickTarget(facing, perpOffsetBlocks, depthOffsetBlocks);
        // Out-of-range slots return only the click target and never reach the bundle lookup.
        if (!key.inLimits())
            return click;
        VoxelShape body = lookup(bundle(type).bodyPerSlot, key, facing);
        // Shapes.or is skipped when either side is empty.
        if (body.isEmpty())
            return click;
        if (click.isEmpty())
            return body;
        return Shapes.or(body, click);
    }

    public static Set<SlotKey> requiredSlots(ResourceLocation type) {
        return bundle(type).requiredSlots;
    }

    /** Block-aligned bounds of all required shell slots; one block around the door if there are none. */
    public static AABB shellSlotBounds(BlockPos doorPos, Direction facing, ResourceLocation type) {
        Set<SlotKey> slots = requiredSlots(type);
        // With no slots the result is the 3x3x3 box centred on the door block.
        if (slots.isEmpty())
            return new AABB(doorPos).inflate(1.0);
        Direction side = facing.getClockWise();
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;
        for (SlotKey slot : slots) {
            BlockPos cell = doorPos.relative(side, slot.perpOffset())
                    .relative(facing, slot.depthOffset())
                    .above(slot.yOffset());
            minX = Math.min(minX, cell.getX());
            minY = Math.min(minY, cell.getY());
            minZ = Math.min(minZ, cell.getZ());
            // The +1 takes in the whole far cell. Slots with yOffset 0..2 at door Y 64 give Y from
            // 64 to 67.
            maxX = Math.max(maxX, cell.getX() + 1);
            maxY = Math.max(maxY, cell.getY() + 1);
            maxZ = Math.max(maxZ, cell.getZ() + 1);
        }
        return new AABB(minX, minY, minZ, maxX, maxY, maxZ);
    }

    /** True for the known thin shells and for types whose shape bundle is marked thin. */
    public static boolean isThinShell(ResourceLocation type) {
        if (KNOWN_THIN_SHELLS.contains(type))
            return true;
        return bundle(type).thinShell;
    }

    /** Whether the ground-level slot holds body geometry or resting door panels. */
    public static boolean isRestingFootprintCell(ResourceLocation type, Direction facing,
                                                 int perp, int depth) {
        if (!bodySlice(type, facing, perp, depth, 0).isEmpty())
            return true;
        return !doorPanels(type, facing, RESTING_PANELS, perp, depth, 0).isEmpty();
    }

    /**
     * Ground-level footprint slot nearest the footprint center; the door cell when no slot qualifies.
     */
    public static BlockPos restingFootprintCenterCell(BlockPos doorPos, Direction facing, ResourceLocation type) {
        FootprintCenter center = footprintCenterOffset(type, facing);
        Direction side = facing.getClockWise();
        double centerPerp = center.perp();
        double centerDepth = center.depth();
        SlotKey best = null;
        double bestDist = Double.MAX_VALUE;
        for (SlotKey slot : requiredSlots(type)) {
            // Only ground-level slots that hold body geometry or resting panels are candidates.
            if (slot.yOffset() != 0 || !isRestingFootprintCell(type, facing, slot.perpOffset(), slot.depthOffset()))
                continue;
            double dist = (slot.perpOffset() - centerPerp) * (slot.perpOffset() - centerPerp)
                    + (slot.depthOffset() - centerDepth) * (slot.depthOffset() - centerDepth);
            // The strict comparison keeps the first of equally near slots, so ties follow the
            // set's iteration order.
            if (dist < bestDist) {
                bestDist = dist;
                best = slot;
            }
        }
        // The door cell is used when no slot qualifies.
        if (best == null)
            return doorPos;
        return doorPos.relative(side, best.perpOffset()).relative(facing, best.depthOffset());
    }

    public static BlockPos restingFootprintCenterCell(BlockPos doorPos, Direction facing, boolean diagonal,
                                                      ResourceLocation type, TardisExteriorGridOffset.Offset grid) {
        if (!diagonal)
            return restingFootprintCenterCell(doorPos, facing, type);
        Vec3 center = TardisExteriorGridOffset.shellCenter(doorPos, facing, true, grid);
        // The door position is kept when there are no resting columns.
        BlockPos best = doorPos;
        double bestDist = Double.MAX_VALUE;
        for (BlockPos column : restingFootprintColumns(doorPos, facing, true, type, grid)) {
            // The column's own Y is used for the centre's height, so only horizontal distance
            // decides.
            double dist = column.distToCenterSqr(center.x, column.getY() + 0.5, center.z);
            if (dist < bestDist) {
                bestDist = dist;
                best = column;
            }
        }
        return best;
    }

    /** Feet Y of the resting shell: the door's Y minus the shell's rest lift. */
    public static double pilotedRestFeetY(BlockGetter level, BlockPos doorPos, Direction facing, boolean diagonal,
                                          ResourceLocation type, TardisExteriorGridOffset.Offset grid) {
        return doorPos.getY() - shellRestLift(level, doorPos, facing, diagonal, type, grid);
    }

    /**
     * Render bounds: the model's visible bounds padded by 0.75, or the door block inflated by 2.5
     * when the model declares none.
     */
    public static AABB renderBoundingBox(BlockPos pos, ResourceLocation type) {
        AABB local = visibleBoundsLocal(type);
        if (local == null)
            return new AABB(pos).inflate(2.5);
        double pad = 0.75;
        return local.inflate(pad).move(pos.getX(), pos.getY(), pos.getZ());
    }

    @Nullable
    private static AABB visibleBoundsLocal(ResourceLocation type) {
        JsonObject root = TardisDoorsGeoComposer.loadGeoJsonPublic(type);
        if (root == null)
            return null;
        JsonArray geometries = root.getAsJsonArray("minecraft:geometry");
        if (geometries == null || geometries.isEmpty())
            return null;
        // Only the first geometry entry is read.
        JsonObject desc = geometries.get(0).getAsJsonObject().getAsJsonObject("description");
        if (desc == null || !desc.has("visible_bounds_width") || !desc.has("visible_bounds_height"))
            return null;
        double width = desc.get("visible_bounds_width").getAsDouble();
        double height = desc.get("visible_bounds_height").getAsDouble();
        // X and Z default to the block centre and Y to the block bottom. The offset shifts the
        // centre.
        double centerX = 0.5;
        double centerY = 0;
        double centerZ = 0.5;
        if (desc.has("visible_bounds_offset")) {
            JsonArray off = desc.getAsJsonArray("visible_bounds_offset");
            // An offset array with fewer than three entries is ignored.
            if (off != null && off.size() >= 3) {
                centerX += off.get(0).getAsDouble();
                centerY += off.get(1).getAsDouble();
                centerZ += off.get(2).getAsDouble();
            }
        }
        // The width is used for both X and Z, so the box is square. Width 3, height 4 and offset
        // [0, 2, 0] give X and Z from -1 to 2 and Y from 0 to 4.
        double halfW = width / 2;
        double halfH = height / 2;
        return new AABB(centerX - halfW, centerY - halfH, centerZ - halfW,
                centerX + halfW, centerY + halfH, centerZ + halfW);
    }

    /** Top of the model's visible bounds above the block origin; 2.5 when unknown. */
    public static double visibleRoofAboveOrigin(ResourceLocation type) {
        AABB local = visibleBoundsLocal(type);
        return local == null ? 2.5 : local.maxY;
    }

    /** World Y of the visible roof of the resting shell. */
    private static double restingShellVisualTopWorldY(BlockPos doorPos, ResourceLocation type,
                                                      TardisExteriorGridOffset.Offset grid, Direction facing,
                                                      boolean diagonal, double lift) {
        AABB local = visibleBoundsLocal(type);
        // Without declared bounds the roof falls back to the door's own Y.
        if (local == null)
            return doorPos.getY();
        Vec3 shift = grid.world(facing, diagonal);
        // The lift lowers the shell and the grid shift's Y moves it again. With door Y 64, lift
        // 0.5, maxY 3 and no shift, the result is 66.5.
        return doorPos.getY() - lift + local.maxY + shift.y;
    }

    /** Full-cube shape of the block cell at {@code x, y, z}. */
    private static VoxelShape freshPlacementCellCube(int x, int y, int z) {
        return Shapes.create(new AABB(x, y, z, x + 1.0, y + 1.0, z + 1.0));
    }

    /** True when {@code shellPart} intersects the block cell at {@code x,y,z}. */
    private static boolean shellShapeIntersectsCell(VoxelShape shellPart, int x, int y, int z) {
        return Shapes.joinIsNotEmpty(shellPart, freshPlacementCellCube(x, y, z), BooleanOp.AND);
    }

    /** Shell coverage clipped to the block cell at {@code x,y,z}. */
    private static VoxelShape shellShapeClippedToCell(VoxelShape shellPart, int x, int y, int z) {
        return Shapes.join(shellPart, freshPlacementCellCube(x, y, z), BooleanOp.AND);
    }

    /**
     * Whether a foreign block in {@code cell} blocks a fresh placement: TARDIS exterior and proxy
     * blocks always do, other blocks unless they are permeable for the landing footprint.
     */
    private static boolean freshPlacementForeignCellBlocks(BlockGetter level, BlockPos cell) {
        // A cell no foreign block occupies never blocks. Exterior and proxy blocks block even when
        // they would otherwise be permeable.
        if (!foreignBlockOccupiesShellCell(level, cell, true))
            return false;
        Block block = level.getBlockState(cell).getBlock();
        if (block instanceof TardisExteriorBlock || block instanceof TardisDoorProxyBlock)
            return true;
        return !landingFootprintForeignBlockPermeable(level, cell);
    }

    /** True when shell coverage reaches the cell's core (the cell inset by 0.25 on every side). */
    private static boolean shellPenetratesCellCore(VoxelShape shellPart, int x, int y, int z) {
        if (!shellShapeIntersectsCell(shellPart, x, y, z))
            return false;
        // An inset of 0.25 leaves the central half-block cube, so contact only in the outer
        // quarter of the cell does not count.
        double inset = 0.25;
        VoxelShape core = Shapes.box(x + inset, y + inset, z + inset,
                x + 1.0 - inset, y + 1.0 - inset, z + 1.0 - inset);
        return Shapes.joinIsNotEmpty(shellPart, core, BooleanOp.AND);
    }

    /** Highest block-cell Y that the resting shell reaches. */
    private static int freshPlacementCollisionRoofCellY(BlockGetter level, BlockPos doorPos, Direction facing,
            boolean diagonal, ResourceLocation type, TardisExteriorGridOffset.Offset grid) {
        // The small subtraction keeps a roof that ends exactly on a block boundary in the cell
        // below. A top of 67.0 gives cell 66, not 67.
        return Mth.floor(restingShellTopWorldY(level, doorPos, facing, diagonal, type, grid, RESTING_PANELS) - 0.0001);
    }

    /**
     * Whether the shell part clips a blocking foreign block at {@code x,y,z} during fresh placement.
     * Diagonal placements block on any contact; axis placements ignore cells above the roof and
     * allow slight contact at corners, wall-hug cells and the roof row.
     */
    private static boolean freshPlacementShellClipsForeignCell(VoxelShape shellPart, BlockGetter level, int x, int y,
            int z, BlockPos doorPos, Direction facing, boolean diagonal, ResourceLocation type,
            TardisExteriorGridOffset.Offset grid) {
        if (!shellShapeIntersectsCell(shellPart, x, y, z))
            return false;
        BlockPos cell = new BlockPos(x, y, z);
        if (!freshPlacementForeignCellBlocks(level, cell))
            return false;
        // Diagonal placements block on any overlap with a blocking cell, with no corner, roof or
        // sliver allowances.
        if (diagonal)
            return true;
        boolean cornerCell = isFreshPlacementCornerCell(doorPos, cell, facing, diagonal, type, grid);
        int roofCapY = freshPlacementCollisionRoofCellY(level, doorPos, facing, diagonal, type, grid);
        if (cell.getY() > roofCapY)
            return false;
        // Below the roof cap row, any contact blocks, except in corner, roof-contact and wall-hug
        // cells. Cells in the roof row always fall through to the softer checks that follow.
        if (!cornerCell && !freshPlacementAllowsSliverContact(level, doorPos, cell, facing, diagonal, type, grid)
                && cell.getY() < roofCapY)
            return true;
        boolean roofCapCell = freshPlacementRoofContactCell(level, doorPos, cell, facing, diagonal, type, grid);
        // Corner and roof-contact cells skip the core test. They can only block through the
        // collision-shape test below.
        if (!cornerCell && !roofCapCell && shellPenetratesCellCore(shellPart, x, y, z))
            return true;
        return shellGeoSubstantiallyClipsForeignBlock(level, shellPart, x, y, z);
    }

    /**
     * Whether only slight shell contact is tolerated in {@code cell}: roof-contact and wall-hug cells
     * of axis-aligned placements.
     */
    private static boolean freshPlacementAllowsSliverContact(
            BlockGetter level,
            BlockPos doorPos,
            BlockPos cell,
            Direction facing,
            boolean diagonal,
            ResourceLocation type,
            TardisExteriorGridOffset.Offset grid) {
        if (diagonal)
            return false;
        // Roof-contact cells are checked before wall-hug cells. Either one allows sliver contact.
        if (freshPlacementRoofContactCell(level, doorPos, cell, facing, diagonal, type, grid))
            return true;
        return isFreshPlacementWallHugCell(doorPos, cell, facing, diagonal, type, grid);
    }

    /**
     * True above the roof cap row, and in the roof cap row within the resting footprint's
     * horizontal bounds.
     */
    private static boolean freshPlacementRoofContactCell(BlockGetter level, BlockPos doorPos, BlockPos cell,
            Direction facing, boolean diagonal, ResourceLocation type, TardisExteriorGridOffset.Offset grid) {
        int roofCapY = freshPlacementCollisionRoofCellY(level, doorPos, facing, diagonal, type, grid);
        if (cell.getY() > roofCapY)
            return true;
        // Cells below the roof cap row never count as roof contact.
        if (cell.getY() < roofCapY)
            return false;
        return cellWithinRestingFootprintHorizontalBounds(doorPos, cell, facing, type, grid);
    }

    /** True for axis-placement cells at a side edge and the back edge of the resting footprint. */
    private static boolean isFreshPlacementCornerCell(BlockPos doorPos, BlockPos cell, Direction facing,
            boolean diagonal, ResourceLocation type, TardisExteriorGridOffset.Offset grid) {
        if (diagonal)
            return false;
        LocalFootprintBounds bounds = shiftedRestingFootprintBounds(doorPos, facing, false, type, grid);
        if (bounds == null)
            return false;
        double[] local = localPerpDepth(cell.getX() + 0.5, cell.getZ() + 0.5, doorPos, facing);
        double perp = local[0];
        double depth = local[1];
        int minDepthSlot = minRestingDepthOffset(type, facing);
        // Cells more than 0.45 in front of the front-most resting depth slot are never corners.
        if (depth < minDepthSlot - 0.45)
            return false;
        // A margin of 0.501 counts cell centres within half a block of an edge, with slack for
        // rounding.
        double margin = 0.501;
        boolean atPerpEdge = (perp >= bounds.maxPerp() - margin && perp <= bounds.maxPerp() + margin)
                || (perp <= bounds.minPerp() + margin && perp >= bounds.minPerp() - margin);
        boolean atBackEdge = depth >= bounds.maxDepth() - margin && depth <= bounds.maxDepth() + margin;
        // Both edges must match, so only the two back corners qualify, not the front ones.
        return atPerpEdge && atBackEdge;
    }

    /**
     * Whether the shell part clips the collision shape of the block at {@code x,y,z}: any overlap
     * for partial blocks, a substantial overlap for full cubes.
     */
    private static boolean shellGeoSubstantiallyClipsForeignBlock(BlockGetter level, VoxelShape shellPart,
                int x, int y, int z) {
        BlockPos pos = new BlockPos(x, y, z);
        BlockState state = level.getBlockState(pos);
        VoxelShape blockLocal = state.getCollisionShape(level, pos);
        // Blocks with no collision shape never clip.
        if (blockLocal.isEmpty())
            return false;
        // Partial blocks clip on any overlap with their real collision shape. Only full cubes go
        // on to the stricter penetration test.
        if (!isFullCubePlacement(blockLocal)) {
            VoxelShape blockWorld = blockLocal.move(x, y, z);
            return Shapes.joinIsNotEmpty(shellPart, blockWorld, BooleanOp.AND);
        }
        VoxelShape blockWorld = blockLocal.move(x, y, z);
        if (!Shapes.joinIsNotEmpty(shellPart, blockWorld, BooleanOp.AND))
            return false;
        // The overlap is taken between the bounding boxes of the whole shell part and the block,
        // not the exact shapes.
        AABB shell = shellPart.bounds();
        AABB block = blockWorld.bounds();
        AABB overlap = shell.intersect(block);
        // A zero-size overlap counts as no clip.
        if (overlap.getSize() == 0.0)
            return false;
        // A part centred on the cell leans no way for the test below, which never counts it: it
        // stands in the block itself.
        if (shell.getCenter().closerThan(block.getCenter(), 0.05))
            return true;
        return axisAlignedShapeSubstantiallyPenetratesCell(
                overlap,
                x, y, z,
                shell.getCenter().x, shell.getCenter().y, shell.getCenter().z);
    }

    /** Packs the column {@code x, z} into a long key (y = 0). */
    private static long freshPlacementColumnKey(int x, int z) {
        // Y is fixed at 0 so every cell in one column shares a key.
        return BlockPos.asLong(x, 0, z);
    }

    private static void buildDiagonalShapes(ShapeBundle bundle,
                                            List<OrientedCubeBaker.CollisionSolid> body,
                                            List<ModelBox> doorLeftClosed,
                                            List<ModelBox> doorRightClosed) {
        // The closed-door cell maps use the door cubes extended to the floor. The corridor is
        // built from the unextended cubes.
        List<ModelBox> doorLeftFloor = extendDoorCubesToFloor(doorLeftClosed);
        List<ModelBox> doorRightFloor = extendDoorCubesToFloor(doorRightClosed);
        List<ModelBox> doorBoth = new ArrayList<>(doorLeftClosed);
        doorBoth.addAll(doorRightClosed);
        // Shapes are built once per horizontal base facing, so lookups need no rotation later.
        for (Direction base : Direction.Plane.HORIZONTAL) {
            Map<BlockPos, VoxelShape> bodyMap = voxelizeDiagonalSolids(body, base, null, false);
            Map<BlockPos, VoxelShape> leftMap = voxelizeDiagonalCells(doorLeftFloor, base, null, false);
            Map<BlockPos, VoxelShape> rightMap = voxelizeDiagonalCells(doorRightFloor, base, null, false);
            bundle.diagBody.put(base, bodyMap);
            bundle.diagDoorLeftClosed.put(base, leftMap);
            bundle.diagDoorRightClosed.put(base, rightMap);
            // The corridor is null when there are no door cubes, and is passed on unchanged.
            double[] carve = doorwayCorridor(doorBoth, base);
            bundle.diagOpen.put(base, voxelizeDiagonalSolids(body, base, carve, false));
            double[] vestCarve = extendVestibuleCorridor(carve, base);
            // The vestibule variant uses a longer corridor and passes true to the voxelizer,
            // unlike the plain open map.
            bundle.vestibuleDiagOpen.put(base, voxelizeDiagonalSolids(body, base, vestCarve, true));
            // The closed map is the body plus both closed leaves.
            bundle.diagClosed.put(base, mergeDiagonalCellMaps(mergeDiagonalCellMaps(bodyMap, leftMap), rightMap));
        }
    }

    /**
     * Local corridor bounds {minX, maxX, minZ, maxZ, minY, maxY} through the door cubes: widened by
     * 1 sideways, reaching 48 outward and 6 inward along the facing. Null without door cubes.
     */
    private static double[] doorwayCorridor(List<ModelBox> doorCubes, Direction facing) {
        // No door cubes means no corridor.
        if (doorCubes.isEmpty())
            return null;
        double x1 = Double.POSITIVE_INFINITY, x2 = Double.NEGATIVE_INFINITY;
        double z1 = Double.POSITIVE_INFINITY, z2 = Double.NEGATIVE_INFINITY;
        double y1 = Double.POSITIVE_INFINITY, y2 = Double.NEGATIVE_INFINITY;
        for (ModelBox c : doorCubes) {
            double[] f = cardinalLocalFootprint(c, facing);
            x1 = Math.min(x1, f[0]); x2 = Math.max(x2, f[1]);
            z1 = Math.min(z1, f[2]); z2 = Math.max(z2, f[3]);
            y1 = Math.min(y1, c.minY()); y2 = Math.max(y2, c.maxY());
        }
        double margin = 1.0;
        double out = 48;
        double in = 6;
        // Positive means the facing points to +X or +Z. The long reach of 48 runs along the facing
        // and the short reach of 6 runs behind it. Facing +Z with door cubes at Z 0..2 gives Z
        // from -6 to 50.
        boolean positive = facing.getStepX() + facing.getStepZ() > 0;
        // The corridor is widened by the margin across the facing's axis, in X for Z facings and
        // in Z for X facings.
        if (facing.getAxis() == Direction.Axis.Z)
            return new double[]{x1 - margin, x2 + margin,
                    positive ? z1 - in : z1 - out, positive ? z2 + out : z2 + in,
                    y1, y2};
        return new double[]{positive ? x1 - in : x1 - out, positive ? x2 + out : x2 + in,
                z1 - margin, z2 + margin, y1, y2};
    }

    /** Copies of the given door cubes stretched down to model y = 0. */
    private static List<ModelBox> extendDoorCubesToFloor(List<ModelBox> leaf) {
        if (leaf.isEmpty()) return List.of();
        List<ModelBox> out = new ArrayList<>(leaf.size());
        // Only the bottom is moved, to model y = 0, and every other coordinate is kept.
        for (ModelBox c : leaf) out.add(new ModelBox(c.minX(), 0.0, c.minZ(), c.maxX(), c.maxY(), c.maxZ()));
        return out;
    }

    /** Rotates a box's XZ footprint to the given facing; returns {minX, maxX, minZ, maxZ} in 0..16 local space. */
    private static double[] cardinalLocalFootprint(ModelBox box, Direction facing) {
        double x1 = box.minX, x2 = box.maxX, z1 = box.minZ, z2 = box.maxZ;
        double rx1, rx2, rz1, rz2;
        switch (facing) {
            case SOUTH:
                rx1 = -x2; rx2 = -x1; rz1 = -z2; rz2 = -z1;
                break;
            case WEST:
                rx1 = z1; rx2 = z2; rz1 = -x2; rz2 = -x1;
                break;
            case EAST:
                rx1 = -z2; rx2 = -z1; rz1 = x1; rz2 = x2;
                break;
            default:
                rx1 = x1; rx2 = x2; rz1 = z1; rz2 = z2;
                break;
        }
        // Model coordinates are centred on the block, so 8 shifts them into 0..16. For example,
        // NORTH x -2..2 becomes 6..10, and SOUTH x 1..3 becomes -3..-1 and then 5..7.
        return new double[]{8.0 + Math.min(rx1, rx2), 8.0 + Math.max(rx1, rx2), 8.0 + Math.min(rz1, rz2),
                8.0 + Math.max(rz1, rz2)};
    }

    private static Map<BlockPos, VoxelShape> voxelizeDiagonalSolids(List<OrientedCubeBaker.CollisionSolid> solids,
            Direction base, double[] carve, boolean preserveFloor) {
        List<ModelBox> boxes = new ArrayList<>();
        List<OrientedCubeBaker.Oriented> oriented = new ArrayList<>();
        for (OrientedCubeBaker.CollisionSolid s : solids) {
            // A solid with no oriented form is treated as its axis-aligned bounds.
            if (s.oriented() == null) boxes.add(s.bounds());
            else oriented.add(s.oriented());
        }
        return voxelizeDiagonalCells(boxes, oriented, base, carve, preserveFloor);
    }

    private static Map<BlockPos, VoxelShape> voxelizeDiagonalCells(List<ModelBox> cubes, Direction base,
            double[] carve, boolean preserveFloor) {
        return voxelizeDiagonalCells(cubes, List.of(), base, carve, preserveFloor);
    }

    private static Map<BlockPos, VoxelShape> voxelizeDiagonalCells(List<ModelBox> cubes, List<OrientedCubeBaker.Oriented> oriented,
            Direction base, double[] carve, boolean preserveFloor) {
        Map<BlockPos, VoxelShape> out = new HashMap<>();
        // Empty input gives an empty map rather than scanning infinite bounds.
        if (cubes.isEmpty() && oriented.isEmpty()) return out;
        List<double[]> foot = new ArrayList<>(cubes.size());
        double minWx = Double.POSITIVE_INFINITY, maxWx = Double.NEGATIVE_INFINITY;
        double minWz = Double.POSITIVE_INFINITY, maxWz = Double.NEGATIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY;
        List<ModelBox> scan = new ArrayList<>(cubes.size() + oriented.size());
        scan.addAll(cubes);
        for (OrientedCubeBaker.Oriented o : oriented) scan.add(OrientedCubeBaker.aabb(o));
        for (int n = 0; n < scan.size(); n++) {
            ModelBox c = scan.get(n);
            double[] xz = cardinalLocalFootprint(c, base);
            // Only axis-aligned cubes go into foot. Oriented cubes only widen the scanned bounds
            // and are sampled separately per cell.
            if (n < cubes.size()) foot.add(new double[]{xz[0], xz[1], xz[2], xz[3], c.minY(), c.maxY()});
            for (double[] cc : new double[][]{{xz[0], xz[2]}, {xz[0], xz[3]}, {xz[1], xz[2]}, {xz[1], xz[3]}}) {
                double ox = cc[0] - 8.0, oz = cc[1] - 8.0;
                // Rotates each footprint corner about the block centre (8, 8). Taking the min and
                // max over all four corners gives the world bounds of the rotated rectangle.
                double wx = ox * DIAG_COS - oz * DIAG_SIN + 8.0;
                double wz = ox * DIAG_SIN + oz * DIAG_COS + 8.0;
                minWx = Math.min(minWx, wx); maxWx = Math.max(maxWx, wx);
                minWz = Math.min(minWz, wz); maxWz = Math.max(maxWz, wz);
            }
            minY = Math.min(minY, c.minY()); maxY = Math.max(maxY, c.maxY());
        }
        // The 1e-6 nudge keeps a bound lying exactly on a block edge from claiming the next cell.
        // For example, maxWx = 16 gives floor(15.999999 / 16) = 0, and minWx = 16 gives
        // floor(16.000001 / 16) = 1.
        int cxMin = (int) Math.floor((minWx + 1e-6) / 16.0), cxMax = (int) Math.floor((maxWx - 1e-6) / 16.0);
        int czMin = (int) Math.floor((minWz + 1e-6) / 16.0), czMax = (int) Math.floor((maxWz - 1e-6) / 16.0);
        int cyMin = (int) Math.floor((minY + 1e-6) / 16.0), cyMax = (int) Math.floor((maxY - 1e-6) / 16.0);
        for (int bx = cxMin; bx <= cxMax; bx++)
            for (int bz = czMin; bz <= czMax; bz++)
                for (int by = cyMin; by <= cyMax; by++) {
                    VoxelShape cell = voxelizeDiagonalCell(foot, oriented, base, bx, by, bz, carve, preserveFloor);
                    if (!cell.isEmpty()) out.put(new BlockPos(bx, by, bz), cell);
                }
        return out;
    }

    private static VoxelShape voxelizeDiagonalCell(List<double[]> foot, List<OrientedCubeBaker.Oriented> oriented, Direction base,
                                                    int bx, int by, int bz, double[] carve, boolean preserveFloor) {
        double bandLo = by * 16.0, bandHi = bandLo + 16.0;
        // Carve layout is {minX, maxX, minZ, maxZ, minY, maxY} in cardinal units. The band is
        // carved only when the carve's Y range overlaps this 16-unit band.
        boolean carveBand = carve != null && Math.min(bandHi, carve[5]) > Math.max(bandLo, carve[4]);
        // When the carve starts at the bottom of this band and the floor is to be preserved, the
        // bottom one-unit slab is exempt from carving so the doorway keeps its floor.
        double floorSlabTop = bandLo + 1.0;
        // The floor slab is exempt only when the carve starts in or below this band, so higher
        // bands are carved right down.
        boolean keepFootingSlab = preserveFloor && carveBand && bandLo <= carve[4] + 1e-4;
        VoxelShape acc = Shapes.empty();
        for (int iz = 0; iz < 16; iz++) {
            double wzc = bz * 16.0 + iz + 0.5;
            int runStart = -1; double runLo = 0, runHi = 0;              // open run state
            // The extra pass at ix == 16 is never occupied, so it flushes any run still open at
            // the end of the row.
            for (int ix = 0; ix <= 16; ix++) {
                // A column's occupied range is one span from its lowest to its highest hit, so
                // vertical gaps inside one column are filled in.
                double yLo = Double.POSITIVE_INFINITY, yHi = Double.NEGATIVE_INFINITY; boolean occ = false;
                if (ix < 16) {
                    double wxc = bx * 16.0 + ix + 0.5;
                    double ox = wxc - 8.0, oz = wzc - 8.0;
                    // This is the inverse of the diagonal rotation in voxelizeDiagonalCells. It
                    // maps the world cell centre back into the cardinal frame, where the
                    // footprints and carve are expressed.
                    double px = ox * DIAG_COS + oz * DIAG_SIN + 8.0;     // cardinal x
                    double pz = -ox * DIAG_SIN + oz * DIAG_COS + 8.0;    // cardinal z
                    boolean inCorridor = carveBand && px >= carve[0] && px <= carve[1] && pz >= carve[2] && pz <= carve[3];
                    for (double[] f : foot) {
                        if (px >= f[0] && px <= f[1] && pz >= f[2] && pz <= f[3]) {
                            double lo = Math.max(bandLo, f[4]);
                            double hi = Math.min(bandHi, f[5]);
                            // Inside the carved corridor, a span's bottom is raised to the carve
                            // top. Pieces lying wholly in the kept floor slab are left alone, and
                            // a span raised past its own top drops out at the hi > lo test.
                            if (inCorridor && !(keepFootingSlab && hi <= floorSlabTop + 1e-4)) {
                                lo = Math.max(lo, carve[5]);   // clear frame members crossing the opening
                            }
                            if (hi > lo) {
                                occ = true; yLo = Math.min(yLo, lo); yHi = Math.max(yHi, hi);
                            }
                        }
                    }
                    // Oriented (non axis-aligned) cubes are sampled per unit of height in their own frame.
                    if (!oriented.isEmpty()) {
                        double[] internal = OrientedCubeBaker.cardinalToInternal(px, pz, base);
                        // Each hit contributes a one-unit slab. Sampling at the unit centre means
                        // a cube covering less than half of a unit may be missed.
                        for (int iy = 0; iy < 16; iy++) {
                            double y = bandLo + iy + 0.5;
                            boolean hit = false;
                            for (OrientedCubeBaker.Oriented o : oriented) {
                                if (OrientedCubeBaker.contains(internal[0], y, internal[1], o)) { hit = true; break; }
                            }
                            if (hit) {
                                double lo = bandLo + iy, hi = lo + 1.0;
                                if (inCorridor && !(keepFootingSlab && hi <= floorSlabTop + 1e-4)) lo = Math.max(lo, carve[5]);
                                if (hi > lo) {
                                    occ = true; yLo = Math.min(yLo, lo); yHi = Math.max(yHi, hi);
                                }
                            }
                        }
                    }
                }
                // Extend the open run across columns that cover the same [yLo,yHi] band; flush the run
                // as a single box when the span ends or its band changes.
                boolean sameRun = occ && runStart >= 0
                        && Math.abs(yLo - runLo) < 1e-4 && Math.abs(yHi - runHi) < 1e-4;
                if (occ && runStart < 0) { runStart = ix; runLo = yLo; runHi = yHi; }
                else if (occ && !sameRun) {
                    // Block.box takes 0..16 cell-local units, so the band base is subtracted from
                    // the Y range. The run covers columns runStart up to, but not including, ix.
                    acc = Shapes.joinUnoptimized(acc, Block.box(runStart, runLo - bandLo, iz, ix, runHi - bandLo, iz + 1), BooleanOp.OR);
                    runStart = ix; runLo = yLo; runHi = yHi;
                } else if (!occ && runStart >= 0) {
                    acc = Shapes.joinUnoptimized(acc, Block.box(runStart, runLo - bandLo, iz, ix, runHi - bandLo, iz + 1), BooleanOp.OR);
                    runStart = -1;
                }
            }
        }
        // Boxes are joined unoptimized inside the loop, and the shape is optimized once here.
        return acc.optimize();
    }

    /** The doorway is passable only while neither panel is closed. */
    private static boolean doorwayPassable(PanelStates panels) {
        // This ignores which leaves the variant has. The variant-aware rule is
        // isDoorwayPassable(panels, type).
        return !panels.leftClosed() && !panels.rightClosed();
    }

    public static boolean isDoorwayPassable(PanelStates panels) { return doorwayPassable(panels); }

    /** Variant-aware rule: a leaf the variant does not contain never counts as closed. */
    public static boolean isDoorwayPassable(PanelStates panels, ResourceLocation interiorType) {
        DoorLeafPresence p = doorLeafPresence(interiorType);
        // Example: for a right-leaf-only variant, a closed left flag is ignored and only
        // rightClosed matters.
        return (!p.left() || !panels.leftClosed()) && (!p.right() || !panels.rightClosed());
    }

    /** True for a portal passage slot while portals are linked, the doorway is not passable and
     *  neither panel is open. */
    public static boolean interiorSlotPortalTraversalClear(ResourceLocation type, Direction interiorFacing,
                                                           PanelStates panels, int perp, int depth, int y,
                                                           boolean interiorPortalsLinked) {
        // Portal traversal is only cleared while both the doorway and the panels are fully shut.
        if (!interiorPortalsLinked || isDoorwayPassable(panels, type)) return false;
        if (panels.leftOpen() || panels.rightOpen()) return false;
        return isPortalPassageCell(type, interiorFacing, perp, depth, y, false);
    }

    /** True when the doorway is passable and the slot lies in the entry passage. */
    public static boolean interiorOpenSlotCarvesCollision(ResourceLocation type, Direction interiorFacing,
                                                          PanelStates panels, int perp, int depth, int y) {
        if (!isDoorwayPassable(panels, type)) return false;
        return isPortalPassageCell(type, interiorFacing, perp, depth, y, false);
    }

    /** @deprecated Ignores the live panels and always uses the body-only shell collision. */
    @Deprecated
    public static VoxelShape exteriorOpenPassageProxyCollision(ResourceLocation type, Direction interiorFacing,
                                                               boolean shellDiagonal, PanelStates panels,
                                                               int perp, int depth, int y, double lift,
                                                               TardisExteriorGridOffset.Offset grid) {
        return exteriorProxyCollision(type, interiorFacing, shellDiagonal, SHELL_BODY_ONLY_PANELS,
                perp, depth, y, lift, grid);
    }

    /** Interaction shape for a slot: live door panels, else the closed-door click target, else the
     *  body slice, else (origin slot only) the open-door pick outline. */
    public static VoxelShape doorwayInteractionShape(ResourceLocation type, Direction facing, PanelStates panels,
                                                       int perp, int depth, int y) {
        VoxelShape live = doorPanels(type, facing, panels, perp, depth, y);
        if (!live.isEmpty()) return live;
        VoxelShape closedSlot = doorPanelClickTarget(type, facing, perp, depth, y);
        if (!closedSlot.isEmpty()) return closedSlot;
        VoxelShape body = bodySlice(type, facing, perp, depth, y);
        if (!body.isEmpty()) return body;
        // The origin slot stays targetable even when the passage carve has emptied it.
        if (perp == 0 && depth == 0 && y == 0) {
            VoxelShape door = fullDoorPanelClickTarget(type, facing);
            if (!door.isEmpty()) return openDoorPickOutline(type, facing);
        }
        return Shapes.empty();
    }

    /** True if the slot (y in 0..7) intersects the entry passage corridor, or the widened vestibule
     *  corridor when {@code vestibuleShell} is set. */
    public static boolean isPortalPassageCell(ResourceLocation type, Direction facing, int perp, int depth, int y,
                                              boolean vestibuleShell) {
        // Slots above y = 7 or below 0 never belong to a passage.
        if (y < 0 || y > 7) return false;
        if (!vestibuleShell && TardisDoorsGeoComposer.isInteriorDoorVariant(type)) {
            DoorLeafPresence leaves = doorLeafPresence(type);
            // For two-leaf interior door variants, only the centre column (perp 0) counts as
            // passage.
            if (leaves.left() && leaves.right() && perp != 0) return false;
        }
        double[] base = vestibuleShell ? bundle(type).vestibuleCorridor.get(facing)
                : bundle(type).entryPassageCorridor.get(facing);
        if (base == null) return false;
        // The corridor is cloned because it comes from the bundle map. Writing the floor into it
        // directly would change the shared array for every later caller.
        double[] corridor = base.clone();
        // The corridor floor is forced to 0 so that the slot test reaches down to ground level.
        corridor[4] = 0.0;
        if (vestibuleShell) corridor = widenVestibuleCorridorPerp(corridor, facing, 2.0);
        return slotIntersectsCorridor(facing, perp, depth, y, corridor);
    }

    /** Cached collision for a slot around the passage; null when the type has no corridor for this facing. */
    @Nullable
    public static VoxelShape tuckedPassageCollision(ResourceLocation type, Direction facing, boolean diagonal,
                                                    PanelStates panels, int perp, int depth, int y, double lift,
                                                    TardisExteriorGridOffset.Offset grid, boolean vestibuleShell) {
        double[] base = vestibuleShell ? bundle(type).vestibuleCorridor.get(facing)
                : bundle(type).entryPassageCorridor.get(facing);
        if (base == null) return null;
        // Lift is keyed in sixteenths, so lifts that round to the same sixteenth share one cached
        // shape.
        TuckedPassageKey cacheKey = new TuckedPassageKey(type, facing, panelBits(panels), perp, depth, y,
                liftSixteenths(lift), grid.perpStep(), grid.depthStep(), vestibuleShell);
        VoxelShape cached = TUCKED_PASSAGE_CACHE.get(cacheKey);
        if (cached != null) return cached;
        VoxelShape built = buildTuckedPassageCollision(type, facing, diagonal, panels, perp, depth, y, lift, grid,
                vestibuleShell, base);
        // Two threads may both build a shape for the same key. The first one stored wins, and both
        // callers return that same instance.
        VoxelShape raced = TUCKED_PASSAGE_CACHE.putIfAbsent(cacheKey, built);
        return raced != null ? raced : built;
    }

    private static VoxelShape buildTuckedPassageCollision(ResourceLocation type, Direction facing, boolean diagonal,
                                                          PanelStates panels, int perp, int depth, int y, double lift,
                                                          TardisExteriorGridOffset.Offset grid, boolean vestibuleShell,
                                                          double[] base) {
        // This uses the variant-blind rule, so a closed flag on an absent leaf still makes the
        // doorway impassable here.
        boolean passable = doorwayPassable(panels);
        if (!vestibuleShell) {
            PanelStates use = passable ? SHELL_BODY_ONLY_PANELS : shutPanelStates(type);
            return collisionLowered(type, facing, diagonal, use, perp, depth, y, lift, grid);
        }
        double[] walk = base.clone();
        walk[4] = 0.0;
        walk = widenVestibuleCorridorPerp(walk, facing, 2.0);
        boolean inCorridor = isPortalPassageCell(type, facing, perp, depth, y, true);
        boolean carveWalkway;
        if (!inCorridor) {
            carveWalkway = false;
        } else if (passable) {
            // In a passable corridor, side columns keep the live panels, slots ahead of the
            // doorway get the body only, and only centre slots at or behind it are carved.
            if (perp != 0) return collisionLowered(type, facing, diagonal, panels, perp, depth, y, lift, grid);
            if (depth > 0) return collisionLowered(type, facing, diagonal, SHELL_BODY_ONLY_PANELS, perp, depth, y, lift, grid);
            carveWalkway = true;
        } else {
            // A closed cardinal centre slot at or behind the doorway keeps its shut panels on top
            // of the carved body. The diagonal case instead carves only behind the doorway, at
            // depth < 0.
            if (!diagonal && inCorridor && depth <= 0 && perp == 0) {
                return closedVestibuleInterior(type, facing, perp, depth, y, lift, grid, walk);
            }
            carveWalkway = depth < 0 && perp == 0;
        }
        if (!carveWalkway) {
            PanelStates use = passable ? SHELL_BODY_ONLY_PANELS : shutPanelStates(type);
            return collisionLowered(type, facing, diagonal, use, perp, depth, y, lift, grid);
        }
        // With all panel flags false, the closed case is carved without any panel shapes.
        PanelStates use = passable ? SHELL_BODY_ONLY_PANELS : new PanelStates(false, false, false, false);
        VoxelShape full = collisionLowered(type, facing, diagonal, use, perp, depth, y, lift, grid);
        // An empty shape is returned as is, with no carve applied.
        if (full.isEmpty()) return full;
        return carveCardinalPassageWalkway(full, facing, perp, depth, y, walk, true);
    }

    /** Closed vestibule slot: the body with the walkway carved out, plus the shut panels that are not body. */
    private static VoxelShape closedVestibuleInterior(ResourceLocation type, Direction facing, int perp, int depth,
                                                      int y, double lift, TardisExteriorGridOffset.Offset grid,
                                                      double[] walk) {
        PanelStates shut = shutPanelStates(type);
        VoxelShape shutShape = collisionLowered(type, facing, false, shut, perp, depth, y, lift, grid);
        VoxelShape body = collisionLowered(type, facing, false, SHELL_BODY_ONLY_PANELS, perp, depth, y, lift, grid);
        VoxelShape carved = body.isEmpty() ? body
                : carveCardinalPassageWalkway(body, facing, perp, depth, y, walk, true);
        if (shutShape.isEmpty()) return carved;
        // ONLY_FIRST leaves the parts of the shut shape that are not body. These are the panels,
        // which are added back uncarved so closed doors still block.
        VoxelShape panels = body.isEmpty() ? shutShape : Shapes.join(shutShape, body, BooleanOp.ONLY_FIRST);
        if (panels.isEmpty()) return carved;
        if (carved.isEmpty()) return panels.optimize();
        return Shapes.or(carved, panels).optimize();
    }

    /** Drops every box whose top is at or below {@code maxHeightBlocks}; returns the shape unchanged if none is dropped. */
    private static VoxelShape stripThinFloorLips(VoxelShape shape, double maxHeightBlocks) {
        // maxHeightBlocks is in block units, not sixteenths. The same instance is returned when
        // nothing is dropped.
        if (shape.isEmpty() || maxHeightBlocks <= 0.0) return shape;
        VoxelShape out = Shapes.empty();
        boolean dropped = false;
        for (AABB b : shape.toAabbs()) {
            if (b.maxY <= maxHeightBlocks + 1e-4) {
                dropped = true;
            } else out = Shapes.or(out, Shapes.create(b));
        }
        return dropped ? out.optimize() : shape;
    }

    /** True if the slot's centre lies inside the corridor's XZ bounds and the slot reaches below the corridor top. */
    private static boolean slotIntersectsPassageWalkway(Direction facing, int perp, int depth, int y, double[] corridor) {
        double slotYLo = y * 16.0;
        double slotYHi = (y + 1) * 16.0;
        double carveYLo = slotYLo;
        double carveYHi = Math.min(slotYHi, corridor[5]);
        // Only the Y overlap and the slot centre are tested, so a slot whose centre is outside the
        // corridor is excluded even when their edges overlap.
        if (carveYHi <= carveYLo + 1e-4) return false;
        Direction sideA = facing.getClockWise();
        // Perp steps toward the clockwise side of the facing and depth steps along it, 16 units
        // each. For example, NORTH with perp 1 and depth 1 shifts by (16, -16), giving a centre of
        // (24, -8).
        double shiftX = sideA.getStepX() * perp * 16.0 + facing.getStepX() * depth * 16.0;
        double shiftZ = sideA.getStepZ() * perp * 16.0 + facing.getStepZ() * depth * 16.0;
        double centerX = shiftX + 8.0;
        double centerZ = shiftZ + 8.0;
        return centerX >= corridor[0] && centerX <= corridor[1] && centerZ >= corridor[2] && centerZ <= corridor[3];
    }

    /** Subtracts the corridor's part of this slot from {@code full}; with {@code preserveFloor} the
     *  carve reaches at least 32 units high and leaves the bottom unit of slot 0 in place. */
    private static VoxelShape carveCardinalPassageWalkway(VoxelShape full, Direction facing, int perp, int depth, int y,
                                                          double[] corridor, boolean preserveFloor) {
        double slotYLo = y * 16.0;
        double slotYHi = (y + 1) * 16.0;
        double carveYLo = slotYLo;
        // With preserveFloor, the carve is at least two blocks (32 units) tall even when the
        // corridor is lower.
        double ceiling = preserveFloor ? Math.max(corridor[5], 32.0) : corridor[5];
        double carveYHi = Math.min(slotYHi, ceiling);
        // Only slot 0 keeps its bottom unit as floor. Higher slots are carved from their base.
        if (preserveFloor && y == 0) carveYLo = Math.max(carveYLo, slotYLo + 1.0);
        if (carveYHi <= carveYLo + 1e-4) return full;
        Direction sideA = facing.getClockWise();
        double shiftX = sideA.getStepX() * perp * 16.0 + facing.getStepX() * depth * 16.0;
        double shiftZ = sideA.getStepZ() * perp * 16.0 + facing.getStepZ() * depth * 16.0;
        double cx1 = shiftX, cx2 = shiftX + 16.0;
        double cz1 = shiftZ, cz2 = shiftZ + 16.0;
        double x1 = corridor[0], x2 = corridor[1];
        double z1 = corridor[2], z2 = corridor[3];
        double ix1 = Math.max(cx1, x1), ix2 = Math.min(cx2, x2);
        double iz1 = Math.max(cz1, z1), iz2 = Math.min(cz2, z2);
        // If the slot does not overlap the corridor, the shape is returned unchanged.
        if (ix1 >= ix2 - 1e-4 || iz1 >= iz2 - 1e-4) return full;
        // Shapes.create takes block-local 0..1 coordinates, so units are divided by 16.
        double lx1 = (ix1 - cx1) / 16.0, lx2 = (ix2 - cx1) / 16.0;
        double lz1 = (iz1 - cz1) / 16.0, lz2 = (iz2 - cz1) / 16.0;
        double ly1 = (carveYLo - slotYLo) / 16.0, ly2 = (carveYHi - slotYLo) / 16.0;
        VoxelShape walkway = Shapes.create(new AABB(lx1, ly1, lz1, lx2, ly2, lz2));
        return Shapes.join(full, walkway, BooleanOp.ONLY_FIRST).optimize();
    }

    /** Widens a corridor by {@code margin} on the axis perpendicular to {@code facing}. */
    private static double[] widenVestibuleCorridorPerp(double[] corridor, Direction facing, double margin) {
        double[] out = corridor.clone();
        if (facing.getAxis() == Direction.Axis.Z) {
            out[0] -= margin;
            out[1] += margin;
        } else {
            out[2] -= margin;
            out[3] += margin;
        }
        return out;
    }



    /** Same, with no panel closed or open. */
    public static VoxelShape diagonalPortalCellCollision(ResourceLocation type, Direction facing, BlockPos cellOffset,
                                                         double lift, TardisExteriorGridOffset.Offset grid, boolean diagonal,
                                                         boolean vestibuleShell) {
        return diagonalPortalCellCollision(type, facing, cellOffset, lift, grid, diagonal, vestibuleShell,
                new PanelStates(false, false, false, false));
    }

    public static VoxelShape diagonalPortalCellCollision(ResourceLocation type, Direction facing, BlockPos cellOffset,
                                                         double lift, TardisExteriorGridOffset.Offset grid, boolean diagonal,
                                                         boolean vestibuleShell, PanelStates panels) {
        if (!vestibuleShell) {
            // Passable doorway: body-only panel states; otherwise the type's shut panel states.
            PanelStates use = doorwayPassable(panels) ? SHELL_BODY_ONLY_PANELS : shutPanelStates(type);
            VoxelShape shape = diagonalCellCollision(type, facing, cellOffset, use, lift, grid, diagonal);
            return shape == null ? Shapes.empty() : shape;
        }
        // In the vestibule shell, cells more than one block behind the door never collide.
        if (diagonalCellBeyondVestibuleBackWall(facing, cellOffset)) {
            return Shapes.empty();
        }
        VoxelShape s;
        if (!doorwayPassable(panels)) {
            boolean exteriorWard = diagonalCellIsExteriorWardOfDoor(facing, cellOffset);
            // A shut doorway splits by side. Exterior-ward doorway cells use the panel collision,
            // and room-side, back-porch and console-ward cells use the vestibule map.
            if (diagonalCellInFrontDoorway(type, facing, cellOffset) && exteriorWard) {
                // Doorway cell on the exterior side of the door.
                s = diagonalCellCollision(type, facing, cellOffset, panels, 0.0, grid, diagonal);
                // An empty panel result here falls back to the closed-door slice, so the exterior
                // side of a shut doorway still blocks.
                if (s == null || s.isEmpty()) {
                    var closedBundle = bundle(type);
                    ensureDiagonals(closedBundle);
                    // Fall back to the closed-door diagonal slice for this cell.
                    Map<BlockPos, VoxelShape> closed = closedBundle.diagClosed.get(facing);
                    VoxelShape closedShape = closed == null ? null : closed.get(cellOffset);
                    if (closedShape != null && !closedShape.isEmpty()) {
                        s = closedShape;
                    }
                }
            } else if (diagonalCellInVestibuleBackPorch(type, facing, cellOffset)
                    || diagonalCellIsConsoleWardOfDoor(facing, cellOffset)
                    || (diagonalCellInFrontDoorway(type, facing, cellOffset) && !exteriorWard)) {
                // Back porch, console-ward and room-side doorway cells use the vestibule shell map.
                Map<BlockPos, VoxelShape> map = shiftedVestibuleDiagonalMap(type, facing, grid, diagonal);
                s = map.get(cellOffset);
            } else {
                // Remaining cells use the composed collision for the given panel states.
                s = diagonalCellCollision(type, facing, cellOffset, panels, 0.0, grid, diagonal);
            }
        } else {
            // A passable doorway takes the grid-shifted map straight from the cache.
            Map<BlockPos, VoxelShape> map = vestibuleShell
                    ? shiftedVestibuleDiagonalMap(type, facing, grid, diagonal)
                    : shiftedEntryDiagonalMap(type, facing, grid, diagonal);
            s = map.get(cellOffset);
            if (!vestibuleShell && doorwayPassable(panels) && s != null && !s.isEmpty()
                    && cellOffset.getY() == 0 && diagonalCellInFrontDoorway(type, facing, cellOffset)) {
                // Doorway passable: drop thin floor lips so players can enter.
                s = stripThinFloorLips(s, 0.125);
            }
        }
        if (s == null) {
            return Shapes.empty();
        }
        return lift != 0.0 ? s.move(0.0, -lift, 0.0) : s;
    }

    /** True for cells that intersect the entry passage corridor. */
    public static boolean diagonalCellInFrontDoorway(ResourceLocation type, Direction facing, BlockPos cellOffset) {
        return diagonalCellIntersectsCorridor(cellOffset, bundle(type).entryPassageCorridor.get(facing));
    }

    /** Cells in the vestibule corridor that are not in the front doorway. */
    public static boolean diagonalCellInVestibuleBackPorch(ResourceLocation type, Direction facing, BlockPos cellOffset) {
        double[] vest = bundle(type).vestibuleCorridor.get(facing);
        if (vest == null || !diagonalCellIntersectsCorridor(cellOffset, vest)) {
            return false;
        }
        return !diagonalCellInFrontDoorway(type, facing, cellOffset);
    }

    /** Console / vestibule interior behind a shell door (negative door-facing side). */
    private static boolean diagonalCellIsConsoleWardOfDoor(Direction facing, BlockPos cellOffset) {
        // Dot product of the offset with the facing step. For NORTH (step z = -1), offset (0,0,2)
        // gives -2, so it is console-ward. A cell in the door plane (dot 0) is neither
        // console-ward nor exterior-ward.
        return cellOffset.getX() * facing.getStepX() + cellOffset.getZ() * facing.getStepZ() < 0;
    }

    /** Exterior ward of the front door (positive door-facing side). */
    private static boolean diagonalCellIsExteriorWardOfDoor(Direction facing, BlockPos cellOffset) {
        return cellOffset.getX() * facing.getStepX() + cellOffset.getZ() * facing.getStepZ() > 0;
    }

    /** Cells more than one block behind the door along its facing. */
    private static boolean diagonalCellBeyondVestibuleBackWall(Direction facing, BlockPos cellOffset) {
        // For NORTH, offset (0,0,1) gives -1 and is kept, while (0,0,2) gives -2 and is dropped.
        // Only the one row directly behind the door survives.
        return cellOffset.getX() * facing.getStepX() + cellOffset.getZ() * facing.getStepZ() < -1;
    }

    /** Rotates the cell centre into model space and tests it against the corridor box. */
    private static boolean diagonalCellIntersectsCorridor(BlockPos cellOffset, double[] corridor) {
        if (corridor == null) {
            return false;
        }
        // Cell centres are in sixteenths of a block and are rotated about the origin cell's centre
        // (8,8). Subtracting 8 leaves ox = x*16, so offset (1,0,0) maps to px = 16*cos + 8 and pz
        // = 8 - 16*sin.
        double wx = cellOffset.getX() * 16.0 + 8.0;
        double wz = cellOffset.getZ() * 16.0 + 8.0;
        double ox = wx - 8.0;
        double oz = wz - 8.0;
        double px = ox * DIAG_COS + oz * DIAG_SIN + 8.0;
        double pz = -ox * DIAG_SIN + oz * DIAG_COS + 8.0;
        double slotYLo = cellOffset.getY() * 16.0;
        double slotYHi = (cellOffset.getY() + 1) * 16.0;
        // The corridor is laid out as [minX, maxX, minZ, maxZ, minY, maxY]. The vertical overlap
        // must exceed 1e-4, so a corridor that only touches a slot face does not count. Example:
        // y=1 gives slot 16..32, and a corridor 0..20 overlaps on 16..20.
        double carveYLo = Math.max(slotYLo, corridor[4]);
        double carveYHi = Math.min(slotYHi, corridor[5]);
        if (carveYHi <= carveYLo + 1.0e-4) {
            return false;
        }
        // Horizontally only the rotated centre point is tested, with inclusive bounds. A cell
        // whose edge crosses the corridor but whose centre lies outside does not count.
        return px >= corridor[0] && px <= corridor[1] && pz >= corridor[2] && pz <= corridor[3];
    }

    private static Map<BlockPos, VoxelShape> shiftedEntryDiagonalMap(ResourceLocation type, Direction facing,
                                                                     TardisExteriorGridOffset.Offset grid,
                                                                     boolean diagonal) {
        var openBundle = bundle(type);
        ensureDiagonals(openBundle);
        Map<BlockPos, VoxelShape> base = openBundle.diagOpen.get(facing);
        if (base == null) {
            base = Map.of();
        }
        // At zero offset the bundle map is returned directly and is not cached.
        if (grid.isZero()) {
            return base;
        }
        final Map<BlockPos, VoxelShape> baseFinal = base;
        // The entry map does not depend on panel states, so panelsBits stays 0.
        ShiftedDiagonalKey key = new ShiftedDiagonalKey(type, facing, grid.perpStep(), grid.depthStep(), 0);
        return SHIFTED_ENTRY_DIAG_CACHE.computeIfAbsent(key,
                k -> buildShiftedDiagonalMap(baseFinal, facing, grid, diagonal));
    }

    private static Map<BlockPos, VoxelShape> shiftedVestibuleDiagonalMap(ResourceLocation type, Direction facing,
                                                                        TardisExteriorGridOffset.Offset grid,
                                                                        boolean diagonal) {
        var vestBundle = bundle(type);
        ensureDiagonals(vestBundle);
        Map<BlockPos, VoxelShape> base = vestBundle.vestibuleDiagOpen.get(facing);
        if (base == null) {
            base = Map.of();
        }
        if (grid.isZero()) {
            // At zero offset the bundle map is returned directly and is not cached.
            return base;
        }
        final Map<BlockPos, VoxelShape> baseFinal = base;
        ShiftedDiagonalKey key = new ShiftedDiagonalKey(type, facing, grid.perpStep(), grid.depthStep(), 0);
        return SHIFTED_VESTIBULE_DIAG_CACHE.computeIfAbsent(key,
                k -> buildShiftedDiagonalMap(baseFinal, facing, grid, diagonal));
    }

    /**
     * Slot perp steps run along the side clockwise of facing, and depth steps run along facing,
     * sixteen units each.
     */
    private static boolean slotIntersectsCorridor(Direction facing, int perp, int depth, int y, double[] c) {
        Direction sideA = facing.getClockWise();
        double shiftX = sideA.getStepX() * perp * 16.0 + facing.getStepX() * depth * 16.0;
        double shiftZ = sideA.getStepZ() * perp * 16.0 + facing.getStepZ() * depth * 16.0;
        double cx1 = shiftX, cx2 = shiftX + 16.0;
        double cz1 = shiftZ, cz2 = shiftZ + 16.0;
        double cy1 = y * 16.0, cy2 = (y + 1) * 16.0;
        double x1, x2, z1, z2, yLo, yHi;
        if (facing.getAxis() == Direction.Axis.Z) {
            x1 = c[0]; x2 = c[1]; z1 = c[2]; z2 = c[3]; yLo = c[4]; yHi = c[5];
        } else {
            x1 = c[0]; x2 = c[1]; z1 = c[2]; z2 = c[3]; yLo = c[4]; yHi = c[5];
        }
        // Strict comparisons mean boxes that only share a face do not intersect.
        return cx2 > x1 && cx1 < x2
                && cz2 > z1 && cz1 < z2
                && cy2 > yLo && cy1 < yHi;
    }



    /** Extends the corridor 64 units behind the door and its top to at least 32 units. */
    private static double[] extendVestibuleCorridor(double[] corridor, Direction facing) {
        if (corridor == null) {
            return null;
        }
        double[] out = corridor.clone();
        // SOUTH and EAST count as positive. Those lower the min side to at most -64, while NORTH
        // and WEST raise the max side to at least 64.
        boolean positive = facing.getStepX() + facing.getStepZ() > 0;
        double back = 64.0;
        if (facing.getAxis() == Direction.Axis.Z) {
            if (positive) {
                out[2] = Math.min(out[2], -back);
            } else {
                out[3] = Math.max(out[3], back);
            }
        } else {
            if (positive) {
                out[0] = Math.min(out[0], -back);
            } else {
                out[1] = Math.max(out[1], back);
            }
        }
        // Raise the top to at least 32 sixteenths, two blocks.
        out[5] = Math.max(out[5], VESTIBULE_HEADROOM_SIXTEENTHS);
        return out;
    }

    /** Occupied block cells at one door origin, at the zero grid offset. */
    public static List<BlockPos> diagonalOccupiedCells(ResourceLocation type, Direction facing, BlockPos doorPos) {
        // Uses the zero offset with diagonal false.
        return diagonalOccupiedCells(type, facing, doorPos, TardisExteriorGridOffset.Offset.ZERO, false);
    }

    /** Same, for a given grid offset. */
    public static List<BlockPos> diagonalOccupiedCells(ResourceLocation type, Direction facing, BlockPos doorPos,
                                                       TardisExteriorGridOffset.Offset grid, boolean diagonal) {
        List<BlockPos> out = new ArrayList<>();
        for (BlockPos off : diagonalOccupiedCellOffsets(type, facing, grid, diagonal)) {
            out.add(doorPos.offset(off));
        }
        return out;
    }

    /** Union of occupied cells across all (perp, depth) in [0..6]². */
    public static List<BlockPos> diagonalOccupiedCellsAnyGrid(ResourceLocation type, Direction facing, BlockPos doorPos) {
        Set<BlockPos> cells = new HashSet<>();
        // Checks 7 x 7 = 49 grid states with diagonal set, and the set removes cells shared
        // between them. The returned order is not defined.
        for (int p = 0; p <= 6; p++) {
            for (int d = 0; d <= 6; d++) {
                for (BlockPos off : diagonalOccupiedCellOffsets(
                        type, facing, TardisExteriorGridOffset.fromSteps(p, d), true)) {
                    cells.add(doorPos.offset(off));
                }
            }
        }
        return new ArrayList<>(cells);
    }

    /** Occupied cell offsets relative to door origin at one grid state. */
    public static Set<BlockPos> diagonalOccupiedCellOffsets(ResourceLocation type, Direction facing,
                                                            TardisExteriorGridOffset.Offset grid, boolean diagonal) {
        return diagonalOccupiedCellOffsets(bundle(type), facing, grid, diagonal);
    }

    /** Offsets relative to door origin at one grid state, using the given shape bundle. */
    private static Set<BlockPos> diagonalOccupiedCellOffsets(ShapeBundle b, Direction facing,
                                                             TardisExteriorGridOffset.Offset grid, boolean diagonal) {
        Set<BlockPos> out = new HashSet<>();
        ensureDiagonals(b);
        // Closed-door footprint.
        Map<BlockPos, VoxelShape> map = b.diagClosed.get(facing);
        if (map == null) {
            return out;
        }
        // Cells come from the closed-door map, so the footprint does not change with panel states.
        Vec3 shift = grid.world(facing, diagonal);
        for (BlockPos src : map.keySet()) {
            // The door origin cell is left out of the footprint.
            if (src.equals(DIAG_ORIGIN)) {
                // The door origin cell is not reported as occupied.
                continue;
            }
            addShiftedOccupiedCells(out, src, shift);
        }
        return out;
    }

    /** Adds every cell overlapped by the source block after shifting it on X and Z. */
    private static void addShiftedOccupiedCells(Set<BlockPos> cells, BlockPos srcCell, Vec3 shift) {
        // The shift is in blocks and only X and Z are applied; the source Y is kept. Example: x=2
        // with shift 0.5 spans 2.5..3.5 and yields cells 2 and 3. With shift 0 it spans 2..3, and
        // the 1e-4 keeps it to cell 2 only.
        double minX = srcCell.getX() + shift.x;
        double maxX = srcCell.getX() + 1.0 + shift.x;
        double minZ = srcCell.getZ() + shift.z;
        double maxZ = srcCell.getZ() + 1.0 + shift.z;
        int x0 = Mth.floor(minX);
        int x1 = Mth.floor(maxX - 1.0e-4);
        int z0 = Mth.floor(minZ);
        int z1 = Mth.floor(maxZ - 1.0e-4);
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                cells.add(new BlockPos(x, srcCell.getY(), z));
            }
        }
    }

    /** Diagonal cell collision at the zero grid offset. */
    public static VoxelShape diagonalCellCollision(ResourceLocation type, Direction facing, BlockPos cellOffset,
                                                   PanelStates panels, double lift) {
        return diagonalCellCollision(type, facing, cellOffset, panels, lift, TardisExteriorGridOffset.Offset.ZERO, false);
    }

    /**
     * Collision for one diagonal cell. Cached per cell, panel states, lift in sixteenths
     * and grid offset.
     */
    public static VoxelShape diagonalCellCollision(ResourceLocation type, Direction facing, BlockPos cellOffset,
                                                   PanelStates panels, double lift, TardisExteriorGridOffset.Offset grid,
                                                   boolean diagonal) {
        DiagonalCellLiftKey key = new DiagonalCellLiftKey(type, facing, cellOffset.getX(), cellOffset.getY(), cellOffset.getZ(),
                panelBits(panels), liftSixteenths(lift), grid.perpStep(), grid.depthStep(), diagonal);
        // Cache the result per cell, panel bits, lift sixteenths and grid. The mapping function
        // fills SHIFTED_DIAG_CACHE only; a builder must not write into the map it is being
        // computed for.
        return DIAGONAL_CELL_LIFT_CACHE.computeIfAbsent(key, k ->
                buildDiagonalCellCollision(type, facing, cellOffset, panels, lift, grid, diagonal));
    }

    private static VoxelShape buildDiagonalCellCollision(ResourceLocation type, Direction facing, BlockPos cellOffset,
                                                        PanelStates panels, double lift, TardisExteriorGridOffset.Offset grid,
                                                        boolean diagonal) {
        Map<BlockPos, VoxelShape> map = shiftedDiagonalMap(type, facing, grid, diagonal, panels);
        VoxelShape s = map.get(cellOffset);
        if (s == null) {
            return Shapes.empty();
        }
        return lift != 0.0 ? s.move(0.0, -lift, 0.0) : s;
    }

    /** Composed diagonal map for the panel states, shifted by the grid offset. */
    private static Map<BlockPos, VoxelShape> shiftedDiagonalMap(ResourceLocation type, Direction facing,
                                                                TardisExteriorGridOffset.Offset grid,
                                                                boolean diagonal, PanelStates panels) {
        var b = bundle(type);
        ensureDiagonals(b);
        // At zero offset the composed map is returned without shifting and is built again on each
        // call.
        if (grid.isZero()) {
            // Zero offset: no shift needed.
            return composeDiagonalMap(b, facing, panels);
        }
        // Unlike the entry and vestibule keys, this key carries the panel bits, because the
        // composed map depends on them.
        ShiftedDiagonalKey key = new ShiftedDiagonalKey(type, facing, grid.perpStep(), grid.depthStep(), panelBits(panels));
        return SHIFTED_DIAG_CACHE.computeIfAbsent(key, k ->
                buildShiftedDiagonalMap(composeDiagonalMap(b, facing, panels), facing, grid, diagonal));
    }

    private static Map<BlockPos, VoxelShape> composeDiagonalMap(ShapeBundle b, Direction facing, PanelStates panels) {
        // A passable doorway takes the whole open map regardless of the individual leaf flags.
        if (doorwayPassable(panels)) {
            Map<BlockPos, VoxelShape> open = b.diagOpen.get(facing);
            return open != null ? open : Map.of();
        }
        // A shut doorway is the body map plus each closed leaf. The open-leaf flags play no part
        // here.
        Map<BlockPos, VoxelShape> acc = b.diagBody.get(facing);
        if (acc == null) {
            acc = Map.of();
        }
        if (panels.leftClosed()) {
            acc = mergeDiagonalCellMaps(acc, b.diagDoorLeftClosed.get(facing));
        }
        if (panels.rightClosed()) {
            acc = mergeDiagonalCellMaps(acc, b.diagDoorRightClosed.get(facing));
        }
        return acc;
    }

    private static Map<BlockPos, VoxelShape> mergeDiagonalCellMaps(@Nullable Map<BlockPos, VoxelShape> a,
                                                                    @Nullable Map<BlockPos, VoxelShape> b) {
        // When either side is empty, the other map is returned as is, so the result can be the
        // bundle's own map. Callers must not modify it.
        if (a == null || a.isEmpty()) {
            return b == null ? Map.of() : b;
        }
        if (b == null || b.isEmpty()) {
            return a;
        }
        // Copy first so that the bundle's maps are left unchanged.
        Map<BlockPos, VoxelShape> result = new HashMap<>(a);
        for (Map.Entry<BlockPos, VoxelShape> entry : b.entrySet()) {
            VoxelShape acc = result.get(entry.getKey());
            result.put(entry.getKey(), acc == null ? entry.getValue()
                    : Shapes.joinUnoptimized(acc, entry.getValue(), BooleanOp.OR));
        }
        return result;
    }

    private static Map<BlockPos, VoxelShape> buildShiftedDiagonalMap(Map<BlockPos, VoxelShape> base, Direction facing,
                                                                    TardisExteriorGridOffset.Offset grid, boolean diagonal) {
        if (base == null || base.isEmpty()) {
            return Map.of();
        }
        Vec3 w = grid.world(facing, diagonal);
        Map<BlockPos, VoxelShape> result = new HashMap<>();
        for (Map.Entry<BlockPos, VoxelShape> entry : base.entrySet()) {
            BlockPos src = entry.getKey();
            VoxelShape srcShape = entry.getValue();
            // bounds() has no value for an empty shape, so empty sources must be skipped before it
            // is read.
            if (srcShape.isEmpty()) {
                continue;
            }
            AABB bounds = srcShape.bounds();
            // Cover every cell the shifted shape bounds overlap.
            double minX = src.getX() + bounds.minX + w.x;
            double maxX = src.getX() + bounds.maxX + w.x;
            double minY = src.getY() + bounds.minY + w.y;
            double maxY = src.getY() + bounds.maxY + w.y;
            double minZ = src.getZ() + bounds.minZ + w.z;
            double maxZ = src.getZ() + bounds.maxZ + w.z;
            int x0 = Mth.floor(minX);
            int x1 = Mth.floor(maxX - 1.0e-4);
            int y0 = Mth.floor(minY);
            int y1 = Mth.floor(maxY - 1.0e-4);
            int z0 = Mth.floor(minZ);
            int z1 = Mth.floor(maxZ - 1.0e-4);
            int sx = src.getX();
            int sy = src.getY();
            int sz = src.getZ();
            for (int x = x0; x <= x1; x++) {
                // Each covered cell gets the whole moved shape in its own local frame, without
                // clipping. For cell x=1 in the example above, dx = 0.25 - 1 = -0.75.
                double dx = w.x - (x - sx);
                for (int y = y0; y <= y1; y++) {
                    double dy = w.y - (y - sy);
                    for (int z = z0; z <= z1; z++) {
                        double dz = w.z - (z - sz);
                        VoxelShape shifted = srcShape.move(dx, dy, dz);
                        if (!shifted.isEmpty()) {
                            BlockPos cellOffset = new BlockPos(x, y, z);
                            VoxelShape acc = result.get(cellOffset);
                            result.put(cellOffset, acc == null ? shifted
                                    : Shapes.joinUnoptimized(acc, shifted, BooleanOp.OR));
                        }
                    }
                }
            }
        }
        return result;
    }


    // ── Public collision / outline entry points ──────────────────────────────

    /** Collision for one slot; diagonal exteriors use the diagonal origin cell. */
    public static VoxelShape collisionLowered(ResourceLocation type, Direction facing, boolean diagonal,
                                               PanelStates panels, int perp, int depth, int y, double lift) {
        return collisionLowered(type, facing, diagonal, panels, perp, depth, y, lift,
                TardisExteriorGridOffset.Offset.ZERO);
    }

    /** Same, with a grid offset. */
    public static VoxelShape collisionLowered(ResourceLocation type, Direction facing, boolean diagonal,
                                               PanelStates panels, int perp, int depth, int y, double lift,
                                               TardisExteriorGridOffset.Offset grid) {
        if (!diagonal) {
            return collisionLowered(type, facing, panels, perp, depth, y, lift);
        }
        // Diagonal exteriors ignore perp, depth and y and always query the origin cell.
        return diagonalCellCollision(type, facing, DIAG_ORIGIN, panels, lift, grid, true);
    }

    public static VoxelShape outlineLowered(ResourceLocation type, Direction facing, boolean diagonal,
                                             int perp, int depth, int y, double lift) {
        if (!diagonal) {
            return outlineLowered(type, facing, perp, depth, y, lift);
        }
        // Diagonal exteriors outline a full block.
        VoxelShape full = Shapes.block();
        return lift != 0.0 ? full.move(0.0, -lift, 0.0) : full;
    }

    /** Ray test at the zero grid offset. */
    public static boolean playerRayHitsDiagonalDoor(ResourceLocation type, Direction facing, BlockPos doorPos,
                                                    double lift, Player player) {
        return playerRayHitsDiagonalDoor(type, facing, doorPos, lift, TardisExteriorGridOffset.Offset.ZERO, player);
    }

    public record Pivot(double x, double y, double z) {}

    /**
     * Does the player's look ray (2.25 blocks long) hit the closed door panel of a diagonal exterior?
     * The ray is un-twisted into the cardinal frame and clipped against the grid-shifted closed panel.
     */
    public static boolean playerRayHitsDiagonalDoor(ResourceLocation type, Direction facing,
                                                    BlockPos doorPos, double lift,
                                                    TardisExteriorGridOffset.Offset grid,
                                                    Player player) {
        ShapeBundle bundle = bundle(type);
        VoxelShape full = bundle.fullClosedPanel.get(facing);
        if (full == null || full.isEmpty()) {
            return false;
        }
        Vec3 center = TardisExteriorGridOffset.shellCenter(doorPos, facing, true, grid);
        double cx = center.x, cz = center.z;

        Vec3 eye = player.getEyePosition(1f);
        Vec3 far = eye.add(player.getViewVector(1f).scale(DOOR_AIM_RANGE));
        // TWIST: inverse-rotate the ray instead of the door.
        Vec3 tEye = inverseDiagTwist(eye, cx, cz);
        Vec3 tFar = inverseDiagTwist(far, cx, cz);
        // Raising the ray by lift is the same as lowering the panel by lift, which is what the
        // interior check does. The eye and the far end move together, so the ray's length is
        // unchanged.
        if (lift != 0.0) {
            tEye = tEye.add(0.0, lift, 0.0);
            tFar = tFar.add(0.0, lift, 0.0);
        }

        // Rays from behind the door panel never count.
        Vec3 w = grid.world(facing, true);
        // The panel is shifted only horizontally by the grid offset. Vertical placement is handled
        // by the lift applied to the ray.
        VoxelShape panel = full.move(w.x, 0.0, w.z);
        AABB db = full.bounds();
        if (!eyeIsInFrontOfDoor(db, facing, doorPos, tEye, w)) {
            return false;
        }

        BlockHitResult hit = panel.clip(tEye, tFar, doorPos);
        // Both ends were twisted and lifted by the same amount, so this distance equals the world
        // distance. The ray is 2.25 long, but only hits within 1.5 + |lift| count.
        return hit != null && hit.getLocation().distanceTo(tEye) <= (DOOR_INTERACTION_REACH + Math.abs(lift));
    }

    /**
     * Is {@code worldHit} on this diagonal door's closed panel, within reach of the player and seen
     * from the front of the door?
     */
    public static boolean diagonalHitIsOnDoor(ResourceLocation type, Direction facing,
                                              BlockPos doorPos, double lift, Vec3 worldHit,
                                              Player player) {
        return diagonalHitIsOnDoor(type, facing, doorPos, lift, TardisExteriorGridOffset.Offset.ZERO, worldHit, player);
    }

    public static boolean diagonalHitIsOnDoor(ResourceLocation type, Direction facing,
                                              BlockPos doorPos, double lift,
                                              TardisExteriorGridOffset.Offset grid,
                                              Vec3 worldHit,
                                              Player player) {
        ShapeBundle bundle = bundle(type);
        VoxelShape full = bundle.fullClosedPanel.get(facing);
        if (full == null || full.isEmpty()) {
            return false;
        }
        Vec3 eye = player.getEyePosition(1f);
        // Reach is checked on the untwisted world points. The twist keeps distances, so this is
        // the same bound used by the ray test.
        if (eye.distanceTo(worldHit) > DOOR_INTERACTION_REACH + Math.abs(lift)) {
            return false;
        }
        AABB db = full.bounds();

        Vec3 center = TardisExteriorGridOffset.shellCenter(doorPos, facing, true, grid);
        Vec3 w = grid.world(facing, true);
        // TWIST: inverse-twist the hit point and the eye into the cardinal frame.
        Vec3 local = inverseDiagTwist(worldHit, center.x, center.z);
        Vec3 eyeLocal = inverseDiagTwist(eye, center.x, center.z);
        // Door-block-local frame, with lift and horizontal grid offset removed.
        Vec3 blockLocal = diagonalDoorBlockLocal(local, doorPos, lift, w);
        double lx = blockLocal.x, ly = blockLocal.y, lz = blockLocal.z;

        final double widthPad = 0.18;
        final double vertPad = 0.18;
        final double frontPad = 1.0;
        final double backPad = 0.25; // asymmetric: less tolerance behind the panel than in front
        // The hit's height must lie within the panel's height, padded by vertPad on both ends, in
        // the lift-removed frame.
        if (ly < db.minY - vertPad || ly > db.maxY + vertPad) {
            return false;
        }

        boolean facingX = facing.getAxis() == Direction.Axis.X;
        boolean positive = frontIsPositive(facing);
        double depthMin = facingX ? db.minX : db.minZ;
        double depthMax = facingX ? db.maxX : db.maxZ;
        // Only hits seen from the front of the door count.
        if (!eyeIsInFrontOfDoor(db, facing, doorPos, eyeLocal, w)) {
            return false;
        }
        if (facingX) {
            // The accepted depth band reaches frontPad toward the viewer and backPad behind the
            // panel. For example, facing EAST with a panel depth of 0..0.125, lx may run from
            // -0.25 to 1.125.
            double dLo = positive ? depthMin - backPad : depthMin - frontPad;
            double dHi = positive ? depthMax + frontPad : depthMax + backPad;
            return lx >= dLo && lx <= dHi
                    && lz >= db.minZ - widthPad && lz <= db.maxZ + widthPad;
        }
        double dLo = positive ? depthMin - backPad : depthMin - frontPad;
        double dHi = positive ? depthMax + frontPad : depthMax + backPad;
        return lz >= dLo && lz <= dHi
                && lx >= db.minX - widthPad && lx <= db.maxX + widthPad;
    }

    /**
     * Does the player's look ray hit the (inflated) closed panel of an interior door variant within reach?
     */
    public static boolean interiorPlayerRayHitsClosedPanel(ResourceLocation type, Direction facing,
                                                           BlockPos doorPos,
                                                           Player player,
                                                           double lift) {
        // Non-interior variants never match here, even if they have a closed panel.
        if (!TardisDoorsGeoComposer.isInteriorDoorVariant(type)) return false;
        ShapeBundle bundle = bundle(type);
        VoxelShape panel = bundle.fullClosedPanel.get(facing);
        if (panel == null || panel.isEmpty()) return false;
        // The panel is inflated before clipping so that near-misses still register.
        panel = inflateInteriorDoorInteractionShape(panel);
        Vec3 eye = player.getEyePosition(1f);
        // The aim range can differ from the reach, and hits beyond 1.5 + |lift| are rejected.
        Vec3 far = eye.add(player.getViewVector(1f).scale(interiorDoorAimRange(type)));
        double reach = INTERIOR_DOOR_INTERACTION_REACH + Math.abs(lift);
        // The panel is moved down rather than moving the ray up. This is equivalent to the
        // diagonal check lifting the ray.
        if (lift != 0.0) panel = panel.move(0.0, -lift, 0.0);
        BlockHitResult hit = panel.clip(eye, far, doorPos);
        return hit != null && hit.getLocation().distanceTo(eye) <= reach;
    }

    /**
     * Maps a world hit on a diagonal exterior back into the cardinal frame, twisting about the shell center.
     */
    public static Vec3 cardinalizeDiagonalHit(Vec3 worldHit, BlockPos doorPos) {
        // This overload finds the shell center using NORTH and no grid offset.
        return cardinalizeDiagonalHit(worldHit, doorPos, Direction.NORTH, TardisExteriorGridOffset.Offset.ZERO);
    }

    public static Vec3 cardinalizeDiagonalHit(Vec3 worldHit, BlockPos doorPos, Direction facing,
                                              TardisExteriorGridOffset.Offset grid) {
        Vec3 center = TardisExteriorGridOffset.shellCenter(doorPos, facing, true, grid);
        return inverseDiagTwist(worldHit, center.x, center.z);
    }

    /**
     * Cardinal-space point relative to the door block, with the lift and the horizontal grid offset removed.
     */
    private static Vec3 diagonalDoorBlockLocal(Vec3 cardinalWorld, BlockPos doorPos, double lift, Vec3 gridWorld) {
        return new Vec3(cardinalWorld.x - doorPos.getX() - gridWorld.x,
                cardinalWorld.y - (doorPos.getY() - lift),
                cardinalWorld.z - doorPos.getZ() - gridWorld.z);
    }

    /** Is the eye on the door's front side of the panel's depth midpoint? */
    private static boolean eyeIsInFrontOfDoor(AABB db, Direction facing, BlockPos doorPos, Vec3 eyeLocal) {
        return eyeIsInFrontOfDoor(db, facing, doorPos, eyeLocal, Vec3.ZERO);
    }

    /** Is the eye on the door's front side of the panel's depth midpoint, with the panel shifted by the grid? */
    private static boolean eyeIsInFrontOfDoor(AABB db, Direction facing, BlockPos doorPos,
                                              Vec3 eyeLocal, Vec3 gridWorld) {
        boolean facingX = facing.getAxis() == Direction.Axis.X;
        // The anchor is the door block's coordinate on the facing axis plus the grid shift, which
        // puts the eye in the same frame as the panel bounds.
        double anchor = (facingX ? doorPos.getX() : doorPos.getZ()) + (facingX ? gridWorld.x : gridWorld.z);
        double eyeDepth = (facingX ? eyeLocal.x : eyeLocal.z) - anchor;
        double depthMin = facingX ? db.minX : db.minZ;
        double depthMax = facingX ? db.maxX : db.maxZ;
        // The test splits at the middle of the panel's depth in block-local space. For example,
        // with a depth of 0..0.125 the split is at 0.0625, so an eye half a block in front of an
        // EAST-facing door counts as in front.
        double mid = (depthMin + depthMax) * 0.5;
        return frontIsPositive(facing) ? eyeDepth > mid : eyeDepth < mid;
    }

    /** True when +axis is the viewing (front) side for {@link #eyeIsInFrontOfDoor}. */
    private static boolean frontIsPositive(Direction facing) {
        // EAST and SOUTH give true, while NORTH and WEST give false. UP and DOWN sum to 0 and give
        // false.
        return (facing.getStepX() + facing.getStepZ()) > 0;
    }

    /** Rotates {@code p} about (cx, cz) from the twisted frame back into the cardinal frame. */
    private static Vec3 inverseDiagTwist(Vec3 p, double cx, double cz) {
        // This undoes the diagonal twist by rotating the offset from (cx, cz) by minus the twist
        // angle, and y is left alone. For example, a point at (cx + 1, cz) maps to (cx + DIAG_COS,
        // cz - DIAG_SIN). Distances are kept, so reach can be measured in either frame.
        double vx = p.x - cx, vz = p.z - cz;
        double lx = vx * DIAG_COS + vz * DIAG_SIN;
        double lz = -vx * DIAG_SIN + vz * DIAG_COS;
        return new Vec3(cx + lx, p.y, cz + lz);
    }

    /** Get (or build-and-cache) the shape bundle for this variant. */
    private static ShapeBundle bundle(ResourceLocation type) {
        ShapeBundle cached = CACHE.get(type);
        if (cached != null) return cached;
        ShapeBundle built = build(type);
        // Two threads may both build the same variant. Only the first bundle stored is kept and
        // returned to everyone, and the other is discarded, so the build can also log twice.
        ShapeBundle winner = CACHE.putIfAbsent(type, built);
        return winner == null ? built : winner;
    }

    /**
     * Builds the diagonal shapes from the inputs captured by {@link #build} on first use, then drops those inputs.
     */
    private static void ensureDiagonals(ShapeBundle bundle) {
        if (bundle.diagonalsReady) return;
        // This is a double-checked lock on the bundle itself. The pending inputs are nulled after
        // use, so the diagonal build runs at most once per bundle. If any input list is null, the
        // bundle is still marked ready but with no diagonal shapes.
        synchronized (bundle) {
            if (bundle.diagonalsReady) return;
            List<OrientedCubeBaker.CollisionSolid> body = bundle.pendingDiagBody;
            List<ModelBox> left = bundle.pendingDiagDoorLeft;
            List<ModelBox> right = bundle.pendingDiagDoorRight;
            if (body != null && left != null && right != null) {
                buildDiagonalShapes(bundle, body, left, right);
            }
            bundle.pendingDiagBody = null;
            bundle.pendingDiagDoorLeft = null;
            bundle.pendingDiagDoorRight = null;
            bundle.diagonalsReady = true;
        }
    }

    /** Shape stored for (slot, facing), or empty when there is none. */
    private static VoxelShape lookup(Map<SlotKey, EnumMap<Direction, VoxelShape>> map, SlotKey key, Direction facing) {
        EnumMap<Direction, VoxelShape> perFacing = map.get(key);
        // Missing keys or facings give an empty shape, never null.
        if (perFacing == null) return Shapes.empty();
        VoxelShape s = perFacing.get(facing);
        return s == null ? Shapes.empty() : s;
    }

    /** Unions {@code s} into {@code acc} when included and non-empty. */
    private static VoxelShape or(VoxelShape acc, boolean include, VoxelShape s) {
        // Shapes that are excluded, null or empty leave the accumulator as the same instance.
        if (!include || s == null || s.isEmpty()) return acc;
        return Shapes.joinUnoptimized(acc, s, BooleanOp.OR);
    }

    private static VoxelShape doorClickTarget(Direction facing) {
        return markerClickTarget(facing, 0.0, 1.0);
    }

    /** A 2-pixel slab on the facing side of the block, spanning the given height in blocks (at least one pixel). */
    public static VoxelShape markerClickTarget(Direction facing, double minYBlocks, double maxYBlocks) {
        // Heights are converted to pixels. y1 is floored and never negative, and y2 is at least y1
        // + 1, so the slab is never flat. For example, 0.5..0.5 gives pixels 8..9. There is no
        // upper clamp, so a max above 1.0 gives a box taller than the block.
        int y1 = Math.max(0, (int) Math.floor(minYBlocks * 16.0));
        int y2 = Math.max(y1 + 1, (int) Math.ceil(maxYBlocks * 16.0));
        return switch (facing) {
            case NORTH -> Block.box(0.0, y1, 0.0, 16.0, y2, 2.0);
            case SOUTH -> Block.box(0.0, y1, 14.0, 16.0, y2, 16.0);
            case WEST -> Block.box(0.0, y1, 0.0, 2.0, y2, 16.0);
            case EAST -> Block.box(14.0, y1, 0.0, 16.0, y2, 16.0);
            // Vertical facings have no click slab.
            default -> Shapes.empty();
        };
    }

    /**
     * Click slab for a proxy block next to the door: only the front two depth rows and the three perpendicular
     * columns around the door get one. Side columns get a 4-pixel strip on the side facing the door.
     */
    public static VoxelShape proxyClickTarget(Direction facing, int perpOffsetBlocks, int depthOffsetBlocks) {
        // Any slot outside the two depth rows or the three columns gets an empty shape.
        if (depthOffsetBlocks != 0 && depthOffsetBlocks != 1) return Shapes.empty();
        if (perpOffsetBlocks < -1 || perpOffsetBlocks > 1) return Shapes.empty();
        int perpMin, perpMax;
        if (perpOffsetBlocks == 0) {
            perpMin = 0;
            perpMax = 16;
        } else {
            Direction sideA = facing.getClockWise();
            // A positive perpendicular offset lies on the clockwise side, so its inner face looks
            // back counter-clockwise. For example, with facing NORTH and perp 1, the inner side is
            // WEST, giving a strip over pixels 0..4.
            Direction innerSide = perpOffsetBlocks > 0 ? sideA.getOpposite() : sideA;
            boolean innerHigh = innerSide == Direction.EAST || innerSide == Direction.SOUTH;
            perpMin = innerHigh ? 12 : 0;
            perpMax = innerHigh ? 16 : 4;
        }
        boolean facingHigh = facing == Direction.SOUTH || facing == Direction.EAST;
        boolean onFacingFace = depthOffsetBlocks == 0;
        // Depth 0 puts the slab on the facing face. Depth 1 puts it on the opposite face. For
        // example, facing SOUTH, depth 0 gives z 14..16 and depth 1 gives z 0..2.
        boolean slabAtHigh = onFacingFace == facingHigh;
        int facingMin = slabAtHigh ? 14 : 0;
        int facingMax = slabAtHigh ? 16 : 2;
        if (facing.getAxis() == Direction.Axis.Z) {
            return Block.box(perpMin, 0.0, facingMin, perpMax, 16.0, facingMax);
        }
        return Block.box(facingMin, 0.0, perpMin, facingMax, 16.0, perpMax);
    }

    /** Composes the variant's geometry and cuts it into per-slot, per-facing shapes. */
    private static ShapeBundle build(ResourceLocation type) {
        ShapeBundle bundle = new ShapeBundle();
        TardisDoorsGeoComposer.ComposedGeometry geometry;
        try {
            // A registered exterior composes from its definition's geo, the model the client draws.
            geometry = TardisDoorsGeoComposer.composeForCollision(
                    TardisExteriorRegistry.get(type).map(TardisExteriorDef::modelResource).orElse(type));
        } catch (Throwable t) {
            TardisMod.LOGGER.warn("Failed to compose geo for {} \u2014 collision will be empty: {}", type, t.toString());
            geometry = TardisDoorsGeoComposer.ComposedGeometry.empty();
        }
        List<OrientedCubeBaker.CollisionSolid> body = geometry.body();
        List<ModelBox> bodyBoxes = new ArrayList<>(body.size());
        for (OrientedCubeBaker.CollisionSolid solid : body) {
            bodyBoxes.add(solid.bounds());
        }
        List<ModelBox> doorLeftCubes = geometry.doors().doorLeftCubes();
        List<ModelBox> doorRightCubes = geometry.doors().doorRightCubes();
        Pivot doorLeftPivot = geometry.doors().doorLeftPivot();
        Pivot doorRightPivot = geometry.doors().doorRightPivot();
        GeoConfig config = geoConfig(type);
        List<ModelBox> leftSwung = swungCubes(doorLeftCubes, doorLeftPivot, config.leftRotationDeg());
        List<ModelBox> rightSwung = swungCubes(doorRightCubes, doorRightPivot, config.rightRotationDeg());
        bundle.thinShell = classifyThinShellBody(bodyBoxes);

        for (Direction facing : Direction.Plane.HORIZONTAL) {
            // These loop bounds match SlotKey.inLimits: y from 0 to 7, and perpendicular and depth
            // offsets from -3 to 3.
            for (int y = 0; y <= Limits.MAX_Y_OFFSET; y++) {
                Map<SlotKey, VoxelShape> layerBody = new HashMap<>();
                Set<SlotKey> doorSlots = new HashSet<>();
                for (int perp = -Limits.MAX_PERP_OFFSET; perp <= Limits.MAX_PERP_OFFSET; perp++) {
                    for (int depth = -Limits.MAX_DEPTH_OFFSET; depth <= Limits.MAX_DEPTH_OFFSET; depth++) {
                        SlotKey key = new SlotKey(perp, depth, y);
                        VoxelShape bs = buildBodySlot(body, facing, perp, depth, y);
                        // Only closed leaves are floor-filled. Swung leaves keep their raw cut.
                        VoxelShape lc = floorFillClosedDoorSlot(buildSlotShape(doorLeftCubes, facing, perp, depth, y), y);
                        VoxelShape rc = floorFillClosedDoorSlot(buildSlotShape(doorRightCubes, facing, perp, depth, y), y);
                        VoxelShape lo = buildSlotShape(leftSwung, facing, perp, depth, y);
                        VoxelShape ro = buildSlotShape(rightSwung, facing, perp, depth, y);
                        boolean slotHasDoor = !lc.isEmpty() || !rc.isEmpty() || !lo.isEmpty() || !ro.isEmpty();
                        if (!bs.isEmpty()) layerBody.put(key, bs);
                        if (slotHasDoor) doorSlots.add(key);
                        if (!lc.isEmpty()) putShape(bundle.doorLeftClosed, key, facing, lc);
                        if (!rc.isEmpty()) putShape(bundle.doorRightClosed, key, facing, rc);
                        if (!lo.isEmpty()) putShape(bundle.doorLeftOpen, key, facing, lo);
                        if (!ro.isEmpty()) putShape(bundle.doorRightOpen, key, facing, ro);
                        // The door block itself has its own shape and needs no proxy.
                        boolean isDoorBlockSlot = perp == 0 && depth == 0 && y == 0;
                        boolean hasContent = !bs.isEmpty() || slotHasDoor;
                        // A slot becomes required only if it has body or door content and is not
                        // the door block itself.
                        if (hasContent && !isDoorBlockSlot) {
                            bundle.requiredSlots.add(key);
                        }
                    }
                }
                for (Map.Entry<SlotKey, VoxelShape> e : smoothBodyLayer(layerBody, doorSlots, facing).entrySet()) {
                    putShape(bundle.bodyPerSlot, e.getKey(), facing, e.getValue());
                }
            }

            VoxelShape clickTarget = doorClickTarget(facing);
            VoxelShape doorBlockBody = lookup(bundle.bodyPerSlot, new SlotKey(0, 0, 0), facing);
            // The click target is never empty for horizontal facings, so the outline is never
            // empty either.
            bundle.outline.put(facing, doorBlockBody.isEmpty() ? clickTarget : Shapes.or(doorBlockBody, clickTarget));

            AABB fullLeft = null;
            for (ModelBox cube : doorLeftCubes) {
                fullLeft = unionBlockLocal(fullLeft, cube, facing);
            }
            AABB fullRight = null;
            for (ModelBox cube : doorRightCubes) {
                fullRight = unionBlockLocal(fullRight, cube, facing);
            }
            if (fullLeft != null) bundle.fullClosedLeft.put(facing, Shapes.create(fullLeft));
            if (fullRight != null) bundle.fullClosedRight.put(facing, Shapes.create(fullRight));
            // The panel is one bounding box around both leaves, including any gap between them. If
            // there are no door cubes at all, there is no entry, and the door checks then return
            // false.
            AABB fullPanel = fullLeft == null ? fullRight : fullRight == null ? fullLeft : fullLeft.minmax(fullRight);
            if (fullPanel != null) bundle.fullClosedPanel.put(facing, Shapes.create(fullPanel));
        }
        warnIfTruncated(type, bundle.requiredSlots);

        List<ModelBox> doorBoth = new ArrayList<>(doorLeftCubes);
        doorBoth.addAll(doorRightCubes);
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            double[] doorway = doorwayCorridor(doorBoth, facing);
            if (doorway != null) {
                bundle.entryPassageCorridor.put(facing, doorway);
                bundle.vestibuleCorridor.put(facing, extendVestibuleCorridor(doorway, facing));
            }
        }
        // Diagonal shapes are built lazily by ensureDiagonals.
        bundle.pendingDiagBody = body;
        bundle.pendingDiagDoorLeft = doorLeftCubes;
        bundle.pendingDiagDoorRight = doorRightCubes;
        bundle.doorLeaves = new DoorLeafPresence(!doorLeftCubes.isEmpty(), !doorRightCubes.isEmpty());
        TardisMod.LOGGER.debug("Built TARDIS shapes for {} ({} body, {}L+{}R closed, {}L+{}R swung cube(s); {} required proxy slot(s))",
                type, body.size(), doorLeftCubes.size(), doorRightCubes.size(),
                leftSwung.size(), rightSwung.size(), bundle.requiredSlots.size());
        return bundle;
    }

    /** Warns when any required slot sits on the edge of the encodable offset range. */
    private static void warnIfTruncated(ResourceLocation type, Set<SlotKey> required) {
        // Only the upper y edge counts here, because y 0 is the floor and cannot extend lower.
        boolean atEdge = required.stream().anyMatch(k -> k.perpOffset() == -Limits.MAX_PERP_OFFSET || k.perpOffset() == Limits.MAX_PERP_OFFSET
                || k.depthOffset() == -Limits.MAX_DEPTH_OFFSET || k.depthOffset() == Limits.MAX_DEPTH_OFFSET
                || k.yOffset() == Limits.MAX_Y_OFFSET);
        if (atEdge) {
            TardisMod.LOGGER.warn("Geo {} has proxy slots at the maximum encodable offset \u2014 if your exterior visibly extends further, raise TardisExteriorShapes.Limits.MAX_*_OFFSET so the proxy block can address the additional cells.",
                    type);
        }
    }

    private static void putShape(Map<SlotKey, EnumMap<Direction, VoxelShape>> map, SlotKey key, Direction facing,
                                 VoxelShape shape) {
        map.computeIfAbsent(key, k -> new EnumMap<>(Direction.class)).put(facing, shape);
    }

    /**
     * Re-cuts one layer of body slots from a rasterized union of the whole layer. Thin shells and door slots
     * keep their raw shapes; a slot whose smoothed piece is empty keeps its raw shape too.
     */
    private static Map<SlotKey, VoxelShape> smoothBodyLayer(Map<SlotKey, VoxelShape> layerBody, Set<SlotKey> doorSlots,
                                                            Direction facing) {
        Map<SlotKey, VoxelShape> out = new HashMap<>();
        if (layerBody.isEmpty()) return out;
        // Thin-shell layers skip smoothing entirely.
        if (isThinShellLayer(layerBody)) {
            out.putAll(layerBody);
            return out;
        }
        Direction side = facing.getClockWise();
        VoxelShape footprint = Shapes.empty();
        for (Map.Entry<SlotKey, VoxelShape> e : layerBody.entrySet()) {
            // Each slot is moved into a shared frame so the whole layer can be joined into one
            // footprint before rasterizing.
            double ox = shellOffsetX(side, facing, e.getKey());
            double oz = shellOffsetZ(side, facing, e.getKey());
            footprint = Shapes.joinUnoptimized(footprint, e.getValue().move(ox, 0.0, oz), BooleanOp.OR);
        }
        footprint = footprint.optimize();
        VoxelShape smooth = rasterizeFootprint(footprint, footprint.bounds());
        for (Map.Entry<SlotKey, VoxelShape> e : layerBody.entrySet()) {
            SlotKey key = e.getKey();
            VoxelShape bs = e.getValue();
            // Door slots keep their raw shapes so that smoothing does not merge door geometry into
            // the body. The same applies when rasterizing yields no shape.
            if (doorSlots.contains(key) || smooth == null) {
                out.put(key, bs);
                continue;
            }
            double ox = shellOffsetX(side, facing, key);
            double oz = shellOffsetZ(side, facing, key);
            // The smoothed layer is moved back into this slot's frame and clipped to the unit
            // block.
            VoxelShape piece = Shapes.join(smooth.move(-ox, 0.0, -oz), Shapes.block(), BooleanOp.AND).optimize();
            // A slot that smoothing would empty keeps its raw shape, so body content is never
            // lost.
            out.put(key, piece.isEmpty() ? bs : piece);
        }
        return out;
    }

    private record GeoConfig(double leftRotationDeg, double rightRotationDeg) {}

    /**
     * Decides whether a body reads as a thin shell. An empty body counts as one; a body two or
     * more blocks deep along any horizontal facing does not; otherwise its depth must be positive
     * and at most 1.75 blocks.
     */
    private static boolean classifyThinShellBody(List<ModelBox> body) {
        if (body.isEmpty()) {
            return true;
        }
        int thin = 0;
        int total = 0;
        for (ModelBox b : body) {
            double hx = (b.maxX - b.minX) / 16.0;
            double hz = (b.maxZ - b.minZ) / 16.0;
            double hy = (b.maxY - b.minY) / 16.0;
            // Boxes with no height are skipped and do not count toward total.
            if (hy <= 1e-4) {
                continue;
            }
            total++;
            // 0.3126 blocks is 5/16 with a small margin, so a box five pixels thin still counts.
            if (Math.min(hx, hz) <= 0.3126) {
                thin++;
            }
        }
        // Largest depth of the body's bounds over all horizontal facings.
        double maxDepth = 0.0;
        // unionBlockLocal swaps X and Z for WEST and EAST, and depthAlongFacing then reads X for
        // those facings. Every facing therefore measures the body's model Z extent, in blocks.
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            AABB b = null;
            for (ModelBox s : body) {
                b = unionBlockLocal(b, s, dir);
            }
            if (b != null) {
                maxDepth = Math.max(maxDepth, depthAlongFacing(b, dir));
            }
        }
        if (maxDepth >= CHUNKY_SHELL_MIN_DEPTH_BLOCKS) {
            return false;
        }
        if (total != 0 && thin * 2 >= total) {
            return maxDepth > 0.0 && maxDepth <= THIN_SHELL_MAX_DEPTH_BLOCKS;
        }
        if (maxDepth <= 0.0) {
            return false;
        }
        return maxDepth <= THIN_SHELL_MAX_DEPTH_BLOCKS;
    }

    private static double depthAlongFacing(AABB b, Direction dir) {
        return switch (dir) {
            case NORTH, SOUTH -> b.maxZ - b.minZ;
            case WEST, EAST -> b.maxX - b.minX;
            default -> 0.0;
        };
    }

    /**
     * True when at least half of the non-empty shapes are at most 5/32 of a block thick in X or Z.
     */
    private static boolean isThinShellLayer(Map<SlotKey, VoxelShape> layerBody) {
        int thin = 0;
        int total = 0;
        final double thinThreshold = 5.0 / 32.0;
        for (VoxelShape shape : layerBody.values()) {
            if (shape.isEmpty()) {
                continue;
            }
            total++;
            AABB b = shape.bounds();
            double hx = b.maxX - b.minX;
            double hz = b.maxZ - b.minZ;
            // The threshold is 5/32 of a block. The extra 0.001 keeps shapes at exactly 5/32
            // counted despite rounding in their bounds.
            if (Math.min(hx, hz) <= thinThreshold + 0.001) {
                thin++;
            }
        }
        // An empty layer, or one holding only empty shapes, is not thin.
        return total > 0 && thin * 2 >= total;
    }

    /**
     * World X offset of a slot in blocks. With perpDir EAST, depthDir NORTH and key (2, 1, 0),
     * this gives 2, and shellOffsetZ gives -1.
     */
    private static double shellOffsetX(Direction perpDir, Direction depthDir, SlotKey key) {
        return perpDir.getStepX() * key.perpOffset() + depthDir.getStepX() * key.depthOffset();
    }

    private static double shellOffsetZ(Direction perpDir, Direction depthDir, SlotKey key) {
        return perpDir.getStepZ() * key.perpOffset() + depthDir.getStepZ() * key.depthOffset();
    }

    /**
     * Approximate a footprint by rasterizing it onto a 1/16 grid. For each row along Z, we walk
     * across X and emit runs of occupied pixels; each run becomes one box spanning the bounds' height.
     */
    private static VoxelShape rasterizeFootprint(VoxelShape footprint, AABB b) {
        if (footprint.isEmpty()) {
            return Shapes.empty();
        }
        // The cell count is the bounds' size in pixels, at least one. Bounds 0.5 wide give 8
        // columns of 1/16.
        int nx = Math.max(1, (int) Math.round((b.maxX - b.minX) * 16.0));
        int nz = Math.max(1, (int) Math.round((b.maxZ - b.minZ) * 16.0));
        double sx = (b.maxX - b.minX) / nx;
        double sz = (b.maxZ - b.minZ) / nz;
        VoxelShape acc = Shapes.empty();
        for (int iz = 0; iz < nz; iz++) {
            double z0 = b.minZ + iz * sz;
            double z1 = z0 + sz;
            double zc = (z0 + z1) / 2.0;
            int runStart = -1;
            // ix goes up to nx with occ forced false there, so a run that reaches the far edge is
            // still closed and emitted.
            for (int ix = 0; ix <= nx; ix++) {
                // Each cell is sampled at its centre over the full height. Occupancy at any Y
                // fills the whole column up to the bounds' top.
                boolean occ = ix < nx && pixelOccupied(footprint, b.minX + (ix + 0.5) * sx, zc, b.minY, b.maxY);
                if (occ && runStart < 0) {
                    runStart = ix;
                } else if (!occ && runStart >= 0) {
                    // Joins stay unoptimized until the single optimize at the end.
                    acc = Shapes.joinUnoptimized(acc, Shapes.create(new AABB(
                            b.minX + runStart * sx, b.minY, z0,
                            b.minX + ix * sx, b.maxY, z1)), BooleanOp.OR);
                    runStart = -1;
                }
            }
        }
        return acc.optimize();
    }

    private static boolean pixelOccupied(VoxelShape footprint, double xc, double zc, double y0, double y1) {
        double e = 0.001;
        // The probe is a 0.002-block box rather than a point, so the AND test has a shape with
        // volume to intersect.
        AABB probe = new AABB(xc - e, y0, zc - e, xc + e, y1, zc + e);
        return Shapes.joinIsNotEmpty(footprint, Shapes.create(probe), BooleanOp.AND);
    }

    /**
     * Uses the same facing rotation as modelBoxToShape, shifted 8 pixels to the block centre and
     * divided by 16 to give blocks. Negation swaps min and max, and the min/max calls restore the
     * order. A null acc starts the union.
     */
    private static AABB unionBlockLocal(AABB acc, ModelBox m, Direction rot) {
        double x1 = m.minX, x2 = m.maxX, z1 = m.minZ, z2 = m.maxZ;
        double rx1;
        double rx2;
        double rz1;
        double rz2;
        switch (rot) {
            case SOUTH -> {
                rx1 = -x2;
                rx2 = -x1;
                rz1 = -z2;
                rz2 = -z1;
            }
            case WEST -> {
                rx1 = z1;
                rx2 = z2;
                rz1 = -x2;
                rz2 = -x1;
            }
            case EAST -> {
                rx1 = -z2;
                rx2 = -z1;
                rz1 = x1;
                rz2 = x2;
            }
            default -> {
                rx1 = x1;
                rx2 = x2;
                rz1 = z1;
                rz2 = z2;
            }
        }
        AABB a = new AABB(
                (8.0 + Math.min(rx1, rx2)) / 16.0,
                m.minY / 16.0,
                (8.0 + Math.min(rz1, rz2)) / 16.0,
                (8.0 + Math.max(rx1, rx2)) / 16.0,
                m.maxY / 16.0,
                (8.0 + Math.max(rz1, rz2)) / 16.0);
        return acc == null ? a : acc.minmax(a);
    }

    /**
     * Build one footprint slot at (perpN, depthN, yN) from the body cubes.
     * Returns Shapes.empty() if there are no body cubes or none of them reach the slot.
     */
    private static VoxelShape buildSlotShape(List<ModelBox> body, Direction rot, int perpN, int depthN, int yN) {
        if (body.isEmpty()) {
            return Shapes.empty();
        }
        VoxelShape acc = Shapes.empty();
        for (ModelBox m : body) {
            VoxelShape s = modelBoxToShape(m, rot, yN, perpN, depthN);
            if (s != null) {
                acc = Shapes.joinUnoptimized(acc, s, BooleanOp.OR);
            }
        }
        return acc.optimize();
    }

    /**
     * Build one footprint slot from typed solids. Axis-aligned solids take the plain box path;
     * oriented solids are voxelized at the offset slot once their bounds reach it.
     */
    private static VoxelShape buildBodySlot(List<OrientedCubeBaker.CollisionSolid> body, Direction rot,
            int perpN, int depthN, int yN) {
        if (body.isEmpty()) {
            return Shapes.empty();
        }
        VoxelShape acc = Shapes.empty();
        for (OrientedCubeBaker.CollisionSolid cs : body) {
            VoxelShape s;
            if (cs.oriented() == null) {
                s = modelBoxToShape(cs.bounds(), rot, yN, perpN, depthN);
            } else {
                // Cheap whole-slot rejection, then the voxelizer at the offset slot
                VoxelShape reach = modelBoxToShape(cs.bounds(), rot, yN, perpN, depthN);
                s = reach == null ? null
                        : OrientedCubeBaker.voxelizeSlot(cs.oriented(), rot, perpN, depthN, yN);
            }
            if (s != null && !s.isEmpty()) {
                acc = Shapes.joinUnoptimized(acc, s, BooleanOp.OR);
            }
        }
        return acc.optimize();
    }

    /**
     * For a non-empty bottom-slot shape, extend every box down to the floor (y=0).
     * Other shapes are returned unchanged.
     */
    private static VoxelShape floorFillClosedDoorSlot(VoxelShape closed, int yN) {
        if (closed.isEmpty() || yN != 0) {
            return closed;
        }
        VoxelShape acc = Shapes.empty();
        // Each box keeps its X, Z and top and is stretched down to y=0, so the bottom slot has no
        // gap under its lowest box.
        for (AABB b : closed.toAabbs()) {
            acc = Shapes.joinUnoptimized(acc, Shapes.create(new AABB(
                    b.minX, 0.0, b.minZ, b.maxX, b.maxY, b.maxZ)), BooleanOp.OR);
        }
        return acc.optimize();
    }

    /**
     * Single ModelBox in model space (1/16 block units around the anchor) → VoxelShape in
     * block-local space, positioned at footprint slot (perpOffset along rot's clockwise side,
     * depthOffset along rot, yOffset vertical). Returns null when nothing of the box lies in the slot.
     *
     * <p>X/Z are rotated around the block centre by facing:
     * NORTH (default) → (x, z)
     * SOUTH           → (-x, -z)
     * WEST            → (z, -x)
     * EAST            → (-z, x)
     */
    private static VoxelShape modelBoxToShape(ModelBox m, Direction rot, int yOffsetBlocks, int perpOffsetBlocks, int depthOffsetBlocks) {
        // Rotate the X/Z range by facing; min/max ordering is restored afterwards by the clamps.
        double x1 = m.minX, x2 = m.maxX, z1 = m.minZ, z2 = m.maxZ;
        double rx1, rx2, rz1, rz2;
        switch (rot) {
            case SOUTH -> {
                rx1 = -x2;
                rx2 = -x1;
                rz1 = -z2;
                rz2 = -z1;
            }
            case WEST -> { rx1 = z1; rx2 = z2; rz1 = -x2; rz2 = -x1; }
            case EAST -> { rx1 = -z2; rx2 = -z1; rz1 = x1; rz2 = x2; }
            default -> { rx1 = x1; rx2 = x2; rz1 = z1; rz2 = z2; }
        }
        // Shift to block-local coords (origin = block centre at 8)
        double dx1 = 8.0 + rx1;
        double dx2 = 8.0 + rx2;
        double dz1 = 8.0 + rz1;
        double dz2 = 8.0 + rz2;

        // Vertical: shift into yOffsetBlocks-of-16 slice.
        double sliceMin = yOffsetBlocks * 16.0;
        // Slot yN takes model Y from 16*yN to 16*yN+16. For yN 1, a box spanning 10..24 keeps
        // 16..24 and becomes 0..8 in the slot.
        double sliceMax = sliceMin + 16.0;
        double y1 = Math.max(sliceMin, m.minY);
        double y2 = Math.min(sliceMax, m.maxY);
        if (y2 <= y1) {
            return null; // entirely outside this layer
        }
        y1 -= sliceMin;
        y2 -= sliceMin;

        // Perpendicular + depth footprint slot offsets (in units of 16).
        if (perpOffsetBlocks != 0) {
            // Subtracting the offset pulls the model part that lies N blocks away back into this
            // block's 0..16 range. For NORTH, whose clockwise side is EAST, perp 1 turns a model X
            // range of 20..28 into 28..36, then 12..20, and the clamp leaves 12..16.
            Direction cw = rot.getClockWise();
            dx1 -= cw.getStepX() * perpOffsetBlocks * 16.0;
            dx2 -= cw.getStepX() * perpOffsetBlocks * 16.0;
            dz1 -= cw.getStepZ() * perpOffsetBlocks * 16.0;
            dz2 -= cw.getStepZ() * perpOffsetBlocks * 16.0;
        }
        if (depthOffsetBlocks != 0) {
            dx1 -= rot.getStepX() * depthOffsetBlocks * 16.0;
            dx2 -= rot.getStepX() * depthOffsetBlocks * 16.0;
            dz1 -= rot.getStepZ() * depthOffsetBlocks * 16.0;
            dz2 -= rot.getStepZ() * depthOffsetBlocks * 16.0;
        }

        // Snap every coordinate to the texel grid.
        dx1 = OrientedCubeBaker.snapMin(dx1);
        dx2 = OrientedCubeBaker.snapMax(dx2);
        dz1 = OrientedCubeBaker.snapMin(dz1);
        dz2 = OrientedCubeBaker.snapMax(dz2);
        y1 = OrientedCubeBaker.snapMin(y1);
        y2 = OrientedCubeBaker.snapMax(y2);

        // Clamp to [0,16]
        dx1 = Math.max(0, dx1); dx2 = Math.min(16, dx2);
        // Clamping comes after snapping. A box that ends at or beyond the slot edge collapses to
        // zero width and gives null, not an empty shape.
        if (dx2 <= dx1) {
            return null;
        }
        dz1 = Math.max(0, dz1); dz2 = Math.min(16, dz2);
        if (dz2 <= dz1) {
            return null;
        }
        y1 = Math.max(0, y1); y2 = Math.min(16, y2);
        if (y2 <= y1) {
            return null;
        }

        // Block.box takes pixel units, so 0..16 spans one block.
        return Block.box(dx1, y1, dz1, dx2, y2, dz2);
    }

    /**
     * Rotate boxes about the Y axis through {@code pivot} by {@code angleDeg}, returning the
     * axis-aligned bounds of each rotated box. Returns an empty list when there are no boxes or no pivot.
     */
    private static List<ModelBox> swungCubes(List<ModelBox> cubes, Pivot pivot, double angleDeg) {
        // At 90° about a pivot at the origin, a box x 0..2, z 0..8 becomes x 0..8, z -2..0. Angles
        // that are not multiples of 90 give bounds larger than the box. Y and pivot.y are left
        // untouched.
        if (cubes.isEmpty() || pivot == null) {
            return List.of();
        }
        List<ModelBox> out = new ArrayList<>(cubes.size());
        double cos = Math.cos(Math.toRadians(angleDeg));
        double sin = Math.sin(Math.toRadians(angleDeg));
        for (ModelBox c : cubes) {
            double rx1 = c.minX - pivot.x, rx2 = c.maxX - pivot.x;
            double rz1 = c.minZ - pivot.z, rz2 = c.maxZ - pivot.z;
            // Rotation about Y maps (x, z) -> (x cos + z sin, -x sin + z cos); a box's rotated
            // extreme coordinates lie among its four corners. Entries alternate x, z.
            double[] corners = {
                    rx1 * cos + rz1 * sin, -rx1 * sin + rz1 * cos,
                    rx1 * cos + rz2 * sin, -rx1 * sin + rz2 * cos,
                    rx2 * cos + rz1 * sin, -rx2 * sin + rz1 * cos,
                    rx2 * cos + rz2 * sin, -rx2 * sin + rz2 * cos
            };
            double minX = Math.min(Math.min(corners[0], corners[2]), Math.min(corners[4], corners[6])) + pivot.x;
            double maxX = Math.max(Math.max(corners[0], corners[2]), Math.max(corners[4], corners[6])) + pivot.x;
            double minZ = Math.min(Math.min(corners[1], corners[3]), Math.min(corners[5], corners[7])) + pivot.z;
            double maxZ = Math.max(Math.max(corners[1], corners[3]), Math.max(corners[5], corners[7])) + pivot.z;
            out.add(new ModelBox(minX, c.minY, minZ, maxX, c.maxY, maxZ));
        }
        return out;
    }

    /** Door rotation settings for an exterior type; every type currently uses the same values. */
    private static GeoConfig geoConfig(ResourceLocation type) {
        // The type argument is not read.
        return new GeoConfig(90.0, -90.0);
    }

    /**
     * Widen any axis whose extent is above zero but below 2 (in 1/16 units) to exactly 2,
     * centred on the original extent. Returns the same box when nothing changes.
     */
    public static ModelBox ensureMinCollisionThickness(ModelBox b) {
        // A null box passes through as null.
        if (b == null) {
            return null;
        }
        double[] x = expandThinExtent(b.minX(), b.maxX());
        double[] y = expandThinExtent(b.minY(), b.maxY());
        double[] z = expandThinExtent(b.minZ(), b.maxZ());
        if (x[0] == b.minX() && x[1] == b.maxX()
                && y[0] == b.minY() && y[1] == b.maxY()
                && z[0] == b.minZ() && z[1] == b.maxZ()) {
            return b;
        }
        return new ModelBox(x[0], y[0], z[0], x[1], y[1], z[1]);
    }

    private static double[] expandThinExtent(double min, double max) {
        double ext = max - min;
        // Extents at or below 1e-4 stay as they are, so flat boxes are not thickened. For example,
        // 2.5..3.0 has centre 2.75 and becomes 1.75..3.75.
        if (ext <= 1e-4 || ext >= 2.0) {
            return new double[]{min, max};
        }
        double c = (min + max) * 0.5;
        double half = 1.0;
        return new double[]{c - half, c + half};
    }

    /**
     * Geo cube → internal model space. Mirrors in X; Y and Z unchanged.
     */
    public static ModelBox geoBoxToInternal(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        // Mirroring swaps the ends, so geo X 2..5 becomes -5..-2.
        return new ModelBox(-maxX, minY, minZ, -minX, maxY, maxZ);
    }

    /** Pivot mapped into internal space (mirror in X only; Y and Z unchanged). */
    public static Pivot geoPivotToInternal(double px, double py, double pz) {
        return new Pivot(-px, py, pz);
    }

    /**
     * Thickens thin panels by default.
     */
    public static ModelBox parseGeoCube(JsonObject cube) {
        return parseGeoCube(cube, true);
    }

    public static ModelBox parseGeoCube(JsonObject cube, boolean inflatePanelLike) {
        // Cubes without a full origin and size yield no box.
        var origin = cube.getAsJsonArray("origin");
        var size = cube.getAsJsonArray("size");
        // A cube with no origin or size, or with fewer than three values in either, yields null.
        if (origin == null || size == null || origin.size() < 3 || size.size() < 3) {
            return null;
        }
        double ox = origin.get(0).getAsDouble();
        double oy = origin.get(1).getAsDouble();
        double oz = origin.get(2).getAsDouble();
        double sx = size.get(0).getAsDouble();
        double sy = size.get(1).getAsDouble();
        double sz = size.get(2).getAsDouble();
        boolean rotated = false;
        double rx = 0.0;
        double ry = 0.0;
        double rz = 0.0;
        if (cube.has("rotation")) {
            var rot = cube.getAsJsonArray("rotation");
            if (rot != null && rot.size() >= 3) {
                rx = rot.get(0).getAsDouble();
                ry = rot.get(1).getAsDouble();
                rz = rot.get(2).getAsDouble();
                // An all-zero rotation counts as unrotated.
                rotated = (rx != 0.0 || ry != 0.0 || rz != 0.0);
            }
        }
        if (!rotated) {
            ModelBox raw = geoBoxToInternal(ox, oy, oz, ox + sx, oy + sy, oz + sz);
            return inflatePanelLike ? ensureMinCollisionThickness(raw) : raw;
        }
        // Without a usable pivot, the cube rotates about its origin.
        double px = ox;
        double py = oy;
        double pz = oz;
        if (cube.has("pivot")) {
            var piv = cube.getAsJsonArray("pivot");
            if (piv != null && piv.size() >= 3) {
                px = piv.get(0).getAsDouble();
                py = piv.get(1).getAsDouble();
                pz = piv.get(2).getAsDouble();
            }
        }
        ModelBox raw = rotatedAabb(ox, oy, oz, ox + sx, oy + sy, oz + sz, px, py, pz, rx, ry, rz);
        // Thickening here applies to the already rotated bounds, not to the cube itself.
        raw = inflatePanelLike ? ensureMinCollisionThickness(raw) : raw;
        return raw;
    }

    /**
     * Parses a cube as a collision solid. Unrotated cubes and rotations that
     * {@link OrientedCubeBaker#axisAlignedDegrees} accepts become plain boxes via
     * {@link #parseGeoCube}; any other rotation keeps its oriented form for
     * {@link OrientedCubeBaker}. Returns null where parseGeoCube would.
     */
    public static OrientedCubeBaker.CollisionSolid parseCollisionSolid(
            JsonObject cube, boolean inflatePanelLike) {
        var origin = cube.getAsJsonArray("origin");
        var size = cube.getAsJsonArray("size");
        if (origin == null || size == null || origin.size() < 3 || size.size() < 3) {
            return null;
        }
        boolean rotated = false;
        double rx = 0.0;
        double ry = 0.0;
        double rz = 0.0;
        if (cube.has("rotation")) {
            var rot = cube.getAsJsonArray("rotation");
            if (rot != null && rot.size() >= 3) {
                rx = rot.get(0).getAsDouble();
                ry = rot.get(1).getAsDouble();
                rz = rot.get(2).getAsDouble();
                rotated = (rx != 0.0 || ry != 0.0 || rz != 0.0);
            }
        }
        // Axis-aligned rotations go through parseGeoCube, which reads the JSON again and uses
        // rotatedAabb.
        if (!rotated || OrientedCubeBaker.axisAlignedDegrees(rx, ry, rz)) {
            ModelBox box = parseGeoCube(cube, inflatePanelLike);
            return box == null ? null : OrientedCubeBaker.CollisionSolid.ofBox(box);
        }
        double ox = origin.get(0).getAsDouble();
        double oy = origin.get(1).getAsDouble();
        double oz = origin.get(2).getAsDouble();
        double sx = size.get(0).getAsDouble();
        double sy = size.get(1).getAsDouble();
        double sz = size.get(2).getAsDouble();
        double px = ox;
        double py = oy;
        double pz = oz;
        if (cube.has("pivot")) {
            var piv = cube.getAsJsonArray("pivot");
            if (piv != null && piv.size() >= 3) {
                px = piv.get(0).getAsDouble();
                py = piv.get(1).getAsDouble();
                pz = piv.get(2).getAsDouble();
            }
        }
        // Unlike the rotated path in parseGeoCube, thickening happens before rotation, in the
        // cube's own frame.
        ModelBox local = geoBoxToInternal(ox, oy, oz, ox + sx, oy + sy, oz + sz);
        if (inflatePanelLike) {
            local = ensureMinCollisionThickness(local);
        }
        Pivot pivot = geoPivotToInternal(px, py, pz);
        OrientedCubeBaker.Oriented oriented = new OrientedCubeBaker.Oriented(
                local.minX(), local.minY(), local.minZ(), local.maxX(), local.maxY(), local.maxZ(),
                pivot.x(), pivot.y(), pivot.z(), rx, ry, rz);
        // buildBodySlot tests these bounds before it voxelizes.
        return new OrientedCubeBaker.CollisionSolid(OrientedCubeBaker.aabb(oriented), oriented);
    }

    /**
     * Axis-aligned bounds, in internal space, of a geo cube rotated about {@code (px,py,pz)}.
     * The corners are mirrored in X first, then rotated about X, Y and Z in that order, with the
     * X and Y angles negated.
     */
    private static ModelBox rotatedAabb(double x1, double y1, double z1, double x2, double y2, double z2,
            double px, double py, double pz,
            double rxDeg, double ryDeg, double rzDeg) {
        // Only the X and Y angles are negated, not Z. Changing which signs flip changes the
        // rotation direction of every rotated cube's bounds.
        double ax = Math.toRadians(-rxDeg);
        double ay = Math.toRadians(-ryDeg);
        double az = Math.toRadians(rzDeg);
        double cosX = Math.cos(ax), sinX = Math.sin(ax);
        double cosY = Math.cos(ay), sinY = Math.sin(ay);
        double cosZ = Math.cos(az), sinZ = Math.sin(az);
        double mpx = -px; // pivot X mirrored into internal space
        // Corners are mirrored here, so -x2 is the smaller internal X.
        double[] xs = {-x2, -x1};
        double[] ys = {y1, y2};
        double[] zs = {z1, z2};
        double minX = Double.POSITIVE_INFINITY, minY = Double.POSITIVE_INFINITY, minZ = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY, maxZ = Double.NEGATIVE_INFINITY;
        // All eight corners are rotated. The extremes of a rotated box lie among its corners, so
        // their min and max give exact bounds.
        for (double cx : xs) {
            for (double cy : ys) {
                for (double cz : zs) {
                    double dx = cx - mpx;
                    double dy = cy - py;
                    double dz = cz - pz;
                    // The X rotation comes first. With rx 90 the angle becomes -90°, so (y, z)
                    // turns into (z, -y).
                    double y1r = dy * cosX - dz * sinX;
                    double z1r = dy * sinX + dz * cosX;
                    double x2r = dx * cosY + z1r * sinY;
                    double z2r = -dx * sinY + z1r * cosY;
                    // The Y rotation leaves y unchanged, so the Z step takes its y from the X
                    // step.
                    double x3r = x2r * cosZ - y1r * sinZ;
                    double y3r = x2r * sinZ + y1r * cosZ;
                    double wx = x3r + mpx;
                    double wy = y3r + py;
                    double wz = z2r + pz;
                    if (wx < minX) minX = wx;
                    if (wx > maxX) maxX = wx;
                    if (wy < minY) minY = wy;
                    if (wy > maxY) maxY = wy;
                    if (wz < minZ) minZ = wz;
                    if (wz > maxZ) maxZ = wz;
                }
            }
        }
        return new ModelBox(minX, minY, minZ, maxX, maxY, maxZ);
    }

    /**
     * SlotKey.inLimits allows perp and depth offsets of -3..3 and y of 0..7 inclusive, e.g. (-3,
     * 3, 7) passes and (4, 0, 0) fails.
     */
    private static final int PERP_LIMIT = 3;

    private static final int DEPTH_LIMIT = 3;

    private static final int TOP_Y = 7;

    /**
     * Order matters. Air, replaceable blocks and the shell's own blocks pass first. A slab column
     * forming a full block is rejected before the thin-cover checks can accept it. Then any
     * collision shape confined to the upper or lower half passes.
     */
    public static boolean landingFootprintForeignBlockPermeable(BlockGetter level, BlockPos cell) {
        BlockState state = level.getBlockState(cell);
        if (state.isAir() || state.canBeReplaced()) {
            return true;
        }
        Block block = state.getBlock();
        if (block instanceof TardisExteriorBlock || block instanceof TardisDoorProxyBlock) {
            return true;
        }
        if (slabColumnFormsFullBlock(level, cell)) {
            return false;
        }
        if (isThinFloorCoverAt(level, cell) || isLandingPermeableCollisionBlockForClip(state)) {
            return true;
        }
        if (thinCoverInCell(level, cell, false)) {
            return true;
        }
        VoxelShape shape = state.getCollisionShape(level, cell);
        if (shape.isEmpty()) {
            return true;
        }
        double minY = shape.min(Direction.Axis.Y);
        double maxY = shape.max(Direction.Axis.Y);
        // The 0.4999 and 0.5001 tolerances let half-height shapes at exactly 0.5 pass despite
        // float error. A full block, 0 to 1, fails both tests.
        if (minY >= 0.4999) {
            return true;
        }
        if (maxY <= 0.5001) {
            return true;
        }
        return false;
    }

    /** Blocks the shell may overlap while landing (door proxy, ground cover, grass). */
    public static boolean doorAnchorPassableForLanding(BlockGetter level, BlockPos doorPos) {
        return landingFootprintForeignBlockPermeable(level, doorPos);
    }

    private static boolean doorAnchorReplaceable(BlockGetter level, BlockPos doorPos) {
        return doorAnchorPassableForLanding(level, doorPos);
    }

    /**
     * Only the y = 0 layer is collected. Slots whose collision slice is empty for these panels and
     * this lift are skipped. The set merges columns shared by neighbouring cells.
     */
    private static void collectLandingFootprintCells(Set<BlockPos> out, BlockPos doorPos, Direction facing,
            boolean diagonal, ResourceLocation type, TardisExteriorGridOffset.Offset grid, PanelStates panels,
            double lift) {
        if (diagonal) {
            for (BlockPos off : diagonalOccupiedCellOffsets(bundle(type), facing, grid, true)) {
                if (off.getY() != 0) {
                    continue;
                }
                VoxelShape slice = diagonalCellCollision(type, facing, off, panels, lift, grid, true);
                if (slice.isEmpty()) {
                    continue;
                }
                BlockPos cell = doorPos.offset(off);
                out.add(cell);
                addShiftedFootprintColumns(out, cell, grid.world(facing, diagonal));
            }
            return;
        }
        // Perp offsets step clockwise of facing and depth offsets step along facing. Facing north,
        // slot (1, 2) is one east and two north of the door.
        Direction side = facing.getClockWise();
        Vec3 shift = grid.world(facing, diagonal);
        for (SlotKey slot : requiredSlots(type)) {
            if (slot.yOffset() != 0 || !isRestingFootprintCell(type, facing, slot.perpOffset(), slot.depthOffset())) {
                continue;
            }
            VoxelShape slice = collisionLowered(type, facing, false, panels, slot.perpOffset(), slot.depthOffset(), 0, lift, grid);
            if (slice.isEmpty()) {
                continue;
            }
            BlockPos cell = doorPos.relative(side, slot.perpOffset()).relative(facing, slot.depthOffset());
            out.add(cell);
            addShiftedFootprintColumns(out, cell, shift);
        }
        // Door columns are added even if no slot covers them, but only on the non-diagonal path;
        // the diagonal path returns before this.
        addShiftedFootprintColumns(out, doorPos, shift);
    }

    public static boolean shellGeoClearAt(BlockGetter level, BlockPos doorPos, Direction facing, boolean diagonal,
            ResourceLocation type, TardisExteriorGridOffset.Offset grid, PanelStates panels, boolean fragileAware) {
        return shellFootprintClearAt(level, doorPos, facing, diagonal, type, grid, panels, fragileAware);
    }

    public static boolean shellFootprintClearAt(BlockGetter level, BlockPos doorPos, Direction facing, boolean diagonal,
            ResourceLocation type, TardisExteriorGridOffset.Offset grid, PanelStates panels, boolean fragileAware) {
        return shellFootprintClearAt(level, doorPos, facing, diagonal, type, grid, panels, fragileAware, false);
    }

    /**
     * Strict: any non-permeable occupant blocks, and restLift is used.
     */
    public static boolean shellFootprintClearForLocate(BlockGetter level, BlockPos doorPos, Direction facing, boolean diagonal,
            ResourceLocation type, TardisExteriorGridOffset.Offset grid, PanelStates panels) {
        return shellFootprintClearAt(level, doorPos, facing, diagonal, type, grid, panels, false, true);
    }

    /**
     * Stops at the first blocking cell. fragileAware picks shellRestLift over restLift, which
     * changes the collision slices and so which cells are collected.
     */
    private static boolean shellFootprintClearAt(BlockGetter level, BlockPos doorPos, Direction facing, boolean diagonal,
            ResourceLocation type, TardisExteriorGridOffset.Offset grid, PanelStates panels, boolean fragileAware,
            boolean strictLocate) {
        if (level == null || !doorAnchorReplaceable(level, doorPos)) {
            return false;
        }
        double lift = fragileAware
                ? shellRestLift(level, doorPos, facing, diagonal, type, grid)
                : restLift(level, doorPos, facing, diagonal, type, grid);
        Set<BlockPos> cells = new HashSet<>();
        collectLandingFootprintCells(cells, doorPos, facing, diagonal, type, grid, panels, lift);
        for (BlockPos cell : cells) {
            if (foreignBlockBlocksLandingFootprint(level, cell, doorPos, facing, diagonal, type, grid, strictLocate)) {
                return false;
            }
        }
        return true;
    }

    private static boolean foreignBlockBlocksLandingFootprint(BlockGetter level, BlockPos cell, BlockPos doorPos,
            Direction facing, boolean diagonal, ResourceLocation type, TardisExteriorGridOffset.Offset grid) {
        return foreignBlockBlocksLandingFootprint(level, cell, doorPos, facing, diagonal, type, grid, false);
    }

    /**
     * The order of checks matters. Empty or permeable cells never block. In strict-locate mode
     * every other occupant blocks, with no wall-hug allowance. Otherwise only cells at the outer
     * edge of the resting footprint may be hugged.
     */
    private static boolean foreignBlockBlocksLandingFootprint(BlockGetter level, BlockPos cell, BlockPos doorPos,
            Direction facing, boolean diagonal, ResourceLocation type, TardisExteriorGridOffset.Offset grid,
            boolean strictLocate) {
        if (!foreignBlockOccupiesShellCell(level, cell)) {
            return false;
        }
        if (landingFootprintForeignBlockPermeable(level, cell)) {
            return false;
        }
        if (strictLocate) {
            return true;
        }
        if (diagonal) {
            return !diagonalFootprintWallHugCell(level, cell, doorPos, facing, type, grid);
        }
        int[] perpDepth = restingPerpDepthForFootprintCell(doorPos, cell, facing, type, grid);
        // A cell not mapped to any resting slot column always blocks.
        if (perpDepth == null) {
            return true;
        }
        RestingSpan span = restingFootprintSpan(type, facing, false, grid);
        int minDepth = minRestingDepthOffset(type, facing);
        int perp = perpDepth[0];
        int depth = perpDepth[1];
        // The depth test runs before the edge tests, so the front row always blocks. Example:
        // maxPerpAbs 1, maxDepthAbs 2, minDepth 0 gives (1, 1) allowed, (0, 1) blocked and (1, 0)
        // blocked.
        if (depth <= minDepth) {
            return true;
        }
        if (Math.abs(perp) >= span.maxPerpAbs()) {
            return false;
        }
        if (depth >= span.maxDepthAbs()) {
            return false;
        }
        return true;
    }

    /**
     * Returns 0, not Integer.MAX_VALUE, when the type has no resting slot on the ground layer.
     */
    private static int minRestingDepthOffset(ResourceLocation type, Direction facing) {
        int min = Integer.MAX_VALUE;
        boolean any = false;
        for (SlotKey slot : requiredSlots(type)) {
            if (slot.yOffset() != 0 || !isRestingFootprintCell(type, facing, slot.perpOffset(), slot.depthOffset())) {
                continue;
            }
            min = Math.min(min, slot.depthOffset());
            any = true;
        }
        return any ? min : 0;
    }

    /**
     * Returns {perp, depth} for the resting slot whose shifted columns contain the cell, or null.
     * Door columns are tested first, so they map to {0, 0} even when a slot also covers them.
     * Among slots, the first in requiredSlots order wins.
     */
    @Nullable
    private static int[] restingPerpDepthForFootprintCell(BlockPos doorPos, BlockPos cell, Direction facing,
            ResourceLocation type, TardisExteriorGridOffset.Offset grid) {
        Vec3 shift = grid.world(facing, false);
        Set<BlockPos> doorColumns = new HashSet<>();
        addShiftedFootprintColumns(doorColumns, doorPos, shift);
        if (doorColumns.contains(cell)) {
            return new int[] { 0, 0 };
        }
        Direction side = facing.getClockWise();
        for (SlotKey slot : requiredSlots(type)) {
            if (slot.yOffset() != 0 || !isRestingFootprintCell(type, facing, slot.perpOffset(), slot.depthOffset())) {
                continue;
            }
            BlockPos slotCell = doorPos.relative(side, slot.perpOffset()).relative(facing, slot.depthOffset());
            Set<BlockPos> columns = new HashSet<>();
            addShiftedFootprintColumns(columns, slotCell, shift);
            if (columns.contains(cell)) {
                return new int[] { slot.perpOffset(), slot.depthOffset() };
            }
        }
        return null;
    }

    private record DiagonalRestingExtent(int minDepth, int maxDepth, int maxPerpAbs) {}

    /**
     * Computed around BlockPos.ZERO, so the extents are offsets relative to the door. With no
     * ground-layer columns they are all 0.
     */
    private static DiagonalRestingExtent diagonalRestingExtent(ResourceLocation type, Direction facing,
            TardisExteriorGridOffset.Offset grid) {
        int minDepth = Integer.MAX_VALUE;
        int maxDepth = Integer.MIN_VALUE;
        int maxPerpAbs = 0;
        boolean any = false;
        for (BlockPos column : restingFootprintColumns(BlockPos.ZERO, facing, true, type, grid)) {
            SlotKey key = slotKeyForColumn(BlockPos.ZERO, column, facing);
            if (key.yOffset() != 0) {
                continue;
            }
            int perp = key.perpOffset();
            int depth = key.depthOffset();
            minDepth = Math.min(minDepth, depth);
            maxDepth = Math.max(maxDepth, depth);
            maxPerpAbs = Math.max(maxPerpAbs, Math.abs(perp));
            any = true;
        }
        if (!any) {
            return new DiagonalRestingExtent(0, 0, 0);
        }
        return new DiagonalRestingExtent(minDepth, maxDepth, maxPerpAbs);
    }

    /**
     * A diagonal cell is a wall hug only on the ground layer and behind the front row. It must
     * then be at the widest perp extent or at the deepest row.
     */
    private static boolean diagonalFootprintWallHugCell(BlockGetter level, BlockPos cell, BlockPos doorPos,
            Direction facing, ResourceLocation type, TardisExteriorGridOffset.Offset grid) {
        SlotKey key = slotKeyForColumn(doorPos, cell, facing);
        if (key.yOffset() != 0) {
            return false;
        }
        DiagonalRestingExtent extent = diagonalRestingExtent(type, facing, grid);
        int perp = key.perpOffset();
        int depth = key.depthOffset();
        if (depth <= extent.minDepth()) {
            return false;
        }
        if (Math.abs(perp) >= extent.maxPerpAbs()) {
            return true;
        }
        return depth >= extent.maxDepth();
    }

    /** Counts foreign blocks that block the landing footprint; Integer.MAX_VALUE when the door anchor is blocked. */
    public static int countBlockingLandingFootprintCells(BlockGetter level, BlockPos doorPos, Direction facing,
            boolean diagonal, ResourceLocation type, TardisExteriorGridOffset.Offset grid, PanelStates panels,
            boolean fragileAware) {
        // The Integer.MAX_VALUE result ranks an unusable anchor below any real count in
        // resolveLandingPlacement.
        if (level == null || !doorAnchorReplaceable(level, doorPos)) {
            return Integer.MAX_VALUE;
        }
        double lift = fragileAware
                ? shellRestLift(level, doorPos, facing, diagonal, type, grid)
                : restLift(level, doorPos, facing, diagonal, type, grid);
        Set<BlockPos> cells = new HashSet<>();
        collectLandingFootprintCells(cells, doorPos, facing, diagonal, type, grid, panels, lift);
        int blocks = 0;
        for (BlockPos cell : cells) {
            if (foreignBlockBlocksLandingFootprint(level, cell, doorPos, facing, diagonal, type, grid)) {
                blocks++;
            }
        }
        return blocks;
    }

    /**
     * Counts occupied cells that do not block. Permeable occupants such as ground cover count too,
     * since they are occupied but never blocking. Always uses shellRestLift.
     */
    public static int countWallHugLandingFootprintCells(BlockGetter level, BlockPos doorPos, Direction facing,
            boolean diagonal, ResourceLocation type, TardisExteriorGridOffset.Offset grid, PanelStates panels) {
        if (level == null) {
            return 0;
        }
        double lift = shellRestLift(level, doorPos, facing, diagonal, type, grid);
        Set<BlockPos> cells = new HashSet<>();
        collectLandingFootprintCells(cells, doorPos, facing, diagonal, type, grid, panels, lift);
        int hugs = 0;
        for (BlockPos cell : cells) {
            if (!foreignBlockOccupiesShellCell(level, cell)) {
                continue;
            }
            if (foreignBlockBlocksLandingFootprint(level, cell, doorPos, facing, diagonal, type, grid)) {
                continue;
            }
            hugs++;
        }
        return hugs;
    }

    /**
     * Two passes over the 7 x 7 = 49 offset steps 0..6. The first finds the lowest block count.
     * The second ranks only candidates at that minimum: fewer blocks, then more wall hugs, then a
     * shell center closer to (centerX, centerZ).
     */
    public static TardisExteriorGridOffset.ResolvedPlacement resolveLandingPlacement(BlockGetter level, BlockPos doorPos,
            Direction facing, boolean diagonal, ResourceLocation type, PanelStates panels,
            TardisExteriorGridOffset.Offset preferOffset, double centerX, double centerZ) {
        TardisExteriorGridOffset.Offset aimOffset = TardisExteriorGridOffset.offsetForSnappedCenterOnAnchor(doorPos, facing, diagonal, centerX, centerZ, preferOffset);
        int minBlocks = Integer.MAX_VALUE;
        for (int p = 0; p <= 6; p++) {
            for (int d = 0; d <= 6; d++) {
                TardisExteriorGridOffset.Offset candidate = TardisExteriorGridOffset.fromSteps(p, d);
                minBlocks = Math.min(minBlocks, countBlockingLandingFootprintCells(level, doorPos, facing, diagonal, type, candidate, panels, true));
            }
        }
        // The search starts from the aimed offset even if it blocks more. Any candidate at the
        // minimum count then wins on blocks < bestBlocks. If every candidate returns
        // Integer.MAX_VALUE, the aim is kept unless a closer one ties.
        TardisExteriorGridOffset.Offset best = aimOffset;
        int bestBlocks = countBlockingLandingFootprintCells(level, doorPos, facing, diagonal, type, best, panels, true);
        int bestHugs = countWallHugLandingFootprintCells(level, doorPos, facing, diagonal, type, best, panels);
        double bestDist = distSqXZ(TardisExteriorGridOffset.shellCenter(doorPos, facing, diagonal, best), centerX, centerZ);
        for (int p = 0; p <= 6; p++) {
            for (int d = 0; d <= 6; d++) {
                TardisExteriorGridOffset.Offset candidate = TardisExteriorGridOffset.fromSteps(p, d);
                int blocks = countBlockingLandingFootprintCells(level, doorPos, facing, diagonal, type, candidate, panels, true);
                if (blocks > minBlocks) {
                    continue;
                }
                int hugs = countWallHugLandingFootprintCells(level, doorPos, facing, diagonal, type, candidate, panels);
                double dist = distSqXZ(TardisExteriorGridOffset.shellCenter(doorPos, facing, diagonal, candidate), centerX, centerZ);
                boolean better = blocks < bestBlocks
                        || (blocks == bestBlocks && hugs > bestHugs)
                        || (blocks == bestBlocks && hugs == bestHugs && dist + 1.0e-8 < bestDist);
                // preferOffset takes a tie when it is within 0.00025 squared distance of the best,
                // which is about 0.0158 blocks.
                boolean preferTie = blocks == bestBlocks && hugs == bestHugs
                        && candidate.equals(preferOffset)
                        && dist <= bestDist + 0.00025;
                if (better || preferTie) {
                    bestBlocks = blocks;
                    bestHugs = hugs;
                    bestDist = dist;
                    best = candidate;
                }
            }
        }
        // Only the offset is resolved; the anchor is always the given doorPos.
        return new TardisExteriorGridOffset.ResolvedPlacement(doorPos, best);
    }

    private static double landingPlacementDistSq(double centerX, double centerZ, Direction facing, boolean diagonal,
            TardisExteriorGridOffset.ResolvedPlacement candidate, TardisExteriorGridOffset.ResolvedPlacement preferred) {
        Vec3 center = TardisExteriorGridOffset.shellCenter(candidate.anchor(), facing, diagonal, candidate.offset());
        double dist = distSqXZ(center, centerX, centerZ);
        if (!candidate.offset().equals(preferred.offset())) {
            // These are squared-distance penalties: 0.1225 is 0.35 squared for a different offset,
            // 0.0625 is 0.25 squared for a different anchor.
            dist += 0.1225;
        }
        if (!candidate.anchor().equals(preferred.anchor())) {
            dist += 0.25 * 0.25;
        }
        return dist;
    }

    /**
     * Clear test for placing a shell fresh: the anchor, its support, the resting footprint and the shell volume
     * must all pass.
     */
    public static boolean shellClearForFreshPlacement(BlockGetter level, BlockPos doorPos, Direction facing,
            boolean diagonal, ResourceLocation type, TardisExteriorGridOffset.Offset grid) {
        PanelStates panels = entityPanelStates(false, false, type);
        // Checks run from cheapest to most costly and stop at the first failure, so the volume
        // scan runs only when everything else passes.
        return freshPlacementAnchorClear(level, doorPos)
                && freshPlacementSupported(level, doorPos, facing, diagonal, type, grid)
                && freshPlacementFootprintClear(level, doorPos, facing, diagonal, type, grid, panels)
                && freshPlacementShellVolumeClear(level, doorPos, facing, diagonal, type, grid, panels);
    }

    /**
     * Stricter than the landing anchor test: thin floor cover at the anchor rejects, and the
     * shell's own blocks are not accepted.
     */
    private static boolean freshPlacementAnchorClear(BlockGetter level, BlockPos doorPos) {
        if (level == null) {
            return false;
        }
        if (isThinFloorCoverAt(level, doorPos)) {
            return false;
        }
        BlockState state = level.getBlockState(doorPos);
        return state.isAir() || state.canBeReplaced();
    }

    private static boolean freshPlacementSupported(BlockGetter level, BlockPos doorPos, Direction facing,
            boolean diagonal, ResourceLocation type, TardisExteriorGridOffset.Offset grid) {
        if (level == null) {
            return false;
        }
        BlockPos center = restingFootprintCenterCell(doorPos, facing, diagonal, type, grid);
        // Support is needed under the door column or under the footprint's center cell before any
        // finer test.
        if (!columnHasParkingSupport(level, doorPos) && !columnHasParkingSupport(level, center)) {
            return false;
        }
        // On thin cover, one supported footprint column is enough and the full parking analysis is
        // skipped.
        if (footprintRestsOnThinCover(level, doorPos, facing, diagonal, type, grid)) {
            for (BlockPos column : restingFootprintColumns(doorPos, facing, diagonal, type, grid)) {
                if (columnHasParkingSupport(level, column)) {
                    return true;
                }
            }
            return columnHasParkingSupport(level, doorPos) || columnHasParkingSupport(level, center);
        }
        // Thin cover directly under the anchor also skips the parking analysis.
        if (shellRestsOnThinCover(level, doorPos.below())) {
            return true;
        }
        return analyzeParkingFootprint(level, doorPos, facing, diagonal, type, grid).parkable();
    }

    /**
     * Coarse cell overlap for place — voxel contact is allowed; deep interior penetration and substantial clips are not.
     */
    private static boolean freshPlacementFootprintClear(BlockGetter level, BlockPos doorPos, Direction facing,
            boolean diagonal, ResourceLocation type, TardisExteriorGridOffset.Offset grid, PanelStates panels) {
        if (level == null) {
            return false;
        }
        double lift = restLift(level, doorPos, facing, diagonal, type, grid);
        Set<BlockPos> cells = new HashSet<>();
        collectLandingFootprintCells(cells, doorPos, facing, diagonal, type, grid, panels, lift);
        for (BlockPos cell : cells) {
            if (freshPlacementFootprintCellBlocked(level, cell, doorPos, facing, diagonal, type, grid, panels)) {
                return false;
            }
        }
        return true;
    }

    private static boolean freshPlacementFootprintCellBlocked(BlockGetter level, BlockPos cell, BlockPos doorPos,
            Direction facing, boolean diagonal, ResourceLocation type, TardisExteriorGridOffset.Offset grid,
            PanelStates panels) {
        if (!freshPlacementForeignCellBlocks(level, cell)) {
            return false;
        }
        // Without sliver contact, any blocking foreign block in a footprint cell rejects. With it,
        // a shell part must reach the cell core or substantially clip the block. The core test is
        // waived for corner and roof-cap cells.
        if (!freshPlacementAllowsSliverContact(level, doorPos, cell, facing, diagonal, type, grid)) {
            return true;
        }
        boolean cornerCell = isFreshPlacementCornerCell(doorPos, cell, facing, diagonal, type, grid);
        boolean roofCapCell = freshPlacementRoofContactCell(level, doorPos, cell, facing, diagonal, type, grid);
        List<VoxelShape> parts = shellCollisionPartsAt(level, doorPos, facing, diagonal, type, grid, panels);
        int x = cell.getX();
        int y = cell.getY();
        int z = cell.getZ();
        for (VoxelShape part : parts) {
            if (!cornerCell && !roofCapCell && shellPenetratesCellCore(part, x, y, z)) {
                return true;
            }
            if (shellGeoSubstantiallyClipsForeignBlock(level, part, x, y, z)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks the cells the shell collision covers up to the roof cap, outside the resting footprint,
     * for foreign blocks the shell clips.
     */
    private static boolean freshPlacementShellVolumeClear(BlockGetter level, BlockPos doorPos, Direction facing,
            boolean diagonal, ResourceLocation type, TardisExteriorGridOffset.Offset grid, PanelStates panels) {
        if (level == null) {
            return false;
        }
        List<VoxelShape> parts = shellCollisionPartsAt(level, doorPos, facing, diagonal, type, grid, panels);
        double lift = restLift(level, doorPos, facing, diagonal, type, grid);
        Set<BlockPos> footprintCells = new HashSet<>();
        collectLandingFootprintCells(footprintCells, doorPos, facing, diagonal, type, grid, panels, lift);
        int roofCapY = freshPlacementCollisionRoofCellY(level, doorPos, facing, diagonal, type, grid);
        // One mutable position is reused for every probe. Lookups in footprintCells compare by
        // coordinates, so this works, but the instance must never be stored.
        BlockPos.MutableBlockPos cell = new BlockPos.MutableBlockPos();
        for (VoxelShape part : parts) {
            if (part.isEmpty()) {
                continue;
            }
            // A single-element array, because the lambda cannot assign a captured local. Once set,
            // later boxes return at once, since forAllBoxes itself cannot be stopped early.
            boolean[] blocked = new boolean[] { false };
            part.forAllBoxes((minX, minY, minZ, maxX, maxY, maxZ) -> {
                if (blocked[0]) {
                    return;
                }
                int x0 = Mth.floor(minX);
                int y0 = Mth.floor(minY);
                int z0 = Mth.floor(minZ);
                // Subtracting 1e-4 keeps a box that ends exactly on a block boundary out of the
                // next cell: a box from x 2.0 to 3.0 gives x0 = 2 and x1 = floor(2.9999) = 2, so
                // one cell, not two.
                int x1 = Mth.floor(maxX - 1.0e-4);
                int y1 = Mth.floor(maxY - 1.0e-4);
                int z1 = Mth.floor(maxZ - 1.0e-4);
                for (int x = x0; x <= x1; x++) {
                    for (int y = y0; y <= y1; y++) {
                        for (int z = z0; z <= z1; z++) {
                            // Cells above the roof cap are ignored. Footprint cells are skipped
                            // because the footprint check already judged them. So are cells the
                            // box bounds reach but the shape itself misses.
                            if (y > roofCapY) {
                                continue;
                            }
                            cell.set(x, y, z);
                            if (footprintCells.contains(cell)) {
                                continue;
                            }
                            if (!shellShapeIntersectsCell(part, x, y, z)) {
                                continue;
                            }
                            if (!freshPlacementForeignCellBlocks(level, cell)) {
                                continue;
                            }
                            if (freshPlacementShellClipsForeignCell(part, level, x, y, z, doorPos, facing, diagonal, type, grid)) {
                                blocked[0] = true;
                                return;
                            }
                        }
                    }
                }
            });
            if (blocked[0]) {
                return false;
            }
        }
        return true;
    }

    /** Checks the band between the collision roof and the visual roof for foreign blocks above each shell column. */
    @Deprecated
    private static boolean freshPlacementHeadroomClear(
        BlockGetter level,
        BlockPos doorPos,
        double collisionRoofY,
        double visualRoofY,
        List<VoxelShape> parts
    ) {
        // Roofs within 1e-4 of each other count as equal, leaving no band to check.
        if (visualRoofY <= collisionRoofY + 1.0E-4) {
            return true;
        }
        // The band is clamped so it never starts below the door row. Floors use a 1e-4 nudge:
        // collisionRoofY 65.0 and visualRoofY 67.0 give blocks 65 and 66.
        int yLo = Math.max(doorPos.getY(), Mth.floor(collisionRoofY + 1.0E-4));
        int yHi = Mth.floor(visualRoofY - 1.0E-4);
        if (yHi < yLo) {
            return true;
        }
        Set<Long> columns = new HashSet<>();
        for (VoxelShape part : parts) {
            if (part.isEmpty()) {
                continue;
            }
            part.forAllBoxes((minX, minY, minZ, maxX, maxY, maxZ) -> {
                int x0 = Mth.floor(minX);
                int y0 = Mth.floor(minY);
                int z0 = Mth.floor(minZ);
                // A box ending exactly on a block boundary does not claim the next cell, e.g. maxX
                // 3.0 gives x1 2.
                int x1 = Mth.floor(maxX - 1.0E-4);
                int y1 = Mth.floor(maxY - 1.0E-4);
                int z1 = Mth.floor(maxZ - 1.0E-4);
                for (int x = x0; x <= x1; x++) {
                    for (int y = y0; y <= y1; y++) {
                        for (int z = z0; z <= z1; z++) {
                            // The whole part is tested against the cell, not only this box.
                            if (shellShapeIntersectsCell(part, x, y, z)) {
                                // Height is dropped, so each XZ column is collected once however
                                // many cells of it the shell fills.
                                columns.add(freshPlacementColumnKey(x, z));
                            }
                        }
                    }
                }
            });
        }
        BlockPos.MutableBlockPos cell = new BlockPos.MutableBlockPos();
        for (long columnKey : columns) {
            // The column key must be packed in the layout BlockPos.getX/getZ decode.
            int x = BlockPos.getX(columnKey);
            int z = BlockPos.getZ(columnKey);
            for (int y = yLo; y <= yHi; y++) {
                cell.set(x, y, z);
                // One foreign block in any column and height fails the whole check.
                if (freshPlacementForeignCellBlocks(level, cell)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Door-relative coords of a world XZ point. */
    private static double[] localPerpDepth(
        double worldX,
        double worldZ,
        BlockPos doorPos,
        net.minecraft.core.Direction facing
    ) {
        net.minecraft.core.Direction side = facing.getClockWise();
        double dx = worldX - (doorPos.getX() + 0.5);
        double dz = worldZ - (doorPos.getZ() + 0.5);
        // Perp is measured along the clockwise side of facing and depth along facing, from the
        // door block's centre. For example, facing north (side east), a point 1.5 east and 2 north
        // of centre gives perp 1.5 and depth 2.
        double perp = side.getAxis() == net.minecraft.core.Direction.Axis.X
            ? dx * side.getStepX()
            : dz * side.getStepZ();
        double depth = facing.getAxis() == net.minecraft.core.Direction.Axis.X
            ? dx * facing.getStepX()
            : dz * facing.getStepZ();
        return new double[] { perp, depth };
    }

    /** Local-frame footprint extremes for a shifted resting shell, or null when no resting cell is found. */
    private static LocalFootprintBounds shiftedRestingFootprintBounds(
        BlockPos doorPos,
        net.minecraft.core.Direction facing,
        boolean diagonal,
        ResourceLocation type,
        TardisExteriorGridOffset.Offset grid
    ) {
        LocalFootprintBounds bounds = LocalFootprintBounds.empty();
        net.minecraft.world.phys.Vec3 shift = grid.world(facing, diagonal);
        if (diagonal) {
            // Only the ground layer (y offset 0) of the diagonal occupied cells can be resting
            // footprint.
            for (BlockPos off : diagonalOccupiedCellOffsets(bundle(type), facing, grid, true)) {
                if (off.getY() != 0) {
                    continue;
                }
                BlockPos column = doorPos.offset(off);
                SlotKey key = slotKeyForColumn(doorPos, column, facing);
                if (!isRestingFootprintCell(type, facing, key.perpOffset(), key.depthOffset())) {
                    continue;
                }
                bounds = expandShiftedCellBounds(bounds, column, shift, doorPos, facing);
            }
            return bounds.valid() ? bounds : null;
        }
        net.minecraft.core.Direction side = facing.getClockWise();
        for (SlotKey slot : requiredSlots(type)) {
            if (slot.yOffset() != 0 || !isRestingFootprintCell(type, facing, slot.perpOffset(), slot.depthOffset())) {
                continue;
            }
            BlockPos slotCell = doorPos.relative(side, slot.perpOffset()).relative(facing, slot.depthOffset());
            bounds = expandShiftedCellBounds(bounds, slotCell, shift, doorPos, facing);
        }
        // The door cell is always included, so the non-diagonal path never returns null.
        bounds = expandShiftedCellBounds(bounds, doorPos, shift, doorPos, facing);
        return bounds.valid() ? bounds : null;
    }

    private static LocalFootprintBounds expandShiftedCellBounds(
        LocalFootprintBounds bounds,
        BlockPos slotCell,
        net.minecraft.world.phys.Vec3 shift,
        BlockPos doorPos,
        net.minecraft.core.Direction facing
    ) {
        double minX = slotCell.getX() + shift.x;
        double maxX = slotCell.getX() + 1.0 + shift.x;
        double minZ = slotCell.getZ() + shift.z;
        double maxZ = slotCell.getZ() + 1.0 + shift.z;
        // All four corners of the shifted cell are projected, so the bounds cover the whole cell
        // in the door frame.
        for (double wx : new double[] { minX, maxX }) {
            for (double wz : new double[] { minZ, maxZ }) {
                double[] local = localPerpDepth(wx, wz, doorPos, facing);
                bounds = bounds.expand(local[0], local[1]);
            }
        }
        return bounds;
    }

    /** True when the cell lies on the side or back edge band of the shifted resting footprint. */
    private static boolean isFreshPlacementWallHugCell(
        BlockPos doorPos,
        BlockPos cell,
        net.minecraft.core.Direction facing,
        boolean diagonal,
        ResourceLocation type,
        TardisExteriorGridOffset.Offset grid
    ) {
        // Diagonal shells never have wall-hug cells.
        if (diagonal) {
            return false;
        }
        LocalFootprintBounds bounds = shiftedRestingFootprintBounds(doorPos, facing, false, type, grid);
        if (bounds == null) {
            return false;
        }
        double[] local = localPerpDepth(cell.getX() + 0.5, cell.getZ() + 0.5, doorPos, facing);
        double perp = local[0];
        double depth = local[1];
        int minDepthSlot = minRestingDepthOffset(type, facing);
        // Cells more than 0.45 in front of the foremost resting depth slot are never wall-hug
        // cells, even when they fall inside a side band.
        if (depth < minDepthSlot - 0.45) {
            return false;
        }
        // Bounds edges are cell corners and the test points are cell centres, so a margin just
        // over half a block catches the cells on both sides of an edge. For example, maxPerp 1.5
        // matches centres at perp 1 and perp 2.
        double margin = 0.501;
        if (perp >= bounds.maxPerp() - margin && perp <= bounds.maxPerp() + margin) {
            return true;
        }
        if (perp <= bounds.minPerp() + margin && perp >= bounds.minPerp() - margin) {
            return true;
        }
        // Only the back edge counts here. The front edge (minimum depth) never makes a cell a
        // wall-hug cell.
        return depth >= bounds.maxDepth() - margin && depth <= bounds.maxDepth() + margin;
    }

    /** True when the shell part reaches more than a sliver into the cell from the shell's side. */
    private static boolean shellGeoHorizontalSliverClip(VoxelShape shellPart, int x, int y, int z) {
        AABB shell = shellPart.bounds();
        AABB cell = new AABB(x, y, z, x + 1.0, y + 1.0, z + 1.0);
        if (!shell.intersects(cell)) {
            return false;
        }
        AABB overlap = shell.intersect(cell);
        double sliver = 0.25;
        double scx = shell.getCenter().x;
        double scz = shell.getCenter().z;
        double ccx = x + 0.5;
        double ccz = z + 0.5;
        double dx = scx - ccx;
        double dz = scz - ccz;
        // If the shell centre is within 0.05 of the cell centre on an axis, that axis gives no
        // direction and is skipped.
        double axisEps = 0.05;
        // Overlap is measured from the cell face nearest the shell centre. It counts once it
        // passes a quarter block.
        if (dx < -axisEps && overlap.maxX - x > sliver) {
            return true;
        }
        if (dx > axisEps && (x + 1.0) - overlap.minX > sliver) {
            return true;
        }
        if (dz < -axisEps && overlap.maxZ - z > sliver) {
            return true;
        }
        return dz > axisEps && (z + 1.0) - overlap.minZ > sliver;
    }

    public static boolean shellGeoVolumeClearForFreshPlacement(
        BlockGetter level,
        BlockPos doorPos,
        net.minecraft.core.Direction facing,
        boolean diagonal,
        ResourceLocation type,
        TardisExteriorGridOffset.Offset grid,
        PanelStates panels
    ) {
        return freshPlacementShellVolumeClear(level, doorPos, facing, diagonal, type, grid, panels);
    }

    /** First grid offset (the aimed one first) whose shell is clear at the anchor, or null. */
    @Nullable
    public static TardisExteriorGridOffset.ResolvedPlacement findClearFreshPlacement(
        BlockGetter level,
        BlockPos anchor,
        net.minecraft.core.Direction facing,
        boolean diagonal,
        ResourceLocation type,
        TardisExteriorGridOffset.Offset aimed
    ) {
        // A blocked anchor ends the search before any grid offset is tried.
        if (level == null || !freshPlacementAnchorClear(level, anchor)) {
            return null;
        }
        for (TardisExteriorGridOffset.Offset offset : freshPlacementOffsetOrder(aimed)) {
            if (shellClearForFreshPlacement(level, anchor, facing, diagonal, type, offset)) {
                return new TardisExteriorGridOffset.ResolvedPlacement(anchor, offset);
            }
        }
        return null;
    }

    private static TardisExteriorGridOffset.Offset[] freshPlacementOffsetOrder(TardisExteriorGridOffset.Offset aimed) {
        TardisExteriorGridOffset.Offset[] base = TardisExteriorGridOffset.landingSearchOrder();
        // With a ZERO aim, the shared search order is returned as is.
        if (aimed.equals(TardisExteriorGridOffset.Offset.ZERO)) {
            return base;
        }
        // The array is sized to base, so aimed is expected to be one of base's entries. The other
        // offsets keep their landingSearchOrder order, with aimed moved to the front.
        TardisExteriorGridOffset.Offset[] ordered = new TardisExteriorGridOffset.Offset[base.length];
        int i = 0;
        ordered[i++] = aimed;
        for (TardisExteriorGridOffset.Offset offset : base) {
            if (!offset.equals(aimed)) {
                ordered[i++] = offset;
            }
        }
        return ordered;
    }

    /**
     * Clear unless a shell collision part intersects a cell occupied by a foreign block.
     * Uses the same {@code lift} as the rest pose.
     */
    public static boolean shellGeoVolumeClearForLocate(
        BlockGetter level,
        BlockPos doorPos,
        net.minecraft.core.Direction facing,
        boolean diagonal,
        ResourceLocation type,
        TardisExteriorGridOffset.Offset grid,
        PanelStates panels
    ) {
        if (level == null) {
            return false;
        }
        for (VoxelShape part : shellCollisionPartsAt(level, doorPos, facing, diagonal, type, grid, panels)) {
            if (part.isEmpty()) {
                continue;
            }
            // A one-element array is used because the lambda cannot assign a local. The return
            // below only ends the current box, so later boxes check the flag first.
            boolean[] blocked = { false };
            part.forAllBoxes((minX, minY, minZ, maxX, maxY, maxZ) -> {
                if (blocked[0]) {
                    return;
                }
                int x0 = Mth.floor(minX);
                int y0 = Mth.floor(minY);
                int z0 = Mth.floor(minZ);
                int x1 = Mth.floor(maxX - 1.0E-4);
                int y1 = Mth.floor(maxY - 1.0E-4);
                int z1 = Mth.floor(maxZ - 1.0E-4);
                BlockPos.MutableBlockPos cell = new BlockPos.MutableBlockPos();
                for (int x = x0; x <= x1; x++) {
                    for (int y = y0; y <= y1; y++) {
                        for (int z = z0; z <= z1; z++) {
                            cell.set(x, y, z);
                            // The exact shape test runs before the block lookup, so a cell that is
                            // only inside a box's integer range, without shape overlap, never
                            // causes a world read.
                            if (Shapes.joinIsNotEmpty(
                                    part,
                                    Shapes.create(new AABB(x, y, z, x + 1, y + 1, z + 1)),
                                    BooleanOp.AND)
                                && foreignBlockOccupiesShellCell(level, cell)) {
                                blocked[0] = true;
                                return;
                            }
                        }
                    }
                }
            });
            if (blocked[0]) {
                return false;
            }
        }
        return true;
    }

    public static List<VoxelShape> shellCollisionPartsAt(
        BlockGetter level,
        BlockPos doorPos,
        net.minecraft.core.Direction facing,
        boolean diagonal,
        ResourceLocation type,
        TardisExteriorGridOffset.Offset grid,
        PanelStates panels
    ) {
        return shellCollisionPartsAt(level, doorPos, facing, diagonal, type, grid, panels, restLift(level, doorPos, facing, diagonal, type, grid));
    }

    public static List<VoxelShape> shellCollisionPartsAt(
        BlockGetter level,
        BlockPos doorPos,
        net.minecraft.core.Direction facing,
        boolean diagonal,
        ResourceLocation type,
        TardisExteriorGridOffset.Offset grid,
        PanelStates panels,
        double lift
    ) {
        List<VoxelShape> parts = new ArrayList<>();
        if (diagonal) {
            Set<BlockPos> cells = new HashSet<>(diagonalOccupiedCellOffsets(type, facing, grid, true));
            // The origin offset is added so its slice is built even if the occupied-cell list
            // leaves it out. The set keeps it from being sliced twice.
            cells.add(DIAG_ORIGIN);
            for (BlockPos off : cells) {
                VoxelShape slice = diagonalCellCollision(type, facing, off, panels, lift, grid, true);
                if (slice.isEmpty()) {
                    continue;
                }
                BlockPos cell = doorPos.offset(off);
                parts.add(slice.move(cell.getX(), cell.getY(), cell.getZ()));
            }
        } else {
            net.minecraft.core.Direction side = facing.getClockWise();
            // The door block's own slot is not a required (proxy) slot, so it is added, as the
            // diagonal branch adds its origin.
            Set<SlotKey> slots = new HashSet<>(requiredSlots(type));
            slots.add(new SlotKey(0, 0, 0));
            for (SlotKey slot : slots) {
                VoxelShape slice = collisionLowered(type, facing, false, panels, slot.perpOffset(), slot.depthOffset(), slot.yOffset(), lift, grid);
                if (slice.isEmpty()) {
                    continue;
                }
                // The straight branch shifts each slice by the grid offset here. The diagonal
                // branch passes grid into diagonalCellCollision instead.
                slice = TardisExteriorGridOffset.moveShape(slice, grid, facing, false);
                BlockPos cell = doorPos.above(slot.yOffset())
                    .relative(side, slot.perpOffset())
                    .relative(facing, slot.depthOffset());
                parts.add(slice.move(cell.getX(), cell.getY(), cell.getZ()));
            }
        }
        return parts;
    }

    public static double restingShellTopWorldY(
        BlockGetter level,
        BlockPos doorPos,
        net.minecraft.core.Direction facing,
        boolean diagonal,
        ResourceLocation type,
        TardisExteriorGridOffset.Offset grid,
        PanelStates panels
    ) {
        AABB bounds = unionBounds(shellCollisionPartsAt(level, doorPos, facing, diagonal, type, grid, panels));
        // With no collision parts the top falls back to the door's Y.
        return bounds == null ? doorPos.getY() : bounds.maxY;
    }

    public static TardisExteriorGridOffset.ResolvedPlacement findClearLandingPlacement(
        BlockGetter level,
        double centerX,
        double feetY,
        double centerZ,
        net.minecraft.core.Direction facing,
        boolean diagonal,
        ResourceLocation type,
        boolean fragileAware,
        PanelStates panels,
        TardisExteriorGridOffset.ResolvedPlacement preferred
    ) {
        if (level == null) {
            // With no level nothing can be checked, so the caller's choice stands.
            return preferred;
        }
        TardisExteriorGridOffset.ResolvedPlacement best = preferred;
        double bestDist = landingPlacementDistSq(centerX, centerZ, facing, diagonal, preferred, preferred);
        if (shellFootprintClearAt(level, preferred.anchor(), facing, diagonal, type, preferred.offset(), panels, fragileAware)
            && shellGeoVolumeClearForLocate(level, preferred.anchor(), facing, diagonal, type, preferred.offset(), panels)) {
            return preferred;
        }
        BlockPos base = preferred.anchor();
        for (int radius = 1; radius <= 2; radius++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    // Only the ring at exactly this radius is visited. Radius 1 gives 8 anchors
                    // and radius 2 gives 16, each tried with all 7x7 grid offsets.
                    if (Math.abs(dx) != radius && Math.abs(dz) != radius) {
                        continue;
                    }
                    BlockPos anchor = base.offset(dx, 0, dz);
                    if (!doorAnchorReplaceable(level, anchor)) {
                        continue;
                    }
                    for (int p = 0; p <= 6; p++) {
                        for (int d = 0; d <= 6; d++) {
                            TardisExteriorGridOffset.Offset offset = TardisExteriorGridOffset.fromSteps(p, d);
                            if (shellFootprintClearAt(level, anchor, facing, diagonal, type, offset, panels, fragileAware)
                                && shellGeoVolumeClearForLocate(level, anchor, facing, diagonal, type, offset, panels)) {
                                TardisExteriorGridOffset.ResolvedPlacement candidate = new TardisExteriorGridOffset.ResolvedPlacement(anchor, offset);
                                double dist = landingPlacementDistSq(centerX, centerZ, facing, diagonal, candidate, preferred);
                                // A candidate must be closer by more than 1e-8, so on a tie the
                                // earlier one is kept. If nothing beats it, preferred is returned
                                // even though it failed the check above.
                                if (dist + 1.0E-8 < bestDist) {
                                    bestDist = dist;
                                    best = candidate;
                                }
                            }
                        }
                    }
                }
            }
        }
        // Logs only when the anchor or offset actually changed.
        if (!best.anchor().equals(preferred.anchor()) || !best.offset().equals(preferred.offset())) {
            TardisMod.LOGGER.debug("TARDIS shell landing nudged {} -> {} (geo clearance)", preferred.anchor(), best.anchor());
        }
        return best;
    }

    private static double distSqXZ(net.minecraft.world.phys.Vec3 center, double x, double z) {
        double dx = center.x - x;
        double dz = center.z - z;
        return dx * dx + dz * dz;
    }

    public static PanelStates entityPanelStates(boolean openLeft, boolean openRight, ResourceLocation type) {
        DoorLeafPresence p = doorLeafPresence(type);
        // A leaf the exterior lacks is neither open nor closed, so both its flags are false.
        return new PanelStates(p.left() && !openLeft, p.right() && !openRight, p.left() && openLeft, p.right() && openRight);
    }

    public static BlockPos entityDoorAnchor(
        BlockGetter level,
        double centerX,
        double feetY,
        double centerZ,
        net.minecraft.core.Direction facing,
        boolean diagonal,
        ResourceLocation type,
        TardisExteriorGridOffset.Offset grid,
        boolean fragileAware
    ) {
        // fragileAware selects which landing-block rule resolves the door anchor.
        return fragileAware
            ? landingBlockForShellFragileAware(level, centerX, feetY, centerZ, facing, diagonal, grid)
            : landingBlockForShell(level, centerX, feetY, centerZ, facing, diagonal, grid);
    }

    public static BlockPos entityCurrentDoorPos(TardisFallingExteriorEntity shell) {
        // A pinned fall pose keeps its stored door position instead of re-resolving from the
        // entity's coordinates.
        if (shell.hasPinnedFallPose()) {
            return shell.fallDoorPos();
        }
        BlockGetter level = shell.level();
        if (level == null) {
            // With no level the door position falls back to the world origin.
            return BlockPos.ZERO;
        }
        net.minecraft.core.Direction facing = net.minecraft.core.Direction.from2DDataValue(shell.getFacing());
        boolean diagonal = shell.isDiagonal();
        TardisExteriorGridOffset.Offset grid = shell.gridOffset();
        double feetY = shell.getY();
        net.minecraft.world.phys.Vec3 shift = grid.world(facing, diagonal);
        // The grid shift is added to the entity position before the landing block is resolved,
        // matching the shifted shell.
        return landingBlockForShell(level, shell.getX() + shift.x, feetY, shell.getZ() + shift.z, facing, diagonal, grid);
    }

    public static List<VoxelShape> entityShellCollisionParts(TardisFallingExteriorEntity shell) {
        if (shell.level() == null) {
            return List.of();
        }
        ResourceLocation type = shell.exteriorTypeId();
        net.minecraft.core.Direction facing = net.minecraft.core.Direction.from2DDataValue(shell.getFacing());
        boolean diagonal = shell.isDiagonal();
        TardisExteriorGridOffset.Offset grid = shell.gridOffset();
        PanelStates panels = entityPanelStates(shell.isOpenLeft(), shell.isOpenRight(), type);
        BlockPos doorPos = entityCurrentDoorPos(shell);
        // A pinned pose reuses its stored lift so the collision matches the pose it fell in.
        double lift = shell.hasPinnedFallPose()
            ? shell.fallRestLift()
            : restLift(shell.level(), doorPos, facing, diagonal, type, grid);
        return shellCollisionPartsAt(shell.level(), doorPos, facing, diagonal, type, grid, panels, lift);
    }

    public static List<VoxelShape> shutEntityShellCollisionParts(TardisFallingExteriorEntity shell) {
        if (shell.level() == null) {
            return List.of();
        }
        ResourceLocation type = shell.exteriorTypeId();
        net.minecraft.core.Direction facing = net.minecraft.core.Direction.from2DDataValue(shell.getFacing());
        boolean diagonal = shell.isDiagonal();
        TardisExteriorGridOffset.Offset grid = shell.gridOffset();
        BlockPos doorPos = entityCurrentDoorPos(shell);
        double lift = shell.hasPinnedFallPose()
            ? shell.fallRestLift()
            : restLift(shell.level(), doorPos, facing, diagonal, type, grid);
        // The panels are always built shut from the type, whatever the entity's open flags are.
        return shellCollisionPartsAt(shell.level(), doorPos, facing, diagonal, type, grid, shutPanelStates(type), lift);
    }

    @Nullable
    public static AABB entityShellCollisionBounds(TardisFallingExteriorEntity shell) {
        return unionBounds(entityShellCollisionParts(shell));
    }

    @Nullable
    public static AABB unionBounds(List<VoxelShape> parts) {
        // Returns null for an empty list and also when every part is empty.
        if (parts.isEmpty()) {
            return null;
        }
        AABB acc = null;
        for (VoxelShape part : parts) {
            if (part.isEmpty()) {
                continue;
            }
            AABB b = part.bounds();
            acc = acc == null ? b : acc.minmax(b);
        }
        return acc;
    }

}
