package com.garnelia.gallifreyslegacy.compat.portalclip;

import com.garnelia.gallifreyslegacy.client.TardisDoorwayGeoCull;
import com.garnelia.gallifreyslegacy.client.renderer.TardisDoorwayClipVertexConsumer;
import com.garnelia.gallifreyslegacy.compat.iris.ShaderPackCompat;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL41;

import qouteall.imm_ptl.core.render.FrontClipping;
import qouteall.imm_ptl.core.render.context_management.PortalRendering;

/**
 * Runs on every shader program bind and keeps the program's Immersive Portals clip uniform
 * ({@code iportal_ClippingEquation}) and the hardware {@code GL_CLIP_DISTANCE0} state in line with the
 * current portal clipping state.
 */
public final class ClipProgramBindHook {

    /** GL enum {@code GL_CLIP_DISTANCE0}. */
    private static final int CLIP_DISTANCE0 = 0x3000;
    /** programId -> {iportal_ClippingEquation, ipl_subLevelClipEquation, ipl_subLevelClipEquation[1], flywheel flag}. */
    public static final ConcurrentMap<Integer, int[]> LOC_CACHE = new ConcurrentHashMap<>();
    /** Programs we uploaded a live clip equation to, so they get reset to identity once clipping ends. */
    private static final ConcurrentMap<Integer, Boolean> LIVE_CLIP = new ConcurrentHashMap<>();
    /** Programs already pinned to the pass-through plane. */
    private static final ConcurrentMap<Integer, Boolean> PASS_THROUGH = new ConcurrentHashMap<>();
    /** Programs that belong to Flywheel. Once known, binds are short-circuited before any uniform lookup. */
    private static final ConcurrentMap<Integer, Boolean> FLYWHEEL_PROGRAMS = new ConcurrentHashMap<>();
    private static final ConcurrentMap<Integer, Integer> DOORWAY_LOC = new ConcurrentHashMap<>();

    /**
     * This is the state of the last uniform upload, which uploadEquation uses to skip repeats. A
     * value of -1 forces the next upload to go through.
     */
    private static int lastProgram = -1;
    private static boolean lastClipping;
    private static boolean lastPortal;
    private static float lastX, lastY, lastZ, lastW;
    private static final ConcurrentMap<Integer, Boolean> DOORWAY_LIVE = new ConcurrentHashMap<>();
    /**
     * Set between {@link #beginScannerShellDraw} and {@link #endScannerShellDraw}; while set, binds upload the
     * pass-through plane {@code 0,0,0,1} instead of the active clip equation.
     */
    private static boolean scannerShellKeepAllFlag;

    private ClipProgramBindHook() {}

    public static void onBind(int programId) {
        // Program 0 means no program is bound. The try below returns on any failure reading
        // Immersive Portals state.
        if (programId == 0 || !ImmersivePortalsClipCompat.isImmersivePortalsLoaded()) return;
        final boolean clipping;
        final boolean portalRendering;
        try {
            clipping = FrontClipping.isClippingEnabled;
            portalRendering = PortalRendering.isRendering();
        } catch (Throwable ignored) {
            return;
        }

        if (!clipping && !portalRendering) {
            // The uniform may change outside uploadEquation here, so the dedupe state is
            // invalidated.
            lastProgram = -1;
            // A program holding a live plane is reset to 0,0,0,1. Otherwise it is pinned to
            // pass-through once.
            if (LIVE_CLIP.remove(programId) != null) {
                zeroCached(programId);
                return;
            }
            pinPassThroughIfNeeded(programId);
            return;
        }

        // Nothing drawn while a screen is open gets clipped; reset any live clip to identity.
        Minecraft mc = Minecraft.getInstance();
        if (mc != null && mc.screen != null) {
            lastProgram = -1;
            if (LIVE_CLIP.remove(programId) != null) zeroCached(programId);
            return;
        }

        if (FLYWHEEL_PROGRAMS.containsKey(programId)) {
            passThroughFlywheel(programId);
            return;
        }

        int[] locs = LOC_CACHE.get(programId);
        if (locs == null) {
            // First bind of this program: look the uniform locations up once and cache them.
            final boolean flywheel = isFlywheelProgram(programId);
            // Slot 0 is the clip uniform, slots 1 and 2 are the sub-level entries, and slot 3 is
            // the Flywheel flag. A value of -1 means the uniform is absent.
            locs = new int[]{
                    GL20.glGetUniformLocation(programId, "iportal_ClippingEquation"),
                    GL20.glGetUniformLocation(programId, "ipl_subLevelClipEquation"),
                    GL20.glGetUniformLocation(programId, "ipl_subLevelClipEquation[1]"),
                    flywheel ? 1 : 0
            };
            LOC_CACHE.put(programId, locs);
        }
        if (clipping) {
            // This keeps the cache current for later binds that see portal rendering without
            // clipping.
            ClipEquationCache.refreshFromActive();
        }
        final int loc = locs[0];
        // Slot 3 marks a Flywheel program.
        final boolean flywheel = locs.length > 3 && locs[3] != 0;
        if (flywheel) {
            FLYWHEEL_PROGRAMS.put(programId, Boolean.TRUE);
            if (locs.length > 3) locs[3] = 1;
            passThroughFlywheel(programId);
            return;
        }

        // Upload the doorway aperture while a shader pack shades the destination shell pass; clear it afterwards.
        if (clipping && ShaderPackCompat.packShading() && TardisDoorwayGeoCull.destShellPass()) {
            if (TardisDoorwayClipVertexConsumer.keepingAll()) {
                TardisDoorwayGeoCull.uploadAperture(programId, TardisDoorwayGeoCull.DoorRect.EMPTY);
            } else {
                TardisDoorwayGeoCull.uploadAperture(programId, TardisDoorwayGeoCull.eyeFrame());
            }
            DOORWAY_LIVE.put(programId, Boolean.TRUE);
        } else if (DOORWAY_LIVE.remove(programId) != null) {
            TardisDoorwayGeoCull.uploadAperture(programId, TardisDoorwayGeoCull.DoorRect.EMPTY);
        }
        if (loc < 0) return; // no iportal clip uniform → nothing more to wire

        // LIVE_CLIP is not marked here, so the end-of-clipping reset skips this program. Passing
        // clipping=false keeps the dedupe key distinct from a live upload.
        if (scannerShellKeepAll()) {
            uploadEquation(programId, loc, 0f, 0f, 0f, 1f, false, portalRendering);
            return;
        }

        // Entity-style programs take the eye-space plane and others the world-space one. Without
        // clipping, the last cached plane of that space is used.
        final boolean entityStyle = ClipProgramRegistry.isEntityStyleProgram(programId);
        double[] eq = entityStyle
                ? (clipping ? FrontClipping.getActiveClipPlaneEquationAfterModelView() : ClipEquationCache.getEyeEq())
                : (clipping ? FrontClipping.getActiveClipPlaneEquationBeforeModelView() : ClipEquationCache.getWorldEq());
        if (eq == null || eq.length < 4) {
            // No usable plane: turn the hardware clip off and leave the uniform as it is.
            GL11.glDisable(CLIP_DISTANCE0);
            return;
        }
        // The values are narrowed to float for glProgramUniform4f.
        final float ex = (float) eq[0];
        final float ey = (float) eq[1];
        final float ez = (float) eq[2];
        final float ew = (float) eq[3];
        // During the destination shell pass the hardware clip stays off, but the uniform still
        // receives the plane.
        if (TardisDoorwayGeoCull.destShellPass()) {
            GL11.glDisable(CLIP_DISTANCE0);
        } else {
            // Arms the hardware distance clip that feeds gl_ClipDistance[0].
            GL11.glEnable(CLIP_DISTANCE0);
        }
        uploadEquation(programId, loc, ex, ey, ez, ew, clipping, portalRendering);
        // This marks the program so that its first bind after clipping ends resets it to 0,0,0,1.
        LIVE_CLIP.put(programId, Boolean.TRUE);
    }

    /**
     * Enables {@code CLIP_DISTANCE0} when Immersive Portals is clipping against a non-degenerate plane,
     * except during the destination shell pass, where it is disabled instead.
     */
    public static void enableHardwareClipIfPlane() {
        double[] eq;
        try {
            if (!FrontClipping.isClippingEnabled) {
                return;
            }
            eq = FrontClipping.getActiveClipPlaneEquationAfterModelView();
        } catch (Throwable ignored) {
            return;
        }
        if (eq == null || eq.length < 4) {
            return;
        }
        final float x = (float) eq[0];
        final float y = (float) eq[1];
        final float z = (float) eq[2];
        // A normal with squared length under 1e-8 (length under 1e-4) is treated as degenerate and
        // left alone.
        if (x * x + y * y + z * z < 1e-8F) {
            return;
        }
        if (TardisDoorwayGeoCull.destShellPass()) {
            try {
                GL11.glDisable(CLIP_DISTANCE0);
            } catch (Throwable ignored) {
            }
            return;
        }
        try {
            GL11.glEnable(CLIP_DISTANCE0);
        } catch (Throwable ignored) {
        }
    }

    /** Disables the hardware distance clip. */
    public static void releaseHardwareClip() {
        try {
            GL11.glDisable(CLIP_DISTANCE0);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Starts a scanner picture-pass shell draw: binds upload the pass-through plane until
     * {@link #endScannerShellDraw}. Pending batches are flushed first so they are drawn under the previous state.
     */
    public static void beginScannerShellDraw(MultiBufferSource buffers) {
        if (!ImmersivePortalsHeavyRenderCompat.scannerPicturePass()) return;
        flush(buffers);
        scannerShellKeepAllFlag = true;
    }

    /** Flushes the shell draw's batches and clears the keep-all flag. */
    public static void endScannerShellDraw(MultiBufferSource buffers) {
        // Only a begin that actually set the flag is matched, so an unmatched end does not flush.
        if (!scannerShellKeepAllFlag) return;
        try {
            // The finally block clears the flag even when flushing throws.
            flush(buffers);
        } finally {
            scannerShellKeepAllFlag = false;
        }
    }

    public static boolean scannerShellKeepAll() {
        return scannerShellKeepAllFlag;
    }

    private static void flush(MultiBufferSource buffers) {
        if (buffers instanceof MultiBufferSource.BufferSource source) {
            source.endBatch();
        }
    }

    private static void uploadEquation(
            int programId,
            int loc,
            float x,
            float y,
            float z,
            float w,
            boolean clipping,
            boolean portalRendering
    ) {
        // Float == never matches NaN, so an equation with a NaN component is uploaded on every
        // bind.
        if (programId == lastProgram && clipping == lastClipping && portalRendering == lastPortal
                && x == lastX && y == lastY && z == lastZ && w == lastW) {
            return;
        }
        lastProgram = programId;
        lastClipping = clipping;
        lastPortal = portalRendering;
        lastX = x;
        lastY = y;
        lastZ = z;
        lastW = w;

        // DSA uniform write, no rebind needed.
        GL41.glProgramUniform4f(programId, loc, x, y, z, w);
    }

    /**
     * Sets a program's clip uniform to the pass-through plane {@code 0,0,0,1}, once per program.
     */
    private static void pinPassThroughIfNeeded(int programId) {
        // Runs once per id until forget or clear. A program without the uniform is marked as well,
        // so it is not queried again.
        if (PASS_THROUGH.putIfAbsent(programId, Boolean.TRUE) != null) return;
        int loc = GL20.glGetUniformLocation(programId, "iportal_ClippingEquation");
        if (loc < 0) return;
        int[] locs = LOC_CACHE.get(programId);
        if (locs == null) {
            final boolean flywheel = isFlywheelProgram(programId);
            // Only slot 0 is known here, so the sub-level slots stay at -1.
            locs = new int[]{loc, -1, -1, flywheel ? 1 : 0};
            LOC_CACHE.put(programId, locs);
        }
        try {
            GL41.glProgramUniform4f(programId, loc, 0f, 0f, 0f, 1f);
        } catch (Throwable t) {
            forget(programId); // stale id — drop it and let the next bind re-resolve
        }
    }

    /**
     * Resets the clip uniform to identity using the cached location only; does nothing if none is cached.
     */
    private static void zeroCached(int programId) {
        int[] locs = LOC_CACHE.get(programId);
        // A program with no cached location has nothing to reset.
        if (locs == null || locs[0] < 0) return;
        try {
            GL41.glProgramUniform4f(programId, locs[0], 0f, 0f, 0f, 1f);
        } catch (Throwable t) {
            forget(programId); // drop the stale id so next bind re-resolves
        }
    }

    /** Whether a Flywheel bind needs clip handling: only while clipping or portal rendering is active. */
    public static boolean flywheelBindNeedsClipWork() {
        try {
            return FrontClipping.isClippingEnabled || PortalRendering.isRendering();
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Records a Flywheel-owned program and, while clipping is active, forces it to pass-through.
     */
    public static void onFlywheelBound(int programId) {
        // Ids of 0 or below are ignored.
        if (programId <= 0) return;
        FLYWHEEL_PROGRAMS.put(programId, Boolean.TRUE);
        if (!flywheelBindNeedsClipWork()) return;
        passThroughFlywheel(programId);
    }

    /**
     * Disables {@code CLIP_DISTANCE0} and uploads the pass-through plane to a Flywheel program.
     */
    private static void passThroughFlywheel(int programId) {
        // Flywheel programs get no hardware clip and a pass-through uniform.
        GL11.glDisable(CLIP_DISTANCE0);
        final int loc = iportalLoc(programId);
        if (loc < 0) {
            LIVE_CLIP.remove(programId);
            return;
        }
        // Passing false/false keeps this upload's dedupe key distinct from a live upload.
        uploadEquation(programId, loc, 0f, 0f, 0f, 1f, false, false);
        // Unmarked so the end-of-clipping reset does not run for this program.
        LIVE_CLIP.remove(programId);
    }

    private static int iportalLoc(int programId) {
        int[] locs = LOC_CACHE.get(programId);
        if (locs != null && locs[0] >= 0) return locs[0];
        int loc = GL20.glGetUniformLocation(programId, "iportal_ClippingEquation");
        if (locs == null) {
            // Only Flywheel paths call this, so slot 3 is set. A cached -1 in slot 0 is queried
            // again on every call.
            LOC_CACHE.put(programId, new int[]{loc, -1, -1, 1});
        } else {
            locs[0] = loc;
            if (locs.length > 3) locs[3] = 1;
        }
        return loc;
    }

    /**
     * A program belongs to Flywheel if it is already known or carries Flywheel's view/camera uniforms.
     */
    private static boolean isFlywheelProgram(int programId) {
        // Either Flywheel uniform alone is enough.
        return FLYWHEEL_PROGRAMS.containsKey(programId)
                || GL20.glGetUniformLocation(programId, "flw_viewProjection") >= 0
                || GL20.glGetUniformLocation(programId, "flw_cameraPos") >= 0;
    }

    /**
     * Drops every per-program record for the id. If lastProgram matches, it is reset so a reused
     * id is not deduped against the old program's upload.
     */
    public static void forget(int programId) {
        LOC_CACHE.remove(programId);
        LIVE_CLIP.remove(programId);
        PASS_THROUGH.remove(programId);
        FLYWHEEL_PROGRAMS.remove(programId);
        DOORWAY_LOC.remove(programId);
        DOORWAY_LIVE.remove(programId);
        ClipProgramRegistry.forget(programId);
        if (lastProgram == programId) lastProgram = -1;
    }

    /**
     * This also ends any scanner shell keep-all state.
     */
    public static void clear() {
        LOC_CACHE.clear();
        LIVE_CLIP.clear();
        PASS_THROUGH.clear();
        FLYWHEEL_PROGRAMS.clear();
        DOORWAY_LOC.clear();
        DOORWAY_LIVE.clear();
        ClipProgramRegistry.clear();
        lastProgram = -1;
        scannerShellKeepAllFlag = false;
    }
}
