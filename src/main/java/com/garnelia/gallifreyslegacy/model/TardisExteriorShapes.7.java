package com.garnelia.gallifreyslegacy.model;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ChainBlock;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public final class TardisExteriorShapes {

    /**
     * Panel states are packed into panelsBits, so each combination of states gets its own
     * collision entry.
     */
    private record CollisionSlotKey(ResourceLocation type, Direction facing, int panelsBits,
                                    int perp, int depth, int y) {
    }

    private record LoweredCollisionKey(CollisionSlotKey slot, short liftSixteenths) {
    }

    /**
     * There are no panel states here, because the outline is built from the body and the door
     * click target, neither of which takes panel states.
     */
    private record OutlineSlotKey(ResourceLocation type, Direction facing, int perp, int depth, int y) {
    }

    private record LoweredOutlineKey(OutlineSlotKey slot, short liftSixteenths) {
    }

    /**
     * shellDiagonal is part of the key because moveShape receives it, and the same steps can give
     * different shapes.
     */
    private record GridShiftedLoweredKey(LoweredCollisionKey lowered, int gridPerp, int gridDepth,
                                         boolean shellDiagonal) {
    }

    private record GridShiftedOutlineKey(LoweredOutlineKey outline, int gridPerp, int gridDepth,
                                         boolean shellDiagonal) {
    }

    /**
     * Every cache is static, grows without eviction and is safe to share across threads. Keys are
     * records, so equal arguments hit the same entry.
     */
    private static final java.util.Map<LoweredCollisionKey, VoxelShape> LOWERED_COLLISION_CACHE = new ConcurrentHashMap<>();
    private static final java.util.Map<OutlineSlotKey, VoxelShape> OUTLINE_SLOT_CACHE = new ConcurrentHashMap<>();
    private static final java.util.Map<LoweredOutlineKey, VoxelShape> LOWERED_OUTLINE_CACHE = new ConcurrentHashMap<>();
    private static final java.util.Map<GridShiftedLoweredKey, VoxelShape> GRID_SHIFTED_LOWERED_CACHE = new ConcurrentHashMap<>();
    private static final java.util.Map<GridShiftedOutlineKey, VoxelShape> GRID_SHIFTED_OUTLINE_CACHE = new ConcurrentHashMap<>();

    public record SlotKey(int perpOffset, int depthOffset, int yOffset) {
        public boolean inLimits() {
            // The allowed grid is 7 by 7 by 8: perp and depth from -3 to 3, and y from 0 to 7
            // upward only.
            return Math.abs(perpOffset) <= 3 && Math.abs(depthOffset) <= 3 && yOffset >= 0 && yOffset <= 7;
        }
    }

    /**
     * The four flags are independent; nothing here stops a leaf being flagged both closed and
     * open.
     */
    public record PanelStates(boolean leftClosed, boolean rightClosed, boolean leftOpen, boolean rightOpen) {
    }

    public record DoorLeafPresence(boolean left, boolean right) {
        public static final DoorLeafPresence BOTH = new DoorLeafPresence(true, true);

        public boolean isSingle() {
            // True only for exactly one leaf. Neither leaf is not single.
            return left != right;
        }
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

    /**
     * This is the panel state used for every closed-panel click test in doorPanelsLowered. It must
     * be assigned before first use, since it is final.
     */
    private static final PanelStates CLOSED_PANELS_CLICK;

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

}
