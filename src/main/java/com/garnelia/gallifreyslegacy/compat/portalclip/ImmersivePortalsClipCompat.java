package com.garnelia.gallifreyslegacy.compat.portalclip;

import com.garnelia.gallifreyslegacy.TardisMod;
import com.garnelia.gallifreyslegacy.client.TardisDoorwayGeoCull;
import com.garnelia.gallifreyslegacy.compat.iris.ShaderPackCompat;
import com.mojang.blaze3d.shaders.Program;
import com.mojang.blaze3d.systems.RenderSystem;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.LoadingModList;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL32;
import org.lwjgl.opengl.GL41;

import qouteall.imm_ptl.core.render.FrontClipping;
import qouteall.imm_ptl.core.render.ShaderCodeTransformation;

/**
 * Holds only static members, so its caches and cached handles are shared by every shader compile
 * and every draw in the client.
 */
public final class ImmersivePortalsClipCompat {
    /**
     * Exact declaration text for the mirrored clip varying. hasClipVaryingDecl matches these
     * strings literally, and usesLegacyVarying picks between the in/out forms and the varying form
     * from the GLSL version.
     */
    private static final String CLIP_VARYING_OUT = "out float iportal_ClipDistance;";

    private static final String CLIP_VARYING_IN = "in float iportal_ClipDistance;";

    /**
     * Used for both stages when the source declares #version 110 or 120, since those versions take
     * varying instead of in/out.
     */
    private static final String CLIP_VARYING_LEGACY = "varying float iportal_ClipDistance;";

    /** Matches void main() { with optional void / extra spaces. */
    private static final Pattern MAIN_OPEN_PATTERN =
            Pattern.compile("void\\s+main\\s*\\(\\s*(?:void)?\\s*\\)\\s*\\{", Pattern.MULTILINE);

    /**
     * Only 110 and 120 count as legacy. "#version 120" matches, while "#version 150" and "#version
     * 330 core" do not. The \b also rejects "#version 1200", because the character after 120 is a
     * digit.
     */
    private static final Pattern LEGACY_GLSL_VERSION = Pattern.compile("#version\\s+(110|120)\\b");

    /**
     * Group 1 holds the right-hand side of the first gl_ClipDistance[0] write, up to its
     * semicolon. For "gl_ClipDistance[0] = dot(p, e.xyz) + e.w;" it captures "dot(p, e.xyz) +
     * e.w".
     */
    private static final Pattern CLIP_WRITE =
            Pattern.compile("gl_ClipDistance\\[0]\\s*=\\s*([^;]+);");

    /** Shader keys whose vertex stage carries iportal_ClipDistance, plus log-once markers. */
    private static final ConcurrentHashMap<String, Boolean> VERTEX_CLIP_NAMES =
            new ConcurrentHashMap<>();

    /**
     * Maps a program id to whether its clip plane is taken in eye space. rememberCompiledProgram
     * and isEyeSpaceProgram fill it. dropProgramCaches removes single ids, and
     * onShaderProgramsReloaded empties it, because GL may reuse a freed id for a new program.
     */
    private static final ConcurrentHashMap<Integer, Boolean> EYE_SPACE_BY_PROGRAM =
            new ConcurrentHashMap<>();

    /**
     * Null until the first isImmersivePortalsLoaded call; after that the answer stays fixed for
     * the session.
     */
    private static Boolean ipLoaded;

    /**
     * Cached reflective handle to FrontClipping.isClippingEnabled. It stays null while the lookup
     * fails, so each call tries the lookup again.
     */
    private static Field clippingEnabledF;

    /**
     * Cached handle to FrontClipping's private eye-space plane field; writeAfterModelView makes it
     * accessible once.
     */
    private static Field afterModelViewF;

    /**
     * Set by ensurePortalRenderHandles; a null value makes isPortalRendering answer false.
     */
    private static MethodHandle portalIsRendering;

    /**
     * Optional handle; when null, only the isRendering handle decides.
     */
    private static MethodHandle portalGetLayer;

    /**
     * Sticky flag: once set, neither isPortalRendering nor ensurePortalRenderHandles tries the
     * reflective lookup again.
     */
    private static boolean portalRenderLookupFailed;

    private ImmersivePortalsClipCompat() {}

    public static boolean isImmersivePortalsLoaded() {
        // Any of the three mod ids counts as loaded. Because the first answer is cached, a call
        // made before the mod lists are ready still fixes the result for later calls.
        if (ipLoaded != null) {
            return ipLoaded;
        }

        ipLoaded =
                isModLoaded("immersive_portals_core")
                        || isModLoaded("imm_ptl")
                        || isModLoaded("imm_ptl_core");

        return ipLoaded;
    }

    /* ================= MOD LOAD CHECK ================= */

    public static boolean isModLoaded(String modId) {
        // When ModList is not yet available (null), LoadingModList answers from the mod files
        // found during loading. If neither list exists, the mod counts as absent.
        ModList mods = ModList.get();
        if (mods != null) {
            return mods.isLoaded(modId);
        }

        LoadingModList loading = LoadingModList.get();
        return loading != null && loading.getModFileById(modId) != null;
    }

    /* ================= PORTAL RENDER STATE ================= */

    /**
     * Looks up {@code PortalRendering} reflectively. A failed lookup is remembered and treated as
     * "not portal rendering" from then on.
     */
    public static boolean isPortalRendering() {
        if (!isImmersivePortalsLoaded() || portalRenderLookupFailed) {
            return false;
        }

        // invokeExact needs the call site to match the handle type exactly, and the (boolean) and
        // (int) casts give ()boolean and ()int. A mismatch, or any other throw, ends in the catch,
        // which turns lookups off for good.
        try {
            ensurePortalRenderHandles();
            if (portalIsRendering == null) {
                return false;
            }
            if ((boolean) portalIsRendering.invokeExact()) {
                return true;
            }
            // Without getPortalLayer, only isRendering decides. With it, a layer above zero also
            // counts as portal rendering, e.g. 1 gives true and 0 gives false.
            if (portalGetLayer == null) {
                return false;
            }
            return (int) portalGetLayer.invokeExact() > 0;
        } catch (Throwable t) {
            // Catches every failure, including a ClassNotFoundException from
            // ensurePortalRenderHandles, and records it in the sticky flag.
            portalRenderLookupFailed = true;
            return false;
        }
    }

    private static void ensurePortalRenderHandles() throws Throwable {
        // Resolves the handles once. A missing class or isRendering method throws up to
        // isPortalRendering, while a missing getPortalLayer only leaves that handle null.
        if (portalIsRendering != null || portalRenderLookupFailed) {
            return;
        }

        Class<?> portalRendering =
                Class.forName("qouteall.imm_ptl.core.render.context_management.PortalRendering");

        // publicLookup sees only public members of public classes, so both methods must be public
        // statics.
        MethodHandles.Lookup lookup = MethodHandles.publicLookup();
        portalIsRendering =
                lookup.findStatic(portalRendering, "isRendering", MethodType.methodType(boolean.class));

        try {
            portalGetLayer =
                    lookup.findStatic(portalRendering, "getPortalLayer", MethodType.methodType(int.class));
        } catch (NoSuchMethodException | IllegalAccessException ignored) {
            // Optional: treat non-zero layers as portal rendering when available.
            portalGetLayer = null;
        }
    }

    /* ====================================================================== */
    /* Vanilla / modded shader GPU clip transforms                            */
    /* ====================================================================== */

    public static String applyGpuClipPatch(Program.Type type, String shaderName, String source) {
        // Entry point for compile-time patching. Null inputs, portal overlay shaders and Iris
        // post-process programs come back unchanged.
        if (source == null || shaderName == null || type == null) {
            return source;
        }
        if (skipOverlayShader(shaderName)) {
            return source;
        }
        if (isIrisPostProcessProgram(shaderName)) {
            return source;
        }

        // Vertex order matters. The portal-library pass runs first, so the macOS soft-clip step
        // can find its gl_ClipDistance[0] write and mirror it. finishVanillaClip then adds a write
        // only if none exists yet.
        if (type == Program.Type.VERTEX) {
            source = applyImmPtlYaml(type, shaderName, source);
            source = applyAppleSoftClipOnOsx(type, shaderName, source);
            source = applyTardisDoorwayEyeClip(type, shaderName, source);
            return finishVanillaClip(type, shaderName, source);
        }

        // Fragment stages receive only the discard-side patches; any other stage type is returned
        // as is.
        if (type == Program.Type.FRAGMENT) {
            source = applyAppleSoftClipOnOsx(type, shaderName, source);
            return applyTardisDoorwayEyeClip(type, shaderName, source);
        }

        return source;
    }

    /* ====================================================================== */
    /* TARDIS doorway eye clip                                                */
    /* ====================================================================== */

    /**
     * Discards entity and block fragments that lie behind the doorway plane inside the doorway
     * rectangle, tested in view space.
     */
    static String applyTardisDoorwayEyeClip(Program.Type type, String shaderName, String source) {
        // The doorway uniform name marks a source that is already patched, so repeated calls leave
        // it alone.
        if (source == null || source.contains("tardis_DoorwayClipPlane")) {
            return source;
        }
        String key = clipProgramKey(shaderName);
        // Both the derived key and the raw name are tried. For example,
        // "shaders/gbuffers_block.vsh" qualifies through its key "gbuffers_block" under the block
        // rule.
        if (!isTardisDoorwayClipProgram(key) && !isTardisDoorwayClipProgram(shaderName)) {
            return source;
        }
        if (type == Program.Type.VERTEX) {
            return injectDoorwayClipVertex(source);
        }
        if (type == Program.Type.FRAGMENT) {
            return injectDoorwayClipFragment(source);
        }
        return source;
    }

    private static String injectDoorwayClipVertex(String source) {
        // The GLSL version decides whether the doorway outputs are declared as varying or as out.
        boolean legacy = usesLegacyVarying(source);
        String decls =
                "uniform vec4 tardis_DoorwayClipPlane;\n"
                        + "uniform vec3 tardis_DoorwayCenter;\n"
                        + "uniform vec3 tardis_DoorwayAxisW;\n"
                        + "uniform vec3 tardis_DoorwayAxisH;\n"
                        + "uniform vec2 tardis_DoorwayHalf;\n"
                        + (legacy
                                ? "varying float tardis_DoorwayClipDistance;\n"
                                        + "varying vec4 tardis_DoorwayAperture;\n"
                                : "out float tardis_DoorwayClipDistance;\n"
                                        + "out vec4 tardis_DoorwayAperture;\n");
        // Declarations go before main, and main is then searched again in the patched text,
        // because the insert shifted every offset. If no main header is found, the original source
        // is returned without the declarations.
        String patched = insertBeforeMain(source, decls);
        Matcher main = MAIN_OPEN_PATTERN.matcher(patched);
        if (!main.find()) {
            return source;
        }
        // Names are probed in the original source. If either the position or the model-view name
        // is unknown, the body writes neutral values (distance 1.0, aperture all -1.0), on which
        // the fragment gate never discards.
        String pos = doorwayPositionName(source);
        String mv = doorwayModelViewName(source);
        // Each aperture component is the signed distance of the view position from a plane through
        // the eye origin and one doorway edge, where the edges lie at center ± half-width along
        // AxisW and center ± half-height along AxisH. DoorSide flips all four signs by which side
        // of the eye the door faces. A near-zero plane normal resets both outputs to the neutral
        // values.
        String body;
        if (pos == null || mv == null) {
            body =
                    "tardis_DoorwayClipDistance = 1.0;\n    tardis_DoorwayAperture = vec4(-1.0);";
        } else {
            // Eye-space rectangle approximation: edge tests use the destination basis and
            // center in view space.
            body =
                    "vec4 tardis_DoorwayView = " + mv + " * vec4(" + pos + ", 1.0);\n"
                            + "    tardis_DoorwayClipDistance = dot(tardis_DoorwayView.xyz, tardis_DoorwayClipPlane.xyz) + tardis_DoorwayClipPlane.w;\n"
                            + "    vec3 tardis_DoorW = tardis_DoorwayAxisW * tardis_DoorwayHalf.x;\n"
                            + "    vec3 tardis_DoorH = tardis_DoorwayAxisH * tardis_DoorwayHalf.y;\n"
                            + "    float tardis_DoorSide = dot(cross(tardis_DoorwayAxisW, tardis_DoorwayAxisH), tardis_DoorwayCenter) < 0.0 ? -1.0 : 1.0;\n"
                            + "    tardis_DoorwayAperture = tardis_DoorSide * vec4(\n"
                            + "        dot(cross(tardis_DoorwayAxisH, tardis_DoorwayCenter - tardis_DoorW), tardis_DoorwayView.xyz),\n"
                            + "        dot(cross(tardis_DoorwayCenter + tardis_DoorW, tardis_DoorwayAxisH), tardis_DoorwayView.xyz),\n"
                            + "        dot(cross(tardis_DoorwayCenter - tardis_DoorH, tardis_DoorwayAxisW), tardis_DoorwayView.xyz),\n"
                            + "        dot(cross(tardis_DoorwayAxisW, tardis_DoorwayCenter + tardis_DoorH), tardis_DoorwayView.xyz));\n"
                            + "    if (dot(tardis_DoorwayClipPlane.xyz, tardis_DoorwayClipPlane.xyz) < 1.0e-8) {\n"
                            + "        tardis_DoorwayClipDistance = 1.0;\n"
                            + "        tardis_DoorwayAperture = vec4(-1.0);\n"
                            + "    }";
        }
        // The body goes directly after the opening brace of main, so it runs before the shader's
        // own statements.
        return patched.substring(0, main.end())
                + "\n    "
                + body
                + patched.substring(main.end());
    }

    private static String injectDoorwayClipFragment(String source) {
        // The fragment stage needs only the plane and the half extents, plus the two interpolated
        // inputs from the vertex stage.
        boolean legacy = usesLegacyVarying(source);
        String decls =
                "uniform vec4 tardis_DoorwayClipPlane;\n"
                        + "uniform vec2 tardis_DoorwayHalf;\n"
                        + (legacy
                                ? "varying float tardis_DoorwayClipDistance;\n"
                                        + "varying vec4 tardis_DoorwayAperture;\n"
                                : "in float tardis_DoorwayClipDistance;\n"
                                        + "in vec4 tardis_DoorwayAperture;\n");
        String patched = insertBeforeMain(source, decls);
        // Discards only when the plane normal is non-degenerate, the fragment lies behind the
        // plane, both half extents are positive and all four aperture values are positive. With
        // Half (0.5, 1.0), distance -0.2 and aperture (0.1, 0.3, 0.2, 0.4) the fragment is
        // dropped, and any aperture value of 0 or below keeps it.
        String gated =
                "if (dot(tardis_DoorwayClipPlane.xyz, tardis_DoorwayClipPlane.xyz) > 1.0e-8 && tardis_DoorwayClipDistance < 0.0 && tardis_DoorwayHalf.x > 0.0 && tardis_DoorwayHalf.y > 0.0 && all(greaterThan(tardis_DoorwayAperture, vec4(0.0)))) discard;";
        if (patched.contains(gated)) {
            return patched;
        }
        Matcher main = MAIN_OPEN_PATTERN.matcher(patched);
        if (!main.find()) {
            return source;
        }
        return patched.substring(0, main.end()) + "\n    " + gated + patched.substring(main.end());
    }

    /**
     * Substring probes run in a fixed order, so iris_Position wins over any vanilla Position. A
     * vec4 Position returns "Position.xyz", so the later vec4(pos, 1.0) still builds a vec4.
     */
    private static String doorwayPositionName(String source) {
        if (source.contains("iris_Position")) {
            return "iris_Position";
        }
        if (source.contains("vaPosition")) {
            return "vaPosition";
        }
        if (source.contains("in vec4 Position") || source.contains("attribute vec4 Position")) {
            return "Position.xyz";
        }
        if (source.contains("in vec3 Position") || source.contains("attribute vec3 Position")) {
            return "Position";
        }
        if (source.contains("in vec3 position") || source.contains("attribute vec3 position")) {
            return "position";
        }
        return null;
    }

    private static String doorwayModelViewName(String source) {
        // Probes run in a fixed order, so iris_ModelViewMat wins when a source names several
        // matrices. The returned name is multiplied directly into the position.
        if (source.contains("iris_ModelViewMat")) {
            return "iris_ModelViewMat";
        }
        if (source.contains("uniform mat4 ModelViewMat")) {
            return "ModelViewMat";
        }
        if (source.contains("modelViewMatrix")) {
            return "modelViewMatrix";
        }
        if (source.contains("gl_ModelViewMatrix")) {
            return "gl_ModelViewMatrix";
        }
        if (source.contains("gbufferModelView") && !onlyInverseModelView(source)) {
            return "gbufferModelView";
        }
        return null;
    }

    private static boolean onlyInverseModelView(String source) {
        int named = 0;
        int from = 0;
        while (true) {
            int at = source.indexOf("gbufferModelView", from);
            if (at < 0) {
                return named == 0;
            }
            boolean inverse = source.startsWith("gbufferModelViewInverse", at);
            if (!inverse) {
                return false;
            }
            named++;
            from = at + "gbufferModelView".length();
        }
    }

    /* ====================================================================== */
    /* IP YAML / fallbacks — fires on vanilla AND modded                    */
    /* ====================================================================== */

    /**
     * Runs ImmPtl's ShaderCodeTransformation under the program key (and its iris_ variant); when
     * neither changes the source, vertex stages fall back to the Iris layout and vanilla clip
     * injections.
     */
    public static String applyImmPtlYaml(Program.Type type, String shaderName, String source) {
        // Does nothing without the portal library, for blank sources, or for Iris post-process
        // programs.
        if (!isImmersivePortalsLoaded() || source == null || source.isBlank() || shaderName == null) {
            return source;
        }
        if (isIrisPostProcessProgram(shaderName)) {
            return source;
        }
        // A source that already mentions the clip uniform and writes gl_ClipDistance[0] counts as
        // transformed.
        if (source.contains("iportal_ClippingEquation") && source.contains("gl_ClipDistance[0]")) {
            return source;
        }

        String name = clipProgramKey(shaderName);
        if (name == null || name.isBlank()) {
            return source;
        }

        // ShaderCodeTransformation is tried under the key and then under "iris_" plus the key. A
        // changed result gets the vanilla write added under the plain key. Anything the library
        // throws is logged at debug level, and processing falls through to the fallbacks.
        try {
            String transformed = ShaderCodeTransformation.transform(type, name, source);
            if (transformed != null && !transformed.equals(source)) {
                logYaml(name);
                return finishVanillaClip(type, name, transformed);
            }
            if (!name.startsWith("iris_")) {
                transformed = ShaderCodeTransformation.transform(type, "iris_" + name, source);
                if (transformed != null && !transformed.equals(source)) {
                    logYaml("iris_" + name);
                    return finishVanillaClip(type, name, transformed);
                }
            }
        } catch (Throwable t) {
            TardisMod.LOGGER.debug("ImmPtl yaml clip skipped for {}: {}", name, t.toString());
        }

        // Vertex stages then try the Iris layout injection, and otherwise go to the vanilla clip
        // write. Fragment stages come back unchanged.
        if (type == Program.Type.VERTEX) {
            String fallback = applyIrisLayoutFallback(name, source);
            if (fallback != null && !fallback.equals(source)) {
                return finishVanillaClip(type, name, fallback);
            }
            return finishVanillaClip(type, name, source);
        }
        return source;
    }

    public static String finishVanillaClip(Program.Type type, String shaderName, String source) {
        // Non-vertex stages, and any source that already writes gl_ClipDistance[0], are left
        // alone, so calling this again changes nothing.
        if (type != Program.Type.VERTEX || source == null || source.contains("gl_ClipDistance[0]")) {
            return source;
        }
        String key = clipProgramKey(shaderName);
        if (key == null || key.isBlank()) {
            return source;
        }

        if (isVanillaSkyOrCloudShader(key)) {
            // Sky/cloud clip distance stays defined but never clips.
            return injectClipLine(
                    source, null, "gl_ClipDistance[0] = 1.0;");
        }

        // Entity shaders with a Position attribute get distance = dot(Position.xyz, plane.xyz) +
        // plane.w. For example, plane (0, 1, 0, -2) with Position.y 5 gives 3, which keeps the
        // vertex.
        if (isVanillaEntityShader(key) && hasVanillaPositionAttrib(source)) {
            return injectClipLine(
                    source,
                    "uniform vec4 iportal_ClippingEquation;",
                    "gl_ClipDistance[0] = dot(Position.xyz, iportal_ClippingEquation.xyz) + iportal_ClippingEquation.w;");
        }

        return source;
    }

    /**
     * Matching runs on clipStem, so case and an iris_ prefix are ignored.
     */
    private static boolean isVanillaEntityShader(String key) {
        String n = clipStem(key);
        return n.startsWith("rendertype_entity")
                || n.startsWith("rendertype_item_entity")
                || n.equals("rendertype_eyes")
                || n.equals("rendertype_armor_cutout_no_cull");
    }

    private static boolean hasVanillaPositionAttrib(String source) {
        return source.contains("in vec3 Position")
                || source.contains("in vec4 Position")
                || source.contains("attribute vec3 Position")
                || source.contains("attribute vec4 Position");
    }

    /**
     * Only exact stems count, e.g. "rendertype_sky" or "position_tex", but not "position_color".
     */
    private static boolean isVanillaSkyOrCloudShader(String key) {
        String n = clipStem(key);
        return n.equals("position")
                || n.equals("position_tex")
                || n.equals("rendertype_clouds")
                || n.equals("clouds")
                || n.equals("rendertype_sky");
    }

    /**
     * Lowercases the key and drops a leading iris_, e.g. "IRIS_Rendertype_Sky" becomes
     * "rendertype_sky".
     */
    private static String clipStem(String key) {
        String n = key.toLowerCase(Locale.ROOT);
        if (n.startsWith("iris_")) {
            n = n.substring(5);
        }
        return n;
    }

    private static String injectClipLine(String source, @Nullable String uniform, String line) {
        // The uniform is added only when the source never mentions iportal_ClippingEquation. main
        // is then found again, because the insert moved the header. The clip line goes right after
        // the opening brace.
        Matcher main = MAIN_OPEN_PATTERN.matcher(source);
        if (!main.find()) {
            return source;
        }
        String patched = source;
        if (uniform != null && !patched.contains("iportal_ClippingEquation")) {
            patched = patched.substring(0, main.start()) + uniform + "\n" + patched.substring(main.start());
            main = MAIN_OPEN_PATTERN.matcher(patched);
            if (!main.find()) {
                return source;
            }
        }
        String body = "\n    " + line;
        return patched.substring(0, main.end())
                + body
                + patched.substring(main.end());
    }

    private static String applyIrisLayoutFallback(String name, String source) {
        // Applies only to entity-like Iris programs whose source names both iris_Position and
        // iris_ModelViewMat.
        if (!isEntityLikeIrisProgram(name)) {
            return source;
        }
        if (!source.contains("iris_Position") || !source.contains("iris_ModelViewMat")) {
            return source;
        }
        if (!MAIN_OPEN_PATTERN.matcher(source).find()) {
            return source;
        }
        // The world variant needs both gbufferModelViewInverse and iris_ChunkOffset. It maps the
        // chunk-offset position through the model-view and then its inverse, and tests the result.
        // Without both, the eye-space position is tested.
        boolean world =
                source.contains("gbufferModelViewInverse") && source.contains("iris_ChunkOffset");
        String inject =
                world
                        ?
                        "uniform vec4 iportal_ClippingEquation;\n"
                                + "void main() {\n"
                                + "    vec3 _ipl_worldPos = (gbufferModelViewInverse * iris_ModelViewMat * vec4(iris_Position + iris_ChunkOffset, 1.0)).xyz;\n"
                                + "    gl_ClipDistance[0] = dot(_ipl_worldPos, iportal_ClippingEquation.xyz) + iportal_ClippingEquation.w;\n"
                        :
                        "uniform vec4 iportal_ClippingEquation;\n"
                                + "void main() {\n"
                                + "    vec3 _ipl_eyePos = (iris_ModelViewMat * vec4(iris_Position, 1.0)).xyz;\n"
                                + "    gl_ClipDistance[0] = dot(_ipl_eyePos, iportal_ClippingEquation.xyz) + iportal_ClippingEquation.w;\n";
        Matcher main = MAIN_OPEN_PATTERN.matcher(source);
        if (!main.find()) {
            return source;
        }
        // The inject text replaces the matched header, so "void main(void) {" becomes the uniform
        // line, then "void main() {", then the clip write.
        String patched = source.substring(0, main.start()) + inject + source.substring(main.end());
        logYaml(name + (world ? " (iris-world fallback)" : " (iris-eye fallback)"));
        return patched;
    }

    private static boolean isTardisDoorwayClipProgram(String name) {
        // Entity-like programs qualify first. Otherwise the lowercased name without iris_ must be
        // a block or block-entity program.
        if (isEntityLikeIrisProgram(name)) {
            return true;
        }
        if (name == null || name.isBlank()) {
            return false;
        }
        String n = name.toLowerCase(Locale.ROOT);
        if (n.startsWith("iris_")) {
            n = n.substring(5);
        }
        // Block and block-entity programs are clipped as well.
        return n.startsWith("gbuffers_block")
                || n.startsWith("block_entity")
                || n.equals("block");
    }

    private static boolean isEntityLikeIrisProgram(String name) {
        // Exclusions are checked first, so "shadow_entities" is rejected even though it contains
        // "entities". "hand_text" is rejected before the "hand_" rule, while "iris_hand_water"
        // becomes "hand_water" and is accepted.
        if (name == null || name.isBlank()) {
            return false;
        }
        String n = name.toLowerCase(Locale.ROOT);
        if (n.startsWith("iris_")) {
            n = n.substring(5);
        }
        if (n.startsWith("shadow")
                || n.startsWith("sky_")
                || n.startsWith("composite")
                || n.startsWith("deferred")
                || n.startsWith("final")
                || n.startsWith("dh_")
                || n.contains("color_space")
                || n.equals("basic")
                || n.startsWith("basic_")
                || n.equals("textured")
                || n.startsWith("textured_")
                || n.equals("sps")
                || n.startsWith("text")
                || n.startsWith("clouds")
                || n.equals("weather")
                || n.equals("crumbling")
                || n.equals("glint")
                || n.equals("lines")
                || n.equals("leash")
                || n.equals("lightning")
                || n.equals("beacon")
                || n.contains("compat")
                || n.contains("mekanism")
                || n.contains("flame")) {
            return false;
        }
        if (n.startsWith("hand_text")) {
            return false;
        }
        return n.startsWith("entities_")
                || n.equals("entities")
                || n.contains("entities")
                || n.startsWith("gbuffers_entities")
                || n.startsWith("hand_")
                || n.equals("hand")
                || n.startsWith("armor_");
    }

    private static void logYaml(String name) {
        // Logged at info level on every call, once for each source the library or a fallback
        // changed.
        TardisMod.LOGGER.info("Re-applied ImmPtl ShaderCodeTransformation to {}", name);
    }

    private static String clipProgramKey(String name) {
        // Worked trace for "minecraft:shaders/core/rendertype_entity_solid.vsh": the first segment
        // "minecraft:shaders" maps to nothing, the text after the last '/' is
        // "rendertype_entity_solid.vsh", and stripping the extension gives
        // "rendertype_entity_solid". Blank or null names give null.
        if (name == null || name.isBlank()) {
            return null;
        }
        String key = name;
        // Custom render-type names map to a known program key by their first path segment.
        int firstSlash = key.indexOf('/');
        // Only a slash after the first character counts, so a leading "/" skips the custom-name
        // mapping.
        if (firstSlash > 0) {
            String mapped = mapCustomRenderTypeClipKey(key.substring(0, firstSlash));
            if (mapped != null) {
                return mapped;
            }
        }
        // Cuts at whichever of '/' or ':' comes last, e.g. "minecraft:position" gives "position".
        // A name ending in either separator keeps its whole text.
        int slash = Math.max(key.lastIndexOf('/'), key.lastIndexOf(':'));
        if (slash >= 0 && slash + 1 < key.length()) {
            key = key.substring(slash + 1);
        }
        // Only these four-character shader extensions are stripped.
        if (key.endsWith(".vsh") || key.endsWith(".fsh") || key.endsWith(".gsh")
                || key.endsWith(".csh")) {
            key = key.substring(0, key.length() - 4);
        }
        return key;
    }

    private static boolean isIrisPostProcessProgram(String shaderName) {
        // A match here makes applyGpuClipPatch and applyImmPtlYaml return the source untouched, so
        // fullscreen, shadow, sky, cloud and weather passes never get clip code.
        String n = clipProgramKey(shaderName);
        if (n == null || n.isBlank()) {
            return false;
        }
        n = n.toLowerCase(Locale.ROOT);
        if (n.startsWith("iris_")) {
            n = n.substring(5);
        }
        return n.equals("final")
                || n.startsWith("final_")
                || n.startsWith("composite")
                || n.startsWith("deferred")
                || n.startsWith("prepare")
                || n.startsWith("shadow")
                || n.startsWith("dh_")
                || n.startsWith("gbuffers_sky")
                || n.equals("gbuffers_clouds")
                || n.equals("gbuffers_weather");
    }

    private static String mapCustomRenderTypeClipKey(String head) {
        // Branch order matters: the emissive fluid test comes before the plain fluid test, because
        // "qts_fluid" is also inside "qts_fluid_emissive". With a shader pack active an Iris
        // entities_* key is returned, otherwise the vanilla rendertype_* key.
        if (head == null || head.isBlank()) {
            return null;
        }
        String h = head.toLowerCase(Locale.ROOT);
        if (h.startsWith("eyes")) {
            return ShaderPackCompat.packShading() ? "entities_eyes" : "rendertype_eyes";
        }
        if (h.contains("breeze_eyes")) {
            return ShaderPackCompat.packShading()
                    ? "entities_eyes"
                    : "rendertype_entity_translucent_emissive";
        }
        if (h.contains("portal_overlay_pack") || h.contains("qts_fluid_emissive")) {
            return ShaderPackCompat.packShading()
                    ? "entities_translucent_emissive"
                    : "rendertype_entity_translucent_emissive";
        }
        if (h.contains("qts_fluid") || h.contains("item_glass")) {
            return ShaderPackCompat.packShading()
                    ? "entities_translucent"
                    : "rendertype_entity_translucent";
        }
        // This prefix keeps the segment exactly as given, including its original case.
        if (h.startsWith("sanchezportals_portal_overlay")) {
            return head;
        }
        return null;
    }

    public static String applyAppleSoftClipOnOsx(Program.Type type, String shaderName, String source) {
        // Applies only when Minecraft.ON_OSX is set. Elsewhere every source passes through
        // unchanged.
        if (source == null || shaderName == null || type == null || !Minecraft.ON_OSX) {
            return source;
        }

        String patched;
        if (type == Program.Type.VERTEX) {
            patched = appleSoftClipVertex(source, shaderName);
        } else if (type == Program.Type.FRAGMENT) {
            patched = appleSoftClipFragment(source, shaderName);
        } else {
            return source;
        }

        // Logs only when the source actually changed.
        if (patched != null && !patched.equals(source)) {
            logAppleClip(shaderName, type);
        }
        return patched;
    }

    private static void logAppleClip(String shaderName, Program.Type type) {
        // The "logged-" prefix keeps these markers apart from program keys in the shared map.
        // putIfAbsent returns null only the first time, so each key:type pair logs once.
        String key = clipProgramKey(shaderName) + ":" + type;
        if (VERTEX_CLIP_NAMES.putIfAbsent("logged-" + key, Boolean.TRUE) == null) {
            TardisMod.LOGGER.info("Apple soft-clip discard on vanilla {} {}", type, shaderName);
        }
    }

    public static boolean isVanillaEntityClipName(String shaderName) {
        // Unlike isVanillaEntityShader, this keeps any iris_ prefix and also accepts particle,
        // beacon beam and block_entity_diffuse keys.
        String key = clipProgramKey(shaderName);
        if (key == null || key.isBlank()) {
            return false;
        }
        String n = key.toLowerCase(Locale.ROOT);
        return n.startsWith("rendertype_entity")
                || n.startsWith("rendertype_item_entity")
                || n.equals("rendertype_eyes")
                || n.equals("rendertype_armor_cutout_no_cull")
                || n.equals("particle")
                || n.equals("particles")
                || n.equals("rendertype_beacon_beam")
                || n.equals("block_entity_diffuse");
    }

    public static String appleSoftClipVertex(String source, String shaderName) {
        // Mirror gl_ClipDistance[0] in iportal_ClipDistance so the fragment stage can discard.
        if (source == null || !source.contains("gl_ClipDistance[0]")) {
            return source;
        }
        // Returns early unless the source writes gl_ClipDistance[0]. The out varying is declared
        // before main only if no form of it exists yet.
        String patched = source;
        if (!hasClipVaryingDecl(patched)) {
            patched = insertBeforeMain(patched, clipVaryingOutDecl(patched) + "\n");
        }
        // Mirroring is skipped when the varying is already assigned, with or without a space
        // before '='.
        if (!patched.contains("iportal_ClipDistance =")
                && !patched.contains("iportal_ClipDistance=")) {
            Matcher clipWrite = CLIP_WRITE.matcher(patched);
            if (clipWrite.find()) {
                String expr = clipWrite.group(1).trim();
                // A right-hand side that reads gl_ClipDistance itself is not copied.
                if (!expr.contains("gl_ClipDistance")) {
                    int semi = clipWrite.end();
                    // The mirror and, when the clip uniform is present, a guard go right after the
                    // write. The guard forces 1.0 when the squared plane normal is below 1e-8,
                    // matching the gate in the fragment stage.
                    patched =
                            patched.substring(0, semi)
                                    + "\n            iportal_ClipDistance = "
                                    + expr
                                    + ";"
                                    + (patched.contains("iportal_ClippingEquation")
                                            ? "\n            if (dot(iportal_ClippingEquation.xyz, iportal_ClippingEquation.xyz) < 1.0e-8) iportal_ClipDistance = 1.0;"
                                            : "")
                                    + patched.substring(semi);
                }
            }
        }
        // Recording the key lets appleSoftClipFragment patch the fragment stage of the same key
        // even when that stage never mentions the varying. This works only when the vertex stage
        // is processed first.
        String key = clipProgramKey(shaderName);
        if (key != null && patched.contains("iportal_ClipDistance")) {
            VERTEX_CLIP_NAMES.put(key, Boolean.TRUE);
        }
        return patched;
    }

    public static String appleSoftClipFragment(String source, String shaderName) {
        if (source == null || source.isBlank()) {
            return source;
        }

        String key = clipProgramKey(shaderName);
        if (key == null || key.isBlank()) {
            return source;
        }

        // shouldAddUniform is asked about both the key and the raw name. Any error, including a
        // linkage error from the portal library's classes, leaves yamlClip false.
        boolean yamlClip = false;
        try {
            yamlClip = ShaderCodeTransformation.shouldAddUniform(key)
                    || ShaderCodeTransformation.shouldAddUniform(shaderName);
        } catch (Throwable ignored) {
        }

        // Continues only if the vertex side recorded this key, the source already mentions the
        // varying, or the library would add its uniform.
        if (!VERTEX_CLIP_NAMES.containsKey(key)
                && !source.contains("iportal_ClipDistance")
                && !yamlClip) {
            return source;
        }

        String patched = source;
        // The gate reads the plane, so its uniform must be declared even if the vertex side
        // declared it under another stage.
        if (!patched.contains("iportal_ClippingEquation")) {
            patched = insertBeforeMain(patched, "uniform vec4 iportal_ClippingEquation;\n");
        }

        // The gate discards only when the plane normal's squared length exceeds 1e-8 and the
        // interpolated distance is negative. The neutral plane (0,0,0,1) gives 0, which fails the
        // first test, so nothing is discarded while clipping is off.
        String gated =
                "if (dot(iportal_ClippingEquation.xyz, iportal_ClippingEquation.xyz) > 1.0e-8 && iportal_ClipDistance < 0.0) discard;";
        if (patched.contains(gated)) {
            return patched;
        }

        // Upgrade an ungated discard to the gated form.
        patched =
                patched.replace(
                        "if (iportal_ClipDistance < 0.0) discard;", gated);
        if (patched.contains(gated)) {
            return patched;
        }

        if (!hasClipVaryingDecl(patched)) {
            patched = insertBeforeMain(patched, clipVaryingInDecl(patched) + "\n");
        }

        // Without a main header, the original source is returned, dropping the uniform inserted
        // above.
        Matcher main = MAIN_OPEN_PATTERN.matcher(patched);
        if (!main.find()) {
            return source;
        }
        return patched.substring(0, main.end()) + "\n    " + gated + patched.substring(main.end());
    }

    private static boolean needsAppleSoftClipFragment(String key, String shaderName) {
        if (isVanillaEntityClipName(shaderName)) {
            return true;
        }
        String lower = key.toLowerCase(Locale.ROOT);
        if (lower.startsWith("iris_")) {
            lower = lower.substring(5);
        }
        if (isEntityLikeIrisProgram(lower) || isEntityLikeIrisProgram(key)) {
            return true;
        }
        try {
            return ClipProgramRegistry.IS_ENTITY_STYLE.contains(key)
                    || ClipProgramRegistry.IS_ENTITY_STYLE.contains(lower);
        } catch (Throwable ignored) {
            return lower.startsWith("rendertype_entity")
                    || lower.startsWith("entities_")
                    || lower.equals("particle")
                    || lower.equals("particles");
        }
    }

    private static String insertBeforeMain(String source, String insert) {
        // Inserts the text right before the main header and ensures it ends with a newline. A
        // source without a match comes back unchanged.
        Matcher main = MAIN_OPEN_PATTERN.matcher(source);
        if (!main.find()) {
            return source;
        }
        String block = insert.endsWith("\n") ? insert : insert + "\n";
        return source.substring(0, main.start()) + block + source.substring(main.start());
    }

    private static boolean usesLegacyVarying(String source) {
        return source != null && LEGACY_GLSL_VERSION.matcher(source).find();
    }

    private static String clipVaryingOutDecl(String source) {
        return usesLegacyVarying(source) ? CLIP_VARYING_LEGACY : CLIP_VARYING_OUT;
    }

    private static String clipVaryingInDecl(String source) {
        return usesLegacyVarying(source) ? CLIP_VARYING_LEGACY : CLIP_VARYING_IN;
    }

    private static boolean hasClipVaryingDecl(String source) {
        // Any of the three exact forms counts, whatever the stage, so a vertex-style out
        // declaration also stops the fragment stage from adding an in declaration.
        return source.contains(CLIP_VARYING_OUT)
                || source.contains(CLIP_VARYING_IN)
                || source.contains(CLIP_VARYING_LEGACY);
    }

    public static void uploadClipUniformVec4(Object uniform, float x, float y, float z, float w) {
        // Tries setVector(float x4) and then set(float x4) by reflection on the runtime class,
        // stopping at the first that works. Classes whose name contains ShaderInstance stop there,
        // and others finally try setVec4 with the uniform name. Every reflective failure is
        // swallowed, so an object without these methods is left unchanged.
        if (uniform == null) {
            return;
        }
        try {
            uniform.getClass()
                    .getMethod("setVector", float.class, float.class, float.class, float.class)
                    .invoke(uniform, x, y, z, w);
            return;
        } catch (ReflectiveOperationException ignored) {
        }
        try {
            uniform.getClass()
                    .getMethod("set", float.class, float.class, float.class, float.class)
                    .invoke(uniform, x, y, z, w);
            return;
        } catch (ReflectiveOperationException ignored) {
        }
        if (uniform.getClass().getName().contains("ShaderInstance")) {
            return;
        }
        try {
            uniform.getClass()
                    .getMethod("setVec4", String.class, float.class, float.class, float.class, float.class)
                    .invoke(uniform, "iportal_ClippingEquation", x, y, z, w);
        } catch (ReflectiveOperationException ignored) {
        }
    }

    public static void uploadActiveClipUniform(Object uniformAccess) {
        // The one-argument form uploads the camera-relative plane, read before model-view.
        uploadActiveClipUniform(uniformAccess, true);
    }

    public static void uploadActiveClipUniform(Object uniformAccess, boolean beforeModelView) {
        if (uniformAccess == null) {
            return;
        }
        double[] equation =
                beforeModelView
                        ? readClipEquationBeforeModelView()
                        : readClipEquationAfterModelView();
        // A missing equation, one shorter than four values, or clipping turned off all lead to the
        // neutral plane.
        if (equation != null && equation.length >= 4 && isClippingEnabled()) {
            uploadClipUniformVec4(
                    uniformAccess,
                    (float) equation[0],
                    (float) equation[1],
                    (float) equation[2],
                    (float) equation[3]);
        } else {
            // Disabled plane: (0,0,0,1) keeps clip distance = 1 (never < 0 → never discard).
            uploadClipUniformVec4(uniformAccess, 0f, 0f, 0f, 1f);
        }
    }

    /* ====================================================================== */
    /* Iris programs — complements ShaderInstance hook                       */
    /* ====================================================================== */

    public static boolean isClippingEnabled() {
        // The Field is cached after the first successful lookup, and any reflective failure reads
        // as disabled.
        try {
            if (clippingEnabledF == null) {
                Class<?> clipping =
                        Class.forName("qouteall.imm_ptl.core.render.FrontClipping");
                clippingEnabledF = clipping.getField("isClippingEnabled");
            }
            return clippingEnabledF.getBoolean(null);
        } catch (ReflectiveOperationException ignored) {
            return false;
        }
    }

    /**
     * Active clip plane in eye space ({@code eyeSpace=true}) or camera-relative world space
     * ({@code eyeSpace=false}); null when clipping is off or no plane is available.
     */
    public static double[] activeGelClipPlane(boolean eyeSpace) {
        // eyeSpace true reads the after-model-view equation, and false reads the before-model-view
        // one. Arrays shorter than four become null.
        if (!isImmersivePortalsLoaded() || !isClippingEnabled()) {
            return null;
        }
        double[] equation =
                eyeSpace
                        ? readClipEquationAfterModelView()
                        : readClipEquationBeforeModelView();
        return equation != null && equation.length >= 4 ? equation : null;
    }

    /** Signed distance to a clip plane for a point in the matching world/eye space. */
    public static float clipDistance(double[] equation, float x, float y, float z) {
        // Needs at least four values. For example, plane (0, 1, 0, -64) at y 70 gives 6, the kept
        // side, while y 60 gives -4.
        return (float) (equation[0] * x + equation[1] * y + equation[2] * z + equation[3]);
    }

    private static double[] readClipEquationBeforeModelView() {
        // Any Throwable, including a linkage error from FrontClipping, becomes null, and callers
        // then fall back to the neutral plane.
        try {
            return FrontClipping.getActiveClipPlaneEquationBeforeModelView();
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static double[] readClipEquationAfterModelView() {
        try {
            return FrontClipping.getActiveClipPlaneEquationAfterModelView();
        } catch (Throwable ignored) {
            return null;
        }
    }

    public static void beginPortalSky() {}

    public static void endPortalSky() {}

    /**
     * Turns off clip distances 0/1 and the scissor test, and neutralizes the clip plane of the
     * bound program, for overlay draws.
     */
    public static void disableClipForOverlay() {
        try {
            GL11.glDisable(12288);
            GL11.glDisable(12289);
            GL11.glDisable(3089);
            // A non-positive id means no program is bound, so there is no uniform to set.
            int program = GL20.glGetInteger(35725);
            if (program <= 0) {
                return;
            }
            int loc = org.lwjgl.opengl.GL20.glGetUniformLocation(program, "iportal_ClippingEquation");
            if (loc >= 0) {
                // glProgramUniform4f writes without binding the program. The plane (0,0,0,1) gives
                // a clip distance of 1 everywhere.
                GL41.glProgramUniform4f(program, loc, 0f, 0f, 0f, 1f);
            }
        } catch (RuntimeException ignored) {
        }
    }

    public static void restoreClipAfterOverlay() {
        // Counterpart of disableClipForOverlay. It re-runs the clip-distance enable logic, then
        // resyncs the plane for RenderSystem's current shader, or for the GL-queried program when
        // no shader is set.
        if (!isImmersivePortalsLoaded()) {
            return;
        }
        syncGpuClipDistance();
        try {
            ShaderInstance shader = RenderSystem.getShader();
            int program = shader != null ? shader.getId() : GL20.glGetInteger(35725);
            String name = shader != null ? shader.getName() : null;
            syncProgramClipEquation(program, name);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Called after vanilla reapplies a ShaderInstance. Registers the program, then syncs or
     * zeroes its clip plane.
     */
    public static void pushLiveClipAfterVanillaApply(int programId, String shaderName) {
        // The program is registered first, so the eye-space cache is filled before any sync reads
        // it. Then an open screen zeroes the plane. Under a shader pack, only matching names are
        // synced while clipping is on, and other programs keep their uniform as is. Without a
        // pack, clipping off zeroes the plane and otherwise it is synced.
        rememberCompiledProgram(programId, shaderName);
        if (Minecraft.getInstance().screen != null) {
            zeroProgramClipEquation(programId);
            return;
        }
        if (ShaderPackCompat.packShading()) {
            if (isClippingEnabled() && needsPackClipSync(shaderName)) {
                syncProgramClipEquation(programId, shaderName);
            }
            return;
        }
        if (!isClippingEnabled()) {
            zeroProgramClipEquation(programId);
            return;
        }
        syncProgramClipEquation(programId, shaderName);
    }

    /** Re-upload the active plane for the bound program after Iris finished a pass. */
    public static void refreshClipAfterIrisFlush() {
        // Runs only while a shader pack is shading and clipping is on.
        if (!ShaderPackCompat.packShading() || !isClippingEnabled()) {
            return;
        }
        syncGpuClipDistance();
        try {
            int program = GL20.glGetInteger(35725);
            ShaderInstance shader = RenderSystem.getShader();
            String name = shader != null ? shader.getName() : null;
            if (program > 0) {
                syncProgramClipEquation(program, name);
            }
        } catch (Throwable ignored) {
        }
    }

    private static boolean needsPackClipSync(String shaderName) {
        // Matches on the whole lowercased name, so "minecraft:rendertype_entity_cutout_no_cull"
        // matches through "entity_cutout".
        if (shaderName == null || shaderName.isBlank()) {
            return false;
        }
        String lower = shaderName.toLowerCase(Locale.ROOT);
        return lower.contains("entity_cutout")
                || lower.contains("entity_translucent")
                || lower.contains("sanchezportals_qts")
                || lower.contains("sanchezportals_item_glass")
                || lower.contains("portal_overlay_pack");
    }

    /** Zeroes the clip plane of the bound program once IP has turned clipping off. */
    public static void onClippingDisabled() {
        // Acts only once the library reports clipping off, and zeroes just the bound program.
        if (!isImmersivePortalsLoaded() || isClippingEnabled()) {
            return;
        }
        try {
            zeroProgramClipEquation(GL20.glGetInteger(35725));
        } catch (Throwable ignored) {
        }
    }

    /** Rebuilds IP's eye-space clip plane from the camera-relative one using the camera rotation. */
    public static void recomputeEyeSpaceClipPlaneFromCameraRelative() {
        // Reads the camera-relative plane, turns it into view space with the camera's inverse
        // rotation, and stores the result in FrontClipping's eye-space field, replacing the
        // library's value.
        if (!isImmersivePortalsLoaded() || !isClippingEnabled()) {
            return;
        }
        double[] cameraRelative = readClipEquationBeforeModelView();
        if (cameraRelative == null || cameraRelative.length < 4) {
            return;
        }
        writeAfterModelView(transformWorldPlaneToEye(cameraRelative, viewRotationForEntityClip()));
    }

    public static void recomputeEyeSpaceClipPlaneIfIdentity(Matrix4f setupPose) {
        // A null pose, or one within 1e-4 of identity in every element, triggers the rebuild. Any
        // other pose leaves the library's plane alone.
        if (setupPose != null && !isApproxIdentity(setupPose)) {
            return;
        }
        recomputeEyeSpaceClipPlaneFromCameraRelative();
    }

    @Deprecated
    public static void recomputeEyeSpaceClipPlane(Matrix4f setupPose) {
        recomputeEyeSpaceClipPlaneIfIdentity(setupPose);
    }

    private static void writeAfterModelView(double[] eye) {
        // The array is stored as passed. Reflective failures are ignored and leave the previous
        // plane in place.
        try {
            if (afterModelViewF == null) {
                afterModelViewF =
                        FrontClipping.class.getDeclaredField("activeClipPlaneAfterModelView");
                afterModelViewF.setAccessible(true);
            }
            afterModelViewF.set(null, eye);
        } catch (ReflectiveOperationException ignored) {
        }
    }

    private static Matrix4f viewRotationForEntityClip() {
        // The camera rotation is conjugated, which for a unit quaternion is its inverse, and used
        // as the view rotation. Any failure leaves the identity matrix, which passes the plane
        // through unchanged.
        Matrix4f view = new Matrix4f();
        try {
            var camera = Minecraft.getInstance().gameRenderer.getMainCamera();
            var rotation = new org.joml.Quaternionf(camera.rotation());
            rotation.conjugate();
            view.rotation(rotation);
        } catch (Throwable ignored) {
        }
        return view;
    }

    private static boolean isApproxIdentity(Matrix4f matrix) {
        // Compares element by element with a tolerance of 1e-4.
        return matrix.equals(new Matrix4f(), 1.0e-4f);
    }

    private static double[] transformWorldPlaneToEye(double[] equation, Matrix4f modelView) {
        // Planes are transformed by the inverse transpose, so that dot(plane, point) is preserved:
        // with p' = M^-T p and x' = M x, p'·x' = p·x. For a pure rotation the inverse transpose is
        // the rotation itself, so the normal is rotated and w is kept. Values pass through float
        // precision.
        var plane = new Vector4f((float) equation[0], (float) equation[1], (float) equation[2], (float) equation[3]);
        Matrix4f inverseTranspose = new Matrix4f(modelView);
        inverseTranspose.invert();
        inverseTranspose.transpose();
        inverseTranspose.transform(plane);
        return new double[] {plane.x(), plane.y(), plane.z(), plane.w()};
    }

    /**
     * Uploads the active plane to a program, or zeroes it while a screen is open, for overlay
     * shaders, during scanner shell passes and when clipping is off.
     */
    private static void syncProgramClipEquation(int programId, String shaderName) {
        // The checks run in order, and each one zeroes the plane and returns: open screen, overlay
        // shader, scanner shell pass, clipping off.
        if (!isImmersivePortalsLoaded() || programId <= 0) {
            return;
        }
        if (Minecraft.getInstance().screen != null) {
            zeroProgramClipEquation(programId);
            return;
        }
        if (skipOverlayShader(shaderName)) {
            zeroProgramClipEquation(programId);
            return;
        }
        String key = clipProgramKey(shaderName);
        // Scanner shell passes keep every program's clip off.
        if (ClipProgramBindHook.scannerShellKeepAll()) {
            zeroProgramClipEquation(programId);
            return;
        }
        if (!isClippingEnabled()) {
            zeroProgramClipEquation(programId);
            return;
        }
        try {
            // With a shader pack active, the per-id cache or the uniform probe decides eye space;
            // without one, the shader name decides.
            boolean eyeSpace =
                    ShaderPackCompat.packShading()
                            ? isEyeSpaceProgram(programId)
                            : isEyeSpaceClipShader(shaderName);
            // Eye-space programs get the after-model-view plane written directly. A missing plane
            // writes nothing but still returns, so the bind hook is not reached.
            if (eyeSpace) {
                double[] eyeClipPlane = readClipEquationAfterModelView();
                if (eyeClipPlane != null && eyeClipPlane.length >= 4) {
                    writeClipEquation(programId, eyeClipPlane);
                    // A destination shell pass disables the same capability that
                    // disableClipForOverlay turns off first; any other pass enables it.
                    if (TardisDoorwayGeoCull.destShellPass()) {
                        GL11.glDisable(12288);
                    } else {
                        GL11.glEnable(12288);
                    }
                }
                return;
            }
            // World-space programs: register their clip kind, then let the bind hook upload.
            if (key != null && !key.isBlank() && isClipRegistryKey(key)) {
                ClipProgramRegistry.register(programId, key);
            } else if (ShaderPackCompat.packShading()) {
                String irisKey = irisWorldClipKey(shaderName);
                if (irisKey != null) {
                    ClipProgramRegistry.register(programId, irisKey);
                }
            }
            // The bind hook runs even when no key was registered above.
            ClipProgramBindHook.onBind(programId);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Maps vanilla and custom entity shader names to the matching Iris {@code entities_*}
     * program key, or null when there is none.
     */
    private static String irisWorldClipKey(String shaderName) {
        // Order matters as it does in mapCustomRenderTypeClipKey: emissive names come before plain
        // translucent ones, because "qts_fluid" is inside "qts_fluid_emissive". For example,
        // "rendertype_entity_cutout_no_cull" becomes "entities_cutout" and "iris_entities_solid"
        // becomes "entities_solid".
        String n = clipProgramKey(shaderName);
        if (n == null) {
            return null;
        }
        String lower = n.toLowerCase(Locale.ROOT);
        if (lower.startsWith("iris_")) {
            lower = lower.substring(5);
        }
        if (lower.equals("rendertype_entity_translucent_emissive")
                || lower.contains("breeze_eyes")
                || lower.contains("qts_fluid_emissive")
                || lower.contains("portal_overlay_pack")) {
            return "entities_translucent_emissive";
        }
        if (lower.equals("rendertype_entity_translucent")
                || lower.contains("item_glass")
                || lower.contains("qts_fluid")) {
            return "entities_translucent";
        }
        if (lower.startsWith("rendertype_entity_cutout")) {
            return "entities_cutout";
        }
        if (lower.equals("rendertype_entity_solid")) {
            return "entities_solid";
        }
        if (lower.startsWith("entities_")) {
            return lower;
        }
        return null;
    }

    private static void writeClipEquation(int programId, double[] equation) {
        // A location of -1, from a missing uniform or an id that is no longer a program, writes
        // nothing.
        int loc = resolveClipEquationLocation(programId);
        if (loc >= 0) {
            GL41.glProgramUniform4f(
                    programId,
                    loc,
                    (float) equation[0],
                    (float) equation[1],
                    (float) equation[2],
                    (float) equation[3]);
        }
    }

    /** Sets the program's clip plane to (0,0,0,1), which never clips anything. */
    private static void zeroProgramClipEquation(int programId) {
        // Non-positive ids are ignored, and GL errors thrown by the lookup or upload are
        // swallowed.
        if (programId <= 0) {
            return;
        }
        try {
            int loc = resolveClipEquationLocation(programId);
            if (loc >= 0) {
                GL41.glProgramUniform4f(programId, loc, 0f, 0f, 0f, 1f);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Never calls {@code glGetUniformLocation} on a deleted id; stale ids are dropped from every
     * clip cache.
     */
    private static int resolveClipEquationLocation(int programId) {
        // glIsProgram guards the lookup. Non-positive ids also reach dropProgramCaches, which
        // ignores them.
        if (programId <= 0 || !GL20.glIsProgram(programId)) {
            dropProgramCaches(programId);
            return -1;
        }
        // Returns -1 when the program has no active uniform of that name.
        return GL20.glGetUniformLocation(programId, "iportal_ClippingEquation");
    }

    private static void dropProgramCaches(int programId) {
        if (programId <= 0) {
            return;
        }
        try {
            // Errors from the bind hook are ignored, so the eye-space entry is still removed.
            ClipProgramBindHook.forget(programId);
        } catch (Throwable ignored) {
        }
        EYE_SPACE_BY_PROGRAM.remove(programId);
    }

    /** Drops every program-id clip cache after shader programs are reloaded. */
    public static void onShaderProgramsReloaded() {
        // Clears both caches together, so no id keeps a result from before the reload.
        try {
            ClipProgramBindHook.clear();
        } catch (Throwable ignored) {
        }
        EYE_SPACE_BY_PROGRAM.clear();
    }

    /**
     * Zeroes the clip plane of every program in {@link ClipProgramBindHook#LOC_CACHE} and of the
     * bound program, and unsets IP's clipping uniform, while a screen is open.
     */
    public static void scrubClipForOpenScreen() {
        if (!isImmersivePortalsLoaded()) {
            return;
        }
        // The scrub runs only with the portal library present, because it calls FrontClipping
        // directly.
        zeroAllCachedClipEquations();
    }

    /** Targeted zero for a just-bound program (post {@code useProgram}). */
    public static void forceClipOffProgram(int programId) {
        zeroProgramClipEquation(programId);
    }

    private static void zeroAllCachedClipEquations() {
        try {
            // Keys are copied before the cache is cleared, so the loop still visits every id. Ids
            // that are no longer programs, or whose program lacks the uniform, are also removed
            // from the eye-space cache.
            var cache = ClipProgramBindHook.LOC_CACHE;
            var ids = new ArrayList<>(cache.keySet());
            cache.clear();
            for (Integer id : ids) {
                if (id == null || id <= 0) {
                    continue;
                }
                if (!GL20.glIsProgram(id)) {
                    EYE_SPACE_BY_PROGRAM.remove(id);
                    continue;
                }
                int loc = GL20.glGetUniformLocation(id, "iportal_ClippingEquation");
                if (loc >= 0) {
                    GL41.glProgramUniform4f(id, loc, 0f, 0f, 0f, 1f);
                } else {
                    EYE_SPACE_BY_PROGRAM.remove(id);
                }
            }
        } catch (Throwable ignored) {
        }
        // Also cover whatever program is currently bound in case it was never cached.
        try {
            zeroProgramClipEquation(GL20.glGetInteger(35725));
        } catch (Throwable ignored) {
        }
        try {
            // Also resets the library's own clipping uniform; errors from it are ignored.
            FrontClipping.unsetClippingUniform();
        } catch (Throwable ignored) {
        }
    }

    /** Portal overlay programs (but not the overlay pack, fluids or item glass) skip clipping. */
    private static boolean skipOverlayShader(String shaderName) {
        // Full-name exemptions are checked first; otherwise the key decides. For example, a key
        // equal to "portal_overlay" is skipped, while anything containing "portal_overlay_pack" is
        // not.
        if (shaderName == null || shaderName.isBlank()) {
            return false;
        }
        String full = shaderName.toLowerCase(Locale.ROOT);
        if (full.contains("portal_overlay_pack")
                || full.contains("portal_overlay_pack_emissive")
                || full.contains("sanchezportals_qts")
                || full.contains("sanchezportals_item_glass")) {
            return false;
        }
        String key = clipProgramKey(shaderName);
        return skipOverlayCore(key);
    }

    private static boolean skipOverlayCore(String key) {
        // Only the key is tested: an exact "portal_overlay" key or the custom overlay prefix means
        // skip, unless the key also contains "portal_overlay_pack".
        if (key == null || key.isBlank()) {
            return false;
        }
        String n = key.toLowerCase(Locale.ROOT);
        if (n.contains("portal_overlay_pack")) {
            return false;
        }
        return n.contains("sanchezportals_portal_overlay")
                || n.equals("portal_overlay");
    }

    /** Caches whether a compiled program clips in eye space and registers its clip key. */
    public static void rememberCompiledProgram(int programId, String shaderName) {
        // Overlay shaders are skipped only when both the key test and the full-name test say skip.
        // The name-based eye-space answer is stored here, so isEyeSpaceProgram does not probe this
        // id while the entry stays cached.
        if (programId <= 0 || shaderName == null) {
            return;
        }
        if (skipOverlayCore(clipProgramKey(shaderName)) && skipOverlayShader(shaderName)) {
            return;
        }
        EYE_SPACE_BY_PROGRAM.put(programId, isEyeSpaceClipShader(shaderName));
        try {
            String key = clipProgramKey(shaderName);
            if (isClipRegistryKey(key)) {
                ClipProgramRegistry.register(programId, key);
            }
        } catch (Throwable ignored) {
        }
    }

    private static boolean isClipRegistryKey(String key) {
        // Namespaced ids and texture paths are rejected before the prefix list. For example,
        // "rendertype_entity_solid" passes and "textures/entity/x" does not.
        if (key == null || key.isBlank()) {
            return false;
        }
        String lower = key.toLowerCase(Locale.ROOT);
        if (lower.contains(":")) {
            return false;
        }
        if (lower.startsWith("textures/")) {
            return false;
        }
        return lower.startsWith("entities_")
                || lower.startsWith("rendertype_")
                || lower.startsWith("terrain_")
                || lower.startsWith("iris_")
                || lower.startsWith("hand")
                || lower.startsWith("armor_")
                || lower.startsWith("block_entity")
                || lower.startsWith("sanchezportals_")
                || lower.equals("particle")
                || lower.equals("particles")
                || lower.equals("moving_block");
    }

    public static boolean isEyeSpaceProgram(int programId) {
        // The answer comes from the cache, or from the uniform probe if the id is not cached. The
        // probe result is cached whether it is true or false.
        if (programId <= 0) {
            return false;
        }
        Boolean cached = EYE_SPACE_BY_PROGRAM.get(programId);
        if (cached != null) {
            return cached;
        }
        boolean eye = probeEyeSpaceByUniforms(programId);
        EYE_SPACE_BY_PROGRAM.put(programId, eye);
        return eye;
    }

    /** World modules consume ChunkOffset; view modules consume ModelViewMat (eye-space). */
    private static boolean probeEyeSpaceByUniforms(int programId) {
        // glGetUniformLocation gives -1 for uniforms the linker dropped as unused, so only
        // uniforms the program really uses count. Any chunk-offset uniform means world space, even
        // when a model-view uniform is also present. Neither uniform, or a GL error, gives false.
        try {
            boolean chunk =
                    org.lwjgl.opengl.GL20.glGetUniformLocation(programId, "ChunkOffset") >= 0
                            || org.lwjgl.opengl.GL20.glGetUniformLocation(
                                    programId, "iris_ChunkOffset")
                                    >= 0;
            if (chunk) {
                return false;
            }
            return org.lwjgl.opengl.GL20.glGetUniformLocation(programId, "ModelViewMat") >= 0
                    || org.lwjgl.opengl.GL20.glGetUniformLocation(programId, "iris_ModelViewMat")
                            >= 0;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Decides whether a shader takes the eye-space (after model-view) clip plane rather than the
     * camera-relative world-space one.
     */
    static boolean isEyeSpaceClipShader(String shaderName) {
        // Full-name rules come first, then key rules. Under a shader pack, the listed entity keys
        // are eye space only for the eyes and glowing variants: "entities_solid" gives false and
        // "entities_eyes" gives true.
        if (shaderName != null) {
            String full = shaderName.toLowerCase(Locale.ROOT);
            // Pack overlays use the world-space plane.
            if (ShaderPackCompat.packShading()
                    && (full.contains("sanchezportals_qts_fluid_emissive")
                            || full.contains("portal_overlay_pack")
                            || full.startsWith("sanchezportals_item_glass/"))) {
                return false;
            }
            // Custom eyes render types clip in eye space.
            if (full.contains("eyes/sanchezportals")) {
                return true;
            }
        }
        String n = clipProgramKey(shaderName);
        if (n == null || n.isBlank()) {
            return false;
        }
        if (n.startsWith("iris_")) {
            n = n.substring(5);
        }
        String lower = n.toLowerCase(Locale.ROOT);
        if (ShaderPackCompat.packShading()) {
            if (lower.startsWith("entities_")
                    || lower.startsWith("rendertype_entity_cutout")
                    || lower.equals("rendertype_entity_solid")
                    || lower.equals("rendertype_entity_translucent")
                    || lower.equals("rendertype_entity_translucent_emissive")
                    || lower.contains("breeze_eyes")
                    || lower.equals("rendertype_entity_translucent_cull")
                    || lower.equals("rendertype_item_entity_translucent_cull")) {
                return lower.equals("entities_eyes")
                        || lower.equals("entities_eyes_trans")
                        || lower.equals("entities_glowing")
                        || lower.equals("rendertype_eyes");
            }
            if (lower.equals("rendertype_eyes")) {
                return true;
            }
        }
        try {
            // Registry membership is checked next. Under a pack it excludes entities_* keys, and a
            // registry error falls through to the fixed list.
            if (ClipProgramRegistry.IS_ENTITY_STYLE.contains(n)
                    || ClipProgramRegistry.IS_ENTITY_STYLE.contains(lower)) {
                // Pack world-space entities are not eye-space; never use eye clip on them.
                return !ShaderPackCompat.packShading() || !lower.startsWith("entities_");
            }
        } catch (Throwable ignored) {
        }
        // The fixed list is the last resort. For example, without a pack "rendertype_entity_solid"
        // gives true and "terrain_solid" gives false.
        return lower.startsWith("rendertype_entity")
                || lower.startsWith("rendertype_armor")
                || lower.equals("rendertype_item_entity_translucent_cull")
                || lower.equals("rendertype_eyes")
                || lower.equals("particle")
                || lower.equals("particles")
                || lower.equals("block_entity_diffuse")
                || lower.equals("hand")
                || lower.startsWith("hand_")
                || lower.equals("entities_eyes")
                || lower.equals("entities_glowing")
                || lower.startsWith("armor_");
    }

    /** Re-syncs GPU clip state and the bound program's clip plane right before an entity draw. */
    public static void beginEntityClipDraw() {
        // Runs before the library check because syncGpuClipDistance makes that check itself.
        syncGpuClipDistance();
        if (!isImmersivePortalsLoaded()) {
            return;
        }
        try {
            int program = GL20.glGetInteger(35725);
            ShaderInstance shader = RenderSystem.getShader();
            String name = shader != null ? shader.getName() : null;
            syncProgramClipEquation(program, name);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Per thread, holds the depth-clamp state that beginOverlayDraw saw, or null when it did not
     * touch the clamp. endOverlayDraw reads and clears it, so begin and end must pair on one
     * thread.
     */
    private static final ThreadLocal<Boolean> OVERLAY_DEPTH_CLAMP_WAS = new ThreadLocal<>();
    /**
     * The clamp is allowed by default until setOverlayDepthClampEnabled(false) is called on that
     * thread.
     */
    private static final ThreadLocal<Boolean> OVERLAY_ALLOW_DEPTH_CLAMP =
            ThreadLocal.withInitial(() -> Boolean.TRUE);

    /**
     * Enables depth clamp for an overlay draw unless it is disabled on this thread, and zeroes
     * the bound program's clip plane when a shader pack is active and clipping is off.
     */
    public static void beginOverlayDraw() {
        // Only an explicit FALSE turns the clamp step off; null or TRUE both push.
        if (!Boolean.FALSE.equals(OVERLAY_ALLOW_DEPTH_CLAMP.get())) {
            OVERLAY_DEPTH_CLAMP_WAS.set(pushOverlayDepthClamp());
        } else {
            OVERLAY_DEPTH_CLAMP_WAS.set(null);
        }
        if (ShaderPackCompat.packShading() && !isClippingEnabled()) {
            try {
                zeroProgramClipEquation(GL20.glGetInteger(35725));
            } catch (Throwable ignored) {
            }
        }
    }

    public static void endOverlayDraw() {
        // The stored value is cleared in every case, and the clamp is popped only when begin
        // pushed it.
        Boolean was = OVERLAY_DEPTH_CLAMP_WAS.get();
        OVERLAY_DEPTH_CLAMP_WAS.remove();
        if (was != null) {
            popOverlayDepthClamp(was);
        }
        restoreClipAfterOverlay();
    }

    /** Allows or forbids depth clamp in overlay draws on the current thread. */
    public static void setOverlayDepthClampEnabled(boolean enabled) {
        OVERLAY_ALLOW_DEPTH_CLAMP.set(enabled);
    }

    public static boolean pushOverlayDepthClamp() {
        // Returns the earlier state. A GL error returns false, so the matching pop will disable
        // the clamp.
        try {
            boolean was = GL11.glIsEnabled(GL32.GL_DEPTH_CLAMP);
            GL11.glEnable(GL32.GL_DEPTH_CLAMP);
            return was;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    public static void popOverlayDepthClamp(boolean wasEnabled) {
        // Leaves the clamp on when it was already on before the push.
        if (wasEnabled) {
            return;
        }
        try {
            GL11.glDisable(GL32.GL_DEPTH_CLAMP);
        } catch (RuntimeException ignored) {
        }
    }

    /** Keeps GL_CLIP_DISTANCE0 enabled while IP clipping is on, except in destination shell passes. */
    public static void syncGpuClipDistance() {
        // Does nothing while clipping is off, so the enable state stays whatever earlier code set.
        if (!isImmersivePortalsLoaded() || !isClippingEnabled()) {
            return;
        }
        // Disabled while drawing a destination shell pass.
        if (TardisDoorwayGeoCull.destShellPass()) {
            try {
                GL11.glDisable(GL30.GL_CLIP_DISTANCE0);
            } catch (RuntimeException ignored) {
            }
            return;
        }
        try {
            GL11.glEnable(GL30.GL_CLIP_DISTANCE0);
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Re-applies clip state and uniforms for the active program; does nothing unless a portal is
     * rendering with clipping on.
     */
    public static void applyPortalClipForCurrentShader() {
        // Runs only while a portal is rendering with clipping on. The null name passes the overlay
        // and name checks, so under a pack the per-id probe decides eye space; without one, eye
        // space is false.
        if (!isPortalRendering() || !isClippingEnabled()) {
            return;
        }
        syncGpuClipDistance();
        int program = GL11.glGetInteger(35725);
        // An id of zero means no program is bound.
        if (program == 0) {
            return;
        }
        syncProgramClipEquation(program, null);
    }

    /**
     * Injects or augments GLSL so vanilla and Flywheel vertex stages honor IP's clip plane.
     */
    public static String transformVertexShader(String source, String shaderName) {
        if (!isImmersivePortalsLoaded() || source == null || source.isBlank()) {
            return source;
        }
        // A null name becomes "", so the name checks further down always receive a string.
        String name = shaderName == null ? "" : shaderName;

        String patched = applyGpuClipPatch(Program.Type.VERTEX, name, source);
        // Any change from the main patch path wins. The fallback runs only when that path changed
        // nothing and the source has no clip uniform yet.
        if (patched != null && !patched.equals(source)) {
            return patched;
        }
        if (source.contains("iportal_ClippingEquation")) {
            return source;
        }
        return applyFlywheelOrVanillaClipFallback(source, name);
    }

    private static String applyFlywheelOrVanillaClipFallback(String source, String shaderName) {
        if (!shouldPatchForPortalClip(source, shaderName)) {
            return source;
        }

        // The exact Flywheel line is tried first. The clip write placed after it uses
        // flw_vertexPos plus flw_renderOrigin as the position.
        if (source.contains("gl_Position = flw_viewProjection * flw_vertexPos;")) {
            String patched =
                    ensureClipDecls(source)
                            .replace(
                                    "gl_Position = flw_viewProjection * flw_vertexPos;",
                                    "gl_Position = flw_viewProjection * flw_vertexPos;\n"
                                            + "    gl_ClipDistance[0] = dot(flw_vertexPos.xyz + vec3(flw_renderOrigin), iportal_ClippingEquation.xyz) + iportal_ClippingEquation.w;");
            TardisMod.LOGGER.debug("Applied IP clip injection to Flywheel shader {}", shaderName);
            return patched;
        }

        // A looser regex catches the same assignment with other spacing.
        if (source.contains("flw_viewProjection * flw_vertexPos")) {
            String patched =
                    ensureClipDecls(source)
                            .replaceFirst(
                                    "gl_Position\\s*=\\s*flw_viewProjection\\s*\\*\\s*flw_vertexPos\\s*;",
                                    "gl_Position = flw_viewProjection * flw_vertexPos;\n"
                                            + "    gl_ClipDistance[0] = dot(flw_vertexPos.xyz + vec3(flw_renderOrigin), iportal_ClippingEquation.xyz) + iportal_ClippingEquation.w;");
            if (patched.contains("iportal_ClippingEquation")) {
                TardisMod.LOGGER.debug("Applied IP clip injection (regex) to Flywheel shader {}", shaderName);
                return patched;
            }
        }

        // Without the literal header (for example "void main(void) {") the vanilla model-view line
        // rewrite is used instead.
        if (!source.contains(MAIN_OPEN)) {
            return transformLegacyModelViewClip(source, shaderName);
        }

        // ChunkOffset is added to Position whenever the source mentions ChunkOffset anywhere.
        boolean hasChunkOffset = source.contains("ChunkOffset");
        String clipLine =
                hasChunkOffset
                        ? "gl_ClipDistance[0] = dot(Position.xyz + ChunkOffset, iportal_ClippingEquation.xyz) + iportal_ClippingEquation.w;"
                        : "gl_ClipDistance[0] = dot(Position.xyz, iportal_ClippingEquation.xyz) + iportal_ClippingEquation.w;";

        String patched = injectClipAtMainEntry(source, clipLine);
        // Falls back to the untouched source when no clip uniform ended up in the text.
        return patched.contains("iportal_ClippingEquation") ? patched : source;
    }

    private static boolean shouldPatchForPortalClip(String source, String shaderName) {
        // The name blacklist is checked first. Then Flywheel names or ChunkOffset accept, while a
        // direct "gl_Position = vec4(Position" or an InSampler without ModelViewMat rejects.
        // Otherwise ModelViewMat, ProjMat, Position and the literal main header must all appear.
        if (shaderName != null) {
            String lower = shaderName.toLowerCase(Locale.ROOT);
            if (lower.contains("blit")
                    || lower.contains("screen")
                    || lower.contains("gui")
                    || lower.contains("post")
                    || lower.contains("blur")
                    || lower.contains("panorama")
                    || lower.contains("loading")
                    || lower.contains("skybox")
                    || lower.contains("composite")) {
                return false;
            }
        }
        if (source.contains("flw_viewProjection") || source.contains("flw_vertexPos")) {
            return true;
        }
        if (source.contains("ChunkOffset")) {
            return true;
        }
        if (source.contains("gl_Position = vec4(Position") || source.contains("gl_Position=vec4(Position")) {
            return false;
        }
        if (source.contains("InSampler") && !source.contains("ModelViewMat")) {
            return false;
        }
        return source.contains("ModelViewMat")
                && source.contains("ProjMat")
                && source.contains("Position")
                && source.contains(MAIN_OPEN);
    }

    private static String transformLegacyModelViewClip(String source, String shaderName) {
        // Declarations are added first, but the uniform is added only when the literal main header
        // exists, hence the separate uniform check further down.
        String patched = ensureClipDecls(source);
        if (!patched.contains("ModelViewMat") || !patched.contains("ProjMat")) {
            return source;
        }

        // Tries "Position" and then "position", stopping at the first exact line found. The
        // rewrite computes the eye-space position once and uses it for both gl_Position and the
        // clip write.
        for (String posAttr : new String[] {"Position", "position"}) {
            String vanilla = "gl_Position = ProjMat * ModelViewMat * vec4(" + posAttr + ", 1.0);";
            if (!patched.contains(vanilla)) {
                continue;
            }
            String replacement =
                    """
                    vec4 iportal_mvPos = ModelViewMat * vec4(%s, 1.0);
                    gl_Position = ProjMat * iportal_mvPos;
                    gl_ClipDistance[0] = dot(iportal_mvPos.xyz, iportal_ClippingEquation.xyz) + iportal_ClippingEquation.w;""".formatted(posAttr);
            patched = patched.replace(vanilla, replacement);
            if (!patched.contains("uniform vec4 iportal_ClippingEquation;")) {
                patched = insertBeforeMain(patched, "uniform vec4 iportal_ClippingEquation;\n");
            }
            TardisMod.LOGGER.debug("Applied legacy model-view clip injection to shader {}", shaderName);
            return patched;
        }
        return patched;
    }

    private static String injectClipAtMainEntry(String source, String clipLine) {
        // The clip line goes right after the "{" of the literal header, with no newline.
        String patched = ensureClipDecls(source);
        if (!patched.contains("uniform vec4 iportal_ClippingEquation;")) {
            int mainIdx = patched.indexOf(MAIN_OPEN);
            if (mainIdx < 0) {
                return source;
            }
            patched =
                    patched.substring(0, mainIdx)
                            + "uniform vec4 iportal_ClippingEquation;\n"
                            + patched.substring(mainIdx);
        }
        int mainIdx = patched.indexOf(MAIN_OPEN);
        if (mainIdx < 0) {
            return source;
        }
        int insertAt = mainIdx + MAIN_OPEN.length();
        return patched.substring(0, insertAt) + clipLine + patched.substring(insertAt);
    }

    private static String ensureClipDecls(String source) {
        // #version must stay the first directive, so the gl_ClipDistance redeclaration goes on the
        // line after it. A #version with no trailing newline gets it appended at the end, and a
        // source without #version gets it at the top.
        String patched = source;
        if (!patched.contains("out float gl_ClipDistance[1];")) {
            int versionIdx = patched.indexOf("#version");
            if (versionIdx >= 0) {
                int lineEnd = patched.indexOf('\n', versionIdx);
                if (lineEnd >= 0) {
                    patched =
                            patched.substring(0, lineEnd + 1)
                                    + "out float gl_ClipDistance[1];\n"
                                    + patched.substring(lineEnd + 1);
                } else {
                    patched = patched + "\nout float gl_ClipDistance[1];\n";
                }
            } else {
                patched = "out float gl_ClipDistance[1];\n" + patched;
            }
        }

        // The uniform is added before the literal main header only when it is not already declared
        // before that header.
        int mainIdx = patched.indexOf(MAIN_OPEN);
        if (mainIdx >= 0 && !patched.substring(0, mainIdx).contains("uniform vec4 iportal_ClippingEquation;")) {
            patched =
                    patched.substring(0, mainIdx)
                            + "uniform vec4 iportal_ClippingEquation;\n"
                            + patched.substring(mainIdx);
        }
        return patched;
    }

    /**
     * Literal header used by the fallback paths. Unlike MAIN_OPEN_PATTERN it matches only this
     * exact spacing, so indexOf does not find "void main(void) {".
     */
    private static final String MAIN_OPEN = "void main() {";
}
