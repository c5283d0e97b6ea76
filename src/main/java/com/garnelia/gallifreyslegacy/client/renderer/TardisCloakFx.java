package com.garnelia.gallifreyslegacy.client.renderer;

import com.garnelia.gallifreyslegacy.TardisMod;
import com.garnelia.gallifreyslegacy.client.TardisDoorwayGeoCull;
import com.garnelia.gallifreyslegacy.cloak.TardisCloak;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayDeque;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL33;

/**
 * Per-TARDIS cloak visuals. Each shell keeps an animation envelope keyed by its id; while the
 * cloak state changes, a pair of horizontal clip planes sweeps over the shell and the render
 * hooks read the innermost pushed frame to decide how to slice, sample or suppress geometry.
 */
public final class TardisCloakFx {
    private TardisCloakFx() {
    }

    /**
     * percent rests at 1 when uncloaked and at -0.5 when cloaked. highPercent is percent + 0.5
     * clamped to [0, 1], so it is 1 when uncloaked and 0 when cloaked.
     */
    private static final class Anim {
        float percent = 1f;     // current sweep position
        float prevPercent = 1f; // previous tick, for render-frame lerp
        float highPercent = 1f; // sweep position 0.5 ahead, clamped to [0, 1]
        float prevHigh = 1f;    // previous tick, for render-frame lerp
        boolean cloaked;
        boolean seen;           // first sighting has been handled
        boolean animating;      // false = no sweep running, nothing is masked
        /**
         * Long.MIN_VALUE means no sample yet. stepTo does nothing until sample sets a tick.
         */
        long lastTick = Long.MIN_VALUE;
    }

    /**
     * An entry is added on the first push of each non-null id, and this class never removes one.
     */
    private static final ConcurrentHashMap<UUID, Anim> ANIMS = new ConcurrentHashMap<>();

    /** Clip heights of the sweep; {@code hasBand} is set when the two planes are far enough apart to draw a band. */
    public record Planes(float leading, float trailing, boolean hasBand) {
    }

    /** Records one vertex height while the current frame is in its measure pass. */
    public static void noteHeight(float height) {
        // With an empty stack or outside a measure pass this is a no-op. Only the innermost frame
        // records heights.
        Frame frame = STACK.peek();
        if (frame == null || !frame.measuring) {
            return;
        }
        if (height < frame.observeMin) {
            frame.observeMin = height;
        }
        if (height > frame.observeMax) {
            frame.observeMax = height;
        }
        frame.observeCount++;
    }

    /** Render state of one shell between {@link #push} and {@link #pop}. */
    private static final class Frame {
        @Nullable UUID id;
        boolean hidden;         // whole shell invisible (fully cloaked)
        boolean sweeping;       // animating this frame
        boolean lightsOff;      // shell is cloaked: lamps stay dark
        boolean band;           // the band overlay pass
        boolean measuring;      // the height sample pass
        boolean suppressLayers; // layers must not draw right now
        boolean inPass;         // a sweep pass is running: buffers get sliced
        float percent = 1f;     // sweep position, render-frame lerped
        float high = 1f;        // leading sweep position, render-frame lerped
        @Nullable Planes planes; // clip planes computed from the measured bounds
        float observeMin = Float.POSITIVE_INFINITY; // lowest sampled height
        float observeMax = Float.NEGATIVE_INFINITY; // highest sampled height
        int observeCount;
    }

    /** Nested shell frames; the innermost one is on top. */
    private static final ArrayDeque<Frame> STACK = new ArrayDeque<>();

    /** Refraction strength uploaded to the cloak shader. */
    private static final float REFRACT_AMOUNT = 0.05f;

    /** Client tick: step every envelope by one tick. */
    public static void clientTick() {
        // Does nothing without a level. Each envelope moves at most one step per game tick, and
        // stepTo ignores repeated calls within the same tick.
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }
        long now = mc.level.getGameTime();
        for (Anim anim : ANIMS.values()) {
            stepTo(anim, now);
        }
    }

    /**
     * Pushes the render state of one shell. Shells may nest, hence a stack.
     *
     * @param id         shell id, or {@code null} for a shell without a tracked envelope.
     * @param cloakedNow the current cloaked state.
     * @param worldBox   world-space bounds of this shell.
     * @param up         up direction of the shell.
     */
    public static void push(@Nullable UUID id, boolean cloakedNow, AABB worldBox, Vec3 up, float partialTick) {
        // A null id gets a throwaway envelope that is never animating. Such shells switch state at
        // once, with no sweep.
        Anim anim = sample(id, cloakedNow);
        Frame frame = new Frame();
        frame.id = id;
        frame.lightsOff = anim.cloaked;
        // A cloaked shell is hidden only once its sweep has finished. During the sweep its lamps
        // are already off.
        frame.hidden = anim.cloaked && !anim.animating;
        frame.sweeping = anim.animating;
        // When not animating, percent and high keep their default of 1.
        if (anim.animating) {
            // Render-frame easing.
            float interp = Mth.clamp(partialTick, 0f, 1f);
            frame.percent = Mth.lerp(interp, anim.prevPercent, anim.percent);
            frame.high = Mth.lerp(interp, anim.prevHigh, anim.highPercent);
        }
        // Every push needs a matching pop, or later queries read a stale frame.
        STACK.push(frame);
    }

    /** Pops the innermost shell frame. */
    public static void pop() {
        // Popping an empty stack is ignored.
        if (!STACK.isEmpty()) {
            STACK.pop();
        }
    }

    /** Opens the sample pass: buffers are sampled for height bounds and layers are suppressed until {@link #endMeasure}. */
    public static void beginMeasure() {
        Frame frame = STACK.peek();
        if (frame == null) {
            return;
        }
        // The bounds are reset so each measure pass starts from nothing. Layers stay suppressed
        // until endMeasure.
        frame.measuring = true;
        frame.inPass = true;
        frame.suppressLayers = true;
        frame.band = false;
        frame.observeMin = Float.POSITIVE_INFINITY;
        frame.observeMax = Float.NEGATIVE_INFINITY;
        frame.observeCount = 0;
    }

    /** Closes the sample pass and computes the clip planes from the observed bounds. */
    public static void endMeasure() {
        Frame frame = STACK.peek();
        if (frame == null) {
            return;
        }
        frame.measuring = false;
        frame.inPass = false;
        frame.suppressLayers = false;
        // With fewer than 24 samples or a span under 0.001, the planes keep their previous value.
        // A frame is new on every push, so that value is null and wrap then leaves buffers
        // unclipped.
        if (frame.observeCount < 24) {
            return; // too few samples: keep the previous planes
        }
        float span = frame.observeMax - frame.observeMin;
        if (span < 0.001f) {
            return;
        }
        frame.planes = planes(frame.percent, frame.high, frame.observeMin, frame.observeMax);
    }

    /** Whole shell hidden. */
    public static boolean hidden() {
        Frame f = STACK.peek();
        return f != null && f.hidden;
    }

    /** The current shell is mid-animation. */
    public static boolean sweeping() {
        Frame f = STACK.peek();
        return f != null && f.sweeping;
    }

    /** The current shell's lamps are off. */
    public static boolean lightsOff() {
        Frame f = STACK.peek();
        return f != null && f.lightsOff;
    }

    /** Emissive and other extra layers must not draw right now. */
    public static boolean suppressLayers() {
        Frame f = STACK.peek();
        return f != null && f.suppressLayers;
    }

    /** Render type for the band overlay of the given shell texture, or {@code null} without a texture. */
    @Nullable
    public static RenderType bandRenderType(ResourceLocation shell) {
        if (shell == null) {
            return null;
        }
        return TardisPhaseRenderType.phasing(shell);
    }

    /** Whether the band overlay pass is running for the current shell. */
    public static boolean bandPass() {
        Frame frame = STACK.peek();
        return frame != null && frame.band;
    }

    /** A sweep pass is running: its buffers get sliced. */
    public static boolean inPass() {
        Frame f = STACK.peek();
        return f != null && f.inPass;
    }

    /** A sweep pass is running that is neither the band nor the measure pass. */
    public static boolean solidPass() {
        Frame frame = STACK.peek();
        // The only sweep pass in which layers may draw.
        return frame != null && frame.inPass && !frame.band && !frame.measuring;
    }

    /** Planes of the current shell (set once a measure pass succeeded). */
    @Nullable
    public static Planes planes() {
        Frame frame = STACK.peek();
        return frame == null ? null : frame.planes;
    }

    /** Starts the band pass of the current shell and uploads the shader uniforms when a band exists. */
    public static void beginBand() {
        Frame frame = STACK.peek();
        if (frame == null) {
            return;
        }
        // The band flag is set even without a band. Uniforms are uploaded only when the planes are
        // far enough apart.
        frame.band = true;
        frame.measuring = false;
        frame.suppressLayers = true;
        frame.inPass = true;
        if (frame.planes != null && frame.planes.hasBand()) {
            uploadBand(frame.planes);
        }
    }

    public static void beginSolid() {
        Frame frame = STACK.peek();
        if (frame == null) {
            return;
        }
        frame.band = false;
        frame.measuring = false;
        frame.suppressLayers = false;
        frame.inPass = true;
    }

    public static void endPass() {
        Frame frame = STACK.peek();
        if (frame == null) {
            return;
        }
        frame.band = false;
        frame.measuring = false;
        frame.suppressLayers = false;
        frame.inPass = false;
    }

    /**
     * Wraps a buffer for the current shell: sampling during the measure pass, and clipping to the
     * band or to the region above the planes during a sweep pass.
     */
    public static VertexConsumer wrap(VertexConsumer normal) {
        Frame frame = STACK.peek();
        // Buffers that are already clipped are returned as they are, so repeated wrapping never
        // stacks cloak clips.
        if (frame == null || normal == null || normal instanceof TardisCloakClip) {
            return normal;
        }
        // The measure pass takes precedence over clipping.
        if (frame.measuring) {
            return TardisCloakClip.sample(normal);
        }
        if (frame.inPass && frame.planes != null) {
            // The doorway clip wraps the raw buffer, and the cloak clip wraps that result.
            normal = doorway(normal);
            return frame.band
                    ? TardisCloakClip.band(normal, frame.planes)
                    : TardisCloakClip.above(normal, frame.planes);
        }
        return normal;
    }

    /** Adds the doorway clip during the destination shell pass. */
    private static VertexConsumer doorway(VertexConsumer normal) {
        if (normal instanceof TardisDoorwayClipVertexConsumer) {
            return normal;
        }
        if (!TardisDoorwayGeoCull.destShellPass()) {
            return normal;
        }
        TardisDoorwayGeoCull.DoorRect frame = TardisDoorwayGeoCull.worldFrame();
        return frame == null ? normal : new TardisDoorwayClipVertexConsumer(normal, frame);
    }

    private static Anim sample(@Nullable UUID id, boolean cloakedNow) {
        if (id == null) {
            Anim fresh = new Anim();
            fresh.seen = true;
            fresh.cloaked = cloakedNow;
            return fresh;
        }
        Anim anim = ANIMS.computeIfAbsent(id, k -> new Anim());
        Minecraft mc = Minecraft.getInstance();
        long now = mc.level != null ? mc.level.getGameTime() : 0L;
        // A shell first seen cloaked starts a sweep from 1 towards -0.5. One first seen uncloaked
        // rests at 1.
        if (!anim.seen) {
            anim.seen = true;
            anim.cloaked = cloakedNow;
            anim.lastTick = now;
            if (cloakedNow) {
                anim.percent = 1f;
                anim.prevPercent = 1f;
                anim.highPercent = 1f;
                anim.prevHigh = 1f;
                anim.animating = true; // first seen cloaked: sweep into the cloaked state
            } else {
                anim.percent = 1f;
                anim.prevPercent = 1f;
                anim.highPercent = 1f;
                anim.prevHigh = 1f;
                anim.animating = false;
            }
            return anim;
        }
        // When the state changes, lastTick is set one tick back so the stepTo call below takes a
        // step in this same frame.
        boolean changed = anim.cloaked != cloakedNow;
        anim.cloaked = cloakedNow;
        if (changed) {
            anim.animating = true;
            // One step is due right away.
            anim.lastTick = now - 1L;
        }
        stepTo(anim, now);
        return anim;
    }

    /**
     * Advances the envelope by at most one step per call towards the target of the current
     * state; the leading position runs 0.5 ahead of the sweep position.
     */
    private static void stepTo(Anim anim, long now) {
        if (!anim.seen || anim.lastTick == Long.MIN_VALUE) {
            return;
        }
        long elapsed = now - anim.lastTick;
        if (elapsed <= 0L) {
            return;
        }
        // Never catch up on missed ticks.
        long steps = Math.min(elapsed, 1L);
        float startPercent = anim.percent; // for render-frame interpolation
        float startHigh = anim.highPercent;
        // The target is -0.5 so that the trailing position, which is percent + 0.5, reaches 0
        // exactly when the sweep arrives.
        float target = anim.cloaked ? 0f - 0.5f : 1f;
        for (long i = 0; i < steps; i++) {
            float before = anim.percent;
            // The trailing position is taken from the value before this step, so it lags one step
            // behind.
            anim.highPercent = Mth.clamp(before + 0.5f, 0f, 1f);
            anim.percent = TardisCloak.approach(before, target, 0.05f);
        }
        anim.prevPercent = startPercent;
        anim.prevHigh = startHigh;
        // The envelope counts as arrived within 1e-4 of the target.
        anim.animating = Math.abs(anim.percent - target) > 1.0e-4f;
        if (!anim.animating) {
            // At rest: snap both positions to the target.
            float high = Mth.clamp(target + 0.5f, 0f, 1f);
            anim.percent = target;
            anim.prevPercent = target;
            anim.highPercent = high;
            anim.prevHigh = high;
        }
        anim.lastTick = now;
    }

    /**
     * Maps the sweep positions onto the observed shell bounds, padded above the top by a fraction
     * of the shell height (at least 0.5 high).
     */
    private static Planes planes(float le, float fr, float observedFloor, float observedTop) {
        // percent 1 maps to the floor, and percent 0 to the padded ceiling. Negative percents land
        // above the ceiling. For example, with floor 0 and top 2, the ceiling is about 2.435, and
        // percent 0.5 gives a plane at about 1.217.
        float height = Math.max(0.5f, observedTop - observedFloor);
        float ceiling = observedTop + height * 0.2173913f;
        float span = Math.max(0.001f, ceiling - observedFloor);
        float front = observedFloor + span * (1f - le);
        float tail = observedFloor + span * (1f - fr);
        // A band exists only when the planes are more than 0.02 apart.
        return new Planes(front, tail, Math.abs(front - tail) > 0.02f);
    }

    /** Uploads screen size, time, refraction and clip planes to the cloak shader. */
    private static void uploadBand(Planes planes) {
        ShaderInstance shaderInstance = TardisCloakRenderType.shader();
        if (shaderInstance == null) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        RenderTarget mainRenderTarget = mc.getMainRenderTarget();
        // Both sizes are clamped to at least 1.
        setVec2(shaderInstance, "ScreenSize", Math.max(mainRenderTarget.width, 1), Math.max(mainRenderTarget.height, 1));
        Uniform gameTime = shaderInstance.getUniform("GameTime");
        if (gameTime != null) {
            gameTime.set(RenderSystem.getShaderGameTime());
        }
        Uniform refractAmount = shaderInstance.getUniform("RefractAmount");
        if (refractAmount != null) {
            refractAmount.set(REFRACT_AMOUNT);
        }
        // CloakPlanes: x = leading plane, y = trailing plane.
        setVec2(shaderInstance, "CloakPlanes", planes.leading(), planes.trailing());
    }

    private static void setVec2(ShaderInstance shaderInstance, String name, float x, float y) {
        Uniform uniform = shaderInstance.getUniform(name);
        if (uniform != null) {
            uniform.set(x, y);
        }
    }

    /** Copy of the main render target, registered as a texture. */
    private static final ResourceLocation SCENE_ID =
            TardisMod.id("textures/misc/cloak_scene");
    @Nullable
    private static DynamicTexture sceneDynamic;
    private static int sceneW;
    private static int sceneH;
    private static boolean sceneReady;

    /**
     * Copies the main render target into the scene texture, recreating the texture when the
     * target size changes.
     */
    private static void captureScene() {
        RenderTarget mainRenderTarget = Minecraft.getInstance().getMainRenderTarget();
        int w = mainRenderTarget.width;
        int h = mainRenderTarget.height;
        // A zero-sized target is skipped, and any existing texture is kept.
        if (w <= 0 || h <= 0) {
            return;
        }
        // On a size change the old texture is closed before its replacement is registered under
        // the same id.
        if (sceneDynamic == null || w != sceneW || h != sceneH) {
            if (sceneDynamic != null) {
                sceneDynamic.close();
                sceneDynamic = null;
                sceneReady = false;
            }
            sceneDynamic = new DynamicTexture(w, h, false);
            sceneDynamic.setFilter(true, false);
            Minecraft.getInstance().getTextureManager().register(SCENE_ID, sceneDynamic);
            sceneW = w;
            sceneH = h;
        }
        // The previous 2D binding is restored afterwards, so the texture state other code sees is
        // unchanged.
        int boundTexture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        GlStateManager._bindTexture(sceneDynamic.getId());
        // This copies from the currently bound read framebuffer at the origin, so the main target
        // must be bound for reading when this runs.
        GL11.glCopyTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, 0, 0, w, h);
        // Alpha is always read as one.
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL33.GL_TEXTURE_SWIZZLE_A, GL11.GL_ONE);
        GlStateManager._bindTexture(boundTexture);
        sceneReady = true;
    }
}
