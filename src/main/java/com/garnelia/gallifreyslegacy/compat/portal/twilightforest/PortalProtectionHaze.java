package com.garnelia.gallifreyslegacy.compat.portal.twilightforest;

import com.garnelia.gallifreyslegacy.compat.portal.core.render.PassLevel;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * TF sends protection boxes for the player's own dimension. The dimension is noted when they
 * arrive, and passes drawing any other dimension skip the locked-structure haze, which would
 * otherwise appear at the same coordinates in the wrong world.
 */
public final class PortalProtectionHaze {

    /** Dimension of the last received boxes; null until boxes arrive. */
    private static volatile ResourceKey<Level> boxDimension;

    private PortalProtectionHaze() {}

    public static void onProtectedBoxesReceived() {
        ClientLevel level = Minecraft.getInstance().level;
        // With no level the boxes belong to no known dimension, and no pass skips them.
        boxDimension = level == null ? null : level.dimension();
    }

    public static boolean skipForThisPass() {
        ResourceKey<Level> boxes = boxDimension;
        ClientLevel level = PassLevel.current();
        return boxes != null && level != null && level.dimension() != boxes;
    }

    public static void reset() {
        boxDimension = null;
    }
}
