package com.garnelia.gallifreyslegacy.compat.portal.sodium;

import com.garnelia.gallifreyslegacy.compat.portal.sodium.mixin.RenderSectionManagerLevelAccessor;
import com.garnelia.gallifreyslegacy.compat.portal.sodium.mixin.SodiumWorldRendererManagerAccessor;

import it.unimi.dsi.fastutil.longs.LongCollection;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.caffeinemc.mods.sodium.client.gl.device.CommandList;
import net.caffeinemc.mods.sodium.client.gl.device.RenderDevice;
import net.caffeinemc.mods.sodium.client.render.SodiumWorldRenderer;
import net.caffeinemc.mods.sodium.client.render.chunk.RenderSectionManager;
import net.caffeinemc.mods.sodium.client.render.chunk.map.ChunkTracker;
import net.caffeinemc.mods.sodium.client.render.chunk.map.ChunkTrackerHolder;
import net.caffeinemc.mods.sodium.client.render.chunk.translucent_sorting.SortBehavior;
import net.caffeinemc.mods.sodium.client.render.viewport.Viewport;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

import qouteall.imm_ptl.core.render.context_management.PortalRendering;
import qouteall.imm_ptl.core.render.context_management.RenderStates;

/**
 * Static state for portal-view terrain under Sodium: the per-dimension/per-layer portal terrain
 * managers, their chunk feed and per-frame drive, the chunk-bound event suppression counter, the
 * rebuild mirror from the main manager into portal managers, and the cross-dimension adoption of a
 * dimension's main manager.
 *
 * <p><b>Lifecycle:</b> {@link #createContext} lazily creates a portal manager on first use.
 * {@link #feed} keeps the manager's chunk set in step with the level's ready chunks, {@link #drive}
 * runs the per-frame update. Managers unused for {@link #EVICT_AFTER_NANOS} are destroyed by
 * {@link #sweep}; {@link #reset} destroys them all.
 *
 * <p><b>Cross-dimension adoption:</b> a portal view into a different dimension than the player's
 * drives that dimension's main manager instead of a separate portal manager, so chunks meshed
 * through the doorway are already built when the player arrives. If adoption fails for a
 * dimension, it falls back to a separate portal manager.
 *
 * <p><b>Chunk-bound event suppression:</b> portal managers are constructed in {@link #getOrCreate}
 * and destroyed in {@link #destroy}; both bracket their work with a depth counter exposed through
 * {@link #suppressingChunkBoundEvents}.
 *
 * <p><b>Rebuild mirror:</b> main-manager section rebuilds are mirrored to every portal manager of
 * the same level, so destination views change without a world reload.
 */
public final class PortalTerrainState {

    private static final long EVICT_AFTER_NANOS = 10_000_000_000L; // 10 s unused -> destroy.
    // Clamped explicitly so the portal-terrain view distance is independent of the user's (low)
    // main render distance.
    private static final int MIN_RENDER_DISTANCE = 8;
    private static final int MAX_RENDER_DISTANCE = 32;

    /**
     * Each portal layer of a dimension has its own manager, because the key includes the layer.
     */
    private record Key(ResourceKey<Level> dimension, int layer) {}

    static final class PortalManager {
        final RenderSectionManager manager;
        final ClientLevel level;
        /**
         * These are packed chunk positions already reported to the manager. feed replaces the set
         * each frame rather than editing it.
         */
        LongOpenHashSet known = new LongOpenHashSet();
        long lastUsedNanos;
        boolean driveErrorLogged;
        boolean firstDriveLogged;

        PortalManager(RenderSectionManager manager, ClientLevel level) {
            this.manager = manager;
            this.level = level;
        }
    }

    private static final Map<Key, PortalManager> MANAGERS = new HashMap<>();
    private static final Map<RenderSectionManager, PortalManager> BY_MANAGER = new IdentityHashMap<>();
    /**
     * One creation error is logged per key, until that key is created successfully or state is
     * reset.
     */
    private static final Set<Key> CREATION_FAILURE_LOGGED = new HashSet<>();
    private static boolean mirrorErrorLogged;
    private static boolean mirrorConfirmed;

    private PortalTerrainState() {}

    /**
     * Per-portal-view context. The separate-manager shape stashes the manager to swap in (and,
     * after the swap, the one to restore); the adoption shape instead toggles whether the live
     * main manager is inside its adopted window.
     */
    static final class Context {
        /** Separate-manager shape: the manager to swap in on the next {@link #switchContext}. */
        RenderSectionManager stashed;
        /** Adoption shape: true = portal views drive the parked main manager; false = separate manager. */
        final boolean adoptParkedMain;
        /** Adoption shape: whether we're currently inside the adopted window. */
        boolean adoptionActive;
        Context(RenderSectionManager stashed, boolean adoptParkedMain) {
            this.stashed = stashed;
            this.adoptParkedMain = adoptParkedMain;
        }
    }

    /**
     * The portal view context for the current level, as an opaque object, or null if no manager
     * can be created. When the level differs from the player's original dimension and its main
     * manager can be adopted, the context drives that main manager instead.
     */
    public static Object createContext(int renderDistance) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel contextLevel = mc.level;
        // With no client level or no Sodium world renderer, no context is made and callers get
        // null.
        if (contextLevel == null || SodiumWorldRenderer.instanceNullable() == null) return null;
        // The context level is a different dimension from the player's: try to adopt its main
        // manager, unless adoption already failed for this dimension.
        ResourceKey<Level> playerDim = RenderStates.originalPlayerDimension;
        // Without a recorded player dimension, or for views into the player's own dimension, there
        // is no adoption and a portal manager is always used.
        if (playerDim != null
                && contextLevel.dimension() != playerDim
                && !ADOPTION_FAILED.contains(contextLevel.dimension())) {
            RenderSectionManager main = resolveParkedMainManager(contextLevel);
            // If that main manager is already inside an adopted window, fall back to a separate
            // portal manager.
            if (main != null && !ADOPTED_ACTIVE.contains(main)) {
                // The adoption shape has no stashed manager. switchContext toggles ADOPTED_ACTIVE
                // instead of swapping.
                return new Context(null, true);
            }
        }
        // The render distance is applied only when a manager is created. An existing manager for
        // this dimension and layer is reused even if the requested distance has changed.
        PortalManager mgr = getOrCreate(contextLevel, PortalRendering.getPortalLayer(), renderDistance);
        return mgr == null ? null : new Context(mgr.manager, false);
    }

    /**
     * Adoption helper: Sodium's current main render section manager. If none exists yet, the
     * world renderer's level is set so Sodium builds one. On failure the dimension is marked
     * adoption-failed and null is returned.
     */
    private static RenderSectionManager resolveParkedMainManager(ClientLevel level) {
        try {
            SodiumWorldRenderer wr = SodiumWorldRenderer.instanceNullable();
            if (wr == null) return null;
            SodiumWorldRendererManagerAccessor accessor = (SodiumWorldRendererManagerAccessor) wr;
            RenderSectionManager mgr = accessor.mic$getRenderSectionManager();
            // With no main manager yet, setLevel is called so that Sodium builds one for this
            // level. This is a side effect on the world renderer.
            if (mgr == null) {
                wr.setLevel(level);
                mgr = accessor.mic$getRenderSectionManager();
                if (mgr != null) {
                    ImmersivePortalsSodiumPatch.LOGGER.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sodium] initialised {}'s main terrain manager for its first portal view - chunks meshed through the doorway are the ones the player will arrive to.", level.dimension().location());
                }
            }
            return mgr;
        } catch (Throwable t) {
            // add returns true only the first time, so each dimension logs one adoption error
            // until reset.
            if (ADOPTION_FAILED.add(level.dimension())) {
                ImmersivePortalsSodiumPatch.LOGGER.error("[Make it Compatible: Immersive Portals / Immersive Portals x Sodium] could not adopt {}'s main terrain manager for portal views - falling back to a separate portal manager (first entry will re-mesh): {}", level.dimension().location(), t.toString());
            }
            return null;
        }
    }

    /**
     * Swap a portal context's manager in or out. For a separate portal manager, the live manager
     * is exchanged with the stashed one, so calling it twice restores the original. For the
     * adoption shape, the live main manager is toggled in and out of {@link #ADOPTED_ACTIVE}.
     */
    public static void switchContext(Object context) {
        // Anything that is not a Context, including null, is ignored.
        if (!(context instanceof Context ctx)) return;
        SodiumWorldRenderer wr = SodiumWorldRenderer.instanceNullable();
        if (wr == null) return;
        SodiumWorldRendererManagerAccessor accessor = (SodiumWorldRendererManagerAccessor) wr;
        // The adoption shape flips on each call, so calls must come in pairs. An exit only removes
        // the entry if it resolves the same live manager the matching entry added.
        if (ctx.adoptParkedMain) {
            // Adoption shape: resolve the live main manager each time (don't cache) and flip the
            // adopted window around it.
            RenderSectionManager live = accessor.mic$getRenderSectionManager();
            // With no live manager, adoptionActive is left unchanged, so the next call still
            // counts as an entry.
            if (live == null) return;
            if (!ctx.adoptionActive) {
                ADOPTED_ACTIVE.add(live);
                ctx.adoptionActive = true;
            } else {
                ADOPTED_ACTIVE.remove(live);
                ctx.adoptionActive = false;
            }
            return;
        }
        // For the separate shape, the live and stashed managers are exchanged. A second call puts
        // the original main manager back.
        RenderSectionManager live = accessor.mic$getRenderSectionManager();
        accessor.mic$setRenderSectionManager(ctx.stashed);
        ctx.stashed = live;
    }

    /** Whether {@code manager} is currently a main manager inside an adopted window. */
    public static boolean isAdoptedMainActive(RenderSectionManager manager) {
        return ADOPTED_ACTIVE.contains(manager);
    }

    /**
     * Drive an adopted MAIN-dimension manager for a portal camera. Unlike {@link #drive} (a portal
     * manager we own), the chunk events come straight from the level's chunk tracker; then the
     * per-frame sequence runs: {@code beforeSectionUpdates}, {@code prepareFrame}, {@code update},
     * and the cleanup/upload/finalize/tick tail. Exception-isolated: a throw marks the dimension
     * adoption-failed so later views fall back to a separate portal manager.
     */
    public static void driveAdoptedMain(RenderSectionManager manager, Camera camera, Viewport viewport, boolean spectator) {
        ClientLevel level = null;
        try {
            // The level is read first so the catch can name the dimension. If this accessor itself
            // throws, level stays null: nothing is marked adoption-failed and the error is logged
            // on every call.
            level = ((RenderSectionManagerLevelAccessor) manager).mic$getLevel();
            manager.beforeSectionUpdates();
            ChunkTracker tracker = ChunkTrackerHolder.get(level);
            // A main manager is not in BY_MANAGER and has no known set, so its chunk events come
            // from the tracker directly instead of the diff in feed.
            tracker.forEachEvent(manager::onChunkAdded, manager::onChunkRemoved);
            Vec3 camPos = camera.getPosition();
            // Mark the graph dirty so `needsUpdate()` passes and `update()` gathers the visible
            // chunks for this (portal) camera.
            manager.markGraphDirty();
            manager.prepareFrame(new Vector3d(camPos.x, camPos.y, camPos.z));
            if (manager.needsUpdate()) manager.update(camera, viewport, spectator);
            manager.cleanupAndFlip();
            manager.updateChunks(false);
            manager.uploadChunks();
            manager.finalizeRenderLists(viewport);
            manager.tickVisibleRenders();
            if (ADOPTION_LOGGED.add(level.dimension())) {
                ImmersivePortalsSodiumPatch.LOGGER.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sodium] cross-dimension portal view now builds {}'s own terrain - entering it will find the chunks already meshed (no first-entry re-render).", level.dimension().location());
            }
        } catch (Throwable t) {
            ResourceKey<Level> dim = level == null ? null : level.dimension();
            if (dim == null || ADOPTION_FAILED.add(dim)) {
                ImmersivePortalsSodiumPatch.LOGGER.error("[Make it Compatible: Immersive Portals / Immersive Portals x Sodium] adopted-main terrain drive failed for {} - falling back to a separate portal manager: {}", dim == null ? "?" : dim.location(), t.toString());
            }
        }
    }

    /** Whether Sodium's chunk-bound events should be swallowed (we're inside a portal manager's construct/destroy). */
    public static boolean suppressingChunkBoundEvents() {
        return chunkBoundSuppressionDepth > 0;
    }

    /** Whether {@code manager} is one of our portal managers. */
    public static boolean isPortalManager(RenderSectionManager manager) {
        return BY_MANAGER.containsKey(manager);
    }

    /**
     * The per-portal-manager drive: feed the chunk set, then run the per-frame sequence.
     * Exception-isolated; the first failure per manager is logged.
     */
    public static void drive(RenderSectionManager manager, Camera camera, Viewport viewport, boolean spectator) {
        PortalManager mgr = BY_MANAGER.get(manager);
        if (mgr == null) return;
        // The timestamp is set before the try, so a manager whose drive keeps throwing is still
        // counted as in use and is not evicted by sweep.
        mgr.lastUsedNanos = System.nanoTime();
        try {
            // This runs the same sequence as driveAdoptedMain, and the two should stay in step.
            // beforeSectionUpdates comes before the chunk feed, and prepareFrame comes before
            // update.
            manager.beforeSectionUpdates();
            feed(mgr);
            Vec3 camPos = camera.getPosition();
            // Marking the graph dirty forces update to gather visible sections for this portal
            // camera every frame, not only when the main camera moves.
            manager.markGraphDirty();
            manager.prepareFrame(new Vector3d(camPos.x, camPos.y, camPos.z));
            if (manager.needsUpdate()) {
                manager.update(camera, viewport, spectator);
            }
            manager.cleanupAndFlip();
            manager.updateChunks(false);
            manager.uploadChunks();
            manager.finalizeRenderLists(viewport);
            manager.tickVisibleRenders();
            // Only a drive that completes without throwing is logged, and only once per manager.
            if (!mgr.firstDriveLogged) {
                mgr.firstDriveLogged = true;
                ImmersivePortalsSodiumPatch.LOGGER.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sodium] portal terrain drive OK for {} - collecting/meshing {} loaded destination chunks from the portal camera (terrain fills in over the next frames as it meshes).", mgr.level.dimension().location(), mgr.known.size());
            }
        } catch (Throwable t) {
            // The flag lives on the manager, so a manager recreated for the same key logs its
            // first failure again.
            if (!mgr.driveErrorLogged) {
                mgr.driveErrorLogged = true;
                ImmersivePortalsSodiumPatch.LOGGER.error("[Make it Compatible: Immersive Portals / Immersive Portals x Sodium] portal terrain drive failed for {}: {}", mgr.level.dimension().location(), t.toString());
            }
        }
    }

    /**
     * Rebuild mirror: a section rebuild scheduled on a main manager is scheduled at the same
     * section coordinate in every portal manager of the same level, so destination views change
     * without a world reload. The first mirrored rebuild that hits an already-built portal section
     * is logged once as MIRROR-CONFIRMED.
     */
    public static void mirrorRebuildToPortalManagers(RenderSectionManager source, int x, int y, int z, boolean important) {
        if (MANAGERS.isEmpty()) return;
        // Mirror ONLY from a main manager. A rebuild scheduled on a portal manager must not be
        // re-mirrored to its same-level siblings.
        if (BY_MANAGER.containsKey(source)) return;
        try {
            ClientLevel sourceLevel = ((RenderSectionManagerLevelAccessor) source).mic$getLevel();
            for (PortalManager mgr : MANAGERS.values()) {
                if (mgr.level != sourceLevel || mgr.manager == source) continue;
                // The built state is read before this rebuild is scheduled, so it reflects the
                // section as it was meshed before the edit.
                if (!mirrorConfirmed && mgr.manager.isSectionBuilt(x, y, z)) {
                    // Latch: a main-manager rebuild reached a section that's already meshed in a
                    // portal manager.
                    mirrorConfirmed = true;
                    ImmersivePortalsSodiumPatch.LOGGER.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sodium] MIRROR-CONFIRMED: an edit at section [{}, {}, {}] was propagated into the {} portal view - portal terrain now re-meshes far-side edits live (no world reload).", x, y, z, mgr.level.dimension().location());
                }
                // Every portal manager of the same level receives the rebuild, whatever its layer.
                mgr.manager.scheduleRebuild(x, y, z, important);
            }
        } catch (Throwable t) {
            if (!mirrorErrorLogged) {
                mirrorErrorLogged = true;
                ImmersivePortalsSodiumPatch.LOGGER.error("[Make it Compatible: Immersive Portals / Immersive Portals x Sodium] failed to mirror a section rebuild into portal views: {}", t.toString());
            }
        }
    }

    /** Destroy portal managers unused for {@link #EVICT_AFTER_NANOS}. */
    public static void sweep() {
        if (MANAGERS.isEmpty()) return;
        long now = System.nanoTime();
        Iterator<Map.Entry<Key, PortalManager>> it = MANAGERS.entrySet().iterator();
        while (it.hasNext()) {
            PortalManager mgr = it.next().getValue();
            // Subtracting nanoTime values keeps the comparison correct even if the counter wraps,
            // which comparing the raw values would not.
            if (now - mgr.lastUsedNanos >= EVICT_AFTER_NANOS) {
                destroy(mgr);
                // Removing through the iterator avoids a ConcurrentModificationException and keeps
                // MANAGERS in step with the BY_MANAGER removal done in destroy.
                it.remove();
            }
        }
    }

    /** Full reset: destroy every portal manager (rebuilt lazily as portals render) and clear all state. */
    public static void reset() {
        if (!MANAGERS.isEmpty()) {
            // Enter the managed block only when not already inside one.
            boolean enteredManaged = !deviceIsManaged();
            if (enteredManaged) RenderDevice.enterManagedCode();
            try {
                for (PortalManager mgr : MANAGERS.values()) destroy(mgr);
            } finally {
                if (enteredManaged) RenderDevice.exitManagedCode();
            }
        }
        MANAGERS.clear();
        BY_MANAGER.clear();
        CREATION_FAILURE_LOGGED.clear();
        // Live Context objects may still have adoptionActive set. Their next switchContext removes
        // a manager that is no longer present and clears the flag.
        ADOPTED_ACTIVE.clear();
        ADOPTION_LOGGED.clear();
        ADOPTION_FAILED.clear();
        mirrorErrorLogged = false;
        mirrorConfirmed = false;
    }

    /**
     * One-shot self-test of the rebuild mirror: finds a section that's built in a portal manager
     * of the main manager's level and schedules a main-manager rebuild of it, simulating a
     * destination-side edit. {@link #mirrorConfirmed} should then latch. Returns a status string.
     */
    public static String selfTestExerciseMirrorOnce() {
        SodiumWorldRenderer wr = SodiumWorldRenderer.instanceNullable();
        if (wr == null) return "no Sodium world renderer yet";
        RenderSectionManager main = ((SodiumWorldRendererManagerAccessor) wr).mic$getRenderSectionManager();
        if (main == null || isPortalManager(main)) return "main manager not ready";
        ClientLevel mainLevel = ((RenderSectionManagerLevelAccessor) main).mic$getLevel();
        for (PortalManager mgr : MANAGERS.values()) {
            if (mgr.level != mainLevel) continue;
            // Iterate only the chunks known to the portal manager, scanning the level's section
            // range per chunk.
            int minSection = mgr.level.getMinSection();
            int maxSection = mgr.level.getMaxSection();
            for (LongIterator it = mgr.known.iterator(); it.hasNext(); ) {
                long chunk = it.nextLong();
                int cx = ChunkPos.getX(chunk);
                int cz = ChunkPos.getZ(chunk);
                for (int sy = minSection; sy < maxSection; sy++) {
                    if (mgr.manager.isSectionBuilt(cx, sy, cz)) {
                        ImmersivePortalsSodiumPatch.LOGGER.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sodium] render self-test: simulating a destination-side edit by scheduling a rebuild of portal-visible section [{}, {}, {}] in {} - watch for MIRROR-CONFIRMED.", cx, sy, cz, mgr.level.dimension().location());
                        // The rebuild is scheduled on the main manager, not the portal one, so the
                        // portal section is rebuilt only if the mirror path carries it across.
                        main.scheduleRebuild(cx, sy, cz, true);
                        // The test stops at the first built section found, so at most one rebuild
                        // is scheduled per call.
                        return "exercised";
                    }
                }
            }
        }
        return "no portal view has a built section yet";
    }

    /** Lazy create-or-reuse for {@code (level, layer)}; a different level instance for the same key rebuilds. */
    private static PortalManager getOrCreate(ClientLevel level, int layer, int renderDistance) {
        Key key = new Key(level.dimension(), layer);
        PortalManager existing = MANAGERS.get(key);
        // The same dimension and layer can come with a new ClientLevel instance. Levels are
        // compared by identity, so a new instance gets a fresh manager instead of one bound to the
        // old level.
        if (existing != null && existing.level == level) {
            existing.lastUsedNanos = System.nanoTime();
            return existing;
        }
        // Clamp off the user's main render distance — see MIN/MAX above.
        int clampedDistance = Math.max(MIN_RENDER_DISTANCE, Math.min(MAX_RENDER_DISTANCE, renderDistance));
        // Construction needs the RenderDevice's managed block; enter it only if not already inside.
        boolean enteredManaged = !deviceIsManaged();
        if (enteredManaged) RenderDevice.enterManagedCode();
        try {
            // A stale manager for the same key is destroyed inside the managed block, before its
            // replacement is built.
            if (existing != null) {
                destroy(existing);
                MANAGERS.remove(key);
            }
            // Construction is bracketed the same way as destroy, so the chunk-bound events Sodium
            // raises while building the manager are swallowed through suppressingChunkBoundEvents.
            chunkBoundSuppressionDepth++;
            RenderSectionManager mgr;
            try (CommandList commandList = RenderDevice.INSTANCE.createCommandList()) {
                mgr = new RenderSectionManager(level, clampedDistance, SortBehavior.DYNAMIC_DEFER_NEARBY_ZERO_FRAMES, commandList);
            } finally {
                chunkBoundSuppressionDepth--;
            }
            // The manager is registered in both maps only after the constructor returns. If
            // construction throws, neither map holds it, and any old manager for this key has
            // already been destroyed and removed.
            PortalManager mgrObj = new PortalManager(mgr, level);
            mgrObj.lastUsedNanos = System.nanoTime();
            MANAGERS.put(key, mgrObj);
            BY_MANAGER.put(mgr, mgrObj);
            // Clearing the flag lets a later creation failure for this key be logged again.
            CREATION_FAILURE_LOGGED.remove(key);
            ImmersivePortalsSodiumPatch.LOGGER.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sodium] created portal terrain manager for {} (layer {}, render distance {})", level.dimension().location(), layer, clampedDistance);
            return mgrObj;
        } catch (Throwable t) {
            if (CREATION_FAILURE_LOGGED.add(key)) {
                ImmersivePortalsSodiumPatch.LOGGER.error("[Make it Compatible: Immersive Portals / Immersive Portals x Sodium] could not create portal terrain manager for {}: {}", level.dimension().location(), t.toString());
            }
            return null;
        } finally {
            if (enteredManaged) RenderDevice.exitManagedCode();
        }
    }

    /** Whether the RenderDevice is inside a managed block, probed via {@code createCommandList}. */
    private static boolean deviceIsManaged() {
        try {
            // createCommandList throws IllegalStateException outside a managed block, and this
            // probe relies on that.
            RenderDevice.INSTANCE.createCommandList().close(); // throws ISE when NOT managed
            return true;
        } catch (IllegalStateException notManaged) {
            return false;
        }
    }

    /** Keep the manager's chunk set equal to the tracker's ready chunks (diffed). */
    private static void feed(PortalManager mgr) {
        ChunkTracker tracker = ChunkTrackerHolder.get(mgr.level);
        LongCollection readyChunks = tracker.getReadyChunks();
        // The ready chunks are copied so known never aliases the tracker's collection. Removals
        // are reported before additions. For example, known {A, B} with ready {B, C} removes A,
        // adds C, and leaves known as {B, C}.
        LongOpenHashSet current = new LongOpenHashSet(readyChunks);
        for (LongIterator it = mgr.known.iterator(); it.hasNext(); ) {
            long chunk = it.nextLong();
            if (!current.contains(chunk)) {
                mgr.manager.onChunkRemoved(ChunkPos.getX(chunk), ChunkPos.getZ(chunk));
            }
        }
        for (LongIterator it = current.iterator(); it.hasNext(); ) {
            long chunk = it.nextLong();
            if (!mgr.known.contains(chunk)) {
                mgr.manager.onChunkAdded(ChunkPos.getX(chunk), ChunkPos.getZ(chunk));
            }
        }
        mgr.known = current;
    }

    private static void destroy(PortalManager mgr) {
        // The manager leaves the identity map before it is destroyed, so drive and isPortalManager
        // stop treating it as a portal manager even if destroy throws. Removal from MANAGERS is
        // left to the caller: sweep uses its iterator, getOrCreate removes the key, and reset
        // clears the map afterwards.
        BY_MANAGER.remove(mgr.manager);
        // This is a depth counter rather than a flag, so a destroy nested inside another bracket
        // still leaves suppression on until the outermost bracket closes. The increment sits
        // outside the try so the finally always balances it.
        chunkBoundSuppressionDepth++;
        try {
            mgr.manager.destroy();
        } catch (Throwable t) {
            ImmersivePortalsSodiumPatch.LOGGER.warn("[Make it Compatible: Immersive Portals / Immersive Portals x Sodium] error destroying portal terrain manager for {}: {}", mgr.level.dimension().location(), t.toString());
        } finally {
            chunkBoundSuppressionDepth--;
        }
    }

    /** Main managers currently inside an adopted window. Identity set: manager equality is identity. */
    private static final Set<RenderSectionManager> ADOPTED_ACTIVE = Collections.newSetFromMap(new IdentityHashMap<>());
    /** Dims we've already logged an adoption for. */
    private static final Set<ResourceKey<Level>> ADOPTION_LOGGED = new HashSet<>();
    /** Dims where adoption failed once — not retried until {@link #reset} (fall back to a portal manager). */
    private static final Set<ResourceKey<Level>> ADOPTION_FAILED = new HashSet<>();

    // --- Chunk-bound event suppression ---

    private static int chunkBoundSuppressionDepth;
}
