package com.garnelia.gallifreyslegacy.compat.iris;

import com.garnelia.gallifreyslegacy.TardisMod;
import com.garnelia.gallifreyslegacy.compat.portalclip.ImmersivePortalsClipCompat;
import com.garnelia.gallifreyslegacy.compat.portalclip.ImmersivePortalsVeilCompat;
import com.mojang.blaze3d.systems.RenderSystem;

import it.unimi.dsi.fastutil.objects.Object2IntFunction;
import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.util.Locale;
import java.util.Map;

import net.caffeinemc.mods.sodium.client.render.chunk.vertex.format.ChunkVertexType;
import net.irisshaders.iris.shaderpack.materialmap.BlockRenderType;
import net.irisshaders.iris.shaderpack.materialmap.NamespacedId;
import net.irisshaders.iris.shaderpack.materialmap.WorldRenderingSettings;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GLCapabilities;

import qouteall.imm_ptl.core.IPCGlobal;
import qouteall.imm_ptl.core.IPGlobal;
import qouteall.imm_ptl.core.render.context_management.PortalRendering;
import qouteall.imm_ptl.core.render.renderer.PortalRenderer;

/**
 * Bridges Iris or Oculus with Immersive Portals and Veil: tracks whether a pack is shading, reacts
 * to shader reloads and repairs rendering state after shaders are turned off. All Iris access is
 * reflective or guarded so missing internals never break the client.
 */
public final class ShaderPackCompat {
    /**
     * Newer package first, then the older one; the first class that yields an instance is used.
     */
    private static final String[] API_CLASSES = {
            "net.irisshaders.iris.api.v0.IrisApi",
            "net.coderbot.iris.api.v0.IrisApi"
    };
    private static final String[] IRIS_MAIN_CLASSES = {
            "net.irisshaders.iris.Iris",
            "net.coderbot.iris.Iris"
    };
    /**
     * The resolved flags are set even when nothing was found, so each reflective lookup is
     * attempted only once.
     */
    private static volatile boolean apiResolved;
    private static volatile boolean irisMainResolved;
    private static volatile MethodHandle isShaderPackInUse;
    private static volatile MethodHandle isPackInUseQuick;
    private static volatile MethodHandle getCurrentPackName;
    /**
     * Last pack-shading answer and the nanoTime it was taken; read and written by packShading().
     */
    private static volatile boolean cachedPackOn;
    private static volatile long cachedPackAtNs;
    private static volatile boolean applyingCompatRenderer;
    /** True between {@link #beginIrisReload()} and {@link #endIrisReload()}; {@link #packShading()} skips its cache meanwhile. */
    private static volatile boolean irisReloading;
    /** Generation counter bumped at the start of every shader reload. */
    private static volatile int shaderEpoch;
    /** The shadow-state handle is resolved only once. */
    private static volatile boolean shadowHandleResolved;

    /**
     * Snapshot of Iris's chunk settings taken before a pipeline is prepared for a foreign
     * dimension. {@link #chunkSettingsArmed} gates the single restore of that snapshot.
     */
    @Nullable private static ChunkSettings chunkSettings;
    /**
     * Only armed while chunkSettings holds a snapshot from a successful capture.
     */
    private static boolean chunkSettingsArmed;

    /**
     * Client dimension seen on the previous tick, so a dimension change while shaders are off
     * is detectable.
     */
    @Nullable private static ResourceLocation lastClientDimension;
    /**
     * Set when a reload ends without an Iris pipeline; the world is remeshed once on a later
     * client tick while shaders are off.
     */
    private static boolean vanillaRemeshNeeded;
    /**
     * Countdown started when shaders are turned off; decremented while the hand guard runs.
     */
    private static int handRestoreTicks;
    /** First-person rebuilds granted to Veil after a shader reload starts or ends. */
    private static int veilFirstPersonRebuilds;
    private static boolean shadersOffHandGuard;
    @Nullable private static Field irisHandActive;
    @Nullable private static Field irisHandSolid;
    @Nullable private static Object irisHandInstance;
    private static boolean irisHandLookupFailed;

    /**
     * Handle to Iris's {@code ShadowRenderingState} query, resolved reflectively; stays null
     * where no such class exists.
     */
    private static volatile MethodHandle areShadowsCurrentlyBeingRendered;

    /**
     * Set once {@link #pinIrisCompatPortalRenderer()} has finished with the current renderer,
     * so that check runs at most once.
     */
    private static boolean stencilPinned;

    private ShaderPackCompat() {}

    /**
     * True when either the Iris or the Oculus mod id is loaded.
     */
    public static boolean loaderPresent() {
        return ImmersivePortalsClipCompat.isModLoaded("iris") || ImmersivePortalsClipCompat.isModLoaded("oculus");
    }

    /**
     * Gives "" when the handle is missing, the call throws, or the name is null; never null.
     */
    public static String activePackName() {
        MethodHandle handle = packNameHandle();
        if (handle == null) {
            return "";
        }
        try {
            Object name = handle.invoke();
            return name != null ? name.toString() : "";
        } catch (Throwable ignored) {
            return "";
        }
    }

    public static ShaderPackProfile activeProfile() {
        return ShaderPackProfile.fromPackName(activePackName());
    }

    /**
     * False without a loader; otherwise the API, the quick check and the pack name are consulted.
     */
    public static boolean packShading() {
        if (!loaderPresent()) {
            return false;
        }
        // Query uncached while a reload is running.
        if (irisReloading) {
            // During a reload the pack state may change at any moment, so neither the cache nor
            // its timestamp is touched.
            return queryPackShading();
        }
        // Otherwise the answer is cached for 250 ms.
        long now = System.nanoTime();
        // The difference of two nanoTime readings is compared, not absolute values, so wraparound
        // of the counter stays harmless; 250_000_000 ns is 250 ms.
        if (now - cachedPackAtNs < 250_000_000L) {
            return cachedPackOn;
        }
        boolean on = queryPackShading();
        cachedPackOn = on;
        cachedPackAtNs = now;
        return on;
    }

    public static boolean isIrisReloading() {
        return irisReloading;
    }

    /** Generation counter bumped at the start of every shader reload. */
    public static int shaderEpoch() {
        return shaderEpoch;
    }

    /** Consumes one of the first-person rebuilds granted after a shader reload; false once none remain. */
    public static boolean takeVeilFirstPersonRebuild() {
        // Four rebuilds are granted at each start and each end of a reload, so the count is reset
        // rather than added to.
        if (veilFirstPersonRebuilds <= 0) {
            return false;
        }
        veilFirstPersonRebuilds--;
        return true;
    }

    /**
     * Marks the start of an Iris shader reload: bumps the epoch, drops the cached pack state,
     * grants Veil its first-person rebuilds and forgets the cached pipeline.
     */
    public static void beginIrisReload() {
        // The reloading flag goes up first, so packShading() stops using its cache before anything
        // else in this method asks it.
        irisReloading = true;
        shaderEpoch++;
        cachedPackAtNs = 0L;
        veilFirstPersonRebuilds = 4;
        // The cached pipeline belongs to the programs the reload is about to replace.
        IrisSceneDepth.forgetPipeline();
        ImmersivePortalsClipCompat.onShaderProgramsReloaded();
    }

    public static void endIrisReload() {
        irisReloading = false;
        cachedPackAtNs = 0L;
        veilFirstPersonRebuilds = 4;
        try {
            // An Iris pipeline after the reload means shaders are on, so the shaders-off repairs
            // are cancelled and the current dimension's pipeline is discarded to be built again.
            if (irisPipelineActive()) {
                discardPipelineCreatedDuringReload();
                vanillaRemeshNeeded = false;
                shadersOffHandGuard = false;
            } else {
                // Shaders are off now: remesh and restore the hand on later ticks.
                vanillaRemeshNeeded = true;
                // 80 ticks is four seconds at the client's 20 ticks per second.
                handRestoreTicks = 80;
                shadersOffHandGuard = true;
            }
            switchPortalRenderer();
        } catch (Throwable t) {
            TardisMod.LOGGER.error("Shader toggle did not restore the portal renderer", t);
        } finally {
            // Notify again once the reload has finished.
            try {
                ImmersivePortalsClipCompat.onShaderProgramsReloaded();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Drops every pending shaders-off repair.
     */
    public static void clearSecondaryWorldShaderRebuild() {
        // Also forgets the last dimension, so the next tick records one without treating it as a
        // change.
        lastClientDimension = null;
        vanillaRemeshNeeded = false;
        handRestoreTicks = 0;
        shadersOffHandGuard = false;
    }

    public static void clientTick() {
        tickVanillaRemesh();
        tickShadersOffDimensionChange();
        tickRestoreHandAfterShaderOff();
    }

    private static void tickVanillaRemesh() {
        // Each guard returns without clearing the flag, so the remesh waits until a tick where
        // shaders are off and no reload or portal render is running.
        if (!vanillaRemeshNeeded || irisReloading || portalRendering() || packShading()) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.levelRenderer == null) {
            return;
        }
        // Cleared before remeshing, so a remesh that throws is logged once and not retried every
        // tick.
        vanillaRemeshNeeded = false;
        try {
            minecraft.levelRenderer.allChanged();
        } catch (Throwable t) {
            TardisMod.LOGGER.error("World did not remesh after shaders were disabled", t);
        }
    }

    /**
     * Snapshots Iris's chunk settings when a pipeline is about to be prepared for a dimension
     * other than the client's current one while a pack is shading; otherwise clears any snapshot.
     */
    public static void snapshotChunkSettingsIfForeign(@Nullable Object namespacedId) {
        // Any earlier snapshot is dropped first, so a stale one from a previous prepare can never
        // be restored over the settings of a later one.
        chunkSettingsArmed = false;
        chunkSettings = null;
        // Only a prepare for a dimension other than the client's, while a pack shades, takes a
        // snapshot.
        if (!isForeignShaderDimension(namespacedId)) {
            return;
        }
        chunkSettings = ChunkSettings.capture();
        // Armed only when the capture succeeded; a failed capture leaves nothing to restore.
        chunkSettingsArmed = chunkSettings != null;
    }

    /**
     * Restores the chunk-settings snapshot if one is still armed.
     */
    public static void restoreChunkSettingsIfStillArmed() {
        restoreChunkSettings();
    }

    /**
     * Runs after a dimension pipeline has been prepared: restores an armed snapshot, otherwise
     * remeshes the camera renderer for the client's own dimension while shaders are off.
     */
    public static void reloadForNewDimensionPipeline(@Nullable Object namespacedId,
                                                     @Nullable LevelRenderer cameraRenderer) {
        // An armed snapshot means this prepare was for a foreign dimension, so restoring it
        // replaces the remesh.
        if (chunkSettingsArmed) {
            restoreChunkSettings();
            return;
        }
        if (cameraRenderer == null) {
            return;
        }
        // A foreign-dimension prepare never triggers a remesh.
        if (isForeignShaderDimension(namespacedId)) {
            return;
        }
        // A camera remesh here is only for the shaders-off case outside a reload and portal
        // render.
        if (packShading() || irisReloading || portalRendering()) {
            return;
        }
        cameraRenderer.allChanged();
    }

    /**
     * Re-prepares Iris's pipeline for the client's current dimension. A pipeline that does not
     * exist yet is only created while a pack is shading, with the main render target bound first.
     */
    public static void reselectStandingWorldPipeline() {
        // During a reload the pipelines are about to be replaced, so nothing is prepared.
        if (irisReloading) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            return;
        }
        try {
            Class<?> iris = Class.forName("net.irisshaders.iris.Iris");
            Object manager = iris.getMethod("getPipelineManager").invoke(null);
            if (manager == null) {
                return;
            }
            ResourceLocation location = minecraft.level.dimension().location();
            Class<?> idClass = Class.forName("net.irisshaders.iris.shaderpack.materialmap.NamespacedId");
            Object id = idClass.getConstructor(String.class, String.class)
                    .newInstance(location.getNamespace(), location.getPath());
            Field pipelines = manager.getClass().getDeclaredField("pipelinesPerDimension");
            pipelines.setAccessible(true);
            Object map = pipelines.get(manager);
            // The lookup key is a fresh NamespacedId, so a match relies on NamespacedId equality
            // by namespace and path.
            boolean present = map instanceof Map<?, ?>
                    && ((Map<?, ?>) map).containsKey(id);
            // An existing pipeline is re-prepared as is. A missing one would be built now, so that
            // only happens while a pack is shading and with the main render target bound for
            // writing.
            if (!present) {
                if (!packShading()) {
                    return;
                }
                if (minecraft.getMainRenderTarget() != null) {
                    minecraft.getMainRenderTarget().bindWrite(false);
                }
            }
            manager.getClass().getMethod("preparePipeline", idClass).invoke(manager, id);
        } catch (Throwable ignored) {
            // Never break world rendering for missing Iris internals.
        }
    }

    private static void discardPipelineCreatedDuringReload() {
        // Needs a level to know which dimension's pipeline to drop.
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            return;
        }
        try {
            Class<?> iris = Class.forName("net.irisshaders.iris.Iris");
            Object manager = iris.getMethod("getPipelineManager").invoke(null);
            if (manager == null) {
                return;
            }
            ResourceLocation location = minecraft.level.dimension().location();
            Class<?> idClass = Class.forName("net.irisshaders.iris.shaderpack.materialmap.NamespacedId");
            Object id = idClass.getConstructor(String.class, String.class)
                    .newInstance(location.getNamespace(), location.getPath());
            Field pipelines = manager.getClass().getDeclaredField("pipelinesPerDimension");
            pipelines.setAccessible(true);
            Object map = pipelines.get(manager);
            // Binds the map only if the field really holds a Map; any other shape ends the repair
            // quietly.
            if (!(map instanceof Map<?, ?> pipelinesByDimension)) {
                return;
            }
            // Only the current dimension's entry is removed; pipelines of other dimensions stay
            // cached.
            Object removed = pipelinesByDimension.remove(id);
            if (removed == null) {
                return;
            }
            Field active = manager.getClass().getDeclaredField("pipeline");
            active.setAccessible(true);
            // The manager's active pipeline is cleared before destroy so it never keeps pointing
            // at a destroyed pipeline.
            if (active.get(manager) == removed) {
                active.set(manager, null);
            }
            removed.getClass().getMethod("destroy").invoke(removed);
        } catch (Throwable ignored) {
            // Compatibility repair must not interfere with normal Iris operation.
        }
    }

    private static void tickShadersOffDimensionChange() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            lastClientDimension = null;
            return;
        }
        ResourceLocation now = minecraft.level.dimension().location();
        ResourceLocation previous = lastClientDimension;
        // The dimension is recorded before the guards, so a change seen while shaders are on or a
        // portal is rendering is not acted on later.
        lastClientDimension = now;
        if (previous == null || previous.equals(now) || packShading() || irisReloading || portalRendering()) {
            return;
        }
        // Resets the frame state before the pipeline is reselected for the new dimension.
        recoverShadersOffFrame(minecraft);
        reselectStandingWorldPipeline();
    }

    private static void recoverShadersOffFrame(Minecraft minecraft) {
        if (minecraft == null) {
            return;
        }
        // Reset framebuffer and GL state that may have leaked from the previous dimension.
        ImmersivePortalsVeilCompat.clearLeakedFramebufferStack();
        try {
            GL11.glDisable(GL11.GL_STENCIL_TEST);
            GL11.glDisable(GL11.GL_SCISSOR_TEST);
            GL11.glDisable(GL11.GL_CLIP_PLANE0);
            GL11.glDisable(GL11.GL_CLIP_PLANE1);
            RenderSystem.colorMask(true, true, true, true);
            RenderSystem.depthMask(true);
            if (minecraft.getMainRenderTarget() != null) {
                minecraft.getMainRenderTarget().bindWrite(false);
            }
            clearIrisHandOverride();
            restoreRenderHand(minecraft);
        } catch (Throwable ignored) {
            // Compatibility repair must never become a new client-tick failure point.
        }
    }

    private static void tickRestoreHandAfterShaderOff() {
        if (!shadersOffHandGuard || packShading() || irisReloading) {
            return;
        }
        // The guard ends when the countdown reaches zero, the level is gone or a reload ends with
        // a pipeline.
        if (handRestoreTicks > 0) {
            handRestoreTicks--;
        } else {
            shadersOffHandGuard = false;
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            // Without a level there is no hand to restore, so the guard ends here.
            shadersOffHandGuard = false;
            return;
        }
        clearIrisHandOverride();
        restoreRenderHand(minecraft);
    }

    /**
     * Clears the flags of Iris's {@code HandRenderer} so the first-person hand draws normally;
     * a failed lookup disables further attempts.
     */
    private static void clearIrisHandOverride() {
        // A failed lookup or write disables this for the rest of the session; it is never retried.
        if (irisHandLookupFailed) {
            return;
        }
        try {
            if (irisHandInstance == null) {
                Class<?> hand = Class.forName("net.irisshaders.iris.pathways.HandRenderer");
                irisHandInstance = hand.getField("INSTANCE").get(null);
                irisHandActive = hand.getDeclaredField("ACTIVE");
                irisHandSolid = hand.getDeclaredField("renderingSolid");
                irisHandActive.setAccessible(true);
                irisHandSolid.setAccessible(true);
            }
            irisHandActive.setBoolean(irisHandInstance, false);
            irisHandSolid.setBoolean(irisHandInstance, false);
        } catch (Throwable ignored) {
            irisHandLookupFailed = true;
        }
    }

    private static void restoreRenderHand(Minecraft minecraft) {
        if (minecraft.gameRenderer == null) {
            return;
        }
        try {
            // Looked up by name on the runtime class; only reflective failures are swallowed.
            minecraft.gameRenderer.getClass().getMethod("setRenderHand", boolean.class).invoke(minecraft.gameRenderer, true);
        } catch (ReflectiveOperationException ignored) {
        }
    }

    /**
     * Whether Immersive Portals is currently rendering a portal; false if it cannot be asked.
     */
    private static boolean portalRendering() {
        try {
            // Any throw, including a missing Immersive Portals class, is reported as not
            // rendering.
            return PortalRendering.isRendering();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Both fields are read and then cleared before the restore runs, so a snapshot is applied at
     * most once, and a restore that throws does not leave it armed for a second attempt.
     */
    private static void restoreChunkSettings() {
        ChunkSettings snapshot = chunkSettings;
        boolean armed = chunkSettingsArmed;
        chunkSettingsArmed = false;
        chunkSettings = null;
        if (!armed || snapshot == null) {
            return;
        }
        snapshot.restore();
    }

    /**
     * False while no pack is shading, and false for a null or unreadable id, so such prepares are
     * treated as the client's own dimension.
     */
    private static boolean isForeignShaderDimension(@Nullable Object namespacedId) {
        if (!packShading()) {
            return false;
        }
        Minecraft minecraft = Minecraft.getInstance();
        ResourceKey<Level> prepared = dimensionOf(namespacedId);
        return minecraft.level != null && prepared != null && !prepared.equals(minecraft.level.dimension());
    }

    /**
     * Copy of the {@code WorldRenderingSettings} values a pipeline build can change, held by
     * reference.
     */
    private static final class ChunkSettings {
        @Nullable private final Object2IntMap<BlockState> blockStateIds;
        @Nullable private final Map<Block, BlockRenderType> blockTypeIds;
        @Nullable private final Object2IntFunction<NamespacedId> entityIds;
        @Nullable private final Object2IntFunction<NamespacedId> itemIds;
        private final float ambientOcclusionLevel;
        private final boolean disableDirectionalShading;
        private final boolean useSeparateAo;
        @Nullable private final ChunkVertexType vertexFormat;
        private final boolean voxelizeLightBlocks;
        private final boolean separateEntityDraws;

        private ChunkSettings(@Nullable Object2IntMap<BlockState> blockStateIds,
                              @Nullable Map<Block, BlockRenderType> blockTypeIds,
                              @Nullable Object2IntFunction<NamespacedId> entityIds,
                              @Nullable Object2IntFunction<NamespacedId> itemIds,
                              float ambientOcclusionLevel,
                              boolean disableDirectionalShading,
                              boolean useSeparateAo,
                              @Nullable ChunkVertexType vertexFormat,
                              boolean voxelizeLightBlocks,
                              boolean separateEntityDraws) {
            this.blockStateIds = blockStateIds;
            this.blockTypeIds = blockTypeIds;
            this.entityIds = entityIds;
            this.itemIds = itemIds;
            this.ambientOcclusionLevel = ambientOcclusionLevel;
            this.disableDirectionalShading = disableDirectionalShading;
            this.useSeparateAo = useSeparateAo;
            this.vertexFormat = vertexFormat;
            this.voxelizeLightBlocks = voxelizeLightBlocks;
            this.separateEntityDraws = separateEntityDraws;
        }

        @Nullable
        private static ChunkSettings capture() {
            try {
                // Captures references from the shared settings instance; any failure gives null
                // and no snapshot.
                WorldRenderingSettings settings = WorldRenderingSettings.INSTANCE;
                return new ChunkSettings(
                        settings.getBlockStateIds(),
                        settings.getBlockTypeIds(),
                        settings.getEntityIds(),
                        settings.getItemIds(),
                        settings.getAmbientOcclusionLevel(),
                        settings.shouldDisableDirectionalShading(),
                        settings.shouldUseSeparateAo(),
                        settings.getVertexFormat(),
                        settings.shouldVoxelizeLightBlocks(),
                        settings.shouldSeparateEntityDraws());
            } catch (Throwable ignored) {
                return null;
            }
        }

        private void restore() {
            WorldRenderingSettings settings = WorldRenderingSettings.INSTANCE;
            settings.setBlockStateIds(blockStateIds);
            settings.setBlockTypeIds(blockTypeIds);
            settings.setEntityIds(entityIds);
            settings.setItemIds(itemIds);
            settings.setAmbientOcclusionLevel(ambientOcclusionLevel);
            settings.setDisableDirectionalShading(disableDirectionalShading);
            settings.setUseSeparateAo(useSeparateAo);
            // A null vertex format leaves Iris's current format in place rather than clearing it.
            if (vertexFormat != null) {
                settings.setVertexFormat(vertexFormat);
            }
            settings.setVoxelizeLightBlocks(voxelizeLightBlocks);
            settings.setSeparateEntityDraws(separateEntityDraws);
            // The restored values need no further reload.
            settings.clearReloadRequired();
        }
    }

    /** Converts an Iris {@code NamespacedId} into a dimension key via reflection; null if it is missing or unreadable. */
    @Nullable
    private static ResourceKey<Level> dimensionOf(@Nullable Object namespacedId) {
        if (namespacedId == null) {
            return null;
        }
        try {
            String namespace = (String) namespacedId.getClass().getMethod("getNamespace").invoke(namespacedId);
            String name = (String) namespacedId.getClass().getMethod("getName").invoke(namespacedId);
            // An empty namespace or name gives null rather than a dimension key.
            if (namespace == null || name == null || namespace.isEmpty() || name.isEmpty()) {
                return null;
            }
            return ResourceKey.create(Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath(namespace, name));
        } catch (Throwable t) {
            return null;
        }
    }

    private static boolean irisPipelineActive() {
        try {
            Class<?> iris = Class.forName("net.irisshaders.iris.Iris");
            Object manager = iris.getMethod("getPipelineManager").invoke(null);
            if (manager == null) {
                return false;
            }
            Object pipeline = manager.getClass().getMethod("getPipelineNullable").invoke(manager);
            // Matched by class name, so any pipeline whose class name lacks
            // "IrisRenderingPipeline" counts as no Iris pipeline.
            return pipeline != null && pipeline.getClass().getName().contains("IrisRenderingPipeline");
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Any one source reporting a pack counts; each source returns false on its own failure.
     */
    private static boolean queryPackShading() {
        return shaderPackInUseViaApi()
                || shaderPackInUseViaIrisMain()
                || isUsablePackName(activePackName());
    }

    private static void switchPortalRenderer() {
        try {
            PortalRenderer.switchToCorrectRenderer();
        } catch (Throwable ignored) {
        }
    }

    private static boolean shaderPackInUseViaApi() {
        MethodHandle handle = apiHandle();
        if (handle == null) {
            return false;
        }
        try {
            return (boolean) handle.invoke();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Asks Iris's quick check first, then falls back to the active pack name.
     */
    private static boolean shaderPackInUseViaIrisMain() {
        MethodHandle quick = packQuickHandle();
        if (quick != null) {
            try {
                if ((boolean) quick.invoke()) {
                    return true;
                }
            } catch (Throwable ignored) {
            }
        }
        return isUsablePackName(activePackName());
    }

    /**
     * Examples: "(off)", " OFF " and "MyPack (disabled)" are not usable; a null or blank name is
     * never usable.
     */
    private static boolean isUsablePackName(String packName) {
        if (packName == null || packName.isBlank()) {
            return false;
        }
        // Trimmed after lowering, so surrounding spaces do not get past the equality checks.
        String lower = packName.toLowerCase(Locale.ROOT).trim();
        return !lower.equals("(off)")
                && !lower.equals("off")
                && !lower.contains("(internal)")
                && !lower.contains("(disabled)")
                && !lower.startsWith("false");
    }

    /**
     * The compat portal renderer is never forced.
     */
    public static boolean forceIrisCompatPortalRenderer() {
        return false;
    }

    /**
     * While the Iris compatibility portal renderer is active, resets Immersive Portals to its
     * normal render mode and reselects the renderer, once per session. Any other renderer is
     * left alone from then on.
     */
    public static void pinIrisCompatPortalRenderer() {
        // The applying flag keeps switchToCorrectRenderer from re-entering this method while it
        // runs.
        if (stencilPinned || applyingCompatRenderer || irisReloading) {
            return;
        }
        Object current = currentPortalRenderer();
        if (current == null) {
            return;
        }
        // Any other renderer is left alone and never rechecked in this session.
        if (!isIrisCompatPortalRenderer(current)) {
            // Not the compat renderer: nothing to do for the rest of the session.
            stencilPinned = true;
            return;
        }
        applyingCompatRenderer = true;
        try {
            // Back to the normal render mode before the renderer is reselected.
            IPGlobal.renderMode = IPGlobal.RenderMode.normal;
            Minecraft mc = Minecraft.getInstance();
            if (mc == null || mc.getWindow() == null || mc.getOverlay() != null) {
                // Without a window, or with an overlay showing, stencilPinned stays false and a
                // later call tries again.
                return;
            }
            PortalRenderer.switchToCorrectRenderer();
            // Set only after a successful switch; a throw leaves it unset so the next call
            // retries.
            stencilPinned = true;
        } catch (Throwable ignored) {
            // Leave it for the next call; never break the client for the choice of renderer.
        } finally {
            applyingCompatRenderer = false;
        }
    }

    /** @deprecated Use {@link #pinIrisCompatPortalRenderer()}. */
    @Deprecated
    public static void pinAppleIrisCompatRenderer() {
        pinIrisCompatPortalRenderer();
    }

    /**
     * Skips the pipeline destroy while a reload is running, or when switching from a non-Iris
     * portal renderer to an Iris one.
     */
    public static boolean skipPipelineDestroyOnRendererSwitch(Object currentRenderer, Object nextRenderer) {
        if (irisReloading) {
            return true;
        }
        // Switching between two Iris renderers, or from an Iris renderer to a non-Iris one, still
        // destroys the pipeline.
        return isIrisPortalRenderer(nextRenderer) && !isIrisPortalRenderer(currentRenderer);
    }

    /** Whether the renderer's class name marks it as one of the Iris portal renderers. */
    public static boolean isIrisPortalRenderer(Object renderer) {
        if (renderer == null) {
            return false;
        }
        String name = renderer.getClass().getName();
        // A substring match, so subclasses or renamed variants with these names also count.
        return name.contains("IrisPortalRenderer") || name.contains("IrisCompatibilityPortalRenderer")
                || name.contains("ExperimentalIrisPortalRenderer");
    }

    /**
     * Whether the renderer is the Iris compatibility portal renderer.
     */
    public static boolean isIrisCompatPortalRenderer(Object renderer) {
        return renderer != null && renderer.getClass().getName().contains("IrisCompatibilityPortalRenderer");
    }

    /**
     * A throw while reading the Immersive Portals global gives null, and the pin is tried again
     * later.
     */
    private static Object currentPortalRenderer() {
        try {
            return IPCGlobal.renderer;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static MethodHandle packNameHandle() {
        if (!irisMainResolved) {
            resolveIrisMainHandles();
        }
        return getCurrentPackName;
    }

    private static MethodHandle packQuickHandle() {
        if (!irisMainResolved) {
            resolveIrisMainHandles();
        }
        return isPackInUseQuick;
    }

    private static void resolveIrisMainHandles() {
        if (irisMainResolved) {
            return;
        }
        // Double-checked: the volatile flag is read again under the class lock so only one thread
        // resolves.
        synchronized (ShaderPackCompat.class) {
            if (irisMainResolved) {
                return;
            }
            MethodHandles.Lookup lookup = MethodHandles.publicLookup();
            // Older and newer Iris package names are tried in order; the first class whose methods
            // resolve wins.
            for (String className : IRIS_MAIN_CLASSES) {
                try {
                    Class<?> iris = Class.forName(className);
                    getCurrentPackName = lookup.findStatic(iris, "getCurrentPackName", MethodType.methodType(String.class));
                    isPackInUseQuick = lookup.findStatic(iris, "isPackInUseQuick", MethodType.methodType(boolean.class));
                    break;
                } catch (Throwable ignored) {
                }
            }
            // Marked resolved even when no class matched, so the lookup never repeats and both
            // handles stay null.
            irisMainResolved = true;
        }
    }

    /** Whether Iris is rendering its shadow pass right now; false if unknown. */
    public static boolean irisShadowsRendering() {
        MethodHandle handle = shadowHandle();
        if (handle == null) {
            return false;
        }
        try {
            return (boolean) handle.invoke();
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static MethodHandle shadowHandle() {
        if (shadowHandleResolved) {
            return areShadowsCurrentlyBeingRendered;
        }
        synchronized (ShaderPackCompat.class) {
            if (shadowHandleResolved) {
                return areShadowsCurrentlyBeingRendered;
            }
            MethodHandles.Lookup lookup = MethodHandles.publicLookup();
            String[] classes = {
                    "net.irisshaders.iris.shadows.ShadowRenderingState",
                    "net.coderbot.iris.shadows.ShadowRenderingState"
            };
            for (String className : classes) {
                try {
                    Class<?> state = Class.forName(className);
                    areShadowsCurrentlyBeingRendered = lookup.findStatic(state, "areShadowsCurrentlyBeingRendered",
                            MethodType.methodType(boolean.class));
                    break;
                } catch (Throwable ignored) {
                }
            }
            // Resolved once whatever the outcome; a null handle makes irisShadowsRendering()
            // always false.
            shadowHandleResolved = true;
            return areShadowsCurrentlyBeingRendered;
        }
    }

    /**
     * Whether GL 4.3 {@code glCopyImageSubData} is available; always false on macOS.
     */
    public static boolean glCopyImageSubDataUsable() {
        // No GL capability check is made on macOS; the copy is treated as unavailable there.
        if (Minecraft.ON_OSX) {
            return false;
        }
        try {
            GLCapabilities caps = GL.getCapabilities();
            // Requires both the GL 4.3 flag and a loaded function pointer; null capabilities, as
            // with no current context, give false.
            return caps != null && caps.OpenGL43 && caps.glCopyImageSubData != 0L;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static MethodHandle apiHandle() {
        if (apiResolved) {
            return isShaderPackInUse;
        }
        synchronized (ShaderPackCompat.class) {
            if (apiResolved) {
                return isShaderPackInUse;
            }
            MethodHandles.Lookup lookup = MethodHandles.publicLookup();
            for (String className : API_CLASSES) {
                try {
                    Class<?> apiClass = Class.forName(className);
                    // getInstance is invoked once here and the instance bound to the handle, so
                    // later calls need no receiver.
                    Object api = lookup.findStatic(apiClass, "getInstance", MethodType.methodType(apiClass)).invoke();
                    if (api != null) {
                        MethodHandle virtual = lookup.findVirtual(apiClass, "isShaderPackInUse",
                                MethodType.methodType(boolean.class));
                        // asType pins the handle's type to () -> boolean so the exact invoke in
                        // shaderPackInUseViaApi fits.
                        isShaderPackInUse = virtual.bindTo(api).asType(MethodType.methodType(boolean.class));
                        break;
                    }
                } catch (Throwable ignored) {
                }
            }
            // Resolved even when no API class was found, so a missing API costs one lookup only.
            apiResolved = true;
            return isShaderPackInUse;
        }
    }
}
