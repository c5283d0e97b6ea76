package com.garnelia.gallifreyslegacy.model;
import com.garnelia.gallifreyslegacy.TardisMod;

import java.util.ArrayList;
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
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class TardisExteriorShapes {

    /** Per-variant shape bundles, built on first use. */
    private static final Map<ResourceLocation, ShapeBundle> CACHE = new ConcurrentHashMap<>();
    /** Cosine and sine of the diagonal twist angle. */
    private static final double DIAG_COS;
    private static final double DIAG_SIN;

    public record ModelBox(double minX, double minY, double minZ,
                           double maxX, double maxY, double maxZ) {}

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
        Vec3 far = eye.add(player.getViewVector(1f).scale(2.25));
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
        return hit != null && hit.getLocation().distanceTo(tEye) <= (1.5 + Math.abs(lift));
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
        if (eye.distanceTo(worldHit) > 1.5 + Math.abs(lift)) {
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
        double reach = 1.5 + Math.abs(lift);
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
            geometry = TardisDoorsGeoComposer.composeForCollision(type);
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
            for (int y = 0; y <= 7; y++) {
                Map<SlotKey, VoxelShape> layerBody = new HashMap<>();
                Set<SlotKey> doorSlots = new HashSet<>();
                for (int perp = -3; perp <= 3; perp++) {
                    for (int depth = -3; depth <= 3; depth++) {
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
        boolean atEdge = required.stream().anyMatch(k -> k.perpOffset() == -3 || k.perpOffset() == 3
                || k.depthOffset() == -3 || k.depthOffset() == 3 || k.yOffset() == 7);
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

    public record DoorLeafPresence(boolean left, boolean right) {
        public static final DoorLeafPresence BOTH = new DoorLeafPresence(true, true);

        public boolean isSingle() {
            // This is true only when exactly one leaf is present. A door with no leaves is not
            // single.
            return left != right;
        }
    }

    private record GeoConfig(double leftRotationDeg, double rightRotationDeg) {}

    public record SlotKey(int perpOffset, int depthOffset, int yOffset) {
        /**
         * True if this slot is within the encodable range.
         */
        public boolean inLimits() {
            // These are the same bounds the build loop walks. Slots at the edge values trigger
            // warnIfTruncated.
            return Math.abs(perpOffset) <= 3
                    && Math.abs(depthOffset) <= 3
                    && yOffset >= 0 && yOffset <= 7;
        }
    }

}
