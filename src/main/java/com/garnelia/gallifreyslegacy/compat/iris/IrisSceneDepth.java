package com.garnelia.gallifreyslegacy.compat.iris;

import java.lang.reflect.Field;

import net.minecraft.client.Minecraft;

import qouteall.imm_ptl.core.compat.iris_compatibility.IrisInterface;
import qouteall.imm_ptl.core.render.context_management.PortalRendering;

/**
 * Reads Iris's scene depth texture through reflection and notes the portal layer
 * (see {@link PortalRendering#getPortalLayer()}) the {@code WORLD} pass ran at, so
 * callers can tell whether that depth belongs to the layer they are drawing in.
 * {@link #depthTexture()} exposes which texture to sample and
 * {@link #freshFor(int)} tells whether it matches a given layer.
 */
public final class IrisSceneDepth {

    /**
     * Cached reflective handle to the pipeline's {@code renderTargets} field, or null.
     */
    private static Field renderTargets;

    /**
     * The portal layer the frame's {@code WORLD} pass ran at, or {@code -1} if unknown.
     */
    private static int worldPassLayer = -1;

    /**
     * Static-only holder; the noted layer and cached field are shared by every caller on the
     * render thread.
     */
    private IrisSceneDepth() {
    }

    /** Drops the cached field and the noted layer. */
    public static void forgetPipeline() {
        // Clearing the layer to -1 makes freshFor return false for every real layer until the next
        // WORLD pass is noted.
        renderTargets = null;
        worldPassLayer = -1;
    }

    /**
     * Notes the layer the {@code WORLD} pass runs at; falls back to {@code 0} if the
     * layer cannot be read.
     */
    public static void onWorldPass() {
        try {
            // A failed read records 0, not -1, so freshFor(0) reports fresh afterwards while
            // freshFor(-1) does not.
            worldPassLayer = PortalRendering.getPortalLayer();
        } catch (Throwable ignored) {
            worldPassLayer = 0;
        }
    }

    /** True when the {@code WORLD} pass ran at {@code portalLayer}. */
    public static boolean freshFor(int portalLayer) {
        // Passing -1 matches the unknown state, so it returns true when no WORLD pass has been
        // noted.
        return worldPassLayer == portalLayer;
    }

    /**
     * The layer the {@code WORLD} pass ran at, or {@code -1} if it has not.
     */
    public static int notedLayer() {
        return worldPassLayer;
    }

    /**
     * The GL texture id of the Iris pipeline's depth texture, or {@code 0} when
     * there is none.
     */
    public static int depthTexture() {
        Object targets = renderTargets();
        if (targets == null) return 0;
        try {
            Object id = targets.getClass().getMethod("getDepthTexture").invoke(targets);
            // A null or non-Integer result collapses to 0, the same value as "no depth texture".
            return id instanceof Integer i ? i : 0;
        } catch (Throwable ignored) {
            return 0;
        }
    }

    private static Object renderTargets() {
        Object pipeline = pipeline();
        if (pipeline == null) return null;
        try {
            // The cache is keyed on the pipeline's concrete class, so a pipeline of a different
            // class re-resolves the field instead of reading a foreign one.
            if (renderTargets == null || renderTargets.getDeclaringClass() != pipeline.getClass()) {
                renderTargets = pipeline.getClass().getDeclaredField("renderTargets");
                renderTargets.setAccessible(true);
            }
            return renderTargets.get(pipeline);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static Object pipeline() {
        try {
            IrisInterface.Invoker invoker = IrisInterface.invoker;
            Minecraft client = Minecraft.getInstance();
            // No invoker, no level renderer yet, or shaders switched off all mean there is no
            // pipeline to read.
            if (invoker == null || client.levelRenderer == null || !invoker.isShaders()) return null;
            Object pipeline = invoker.getPipeline(client.levelRenderer);
            // Matched by class-name suffix, so no Iris pipeline class is referenced at compile
            // time.
            if (pipeline == null || !pipeline.getClass().getName().endsWith("IrisRenderingPipeline")) {
                // Only Iris's own rendering pipeline is read.
                return null;
            }
            return pipeline;
        } catch (Throwable ignored) {
            return null;
        }
    }
}
