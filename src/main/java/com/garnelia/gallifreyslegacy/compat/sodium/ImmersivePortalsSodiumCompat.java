/*
 * Feeds the Immersive Portals front clipping plane into Sodium or Embeddium chunk rendering so
 * terrain beyond a TARDIS doorway is cut away. isActive checks once that Immersive Portals, a
 * Sodium-family mod and two Sodium classes are all present, then caches the answer.
 * useWorldSpaceChunkClip patches chunk shader source to declare a vec4 uniform and write
 * gl_ClipDistance[0]. uploadDoorClipBeforeDraw then fills that uniform before each draw and
 * switches clip distance 0 on or off. isSectionBehindDoor applies the same plane on the CPU to
 * whole 16-block sections, and doorwayPlane is the shared gate that yields null whenever clipping
 * should not apply.
 */
package com.garnelia.gallifreyslegacy.compat.sodium;

import com.garnelia.gallifreyslegacy.client.TardisDoorwayGeoCull;
import com.garnelia.gallifreyslegacy.compat.iris.ShaderPackCompat;
import com.garnelia.gallifreyslegacy.compat.portalclip.ImmersivePortalsClipCompat;
import com.garnelia.gallifreyslegacy.compat.portalclip.ImmersivePortalsHeavyRenderCompat;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL41;

import qouteall.imm_ptl.core.render.FrontClipping;

public final class ImmersivePortalsSodiumCompat {
    public static final String GL_PROGRAM = "net.caffeinemc.mods.sodium.client.gl.shader.GlProgram";
    public static final String WORLD_RENDERER = "net.caffeinemc.mods.sodium.client.render.SodiumWorldRenderer";

    private static final String DOOR_CLIP = "tardis_DoorClip";
    /**
     * OpenGL enum value for clip distance 0, passed to glEnable and glDisable.
     */
    private static final int GL_CLIP_DISTANCE0 = 0x3000;
    /**
     * Writes the vertex's signed distance to the plane (a,b,c,d) as a*x+b*y+c*z+d; GL clips
     * geometry where that value is negative.
     */
    private static final String DOOR_CLIP_LINE =
            "gl_ClipDistance[0] = dot(position, tardis_DoorClip.xyz) + tardis_DoorClip.w;\n";

    /**
     * Stays null until the first isActive call, so the mod and classpath checks run only once.
     */
    private static Boolean active;
    private static @Nullable MethodHandle creatingClientWorld;
    /**
     * Set on any lookup or invocation failure, so the reflective call is never retried.
     */
    private static boolean creatingLookupFailed;

    private ImmersivePortalsSodiumCompat() {}

    public static boolean isActive() {
        if (active != null) return active;
        active = shouldApplyMixins();
        return active;
    }

    public static boolean isSodiumFamilyLoaded() {
        return ImmersivePortalsClipCompat.isModLoaded("sodium")
                || ImmersivePortalsClipCompat.isModLoaded("embeddium");
    }

    public static boolean shouldApplyMixins() {
        return ImmersivePortalsClipCompat.isImmersivePortalsLoaded()
                && isSodiumFamilyLoaded()
                && sodiumApisPresent();
    }

    /** Checks that the Sodium classes this compat relies on are on the classpath. */
    public static boolean sodiumApisPresent() {
        ClassLoader cl = ImmersivePortalsSodiumCompat.class.getClassLoader();
        return classResourcePresent(cl, GL_PROGRAM) && classResourcePresent(cl, WORLD_RENDERER);
    }

    /** Looks up the class file as a resource instead of loading the class. */
    private static boolean classResourcePresent(ClassLoader cl, String binaryName) {
        String path = binaryName.replace('.', '/') + ".class";
        return cl.getResource(path) != null;
    }

    public static boolean isImmersivePortalsCreatingClientWorld() {
        if (!isActive() || creatingLookupFailed) return false;
        try {
            if (creatingClientWorld == null) {
                Class<?> loader = Class.forName("qouteall.imm_ptl.core.ClientWorldLoader");
                creatingClientWorld = MethodHandles.publicLookup().findStatic(
                        loader, "getIsCreatingClientWorld", MethodType.methodType(boolean.class));
            }
            // invokeExact needs the call-site type ()boolean to match exactly, and the boolean
            // cast supplies it.
            return (boolean) creatingClientWorld.invokeExact();
        } catch (Throwable ignored) {
            creatingLookupFailed = true;
            return false;
        }
    }

    /**
     * Add GL_CLIP_DISTANCE(0) support only for chunk shaders with IP world-space position.
     */
    public static String useWorldSpaceChunkClip(@Nullable String source) {
        // Null passes through, and already-patched source is returned unchanged, so patching twice
        // is harmless.
        if (source == null || source.contains(DOOR_CLIP)) return source;
        // Only sources that mention u_RegionOffset and declare vec3 position are patched, and
        // sources using iris_ModelViewMatrix are skipped below.
        if (!source.contains("u_RegionOffset") || !source.contains("vec3 position")) return source;
        if (source.contains("iris_ModelViewMatrix")) return source;

        String declared = insertAfterVersion(source, "uniform vec4 " + DOOR_CLIP + ";\n");
        // The clip line goes just before the last closing brace, so it runs at the end of the last
        // function in the source. With no brace, the unpatched original is returned.
        int end = declared.lastIndexOf('}');
        if (end < 0) return source;
        return declared.substring(0, end) + DOOR_CLIP_LINE + declared.substring(end);
    }

    /** Upload per-draw door plane and toggle {@code GL_CLIP_DISTANCE0}. */
    public static void uploadDoorClipBeforeDraw() {
        if (!isActive()) return;

        int program = GL20.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        // Zero means no program is bound.
        if (program == 0) return;

        int loc = GL20.glGetUniformLocation(program, DOOR_CLIP);
        // Negative when the bound program does not declare the uniform.
        if (loc < 0) return;

        double[] equation = doorwayPlane();
        if (equation == null) {
            // (0,0,0,1) makes every distance 1, so nothing is clipped whether or not clip distance
            // 0 is currently enabled. The enable state is left as it was.
            GL41.glProgramUniform4f(program, loc, 0f, 0f, 0f, 1f);
            return;
        }

        // glProgramUniform4f writes straight into the given program and does not depend on which
        // program is bound.
        GL41.glProgramUniform4f(
                program, loc,
                (float) equation[0],
                (float) equation[1],
                (float) equation[2],
                (float) equation[3]);
        // During the destination shell pass the plane is still uploaded, but clipping is switched
        // off.
        if (TardisDoorwayGeoCull.destShellPass()) {
            GL11.glDisable(GL_CLIP_DISTANCE0);
        } else {
            GL11.glEnable(GL_CLIP_DISTANCE0);
        }
    }

    /**
     * Tests the corner of the 16-block box that lies furthest along the plane normal, with
     * coordinates made relative to the camera. If even that corner is more than 0.05 behind the
     * plane, the whole section is. Example: normal (1,0,0), d 0, camera x 100, origin x 80 gives
     * maxX -4, so signed is -4 and the result is true. Origin x 90 gives maxX 6, so the result is
     * false.
     */
    public static boolean isSectionBehindDoor(int originX, int originY, int originZ) {
        double[] equation = doorwayPlane();
        if (equation == null) return false;

        Minecraft mc = Minecraft.getInstance();
        // Returns false before a camera exists.
        if (mc.gameRenderer == null || mc.gameRenderer.getMainCamera() == null) return false;

        Vec3 camera = mc.gameRenderer.getMainCamera().getPosition();
        double nx = equation[0];
        double ny = equation[1];
        double nz = equation[2];
        double minX = originX - camera.x;
        double minY = originY - camera.y;
        double minZ = originZ - camera.z;
        double maxX = minX + 16.0;
        double maxY = minY + 16.0;
        double maxZ = minZ + 16.0;

        double px = nx >= 0.0 ? maxX : minX;
        double py = ny >= 0.0 ? maxY : minY;
        double pz = nz >= 0.0 ? maxZ : minZ;
        double signed = nx * px + ny * py + nz * pz + equation[3];
        return signed < -0.05;
    }

    /**
     * Returns null when inactive, when a shader pack shades the world, when no clipped portal
     * render is running, or during scanner-picture passes. isSectionBehindDoor treats the returned
     * plane as relative to the camera.
     */
    private static @Nullable double[] doorwayPlane() {
        if (!isActive()
            || ShaderPackCompat.packShading()
            || !ImmersivePortalsClipCompat.isPortalRendering()
            || !ImmersivePortalsClipCompat.isClippingEnabled()
            || ImmersivePortalsHeavyRenderCompat.scannerPicturePass()
            || ImmersivePortalsHeavyRenderCompat.doorwayInsideScannerPicture()) {
            return null;
        }
        double[] eq;
        try {
            eq = FrontClipping.getActiveClipPlaneEquationBeforeModelView();
        } catch (Throwable ignored) {
            return null;
        }
        if (eq == null || eq.length < 4) return null;
        // Rejects a normal whose squared length is below 1e-8, because such a plane is degenerate.
        if (eq[0] * eq[0] + eq[1] * eq[1] + eq[2] * eq[2] < 1.0e-8) return null;
        return eq;
    }

    private static String insertAfterVersion(String source, String declaration) {
        // GLSL requires #version to come first, so the declaration goes on the line after it.
        // Without #version it goes before void main, and with neither the source is unchanged.
        int version = source.indexOf("#version");
        if (version < 0) {
            int main = source.indexOf("void main");
            if (main < 0) return source;
            return source.substring(0, main) + declaration + source.substring(main);
        }
        int lineEnd = source.indexOf('\n', version);
        // If #version is the last line and has no newline, the declaration is appended after a
        // newly added newline.
        if (lineEnd < 0) return source + "\n" + declaration;
        return source.substring(0, lineEnd + 1) + declaration + source.substring(lineEnd + 1);
    }
}
