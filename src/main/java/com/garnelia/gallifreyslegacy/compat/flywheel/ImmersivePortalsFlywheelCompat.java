package com.garnelia.gallifreyslegacy.compat.flywheel;

import com.garnelia.gallifreyslegacy.compat.iris.ShaderPackCompat;
import com.garnelia.gallifreyslegacy.compat.portalclip.ImmersivePortalsClipCompat;

import dev.engine_room.flywheel.api.backend.RenderContext;
import dev.engine_room.flywheel.backend.gl.shader.GlProgram;
import dev.engine_room.flywheel.backend.gl.shader.ShaderType;

import java.lang.reflect.Method;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL41;

/**
 * Flywheel + Immersive Portals front-clip uniform support.
 *
 * <p>Uploads the Immersive Portals {@code iportal_ClippingEquation} uniform when each
 * Flywheel program binds.
 */
public final class ImmersivePortalsFlywheelCompat {
    /**
     * Null means not yet computed. The answer is fixed after the first call.
     */
    private static Boolean active;
    @Nullable private static Method isCreatingClientWorldM;
    private static boolean loggedReady;

    /** Shader epoch at which each secondary level last reloaded its Flywheel renderers. */
    private static final ConcurrentMap<ResourceKey<Level>, Integer> SECONDARY_SHADER_EPOCH =
            new ConcurrentHashMap<>();

    /** Levels that already had visuals invalidated this shader epoch. */
    private static final ConcurrentMap<ResourceKey<Level>, Integer> INVALIDATED_EPOCH =
            new ConcurrentHashMap<>();

    private ImmersivePortalsFlywheelCompat() {
    }

    public static void clearSessionState() {
        SECONDARY_SHADER_EPOCH.clear();
        INVALIDATED_EPOCH.clear();
    }

    /** Clear epoch-scoped invalidations without a full session reset. */
    public static void clearInvalidationMarks() {
        INVALIDATED_EPOCH.clear();
    }

    /**
     * True when a Flywheel level reload should be skipped. Skips while IP is creating a
     * client world; the physical client level always reloads, secondary levels reload
     * once per shader epoch.
     */
    public static boolean shouldSkipFlywheelLevelReload(@Nullable ClientLevel level) {
        if (!isActive() || level == null) {
            return false;
        }
        // This skip applies even to the physical client level.
        if (isImmersivePortalsCreatingClientWorld()) {
            return true;
        }
        // The physical level and levels missing from the map always reload.
        if (!ImmersivePortalsClientWorldHelper.isIpSecondaryClientLevel(level)) {
            return false;
        }
        ResourceKey<Level> dim = level.dimension();
        int epoch = ShaderPackCompat.shaderEpoch();
        Integer applied = SECONDARY_SHADER_EPOCH.get(dim);
        // The first reload in an epoch stores the epoch and proceeds, and later ones skip. For
        // example, at epoch 3 the first reload stores 3 and the second is skipped. When the epoch
        // becomes 4, one more reload runs.
        if (applied != null && applied == epoch) {
            return true;
        }
        SECONDARY_SHADER_EPOCH.put(dim, epoch);
        return false;
    }

    /**
     * True when Flywheel contraptions should draw during an Immersive Portals portal pass.
     * The physical player world is culled (return false); other levels render.
     */
    public static boolean shouldRenderFlywheelDuringPortalPass(@Nullable RenderContext context) {
        // Nothing draws unless front clipping is enabled.
        if (!isActive() || context == null || !isClippingEnabled()) {
            return false;
        }
        ClientLevel renderLevel = context.level();
        if (renderLevel == null) {
            return false;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return false;
        }
        // The second clause is false whenever the render level is the player's level, so this is
        // true only for other levels.
        return renderLevel != mc.level || ImmersivePortalsClientWorldHelper.isIpSecondaryClientLevel(renderLevel);
    }

    /**
     * Invalidate the Flywheel visuals of {@code level} at most once per shader epoch.
     */
    public static void invalidateSecondaryLevelOnce(@Nullable ClientLevel level) {
        if (!isActive() || level == null) {
            return;
        }
        ResourceKey<Level> dim = level.dimension();
        int epoch = ShaderPackCompat.shaderEpoch();
        Integer applied = INVALIDATED_EPOCH.get(dim);
        if (applied != null && applied == epoch) {
            return;
        }
        // The epoch is recorded before invalidating, so a reflective failure is not retried within
        // the same epoch.
        INVALIDATED_EPOCH.put(dim, epoch);
        invalidateLevelVisualizations(level);
    }

    /**
     * Invalidate every Flywheel visual on {@code level} so block entities/contraptions
     * re-enter the visualization manager with current shader programs.
     */
    public static void invalidateLevelVisualizations(@Nullable ClientLevel level) {
        if (!isActive() || level == null) {
            return;
        }
        try {
            // Failures are swallowed, and a null manager leaves the level untouched.
            Class<?> manager = Class.forName("dev.engine_room.flywheel.api.visualization.VisualizationManager");
            Object viz = manager.getMethod("get", LevelAccessor.class).invoke(null, level);
            if (viz != null) {
                viz.getClass().getMethod("invalidate").invoke(viz);
            }
        } catch (ReflectiveOperationException ignored) {
        }
    }

    public static boolean isActive() {
        if (active != null) {
            return active;
        }
        active = ImmersivePortalsClipCompat.isImmersivePortalsLoaded() && isFlywheelLoaded();
        return active;
    }

    /** True while IP's ClientWorldLoader is creating a client world. */
    public static boolean isImmersivePortalsCreatingClientWorld() {
        if (!isActive()) {
            return false;
        }
        try {
            if (isCreatingClientWorldM == null) {
                Class<?> loader = Class.forName("qouteall.imm_ptl.core.ClientWorldLoader");
                isCreatingClientWorldM = loader.getMethod("getIsCreatingClientWorld");
            }
            // A null or non-Boolean result counts as false.
            return Boolean.TRUE.equals(isCreatingClientWorldM.invoke(null));
        } catch (ReflectiveOperationException e) {
            return false;
        }
    }

    public static String transformVertexShader(String source, String shaderName) {
        return ImmersivePortalsClipCompat.transformVertexShader(source, shaderName);
    }

    /**
     * Upload the front-clip equation to the currently bound Flywheel program, or a
     * pass-through plane when clipping is off.
     */
    public static void onFlywheelProgramBind(GlProgram program) {
        if (!isActive()) {
            return;
        }
        // During portal rendering with clipping off, execution continues and uploads the
        // pass-through plane. That replaces any equation left in the program from an earlier
        // clipped pass.
        if (!isClippingEnabled() && !ImmersivePortalsClipCompat.isPortalRendering()) {
            return;
        }

        if (!loggedReady) {
            loggedReady = true;
        }

        // The id comes from GL's current binding rather than the argument. Zero means no program
        // is bound.
        int programId = GL20.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        if (programId == 0) {
            return;
        }

        int loc = GL20.glGetUniformLocation(programId, "iportal_ClippingEquation");
        // A negative location means the program has no such active uniform, for example a shader
        // without the clip transform.
        if (loc < 0) {
            return;
        }

        double[] equation = readClipEquationBeforeModelView();
        // Fewer than four components, or clipping off, falls through to the pass-through plane.
        if (equation != null && equation.length >= 4 && isClippingEnabled()) {
            // Sync GPU clip distance state before uploading the equation.
            ImmersivePortalsClipCompat.syncGpuClipDistance();
            // glProgramUniform4f targets the program by id, so it works without rebinding. The
            // double values are narrowed to float.
            GL41.glProgramUniform4f(programId, loc, (float) equation[0], (float) equation[1], (float) equation[2],
                    (float) equation[3]);
            return;
        }

        // Plane (0,0,0,1) keeps every vertex, effectively disabling clipping.
        GL41.glProgramUniform4f(programId, loc, 0f, 0f, 0f, 1f);
    }

    public static boolean isVertexShader(ShaderType type) {
        return ShaderType.VERTEX == type;
    }

    private static boolean isClippingEnabled() {
        try {
            Class<?> clipping = Class.forName("qouteall.imm_ptl.core.render.FrontClipping");
            // Looked up on every call without caching. A missing class or field reads as disabled.
            return clipping.getField("isClippingEnabled").getBoolean(null);
        } catch (ReflectiveOperationException e) {
            return false;
        }
    }

    private static boolean isFlywheelLoaded() {
        return ImmersivePortalsClipCompat.isModLoaded("flywheel");
    }

    /**
     * IP clip plane equation before the model-view transform, or null if unavailable.
     */
    @Nullable
    private static double[] readClipEquationBeforeModelView() {
        try {
            Class<?> clipping = Class.forName("qouteall.imm_ptl.core.render.FrontClipping");
            Object value = clipping.getField("activeClipPlaneEquationBeforeModelView").get(null);
            // A null or non-double[] value gives null.
            return value instanceof double[] arr ? arr : null;
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
