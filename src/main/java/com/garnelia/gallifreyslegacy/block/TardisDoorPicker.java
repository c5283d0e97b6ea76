package com.garnelia.gallifreyslegacy.block;

import com.garnelia.gallifreyslegacy.model.TardisExteriorShapes;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Works out which leaf of a double door a click hit, and maps visual sides to the
 * {@link TardisExteriorBlock#OPEN_LEFT}/{@link TardisExteriorBlock#OPEN_RIGHT} properties.
 */
public final class TardisDoorPicker {
    private TardisDoorPicker() {}

    /** Relationship between visual leaf sides and the open-left/open-right property names. */
    public enum Layout {
        /** Visual sides match the property names. */
        NAMES_MATCH_VISUAL,
        /** Visual sides are swapped relative to the property names. */
        NAMES_SWAPPED_VS_VISUAL
    }

    public enum DoorSide {
        LEFT, RIGHT;

        public static DoorSide[] both() {
            // A new array on each call, so callers may change it freely.
            return new DoorSide[] { LEFT, RIGHT };
        }

        public DoorSide opposite() {
            return this == LEFT ? RIGHT : LEFT;
        }
    }

    public enum Pick { LEFT, RIGHT, BOTH }

    /** Which property drives the leaf on {@code visualSide} under {@code layout}. */
    public static BooleanProperty toProperty(DoorSide visualSide, Layout layout) {
        // XOR of "is right" and "is swapped". For example, visual RIGHT under
        // NAMES_SWAPPED_VS_VISUAL drives OPEN_LEFT.
        boolean openRight = (visualSide == DoorSide.RIGHT)
                != (layout == Layout.NAMES_SWAPPED_VS_VISUAL);
        return openRight ? TardisExteriorBlock.OPEN_RIGHT : TardisExteriorBlock.OPEN_LEFT;
    }

    /** Visual side of the leaf driven by the left or right bone under {@code layout}. */
    public static DoorSide visualSideOfBone(boolean isLeftBone, Layout layout) {
        // The same XOR as toProperty: a swapped layout puts the left bone's leaf on the visual
        // right.
        boolean isLeftVisual = isLeftBone != (layout == Layout.NAMES_SWAPPED_VS_VISUAL);
        return isLeftVisual ? DoorSide.LEFT : DoorSide.RIGHT;
    }

    /** The visual side of the click relative to the door cell's centre. */
    public static DoorSide visualSideOf(BlockPos doorPos, BlockHitResult hit, Direction facing) {
        // A click exactly on the centre counts as RIGHT.
        return sideOffset(doorPos, hit, facing) >= 0.0 ? DoorSide.RIGHT : DoorSide.LEFT;
    }

    /** The visual side of the click relative to {@code doorCenter}. */
    public static DoorSide visualSideOf(Vec3 doorCenter, BlockHitResult hit, Direction facing) {
        return sideOffset(doorCenter, hit, facing) >= 0.0 ? DoorSide.RIGHT : DoorSide.LEFT;
    }

    /** Full-door variant measured from the door cell's centre. */
    public static Pick pick(BlockPos pos, BlockHitResult hit, Direction facing,
            double seamOffset, double narrowerLeafWidth) {
        return pick(Vec3.atCenterOf(pos), hit, facing, seamOffset, narrowerLeafWidth);
    }

    /** Full-door variant: clicks within a band around the seam pick both leaves. */
    public static Pick pick(Vec3 doorCenter, BlockHitResult hit, Direction facing,
            double seamOffset, double narrowerLeafWidth) {
        // seamOffset moves the seam off the anchor along the right axis.
        double side = sideOffset(doorCenter, hit, facing) - seamOffset;
        // Example: a narrower leaf 0.5 wide gives a band of plus or minus 0.17 around the seam.
        double bandHalf = narrowerLeafWidth * MIDDLE_BAND_FRACTION;
        // A zero or negative leaf width never yields BOTH.
        if (bandHalf > 0.0 && Math.abs(side) <= bandHalf) return Pick.BOTH;
        return side >= 0.0 ? Pick.RIGHT : Pick.LEFT;
    }

    /**
     * Reduce a pick to the leaves that exist: a door with only one leaf always picks that
     * leaf; otherwise the pick is returned unchanged.
     */
    public static Pick resolvePick(Pick pick, TardisExteriorShapes.DoorLeafPresence leaves) {
        if (leaves.left() && leaves.right()) return pick;
        // A door with no leaves keeps the pick as it came.
        if (!leaves.left() && !leaves.right()) return pick;
        return leaves.left() ? Pick.LEFT : Pick.RIGHT;
    }

    /** Single-leaf variant: no seam band, the click falls on one side of the seam or the other. */
    public static Pick pickSingleLeaf(Vec3 anchor, BlockHitResult hit, Direction facing,
            double seamOffset) {
        double side = sideOffset(anchor, hit, facing) - seamOffset;
        return side >= 0.0 ? Pick.RIGHT : Pick.LEFT;
    }

    private static double sideOffset(BlockPos doorPos, BlockHitResult hit, Direction facing) {
        return sideOffset(Vec3.atCenterOf(doorPos), hit, facing);
    }

    private static double sideOffset(Vec3 anchor, BlockHitResult hit, Direction facing) {
        // For a door facing NORTH, right is WEST, so a click 0.2 west of the anchor gives +0.2.
        // Height is ignored.
        Direction rightDir = facing.getCounterClockWise();
        Vec3 clickOffset = hit.getLocation().subtract(anchor);
        return clickOffset.x * rightDir.getStepX() + clickOffset.z * rightDir.getStepZ();
    }

    /** Half-width of the seam band that picks both leaves, as a fraction of the narrower leaf's width. */
    private static final double MIDDLE_BAND_FRACTION = 0.34;
}
