/*
 * Reports one interior population attempt as its outcome, a door count and an optional structure
 * id. success is true only for SCHEMATIC and SCHEMATIC_NO_INSERTER, so SCHEMATIC_MISSING and
 * FAILED both count as unsuccessful.
 */
package com.garnelia.gallifreyslegacy.api;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

public record InteriorPopulateResult(InteriorPopulateOutcome outcome, int doorCount, @Nullable ResourceLocation structure) {
    public boolean success() {
        return this.outcome == InteriorPopulateOutcome.SCHEMATIC
            || this.outcome == InteriorPopulateOutcome.SCHEMATIC_NO_INSERTER;
    }

    @Nullable
    @Override
    public ResourceLocation structure() {
        return this.structure;
    }
}
