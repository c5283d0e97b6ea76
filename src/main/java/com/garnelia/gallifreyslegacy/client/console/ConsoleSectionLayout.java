package com.garnelia.gallifreyslegacy.client.console;

import java.util.function.Predicate;
import java.util.function.ToIntFunction;

/**
 * Accordion section stacking with natural content height (no max cap).
 */
public final class ConsoleSectionLayout {
    public record Block(ConsoleSection section, int headerY, int bodyY, int bodyHeight) {
    }

    /** Stacked blocks plus content bottom Y (after the last section). */
    public record StackResult(Block[] blocks, int contentBottom) {
    }

    private ConsoleSectionLayout() {
    }

    /**
     * Stacks sections vertically using each open section's minimum design height.
     * Closed sections collapse to header-only height.
     */
    public static StackResult stackNatural(int areaTop, float scale, int headerDesign, int gapDesign,
                                         ConsoleSection[] order, Predicate<ConsoleSection> expanded) {
        return stackNatural(areaTop, scale, headerDesign, gapDesign, order, expanded, ConsoleSection::minDesignHeight);
    }

    /**
     * Stacks sections using the given design body height per section.
     */
    public static StackResult stackNatural(int areaTop, float scale, int headerDesign, int gapDesign,
                                         ConsoleSection[] order, Predicate<ConsoleSection> expanded,
                                         ToIntFunction<ConsoleSection> bodyDesignPx) {
        // Both sizes are clamped to at least 1 px, so a small scale that rounds to zero still
        // keeps headers and gaps visible. For example, at scale 1.5 a header of 22 becomes 33 and
        // a gap of 8 becomes 12.
        int headerH = Math.max(1, Math.round(headerDesign * scale));
        int gap = Math.max(1, Math.round(gapDesign * scale));
        Block[] blocks = new Block[order.length];
        int y = areaTop;
        for (int i = 0; i < order.length; i++) {
            ConsoleSection section = order[i];
            int headerY = y;
            y += headerH;
            // A closed section keeps bodyHeight 0, and its bodyY equals the bottom of its header.
            int bodyH = 0;
            int bodyY = y;
            if (expanded.test(section)) {
                // Open bodies are at least 1 px both before and after scaling, even if the
                // supplied height is zero or negative.
                int designH = Math.max(1, bodyDesignPx.applyAsInt(section));
                bodyH = Math.max(1, Math.round(designH * scale));
                y += bodyH;
            }
            blocks[i] = new Block(section, headerY, bodyY, bodyH);
            // The gap goes only between sections, so contentBottom is the bottom of the last
            // block. An empty order returns no blocks with contentBottom equal to areaTop.
            if (i < order.length - 1) {
                y += gap;
            }
        }
        return new StackResult(blocks, y);
    }

    /**
     * Legacy entry point; areaBottom is ignored and sections are stacked as in
     * {@link #stackNatural}.
     */
    @Deprecated
    public static Block[] stack(int areaTop, int areaBottom, float scale, int headerDesign, int gapDesign,
                                 ConsoleSection[] order, Predicate<ConsoleSection> expanded) {
        // areaBottom is not used. Output matches stackNatural without contentBottom.
        return stackNatural(areaTop, scale, headerDesign, gapDesign, order, expanded).blocks();
    }
}
