package com.garnelia.gallifreyslegacy.client;

import com.garnelia.gallifreyslegacy.TardisMod;
import com.garnelia.gallifreyslegacy.compat.iris.ShaderPackCompat;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;

import org.lwjgl.opengl.GL11;
import org.lwjgl.system.MemoryUtil;

import qouteall.imm_ptl.core.portal.Portal;
import qouteall.imm_ptl.core.render.context_management.PortalRendering;

/**
 * Red flash that follows the Cloister Bell sound.
 *
 * <p>Two layers share one envelope: a translucent red wash over the screen while the player is
 * inside a Tardis interior, and a red quad painted into portal renders that look into a Tardis
 * interior. The envelope is played back against the time since the sound was heard, scaled by
 * the sound's pitch.
 */
public final class CloisterFlash {

    /** Clip length at pitch 1, and the envelope shape (times in seconds, amplitudes 0..1). */
    private static final double TOLL_SECONDS = 4.76;
    /** Repeats of the sound within this window are ignored. */
    private static final long RESTART_GUARD_MS = 200L;
    /**
     * Times must ascend and pair index for index with ENVELOPE_A. The last time is TOLL_SECONDS,
     * so the envelope reaches 0 exactly when the clip ends.
     */
    private static final double[] ENVELOPE_T = { 0.0, 0.03, 0.08, 0.18, 0.28, 0.33, 0.38, 0.48, 0.53, 0.58, 0.73, 0.78, 1.00, 1.30, 1.70, 2.20, 3.00, 3.80, TOLL_SECONDS };
    private static final float[] ENVELOPE_A = { 0.00f, 0.20f, 0.72f, 0.99f, 0.87f, 0.56f, 1.00f, 0.72f, 0.56f, 0.87f, 0.32f, 0.51f, 0.35f, 0.21f, 0.14f, 0.10f, 0.07f, 0.04f, 0.00f };
    /** Alpha held while the bell is ringing, between strikes. */
    private static final float REST_ALPHA = 0.18f;
    /** Alpha at the envelope's peak. */
    private static final float PEAK_ALPHA = 0.58f;

    /** How long after the last heard toll the flash keeps holding. */
    private static final long RING_HOLD_MS = 6_500L;
    /** Easing time constants (seconds) for rising and falling. */
    private static final float FADE_IN_SECONDS = 0.28f;
    private static final float FADE_OUT_SECONDS = 0.45f;

    /** {@code System.currentTimeMillis()} of the last heard toll; 0 = never/silenced. */
    private static long heardAtMs;
    /**
     * Playback speed of the envelope: at pitch 2.0 the 4.76 s shape plays out in 2.38 s.
     */
    private static float heardPitch = 1.0f;

    /** Eased 1 while the bell is ringing. */
    private static float presence;
    /** Eased 1 while the player is inside a Tardis interior. */
    private static float view;
    /**
     * 0 means not yet eased; the first ease() call only records the time.
     */
    private static long easedAtNanos;

    /** Lazily built program and buffers for the fullscreen quad. */
    private static int program;
    private static int vao;
    private static int vbo;
    /**
     * Set when compile or link fails, so a broken program is not rebuilt every frame.
     */
    private static boolean programFailed;

    private CloisterFlash() {}

    /** Starts the flash when the Cloister Bell sound plays. */
    public static void hear(SoundInstance sound) {
        if (sound == null || sound.getLocation() == null) return;
        if (!"gallifreys_legacy".equals(sound.getLocation().getNamespace())) return;
        if (!"tardis/cloister".equals(sound.getLocation().getPath())) return;
        long now = System.currentTimeMillis();
        // A heardAtMs of 0 means nothing was heard, so the first toll always passes the guard.
        if (heardAtMs != 0L && now - heardAtMs < RESTART_GUARD_MS) return;
        heardAtMs = now;
        float pitch = sound.getSound() == null ? 1.0f : sound.getPitch();
        // Near-zero pitch falls back to 1. Otherwise elapsed time would scale toward zero and
        // freeze the envelope at its start.
        heardPitch = pitch <= 0.01f ? 1.0f : pitch;
    }

    /**
     * Drops the toll time and cuts presence at once, with no fade-out; view keeps easing on its
     * own.
     */
    public static void silence() {
        heardAtMs = 0L;
        presence = 0.0f;
    }

    // =========================================================================================
    // RENDER ⇒ THE TWO LAYERS
    // =========================================================================================

    /** Fullscreen red wash, scaled by how far the player is inside a Tardis interior. */
    public static void drawRoom(GuiGraphics graphics) {
        if (scannerOpen()) return;
        float alpha = strength() * view;
        // Below 0.012 the alpha byte is at most 3, so the fill is skipped.
        if (alpha < 0.012f) return;
        int alphaBits = Mth.clamp((int) (alpha * 255.0f), 0, 255);
        // Alpha goes in the top byte over a fixed red; alpha 0.58 gives 147, so the colour is
        // 0x93C41216.
        int color = (alphaBits << 24) | 0xC41216;
        graphics.fill(0, 0, graphics.guiWidth(), graphics.guiHeight(), color);
    }

    /** Paints the red quad over the picture of a portal that looks into a Tardis interior,
     * writing to the main render target with the stencil test off. */
    public static void compositePortalPicture() {
        if (!PortalRendering.isRendering()) return;
        Portal portal = PortalRendering.getRenderingPortal();
        if (scannerOpen() || !showsInterior(portal)) return;
        float alpha = strength();
        if (alpha < 0.012f) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.getMainRenderTarget() == null) return;
        // Writes to the main target; false leaves the viewport as it is.
        mc.getMainRenderTarget().bindWrite(false);
        GlStateManager._colorMask(true, true, true, true);
        // With the stencil test off, the portal's stencil mask does not clip the quad.
        GL11.glDisable(GL11.GL_STENCIL_TEST);
        paint(alpha);
    }

    /** Paints the red quad into the current portal render, unless a shader pack is shading. */
    public static void drawPortalStencil() {
        // Under a shader pack this pass adds nothing; compositePortalPicture() is still available.
        if (ShaderPackCompat.packShading()) return;
        if (!PortalRendering.isRendering()) return;
        if (scannerOpen() || !showsInterior(PortalRendering.getRenderingPortal())) return;
        float alpha = strength();
        if (alpha < 0.012f) return;
        paint(alpha);
    }

    /** The fullscreen scanner suppresses the flash outside of portal renders. */
    private static boolean scannerOpen() {
        // During a portal render the scanner never suppresses the flash.
        return ScannerFullscreenClient.isOpen() && !PortalRendering.isRendering();
    }

    /** Whether the portal leads into a Tardis interior. */
    private static boolean showsInterior(Portal portal) {
        if (portal == null) return false;
        ResourceKey<Level> dest = portal.getDestDim();
        return dest != null && TardisClientScan.isTardisInterior(dest);
    }

    // =========================================================================================
    // ENVELOPE
    // =========================================================================================

    private static float strength() {
        ease();
        // Once presence has faded, nothing is drawn, not even the rest alpha.
        if (presence <= 0.001f) return 0.0f;
        // Worked values: with presence 1, a full strike gives 0.18 + 1 × 0.40 = 0.58, and no
        // strike gives 0.18.
        float strike = 0.0f;
        if (heardAtMs != 0L) {
            long elapsed = System.currentTimeMillis() - heardAtMs;
            // A clock that went backwards, or a toll older than the hold, adds no strike; the rest
            // alpha remains while presence eases out.
            if (elapsed >= 0L && elapsed <= RING_HOLD_MS) {
                double seconds = (elapsed / 1000.0) * heardPitch;
                if (seconds <= TOLL_SECONDS) strike = envelope(seconds);
            }
        }
        // Rest alpha always present while ringing; strikes add on top.
        return presence * (REST_ALPHA + strike * (PEAK_ALPHA - REST_ALPHA));
    }

    private static void ease() {
        long now = System.nanoTime();
        float dt = 0.0f;
        if (easedAtNanos != 0L) {
            dt = (now - easedAtNanos) / 1_000_000_000.0f;
            if (dt < 0.0f) dt = 0.0f;
            else if (dt > 0.05f) dt = 0.05f; // frame hitch ⇒ ease, don't snap
        }
        easedAtNanos = now;
        // On the first call, or when no time has passed, presence and view are left unchanged.
        if (dt <= 0.0f) return;
        // Ringing lasts the full 6.5 s hold after the last toll, whatever the pitch, so the rest
        // alpha outlives the envelope.
        boolean ringing = heardAtMs != 0L && System.currentTimeMillis() - heardAtMs <= RING_HOLD_MS;
        boolean inside = TardisClientScan.isPlayerInTardisInterior();
        presence = approach(presence, ringing ? 1.0f : 0.0f, dt, ringing);
        view = approach(view, inside ? 1.0f : 0.0f, dt, inside);
    }

    private static float approach(float current, float target, float dt, boolean rising) {
        float seconds = rising ? FADE_IN_SECONDS : FADE_OUT_SECONDS;
        // Exponential approach, independent of frame rate. With dt 0.05 while rising (0.28 s), it
        // closes 1 − e^(−0.179) ≈ 16% of the remaining gap.
        float next = current + (target - current) * (1.0f - (float) Math.exp(-dt / seconds));
        // Snaps within 0.001 so values settle at exactly 0 or 1, which strength() relies on.
        return Math.abs(target - next) < 0.001f ? target : next;
    }

    /**
     * Piecewise linear lookup. At 0.055 s, between 0.03 (0.20) and 0.08 (0.72), t = 0.5 gives
     * 0.46.
     */
    private static float envelope(double seconds) {
        int last = ENVELOPE_T.length - 1;
        if (seconds <= ENVELOPE_T[0]) return ENVELOPE_A[0];
        if (seconds >= ENVELOPE_T[last]) return ENVELOPE_A[last];
        // hi stops at the first time that is not below seconds, and never passes last.
        int hi = 1;
        while (hi < last && ENVELOPE_T[hi] < seconds) hi++;
        int lo = hi - 1;
        double span = ENVELOPE_T[hi] - ENVELOPE_T[lo];
        // Repeated times would give a zero-width span; t falls back to 0 instead of dividing by
        // it.
        float t = span <= 1.0e-6 ? 0.0f : (float) ((seconds - ENVELOPE_T[lo]) / span);
        return Mth.lerp(t, ENVELOPE_A[lo], ENVELOPE_A[hi]);
    }

    // =========================================================================================
    // GL ⇒ a fullscreen quad with its own program, VAO and VBO, drawn blended with the depth
    // test off.
    // =========================================================================================

    private static final String VERT = """
        #version 150
        in vec2 Position;
        in vec4 Color;
        out vec4 vColor;
        void main() {
          gl_Position = vec4(Position, 0.0, 1.0);
          vColor = Color;
        }
        """;
    private static final String FRAG = """
        #version 150
        in vec4 vColor;
        out vec4 fragColor;
        void main() {
          fragColor = vColor;
        }
        """;

    private static void paint(float alpha) {
        int handle = program();
        if (handle == 0) return;
        // Two triangles covering NDC; the flash strength is carried in the vertex alpha.
        float[] corners = { -1, -1, 1, -1, 1, 1, -1, -1, 1, 1, -1, 1 };
        // 6 vertices × 28 bytes: 2 position floats, 4 colour floats and 1 padding float. This is
        // native memory, freed in finally.
        ByteBuffer buffer = MemoryUtil.memAlloc(6 * 28);
        try {
            for (int i = 0; i < 6; i++) put(buffer, corners[i * 2], corners[i * 2 + 1], alpha);
            // Flip so the upload covers only the bytes written.
            buffer.flip();

            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            // Also set blending explicitly for draw buffer 0.
            org.lwjgl.opengl.GL30.glEnablei(org.lwjgl.opengl.GL30.GL_BLEND, 0);
            org.lwjgl.opengl.GL40.glBlendFunci(0,
                org.lwjgl.opengl.GL11.GL_SRC_ALPHA,
                org.lwjgl.opengl.GL11.GL_ONE_MINUS_SRC_ALPHA);
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.disableCull();

            org.lwjgl.opengl.GL30.glBindVertexArray(vao);
            org.lwjgl.opengl.GL15.glBindBuffer(org.lwjgl.opengl.GL15.GL_ARRAY_BUFFER, vbo);
            // Uploaded again on every draw because the alpha changes each frame.
            org.lwjgl.opengl.GL15.glBufferData(org.lwjgl.opengl.GL15.GL_ARRAY_BUFFER, buffer, org.lwjgl.opengl.GL15.GL_STREAM_DRAW);
            org.lwjgl.opengl.GL20.glUseProgram(handle);
            org.lwjgl.opengl.GL11.glDrawArrays(org.lwjgl.opengl.GL11.GL_TRIANGLES, 0, 6);
        } finally {
            MemoryUtil.memFree(buffer);
            // Restore the state this method changed.
            org.lwjgl.opengl.GL20.glUseProgram(0);
            org.lwjgl.opengl.GL30.glBindVertexArray(0);
            org.lwjgl.opengl.GL15.glBindBuffer(org.lwjgl.opengl.GL15.GL_ARRAY_BUFFER, 0);
            RenderSystem.enableCull();
            RenderSystem.enableDepthTest();
            RenderSystem.depthMask(true);
            // Leaves RenderSystem's current shader set to position-tex.
            RenderSystem.setShader(GameRenderer::getPositionTexShader);
        }
    }

    private static void put(ByteBuffer buffer, float x, float y, float alpha) {
        buffer.putFloat(x);
        buffer.putFloat(y);
        buffer.putFloat(0.77f);
        buffer.putFloat(0.07f);
        buffer.putFloat(0.09f);
        buffer.putFloat(alpha);
        buffer.putFloat(1.0f); // unused, fills the 28-byte stride
    }

    private static int program() {
        // The GL objects can vanish while the ids survive — validate before reuse.
        if (program != 0 && !org.lwjgl.opengl.GL20.glIsProgram(program)) {
            // The VAO and VBO were created with the program, so they are deleted and rebuilt
            // together.
            program = 0;
            programFailed = false;
            if (vao != 0) { org.lwjgl.opengl.GL30.glDeleteVertexArrays(vao); vao = 0; }
            if (vbo != 0) { org.lwjgl.opengl.GL15.glDeleteBuffers(vbo); vbo = 0; }
        }
        if (program != 0 || programFailed) return program;
        int vertex = compile(org.lwjgl.opengl.GL20.GL_VERTEX_SHADER, VERT);
        int fragment = compile(org.lwjgl.opengl.GL20.GL_FRAGMENT_SHADER, FRAG);
        if (vertex == 0 || fragment == 0) { programFailed = true; return 0; }
        int linked = org.lwjgl.opengl.GL20.glCreateProgram();
        org.lwjgl.opengl.GL20.glAttachShader(linked, vertex);
        org.lwjgl.opengl.GL20.glAttachShader(linked, fragment);
        // Locations must be bound before linking and must match indices 0 and 1 in the attribute
        // pointers below.
        org.lwjgl.opengl.GL20.glBindAttribLocation(linked, 0, "Position");
        org.lwjgl.opengl.GL20.glBindAttribLocation(linked, 1, "Color");
        org.lwjgl.opengl.GL20.glLinkProgram(linked);
        // Safe after linking; the program keeps the attached shaders until it is deleted.
        org.lwjgl.opengl.GL20.glDeleteShader(vertex);
        org.lwjgl.opengl.GL20.glDeleteShader(fragment);
        if (org.lwjgl.opengl.GL20.glGetProgrami(linked, org.lwjgl.opengl.GL20.GL_LINK_STATUS) == 0) {
            TardisMod.LOGGER.debug("Cloister flash shader failed: {}",
                org.lwjgl.opengl.GL20.glGetProgramInfoLog(linked));
            org.lwjgl.opengl.GL20.glDeleteProgram(linked);
            programFailed = true;
            return 0;
        }
        program = linked;
        vao = org.lwjgl.opengl.GL30.glGenVertexArrays();
        vbo = org.lwjgl.opengl.GL15.glGenBuffers();
        org.lwjgl.opengl.GL30.glBindVertexArray(vao);
        org.lwjgl.opengl.GL15.glBindBuffer(org.lwjgl.opengl.GL15.GL_ARRAY_BUFFER, vbo);
        org.lwjgl.opengl.GL20.glEnableVertexAttribArray(0);
        // Position takes 2 floats at offset 0, Color takes 4 floats at offset 8; the 28-byte
        // stride matches put().
        org.lwjgl.opengl.GL20.glVertexAttribPointer(0, 2, org.lwjgl.opengl.GL11.GL_FLOAT, false, 28, 0L);
        org.lwjgl.opengl.GL20.glEnableVertexAttribArray(1);
        org.lwjgl.opengl.GL20.glVertexAttribPointer(1, 4, org.lwjgl.opengl.GL11.GL_FLOAT, false, 28, 8L);
        // Unbound so later draws cannot change this VAO's attribute setup.
        org.lwjgl.opengl.GL30.glBindVertexArray(0);
        org.lwjgl.opengl.GL15.glBindBuffer(org.lwjgl.opengl.GL15.GL_ARRAY_BUFFER, 0);
        return program;
    }

    private static int compile(int type, String source) {
        int shader = org.lwjgl.opengl.GL20.glCreateShader(type);
        org.lwjgl.opengl.GL20.glShaderSource(shader, source);
        org.lwjgl.opengl.GL20.glCompileShader(shader);
        if (org.lwjgl.opengl.GL20.glGetShaderi(shader, org.lwjgl.opengl.GL20.GL_COMPILE_STATUS) == 0) {
            TardisMod.LOGGER.debug("Cloister flash stage failed: {}",
                org.lwjgl.opengl.GL20.glGetShaderInfoLog(shader));
            org.lwjgl.opengl.GL20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }
}
