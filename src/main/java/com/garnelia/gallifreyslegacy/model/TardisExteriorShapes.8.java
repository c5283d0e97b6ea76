package com.garnelia.gallifreyslegacy.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.garnelia.gallifreyslegacy.block.TardisDoorProxyBlock;
import com.garnelia.gallifreyslegacy.block.TardisExteriorBlock;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * Outline, slot and placement-clearance shapes derived from the door geo models.
 */
public final class TardisExteriorShapes {

    /**
     * Shell slot relative to the door block: {@code perpOffset} along {@code facing.getClockWise()},
     * {@code depthOffset} along {@code facing}, {@code yOffset} blocks above.
     */
    public record SlotKey(int perpOffset, int depthOffset, int yOffset) {
        /** Within ±3 blocks perp/depth and 0..7 blocks up. */
        public boolean inLimits() {
            // This allows a 7x7 block footprint centred on the door, eight blocks high from the
            // door's level.
            return Math.abs(perpOffset) <= 3 && Math.abs(depthOffset) <= 3 && yOffset >= 0 && yOffset <= 7;
        }

    }

    /** Which door leaves are counted, closed or open. */
    public record PanelStates(boolean leftClosed, boolean rightClosed, boolean leftOpen, boolean rightOpen) {}

    public record FootprintCenter(double perp, double depth) {}

    public record ModelBox(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {}

    /** Local perp/depth extent of a footprint; starts empty and grows by {@link #expand}. */
    private record LocalFootprintBounds(double minPerp, double maxPerp, double minDepth, double maxDepth) {
        LocalFootprintBounds expand(double perp, double depth) {
            return new LocalFootprintBounds(Math.min(minPerp, perp), Math.max(maxPerp, perp),
                    Math.min(minDepth, depth), Math.max(maxDepth, depth));
        }

        static LocalFootprintBounds empty() {
            // The infinities let the first expand set both bounds. valid() stays false until at
            // least one point is added.
            return new LocalFootprintBounds(Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY,
                    Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY);
        }

        boolean valid() {
            return minPerp <= maxPerp && minDepth <= maxDepth;
        }
    }

    private static final PanelStates RESTING_PANELS;

    /** Door types always treated as thin shells. */
    private static final Set<ResourceLocation> KNOWN_THIN_SHELLS;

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

}
