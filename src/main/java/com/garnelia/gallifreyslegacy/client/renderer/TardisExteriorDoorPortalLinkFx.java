package com.garnelia.gallifreyslegacy.client.renderer;

import com.garnelia.gallifreyslegacy.block.TardisExteriorBlock;
import com.garnelia.gallifreyslegacy.blockentity.TardisExteriorBlockEntity;
import com.garnelia.gallifreyslegacy.model.TardisExteriorShapes;

/**
 * Client animation hook for synced portal linkage: decides when the real door leaf is hidden
 * in favour of the portal door-opening effect.
 */
public final class TardisExteriorDoorPortalLinkFx {
    /**
     * Thresholds are on the eased 0..1 swing value, not on raw progress.
     */
    private static final float OPEN_HIDE_RECESS = 0.02f;
    private static final float CLOSE_SHOW_RECESS = 0.02f;

    private TardisExteriorDoorPortalLinkFx() {
    }

    /**
     * Whether the real door bone should be skipped while portal linkage is active.
     *
     * <p>Only thin shells that have the matching leaf are affected. While the panel swings, an opening
     * door is hidden once the eased swing passes the recess, and a closing door shows again near the
     * end of the swing.
     */
    public static boolean hidePanelForPortalLink(TardisExteriorBlockEntity be, boolean leftBone, float partialTick) {
        // Every early exit returns false, which keeps the real leaf visible.
        if (be == null || be.tardisId() == null) return false;
        if (be.isVestibule()) return false;
        if (be.isPhasing() || !be.syncedPortalsLinked()) return false;
        if (!TardisExteriorShapes.isThinShell(be.exteriorType())) return false;

        TardisExteriorShapes.DoorLeafPresence leaves = TardisExteriorShapes.doorLeafPresence(be.exteriorType());
        // A bone whose leaf this exterior type lacks is never hidden.
        if (leftBone ? !leaves.left() : !leaves.right()) return false;

        var state = be.getBlockState();
        net.minecraft.world.level.block.state.properties.BooleanProperty prop =
                leftBone ? TardisExteriorBlock.OPEN_LEFT : TardisExteriorBlock.OPEN_RIGHT;
        if (!state.hasProperty(prop)) return false;
        boolean targetOpen = state.getValue(prop);
        if (be.isClientDoorPanelSwinging(leftBone)) {
            // The eased value moves slowly near 0 and 1. For example, raw progress 0.1 gives 0.5 -
            // 0.5*cos(0.1π) ≈ 0.0245, already past the 0.02 recess.
            float t = easeInOutSine(be.clientDoorSwingProgress(leftBone, partialTick));
            // Opening hides the leaf almost at once; closing shows it again once the swing is visually finished.
            return targetOpen ? t > OPEN_HIDE_RECESS : t < 1f - CLOSE_SHOW_RECESS;
        }
        // With no swing in progress, the leaf is hidden exactly when the block state says that
        // side is open.
        return targetOpen;
    }

    /** Alias of {@link #hidePanelForPortalLink}. */
    @Deprecated
    public static boolean hideSwingingPanel(TardisExteriorBlockEntity be, boolean leftBone, float partialTick) {
        return hidePanelForPortalLink(be, leftBone, partialTick);
    }

    /**
     * Maps 0..1 onto 0..1 with flat ends. 0.5 maps to 0.5.
     */
    private static float easeInOutSine(float t) {
        return (float) (0.5 - 0.5 * Math.cos(t * Math.PI));
    }
}
