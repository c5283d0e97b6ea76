package com.garnelia.gallifreyslegacy.model;

import java.util.Arrays;
import java.util.Comparator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * Discrete exterior placement grid per axis — 0.25-block quantization.
 *
 * <p>Each axis has seven steps:
 * {@code -0.75, -0.25, +0.25, +0.75} (steps 3–6 fine trim) plus {@code -0.5, 0, +0.5}
 * (steps 0–2). Internal steps stay <strong>0–6</strong>.
 *
 * <p>{@code perpStep} — left ↔ right. {@code depthStep} — back ↔ forward.
 * Landings snap to the nearest step pair on the target column.
 */
public final class TardisExteriorGridOffset {

    // Half steps (−0.5 / 0 / +0.5) — step 1 is centred
    public static final int HALF_NEG = 0;  // −0.5 perp (right) · −0.5 depth (back)
    /**
     * Step numbers are not ordered by distance. Steps 0 to 6 map to -0.5, 0, +0.5, -0.75, -0.25,
     * +0.25, +0.75, so step arithmetic is not block arithmetic.
     */
    public static final int HALF_ZERO = 1; // 0
    public static final int HALF_POS = 2;  // +0.5 perp (left) · +0.5 depth (forward)

    // Quarter fine trim (steps 3–6)
    public static final int STEP_NEG_75 = 3; // −0.75
    public static final int STEP_NEG_25 = 4; // −0.25
    public static final int STEP_POS_25 = 5; // +0.25
    public static final int STEP_POS_75 = 6; // +0.75

    public static final int STEP_MIN = HALF_NEG;
    public static final int STEP_MAX = STEP_POS_75;
    /**
     * STEP_COUNT is 7, so a full grid has 49 step pairs.
     */
    public static final int STEP_COUNT = STEP_MAX + 1;

    /** Grid offset as a pair of discrete steps. */
    public record Offset(int perpStep, int depthStep) {
        /**
         * Centred is step 1 on both axes, not step 0.
         */
        public static final Offset ZERO = new Offset(HALF_ZERO, HALF_ZERO);

        public double perpBlocks() {
            return TardisExteriorGridOffset.gridBlocks(perpStep);
        }

        public double depthBlocks() {
            return TardisExteriorGridOffset.gridBlocks(depthStep);
        }

        public Vec3 world(Direction facing) {
            return world(facing, false);
        }

        public Vec3 world(Direction facing, boolean diagonalFacing) {
            return TardisRotation.modelPointToWorldOffset(perpBlocks(), 0.0, depthBlocks(), facing, diagonalFacing);
        }

        public boolean isZero() {
            return perpStep == HALF_ZERO && depthStep == HALF_ZERO;
        }

        public Component label() {
            if (isZero()) {
                return Component.translatable("gallifreys_legacy.message.exterior_grid.centred");
            }
            boolean fineSlot = isFineStep(perpStep) || isFineStep(depthStep);
            // When one axis is centred, the label names only the other axis. A half step gets a
            // direction word; a fine step gets its signed block text.
            if (perpStep == HALF_ZERO || depthStep == HALF_ZERO) {
                return depthStep != HALF_ZERO
                        ? depthLabel(depthStep)
                        : perpLabel(perpStep);
            }
            // Both axes are off-centre at this point. The plain quad label is used only when both
            // axes sit on ±0.5 half steps.
            if (fineSlot || !isHalfStep(perpStep) || !isHalfStep(depthStep)) {
                return Component.translatable(
                        "gallifreys_legacy.message.exterior_grid.fine_quad",
                        formatAxisBlocks(perpStep, true),
                        formatAxisBlocks(depthStep, false));
            }
            return Component.translatable("gallifreys_legacy.message.exterior_grid.quad");
        }
    }

    /** Aim point for the placement in progress on this thread. */
    private static final java.lang.ThreadLocal<Vec3> PLACEMENT_AIM = new java.lang.ThreadLocal<>();

    /** Set around a placement so the placement state uses this aim point. */
    public static void beginPlacementAim(Vec3 surfaceRayEnd) {
        PLACEMENT_AIM.set(surfaceRayEnd);
    }

    public static void endPlacementAim() {
        PLACEMENT_AIM.remove();
    }

    public static @Nullable Vec3 placementAim() {
        return PLACEMENT_AIM.get();
    }

    /** Resolved placement for the TARDIS currently being placed on this thread. */
    private static final java.lang.ThreadLocal<ResolvedPlacement> FRESH_PLACEMENT = new java.lang.ThreadLocal<>();

    /** Stores the placement until {@link #endFreshPlacement()} clears it. */
    public static void beginFreshPlacement(ResolvedPlacement placement) {
        FRESH_PLACEMENT.set(placement);
    }

    public static void endFreshPlacement() {
        FRESH_PLACEMENT.remove();
    }

    public static @Nullable ResolvedPlacement freshPlacement() {
        return FRESH_PLACEMENT.get();
    }

    /** Blocks offset from centred (0) for a discrete step. */
    public static double gridBlocks(int step) {
        // Out-of-range steps are clamped first, so 9 reads as +0.75 (step 6) and -2 reads as -0.5
        // (step 0).
        return switch (clampStep(step)) {
            case HALF_NEG -> -0.5;
            case HALF_ZERO -> 0.0;
            case HALF_POS -> 0.5;
            case STEP_NEG_75 -> -0.75;
            case STEP_NEG_25 -> -0.25;
            case STEP_POS_25 -> 0.25;
            case STEP_POS_75 -> 0.75;
            default -> 0.0;
        };
    }

    /** @deprecated Use {@link #gridBlocks(int)}. */
    @Deprecated
    public static double halfBlocks(int step) {
        return gridBlocks(step);
    }

    public static int clampStep(int step) {
        return Mth.clamp(step, STEP_MIN, STEP_MAX);
    }

    public static Offset fromSteps(int perpStep, int depthStep) {
        return new Offset(clampStep(perpStep), clampStep(depthStep));
    }

    @FunctionalInterface
    public interface OffsetStepConsumer {
        void accept(int perpStep, int depthStep);
    }

    public static void forEachStep(OffsetStepConsumer consumer) {
        for (int p = STEP_MIN; p <= STEP_MAX; p++) {
            for (int d = STEP_MIN; d <= STEP_MAX; d++) {
                consumer.accept(p, d);
            }
        }
    }

    /** Preference order when landing on a preferred anchor column (centre first). */
    private static final Offset[] LANDING_SEARCH_ORDER = buildLandingSearchOrder();

    private static Offset[] buildLandingSearchOrder() {
        Offset[] order = new Offset[STEP_COUNT * STEP_COUNT];
        int i = 0;
        for (int p = STEP_MIN; p <= STEP_MAX; p++) {
            for (int d = STEP_MIN; d <= STEP_MAX; d++) {
                order[i++] = fromSteps(p, d);
            }
        }
        // Scores measure distance in step indices from HALF_ZERO, not in blocks. For example,
        // (2,1) scores 1 and (6,6) scores 10.
        Arrays.sort(order, Comparator.comparingInt(TardisExteriorGridOffset::landingPreferenceScore));
        return order;
    }

    public static int landingPreferenceScore(Offset offset) {
        return Math.abs(offset.perpStep() - HALF_ZERO) + Math.abs(offset.depthStep() - HALF_ZERO);
    }

    public static Offset[] landingSearchOrder() {
        // This returns the shared array itself; writing into it changes the order for every
        // caller.
        return LANDING_SEARCH_ORDER;
    }

    public static Offset fromState(BlockState state, IntegerProperty perpProp, IntegerProperty depthProp) {
        // A state missing either property is treated as centred.
        if (!state.hasProperty(perpProp) || !state.hasProperty(depthProp)) {
            return Offset.ZERO;
        }
        return fromSteps(state.getValue(perpProp), state.getValue(depthProp));
    }

    /**
     * Placement offset from the aim point.
     *
     * <p>Uses the thread's placement aim when set, otherwise the click location.
     * Without a placement aim, clicks on a side face stay centred; top and bottom faces
     * snap to the aim point.
     */
    public static Offset autoOffsetForPlacement(BlockPlaceContext ctx,
                                                BlockPos surfaceRef,
                                                Direction facing,
                                                boolean diagonal) {
        Vec3 aim = PLACEMENT_AIM.get();
        if (aim == null) {
            aim = ctx.getClickLocation();
        }
        // With a placement aim set, the face is ignored and the aim always drives the offset.
        if (PLACEMENT_AIM.get() != null) {
            return offsetFromAim(aim, surfaceRef, facing, diagonal);
        }
        // A plain click on a side face gives no offset.
        if (ctx.getClickedFace().getAxis() != Direction.Axis.Y) {
            return Offset.ZERO;
        }
        return offsetFromAim(aim, surfaceRef, facing, diagonal);
    }

    /**
     * Aim point on the surface column for offset maths.
     *
     * <p>Always uses the full {@code clickLocation}.
     */
    public static Vec3 resolveAimPoint(BlockPlaceContext ctx, BlockPos surfaceRef) {
        return ctx.getClickLocation();
    }

    /**
     * Offset that places the virtual shell centre closest to {@code aim} in XZ.
     */
    public static Offset offsetFromAim(Vec3 aim, BlockPos anchor, Direction facing, boolean diagonal) {
        return offsetForSnappedCenterOnAnchor(anchor, facing, diagonal, aim.x, aim.z);
    }

    /** @deprecated Use {@link #offsetFromAim}. */
    @Deprecated
    public static Offset offsetFromClick(Vec3 click, BlockPos anchor, Direction facing, boolean diagonal) {
        return offsetFromAim(click, anchor, facing, diagonal);
    }

    /** Anchor column plus the grid offset chosen for it. */
    public record ResolvedPlacement(BlockPos anchor, Offset offset) {
    }

    /**
     * Lands an exterior on a preferred anchor column.
     *
     * <p>The anchor stays on the targeted block; door-to-shell alignment uses XZ offsets only.
     */
    public static ResolvedPlacement resolveLanding(BlockPos preferredAnchor, Direction facing, boolean diagonal,
                                                   double centerX, double centerZ) {
        return resolveLanding(preferredAnchor, facing, diagonal, centerX, centerZ, null);
    }

    /**
     * Lands an exterior on a preferred anchor column.
     *
     * <p>The anchor stays on the targeted block; door-to-shell alignment uses XZ offsets only.
     */
    public static ResolvedPlacement resolveLanding(BlockPos preferredAnchor, Direction facing, boolean diagonal,
                                                   double centerX, double centerZ, @Nullable Offset preferOffset) {
        Offset offset = offsetForSnappedCenterOnAnchor(preferredAnchor, facing, diagonal, centerX, centerZ, preferOffset);
        return new ResolvedPlacement(preferredAnchor, offset);
    }

    public static Offset offsetForSnappedCenterOnAnchor(BlockPos anchor, Direction facing, boolean diagonal,
                                                        double snapCenterX, double snapCenterZ) {
        return offsetForSnappedCenterOnAnchor(anchor, facing, diagonal, snapCenterX, snapCenterZ, null);
    }

    /**
     * Picks the grid offset whose virtual shell centre lies closest to the snap centre on the anchor.
     *
     * <p>{@code preferOffset} wins near-ties.
     */
    public static Offset offsetForSnappedCenterOnAnchor(BlockPos anchor, Direction facing, boolean diagonal,
                                                        double snapCenterX, double snapCenterZ,
                                                        @Nullable Offset preferOffset) {
        Offset best = Offset.ZERO;
        double bestDist = Double.MAX_VALUE;
        // Every one of the 49 step pairs is scored against the same anchor. A candidate must beat
        // the best by more than 1e-8, so on exact ties the earlier pair (lower perp step, then
        // lower depth step) is kept.
        for (int p = STEP_MIN; p <= STEP_MAX; p++) {
            for (int d = STEP_MIN; d <= STEP_MAX; d++) {
                Offset candidate = fromSteps(p, d);
                Vec3 center = shellCenter(anchor, facing, diagonal, candidate);
                double dist = distSqXZ(center, snapCenterX, snapCenterZ);
                if (dist + 1e-8 < bestDist) {
                    bestDist = dist;
                    best = candidate;
                } else if (preferOffset != null && candidate.equals(preferOffset)
                        && dist <= bestDist + 2.5e-4) {
                    best = preferOffset;
                }
            }
        }
        return best;
    }

    // ── Anchor + offset from world position ───────────────────────────────────

    /** Nearest anchor (within one block of the given XZ) + offset for a world XZ. */
    public static ResolvedPlacement nearestPlacement(double centerX, double centerZ, Direction facing, boolean diagonal) {
        // Searches the 3×3 anchors around the floored XZ, each with all 49 offsets, which is 441
        // candidates. Anchors always have Y 0, and the first strictly closest candidate wins.
        int bx = Mth.floor(centerX);
        int bz = Mth.floor(centerZ);
        BlockPos bestAnchor = new BlockPos(bx, 0, bz);
        Offset bestOffset = Offset.ZERO;
        double bestDist = Double.MAX_VALUE;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                BlockPos anchor = new BlockPos(bx + dx, 0, bz + dz);
                for (int p = STEP_MIN; p <= STEP_MAX; p++) {
                    for (int d = STEP_MIN; d <= STEP_MAX; d++) {
                        Offset candidate = fromSteps(p, d);
                        Vec3 center = shellCenter(anchor, facing, diagonal, candidate);
                        double dist = distSqXZ(center, centerX, centerZ);
                        if (dist < bestDist) {
                            bestDist = dist;
                            bestAnchor = anchor;
                            bestOffset = candidate;
                        }
                    }
                }
            }
        }
        return new ResolvedPlacement(bestAnchor, bestOffset);
    }

    // ── World-space projection ─────────────────────────────────────────────────

    /**
     * Virtual shell centre for a door column + grid offset.
     */
    public static Vec3 shellCenter(BlockPos doorPos, Direction facing, Offset offset) {
        return shellCenter(doorPos, facing, false, offset);
    }

    public static Vec3 shellCenter(BlockPos doorPos, Direction facing, boolean diagonal, Offset offset) {
        Vec3 world = offset.world(facing, diagonal);
        return new Vec3(
                doorPos.getX() + 0.5 + world.x,
                doorPos.getY(),
                doorPos.getZ() + 0.5 + world.z);
    }

    /**
     * Rest position for the exterior entity: door column centre, lowered by the rest lift.
     */
    public static Vec3 entityPosition(BlockPos doorPos, Direction facing, Offset offset, double shellRestLift) {
        return entityPosition(doorPos, facing, false, offset, shellRestLift);
    }

    public static Vec3 entityPosition(BlockPos doorPos, Direction facing, boolean diagonal, Offset offset, double shellRestLift) {
        // The rest position is the door column centre lowered by shellRestLift, independent of
        // facing, diagonal and offset.
        return new Vec3(doorPos.getX() + 0.5, doorPos.getY() - shellRestLift, doorPos.getZ() + 0.5);
    }

    // ── Snap / placement ───────────────────────────────────────────────────────

    /**
     * Preferred anchor so the offset shell centre lands near {@code centreXZ} on the anchor column.
     */
    public static BlockPos anchorFromCenter(double centreX, double centreZ, Direction facing, Offset nearest) {
        return anchorFromCenter(centreX, centreZ, facing, false, nearest);
    }

    public static BlockPos anchorFromCenter(double centreX, double centreZ, Direction facing, boolean diagonal,
                                            Offset nearest) {
        Vec3 world = nearest.world(facing, diagonal);
        // Inverse of shellCenter before flooring. Example: centreX 10.3 with world.x 0.25 gives
        // floor(9.55) = 9, and the shell centre X is then 9 + 0.5 + 0.25 = 9.75.
        int ax = Mth.floor(centreX - 0.5 - world.x);
        int az = Mth.floor(centreZ - 0.5 - world.z);
        return new BlockPos(ax, 0, az);
    }

    /**
     * Picks the anchor around the rough anchor whose offset shell centre lies closest to the given centre.
     */
    public static BlockPos nearestDoorAnchor(double centreX, double centreZ,
                                             Direction facing, boolean diagonal, Offset offset) {
        BlockPos rough = anchorFromCenter(centreX, centreZ, facing, diagonal, offset);
        BlockPos best = rough;
        Vec3 bestCenter = shellCenter(rough, facing, diagonal, offset);
        double bestDist = distSqXZ(bestCenter, centreX, centreZ);

        // Neighbours are walked in facing-relative directions (clockwise perpendicular and
        // facing), so the 3×3 search rotates with the exterior. Y is kept from the rough anchor.
        Direction perp = facing.getClockWise();
        for (int dp = -1; dp <= 1; dp++) {
            for (int dd = -1; dd <= 1; dd++) {
                if (dp == 0 && dd == 0) {
                    continue;
                }
                BlockPos candidate = rough.relative(perp, dp).relative(facing, dd);
                Vec3 c = shellCenter(candidate, facing, diagonal, offset);
                double dist = distSqXZ(c, centreX, centreZ);
                // A neighbour must be closer by more than 1e-8, so the rough anchor is kept on
                // ties.
                if (dist + 1e-8 < bestDist) {
                    bestDist = dist;
                    best = candidate;
                }
            }
        }
        return best;
    }

    // ── Collision ──────────────────────────────────────────────────────────────

    public static VoxelShape moveShape(VoxelShape shape, Offset offset, Direction facing) {
        return moveShape(shape, offset, facing, false);
    }

    public static VoxelShape moveShape(VoxelShape shape, Offset offset, Direction facing, boolean diagonal) {
        // An empty shape or a centred offset returns the input shape unchanged.
        if (shape.isEmpty() || offset.isZero()) {
            return shape;
        }
        Vec3 w = offset.world(facing, diagonal);
        // Only X and Z are shifted; the offset never moves the shape vertically.
        return shape.move(w.x, 0, w.z);
    }

    // ── Labels ─────────────────────────────────────────────────────────────────

    private static boolean isHalfStep(int step) {
        return step == HALF_NEG || step == HALF_POS;
    }

    private static boolean isFineStep(int step) {
        return step == STEP_NEG_75 || step == STEP_NEG_25 || step == STEP_POS_25 || step == STEP_POS_75;
    }

    private static Component perpLabel(int step) {
        return switch (step) {
            case HALF_NEG -> Component.translatable("gallifreys_legacy.message.exterior_grid.right");
            case HALF_POS -> Component.translatable("gallifreys_legacy.message.exterior_grid.left");
            default -> Component.translatable(
                    "gallifreys_legacy.message.exterior_grid.fine_perp",
                    formatAxisBlocks(step, true));
        };
    }

    private static Component depthLabel(int step) {
        return switch (step) {
            case HALF_NEG -> Component.translatable("gallifreys_legacy.message.exterior_grid.back");
            case HALF_POS -> Component.translatable("gallifreys_legacy.message.exterior_grid.forward");
            default -> Component.translatable(
                    "gallifreys_legacy.message.exterior_grid.fine_depth",
                    formatAxisBlocks(step, false));
        };
    }

    private static String formatAxisBlocks(int step, boolean perpAxis) {
        double blocks = gridBlocks(step);
        // The first character marks the perpendicular axis and the second the depth axis. Example:
        // perp step STEP_POS_25 renders as the perp marker followed by "+0.25".
        String axis = perpAxis ? "\u22a5" : "\u2016";
        if (blocks == 0.0) {
            return axis + "0";
        }
        return axis + (blocks > 0.0 ? "+" : "") + trimBlockText(blocks);
    }

    /**
     * Fixed text for the six non-zero grid values keeps labels stable whatever floating-point form
     * the value takes.
     */
    private static String trimBlockText(double blocks) {
        if (Math.abs(blocks - 0.25) < 1.0e-6) {
            return "0.25";
        }
        if (Math.abs(blocks - 0.75) < 1.0e-6) {
            return "0.75";
        }
        if (Math.abs(blocks - 0.5) < 1.0e-6) {
            return "0.5";
        }
        if (Math.abs(blocks + 0.25) < 1.0e-6) {
            return "-0.25";
        }
        if (Math.abs(blocks + 0.75) < 1.0e-6) {
            return "-0.75";
        }
        if (Math.abs(blocks + 0.5) < 1.0e-6) {
            return "-0.5";
        }
        return String.valueOf(blocks);
    }

    private static double distSqXZ(Vec3 center, double x, double z) {
        double dx = center.x - x;
        double dz = center.z - z;
        return dx * dx + dz * dz;
    }
}
