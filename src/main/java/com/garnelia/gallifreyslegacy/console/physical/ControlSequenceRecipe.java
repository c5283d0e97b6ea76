package com.garnelia.gallifreyslegacy.console.physical;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

/**
 * A console control sequence.
 * <p>Each step names a control; {@code require} is optional (on / off / engaged).
 * The last step runs the {@code complete} action.</p>
 *
 * @param starters controls that begin this sequence when none is active.
 */
public record ControlSequenceRecipe(
        ResourceLocation id,
        List<ConsoleControlId> starters,
        List<Step> steps,
        String complete,
        boolean inFlight,
        List<ConsoleControlId> csrPool
) {
    /**
     * Returns an unmodifiable list in step order.
     */
    public List<ConsoleControlId> controlSteps() {
        return steps.stream().map(Step::control).toList();
    }

    /** One control in a sequence, with an optional state to match before this step counts. */
    public record Step(ConsoleControlId control, String require) {
        public static Step of(ConsoleControlId control) {
            return new Step(control, "");
        }

        public static Step of(ConsoleControlId control, String require) {
            // A null require is stored as "", which means any state counts for this step.
            return new Step(control, require == null ? "" : require);
        }
    }
}
