/*
 * Immutable view of a flight dance's step progress and deadline.
 */
package com.garnelia.gallifreyslegacy.api.flight;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

public record FlightDanceView(ResourceLocation id, String name, int step, int stepCount,
                              String currentControl, List<String> steps, long deadlineGameTime) {
    /**
     * List.copyOf copies steps and throws on a null list or element; a null name or control
     * becomes an empty string.
     */
    public FlightDanceView {
        steps = List.copyOf(steps);
        name = name == null ? "" : name;
        currentControl = currentControl == null ? "" : currentControl;
    }
}
