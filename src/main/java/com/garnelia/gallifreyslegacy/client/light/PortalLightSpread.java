package com.garnelia.gallifreyslegacy.client.light;

import java.util.ArrayDeque;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/**
 * <b>BFS light spread model.</b>
 *
 * <p>Models how portal light attenuates as it travels from the window into the
 * interior.  The implementation uses no Minecraft client classes.
 *
 * <p>Two operations:
 * <ul>
 *   <li>{@link #brighter} — picks whichever of two values is brighter.</li>
 *   <li>{@link #spread} — BFS from a seed cell, writing every reachable unblocked cell into
 *       {@code out} with the emission decremented by 1 (plus any extra block opacity)
 *       per step.  Early-exits when the cell is already at least as bright.</li>
 * </ul>
 */
public final class PortalLightSpread {
    /** Manhattan distance the spread will travel from the seed, regardless of level. */
    public static final int MAX_STEPS = 15;

    private PortalLightSpread() {
    }

    /**
     * @return {@code a} when {@code b} is not positive, otherwise the brighter of the two
     */
    public static int brighter(int a, int b) {
        // A non-positive b never lowers a. For example brighter(-2, 0) is -2, where Math.max would
        // give 0.
        if (b <= 0) {
            return a;
        }
        return Math.max(a, b);
    }

    /**
     * Breadth-first spread of {@code level} from {@code seed} into {@code out}.
     *
     * <p>A neighbour is only updated and re-queued when the new value beats its current entry.
     * Cells whose Manhattan distance from the seed exceeds {@link #MAX_STEPS} are not visited.
     * Blocked cells ({@code blocked.blocked(pos) == true}) are never reached.
     *
     * @param seed    start position, at full emission
     * @param level   initial emission level at {@code seed} (0..15)
     * @param opacity returns the block opacity (0 = transparent … 15 = opaque) for a cell
     * @param blocked {@code true} if the cell cannot be lit
     * @param out     result map; each entry is the computed brightness for that cell
     */
    public static void spread(BlockPos seed, int level, Opacity opacity, Blocked blocked, Map<Long, Integer> out) {
        if (seed == null || out == null || level <= 0) {
            return;
        }
        // A blocked seed writes nothing to out.
        if (blocked.blocked(seed)) {
            return;
        }
        long seedKey = seed.asLong();
        int existing = out.getOrDefault(seedKey, 0);
        // If the seed already holds at least this level, nothing is written, even if its
        // neighbours are darker.
        if (level <= existing) {
            return;
        }
        out.put(seedKey, level);

        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        queue.add(seed);
        while (!queue.isEmpty()) {
            BlockPos pos = queue.removeFirst();
            // Reads the current map value, which may have been raised since the cell was queued,
            // so the newer value spreads.
            int brightness = out.getOrDefault(pos.asLong(), 0);
            // Decrement below 1 kills the ray (brightness after subtraction would be 0)
            if (brightness <= 1) {
                continue;
            }
            for (Direction dir : Direction.values()) {
                BlockPos neighbour = pos.relative(dir);
                // Distance is from the seed, not the path length. Level is not clamped, so this
                // bounds levels above 15. At 15 or below, attenuation stops first (distance 14
                // gets 1).
                if (seed.distManhattan(neighbour) > MAX_STEPS) {
                    continue;
                }
                if (blocked.blocked(neighbour)) {
                    continue;
                }
                // Example: brightness 10 into an opacity-3 cell gives 6. Fully opaque (15) cells
                // are reached only from brightness above 16.
                int attenuation = 1 + clampOpacity(opacity.opacity(neighbour));
                int neighbourLevel = brightness - attenuation;
                if (neighbourLevel <= 0) {
                    continue;
                }
                long nKey = neighbour.asLong();
                // A cell is re-queued only when its value strictly rises. Values are capped by
                // level, so the loop ends.
                if (neighbourLevel > out.getOrDefault(nKey, 0)) {
                    out.put(nKey, neighbourLevel);
                    queue.addLast(neighbour);
                }
            }
        }
    }

    private static int clampOpacity(int raw) {
        if (raw < 0) {
            return 0;
        }
        return Math.min(raw, 15);
    }

    /** Returns the light-attenuation amount (0 = none, 15 = fully opaque) for a position. */
    @FunctionalInterface
    public interface Opacity {
        int opacity(BlockPos pos);
    }

    /** Returns {@code true} when the position blocks further spread. */
    @FunctionalInterface
    public interface Blocked {
        boolean blocked(BlockPos pos);
    }
}
