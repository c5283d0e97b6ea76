package com.garnelia.gallifreyslegacy.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * Clickable/collidable shapes for the TARDIS exterior, expressed per block slot relative to the
 * exterior's facing.
 */
public final class TardisExteriorShapes {

    /** Cache key for {@link #tuckedPassageCollision}. */
    private record TuckedPassageKey(ResourceLocation type, Direction facing, int panelsBits, int perp, int depth, int y,
            short liftSixteenths, int gridPerp, int gridDepth, boolean vestibuleShell) {}

    private static final Map<TuckedPassageKey, VoxelShape> TUCKED_PASSAGE_CACHE = new ConcurrentHashMap<>();
    private static final PanelStates SHELL_BODY_ONLY_PANELS;
    private static final double DIAG_COS;
    private static final double DIAG_SIN;

    /** Closed/open state of the left and right door panels. */
    public record PanelStates(boolean leftClosed, boolean rightClosed, boolean leftOpen, boolean rightOpen) {}

    /** Which door leaves a given variant actually contains. */
    public record DoorLeafPresence(boolean left, boolean right) {
        public static final DoorLeafPresence BOTH = new DoorLeafPresence(true, true);
        /** Exactly one leaf is present. */
        public boolean isSingle() { return left != right; }
    }

    /** A model-local axis-aligned box. */
    public record ModelBox(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {}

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

}
