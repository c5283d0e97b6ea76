package com.garnelia.gallifreyslegacy.client;

import com.garnelia.gallifreyslegacy.client.renderer.TardisDoorwayClipRenderType;
import com.garnelia.gallifreyslegacy.client.renderer.TardisDoorwayClipVertexConsumer;
import com.garnelia.gallifreyslegacy.compat.iris.ShaderPackCompat;
import com.garnelia.gallifreyslegacy.portal.TardisPortalManager;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.UUID;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL41;

import qouteall.imm_ptl.core.portal.Portal;
import qouteall.imm_ptl.core.render.FrontClipping;
import qouteall.imm_ptl.core.render.context_management.PortalRendering;

/**
 * Whether a draw list is the <b>through-doorway destination shell hop</b> and the doorway-window cull
 * to apply on it. The pass is opened and closed per draw list ({@link #beginDestShell}/{@link #endDestShell});
 * the per-draw read is {@link #maybeClipBuffers}, which applies the doorway-window cull only while a
 * shader pack shades.
 */
public final class TardisDoorwayGeoCull {

    private static final ThreadLocal<Boolean> DEST_SHELL = ThreadLocal.withInitial(() -> Boolean.FALSE);

    /* GL_CLIP_DISTANCE0, disabled for the whole destination-shell pass. */
    private static final int GL_CLIP_DISTANCE0 = 0x3000;
    /* Interior keep offset added to the doorway plane outside vestibule hops. */
    private static final float FRAME_KEEP = 0.03f;
    /* Saved GL state, restored by endDestShell. */
    private static boolean clipWasEnabled;
    private static boolean clipHeld;
    private static boolean depthWasOn;
    private static boolean depthHeld;

    private TardisDoorwayGeoCull() {}

    /** True while {@code tardisId}'s own doorway/vestibule portal is the one being rendered. */
    public static boolean throughOwnDoorway(@Nullable UUID tardisId) {
        return throughOwnDoorway(tardisId, null);
    }

    /**
     * True while {@code tardisId}'s own doorway portal (not a scanner portal) is the one rendered
     * <b>and</b> its destination dimension is {@code shellLevel}'s. A {@code null} level or a portal
     * without a destination dimension does not restrict the check.
     */
    public static boolean throughOwnDoorway(@Nullable UUID tardisId, @Nullable Level shellLevel) {
        if (tardisId == null) return false;
        try {
            if (!PortalRendering.isRendering()) return false;
            Portal portal = PortalRendering.getRenderingPortal();
            if (portal == null) return false;
            String tag = portal.portalTag;
            // Scanner portals share the TARDIS id in their tag, so they are excluded here and
            // matched only by throughOwnScanner.
            if (tag != null && tag.contains(":scanner:")) return false;
            if (!tardisId.equals(TardisPortalManager.tardisIdFromPortalTag(tag))) return false;
            // The dimension check applies only when both the shell level and the portal
            // destination are known.
            if (shellLevel != null && portal.getDestDim() != null
                    && !portal.getDestDim().equals(shellLevel.dimension())) return false;
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /** True while {@code tardisId}'s own scanner-screen portal is rendering. */
    public static boolean throughOwnScanner(@Nullable UUID tardisId, @Nullable Level shellLevel) {
        if (tardisId == null) return false;
        try {
            if (!PortalRendering.isRendering()) return false;
            Portal portal = PortalRendering.getRenderingPortal();
            if (portal == null) return false;
            String tag = portal.portalTag;
            if (tag == null || !tag.contains(":scanner:")) return false;
            if (!tardisId.equals(TardisPortalManager.tardisIdFromPortalTag(tag))) return false;
            if (shellLevel != null && portal.getDestDim() != null
                    && !portal.getDestDim().equals(shellLevel.dimension())) return false;
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Open the destination-shell pass when {@code tardisId}'s own doorway is rendering: flush pending
     * batched draws, force depth writes on, disable {@code GL_CLIP_DISTANCE0} and bind the doorway clip.
     */
    public static void beginDestShell(@Nullable UUID tardisId) {
        beginDestShell(tardisId, null, null);
    }

    public static void beginDestShell(@Nullable UUID tardisId, @Nullable Level shellLevel) {
        beginDestShell(tardisId, shellLevel, null);
    }

    public static void beginDestShell(@Nullable UUID tardisId, @Nullable Level shellLevel,
                                      @Nullable net.minecraft.client.renderer.MultiBufferSource buffers) {
        // The flag is cleared before the check, so a begin that finds no own doorway leaves the
        // pass closed even if an earlier begin was never ended.
        boolean active = throughOwnDoorway(tardisId, shellLevel);
        DEST_SHELL.set(false);
        if (!active) return;
        // Drain whatever was batched before the gate opens, so those draws execute outside the pass.
        flush(buffers);
        // The flag is set only after the flush, so draws batched before the pass run without the
        // doorway clip.
        DEST_SHELL.set(true);
        try {
            // The prior values are read before changing them, so endDestShell can put back exactly
            // what the pass found.
            depthWasOn = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
            RenderSystem.depthMask(true);
            depthHeld = true;
            clipWasEnabled = GL11.glIsEnabled(GL_CLIP_DISTANCE0);
            GL11.glDisable(GL_CLIP_DISTANCE0);
            clipHeld = true;
        } catch (Throwable t) {
            // If a GL call throws, both held flags drop, and endDestShell then restores neither
            // state.
            depthHeld = false;
            clipHeld = false;
        }
        bindGeoClip();
    }

    /** Close the pass and restore the GL states {@link #beginDestShell} changed. */
    public static void endDestShell() {
        endDestShell(null);
    }

    /**
     * Close the pass: flush the shell's batched draws while the pass is still active, then restore the
     * GL states {@link #beginDestShell} changed and clear the doorway plane.
     */
    public static void endDestShell(@Nullable net.minecraft.client.renderer.MultiBufferSource buffers) {
        if (Boolean.TRUE.equals(DEST_SHELL.get())) {
            // Flushing while DEST_SHELL is still true lets the shell's batched draws pick up the
            // clipped path before the GL state is put back.
            flush(buffers);
            try {
                // Clip distance 0 is re-enabled only if it was on before the pass; depth mask goes
                // back to its saved value.
                if (clipHeld && clipWasEnabled) GL11.glEnable(GL_CLIP_DISTANCE0);
                if (depthHeld) RenderSystem.depthMask(depthWasOn);
            } catch (Throwable ignored) {}
            clipHeld = false;
            depthHeld = false;
            clearIrisDoorwayPlane();
        }
        // This resets unconditionally, so a stray end outside a pass is harmless.
        DEST_SHELL.set(false);
    }

    private static void flush(@Nullable net.minecraft.client.renderer.MultiBufferSource buffers) {
        // Only a BufferSource can be flushed; any other MultiBufferSource is left as is.
        if (buffers instanceof net.minecraft.client.renderer.MultiBufferSource.BufferSource bs) {
            bs.endBatch();
        }
    }

    /**
     * The per-draw read: while a shader pack shades the destination-shell pass, wraps the buffers so
     * geometry is clipped to the doorway frame ({@link TardisDoorwayClipVertexConsumer}). Everything
     * else passes through untouched.
     */
    public static net.minecraft.client.renderer.MultiBufferSource maybeClipBuffers(
            net.minecraft.client.renderer.MultiBufferSource src) {
        // Without a shader pack the dedicated clip shader does the clipping, so wrapping is only
        // needed on the pack path.
        if (src == null || !destShellPass() || !ShaderPackCompat.packShading()) return src;
        // No resolvable doorway frame: pass the buffers through unchanged.
        DoorRect frame = worldFrame();
        if (frame == null) return src;
        // The frame is captured once when the buffers are wrapped, and every getBuffer call gets a
        // fresh clipping consumer around the real buffer.
        return renderType -> new TardisDoorwayClipVertexConsumer(src.getBuffer(renderType), frame);
    }

    /** True while this thread is in the destination-shell pass. */
    public static boolean destShellPass() {
        return Boolean.TRUE.equals(DEST_SHELL.get());
    }

    /**
     * True during the destination-shell pass when no shader pack is shading, so the dedicated
     * {@link TardisDoorwayClipRenderType} shader does the clipping.
     */
    public static boolean useDedicatedClipShader() {
        return destShellPass() && !ShaderPackCompat.packShading();
    }

    /** Bind the doorway-shell clip for this destination-hop pass. */
    public static void bindGeoClip() {
        try {
            GL11.glDisable(GL_CLIP_DISTANCE0);
        } catch (Throwable ignored) {}
        // With keepingAll set, the aperture is cleared instead of bound, so nothing is culled.
        if (TardisDoorwayClipVertexConsumer.keepingAll()) {// keeping-all: no cull at all.
            clearIrisDoorwayPlane();
            return;
        }
        DoorRect eye = eyeFrame();
        if (eye == null) { clearIrisDoorwayPlane(); return; }

        if (ShaderPackCompat.packShading()) {
            // Pack owns the draw program: upload the aperture to the active program directly.
            uploadAperture(GL20.glGetInteger(GL20.GL_CURRENT_PROGRAM), eye);
            return;
        }
        applyCoreShader(eye);
    }

    /**
     * The doorway as an eye-space clip plane with its interior-keep offset added, or null when no
     * plane can be built.
     */
    @Nullable
    public static float[] irisDoorwayEyePlane() {
        float[] plane = eyeClipPlane();
        if (plane == null) return null;
        // Adding the keep to w moves the plane's zero set against its normal. For example,
        // (0,0,1,-2) becomes (0,0,1,-1.97), so the zero set moves from z=2 to z=1.97, and a thin
        // strip on the frame side is kept.
        return new float[] {plane[0], plane[1], plane[2], plane[3] + clipKeep()};
    }

    /**
     * The hop's doorway frame: the eye plane plus the rendering portal's camera-relative destination
     * center, rotated unit axes and half extents. Falls back to a plane-only frame when the portal
     * axes or sizes can't be resolved; {@code null} when no plane can be built.
     */
    @Nullable
    public static DoorRect worldFrame() {
        float[] plane = irisDoorwayEyePlane();
        if (plane == null) return null;
        try {
            if (!PortalRendering.isRendering()) return planeOnly(plane);
            Portal portal = PortalRendering.getRenderingPortal();
            if (portal == null || portal.getDestPos() == null) return planeOnly(plane);
            Vec3 axW = portal.getAxisW();
            Vec3 axH = portal.getAxisH();
            double width = portal.getWidth();
            double height = portal.getHeight();
            // Portals narrower or shorter than 0.001 are treated as having no usable rectangle.
            if (axW == null || axH == null || width < 1.0E-3 || height < 1.0E-3) return planeOnly(plane);
            Vector3f realAxW = unit(rotateDest(portal, axW));
            Vector3f realAxH = unit(rotateDest(portal, axH));
            if (realAxW == null || realAxH == null) return planeOnly(plane);
            Camera camera = Minecraft.getInstance().gameRenderer.getMainCamera();
            Vec3 camPos = camera.getPosition();
            Vec3 destPos = portal.getDestPos();
            return new DoorRect(
                    plane[0], plane[1], plane[2], plane[3],
                    (float) (destPos.x - camPos.x), (float) (destPos.y - camPos.y), (float) (destPos.z - camPos.z),
                    realAxW.x, realAxW.y, realAxW.z, realAxH.x, realAxH.y, realAxH.z,
                    (float) (width * 0.5), (float) (height * 0.5), true);
        } catch (Throwable ignored) {
            return planeOnly(plane);
        }
    }

    /**
     * {@link #worldFrame()} converted to the current eye space (model-view applied). {@code null} when
     * no frame can be built.
     */
    @Nullable
    public static DoorRect eyeFrame() {
        DoorRect w = worldFrame();
        if (w == null) return null;
        // A plane-only frame is returned unchanged, because its plane is already in eye space.
        if (!w.rectangle) return w;
        Matrix4f mv = RenderSystem.getModelViewMatrix();
        Vector4f c = new Vector4f(w.cx, w.cy, w.cz, 1f);
        // Axes use w = 0, so the model-view translation moves the center but not the axes.
        Vector4f ax = new Vector4f(w.wx, w.wy, w.wz, 0f);
        Vector4f ay = new Vector4f(w.hx, w.hy, w.hz, 0f);
        if (mv != null) { mv.transform(c); mv.transform(ax); mv.transform(ay); }
        // Axis lengths after transform carry any model-view scale into the half extents. With a
        // uniform scale of 2, axis length 2 and halfW 0.5 become a unit axis and halfW 1.0.
        float lx = length(ax);
        float ly = length(ay);
        if (lx < 1.0E-6f || ly < 1.0E-6f) return planeOnly(new float[] {w.px, w.py, w.pz, w.pw});
        return new DoorRect(w.px, w.py, w.pz, w.pw, c.x, c.y, c.z,
                ax.x / lx, ax.y / lx, ax.z / lx, ay.x / ly, ay.y / ly, ay.z / ly,
                w.halfW * lx, w.halfH * ly, true);
    }

    /**
     * Uploads the doorway aperture uniforms to {@code program} by name; {@code eye == null} uploads
     * {@link DoorRect#EMPTY}.
     */
    public static void uploadAperture(int program, @Nullable DoorRect eye) {
        // A program of 0 or less means none is bound, so nothing is uploaded.
        if (program <= 0) return;
        DoorRect f = eye != null ? eye : DoorRect.EMPTY;
        // Uniforms the program does not declare return -1 and are skipped. glProgramUniform writes
        // without binding the program.
        int pl = GL20.glGetUniformLocation(program, "tardis_DoorwayClipPlane");
        if (pl >= 0) GL41.glProgramUniform4f(program, pl, f.px, f.py, f.pz, f.pw);
        int c = GL20.glGetUniformLocation(program, "tardis_DoorwayCenter");
        if (c >= 0) GL41.glProgramUniform3f(program, c, f.cx, f.cy, f.cz);
        int wlc = GL20.glGetUniformLocation(program, "tardis_DoorwayAxisW");
        if (wlc >= 0) GL41.glProgramUniform3f(program, wlc, f.wx, f.wy, f.wz);
        int hlc = GL20.glGetUniformLocation(program, "tardis_DoorwayAxisH");
        if (hlc >= 0) GL41.glProgramUniform3f(program, hlc, f.hx, f.hy, f.hz);
        int hf = GL20.glGetUniformLocation(program, "tardis_DoorwayHalf");
        // Half extents of 0 tell the shader that this frame clips by plane only.
        if (hf >= 0) GL41.glProgramUniform2f(program, hf, f.rectangle ? f.halfW : 0f, f.rectangle ? f.halfH : 0f);
    }

    /** Interior-keep offset for the clip plane; vestibule hops use none. */
    private static float clipKeep() {
        return renderingVestibuleHop() ? 0.0f : FRAME_KEEP;
    }

    /** True while the rendering portal is a vestibule hop. */
    public static boolean renderingVestibuleHop() {
        try {
            if (!PortalRendering.isRendering()) return false;
            Portal portal = PortalRendering.getRenderingPortal();
            String tag = portal == null ? null : portal.portalTag;
            return tag != null && tag.endsWith(":vestibule");
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** Unbind: upload the empty frame to both the active program and the core shader. */
    public static void clearIrisDoorwayPlane() {
        // Both targets are cleared because either path may have received the aperture during
        // bindGeoClip.
        uploadAperture(GL20.glGetInteger(GL20.GL_CURRENT_PROGRAM), DoorRect.EMPTY);
        applyCoreShader(DoorRect.EMPTY);
    }

    /** Writes the doorway uniforms to the dedicated clip core shader, if it is loaded. */
    private static void applyCoreShader(DoorRect eye) {
        net.minecraft.client.renderer.ShaderInstance shader = TardisDoorwayClipRenderType.shader();
        if (shader == null) return;
        setVec4(shader, "ClipPlane", eye.px, eye.py, eye.pz, eye.pw);
        setVec3(shader, "DoorCenter", eye.cx, eye.cy, eye.cz);
        setVec3(shader, "DoorAxisW", eye.wx, eye.wy, eye.wz);
        setVec3(shader, "DoorAxisH", eye.hx, eye.hy, eye.hz);
        com.mojang.blaze3d.shaders.Uniform centered = shader.getUniform("DoorHalf");
        if (centered != null) {
            centered.set(eye.rectangle ? eye.halfW : 0f, eye.rectangle ? eye.halfH : 0f);
            centered.upload();
        }
    }

    private static void setVec4(net.minecraft.client.renderer.ShaderInstance shader, String name, float x, float y, float z, float w) {
        com.mojang.blaze3d.shaders.Uniform u = shader.getUniform(name);
        if (u != null) { u.set(x, y, z, w); u.upload(); }
    }

    private static void setVec3(net.minecraft.client.renderer.ShaderInstance shader, String name, float x, float y, float z) {
        com.mojang.blaze3d.shaders.Uniform u = shader.getUniform(name);
        if (u != null) { u.set(x, y, z); u.upload(); }
    }

    /** Frame from the plane alone (no portal axes). */
    private static DoorRect planeOnly(float[] plane) {
        // A plane-only frame has zero center, unit X/Y axes, zero half extents and rectangle
        // false.
        return new DoorRect(plane[0], plane[1], plane[2], plane[3],
                0f, 0f, 0f, 1f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, false);
    }

    /** Rotates a portal axis by the portal's rotation, if it has one. */
    private static Vector3f rotateDest(Portal portal, Vec3 axis) {
        Vector3f v = new Vector3f((float) axis.x, (float) axis.y, (float) axis.z);
        try {
            var rot = portal.getRotation();
            // With no rotation, the axis is left unrotated.
            if (rot != null && rot.toMcQuaternion() != null) new Quaternionf(rot.toMcQuaternion()).transform(v);
        } catch (Throwable ignored) {}
        return v;
    }

    @Nullable
    private static Vector3f unit(Vector3f v) {
        float len = v.length();
        // Vectors shorter than 1e-6 have no direction; null makes the caller fall back to a
        // plane-only frame.
        if (len < 1.0E-6f) return null;
        return v.div(len);
    }

    private static float length(Vector4f v) {
        // Only x, y and z count; w is ignored, since axes carry w = 0.
        return (float) Math.sqrt(v.x * v.x + v.y * v.y + v.z * v.z);
    }

    /**
     * The doorway frame on the clip plane: plane {@code px,py,pz,pw} plus, when {@code rectangle}, the
     * quad center, unit axes and half extents. A {@link #planeOnly} frame clips by the plane alone.
     */
    public static final class DoorRect {
        /** Zero plane and no rectangle. */
        public static final DoorRect EMPTY = new DoorRect(
                0f, 0f, 0f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, false);

        public final float px, py, pz, pw;
        public final float cx, cy, cz;
        public final float wx, wy, wz, hx, hy, hz;
        public final float halfW, halfH;
        public final boolean rectangle;

        public DoorRect(float px, float py, float pz, float pw,
                        float cx, float cy, float cz,
                        float wx, float wy, float wz, float hx, float hy, float hz,
                        float halfW, float halfH, boolean rectangle) {
            this.px = px; this.py = py; this.pz = pz; this.pw = pw;
            this.cx = cx; this.cy = cy; this.cz = cz;
            this.wx = wx; this.wy = wy; this.wz = wz;
            this.hx = hx; this.hy = hy; this.hz = hz;
            this.halfW = halfW; this.halfH = halfH;
            this.rectangle = rectangle;
        }
    }

    /**
     * The active clip plane in eye space: Immersive Portals' post-model-view equation when valid,
     * otherwise the pre-model-view equation transformed through the current model-view. {@code null}
     * when neither is valid.
     */
    @Nullable
    private static float[] eyeClipPlane() {
        try {
            // The post-model-view equation is already in eye space and is preferred; the world
            // equation is transformed only as a fallback.
            double[] transformed = FrontClipping.getActiveClipPlaneEquationAfterModelView();
            if (valid(transformed)) return toFloat(transformed);
            double[] world = FrontClipping.getActiveClipPlaneEquationBeforeModelView();
            if (!valid(world)) return null;
            return transformToEye(world, RenderSystem.getModelViewMatrix());
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static boolean valid(double[] eq) {
        // A plane counts as valid when its normal's squared length exceeds 1e-8, that is, a length
        // above 1e-4; w is not checked.
        return eq != null && eq.length >= 4
                && (eq[0] * eq[0] + eq[1] * eq[1] + eq[2] * eq[2]) > 1.0e-8;
    }

    private static float[] toFloat(double[] eq) {
        return new float[] {(float) eq[0], (float) eq[1], (float) eq[2], (float) eq[3]};
    }

    /** Planes transform by the inverse transpose of the model-view matrix. */
    private static float[] transformToEye(double[] worldEq, Matrix4f modelView) {
        // Without a model-view matrix the world equation is used as is.
        if (modelView == null) return toFloat(worldEq);
        Vector4f n = new Vector4f((float) worldEq[0], (float) worldEq[1], (float) worldEq[2], (float) worldEq[3]);
        // The matrix is copied before invert and transpose, so the shared model-view stays
        // unchanged. For a pure translation t, plane (n, d) becomes (n, d − n·t).
        Matrix4f invT = new Matrix4f(modelView).invert().transpose();
        invT.transform(n);
        return new float[] {n.x, n.y, n.z, n.w};
    }
}
