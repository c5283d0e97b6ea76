package com.garnelia.gallifreyslegacy.model;

import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Helpers for the TARDIS 8-way rotation.
 *
 * <p>A segment is {@code 2 * facingIndex + (diagonal ? 1 : 0)}:
 * <pre>
 *   segment  facing  diag  name
 *   0        SOUTH   no    south
 *   1        SOUTH   yes   southwest
 *   2        WEST    no    west
 *   3        WEST    yes   northwest
 *   4        NORTH   no    north
 *   5        NORTH   yes   northeast
 *   6        EAST    no    east
 *   7        EAST    yes   southeast
 * </pre>
 * The yaw of a segment is {@code facing.toYRot() + (diagonal ? 45 : 0)}, and its compass
 * degrees (north = 0, clockwise) are {@code (180 + yaw) mod 360}.
 */
public final class TardisRotation {

	public static final int SEGMENT_COUNT = 8;

	private TardisRotation() {
	}

	/** Returns the segment whose yaw is closest to {@code yaw}. */
	public static int nearestSegment(float yaw) {
		// Wrap the input to [-180, 180) so it compares directly with the wrapped segment yaws.
		float norm = Mth.wrapDegrees(yaw);
		int bestSeg = 0;
		float bestDelta = Float.MAX_VALUE;
		for (int seg = 0; seg < SEGMENT_COUNT; seg++) {
			float delta = angularDelta(norm, yawDegrees(facingOf(seg), diagonalOf(seg)));
			// Strict less-than keeps the lower segment on a tie. For example, yaw 22.5 is equally
			// far from segment 0 (0°) and segment 1 (45°), and the result is 0.
			if (delta < bestDelta) {
				bestDelta = delta;
				bestSeg = seg;
			}
		}
		return bestSeg;
	}

	public static int segmentFromYaw(float yaw) {
		return nearestSegment(yaw);
	}

	/** Returns the 0..7 segment index encoded by {@code (facing, diagonal)}. */
	public static int segmentOf(Direction facing, boolean diagonal) {
		int base = switch (facing) {
			case SOUTH -> 0;
			case WEST -> 2;
			case NORTH -> 4;
			case EAST -> 6;
			// UP and DOWN fall back to south, so they encode as segment 0 or 1.
			default -> 0;
		};
		return base + (diagonal ? 1 : 0);
	}

	public static Direction facingOf(int segment) {
		// Clearing the diagonal bit and halving gives the facing index: segment 5 → 4 / 2 = 2 →
		// NORTH. Any value outside 0..7 lands on EAST.
		return switch ((segment & ~1) / 2) {
			case 0 -> Direction.SOUTH;
			case 1 -> Direction.WEST;
			case 2 -> Direction.NORTH;
			default -> Direction.EAST;
		};
	}

	public static boolean diagonalOf(int segment) {
		return (segment & 1) != 0;
	}

	/** Geometry yaw in degrees, matching {@code facing.toYRot()} for cardinals. Diagonals add 45°. */
	public static float yawDegrees(Direction facing, boolean diagonal) {
		float base = facing.toYRot();
		// A north diagonal gives 180 + 45 = 225, which wraps to -135.
		if (diagonal) base = base + 45f;
		return Mth.wrapDegrees(base);
	}

	/** Returns the segment whose render yaw is closest to the current one turned by {@code flightSpin}. */
	public static int nearestSegmentForFlightSpin(Direction facing, boolean diagonal, float flightSpin) {
		// The comparison is in render-yaw space, which is 180 minus yawDegrees (mod 360), so the
		// spin is measured in that convention. Ties keep the lower segment.
		float visualGeo = Mth.wrapDegrees(geoRenderYawDegrees(facing, diagonal) + flightSpin);
		int bestSeg = 0;
		float bestDelta = Float.MAX_VALUE;
		for (int seg = 0; seg < SEGMENT_COUNT; seg++) {
			float delta = angularDelta(visualGeo, geoRenderYawDegrees(facingOf(seg), diagonalOf(seg)));
			if (delta < bestDelta) {
				bestDelta = delta;
				bestSeg = seg;
			}
		}
		return bestSeg;
	}

	/**
	 * Shortest unsigned angle between two yaws, in [0, 180]. For example, 170 and -170 give 20.
	 */
	private static float angularDelta(float a, float b) {
		float delta = Math.abs(Mth.wrapDegrees(a - b));
		return delta > 180f ? 360f - delta : delta;
	}

	/** Yaw used by the model renderer; diagonals subtract 45°. */
	public static float geoRenderYawDegrees(Direction facing, boolean diagonal) {
		float degrees = switch (facing) {
			case SOUTH -> 180f;
			case WEST -> 90f;
			case EAST -> 270f;
			// NORTH, UP and DOWN all render at 0.
			default -> 0f;
		};
		if (diagonal) degrees -= 45f;
		return Mth.wrapDegrees(degrees);
	}

	/** Compass degrees (north = 0, clockwise) of a segment. */
	public static int compassDegreesFromSegment(int segment) {
		// Masking with 7 wraps any int into 0..7, so 8 reads as segment 0 and -1 as segment 7.
		return switch (segment & 7) {
			case 4 -> 0;
			case 5 -> 45;
			case 6 -> 90;
			case 7 -> 135;
			case 0 -> 180;
			case 1 -> 225;
			case 2 -> 270;
			default -> 315;
		};
	}

	/** Inverse of {@link #compassDegreesFromSegment(int)} for {@code 0/45/…} degrees; -1 for other angles. */
	public static int segmentFromCompassDegrees(int compass) {
		// floorMod accepts negatives: -90 → 270 → segment 2. Only exact multiples of 45 match.
		return switch (Math.floorMod(compass, 360)) {
			case 0 -> 4;
			case 45 -> 5;
			case 90 -> 6;
			case 135 -> 7;
			case 180 -> 0;
			case 225 -> 1;
			case 270 -> 2;
			case 315 -> 3;
			default -> -1;
		};
	}

	/** Compass degrees for a 2D data value facing and diagonal flag, or -1 if the value is out of range. */
	public static int compassDegreesFromDestination(int facing2D, boolean diagonal) {
		// Values outside 0..3 return -1 instead of being passed to from2DDataValue.
		if (facing2D >= 0 && facing2D <= 3) {
			return compassDegreesFromSegment(segmentOf(Direction.from2DDataValue(facing2D), diagonal));
		}
		return -1;
	}

	/** Compass degrees for a cardinal 2D data value, or -1 if the value is out of range. */
	public static int compassDegreesFromFacing2D(int facing2D) {
		if (facing2D < 0 || facing2D > 3) {
			return -1;
		}
		Direction d = Direction.from2DDataValue(facing2D);
		return compassDegreesFromSegment(segmentOf(d, false));
	}

	/** Compass degrees for a cardinal facing. */
	public static int compassDegreesFromFacing(Direction facing) {
		return switch (facing) {
			case SOUTH -> 180;
			case WEST -> 270;
			case NORTH -> 0;
			case EAST -> 90;
			// UP and DOWN give 0.
			default -> 0;
		};
	}

	/** Maps {@code 0/45/…} compass degrees to a cardinal facing; null for diagonals and other angles. */
	@Nullable
	public static Direction facingFromCompassDegrees(int compass) {
		int seg = segmentFromCompassDegrees(compass);
		if (seg < 0 || diagonalOf(seg)) return null;
		return facingOf(seg);
	}

	/** Maps {@code 0/45/…} compass degrees to a facing; the diagonal flag goes to {@code diagonalOut[0]}. */
	@Nullable
	public static Direction facingFromCompassDegrees(int compass, boolean[] diagonalOut) {
		int seg = segmentFromCompassDegrees(compass);
		if (seg < 0) return null;
		// A null or empty array is allowed, and the flag is then discarded. When the method
		// returns null, the array is left untouched.
		if (diagonalOut != null && diagonalOut.length > 0) {
			diagonalOut[0] = diagonalOf(seg);
		}
		return facingOf(seg);
	}

	public static boolean diagonalOf(BlockState state, BooleanProperty diagonal) {
		// A state without the property counts as cardinal.
		return state.hasProperty(diagonal) && state.getValue(diagonal);
	}

	/**
	 * Rotates a model-space point about +Y by the given yaw into a world-space offset.
	 * At yaw 0 the model's X and Z axes are both negated.
	 */
	public static Vec3 modelPointToWorldOffset(double mx, double my, double mz, float yawDegrees) {
		double rad = Math.toRadians(yawDegrees);
		double c = Math.cos(rad);
		double s = Math.sin(rad);
		// Rotation about +Y; Y is unchanged.
		double wx = -mx * c + mz * s;
		double wz = -mx * s - mz * c;
		return new Vec3(wx, my, wz);
	}

	public static Vec3 modelPointToWorldOffset(double mx, double my, double mz,
			Direction facing, boolean diagonal) {
		// This uses yawDegrees, not geoRenderYawDegrees.
		return modelPointToWorldOffset(mx, my, mz, yawDegrees(facing, diagonal));
	}

	/** Parses full or abbreviated direction names into an 8-way segment, or -1. */
	public static int segmentFromName(String raw) {
		if (raw == null) return -1;
		// Matching ignores case. Null and unknown names give -1.
		return switch (raw.toLowerCase()) {
			case "south", "s" -> 0;
			case "southwest", "sw" -> 1;
			case "west", "w" -> 2;
			case "northwest", "nw" -> 3;
			case "north", "n" -> 4;
			case "northeast", "ne" -> 5;
			case "east", "e" -> 6;
			case "southeast", "se" -> 7;
			default -> -1;
		};
	}

	/** Lower-case compass name of the segment. */
	public static String nameOf(Direction facing, boolean diagonal) {
		// UP and DOWN are named south or southwest, because segmentOf maps them that way.
		return switch (segmentOf(facing, diagonal)) {
			case 0 -> "south";
			case 1 -> "southwest";
			case 2 -> "west";
			case 3 -> "northwest";
			case 4 -> "north";
			case 5 -> "northeast";
			case 6 -> "east";
			default -> "southeast";
		};
	}
}
