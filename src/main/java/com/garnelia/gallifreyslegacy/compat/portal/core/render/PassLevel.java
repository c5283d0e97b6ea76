package com.garnelia.gallifreyslegacy.compat.portal.core.render;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import qouteall.imm_ptl.core.render.context_management.PortalRendering;
import qouteall.imm_ptl.core.render.context_management.WorldRenderInfo;

/**
 * Static helpers that report which render pass is in progress and where that pass's camera sits.
 */
public final class PassLevel {

    private PassLevel() {
    }

    /**
     * The client level currently set on the game instance.
     */
    public static ClientLevel current() {
        return Minecraft.getInstance().level;
    }

    /**
     * The camera of the view being drawn: the portal camera during a portal view, the main
     * camera otherwise.
     */
    public static Vec3 cameraPos() {
        // Inside a portal view, the portal camera wins over the main camera, so callers get the
        // position of the view actually being drawn.
        if (WorldRenderInfo.isRendering()) {
            return WorldRenderInfo.getCameraPos();
        }
        Camera camera = Minecraft.getInstance().gameRenderer.getMainCamera();
        return camera.getPosition();
    }

    /**
     * The block the current view is centred on. See {@link #cameraPos()}.
     */
    public static BlockPos cameraBlockPos() {
        // BlockPos.containing floors each axis, so a camera at x = -0.5 falls in block -1, not 0.
        return BlockPos.containing(cameraPos());
    }

    /**
     * True while no portal is being rendered.
     */
    public static boolean isMainPass() {
        // This reads PortalRendering while isSecondaryPass reads WorldRenderInfo, so the two are
        // not guaranteed to be exact opposites.
        return !PortalRendering.isRendering();
    }

    /**
     * True while a world render info is being rendered.
     */
    public static boolean isSecondaryPass() {
        return WorldRenderInfo.isRendering();
    }
}
