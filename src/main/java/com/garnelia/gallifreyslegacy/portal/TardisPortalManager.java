/*
 * Creates, moves and removes the Immersive Portals portal entities that join a TARDIS exterior to
 * its interior, and keeps the chunks around those doorways loaded. Door events come in through the
 * link, schedule and remove methods. Opens and closes are stored as PendingOpen and PendingClose
 * records keyed by TARDIS id and leaf, and they fire when tickScheduledOpens and
 * tickScheduledCloses run on or after their tick. Every portal is found by a tag string under the
 * mod prefix through PORTAL_INDEX, which is filled only by registerPortal and reindexPortalsNear,
 * so several paths reindex around the doorway before they look up or remove portals. Chunk ticket
 * changes go through enqueueChunkTicketWork and wait in a queue while levels tick, until
 * flushDeferredChunkTicketWork drains them. Interior door portal sizes are read from Gecko model
 * bones and cached until the geo resources reload.
 */
package com.garnelia.gallifreyslegacy.portal;
import com.garnelia.gallifreyslegacy.TardisMod;
import com.garnelia.gallifreyslegacy.api.portal.TardisPortalApi;
import com.garnelia.gallifreyslegacy.block.TardisDisplayScreenBlock;
import com.garnelia.gallifreyslegacy.block.TardisExteriorBlock;
import com.garnelia.gallifreyslegacy.block.TardisInteriorDoorBlock;
import com.garnelia.gallifreyslegacy.blockentity.TardisExteriorBlockEntity;
import com.garnelia.gallifreyslegacy.blockentity.TardisInteriorDoorBlockEntity;
import com.garnelia.gallifreyslegacy.config.TardisConfig;
import com.garnelia.gallifreyslegacy.data.TardisData;
import com.garnelia.gallifreyslegacy.data.TardisSavedData;
import com.garnelia.gallifreyslegacy.entity.TardisPilotedExteriorEntity;
import com.garnelia.gallifreyslegacy.entity.TrackedShells;
import com.garnelia.gallifreyslegacy.flight.FlightShellPose;
import com.garnelia.gallifreyslegacy.flight.RealWorldFlight;
import com.garnelia.gallifreyslegacy.integration.ImmersivePortalsIntegration;
import com.garnelia.gallifreyslegacy.model.TardisDoorsGeoComposer;
import com.garnelia.gallifreyslegacy.model.TardisExteriorShapes;
import com.garnelia.gallifreyslegacy.model.TardisGeoResources;
import com.garnelia.gallifreyslegacy.model.TardisRotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;
import qouteall.imm_ptl.core.portal.Portal;

import org.jetbrains.annotations.Nullable;

/**
 * Visible inside/outside: Immersive-Portals {@code Portal} entities joining the TARDIS interior
 * and exterior.
 *
 * IP is an <b>optional</b> dependency. There are no {@code qouteall.*} imports in this class;
 * its classes are reached reflectively so the mod loads and runs with IP absent (gated on
 * {@link #isAvailable()} and {@link TardisConfig#USE_VISIBLE_PORTALS}), falling back to a
 * teleport.
 */
public final class TardisPortalManager {

    /** Portal placement taken from a model, block-local. */
    record PortalProfile(double width, double height,
                                double offsetX, double offsetY, double offsetZ,
                                Direction modelNormal,
                                // Per-leaf apertures: width and X offset of each door leaf.
                                double leftWidth, double leftOffsetX,
                                double rightWidth, double rightOffsetX) {

        /** The profile for one leaf's opening: that leaf's own width and X offset, with the
         *  vertical placement shared. */
        PortalProfile leafProfile(boolean leftBone) {
            // Example: leftWidth 0.5 and leftOffsetX 0.25 give a 0.5-wide profile centred 0.25
            // along model X. Height, offsetY, offsetZ and the normal are copied. The four leaf
            // fields are passed on unchanged, so the result can be split into leaves again.
            double width = leftBone ? leftWidth : rightWidth;
            return new PortalProfile(width, height,
                    leftBone ? leftOffsetX : rightOffsetX, offsetY, offsetZ, modelNormal,
                    leftWidth, leftOffsetX, rightWidth, rightOffsetX);
        }

        /** This profile resized to the given aperture, keeping its own X center and bottom edge;
         *  the leaf offsets are shifted by the difference in X. */
        PortalProfile sizedLike(PortalProfile aperture) {
            // The shift is this profile's X centre minus the aperture's. The leaf offsets, which
            // are relative to the aperture, move by the same amount so they stay in place relative
            // to this profile.
            double shift = offsetX - aperture.offsetX;
            // This keeps the bottom edge fixed. With offsetY 1.0 and height 2.0 the bottom is at
            // 0, so a 1.5-high aperture gets a centre of 0 + 0.75 = 0.75.
            double centerY = offsetY - height / 2 + aperture.height / 2;
            // Example: aperture offsetX 0.0 and leftOffsetX 0.2 with this offsetX 0.1 give shift
            // 0.1, so the new leftOffsetX is 0.3 while the X centre stays 0.1.
            return new PortalProfile(aperture.width, aperture.height,
                    offsetX, centerY, offsetZ, modelNormal,
                    aperture.leftWidth, aperture.leftOffsetX + shift,
                    aperture.rightWidth, aperture.rightOffsetX + shift);
        }
    }

    /**
     * All state and behaviour are static, so the class is never instantiated.
     */
    private TardisPortalManager() {}

    /**
     * Per-thread nesting count. It is above zero only while withPortalRemovalAllowed is running an
     * action on this thread, and isAllowingPortalRemoval exposes that to other code that wants to
     * know whether a discard comes from here.
     */
    private static final ThreadLocal<Integer> PORTAL_REMOVAL_DEPTH = ThreadLocal.withInitial(() -> 0);

    /**
     * Null means availability has not been checked yet. Only isAvailable assigns it, and once set
     * it is never cleared, so a config change after the first check has no effect in this class.
     */
    private static Boolean cachedAvailable;

    // Cached reflective handles (only resolved after isAvailable() confirms presence).
    private static Class<?> portalClass, portalApiClass, portalManipulationClass,
            chunkLoaderClass, dimChunkPosClass, dQuaternionClass;

    /**
     * True only inside a withPortalRemovalAllowed block on the calling thread, because the counter
     * is a ThreadLocal.
     */
    public static boolean isAllowingPortalRemoval() { return PORTAL_REMOVAL_DEPTH.get() > 0; }

    /**
     * The counter goes up before the action and down in finally, clamped at zero. Nested calls and
     * actions that throw therefore leave the count where it was before the outer call.
     */
    private static void withPortalRemovalAllowed(Runnable action) {
        PORTAL_REMOVAL_DEPTH.set(PORTAL_REMOVAL_DEPTH.get() + 1);
        try { action.run(); } finally {
            int depth = PORTAL_REMOVAL_DEPTH.get() - 1;
            PORTAL_REMOVAL_DEPTH.set(Math.max(0, depth));
        }
    }

    // Cleared whenever the geo resources reload.
    private static final Map<ResourceLocation, PortalProfile> PROFILE_CACHE = new ConcurrentHashMap<>();
    static { TardisGeoResources.onReload(PROFILE_CACHE::clear); }

    private static final Map<UUID, Map<String, Object>> ACTIVE_LOADERS = new ConcurrentHashMap<>();
    /**
     * Last chunk the flight loader was centred on, per TARDIS. followFlightChunks compares against
     * it to skip moves of one chunk or less, and installFlightLoader reads it when the queued
     * install runs.
     */
    private static final Map<UUID, FlightView> FLIGHT_VIEWS = new ConcurrentHashMap<>();
    /**
     * Map from TARDIS id to region name ("ext" or "porch") to the chunks forced for it.
     * forceChunkRegion uses the previous entry to unforce chunks that are no longer wanted, and
     * releaseForcedInteriorChunks unforces the whole set.
     */
    private static final Map<UUID, Map<String, ForcedChunkRegion>> ACTIVE_FORCED_CHUNKS = new ConcurrentHashMap<>();
    // TARDIS ids whose doorway opens straight away instead of holding for the first view.
    private static final Set<UUID> INSTANT_DOOR_VIEW = ConcurrentHashMap.newKeySet();
    /**
     * A radius of 2 warms a 5x5 block of 25 interior chunks around the door chunk before the first
     * doorway view is pushed.
     */
    private static final int FIRST_VIEW_CHUNK_RADIUS = 2;
    /**
     * Same prefix as the literal written by addGlobalChunkLoader and tested by
     * releaseChunkLoadersImmediate to tell global slots from player slots.
     */
    private static final String GLOBAL_LOADER_PREFIX = "global@";
    /**
     * A padding of 1 forces a 3x3 block of chunks around each doorway anchor in
     * ensureDoorwayForcedChunks.
     */
    private static final int DOORWAY_FORCE_PAD_CHUNKS = 1;
    /**
     * 256 is 16 squared. tickDoorwayChunkPins treats a move of 16 blocks or more between two ticks
     * as a hop and refreshes that player's doorway loaders.
     */
    private static final double INTERIOR_HOP_DETECT_DIST_SQR = 256.0;
    /**
     * Last position seen per player who is inside a TARDIS interior, used to measure how far the
     * player moved since the previous tick.
     */
    private static final Map<UUID, Vec3> LAST_INTERIOR_PLAYER_POS = new ConcurrentHashMap<>();

    /**
     * Chunk ticket work waiting for a moment when ticket changes may be applied; drained in FIFO
     * order by flushDeferredChunkTicketWork.
     */
    private static final Queue<Runnable> DEFERRED_CHUNK_TICKET_TASKS = new ConcurrentLinkedQueue<>();
    /**
     * True while the queue is being drained. It stops a second drain from starting, and
     * shouldDeferChunkTicketWork returns false while it is set, so work enqueued during a drain
     * runs inline.
     */
    private static final AtomicBoolean APPLYING_DEFERRED_CHUNK_TICKET_WORK = new AtomicBoolean(false);
    /**
     * Set through setLevelsTicking. While true, enqueueChunkTicketWork queues work instead of
     * running it.
     */
    private static final AtomicBoolean LEVELS_TICKING = new AtomicBoolean(false);
    /**
     * Per-thread depth of distance-manager updates, kept by the begin and end hooks. Any depth
     * above zero also defers chunk ticket work.
     */
    private static final ThreadLocal<Integer> DISTANCE_MANAGER_UPDATE_DEPTH = ThreadLocal.withInitial(() -> 0);

    /** Per-dimension index of our live TARDIS portals. */
    private static final Map<ResourceKey<Level>, Map<String, Object>> PORTAL_INDEX = new ConcurrentHashMap<>();

    /** Our portals we've already hardened. Weak so removed entities don't accumulate. */
    private static final Set<Entity> HARDENED_PORTALS = Collections.newSetFromMap(new WeakHashMap<>());

    /** Last followed render origin, per portal. */
    private static final Map<String, Vec3> LAST_FOLLOW_ORIGIN = new ConcurrentHashMap<>();

    /** Last visibility state derived while following, per portal. */
    private static final Map<String, Boolean> LAST_FOLLOW_VISIBLE = new ConcurrentHashMap<>();

    /** Last window-clear scan result while following, per portal. */
    private static final Map<String, Boolean> LAST_FOLLOW_CLEAR = new ConcurrentHashMap<>();

    /**
     * Map from tag to portal entity for the portals found by the client render-follow code.
     * Entries go when a tag is cleared by clearFollowCacheForTag or everything is cleared by
     * clearClientRenderPortalCache.
     */
    private static final Map<String, Entity> CLIENT_RENDER_PORTAL_CACHE = new ConcurrentHashMap<>();

    /**
     * Prefix of every tag that portalTag builds. Other methods in this class spell the same
     * literal inline when they filter tags.
     */
    private static final String TAG_PREFIX = "gallifreys_legacy:";

    // Reflective method lookups, keyed by name.
    private static final ConcurrentHashMap<String, Method> INVOKE_CACHE = new ConcurrentHashMap<>();

    /**
     * Portal entity type read once from the portal class by getEntityType and reused for every
     * entity query.
     */
    @Nullable private static EntityType<Entity> cachedPortalEntityType;

    private static final double FOLLOW_MOVE_EPSILON_SQR = 0.0025;  // render origin moved > 0.05 block
    private static final int FOLLOW_VISIBILITY_INTERVAL = 4;
    /**
     * While following normally, an unmoved portal is reloaded to clients only on ticks divisible
     * by 3.
     */
    private static final int FOLLOW_RELOAD_INTERVAL = 3;
    /**
     * While sparing client sync, during flight, the reload cadence drops to ticks divisible by 20.
     */
    private static final int FOLLOW_FLIGHT_RELOAD_INTERVAL = 20;

    /**
     * 12 ticks pass between a leaf closing and its portal being removed, so the portal stays while
     * the close animation plays.
     */
    public static final int DOOR_ANIMATION_TICKS = 12;

    // Delayed leaf closes and opens, kept as cancelable records rather than anonymous closures.
    private static final Map<String, PendingClose> PENDING_CLOSES = new ConcurrentHashMap<>();
    /**
     * Same keys as PENDING_CLOSES (see pendingCloseKey), so each TARDIS leaf has at most one
     * pending open and one pending close.
     */
    private static final Map<String, PendingOpen> PENDING_OPENS = new ConcurrentHashMap<>();

    /**
     * Weak identity-style set of portals already passed through disableDestWallBlocking. It makes
     * repeat calls no-ops and does not keep discarded portals alive.
     */
    private static final Set<Object> DEST_WALL_OFF = Collections.newSetFromMap(new WeakHashMap<>());

    /**
     * The reflective ray-trace handles are bound together, lazily, by bindTardisPortalRayTrace the
     * first time a portal-aware block hit is asked for.
     */
    @Nullable private static Method portalGeneralRayTrace;
    @Nullable private static Method portalTransformPoint;
    @Nullable private static Method portalTransformLocalVec;
    @Nullable private static Method portalGetDestDim;
    @Nullable private static Method rayTraceHitPos;
    @Nullable private static Method rayTraceSurfaceNormal;

    /** Drops every cached profile so they are read again from the models. */
    public static void invalidateProfiles() { PROFILE_CACHE.clear(); }

    /** Package-visible wrapper over {@link #geoProfile(ResourceLocation)}. */
    static PortalProfile geoProfilePublic(ResourceLocation geo) { return geoProfile(geo); }

    /**
     * Dimension plus chunk coordinates of the current flight loader centre.
     */
    private record FlightView(ResourceKey<Level> dimension, int x, int z) {}
    /**
     * Dimension plus packed ChunkPos longs of one forced region, so the exact chunks can be
     * unforced later.
     */
    private record ForcedChunkRegion(ResourceKey<Level> dimension, Set<Long> chunkKeys) {}

    /**
     * Each leaf maps to its own pending-schedule key and its own tag segment, written in lower
     * case, for example ":left".
     */
    public enum DoorLeaf {
        LEFT,
        RIGHT;

        /**
         * True for LEFT. PortalProfile.leafProfile uses it to pick the left leaf's width and
         * offset.
         */
        public boolean isLeftBone() {
            return this == LEFT;
        }

        /**
         * Maps the OPEN_LEFT-style boolean the callers hold to a leaf: true gives LEFT, false
         * gives RIGHT.
         */
        public static DoorLeaf fromOpenLeft(boolean openLeft) {
            return openLeft ? LEFT : RIGHT;
        }
    }

    /**
     * fireAtTick is a server tick count, and the close fires on the first tickScheduledCloses call
     * at or after it. interiorDim may be null, in which case only exterior-side portals are
     * removed.
     */
    private record PendingClose(
            UUID tardisId,
            DoorLeaf leaf,
            ResourceKey<Level> exteriorDim,
            @Nullable ResourceKey<Level> interiorDim,
            long fireAtTick
    ) {
    }

    /**
     * Levels and the trigger player are stored as keys and a UUID and looked up again when the
     * open fires, so a player who has logged off by then resolves to null.
     */
    private record PendingOpen(
            UUID tardisId,
            DoorLeaf leaf,
            net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> exteriorDim,
            net.minecraft.core.BlockPos extPos,
            net.minecraft.core.Direction extFacing,
            boolean extDiagonal,
            net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> interiorDim,
            @org.jetbrains.annotations.Nullable UUID triggerPlayerId,
            long fireAtTick
    ) {
        @org.jetbrains.annotations.Nullable
        public UUID triggerPlayerId() {
            return triggerPlayerId;
        }
    }

    /** Whether Immersive Portals is loaded, its classes resolve and visible portals are enabled.
     *  The result is cached after the first call. */
    public static boolean isAvailable() {
        // Cached answer from the first call. The config flag and the class lookups are not re-read
        // afterwards.
        if (cachedAvailable != null) {
            return cachedAvailable;
        }
        // Any of the three mod ids counts as Immersive Portals being loaded.
        boolean immersivePortalsLoaded = ModList.get().isLoaded("immersive_portals_core")
                || ModList.get().isLoaded("imm_ptl") || ModList.get().isLoaded("imm_ptl_core");
        // The visible-portal config option is read only here. Turning it off later does not turn
        // portals off once this has been cached as true.
        if (immersivePortalsLoaded && TardisConfig.USE_VISIBLE_PORTALS.get()) {
            // Every class must resolve. A single failure caches false, and the whole class then
            // falls back to teleporting.
            try {
                portalClass = Class.forName("qouteall.imm_ptl.core.portal.Portal");
                portalApiClass = Class.forName("qouteall.imm_ptl.core.api.PortalAPI");
                portalManipulationClass = Class.forName("qouteall.imm_ptl.core.portal.PortalManipulation");
                chunkLoaderClass = Class.forName("qouteall.imm_ptl.core.chunk_loading.ChunkLoader");
                dimChunkPosClass = Class.forName("qouteall.imm_ptl.core.chunk_loading.DimensionalChunkPos");
                dQuaternionClass = Class.forName("qouteall.q_misc_util.my_util.DQuaternion");
                cachedAvailable = true;
                TardisMod.LOGGER.info("Immersive Portals detected - visible TARDIS portals enabled");
                // Runs once, on the first successful detection, because later calls return the
                // cached value before reaching this line.
                ImmersivePortalsIntegration.ensureCrossPortalInteractionEnabled();
                return true;
            } catch (Throwable t) {
                cachedAvailable = false;
                TardisMod.LOGGER.warn("Immersive Portals classes not found, falling back to teleport: {}",
                        t.getMessage());
                return false;
            }
        }
        // Reached when the mod is absent or visible portals are turned off in the config.
        cachedAvailable = false;
        return false;
    }

    /**
     * Convenience form for a non-diagonal exterior with no triggering player.
     */
    public static void linkExteriorAndInterior(ServerLevel exterior, BlockPos extPos, Direction extFacing,
            ServerLevel interior, TardisData data) {
        linkExteriorAndInterior(exterior, extPos, extFacing, false, interior, data, null);
    }

    /** Links every open leaf the exterior type has. The first view of a doorway is held until it
     *  is ready; later opens are scheduled, the right leaf a tick after the left. */
    public static void linkExteriorAndInterior(ServerLevel exterior, BlockPos extPos, Direction extFacing,
            boolean extDiagonal, ServerLevel interior, TardisData data, @Nullable ServerPlayer trigger) {
        // Every entry point checks availability first, because the reflective class handles are
        // null until it returns true.
        if (!isAvailable()) {
            return;
        }
        // Precondition: extPos must hold a TardisExteriorBlock, because getValue throws when the
        // block state lacks the OPEN_LEFT or OPEN_RIGHT property.
        boolean leftOpen = exterior.getBlockState(extPos).getValue(TardisExteriorBlock.OPEN_LEFT);
        boolean rightOpen = exterior.getBlockState(extPos).getValue(TardisExteriorBlock.OPEN_RIGHT);
        // Some exterior types have only one leaf. An open flag on a leaf the type lacks is ignored
        // by every check below.
        TardisExteriorShapes.DoorLeafPresence leaves = TardisExteriorShapes.doorLeafPresence(data.exteriorType());
        // The first view is held only for a TARDIS whose doorway has not opened yet, whose
        // exterior is not phasing and which has at least one real leaf open. Example: left open on
        // a two-leaf type, first opening, not phasing gives true.
        boolean firstView = data.id() != null && !INSTANT_DOOR_VIEW.contains(data.id())
                && !isExteriorPhasing(exterior, extPos) && (leftOpen && leaves.left() || rightOpen && leaves.right());
        if (firstView) {
            // On the held path both leaves link in the same task once the interior chunks are
            // warmed, rather than one tick apart.
            holdFirstDoorway(exterior.getServer(), interior, data, trigger, () -> {
                if (leftOpen && leaves.left()) {
                    linkDoorLeaf(exterior, extPos, extFacing, extDiagonal, interior, data, DoorLeaf.LEFT, trigger);
                }
                if (rightOpen && leaves.right()) {
                    linkDoorLeaf(exterior, extPos, extFacing, extDiagonal, interior, data, DoorLeaf.RIGHT, trigger);
                }
            });
            return;
        }
        // Later opens go through the pending queue. The left leaf fires after 1 tick, and the
        // right after 2 when the left is also opening, otherwise after 1.
        if (leftOpen && leaves.left()) {
            scheduleOpenLeaf(exterior, extPos, extFacing, extDiagonal, interior, data, DoorLeaf.LEFT, trigger, 1);
        }
        if (rightOpen && leaves.right()) {
            scheduleOpenLeaf(exterior, extPos, extFacing, extDiagonal, interior, data, DoorLeaf.RIGHT, trigger,
                    leftOpen && leaves.left() ? 2 : 1);
        }
    }

    /**
     * Links one leaf. A tucked doorway goes to the shared vestibule entry, an already linked leaf
     * is only re-seated, and otherwise stale tags are removed before a new portal is built. Errors
     * are logged, not thrown.
     */
    public static void linkDoorLeaf(ServerLevel exterior, BlockPos extPos, Direction extFacing, boolean extDiagonal,
            ServerLevel interior, TardisData data, DoorLeaf leaf, @Nullable ServerPlayer trigger) {
        if (!isAvailable()) {
            return;
        }
        // Nothing links while the exterior is phasing. tickScheduledOpens retries instead of
        // calling in here during phasing.
        if (isExteriorPhasing(exterior, extPos)) {
            return;
        }
        try {
            // Cancelling both pending actions first stops a queued close from removing the portal
            // about to be made and stops a queued open from rebuilding it a second time.
            cancelScheduledClose(data.id(), leaf);
            cancelScheduledOpen(data.id(), leaf);
            // The index only knows portals registered or reindexed in this session, so portals
            // loaded from disk near the doorway are picked up here before hasDoorLeafPortal
            // checks.
            reindexPortalsNear(exterior, extPos);
            if (interior != null && data.interiorDoorPos() != null) {
                reindexPortalsNear(interior, data.interiorDoorPos());
            }
            // A tucked doorway uses one shared entry portal instead of per-leaf portals.
            if (data.tuckedDoorway()) {
                ensureVestibuleDoor(exterior, extPos, extFacing, extDiagonal, interior, data, trigger);
                syncPortalsLinkedState(exterior.getServer(), data);
                return;
            }
            // Already linked: only re-seat it on the resting exterior.
            if (hasDoorLeafPortal(exterior, data.id(), leaf)) {
                // Re-seating needs the placed block and its block entity for facing, grid offset
                // and lift. Without them the existing portal is left where it is.
                BlockState seated = exterior.getBlockState(extPos);
                if (seated.getBlock() instanceof TardisExteriorBlock
                        && exterior.getBlockEntity(extPos) instanceof TardisExteriorBlockEntity seatedBe) {
                    followRestingExterior(exterior, interior, data, extPos, seated, seatedBe.renderLift());
                }
                syncPortalsLinkedState(exterior.getServer(), data);
                return;
            }
            // Any leftover leaf-tagged portal is removed before TardisMainPortal builds the new
            // one, so two portals never carry the same tag.
            removePortalTagsForLeaf(exterior, interior, data, leaf, List.of(portalLeafTag(data.id(), leaf)));
            TardisMainPortal.linkDoorLeaf(exterior, extPos, extFacing, extDiagonal, interior, data, leaf, trigger);
            syncPortalsLinkedState(exterior.getServer(), data);
        } catch (Throwable t) {
            TardisMod.LOGGER.error("Failed to spawn TARDIS {} leaf portal", leaf, t);
        }
    }

    /** A tucked doorway uses one shared entry portal instead of per-leaf ones. */
    private static void ensureVestibuleDoor(ServerLevel exterior, BlockPos extPos, Direction extFacing,
            boolean extDiagonal, ServerLevel interior, TardisData data, @Nullable ServerPlayer trigger) {
        // Per-leaf entry portals are dropped first so only the shared entry portal stays on a
        // tucked doorway.
        dropLeafEntryPortals(exterior, interior, data);
        // When the shared entry already exists it is only moved to the resting shell, and no
        // second one is built.
        if (findTaggedPortal(exterior, portalEntryTag(data.id())) != null) {
            BlockState seated = exterior.getBlockState(extPos);
            if (seated.getBlock() instanceof TardisExteriorBlock
                    && exterior.getBlockEntity(extPos) instanceof TardisExteriorBlockEntity seatedBe) {
                followRestingExterior(exterior, interior, data, extPos, seated, seatedBe.renderLift());
            }
            return;
        }
        TardisVestibulePortals.linkEntry(exterior, extPos, extFacing, extDiagonal, interior, data, trigger);
    }

    /**
     * Removes the left and right per-leaf entry tags from each level that is not null.
     */
    private static void dropLeafEntryPortals(@Nullable ServerLevel exterior, @Nullable ServerLevel interior,
            TardisData data) {
        for (DoorLeaf side : DoorLeaf.values()) {
            String tag = portalEntryTag(data.id(), side);
            if (exterior != null) {
                removeTaggedPortals(exterior, tag);
            }
            if (interior != null) {
                removeTaggedPortals(interior, tag);
            }
        }
    }

    /**
     * Exterior and interior portal profiles resolved for one TARDIS.
     */
    record ProfilePair(PortalProfile exterior, PortalProfile interior) {}

    /**
     * The exterior profile comes from the shell type. The interior profile is read from the
     * composed interior-door geo for the exterior type and door alignment.
     */
    private static ProfilePair resolveProfiles(TardisData data, ServerLevel interior) {
        PortalProfile exteriorProfile = TardisShellPortal.exteriorPortalProfile(data.exteriorType());
        int doorAlign = data.interiorDoorAlign();
        // The placed interior door's own alignment wins over the stored one.
        if (interior.getBlockEntity(data.interiorDoorPos()) instanceof TardisInteriorDoorBlockEntity doorBe) {
            // The door block entity's current alignment overrides the value stored in TardisData,
            // so a door re-aligned in place is sized correctly.
            doorAlign = doorBe.doorAlign();
        }
        PortalProfile interiorProfile = geoProfile(TardisDoorsGeoComposer.interiorVariantId(TardisInteriorDoorBlock.geoType(),
                data.exteriorType(), doorAlign));
        return new ProfilePair(exteriorProfile, interiorProfile);
    }

    /**
     * Schedules both leaves with the same delay. Leaves the exterior type lacks still get a
     * pending close, which only removes tags that do not exist.
     */
    public static void scheduleClose(ServerLevel exterior, @Nullable ServerLevel interior, TardisData data,
            int delayTicks) {
        scheduleCloseLeaf(exterior, interior, data, DoorLeaf.LEFT, delayTicks);
        scheduleCloseLeaf(exterior, interior, data, DoorLeaf.RIGHT, delayTicks);
    }

    /** Opening cancels a pending close or links the leaf; closing schedules the leaf's close after
     *  the door animation. */
    public static void onDoorLeafChanged(ServerLevel exterior, BlockPos extPos, Direction extFacing,
            boolean extDiagonal, ServerLevel interior, TardisData data, DoorLeaf leaf, boolean nowOpen,
            @Nullable ServerPlayer trigger) {
        // Changes for leaves the exterior type does not have are ignored.
        if (!isAvailable()) {
            return;
        }
        TardisExteriorShapes.DoorLeafPresence leaves = TardisExteriorShapes.doorLeafPresence(data.exteriorType());
        if (leaf == DoorLeaf.LEFT && !leaves.left()) {
            return;
        }
        if (leaf == DoorLeaf.RIGHT && !leaves.right()) {
            return;
        }
        if (nowOpen) {
            // When a close was still pending, cancelling it leaves the existing portal in place,
            // so nothing else is needed. Only without a pending close is a portal looked for and
            // possibly created.
            if (!cancelScheduledClose(data.id(), leaf)) {
                reindexPortalsNear(exterior, extPos);
                if (interior != null && data.interiorDoorPos() != null) {
                    reindexPortalsNear(interior, data.interiorDoorPos());
                }
                // Both the hop-portal tags and the vestibule leaf tag are checked, so an open
                // never stacks a second portal on an existing one.
                if (!hasWorldHopPortal(exterior, data.id(), leaf) && !hasDoorLeafPortal(exterior, data.id(), leaf)) {
                    // The right leaf's later delay is 2 ticks and the left's 1, so a right leaf
                    // opened on its own still fires a tick after a left leaf opened in the same
                    // tick.
                    openDoorLeaf(exterior, extPos, extFacing, extDiagonal, interior, data, leaf, trigger,
                            leaf == DoorLeaf.RIGHT ? 2 : 1);
                }
            }
        } else {
            // Closing cancels any pending open for the leaf, then removes the portal after the
            // 12-tick door animation.
            cancelScheduledOpen(data.id(), leaf);
            scheduleCloseLeaf(exterior, interior, data, leaf, DOOR_ANIMATION_TICKS);
        }
    }

    /**
     * Holds the first view of a doorway for chunk warming, and otherwise queues the link for
     * laterDelayTicks.
     */
    private static void openDoorLeaf(ServerLevel exterior, BlockPos extPos, Direction extFacing, boolean extDiagonal,
            ServerLevel interior, TardisData data, DoorLeaf leaf, @Nullable ServerPlayer trigger, int laterDelayTicks) {
        if (data.id() != null && !INSTANT_DOOR_VIEW.contains(data.id()) && !isExteriorPhasing(exterior, extPos)) {
            holdFirstDoorway(exterior.getServer(), interior, data, trigger,
                    () -> linkDoorLeaf(exterior, extPos, extFacing, extDiagonal, interior, data, leaf, trigger));
            return;
        }
        scheduleOpenLeaf(exterior, extPos, extFacing, extDiagonal, interior, data, leaf, trigger, laterDelayTicks);
    }

    private static void holdFirstDoorway(
            @Nullable MinecraftServer server,
            @Nullable ServerLevel interior,
            TardisData data,
            @Nullable ServerPlayer trigger,
            Runnable spawnPortals
    ) {
        // Without a server or id, or once the doorway has already been shown, the portals are
        // spawned straight away.
        if (server == null || data.id() == null || INSTANT_DOOR_VIEW.contains(data.id())) {
            spawnPortals.run();
            return;
        }
        // The triggering player is preferred, and the owner is used when that player is online.
        ServerPlayer player = trigger;
        if (player == null && data.owner() != null) {
            player = server.getPlayerList().getPlayer(data.owner());
        }
        // With no player to push the view to, or no interior door, there is nothing to warm, so
        // the portals spawn directly.
        if (player == null || interior == null || data.interiorDoorPos() == null) {
            spawnPortals.run();
            return;
        }
        // add returns false when another call has already marked this TARDIS, so only one caller
        // runs the warm-up. From here on the id stays in the set until prepareForShutdown clears
        // it, so later opens skip the hold.
        if (!INSTANT_DOOR_VIEW.add(data.id())) {
            spawnPortals.run();
            return;
        }
        ServerPlayer who = player;
        BlockPos door = data.interiorDoorPos();
        // The warm-up touches chunk tickets, so it may wait in the deferred queue. spawnPortals
        // runs after it in the same task even when the warm-up throws.
        enqueueChunkTicketWork(server, () -> {
            try {
                warmAndPushFirstDoorway(server, interior, data, door, who);
            } catch (Throwable t) {
                TardisMod.LOGGER.debug("First doorway view push failed", t);
            }
            spawnPortals.run();
        });
    }

    private static void warmAndPushFirstDoorway(
            MinecraftServer server,
            ServerLevel interior,
            TardisData data,
            BlockPos door,
            ServerPlayer player
    ) {
        // Loads the 5x5 chunks around the door chunk synchronously, so the first portal view has
        // terrain to show.
        ChunkPos center = new ChunkPos(door);
        for (int dz = -FIRST_VIEW_CHUNK_RADIUS; dz <= FIRST_VIEW_CHUNK_RADIUS; dz++) {
            for (int dx = -FIRST_VIEW_CHUNK_RADIUS; dx <= FIRST_VIEW_CHUNK_RADIUS; dx++) {
                interior.getChunk(center.x + dx, center.z + dz);
            }
        }
        // Pins the doorway with global loaders, forced chunks and loaders for players already
        // inside, before the triggering player gets a loader of their own.
        pinDoorwayChunksImmediate(server, data);
        addChunkLoaderForPlayer(player, interior.dimension(), data.id(), door, "door:");
        // Pushing the chunks and blocks straight away lets the player's client have the interior
        // before the portal entity appears.
        pushFirstDoorwayView(interior, door, player);
    }

    private static void pushFirstDoorwayView(ServerLevel interior, BlockPos door, ServerPlayer player) {
        try {
            // Asks Immersive Portals to update this player's chunk tracking now rather than on its
            // own schedule. A missing method is only logged at debug level.
            Class.forName("qouteall.imm_ptl.core.chunk_loading.ImmPtlChunkTracking")
                    .getMethod("immediatelyUpdateForPlayer", ServerPlayer.class)
                    .invoke(null, player);
        } catch (Throwable t) {
            TardisMod.LOGGER.debug("Immediate portal chunk sync unavailable", t);
        }
        try {
            // The box spans from 16 blocks below to 16 above the door in X and Z and 8 below to 8
            // above in Y, about 33x17x33 blocks.
            Class<?> boxClass = Class.forName("qouteall.q_misc_util.my_util.IntBox");
            Object box = boxClass
                    .getConstructor(BlockPos.class, BlockPos.class)
                    .newInstance(door.offset(-16, -8, -16), door.offset(16, 8, 16));
            invokeStatic(portalApiClass, "syncBlockUpdateToClientImmediately",
                    new Class<?>[]{ServerLevel.class, boxClass}, interior, box);
        } catch (Throwable t) {
            TardisMod.LOGGER.debug("Immediate doorway block sync unavailable", t);
        }
    }

    /**
     * False when there is no exterior block entity at extPos.
     */
    private static boolean isExteriorPhasing(ServerLevel exterior, BlockPos extPos) {
        return exterior.getBlockEntity(extPos) instanceof TardisExteriorBlockEntity be && be.isPhasing();
    }

    /**
     * A null leaf cancels both leaves. The result is true when any pending open was removed.
     */
    public static boolean cancelScheduledOpen(UUID tardisId, @Nullable DoorLeaf leaf) {
        if (leaf != null) {
            return PENDING_OPENS.remove(pendingCloseKey(tardisId, leaf)) != null;
        }
        boolean removed = false;
        for (DoorLeaf side : DoorLeaf.values()) {
            if (PENDING_OPENS.remove(pendingCloseKey(tardisId, side)) != null) {
                removed = true;
            }
        }
        return removed;
    }

    /**
     * Runs the pending opens that are due. It must be called every server tick for the delays to
     * hold, because due entries fire on the first call at or after their tick.
     */
    public static void tickScheduledOpens(MinecraftServer server) {
        if (PENDING_OPENS.isEmpty()) {
            return;
        }
        long now = server.getTickCount();
        // removeIf on the concurrent map's entry set: returning false keeps an entry, returning
        // true drops it.
        PENDING_OPENS.entrySet().removeIf(entry -> {
            PendingOpen po = entry.getValue();
            if (po.fireAtTick > now) {
                return false;
            }
            ServerLevel ext = server.getLevel(po.exteriorDim);
            ServerLevel intr = server.getLevel(po.interiorDim);
            // An open whose exterior or interior level is no longer loaded is dropped rather than
            // retried.
            if (ext == null || intr == null) {
                return true;
            }
            // Retry next tick while the exterior is still phasing in
            if (isExteriorPhasing(ext, po.extPos)) {
                // While the exterior is still phasing in, the open is kept and re-armed for the
                // next tick, so it fires on the first tick the shell has settled.
                entry.setValue(new PendingOpen(
                        po.tardisId,
                        po.leaf,
                        po.exteriorDim,
                        po.extPos,
                        po.extFacing,
                        po.extDiagonal,
                        po.interiorDim,
                        po.triggerPlayerId,
                        now + 1L
                ));
                return false;
            }
            // TARDIS records live in the overworld's saved data. A TARDIS that no longer exists
            // lets the entry fall through to removal.
            TardisSavedData saved = TardisSavedData.get(server.overworld());
            saved.get(po.tardisId).ifPresent(data -> {
                // A piloted exterior entity in flight takes precedence over the placed block. Its
                // own door flags, fall position and facing are used.
                TardisPilotedExteriorEntity piloted = RealWorldFlight.find(ext, data.id());
                if (piloted != null) {
                    boolean open = po.leaf.isLeftBone() ? piloted.isOpenLeft() : piloted.isOpenRight();
                    if (!open) {
                        return;
                    }
                    ServerPlayer trigger = po.triggerPlayerId == null
                            ? null
                            : server.getPlayerList().getPlayer(po.triggerPlayerId);
                    holdFirstDoorway(server, intr, data, trigger, () -> {
                        linkDoorLeaf(
                                ext,
                                piloted.fallDoorPos(),
                                Direction.from2DDataValue(piloted.getFacing()),
                                piloted.isDiagonal(),
                                intr,
                                data,
                                po.leaf,
                                trigger
                        );
                        // After the leaf links, the piloted shell re-attaches its portals to
                        // itself.
                        piloted.weldPortals(data);
                    });
                    return;
                }

                // Without a piloted shell the placed block must still be an exterior, and the leaf
                // must still be open. A leaf closed during the delay drops the open.
                BlockState state = ext.getBlockState(po.extPos);
                if (!(state.getBlock() instanceof TardisExteriorBlock)) {
                    return;
                }
                boolean open = po.leaf.isLeftBone()
                        ? state.getValue(TardisExteriorBlock.OPEN_LEFT)
                        : state.getValue(TardisExteriorBlock.OPEN_RIGHT);
                if (!open) {
                    return;
                }
                ServerPlayer trigger = po.triggerPlayerId == null
                        ? null
                        : server.getPlayerList().getPlayer(po.triggerPlayerId);
                holdFirstDoorway(server, intr, data, trigger, () -> linkDoorLeaf(
                        ext,
                        po.extPos,
                        po.extFacing,
                        po.extDiagonal,
                        intr,
                        data,
                        po.leaf,
                        trigger
                ));
            });
            return true;
        });
    }

    /**
     * Queues a leaf open; a later call for the same leaf replaces the earlier entry.
     */
    public static void scheduleOpenLeaf(
            ServerLevel exterior,
            BlockPos extPos,
            Direction extFacing,
            boolean extDiagonal,
            ServerLevel interior,
            TardisData data,
            DoorLeaf leaf,
            @Nullable ServerPlayer trigger,
            int delayTicks
    ) {
        if (!isAvailable()) {
            return;
        }
        MinecraftServer server = exterior.getServer();
        if (server == null) {
            return;
        }
        // This also cancels any pending open for the leaf (see cancelScheduledClose), so the put
        // below is the only entry left for the leaf.
        cancelScheduledClose(data.id(), leaf);
        TardisSavedData.get(server.overworld()).get(data.id())
                .ifPresent(live -> TardisVestibuleDoorway.syncPorchDoors(exterior, live));
        // The delay is clamped to at least 1, so a delay of 0 fires on the next tick rather than
        // the current one.
        long fireAt = server.getTickCount() + Math.max(1, delayTicks);
        PENDING_OPENS.put(pendingCloseKey(data.id(), leaf), new PendingOpen(
                data.id(),
                leaf,
                exterior.dimension(),
                extPos.immutable(),
                extFacing,
                extDiagonal,
                interior.dimension(),
                trigger == null ? null : trigger.getUUID(),
                fireAt
        ));
    }

    /**
     * Queues a leaf close; a later call for the same leaf replaces the earlier entry.
     */
    public static void scheduleCloseLeaf(
            ServerLevel exterior,
            @Nullable ServerLevel interior,
            TardisData data,
            DoorLeaf leaf,
            int delayTicks
    ) {
        if (!isAvailable()) {
            return;
        }
        MinecraftServer server = exterior.getServer();
        if (server == null) {
            return;
        }
        cancelScheduledOpen(data.id(), leaf);
        TardisSavedData.get(server.overworld()).get(data.id())
                .ifPresent(live -> TardisVestibuleDoorway.syncPorchDoors(exterior, live));
        // A delay of 0 is allowed here, so the close fires on the next tickScheduledCloses call,
        // which may be within the same tick.
        long fireAt = server.getTickCount() + Math.max(0, delayTicks);
        PENDING_CLOSES.put(pendingCloseKey(data.id(), leaf), new PendingClose(
                data.id(),
                leaf,
                exterior.dimension(),
                interior == null ? null : interior.dimension(),
                fireAt
        ));
    }

    public static boolean cancelScheduledClose(UUID tardisId) {
        return cancelScheduledClose(tardisId, null);
    }

    /**
     * Cancels the matching pending opens as well as the closes. The result reports only whether a
     * close was removed.
     */
    public static boolean cancelScheduledClose(UUID tardisId, @Nullable DoorLeaf leaf) {
        if (leaf != null) {
            cancelScheduledOpen(tardisId, leaf);
            return PENDING_CLOSES.remove(pendingCloseKey(tardisId, leaf)) != null;
        }
        cancelScheduledOpen(tardisId, null);
        boolean removed = false;
        for (DoorLeaf side : DoorLeaf.values()) {
            if (PENDING_CLOSES.remove(pendingCloseKey(tardisId, side)) != null) {
                removed = true;
            }
        }
        return removed;
    }

    /**
     * True when the leaf's hop tag, per-leaf entry tag or per-leaf vestibule tag has a live
     * indexed portal in this level. Unindexed portals are not seen, so callers reindex first.
     */
    public static boolean hasDoorLeafPortal(ServerLevel level, UUID tardisId, DoorLeaf leaf) {
        if (!isAvailable()) {
            return false;
        }
        if (findTaggedPortal(level, portalLeafTag(tardisId, leaf)) != null) {
            return true;
        }
        if (findTaggedPortal(level, portalEntryTag(tardisId, leaf)) != null) {
            return true;
        }
        return findTaggedPortal(level, portalVestibuleLeafTag(tardisId, leaf)) != null;
    }

    /**
     * Example key: "<uuid>:LEFT". It is the enum name, so it differs from the lower-case tag
     * segment.
     */
    private static String pendingCloseKey(UUID tardisId, DoorLeaf leaf) {
        return tardisId + ":" + leaf.name();
    }

    /**
     * Fires due closes. A close whose exterior level is gone is dropped, and a missing interior
     * level leaves removal to the exterior side only.
     */
    public static void tickScheduledCloses(MinecraftServer server) {
        if (PENDING_CLOSES.isEmpty()) {
            return;
        }
        long now = server.getTickCount();
        PENDING_CLOSES.entrySet().removeIf(entry -> {
            PendingClose pc = entry.getValue();
            if (pc.fireAtTick > now) {
                return false;
            }
            ServerLevel ext = server.getLevel(pc.exteriorDim);
            ServerLevel intr = pc.interiorDim == null ? null : server.getLevel(pc.interiorDim);
            if (ext == null) {
                return true;
            }
            TardisSavedData saved = TardisSavedData.get(server.overworld());
            saved.get(pc.tardisId).ifPresent(data ->
                    removeDoorLeafForDoorClose(ext, intr, data, pc.leaf));
            return true;
        });
    }

    /**
     * Removes every per-leaf tag (hop, entry and vestibule) for the leaf on both sides, then
     * releases loaders once no portal of this TARDIS remains.
     */
    public static void removeDoorLeaf(ServerLevel exterior, ServerLevel interior, TardisData data, DoorLeaf leaf) {
        if (!isAvailable()) {
            return;
        }
        try {
            cancelScheduledClose(data.id(), leaf);
            cancelScheduledOpen(data.id(), leaf);
            if (data.exteriorPos() != null) {
                reindexPortalsNear(exterior, data.exteriorPos());
            }
            if (interior != null && data.interiorDoorPos() != null) {
                reindexPortalsNear(interior, data.interiorDoorPos());
            }
            removePortalTagsForLeaf(exterior, interior, data, leaf, leafPortalTags(data.id(), leaf));
            releaseChunkLoadersIfNoPortalsRemain(exterior, interior, data);
        } catch (Throwable t) {
            TardisMod.LOGGER.warn("Failed to remove TARDIS {} leaf portal: {}", leaf, t.getMessage());
        }
    }

    /**
     * The close-driven removal. It removes only the exterior-bound portal for a normal doorway,
     * and handles the shared entry portal for a tucked one.
     */
    public static void removeDoorLeafForDoorClose(
            ServerLevel exterior,
            @Nullable ServerLevel interior,
            TardisData data,
            DoorLeaf leaf
    ) {
        if (!isAvailable()) {
            return;
        }
        try {
            cancelScheduledClose(data.id(), leaf);
            cancelScheduledOpen(data.id(), leaf);
            if (data.tuckedDoorway()) {
                // A tucked doorway shares one entry portal between leaves, so it stays while any
                // door is still open.
                if (exteriorDoorOpen(exterior, data)) {
                    return;
                }
                removeTaggedPortals(exterior, portalEntryTag(data.id()));
                if (interior != null) {
                    removeTaggedPortals(interior, portalEntryTag(data.id()));
                }
                dropLeafEntryPortals(exterior, interior, data);
                releaseChunkLoadersIfNoPortalsRemain(exterior, interior, data);
                return;
            }
            if (data.exteriorPos() != null) {
                reindexPortalsNear(exterior, data.exteriorPos());
            }
            if (interior != null && data.interiorDoorPos() != null) {
                reindexPortalsNear(interior, data.interiorDoorPos());
            }
            // For a non-tucked doorway only the leaf hop tag is removed. Per-leaf vestibule
            // portals are left alone.
            removePortalTagsForLeaf(exterior, interior, data, leaf, exteriorBoundPortalTags(data.id(), leaf, data));
            releaseChunkLoadersIfNoPortalsRemain(exterior, interior, data);
        } catch (Throwable t) {
            TardisMod.LOGGER.warn("Failed to remove TARDIS {} exterior-bound leaf portal: {}", leaf, t.getMessage());
        }
    }

    /**
     * Removes every exterior-bound portal of both leaves, plus the shared entry and the bare
     * TARDIS tag, and cancels all pending closes and opens first.
     */
    public static void removeExteriorBoundPortals(ServerLevel exterior, ServerLevel interior, TardisData data) {
        if (!isAvailable()) {
            return;
        }
        try {
            cancelScheduledClose(data.id());
            for (DoorLeaf leaf : DoorLeaf.values()) {
                removePortalTagsForLeaf(exterior, interior, data, leaf, exteriorBoundPortalTags(data.id(), leaf, data));
            }
            removeTaggedPortals(exterior, portalEntryTag(data.id()));
            if (interior != null) {
                removeTaggedPortals(interior, portalEntryTag(data.id()));
            }
            removeTaggedPortals(exterior, portalTag(data));
            if (interior != null) {
                removeTaggedPortals(interior, portalTag(data));
            }
            releaseChunkLoadersIfNoPortalsRemain(exterior, interior, data);
        } catch (Throwable t) {
            TardisMod.LOGGER.warn("Failed to remove TARDIS exterior-bound portals: {}", t.getMessage());
        }
    }

    /**
     * Removes each tag from each of the two levels that is not null.
     */
    private static void removePortalTagsForLeaf(
            ServerLevel exterior,
            ServerLevel interior,
            TardisData data,
            DoorLeaf leaf,
            List<String> tags
    ) {
        for (String tag : tags) {
            for (ServerLevel level : new ServerLevel[]{exterior, interior}) {
                if (level != null) {
                    removeTaggedPortals(level, tag);
                }
            }
        }
    }

    /**
     * Refreshes the linked flags first. When neither side has a portal left, it releases the
     * loaders and clears the interior players' world state.
     */
    private static void releaseChunkLoadersIfNoPortalsRemain(
            ServerLevel exterior,
            @Nullable ServerLevel interior,
            TardisData data
    ) {
        MinecraftServer server = exterior.getServer();
        if (server != null) {
            syncPortalsLinkedState(server, data);
        }
        if (!hasAnyLeafPortal(exterior, data.id()) && !hasAnyLeafPortal(interior, data.id())) {
            // Both the release and the scanner re-add below go through the same FIFO queue or run
            // inline in this order, so the scanner's player loaders are added after the release,
            // not wiped by it.
            releaseChunkLoaders(server, data.id());
            if (server != null && data.scannerView()) {
                enqueueChunkTicketWork(server, () -> ensureDoorwayChunkLoadersForInterior(server, data));
            }
            ImmersivePortalsIntegration.clearWorldStateForInteriorPlayers(server, data);
        }
    }

    /**
     * Only the exterior side is checked, and vestibule leaf tags are not counted, unlike
     * hasDoorLeafPortal.
     */
    private static boolean hasWorldHopPortal(@Nullable ServerLevel exterior, UUID tardisId, DoorLeaf leaf) {
        if (exterior == null) {
            return false;
        }
        return findTaggedPortal(exterior, portalEntryTag(tardisId)) != null
                || findTaggedPortal(exterior, portalLeafTag(tardisId, leaf)) != null
                || findTaggedPortal(exterior, portalEntryTag(tardisId, leaf)) != null;
    }

    /**
     * The door state comes from the first source present, in this order: piloted shell in flight,
     * then any falling shell of this TARDIS, then the placed exterior block.
     */
    private static boolean exteriorDoorOpen(ServerLevel exterior, TardisData data) {
        TardisPilotedExteriorEntity piloted = RealWorldFlight.find(exterior, data.id());
        if (piloted != null) {
            return piloted.isOpenLeft() || piloted.isOpenRight();
        }
        // A falling shell of this TARDIS decides the door state before the placed block does
        boolean[] falling = {false};
        boolean[] open = {false};
        TrackedShells.forEach(exterior, shell -> {
            if (!data.id().equals(shell.tardisId())) {
                return;
            }
            falling[0] = true;
            if (shell.isOpenLeft() || shell.isOpenRight()) {
                open[0] = true;
            }
        });
        if (falling[0]) {
            return open[0];
        }
        if (data.exteriorPos() == null) {
            return false;
        }
        BlockState state = exterior.getBlockState(data.exteriorPos());
        return state.getBlock() instanceof TardisExteriorBlock
                && TardisExteriorBlock.anyDoorOpen(state, data.exteriorType());
    }

    /**
     * Clears per-leaf entry and vestibule portals and the shared vestibule and entry portals from
     * every level. It also scans near the interior door and tucked exterior for matching entities
     * the index does not know.
     */
    public static void removeLegacyTuckedHopPortals(MinecraftServer server, TardisData data) {
        if (!isAvailable() || server == null || data == null) {
            return;
        }
        ServerLevel interior = server.getLevel(data.interiorDimension());
        for (DoorLeaf leaf : DoorLeaf.values()) {
            String entry = portalEntryTag(data.id(), leaf);
            String vestibule = portalVestibuleLeafTag(data.id(), leaf);
            for (ServerLevel level : server.getAllLevels()) {
                removeTaggedPortals(level, entry);
                removeTaggedPortals(level, vestibule);
            }
            if (interior != null) {
                if (data.interiorDoorPos() != null) {
                    discardTaggedNear(interior, data.interiorDoorPos(), vestibule);
                }
                if (data.tuckedExteriorPos() != null) {
                    discardTaggedNear(interior, data.tuckedExteriorPos(), vestibule);
                }
            }
        }
        String single = portalVestibuleTag(data.id());
        String entry = portalEntryTag(data.id());
        for (ServerLevel level : server.getAllLevels()) {
            removeTaggedPortals(level, single);
            removeTaggedPortals(level, entry);
        }
        if (interior != null) {
            if (data.interiorDoorPos() != null) {
                discardTaggedNear(interior, data.interiorDoorPos(), single);
            }
            if (data.tuckedExteriorPos() != null) {
                discardTaggedNear(interior, data.tuckedExteriorPos(), single);
            }
        }
    }

	/** Discards live portal entities carrying {@code tag} within 8 blocks of {@code pos}. */
	static void discardTaggedNear(ServerLevel level, BlockPos pos, String tag) {
		// Returns quietly when the mod is absent or an argument is null.
		if (!isAvailable() || level == null || pos == null || portalClass == null || tag == null) return;
		try {
			// Scans live entities directly rather than the index, so it catches tagged portals
			// that were never registered in this session.
			EntityType<Entity> type = getEntityType();
			// Inflating the block box by 8 gives a 17x17x17 search cube centred on pos.
			AABB area = new AABB(pos).inflate(8.0);
			for (Entity e : level.getEntities(type, area, Entity::isAlive)) {
				if (!tag.equals(getPortalTag(e))) continue;
				// Teleport and visibility are switched off before the discard, inside the
				// removal-allowed scope.
				withPortalRemovalAllowed(() -> {
					tryInvoke(e, "setTeleportable", new Class[]{Boolean.TYPE}, false);
					tryInvoke(e, "setIsVisible", new Class[]{Boolean.TYPE}, false);
					e.discard();
				});
			}
		} catch (Throwable t) {
			TardisMod.LOGGER.debug("Portal discard near {} failed: {}", pos, t.toString());
		}
		// The tag is unregistered even when nothing was found, so the index cannot keep a dead
		// entry for it.
		unregisterPortal(level.dimension(), tag);
		clearFollowCacheForTag(tag);
	}

	/**
	 * True when the shared vestibule, the shared entry or any per-leaf portal of this TARDIS is
	 * indexed and alive in the level; a null level gives false.
	 */
	private static boolean hasAnyLeafPortal(@Nullable ServerLevel level, UUID tardisId) {
		if (level == null || !isAvailable()) return false;
		if (findTaggedPortal(level, portalVestibuleTag(tardisId)) != null) return true;
		if (findTaggedPortal(level, portalEntryTag(tardisId)) != null) return true;
		for (DoorLeaf leaf : DoorLeaf.values()) {
			if (hasDoorLeafPortal(level, tardisId, leaf)) return true;
		}
		return false;
	}

	/**
	 * Removes all of this TARDIS's portals from the two given levels, then releases its loaders
	 * and refreshes the linked flags.
	 */
	public static void removePortalsForTardis(ServerLevel exterior, ServerLevel interior, TardisData data) {
		if (!isAvailable()) return;
		try {
			cancelScheduledClose(data.id());
			for (DoorLeaf leaf : DoorLeaf.values()) {
				for (String tag : leafPortalTags(data.id(), leaf)) {
					for (ServerLevel level : new ServerLevel[]{exterior, interior}) {
						if (level != null) removeTaggedPortals(level, tag);
					}
				}
			}
			removeTaggedPortals(exterior, portalEntryTag(data.id()));
			removeTaggedPortals(exterior, portalTag(data));
			if (interior != null) {
				removeTaggedPortals(interior, portalEntryTag(data.id()));
				removeTaggedPortals(interior, portalTag(data));
			}
			String vestibule = portalVestibuleTag(data.id());
			if (interior != null) {
				removeTaggedPortals(interior, vestibule);
				// The discards catch vestibule portals near the interior door and tucked exterior
				// that the index does not hold.
				if (data.interiorDoorPos() != null) discardTaggedNear(interior, data.interiorDoorPos(), vestibule);
				if (data.tuckedExteriorPos() != null) discardTaggedNear(interior, data.tuckedExteriorPos(), vestibule);
			}
			releaseChunkLoaders(exterior.getServer(), data.id());
			syncPortalsLinkedState(exterior.getServer(), data);
		} catch (Throwable t) {
			TardisMod.LOGGER.warn("Failed to remove TARDIS portals: {}", t.getMessage());
		}
	}

	/**
	 * Detaches every loader slot keyed to this player, both doorway and flight slots. Global slots
	 * do not start with a player UUID and are kept.
	 */
	public static void releaseChunkLoadersForPlayer(MinecraftServer server, ServerPlayer player) {
		if (!isAvailable() || ACTIVE_LOADERS.isEmpty()) return;
		String prefix = player.getUUID() + "@";
		for (Map<String, Object> loaders : ACTIVE_LOADERS.values()) {
			loaders.entrySet().removeIf(entry -> {
				if (!entry.getKey().startsWith(prefix)) return false;
				detachChunkLoader(server, player, entry.getValue());
				return true;
			});
		}
		// Drops TARDIS entries left with no slots, so later lookups see no loaders for them.
		ACTIVE_LOADERS.entrySet().removeIf(entry -> entry.getValue().isEmpty());
	}

	public static void releaseAllChunkLoaders(MinecraftServer server) {
		if (!isAvailable()) return;
		// Iterates over a copy because releaseChunkLoadersImmediate removes entries from the map
		// being walked.
		for (UUID id : new ArrayList<>(ACTIVE_LOADERS.keySet())) {
			releaseChunkLoadersImmediate(server, id);
		}
		ACTIVE_LOADERS.clear();
		for (UUID id : new ArrayList<>(ACTIVE_FORCED_CHUNKS.keySet())) {
			releaseForcedInteriorChunks(server, id);
		}
		ACTIVE_FORCED_CHUNKS.clear();
	}

	/**
	 * Clears queued work first, then releases loaders directly rather than through the queue,
	 * removes every TARDIS's portals without syncing block entities, and finally sweeps any
	 * mod-tagged portal entities still alive.
	 */
	public static void prepareForShutdown(MinecraftServer server) {
		PENDING_CLOSES.clear();
		INSTANT_DOOR_VIEW.clear();
		DEFERRED_CHUNK_TICKET_TASKS.clear();
		releaseAllChunkLoaders(server);
		if (!isAvailable()) {
			PORTAL_INDEX.clear();
			LAST_FOLLOW_ORIGIN.clear();
			return;
		}
		TardisSavedData saved = TardisSavedData.get(server.overworld());
		for (TardisData data : saved.all().values()) {
			removePortalsForTardis(server, data, true);
		}
		discardAllTardisPortalEntities(server);
		PORTAL_INDEX.clear();
		LAST_FOLLOW_ORIGIN.clear();
	}

	/** Discards every portal entity in every level whose tag belongs to this mod. */
	private static void discardAllTardisPortalEntities(MinecraftServer server) {
		// Stale portals are collected first and discarded after, so the level's entity collection
		// is not changed while it is walked.
		if (!isAvailable() || portalClass == null) return;
		String prefix = "gallifreys_legacy:";
		for (ServerLevel level : server.getAllLevels()) {
			List<Entity> stale = new ArrayList<>();
			for (Entity e : level.getEntities().getAll()) {
				if (!portalClass.isInstance(e)) continue;
				String tag = getPortalTag(e);
				if (tag != null && tag.startsWith(prefix)) stale.add(e);
			}
			for (Entity e : stale) {
				withPortalRemovalAllowed(() -> {
					tryInvoke(e, "setTeleportable", new Class[]{Boolean.TYPE}, false);
					e.discard();
				});
			}
		}
	}

	/**
	 * Runs relinkPortalsForTardis for every saved TARDIS with this player as the trigger.
	 */
	public static void relinkOpenPortalsForPlayer(ServerPlayer player) {
		if (!isAvailable()) return;
		TardisSavedData saved = TardisSavedData.get(player.server.overworld());
		for (TardisData data : saved.all().values()) {
			relinkPortalsForTardis(player.server, data, player);
		}
	}

	/**
	 * A tucked doorway is rebuilt by the vestibule code. Otherwise vestibule portals are purged,
	 * and hop portals are rebuilt only when neither side has any portal and the placed exterior
	 * has a door open.
	 */
	public static void relinkPortalsForTardis(MinecraftServer server, TardisData data, @Nullable ServerPlayer trigger) {
		if (!isAvailable()) return;
		ServerLevel interior = server.getLevel(data.interiorDimension());
		if (interior == null) return;
		if (data.tuckedDoorway()) {
			TardisVestibuleDoorway.ensure(server, data, trigger);
			return;
		}
		TardisVestibulePurge.purgeTardis(server, data);
		ServerLevel exterior = data.exteriorDimension() == null ? null : server.getLevel(data.exteriorDimension());
		// Only rebuild when neither side still has a portal.
		if (hasAnyLeafPortal(exterior, data.id()) || hasAnyLeafPortal(interior, data.id())) return;
		BlockPos extPos = data.exteriorPos();
		// Stored facing values 0 to 3 are 2D direction values. Anything else falls back to the
		// opposite of the interior door's facing.
		Direction facing = data.exteriorFacing() >= 0 && data.exteriorFacing() <= 3
				? Direction.from2DDataValue(data.exteriorFacing())
				: data.interiorDoorFacing().getOpposite();
		boolean diagonal = data.exteriorDiagonal();
		boolean exteriorOpen = false;
		if (exterior != null && extPos != null) {
			BlockState extState = exterior.getBlockState(extPos);
			// When the placed exterior block is present, its facing and diagonal flag replace the
			// stored values.
			if (extState.getBlock() instanceof TardisExteriorBlock) {
				exteriorOpen = TardisExteriorBlock.anyDoorOpen(extState);
				facing = extState.getValue(TardisExteriorBlock.FACING);
				diagonal = extState.getValue(TardisExteriorBlock.DIAGONAL);
			}
		}
		if (exteriorOpen && exterior != null && extPos != null) {
			linkExteriorAndInterior(exterior, extPos, facing, diagonal, interior, data, trigger);
		}
	}

	public static void removePortalsForTardis(MinecraftServer server, TardisData data) {
		removePortalsForTardis(server, data, false);
	}

	/**
	 * Removes this TARDIS's portals from every loaded level. forShutdown skips the block-entity
	 * sync at the end.
	 */
	public static void removePortalsForTardis(MinecraftServer server, TardisData data, boolean forShutdown) {
		if (!isAvailable()) return;
		cancelScheduledClose(data.id());
		try {
			for (DoorLeaf leaf : DoorLeaf.values()) {
				for (String tag : leafPortalTags(data.id(), leaf)) {
					for (ServerLevel level : server.getAllLevels()) {
						removeTaggedPortals(level, tag);
					}
				}
			}
			String legacy = portalTag(data);
			String vestibule = portalVestibuleTag(data.id());
			for (ServerLevel level : server.getAllLevels()) {
				removeTaggedPortals(level, legacy);
				removeTaggedPortals(level, vestibule);
			}
			ServerLevel interior = server.getLevel(data.interiorDimension());
			if (interior != null) {
				if (data.interiorDoorPos() != null) discardTaggedNear(interior, data.interiorDoorPos(), vestibule);
				if (data.tuckedExteriorPos() != null) discardTaggedNear(interior, data.tuckedExteriorPos(), vestibule);
			}
			releaseChunkLoaders(server, data.id());
			// During shutdown the linked-state sync, which writes to block entities, is skipped.
			if (!forShutdown) syncPortalsLinkedState(server, data);
		} catch (Throwable t) {
			TardisMod.LOGGER.warn("Failed to remove all TARDIS portals: {}", t.getMessage());
		}
	}

	public static void releaseChronologyChunkLoaders(MinecraftServer server, UUID tardisId) {
		releaseChunkLoaders(server, tardisId);
	}

	/**
	 * Public way into the same defer-or-run path used for every chunk ticket change in this class.
	 */
	public static void runChunkTicketMutation(@Nullable MinecraftServer server, Runnable work) {
		enqueueChunkTicketWork(server, work);
	}

	public static void setLevelsTicking(boolean ticking) {
		LEVELS_TICKING.set(ticking);
	}

	/** Tracks nested distance-manager updates on the current thread. */
	public static void onDistanceManagerUpdateBegin() {
		DISTANCE_MANAGER_UPDATE_DEPTH.set(DISTANCE_MANAGER_UPDATE_DEPTH.get() + 1);
	}

	/**
	 * At depth 1 or less the ThreadLocal is removed, so an extra end call cannot drive the depth
	 * below zero.
	 */
	public static void onDistanceManagerUpdateEnd() {
		int depth = DISTANCE_MANAGER_UPDATE_DEPTH.get();
		if (depth <= 1) {
			DISTANCE_MANAGER_UPDATE_DEPTH.remove();
		} else {
			DISTANCE_MANAGER_UPDATE_DEPTH.set(depth - 1);
		}
	}

	/**
	 * Drops the flight view and the whole loader map for the TARDIS. Global slots are detached
	 * through the server, player slots through the player looked up from the slot key, and forced
	 * chunks are unforced last.
	 */
	public static void releaseChunkLoadersImmediate(@Nullable MinecraftServer server, UUID tardisId) {
		FLIGHT_VIEWS.remove(tardisId);
		Map<String, Object> loaders = ACTIVE_LOADERS.remove(tardisId);
		if (loaders != null && !loaders.isEmpty()) {
			for (Map.Entry<String, Object> entry : loaders.entrySet()) {
				if (entry.getKey().startsWith("global@")) {
					detachGlobalChunkLoader(server, entry.getValue());
					continue;
				}
				// A player who is offline yields null here, and detachChunkLoader then detaches
				// through the server alone.
				ServerPlayer player = server == null ? null
						: server.getPlayerList().getPlayer(loaderSlotPlayer(entry.getKey()));
				detachChunkLoader(server, player, entry.getValue());
			}
		}
		releaseForcedInteriorChunks(server, tardisId);
	}

	/**
	 * Deferred form; with no server nothing is released.
	 */
	private static void releaseChunkLoaders(@Nullable MinecraftServer server, UUID tardisId) {
		if (server == null) return;
		enqueueChunkTicketWork(server, () -> releaseChunkLoadersImmediate(server, tardisId));
	}

	/** Player slots are {@code <playerUuid>@...}; returns the UUID before the {@code '@'}. */
	private static UUID loaderSlotPlayer(String slot) {
		// Example: "<uuid>@door:123" yields the UUID before '@'. A key without '@' is parsed
		// whole, and UUID.fromString throws on a key that is not a UUID.
		int at = slot.indexOf('@');
		return UUID.fromString(at >= 0 ? slot.substring(0, at) : slot);
	}

	/**
	 * Detaches through the player API first. With no player, or when that call fails, it falls
	 * back to removing the loader as a global loader.
	 */
	private static void detachChunkLoader(@Nullable MinecraftServer server, @Nullable ServerPlayer player, Object loader) {
		if (!isAvailable() || loader == null) return;
		if (player != null) {
			try {
				invokeStatic(portalApiClass, "removeChunkLoaderForPlayer",
						new Class[]{ServerPlayer.class, chunkLoaderClass}, player, loader);
				return;
			} catch (Throwable t) {
				TardisMod.LOGGER.debug("Could not detach TARDIS chunk loader for {}: {}",
						player.getGameProfile().getName(), t.getMessage());
			}
		}
		detachGlobalChunkLoader(server, loader);
	}

	private static void detachGlobalChunkLoader(@Nullable MinecraftServer server, Object loader) {
		if (!isAvailable() || loader == null || server == null) return;
		try {
			invokeStatic(portalApiClass, "removeGlobalChunkLoader",
					new Class[]{MinecraftServer.class, chunkLoaderClass}, server, loader);
		} catch (Throwable t) {
			TardisMod.LOGGER.debug("Could not detach TARDIS global chunk loader: {}", t.getMessage());
		}
	}

	/**
	 * The map entry is removed before unforcing, so a second call finds nothing. Regions whose
	 * level is not loaded are skipped.
	 */
	private static void releaseForcedInteriorChunks(@Nullable MinecraftServer server, UUID tardisId) {
		Map<String, ForcedChunkRegion> regions = ACTIVE_FORCED_CHUNKS.remove(tardisId);
		if (regions == null || regions.isEmpty() || server == null) return;
		for (ForcedChunkRegion region : regions.values()) {
			ServerLevel level = server.getLevel(region.dimension());
			if (level == null) continue;
			for (long key : region.chunkKeys()) {
				ChunkPos cp = new ChunkPos(key);
				level.setChunkForced(cp.x, cp.z, false);
			}
		}
	}

	/**
	 * True when any leaf has an exterior-side hop or entry portal. Interior and vestibule portals
	 * are not counted.
	 */
	public static boolean hasMainWorldHopPortal(MinecraftServer server, TardisData data) {
		if (data == null || data.exteriorDimension() == null) return false;
		ServerLevel exterior = server.getLevel(data.exteriorDimension());
		if (exterior == null) return false;
		for (DoorLeaf leaf : DoorLeaf.values()) {
			if (hasWorldHopPortal(exterior, data.id(), leaf)) return true;
		}
		return false;
	}

	public static void ensureInteriorPortalsLinkedFresh(MinecraftServer server, TardisData data) {
		if (data == null || data.interiorDoorPos() == null) return;
		ServerLevel interior = server.getLevel(data.interiorDimension());
		if (interior == null) return;
		if (interior.getBlockEntity(data.interiorDoorPos()) instanceof TardisInteriorDoorBlockEntity intBe) {
			intBe.setSyncedPortalsLinked(hasMainWorldHopPortal(server, data));
		}
	}

	/**
	 * Sets the exterior and interior block-entity linked flags from the exterior-side hop portals.
	 * TardisPortalApi is notified only when the exterior flag actually changes.
	 */
	public static void syncPortalsLinkedState(MinecraftServer server, TardisData data) {
		ServerLevel exterior = data.exteriorDimension() == null ? null : server.getLevel(data.exteriorDimension());
		ServerLevel interior = server.getLevel(data.interiorDimension());
		boolean mainLinked = hasMainWorldHopPortal(server, data);
		boolean posted = false;
		if (data.exteriorPos() != null && exterior != null && exterior.getBlockEntity(data.exteriorPos()) instanceof TardisExteriorBlockEntity extBe) {
			boolean was = extBe.syncedPortalsLinked();
			extBe.setSyncedPortalsLinked(mainLinked);
			if (was != mainLinked) {
				TardisPortalApi.notifyPortalsLinked(server, data, mainLinked);
				posted = true;
			}
		}
		boolean interiorLinked = mainLinked;
		if (data.interiorDoorPos() != null && interior != null
				&& interior.getBlockEntity(data.interiorDoorPos()) instanceof TardisInteriorDoorBlockEntity intBe) {
			intBe.setSyncedPortalsLinked(interiorLinked);
		}
	}

	/**
	 * When portals exist and the placed exterior is present, each leaf that has a portal is passed
	 * through linkDoorLeaf, which re-seats existing portals. Every path ends by syncing the linked
	 * flags.
	 */
	public static void refreshPortalsIfLinked(MinecraftServer server, TardisData data) {
		if (!isAvailable()) return;
		ServerLevel interior = server.getLevel(data.interiorDimension());
		if (interior == null) return;
		ServerLevel exterior = data.exteriorDimension() == null ? null : server.getLevel(data.exteriorDimension());
		boolean any = hasAnyLeafPortal(exterior, data.id()) || hasAnyLeafPortal(interior, data.id());
		if (!any) {
			syncPortalsLinkedState(server, data);
			return;
		}
		if (exterior == null || data.exteriorPos() == null) {
			syncPortalsLinkedState(server, data);
			return;
		}
		BlockState state = exterior.getBlockState(data.exteriorPos());
		if (!(state.getBlock() instanceof TardisExteriorBlock)) {
			syncPortalsLinkedState(server, data);
			return;
		}
		Direction facing = state.getValue(TardisExteriorBlock.FACING);
		boolean diagonal = state.getValue(TardisExteriorBlock.DIAGONAL);
		for (DoorLeaf leaf : DoorLeaf.values()) {
			if (hasDoorLeafPortal(exterior, data.id(), leaf)
					|| hasWorldHopPortal(exterior, data.id(), leaf)) {
				linkDoorLeaf(exterior, data.exteriorPos(), facing, diagonal,
						interior, data, leaf, null);
			}
		}
		syncPortalsLinkedState(server, data);
	}

    public static void removeScannerPortals(ServerLevel interior, TardisData data) {
        if (!isAvailable() || interior == null || data == null || data.id() == null) return;
        // Reindexes around the console, every display screen and every player inside, because only
        // indexed portals can be found for removal.
        if (data.consoleAnchor() != null) reindexPortalsNear(interior, data.consoleAnchor());
        for (BlockPos screen : data.displayScreens()) reindexPortalsNear(interior, screen);
        for (ServerPlayer viewer : interior.players()) reindexPortalsNear(interior, viewer.blockPosition());

        Map<String, Object> map = PORTAL_INDEX.get(interior.dimension());
        if (map == null || map.isEmpty()) return;
        String prefix = "gallifreys_legacy:" + data.id() + ":scanner:";
        List<String> tags = new ArrayList<>();
        // Matching tags are copied to a list first because removeTaggedPortals changes the index
        // map being read.
        for (String tag : map.keySet()) if (tag != null && tag.startsWith(prefix)) tags.add(tag);
        for (String tag : tags) removeTaggedPortals(interior, tag);
    }

    public static void removeOrphanScannerScreens(ServerLevel level, TardisData data) {
        if (!isAvailable() || level == null || data == null) return;
        Map<String, Object> map = PORTAL_INDEX.get(level.dimension());
        if (map == null || map.isEmpty()) return;
        // Screen tags end with the screen's packed BlockPos. Example: the prefix followed by a
        // long such as "8589934593" is parsed back with BlockPos.of.
        String prefix = "gallifreys_legacy:" + data.id() + ":scanner:screen:";
        List<String> stale = new ArrayList<>();
        for (String tag : map.keySet()) {
            if (tag == null || !tag.startsWith(prefix)) continue;
            try {
                BlockPos pos = BlockPos.of(Long.parseLong(tag.substring(prefix.length())));
                // A screen tag whose block is no longer a display screen, or whose suffix is not a
                // number, counts as stale.
                if (!(level.getBlockState(pos).getBlock() instanceof TardisDisplayScreenBlock)) {
                    stale.add(tag);
                }
            } catch (NumberFormatException e) {
                stale.add(tag);
            }
        }
        for (String tag : stale) removeTaggedPortals(level, tag);
    }

    /**
     * Acts only on a live indexed portal; an unindexed portal with the tag is left alone.
     */
    private static void removeTaggedPortals(ServerLevel level, String tag) {
        Object cached = findTaggedPortal(level, tag);
        if (cached instanceof Entity e) {
            // Teleport and visibility are switched off before discard, and a reload is queued
            // afterwards.
            withPortalRemovalAllowed(() -> {
                tryInvoke(e, "setTeleportable", new Class[]{boolean.class}, false);
                tryInvoke(e, "setIsVisible", new Class[]{boolean.class}, false);
                e.discard();
                tryInvoke(e, "reloadAndSyncToClientNextTick", new Class[0]);
            });
            unregisterPortal(level.dimension(), tag);
            clearFollowCacheForTag(tag);
        }
    }

    /**
     * Registers every live mod-tagged portal in a 33x33x33 cube around pos, overwriting any
     * earlier index entry for the same tag.
     */
    public static void reindexPortalsNear(@Nullable ServerLevel level, @Nullable BlockPos pos) {
        if (!isAvailable() || level == null || pos == null || portalClass == null) return;
        try {
            EntityType<Entity> portalType = getEntityType();
            AABB box = new AABB(pos).inflate(16.0D);
            String prefix = "gallifreys_legacy:";
            for (Entity entity : level.getEntities(portalType, box, Entity::isAlive)) {
                String tag = getPortalTag(entity);
                if (tag != null && tag.startsWith(prefix)) {
                    registerPortal(level.dimension(), tag, entity);
                }
            }
        } catch (Throwable t) {
            TardisMod.LOGGER.debug("Portal reindex near {} failed: {}", pos, t.toString());
        }
    }

    /**
     * Also clears the ":dest" key that the destination follow stores in LAST_FOLLOW_ORIGIN.
     */
    private static void clearFollowCacheForTag(String tag) {
        LAST_FOLLOW_ORIGIN.remove(tag);
        LAST_FOLLOW_ORIGIN.remove(tag + ":dest");
        LAST_FOLLOW_VISIBLE.remove(tag);
        LAST_FOLLOW_CLEAR.remove(tag);
        CLIENT_RENDER_PORTAL_CACHE.remove(tag);
    }

    /**
     * Follows without spin.
     */
    public static void followFallingExterior(ServerLevel exterior,
                                             @Nullable ServerLevel interior,
                                             TardisData data,
                                             double baseX,
                                             double baseY,
                                             double baseZ,
                                             Direction facing,
                                             boolean diagonal) {
        followFallingExterior(exterior, interior, data, baseX, baseY, baseZ, facing, diagonal, 0.0F);
    }

    /**
     * Follows with spin but without sparing client sync.
     */
    public static void followFallingExterior(ServerLevel exterior,
                                             @Nullable ServerLevel interior,
                                             TardisData data,
                                             double baseX,
                                             double baseY,
                                             double baseZ,
                                             Direction facing,
                                             boolean diagonal,
                                             float spin) {
        followFallingExterior(exterior, interior, data, baseX, baseY, baseZ, facing, diagonal, spin, false);
    }

    /**
     * Moves the exterior-side portals with the shell and points the interior-side portals of the
     * same tags at the new exterior opening. Failures are logged at debug level.
     */
    public static void followFallingExterior(ServerLevel exterior,
                                             @Nullable ServerLevel interior,
                                             TardisData data,
                                             double baseX,
                                             double baseY,
                                             double baseZ,
                                             Direction facing,
                                             boolean diagonal,
                                             float spin,
                                             boolean spareClientSync) {
        if (!isAvailable()) {
            return;
        }
        try {
            ServerLevel interiorLevel = interior;
            if (interiorLevel == null) {
                MinecraftServer server = exterior.getServer();
                interiorLevel = server == null ? null : server.getLevel(data.interiorDimension());
            }
            // With no interior level the exterior level is passed, so the door block-entity lookup
            // in resolveProfiles reads the exterior level at the interior door position.
            ProfilePair profiles = resolveProfiles(data, interiorLevel != null ? interiorLevel : exterior);
            float unspunYaw = TardisRotation.yawDegrees(facing, diagonal);
            // Spin is subtracted from the shell yaw. Example: facing yaw 90 and spin 30 give 60,
            // wrapped into [-180, 180).
            float yaw = net.minecraft.util.Mth.wrapDegrees(unspunYaw - spin);
            // With no server the tick is 0, which passes every "tick % interval == 0" test, so
            // each call refreshes.
            long tick = exterior.getServer() == null ? 0L : exterior.getServer().getTickCount();
            if (data.tuckedDoorway()) {
                // A tucked doorway uses one entry portal instead of the per-leaf pair.
                dropLeafEntryPortals(exterior, interiorLevel, data);
                PortalProfile opening = profiles.exterior();
                Vec3 offset = modelPointToWorldOffset(opening.offsetX(), opening.offsetY(), opening.offsetZ(), yaw);
                Vec3 center = new Vec3(baseX + offset.x, baseY + offset.y, baseZ + offset.z);
                String tag = portalEntryTag(data.id());
                // The window-clear result becomes the portal's visibility, so a portal whose face
                // is blocked by collidable blocks is hidden.
                boolean clear = followPortalWindowClear(exterior, tag, center, opening.width(), opening.height(), facing, tick);
                moveTaggedPortalOriginFollow(exterior, tag, center, clear, tick, spareClientSync);
                Object exteriorPortal = findTaggedPortal(exterior, tag);
                if (exteriorPortal instanceof Entity exteriorEntity) {
                    DoorPortalSpin.apply(exteriorEntity, spin, true, unspunYaw, spareClientSync);
                }
                if (interiorLevel != null) {
                    // The interior portal with the same tag leads out through the doorway, so its
                    // destination follows the exterior opening centre.
                    updateTaggedPortalDestinationFollow(interiorLevel, tag, center, tick, spareClientSync);
                    Object interiorPortal = findTaggedPortal(interiorLevel, tag);
                    if (interiorPortal instanceof Entity interiorEntity) {
                        DoorPortalSpin.apply(interiorEntity, spin, false, unspunYaw, spareClientSync);
                    }
                }
                return;
            }
            for (DoorLeaf leaf : DoorLeaf.values()) {
                // Each leaf gets its own aperture, so the two leaf portals sit side by side in the
                // door frame.
                PortalProfile leafProfile = profiles.exterior().leafProfile(leaf.isLeftBone());
                Vec3 offset = modelPointToWorldOffset(leafProfile.offsetX(), leafProfile.offsetY(), leafProfile.offsetZ(), yaw);
                Vec3 center = new Vec3(baseX + offset.x, baseY + offset.y, baseZ + offset.z);
                String tag = exteriorFollowTag(data, leaf);
                boolean clear = followPortalWindowClear(exterior, tag, center, leafProfile.width(), leafProfile.height(), facing, tick);
                moveTaggedPortalOriginFollow(exterior, tag, center, clear, tick, spareClientSync);
                Object exteriorPortal = findTaggedPortal(exterior, tag);
                if (exteriorPortal instanceof Entity exteriorEntity) {
                    DoorPortalSpin.apply(exteriorEntity, spin, true, unspunYaw, spareClientSync);
                }
                if (interiorLevel != null) {
                    updateTaggedPortalDestinationFollow(interiorLevel, tag, center, tick, spareClientSync);
                    Object interiorPortal = findTaggedPortal(interiorLevel, tag);
                    if (interiorPortal instanceof Entity interiorEntity) {
                        DoorPortalSpin.apply(interiorEntity, spin, false, unspunYaw, spareClientSync);
                    }
                }
            }
        } catch (Throwable t) {
            TardisMod.LOGGER.debug("Portal follow failed for TARDIS {}: {}", data.id(), t.getMessage());
        }
    }

    /**
     * The base point is the block centre in X and Z plus the grid offset, at the block's bottom
     * lowered by the lift.
     */
    public static void followRestingExterior(ServerLevel exterior,
                                             @Nullable ServerLevel interior,
                                             TardisData data,
                                             BlockPos extPos,
                                             BlockState extState,
                                             double lift) {
        Direction facing = extState.getValue(TardisExteriorBlock.FACING);
        boolean diagonal = extState.getValue(TardisExteriorBlock.DIAGONAL);
        Vec3 gridShift = com.garnelia.gallifreyslegacy.block.TardisExteriorBlock
                .gridOffset(extState).world(facing, diagonal);
        followFallingExterior(exterior, interior, data,
                extPos.getX() + 0.5D + gridShift.x,
                extPos.getY() - lift,
                extPos.getZ() + 0.5D + gridShift.z,
                facing, diagonal);
    }

    public static void renderFollowFallingExterior(net.minecraft.world.level.Level level,
                                                   UUID tardisId,
                                                   net.minecraft.resources.ResourceLocation type,
                                                   Direction facing,
                                                   boolean diagonal,
                                                   double baseX,
                                                   double baseY,
                                                   double baseZ) {
        // Client form without spin: holdBase is false and there is no lean pose.
        renderFollowFallingExterior(level, tardisId, type, facing, diagonal, baseX, baseY, baseZ, 0.0F, false, null);
    }

    /**
     * Client-side: moves the rendered exterior portal(s) with the shell and
     * applies the shell's spin.
     */
    public static void renderFollowFallingExterior(net.minecraft.world.level.Level level,
                                                   UUID tardisId,
                                                   net.minecraft.resources.ResourceLocation type,
                                                   Direction facing,
                                                   boolean diagonal,
                                                   double baseX,
                                                   double baseY,
                                                   double baseZ,
                                                   float spin) {
        // Spin form with holdBase true and no lean pose.
        renderFollowFallingExterior(level, tardisId, type, facing, diagonal, baseX, baseY, baseZ, spin, true, null);
    }

    /**
     * Client-side: like the spin variant, but also tilts the rendered
     * portal(s) to follow a leaning flight shell pose.
     */
    public static void renderFollowFallingExterior(net.minecraft.world.level.Level level,
                                                   UUID tardisId,
                                                   net.minecraft.resources.ResourceLocation type,
                                                   Direction facing,
                                                   boolean diagonal,
                                                   double baseX,
                                                   double baseY,
                                                   double baseZ,
                                                   float spin,
                                                   FlightShellPose pose) {
        // Spin form with a flight lean pose.
        renderFollowFallingExterior(level, tardisId, type, facing, diagonal, baseX, baseY, baseZ, spin, true, pose);
    }

    private static void renderFollowFallingExterior(net.minecraft.world.level.Level level,
                                                   UUID tardisId,
                                                   net.minecraft.resources.ResourceLocation type,
                                                   Direction facing,
                                                   boolean diagonal,
                                                   double baseX,
                                                   double baseY,
                                                   double baseZ,
                                                   float spin,
                                                   boolean holdBase,
                                                   @Nullable FlightShellPose pose) {
        // Client side: no index is used here, only entity searches and the render cache.
        if (!isAvailable() || portalClass == null) return;
        PortalProfile profile = TardisShellPortal.exteriorPortalProfile(type);
        float unspunYaw = TardisRotation.yawDegrees(facing, diagonal);
        float yaw = net.minecraft.util.Mth.wrapDegrees(unspunYaw - spin);

        // Prefer the single full-width entry portal when one exists.
        Vec3 fullOffset = modelPointToWorldOffset(profile.offsetX(), profile.offsetY(), profile.offsetZ(), yaw);
        Vec3 fullLookup = new Vec3(baseX + fullOffset.x, baseY + fullOffset.y, baseZ + fullOffset.z);
        // The single full-width entry portal is searched within 48 blocks of where the full
        // opening should be.
        Entity single = findClientRenderPortal(level, portalEntryTag(tardisId), fullLookup);
        if (single != null) {
            CLIENT_RENDER_PORTAL_CACHE.put(portalEntryTag(tardisId), single);
            weldRenderedExteriorPortal(single, fullLookup, spin, unspunYaw, holdBase, pose);
            for (DoorLeaf leaf : DoorLeaf.values()) { // hide leftover per-leaf entry portals
                Entity extra = findClientRenderPortal(level, portalEntryTag(tardisId, leaf), fullLookup);
                // When the single portal exists, leftover per-leaf entry portals near it are
                // hidden, not removed.
                if (extra != null && extra != single) tryInvoke(extra, "setIsVisible", new Class[]{boolean.class}, false);
            }
            return;
        }
        // No single entry portal found: follow the per-leaf portals.
        for (DoorLeaf leaf : DoorLeaf.values()) {
            PortalProfile leafProfile = profile.leafProfile(leaf.isLeftBone());
            Vec3 offset = modelPointToWorldOffset(leafProfile.offsetX(), leafProfile.offsetY(), leafProfile.offsetZ(), yaw);
            Vec3 lookup = new Vec3(baseX + offset.x, baseY + offset.y, baseZ + offset.z);
            Entity portal = findExteriorFollowPortal(level, tardisId, leaf, lookup);
            // A leaf with no portal found loses both of its cache keys, so a dead entity is not
            // followed next frame.
            if (portal == null) {
                CLIENT_RENDER_PORTAL_CACHE.remove(portalEntryTag(tardisId, leaf));
                CLIENT_RENDER_PORTAL_CACHE.remove(portalLeafTag(tardisId, leaf));
                continue;
            }
            // Cached under the tag the found portal actually carries, entry or leaf, which is the
            // lookup order findExteriorFollowPortal uses.
            CLIENT_RENDER_PORTAL_CACHE.put(getPortalTag(portal), portal);
            weldRenderedExteriorPortal(portal, lookup, spin, unspunYaw, holdBase, pose);
        }
    }

    /**
     * Places a rendered exterior portal at the lookup point and applies the
     * door spin; for a leaning pose, origin and axes are tilted about the
     * pose pivot.
     */
    private static void weldRenderedExteriorPortal(Entity portal, Vec3 lookup, float spin, float unspunYaw, boolean holdBase,
                                                   @Nullable FlightShellPose pose) {
        // Portal entities take setOriginPos. Any other entity just moves.
        if (portal instanceof Portal followed) followed.setOriginPos(lookup);
        else portal.setPos(lookup.x, lookup.y, lookup.z);
        DoorPortalSpin.apply(portal, spin, true, unspunYaw, holdBase);
        // Leans below 0.01 degrees in both roll and pitch are treated as upright.
        boolean leaning = pose != null && (Math.abs(pose.roll) > 0.01F || Math.abs(pose.pitch) > 0.01F);
        if (leaning && portal instanceof Portal ipPortal) {
            // The origin is tilted about the pose pivot, and the width and height axes are tilted
            // the same way with the size kept, so the portal plane leans with the shell.
            Vec3 leaned = pose.pivot.add(pose.tilt(lookup.subtract(pose.pivot)));
            ipPortal.setOriginPos(leaned);
            Vec3 axisW = ipPortal.getAxisW();
            Vec3 axisH = ipPortal.getAxisH();
            if (axisW != null && axisH != null) {
                ipPortal.setOrientationAndSize(pose.tilt(axisW), pose.tilt(axisH),
                        ipPortal.getWidth(), ipPortal.getHeight());
            }
        }
    }

    /**
     * Sets a rendered portal's destination, falling back to the field when
     * the setter is unavailable.
     */
    public static void weldRenderedDestination(Entity portal, Vec3 dest) {
        if (!isAvailable() || portal == null || dest == null) return;
        // Uses the setter when it exists, otherwise writes the public "destination" field.
        if (!tryInvoke(portal, "setDestination", new Class[]{Vec3.class}, dest)) {
            trySet(portal, "destination", dest);
        }
    }

    /**
     * Pushes the camera out along the door normal when it comes closer than
     * the margin to one of this TARDIS's door portals (scanner portals are
     * ignored).
     */
    public static Vec3 keepCameraOutsideDoor(Level level, UUID tardisId, Vec3 camera) {
        // Only door portals of this TARDIS within 6 blocks count. Scanner portals are skipped.
        if (!isAvailable() || level == null || tardisId == null || camera == null) return camera;
        String prefix = "gallifreys_legacy:" + tardisId + ":";
        final double margin = 0.35D;
        Vec3[] held = new Vec3[]{camera};
        forEachNearbyTardisPortal(level, camera, 6.0D, entity -> {
            if (!(entity instanceof Portal portal)) return;
            String tag = getPortalTag(entity);
            if (!tag.startsWith(prefix) || tag.contains(":scanner:")) return;
            Vec3 normal = portal.getNormal();
            if (normal == null || normal.lengthSqr() < 1.0E-8D) return;
            // Cameras 0.35 blocks or more from the portal plane are not moved.
            double dist = portal.getDistanceToPlane(held[0]);
            if (dist >= margin) return;
            double nearest = portal.getDistanceToNearestPointInPortal(held[0]);
            // The nearest-point distance squared minus the plane distance squared gives the
            // sideways distance squared. 0.04 means at most 0.2 blocks outside the portal
            // rectangle.
            double lateralSq = (nearest * nearest) - (dist * dist);
            if (lateralSq > 0.04D) return;
            // Example: a camera 0.1 from the plane and inside the rectangle is pushed 0.25 along
            // the normal, ending 0.35 away. Pushes from several portals add up in held[0].
            double push = margin - dist;
            if (push <= 0.0D) return;
            held[0] = held[0].add(normal.normalize().scale(push));
        });
        return held[0];
    }

    /**
     * Applies the cosmetic door spin to a rendered portal.
     */
    public static void spinRenderedDoor(Entity portal, float spin, boolean exterior, float unspunYaw) {
        // Passes holdBase as true.
        DoorPortalSpin.apply(portal, spin, exterior, unspunYaw, true);
    }

    /**
     * Releases the door spin of every TARDIS not in the given set.
     * See {@link DoorPortalSpin#releaseExcept}.
     */
    public static void releaseDoorSpin(java.util.Set<UUID> pilotedTardisIds) {
        // Everything except the given piloted TARDIS ids gets its spin released.
        DoorPortalSpin.releaseExcept(pilotedTardisIds);
    }

    /**
     * Client-side: follows an exterior block entity's portals while its lift
     * animation runs.
     */
    public static void renderFollowRestingExterior(net.minecraft.world.level.Level level, TardisExteriorBlockEntity be, double lift) {
        UUID tardisId = be.tardisId();
        // Runs only while the block entity's lift animation is playing. A resting shell's portals
        // are left where they are.
        if (tardisId == null || !be.isLiftAnimating()) return;
        BlockState state = be.getBlockState();
        Direction facing = state.getValue(TardisExteriorBlock.FACING);
        boolean diagonal = state.getValue(TardisExteriorBlock.DIAGONAL);
        Vec3 gridShift = com.garnelia.gallifreyslegacy.block.TardisExteriorBlock
                .gridOffset(state).world(facing, diagonal);
        BlockPos pos = be.getBlockPos();
        renderFollowFallingExterior(level, tardisId, be.exteriorType(), facing, diagonal,
                pos.getX() + 0.5D + gridShift.x,
                pos.getY() - lift,
                pos.getZ() + 0.5D + gridShift.z);
    }

    /**
     * The largest scale among this TARDIS's scanner portals near the point,
     * never below 1.0.
     */
    public static double scannerMagnification(Level level, Vec3 near, UUID tardisId) {
        // Scans 48 blocks around the point. The result is the largest scale among this TARDIS's
        // scanner portals, and never below 1.0.
        if (!isAvailable() || level == null || tardisId == null || near == null) return 1.0D;
        String prefix = "gallifreys_legacy:" + tardisId + ":scanner:";
        double[] max = new double[]{1.0D};
        forEachNearbyTardisPortal(level, near, 48.0D, portal -> {
            if (!getPortalTag(portal).startsWith(prefix)) return;
            if (portal instanceof Portal screen) {
                max[0] = Math.max(max[0], screen.getScale());
            }
        });
        return max[0];
    }

    /**
     * Disables the default animation on every scanner portal near the point.
     */
    public static void settleScannerPictures(net.minecraft.world.level.Level level, Vec3 near) {
        // Matches scanner tags of any TARDIS, not just one.
        if (!isAvailable() || level == null || near == null) return;
        forEachNearbyTardisPortal(level, near, 48.0, portal -> {
            if (!getPortalTag(portal).contains(":scanner:")) return;
            tryInvoke(portal, "disableDefaultAnimation", new Class[0]);
        });
    }

    public static void releaseScannerAim(Level level, Vec3 near) {
        if (!isAvailable() || level == null || near == null) return;
        forEachNearbyTardisPortal(level, near, 48.0, portal -> {
            if (!getPortalTag(portal).contains(":scanner:")) return;
            // The private "animation" field is read by walking the class hierarchy. Its
            // "defaultAnimation" flag is then set only if it is public, because trySet uses
            // getField.
            Object animation = readField(portal, "animation");
            if (animation != null) trySet(animation, "defaultAnimation", Boolean.TRUE);
        });
    }

    /**
     * For each scanner portal of this TARDIS near the point, sets the view destination and a yaw
     * and pitch rotation so the screen shows what a camera there would see.
     */
    public static void nudgeScannerCameras(Level level, Vec3 near, UUID tardisId, Vec3 camera, Vec3 shellCenter,
                                           float lookYaw, float picturePitch, boolean scaleHeight) {
        if (!isAvailable() || level == null || tardisId == null || camera == null || near == null) return;
        String prefix = "gallifreys_legacy:" + tardisId + ":scanner:";
        forEachNearbyTardisPortal(level, near, 48.0, portal -> {
            if (!getPortalTag(portal).startsWith(prefix)) return;
            tryInvoke(portal, "disableDefaultAnimation", new Class<?>[0]);
            Vec3 dest = camera;
            float aimYaw = lookYaw;
            float aimPitch = picturePitch;
            // Scaled portals get their camera height adjusted and re-aimed at the shell.
            if (scaleHeight && portal instanceof Portal sized) {
                // With scaleHeight, a scaled portal's camera height is adjusted for its scale,
                // then yaw and pitch are re-aimed at the shell centre.
                dest = ScannerViews.verticalForScale(shellCenter, camera, sized.getScale());
                float[] at = ScannerViews.lookAtShell(shellCenter, dest, lookYaw, picturePitch);
                aimYaw = at[0];
                aimPitch = at[1];
            }
            if (!tryInvoke(portal, "setDestination", new Class<?>[] { Vec3.class }, dest)) {
                trySet(portal, "destination", dest);
            }
            if (portal instanceof Portal screen && dQuaternionClass != null) {
                Vec3 normal = screen.getNormal();
                if (normal != null && normal.lengthSqr() > 1e-08) {
                    // The screen yaw comes from the portal normal. Example: normal (0, 0, 1) gives
                    // 0, and with aimYaw 0 yawRotationBetween(0, 180) is 0, so no yaw rotation is
                    // built.
                    float screenYaw = (float) Math.toDegrees(Math.atan2(-normal.x, normal.z));
                    Object rotation = Bridge.viewQuaternion(Bridge.yawRotationBetween(screenYaw, aimYaw + 180.0F),
                        aimPitch, screen.getAxisW());
                    if (rotation != null) {
                        tryInvoke(portal, "setRotationTransformation", new Class<?>[] { dQuaternionClass }, rotation);
                    }
                }
            }
            // updateCache runs after destination and rotation so the portal's cached transform
            // reflects both.
            tryInvoke(portal, "updateCache", new Class<?>[0]);
        });
    }

    /**
     * Clears the render cache and all per-tag follow state, so the next follow call re-finds
     * portals and re-applies origin and visibility.
     */
    public static void clearClientRenderPortalCache() {
        CLIENT_RENDER_PORTAL_CACHE.clear();
        LAST_FOLLOW_ORIGIN.clear();
        LAST_FOLLOW_VISIBLE.clear();
        LAST_FOLLOW_CLEAR.clear();
    }

    /**
     * Visits live mod-tagged portals inside a box grown by radius around center, then also visits
     * every cached render portal in the same level. A portal that is both nearby and cached is
     * passed twice.
     */
    public static void forEachNearbyTardisPortal(Level level, Vec3 center, double radius, Consumer<Entity> action) {
        if (!isAvailable() || portalClass == null) return;
        AABB box = new AABB(center, center).inflate(radius);
        try {
            EntityType<Entity> portalType = getEntityType();
            for (Entity entity : level.getEntities(portalType, box, Entity::isAlive)) {
                if (getPortalTag(entity).startsWith("gallifreys_legacy:")) action.accept(entity);
            }
        } catch (Throwable t) {
            // Fall back to a class check when the portal entity type cannot be resolved.
            for (Entity entity : level.getEntitiesOfClass(Entity.class, box, Entity::isAlive)) {
                // Fallback when the portal entity type cannot be read: every entity in the box is
                // checked against the portal class instead.
                if (!portalClass.isInstance(entity) || !getPortalTag(entity).startsWith("gallifreys_legacy:")) continue;
                action.accept(entity);
            }
        }
        forEachCachedTardisPortal(level, action);
    }

    public static boolean hasVisibleTardisDoorwayPortalNearby(Level level, BlockPos center, int radiusBlocks) {
        if (!isAvailable() || portalClass == null) return false;
        boolean[] found = { false };
        // The radius grows by 0.5 so a portal just past radiusBlocks still counts.
        forEachNearbyTardisPortal(level, Vec3.atCenterOf(center), radiusBlocks + 0.5, entity -> {
            if (isTardisPortalEntity(entity)) found[0] = true;
        });
        return found[0];
    }

    public static void forEachCachedTardisPortal(Level level, Consumer<Entity> action) {
        if (!isAvailable()) return;
        // Dead cache entries and entries from other levels are skipped but stay in the cache.
        for (Entity cached : CLIENT_RENDER_PORTAL_CACHE.values()) {
            if (cached.isAlive() && cached.level() == level && getPortalTag(cached).startsWith("gallifreys_legacy:")) {
                action.accept(cached);
            }
        }
    }

    @Nullable
    private static Entity findClientRenderPortal(Level level, String tag, Vec3 expectedPos) {
        // A 48-block cube around the expected position. The first tag match in entity order is
        // returned, not the nearest.
        AABB search = new AABB(expectedPos.x, expectedPos.y, expectedPos.z, expectedPos.x, expectedPos.y, expectedPos.z)
            .inflate(48.0);

        try {
            return level.getEntities(
                getEntityType(),
                search,
                ent -> tag.equals(getPortalTag(ent))
            ).stream().findFirst().orElse(null);
        } catch (Throwable ignored) {
            return level.getEntitiesOfClass(Entity.class, search,
                ent -> portalClass.isInstance(ent) && tag.equals(getPortalTag(ent))).stream()
                .findFirst().orElse(null);
        }
    }

    // True when no block with a collision shape lies within the portal's face area.
    private static boolean portalWindowClear(ServerLevel level, Vec3 center, double width, double height,
                                             Direction facing) {
        // Scans the blocks the portal face covers along the facing's right axis and vertically,
        // returning false at the first block with a non-empty collision shape.
        Direction right = facing.getClockWise();
        // The 0.05 inset keeps an exact-fit face from reaching the next block. Example: width 2
        // centred at x 10.0 scans floor(9.05)=9 to floor(10.95)=10, two blocks instead of three.
        double halfW = Math.max(0.0, width / 2.0 - 0.05);
        double halfH = Math.max(0.0, height / 2.0 - 0.05);
        // Only one of X and Z gets a half-width, because the right axis of a horizontal facing has
        // a single non-zero step.
        double dx = Math.abs(right.getStepX()) * halfW;
        double dz = Math.abs(right.getStepZ()) * halfW;
        int minX = (int) Math.floor(center.x - dx);
        int maxX = (int) Math.floor(center.x + dx);
        int minY = (int) Math.floor(center.y - halfH);
        int maxY = (int) Math.floor(center.y + halfH);
        int minZ = (int) Math.floor(center.z - dz);
        int maxZ = (int) Math.floor(center.z + dz);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    cursor.set(x, y, z);
                    if (!level.getBlockState(cursor).getCollisionShape(level, cursor).isEmpty()) return false;
                }
            }
        }
        return true;
    }

    /**
     * Turns off the default animation on every per-leaf portal of this TARDIS on both sides, after
     * reindexing near both doors.
     */
    public static void disablePortalSmoothing(ServerLevel exterior, @Nullable ServerLevel interior, TardisData data) {
        if (!isAvailable()) return;
        try {
            if (data.exteriorPos() != null) reindexPortalsNear(exterior, data.exteriorPos());
            if (interior != null && data.interiorDoorPos() != null) reindexPortalsNear(interior, data.interiorDoorPos());
            for (DoorLeaf leaf : DoorLeaf.values()) {
                for (String tag : leafPortalTags(data.id(), leaf)) {
                    for (ServerLevel level : new ServerLevel[] { exterior, interior }) {
                        if (level == null) continue;
                        Object portal = findTaggedPortal(level, tag);
                        if (portal != null) tryInvoke(portal, "disableDefaultAnimation", new Class<?>[0]);
                    }
                }
            }
        } catch (Throwable t) {
            TardisMod.LOGGER.debug("Could not disable portal smoothing for TARDIS {}: {}", data.id(), t.getMessage());
        }
    }

    /**
     * Moves a portal's origin and sets its visibility every time, always queuing a client reload,
     * and records both values for the follow path.
     */
    private static void moveTaggedPortalOrigin(ServerLevel level, String tag, Vec3 center, boolean visible) {
        Object portal = findTaggedPortal(level, tag);
        if (!(portal instanceof Entity entity)) return;

        if (!tryInvoke(entity, "setOriginPos", new Class<?>[] { Vec3.class }, center)) {
            entity.setPos(center.x, center.y, center.z);
        }
        tryInvoke(entity, "setIsVisible", new Class<?>[] { boolean.class }, visible);
        tryInvoke(entity, "updateCache", new Class<?>[0]);
        tryInvoke(entity, "reloadAndSyncToClientNextTick", new Class<?>[0]);
        LAST_FOLLOW_ORIGIN.put(tag, center);
        LAST_FOLLOW_VISIBLE.put(tag, visible);
    }

    /**
     * Throttled move: an unchanged portal is touched only on interval ticks, and the client reload
     * is limited during flight.
     */
    private static void moveTaggedPortalOriginFollow(
            ServerLevel level, String tag, Vec3 center, boolean visible, long tick, boolean spareClientSync) {
        Vec3 lastOrigin = LAST_FOLLOW_ORIGIN.get(tag);
        // FOLLOW_MOVE_EPSILON_SQR is 0.05 squared, so an origin counts as moved only after shifting
        // more than 0.05 blocks. With no recorded origin, the first call always counts as moved.
        boolean originMoved = lastOrigin == null || lastOrigin.distanceToSqr(center) > FOLLOW_MOVE_EPSILON_SQR;
        Boolean lastVisible = LAST_FOLLOW_VISIBLE.get(tag);
        boolean visibilityChanged = lastVisible == null || lastVisible != visible;
        int intervalTicks = spareClientSync ? FOLLOW_FLIGHT_RELOAD_INTERVAL : FOLLOW_RELOAD_INTERVAL;
        // Example with interval 3: no move and no visibility change on tick 7 returns here, while
        // tick 9 reaches the reload even though nothing changed.
        if (!originMoved && !visibilityChanged && (tick % intervalTicks != 0)) return;

        Object portal = findTaggedPortal(level, tag);
        if (!(portal instanceof Entity entity)) return;

        if (originMoved) {
            if (!tryInvoke(entity, "setOriginPos", new Class<?>[] { Vec3.class }, center)) {
                entity.setPos(center.x, center.y, center.z);
            }
            tryInvoke(entity, "updateCache", new Class<?>[0]);
            LAST_FOLLOW_ORIGIN.put(tag, center);
        }

        if (visibilityChanged) {
            tryInvoke(entity, "setIsVisible", new Class<?>[] { boolean.class }, visible);
            LAST_FOLLOW_VISIBLE.put(tag, visible);
        }

        // A moved origin alone triggers a reload only when not sparing client sync. During flight,
        // movement waits for the next 20-tick boundary unless visibility changed.
        boolean shouldRefreshRender =
            visibilityChanged
                || (tick % intervalTicks == 0)
                || (originMoved && !spareClientSync);

        if (shouldRefreshRender) {
            tryInvoke(entity, "reloadAndSyncToClientNextTick", new Class<?>[0]);
        }
    }

    /**
     * Sets the destination through the setter, then the "destination" field, then the "destPos"
     * field, and always queues a reload.
     */
    private static void updateTaggedPortalDestination(ServerLevel level, String tag, Vec3 center) {
        Object portal = findTaggedPortal(level, tag);
        if (portal == null) return;

        if (!tryInvoke(portal, "setDestination", new Class<?>[] { Vec3.class }, center) && !trySet(portal, "destination", center)) {
            trySet(portal, "destPos", center);
        }
        tryInvoke(portal, "updateCache", new Class<?>[0]);
        tryInvoke(portal, "reloadAndSyncToClientNextTick", new Class<?>[0]);
    }

    /**
     * Throttled destination update, remembered under tag + ":dest" in the origin map.
     */
    private static void updateTaggedPortalDestinationFollow(
            ServerLevel level, String tag, Vec3 center, long tick, boolean spareClientSync) {
        int intervalTicks = spareClientSync ? FOLLOW_FLIGHT_RELOAD_INTERVAL : FOLLOW_RELOAD_INTERVAL;
        Vec3 lastDest = LAST_FOLLOW_ORIGIN.get(tag + ":dest");
        // The destination is skipped when it moved 0.05 blocks or less and this is not an interval
        // tick. The first call always proceeds.
        if (lastDest != null && lastDest.distanceToSqr(center) <= FOLLOW_MOVE_EPSILON_SQR && (tick % intervalTicks != 0)) return;

        Object portal = findTaggedPortal(level, tag);
        if (portal == null) return;

        if (!tryInvoke(portal, "setDestination", new Class<?>[] { Vec3.class }, center) && !trySet(portal, "destination", center)) {
            trySet(portal, "destPos", center);
        }
        tryInvoke(portal, "updateCache", new Class<?>[0]);
        // Moves update the cache every time, but the client reload is sent only on interval ticks.
        if (tick % intervalTicks == 0) tryInvoke(portal, "reloadAndSyncToClientNextTick", new Class<?>[0]);
        LAST_FOLLOW_ORIGIN.put(tag + ":dest", center);
    }

    private static boolean followPortalWindowClear(ServerLevel level, String tag, Vec3 center, double width, double height, Direction facing, long tick) {
        // The window is rescanned every 4th tick. Other ticks reuse the last result, or scan when
        // none is stored yet.
        if (tick % 4 != 0) {
            Boolean cached = LAST_FOLLOW_CLEAR.get(tag);
            if (cached != null) return cached;
        }
        boolean clear = portalWindowClear(level, center, width, height, facing);
        LAST_FOLLOW_CLEAR.put(tag, clear);
        return clear;
    }

    private static void registerPortal(ResourceKey<Level> dim, String tag, Object portal) {
        // Creates the dimension's map on first use and overwrites any existing entry for the tag.
        PORTAL_INDEX.computeIfAbsent(dim, key -> new ConcurrentHashMap<>()).put(tag, portal);
    }

    private static void unregisterPortal(ResourceKey<Level> dim, String tag) {
        Map<String, Object> map = PORTAL_INDEX.get(dim);
        if (map == null) return;
        // An emptied dimension map is removed, so hasLivePortals sees false for that dimension.
        map.remove(tag);
        if (map.isEmpty()) PORTAL_INDEX.remove(dim);
    }

    public static void setExteriorDoorwaysVisible(MinecraftServer server, TardisData data,
                                                   boolean visible, boolean force) {
        // Sets visibility on each leaf's hop portal, or its per-leaf entry portal when there is no
        // hop portal. force also queues a client reload.
        if (server == null || data == null || !isAvailable()) return;
        if (data.exteriorDimension() == null) return;
        ServerLevel level = server.getLevel(data.exteriorDimension());
        if (level == null) return;

        if (data.exteriorPos() != null) reindexPortalsNear(level, data.exteriorPos());
        for (DoorLeaf leaf : DoorLeaf.values()) {
            Object portal = findTaggedPortal(level, portalLeafTag(data.id(), leaf));
            if (portal == null) portal = findTaggedPortal(level, portalEntryTag(data.id(), leaf));
            if (portal == null) continue;

            tryInvoke(portal, "setIsVisible", new Class<?>[] { boolean.class }, visible);
            if (!force) continue;
            tryInvoke(portal, "reloadAndSyncToClientNextTick", new Class<?>[0]);
        }
    }

    @Nullable
    private static Object findTaggedPortal(ServerLevel level, String tag) {
        // Lookup is index-only. An entry that is dead or not an entity is pruned on the spot and
        // null is returned.
        Map<String, Object> map = PORTAL_INDEX.get(level.dimension());
        if (map != null) {
            Object cached = map.get(tag);
            if (cached instanceof net.minecraft.world.entity.Entity ent && ent.isAlive()) return cached;
            map.remove(tag);
            if (map.isEmpty()) PORTAL_INDEX.remove(level.dimension());
        }
        return null;
    }

    public static boolean hasActiveDoorwayPortals(MinecraftServer server, TardisData data) {
        if (server == null || data == null || !isAvailable()) return false;
        // The prefix has no trailing colon, so the bare tag, leaf tags and scanner tags of this
        // TARDIS all count.
        String prefix = "gallifreys_legacy:" + data.id();
        for (ServerLevel level : server.getAllLevels()) {
            Map<String, Object> map = PORTAL_INDEX.get(level.dimension());
            if (map == null) continue;
            for (var entry : map.entrySet()) {
                String key = entry.getKey();
                if (key != null
                        && key.startsWith(prefix)
                        && entry.getValue() instanceof net.minecraft.world.entity.Entity ent
                        && ent.isAlive()) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isDoorwayOpenForInteraction(MinecraftServer server, TardisData data) {
        if (server == null || data == null) return false;
        // A live indexed portal is enough. Otherwise the interior door block's own open flags
        // decide.
        if (hasActiveDoorwayPortals(server, data)) return true;

        ServerLevel interior = server.getLevel(data.interiorDimension());
        if (interior == null || data.interiorDoorPos() == null) return false;
        BlockState state = interior.getBlockState(data.interiorDoorPos());
        if (!(state.getBlock() instanceof TardisInteriorDoorBlock)) return false;
        return state.getValue(TardisInteriorDoorBlock.OPEN_LEFT)
            || state.getValue(TardisInteriorDoorBlock.OPEN_RIGHT);
    }

    private static Object createPortal(
        ServerLevel from,
        ResourceKey<Level> dim,
        Direction facing,
        AABB shape,
        Vec3 dest,
        @Nullable Object optionalRotation
    ) throws Exception {
        // Destination scale 1, so distances are the same on both sides.
        return createPortal(from, dim, facing, shape, dest, optionalRotation, 1.0);
    }

    private static Object createPortal(
        ServerLevel from,
        ResourceKey<Level> dim,
        Direction facing,
        AABB shape,
        Vec3 dest,
        @Nullable Object optionalRotation,
        double destScale
    ) throws Exception {
        // With the newer static API the shape and transformation are set on a fresh portal entity.
        // The rotation and scale are passed through to setPortalTransformation.
        Object portal = newPortal(from);
        Method setOrthodoxShape =
            findStatic(portalApiClass, "setPortalOrthodoxShape", portalClass, Direction.class, AABB.class);
        Method setTransformation =
            findStatic(
                portalApiClass,
                "setPortalTransformation",
                portalClass,
                ResourceKey.class,
                Vec3.class,
                dQuaternionClass,
                double.class
            );

        if (setOrthodoxShape != null && setTransformation != null) {
            setOrthodoxShape.invoke(null, portal, facing, shape);
            setTransformation.invoke(null, portal, dim, dest, optionalRotation, destScale);
            return portal;
        }

        // Older API: build the portal through PortalManipulation instead.
        Method create = portalManipulationClass.getMethod(
            "createOrthodoxPortal", EntityType.class, ServerLevel.class,
            ServerLevel.class, Direction.class, AABB.class, Vec3.class
        );
        MinecraftServer server = from.getServer();
        ServerLevel destLevel = server == null ? null : server.getLevel(dim);
        if (destLevel == null) throw new IllegalStateException("Destination dimension not loaded: " + dim.location());
        return create.invoke(null, getEntityType(), from, destLevel, facing, shape, dest);
    }

    /**
     * Interactable by default.
     */
    private static void configurePortal(Object portal, String tag) {
        configurePortal(portal, tag, true);
    }

    private static void configurePortal(Object portal, String tag, boolean breachable) {
        // The tag is written first, so the portal is recognisable as this mod's even if a later
        // call fails.
        trySet(portal, "portalTag", tag);
        if (breachable) {
            // Interactable through the setter, or the public field when there is no setter. The
            // non-interactable branch writes both.
            if (!tryInvoke(portal, "setInteractable", new Class<?>[] { boolean.class }, true)) {
                trySet(portal, "interactable", true);
            }
        } else {
            tryInvoke(portal, "setInteractable", new Class<?>[] { boolean.class }, false);
            trySet(portal, "interactable", false);
        }
        tryInvoke(portal, "setTeleportable", new Class<?>[] { boolean.class }, true);
        tryInvoke(portal, "setIsVisible", new Class<?>[] { boolean.class }, true);
        // Fuse view, cross-portal collision and render merging are switched off, and the entity is
        // made invulnerable.
        tryInvoke(portal, "setFuseView", new Class<?>[] { boolean.class }, false);
        tryInvoke(portal, "setCrossPortalCollisionEnabled", new Class<?>[] { boolean.class }, false);
        trySet(portal, "renderingMergable", false);
        if (portal instanceof net.minecraft.world.entity.Entity ent) ent.setInvulnerable(true);
        applyExtensionPhysics(portal);
        tryInvoke(portal, "reloadAndSyncToClientNextTick", new Class<?>[0]);
        // Motion affinity comes from the config and is applied after the reload has been queued.
        double affinity =
            TardisConfig.PORTAL_MOTION_AFFINITY.get();
        applyMotionAffinity(portal, affinity);
    }

    public static void disableDestWallBlocking(Object portal) {
        // add returns false for a portal already handled, so the work runs once per portal.
        if (portal == null || !DEST_WALL_OFF.add(portal)) return;
        tryInvoke(portal, "setCrossPortalCollisionEnabled", new Class<?>[] { boolean.class }, false);
        applyExtensionPhysics(portal);
    }

    

    
    /**
     * Sets the PortalExtension flag adjustPositionAfterTeleport. Classes are looked up on each
     * call, and reflective errors are swallowed.
     */
    private static void applyExtensionPhysics(Object portal) {
        try {
            Class<?> portalClass = Class.forName("qouteall.imm_ptl.core.portal.Portal");
            if (!portalClass.isInstance(portal)) return;
            Class<?> extClass = Class.forName("qouteall.imm_ptl.core.portal.PortalExtension");
            Object ext = extClass.getMethod("get", portalClass).invoke(null, portal);
            if (ext == null) return;
            extClass.getField("adjustPositionAfterTeleport").setBoolean(ext, true);
        } catch (ReflectiveOperationException ignored) {}
    }

    
    
    /**
     * An affinity of 0 sets only the extension's motionAffinity field. Any other value goes to the
     * portal's setter or field and also to the extension.
     */
    private static void applyMotionAffinity(Object portal, double affinity) {
        if (affinity == 0.0) {
            try {
                Class<?> portalClass = Class.forName("qouteall.imm_ptl.core.portal.Portal");
                if (!portalClass.isInstance(portal)) return;
                Class<?> extClass = Class.forName("qouteall.imm_ptl.core.portal.PortalExtension");
                Object ext = extClass.getMethod("get", portalClass).invoke(null, portal);
                if (ext != null) extClass.getField("motionAffinity").setDouble(ext, 0.0);
            } catch (ReflectiveOperationException ignored) {}
            return; 
        }
        if (!tryInvoke(portal, "setMotionAffinity", new Class[]{double.class}, affinity))
            trySet(portal, "motionAffinity", affinity);
        try {
            Class<?> portalClass = Class.forName("qouteall.imm_ptl.core.portal.Portal");
            if (!portalClass.isInstance(portal)) return;
            Class<?> extClass = Class.forName("qouteall.imm_ptl.core.portal.PortalExtension");
            Object ext = extClass.getMethod("get", portalClass).invoke(null, portal);
            if (ext != null) extClass.getField("motionAffinity").setDouble(ext, affinity);
        } catch (ReflectiveOperationException ignored) {}
    }

    
    
    
    /**
     * The interior argument is not read. This queues the full doorway loader set (door, porch and
     * exterior) for the player.
     */
    private static void addChunkLoaderForPlayer(ServerPlayer player, ServerLevel interior, TardisData data) {
        ensureDoorwayChunkLoaders(player, data);
    }

    
    
    private static void addChunkLoaderForPlayer(ServerPlayer player, ServerLevel interior, UUID tardisId, BlockPos anchor) {
        // An empty slot prefix gives slot keys of the form "<uuid>@<anchorLong>".
        addChunkLoaderForPlayer(player, interior.dimension(), tardisId, anchor, "");
    }

    
    

    /**
     * Deferred form of pinDoorwayChunksImmediate.
     */
    public static void pinDoorwayChunks(@Nullable MinecraftServer server, @Nullable TardisData data) {
        if (server == null || data == null) return;
        enqueueChunkTicketWork(server, () -> pinDoorwayChunksImmediate(server, data));
    }

    public static void flushDeferredChunkTicketWork() {
        // compareAndSet lets only one caller drain at a time. A concurrent call returns at once
        // and leaves the queue to the running drain.
        if (!APPLYING_DEFERRED_CHUNK_TICKET_WORK.compareAndSet(false, true)) return;
        try {
            Runnable task;
            // Tasks run in FIFO order until the queue is empty. Work enqueued while draining runs
            // inline because shouldDeferChunkTicketWork returns false during a drain.
            while ((task = DEFERRED_CHUNK_TICKET_TASKS.poll()) != null) {
                task.run();
            }
        } finally {
            // Cleared in finally, so a task that throws does not block later drains. The remaining
            // tasks stay queued for the next flush.
            APPLYING_DEFERRED_CHUNK_TICKET_WORK.set(false);
        }
    }

    private static void enqueueChunkTicketWork(@Nullable MinecraftServer server, Runnable work) {
        // Runs the work at once when ticket changes are allowed, otherwise queues it for
        // flushDeferredChunkTicketWork.
        if (shouldDeferChunkTicketWork()) {
            DEFERRED_CHUNK_TICKET_TASKS.add(work);
            return;
        }
        work.run();
    }

    // Chunk ticket changes are postponed while levels tick or the distance manager is updating,
    // unless the deferred queue is already being drained.
    private static boolean shouldDeferChunkTicketWork() {
        if (APPLYING_DEFERRED_CHUNK_TICKET_WORK.get()) return false;
        return LEVELS_TICKING.get() || DISTANCE_MANAGER_UPDATE_DEPTH.get() > 0;
    }

    /**
     * Pins in three layers: global loaders for the doorway anchors, forced chunks around the
     * exterior and porch, and loaders for each player inside the interior.
     */
    public static void pinDoorwayChunksImmediate(@Nullable MinecraftServer server, @Nullable TardisData data) {
        if (server == null || data == null) return;
        ensureDoorwayGlobalLoaders(server, data);
        ensureDoorwayForcedChunks(server, data);
        ensureDoorwayChunkLoadersForInterior(server, data);
    }

    

    public static void ensureDoorwayChunkLoaders(@Nullable ServerPlayer player, @Nullable TardisData data) {
        if (!isAvailable() || player == null || data == null) return;
        MinecraftServer server = player.server;
        if (server == null) return;
        // Deferred; the player and data captured here are used when the task runs.
        enqueueChunkTicketWork(server, () -> ensureDoorwayChunkLoadersImmediate(player, data));
    }

    private static void ensureDoorwayChunkLoadersImmediate(@Nullable ServerPlayer player, @Nullable TardisData data) {
        if (!isAvailable() || player == null || data == null) return;
        // The porch slot is added only for tucked doorways, and the exterior slot only when the
        // exterior position and dimension are known.
        if (data.interiorDoorPos() != null) {
            addChunkLoaderForPlayer(player, data.interiorDimension(), data.id(), data.interiorDoorPos(), "door:");
        }
        if (data.tuckedDoorway() && data.tuckedExteriorPos() != null) {
            addChunkLoaderForPlayer(player, data.interiorDimension(), data.id(), data.tuckedExteriorPos(), "porch:");
        }
        if (data.exteriorPos() != null && data.exteriorDimension() != null) {
            addChunkLoaderForPlayer(player, data.exteriorDimension(), data.id(), data.exteriorPos(), "ext:");
        }
    }

    
    public static void ensureDoorwayChunkLoadersForInterior(MinecraftServer server, TardisData data) {
        if (!isAvailable() || server == null || data == null) return;
        ServerLevel interior = server.getLevel(data.interiorDimension());
        if (interior == null) return;
        // Each player currently in the interior dimension gets the doorway loaders added right
        // away.
        for (ServerPlayer p : interior.players()) ensureDoorwayChunkLoadersImmediate(p, data);
    }

    
    
    
    
    /**
     * Queues the doorway loaders again for a player who just passed through a portal.
     */
    public static void refreshAfterPortalHop(@Nullable ServerPlayer player, @Nullable TardisData data) {
        if (player == null || data == null) return;
        MinecraftServer server = player.server;
        if (server == null) return;
        ensureDoorwayChunkLoaders(player, data);
    }

    

    /**
     * Hardens each live entry in the portal index of every loaded level.
     */
    public static void hardenLivePortals(MinecraftServer server) {
        if (!isAvailable()) return;
        for (ServerLevel level : server.getAllLevels()) {
            Map<String, Object> map = PORTAL_INDEX.get(level.dimension());
            if (map == null) continue;
            for (Object portal : map.values()) {
                if (portal instanceof Entity entity && entity.isAlive()) hardenPortalEntity(entity);
            }
        }
    }

    private static void hardenPortalEntity(Entity entity) {
        if (!isTardisPortalEntity(entity)) return;
        
        
        
        // Invulnerability is reapplied on every call. The interactable setup below runs only once
        // per entity.
        entity.setInvulnerable(true);
        // The remaining setup runs only the first time a portal is seen.
        if (!HARDENED_PORTALS.add(entity)) return;
        
        tryInvoke(entity, "setInteractable", new Class[]{boolean.class}, true);
        trySet(entity, "interactable", true);
        tryInvoke(entity, "reloadAndSyncToClientNextTick", new Class[0]);
    }

    

    /**
     * True when the dimension has any entry in the portal index. Entries are not checked for
     * liveness here.
     */
    public static boolean hasLivePortals(ServerLevel level) {
        if (level == null) return false;
        Map<String, Object> map = PORTAL_INDEX.get(level.dimension());
        return map != null && !map.isEmpty();
    }

    
    
    public static void forEachLivePortal(ServerLevel level, java.util.function.Consumer<Entity> action) {
        if (level == null || action == null) return;
        Map<String, Object> map = PORTAL_INDEX.get(level.dimension());
        if (map == null || map.isEmpty()) return;
        // Iterates a copy, so the action may remove portals from the index.
        for (Object value : java.util.List.copyOf(map.values())) {
            if (value instanceof Entity entity && entity.isAlive() && isTardisPortalEntity(entity))
                action.accept(entity);
        }
    }

    
    
    
    
    /**
     * Each tick it tracks interior players to detect hops. Every 40 ticks it re-pins the doorway
     * chunks of every TARDIS that has loaders, forced chunks or occupants, provided a portal still
     * exists.
     */
    public static void tickDoorwayChunkPins(MinecraftServer server) {
        if (!isAvailable()) return;

        
        
        
        if ((server.getTickCount() & 0x13) == 0) hardenLivePortals(server);

        TardisSavedData saved = TardisSavedData.get(server.overworld());

        // Refresh a player's loaders once they have moved 16 blocks inside an interior.
        Set<UUID> stillInside = new java.util.HashSet<>();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // Only players standing in some TARDIS's interior dimension are tracked.
            saved.byInteriorDimension(player.level().dimension()).ifPresent(data -> {
                stillInside.add(player.getUUID());
                Vec3 now = player.position();
                Vec3 prev = LAST_INTERIOR_PLAYER_POS.put(player.getUUID(), now);
                // The first sample of a player only records the position, so entering an interior
                // never counts as a hop.
                if (prev == null) return;
                if (prev.distanceToSqr(now) >= INTERIOR_HOP_DETECT_DIST_SQR) ensureDoorwayChunkLoaders(player, data);
            });
        }
        // Players who left every interior are forgotten, so coming back starts a fresh sample.
        LAST_INTERIOR_PLAYER_POS.keySet().removeIf(id -> !stillInside.contains(id));

        
        
        // The re-pin pass runs on every 40th tick.
        if (server.getTickCount() % 40 != 0) return;

        Set<UUID> candidates = new java.util.HashSet<>();
        candidates.addAll(ACTIVE_LOADERS.keySet());
        candidates.addAll(ACTIVE_FORCED_CHUNKS.keySet());
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            saved.byInteriorDimension(player.level().dimension()).ifPresent(data -> candidates.add(data.id()));
        }
        for (UUID id : candidates) {
            saved.get(id).ifPresent(data -> {
                ServerLevel exterior = data.exteriorDimension() == null ? null : server.getLevel(data.exteriorDimension());
                ServerLevel interior = server.getLevel(data.interiorDimension());
                // A TARDIS with no portal on either side is not re-pinned, so its loaders are not
                // re-added after release.
                if (!hasAnyLeafPortal(exterior, data.id()) && !hasAnyLeafPortal(interior, data.id())) return;
                pinDoorwayChunks(server, data);
            });
        }
    }

    

    /**
     * Queues an exterior-slot loader for this player at the given anchor.
     */
    public static void attachExteriorChunkLoader(ServerPlayer player, ServerLevel exterior, UUID tardisId, BlockPos anchor) {
        if (!isAvailable()) return;
        MinecraftServer server = player.server;
        if (server == null) return;
        enqueueChunkTicketWork(server, () -> addChunkLoaderForPlayer(player, exterior.dimension(), tardisId, anchor, "ext:"));
    }

    /**
     * Slot keys have the form "global@door:<anchorLong>", "global@porch:<anchorLong>" and
     * "global@ext:<anchorLong>".
     */
    private static void ensureDoorwayGlobalLoaders(MinecraftServer server, TardisData data) {
        if (!isAvailable()) return;
        if (data.interiorDoorPos() != null) {
            addGlobalChunkLoader(server, data.interiorDimension(), data.id(), data.interiorDoorPos(), "door:");
        }
        if (data.tuckedDoorway() && data.tuckedExteriorPos() != null) {
            addGlobalChunkLoader(server, data.interiorDimension(), data.id(), data.tuckedExteriorPos(), "porch:");
        }
        if (data.exteriorPos() != null && data.exteriorDimension() != null) {
            addGlobalChunkLoader(server, data.exteriorDimension(), data.id(), data.exteriorPos(), "ext:");
        }
    }

    
    
    
    /**
     * Forces only the exterior and, for tucked doorways, the porch. The interior door relies on
     * loaders.
     */
    private static void ensureDoorwayForcedChunks(MinecraftServer server, TardisData data) {
        if (data.exteriorPos() != null && data.exteriorDimension() != null) {
            ServerLevel exterior = server.getLevel(data.exteriorDimension());
            if (exterior != null) {
                forceChunkRegion(server, data.id(), "ext", exterior, corridorChunkKeys(data.exteriorPos(), data.exteriorPos(), DOORWAY_FORCE_PAD_CHUNKS));
            }
        }
        if (data.tuckedDoorway() && data.tuckedExteriorPos() != null) {
            ServerLevel interior = server.getLevel(data.interiorDimension());
            if (interior != null) {
                forceChunkRegion(server, data.id(), "porch", interior, corridorChunkKeys(data.tuckedExteriorPos(), data.tuckedExteriorPos(), DOORWAY_FORCE_PAD_CHUNKS));
            }
        }
    }

    // Forces the wanted chunks and unforces chunks of the previous region that are no longer wanted.
    private static void forceChunkRegion(MinecraftServer server, UUID tardisId, String region, ServerLevel level, Set<Long> wanted) {
        // Previous region entries are stored per TARDIS under the names "ext" and "porch".
        Map<String, ForcedChunkRegion> regions = ACTIVE_FORCED_CHUNKS.computeIfAbsent(tardisId, id -> new ConcurrentHashMap<>());
        ForcedChunkRegion previous = regions.get(region);

        // Same dimension and same chunk set means nothing changes, so no tickets are touched.
        if (previous != null
                && previous.dimension().equals(level.dimension())
                && previous.chunkKeys().equals(wanted)) {
            return;
        }

        // Chunks of the previous region that are not in the new set are unforced in the previous
        // region's level.
        if (previous != null) {
            ServerLevel prevLevel = server.getLevel(previous.dimension());
            if (prevLevel != null) {
                for (long key : previous.chunkKeys()) {
                    if (!wanted.contains(key)) {
                        var cp = new net.minecraft.world.level.ChunkPos(key);
                        prevLevel.setChunkForced(cp.x, cp.z, false);
                    }
                }
            }
        }

        // Every wanted chunk is forced, then the region is recorded so the next call can work out
        // the difference.
        for (long key : wanted) {
            var cp = new net.minecraft.world.level.ChunkPos(key);
            level.setChunkForced(cp.x, cp.z, true);
        }
        regions.put(region, new ForcedChunkRegion(level.dimension(), wanted));
    }

    /**
     * Returns the chunk keys of the rectangle spanning the chunks of a and b, grown by pad on each
     * side.
     */
    private static Set<Long> corridorChunkKeys(BlockPos a, BlockPos b, int pad) {
        var ca = new net.minecraft.world.level.ChunkPos(a);

        var cb = new net.minecraft.world.level.ChunkPos(b);
        // Example: a = b in chunk (3, -2) with pad 1 gives x 2 to 4 and z -3 to -1, nine chunks.
        int minX = Math.min(ca.x, cb.x) - pad;
        int maxX = Math.max(ca.x, cb.x) + pad;
        int minZ = Math.min(ca.z, cb.z) - pad;
        int maxZ = Math.max(ca.z, cb.z) + pad;
        int width = maxX - minX + 1;
        int depth = maxZ - minZ + 1;
        // Fall back to a padding of one chunk when the area exceeds 11x11 chunks.
        if (width * depth > 11 * 11) {
            pad = 1;
            minX = Math.min(ca.x, cb.x) - pad;
            maxX = Math.max(ca.x, cb.x) + pad;
            minZ = Math.min(ca.z, cb.z) - pad;
            maxZ = Math.max(ca.z, cb.z) + pad;
        }

        Set<Long> keys = new java.util.HashSet<>();
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                keys.add(net.minecraft.world.level.ChunkPos.asLong(x, z));
            }
        }
        return keys;
    }

    /**
     * Integer division truncates toward zero. Example: X values -3 and 0 give -1, not -2.
     */
    private static @Nullable BlockPos midpoint(@Nullable BlockPos a, @Nullable BlockPos b) {
        if (a == null || b == null) return null;
        return new BlockPos((a.getX() + b.getX()) / 2, (a.getY() + b.getY()) / 2, (a.getZ() + b.getZ()) / 2);
    }

    
    
    
    /**
     * Slot key "<playerUuid>@<prefix><anchorLong>". When the slot's loader is still registered for
     * the player nothing happens. Otherwise the stored loader, or a new one, is added and
     * recorded. Failures are logged and leave the slot unrecorded.
     */
    private static void addChunkLoaderForPlayer(ServerPlayer player, ResourceKey<Level> dimension, UUID tardisId, BlockPos anchor, String slotPrefix) {
        try {
            String slot = player.getUUID() + "@" + slotPrefix + anchor.asLong();
            Map<String, Object> slots = ACTIVE_LOADERS.computeIfAbsent(tardisId, k -> new ConcurrentHashMap<>());
            Object existing = slots.get(slot);
            if (existing != null && playerStillHasLoader(player, existing)) return;
            // Reusing the stored loader object keeps the identity that playerStillHasLoader
            // compares on the next call.
            Object loader = existing != null ? existing : newChunkLoader(dimension, anchor);
            invokeStatic(portalApiClass, "addChunkLoaderForPlayer",
                    new Class[]{ServerPlayer.class, chunkLoaderClass}, player, loader);
            slots.put(slot, loader);
        } catch (Throwable t) {
            TardisMod.LOGGER.debug("Could not attach TARDIS chunk loader for {}: {}",
                    player.getGameProfile().getName(), t.getMessage());
        }
    }

    
    
    /**
     * Same flow as the player form, with slot key "global@<prefix><anchorLong>" and the global
     * loader API.
     */
    private static void addGlobalChunkLoader(MinecraftServer server, ResourceKey<Level> dimension, UUID tardisId, BlockPos anchor, String slotPrefix) {
        try {
            String slot = "global@" + slotPrefix + anchor.asLong();
            Map<String, Object> slots = ACTIVE_LOADERS.computeIfAbsent(tardisId, k -> new ConcurrentHashMap<>());
            Object existing = slots.get(slot);
            if (existing != null && globalStillHasLoader(existing)) return;
            Object loader = existing != null ? existing : newChunkLoader(dimension, anchor);
            invokeStatic(portalApiClass, "addGlobalChunkLoader",
                    new Class[]{MinecraftServer.class, chunkLoaderClass}, server, loader);
            slots.put(slot, loader);
        } catch (Throwable t) {
            TardisMod.LOGGER.debug("Could not attach TARDIS global chunk loader: {}", t.getMessage());
        }
    }

    
    /**
     * Reads the player's public additionalChunkLoaders list and compares entries by identity. Any
     * reflective failure answers false, which leads the caller to add the loader again.
     */
    private static boolean playerStillHasLoader(ServerPlayer player, Object loader) {
        try {
            Class<?> tracking = Class.forName("qouteall.imm_ptl.core.chunk_loading.ImmPtlChunkTracking");
            Object info = tracking.getMethod("getPlayerInfo", ServerPlayer.class).invoke(null, player);
            if (info == null) return false;
            java.util.ArrayList<?> list = (java.util.ArrayList<?>)
                    info.getClass().getField("additionalChunkLoaders").get(info);
            for (Object entry : list) if (entry == loader) return true;
            return false;
        } catch (Throwable t) {
            return false; 
        }
    }

    
    /**
     * Reads the private static additionalChunkLoaders list through setAccessible and compares
     * entries by identity, answering false on any failure.
     */
    private static boolean globalStillHasLoader(Object loader) {
        try {
            Class<?> tracking = Class.forName("qouteall.imm_ptl.core.chunk_loading.ImmPtlChunkTracking");
            var field = tracking.getDeclaredField("additionalChunkLoaders");
            field.setAccessible(true);
            java.util.ArrayList<?> list = (java.util.ArrayList<?>) field.get(null);
            for (Object entry : list) if (entry == loader) return true;
            return false;
        } catch (Throwable t) {
            return false;
        }
    }

    

    
    
    
    
    /**
     * Moves the pilot's flight loader only when the chunk ahead is more than one chunk from the
     * current view in X or Z, or in another dimension.
     */
    public static void followFlightChunks(ServerLevel level, ServerPlayer pilot, UUID tardisId, BlockPos ahead) {
        if (!isAvailable() || level == null || pilot == null || tardisId == null || ahead == null) return;
        ChunkPos want = new ChunkPos(ahead);
        FlightView had = FLIGHT_VIEWS.get(tardisId);
        // Reinstall the flight loader only after the view moves more than one chunk.
        if (had != null && had.dimension.equals(level.dimension())
                && Math.abs(had.x - want.x) <= 1 && Math.abs(had.z - want.z) <= 1) return;
        // The view is recorded at once, while the install may wait in the queue. The install reads
        // the latest view when it runs.
        FLIGHT_VIEWS.put(tardisId, new FlightView(level.dimension(), want.x, want.z));
        enqueueChunkTicketWork(level.getServer(), () -> installFlightLoader(level, pilot, tardisId));
    }

    
    /**
     * Clears the view now and detaches the flight loaders through the queue.
     */
    public static void releaseFlightChunks(@Nullable MinecraftServer server, UUID tardisId) {
        if (tardisId == null) return;
        FLIGHT_VIEWS.remove(tardisId);
        if (server == null) return;
        enqueueChunkTicketWork(server, () -> detachFlightLoader(server, tardisId));
    }

    /**
     * Re-registers the pilot's flight chunk loader at the flight view chunk (radius at least 5)
     * and loads the 3x3 chunks around it. Does nothing when no view is set or the view is in
     * another dimension.
     */
    private static void installFlightLoader(ServerLevel level, ServerPlayer pilot, UUID tardisId) {
        FlightView view = FLIGHT_VIEWS.get(tardisId);
        if (view == null || level == null || !view.dimension.equals(level.dimension())) {
            return;
        }
        try {
            // Each pilot has one flight slot per TARDIS. The old loader is detached before the new
            // one is added.
            String slot = pilot.getUUID() + "@flight";
            Map<String, Object> slots = ACTIVE_LOADERS.computeIfAbsent(tardisId, k -> new ConcurrentHashMap<>());
            Object previous = slots.remove(slot);
            if (previous != null) {
                detachChunkLoader(pilot.server, pilot, previous);
            }
            // The radius is the configured portal radius, but never less than 5 chunks.
            int radius = Math.max(5, TardisConfig.PORTAL_CHUNK_LOAD_RADIUS.get());
            // Chunk to block: x << 4. Example: chunk (3, -2) gives the anchor (48, 64, -32). Only
            // the chunk of the anchor matters to the loader.
            BlockPos anchor = new BlockPos(view.x << 4, 64, view.z << 4);
            Object loader = newChunkLoader(level.dimension(), anchor, radius);
            invokeStatic(portalApiClass, "addChunkLoaderForPlayer", new Class[]{ServerPlayer.class, chunkLoaderClass}, pilot, loader);
            slots.put(slot, loader);

            // Load the chunks around the view right away.
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    level.getChunk(view.x + dx, view.z + dz);
                }
            }
        } catch (Throwable t) {
            TardisMod.LOGGER.debug("Could not move flight chunk loader for {}: {}", tardisId, t.getMessage());
        }
    }

    private static void detachFlightLoader(@Nullable MinecraftServer server, UUID tardisId) {
        Map<String, Object> slots = ACTIVE_LOADERS.get(tardisId);
        if (slots == null) {
            return;
        }
        String suffix = "@flight";
        slots.entrySet().removeIf(entry -> {
            if (entry.getKey() != null && entry.getKey().endsWith(suffix)) {
                ServerPlayer player = server == null ? null : server.getPlayerList().getPlayer(loaderSlotPlayer(entry.getKey()));
                detachChunkLoader(server, player, entry.getValue());
                return true;
            }
            return false;
        });
    }

    /**
     * Uses the configured portal chunk radius.
     */
    private static Object newChunkLoader(ResourceKey<Level> dimension, BlockPos anchor) throws Exception {
        return newChunkLoader(dimension, anchor, TardisConfig.PORTAL_CHUNK_LOAD_RADIUS.get());
    }

    /** Same as {@link #newChunkLoader(ResourceKey, BlockPos)} but with an explicit radius. */
    private static Object newChunkLoader(ResourceKey<Level> dimension, BlockPos anchor, int radius) throws Exception {
        // Builds a DimensionalChunkPos for the anchor's chunk, then a ChunkLoader around it with
        // the given radius.
        Constructor<?> dimPosCtor = dimChunkPosClass.getConstructor(ResourceKey.class, ChunkPos.class);
        Object dimChunkPos = dimPosCtor.newInstance(dimension, new ChunkPos(anchor));
        Constructor<?> loaderCtor = chunkLoaderClass.getConstructor(dimChunkPosClass, int.class);
        return loaderCtor.newInstance(dimChunkPos, radius);
    }

    /**
     * Tries the (EntityType, Level) constructor, then (EntityType, LevelAccessor), to match either
     * portal constructor form.
     */
    private static Object newPortal(ServerLevel level) throws Exception {
        Object entityType = getEntityType();
        Constructor<?> ctor;
        try {
            ctor = portalClass.getConstructor(EntityType.class, Level.class);
        } catch (NoSuchMethodException ex) {
            ctor = portalClass.getConstructor(EntityType.class, LevelAccessor.class);
        }
        return ctor.newInstance(entityType, level);
    }

    /**
     * Same as the full form with no grid shift.
     */
    private static AABB portalArea(BlockPos pos, Direction modelFacing, Direction portalFacing, PortalProfile profile) {
        return portalArea(pos, modelFacing, portalFacing, profile, Vec3.ZERO);
    }

    /**
     * Portal trigger box centred on {@link #portalCenter}, spanning the profile width along the
     * portal's right axis. {@code gridWorldShift} moves the centre in world X/Z.
     */
    private static AABB portalArea(BlockPos pos,
                                   Direction modelFacing,
                                   Direction portalFacing,
                                   PortalProfile profile,
                                   Vec3 gridWorldShift) {
        // The centre uses modelFacing with no diagonal. The box extends along portalFacing's right
        // axis and has zero thickness along the normal. Example: portalFacing NORTH with width 1.2
        // and height 2.0 gives x plus or minus 0.6, y plus or minus 1.0, and flat Z.
        Vec3 center = portalCenter(pos, modelFacing, false, profile, gridWorldShift);
        double halfW = profile.width() / 2.0;
        double halfH = profile.height() / 2.0;
        Direction right = portalFacing.getClockWise();
        double dx = Math.abs(right.getStepX()) * halfW;
        double dz = Math.abs(right.getStepZ()) * halfW;
        return new AABB(
            center.x - dx, center.y - halfH, center.z - dz,
            center.x + dx, center.y + halfH, center.z + dz);
    }

    /** Portal centre for a non-diagonal entry without grid shift. */
    private static Vec3 portalCenter(BlockPos pos, Direction facing, PortalProfile profile) {
        // Non-diagonal, unshifted centre.
        return portalCenter(pos, facing, false, profile, Vec3.ZERO);
    }

    /** @param diagonal true for diagonal entries */
    private static Vec3 portalCenter(BlockPos pos, Direction facing, boolean diagonal, PortalProfile profile) {
        // Centre with a diagonal flag and no grid shift.
        return portalCenter(pos, facing, diagonal, profile, Vec3.ZERO);
    }

    /**
     * @param gridWorldShift world X/Z offset added to the centre, or {@link Vec3#ZERO} for none
     */
    private static Vec3 portalCenter(BlockPos pos, Direction facing, boolean diagonal, PortalProfile profile, Vec3 gridWorldShift) {
        // X and Z start at the block centre (+0.5), while Y starts at the block's bottom face. The
        // profile offset is rotated by the facing's yaw, then the grid shift is added.
        Vec3 offset = modelPointToWorldOffset(
            profile.offsetX(), profile.offsetY(), profile.offsetZ(),
            TardisRotation.yawDegrees(facing, diagonal));
        return new Vec3(
            pos.getX() + 0.5 + offset.x + gridWorldShift.x,
            pos.getY() + offset.y,
            pos.getZ() + 0.5 + offset.z + gridWorldShift.z);
    }

    /** Rotates a model-space point by the facing's yaw. */
    private static Vec3 modelPointToWorldOffset(double mx, double my, double mz, Direction facing) {
        // Rotates by the direction's Minecraft yaw.
        return TardisRotation.modelPointToWorldOffset(mx, my, mz, facing.toYRot());
    }

    /** Rotates a model-space point by the given yaw in degrees. */
    private static Vec3 modelPointToWorldOffset(double mx, double my, double mz, float yawDeg) {
        return TardisRotation.modelPointToWorldOffset(mx, my, mz, yawDeg);
    }

    /**
     * Maps a direction given for a north-facing model onto the placed facing. Example: a model
     * SOUTH with facing EAST turns clockwise to WEST. Up and down pass through unchanged.
     */
    private static Direction rotateModelDirection(Direction modelDirection, Direction facing) {
        if (modelDirection.getAxis().isVertical()) {
            return modelDirection;
        }
        return switch (facing) {
            case SOUTH -> modelDirection.getOpposite();
            case WEST -> modelDirection.getCounterClockWise();
            case EAST -> modelDirection.getClockWise();
            case NORTH -> modelDirection;
            default -> modelDirection;
        };
    }

    /**
     * Same as yawRotationBetween, using each facing's yaw.
     */
    private static double yawRotationDegrees(Direction sourceFacing, Direction destFacing) {
        return yawRotationBetween(sourceFacing.toYRot(), destFacing.toYRot());
    }

    /** Yaw delta between two body facings, normalised to [0, 360). */
    private static double yawRotationBetween(float sourceYaw, float destYaw) {
        // Example: 90 and 90 give 180. 0 and 180 give 0. -90 and 180 give -90, which the double
        // modulo maps to 270.
        double deg = (sourceYaw + 180.0F) - destYaw;
        return (((deg % 360) + 360) % 360);
    }

    @Nullable
    public static UUID tardisIdFromPortalTag(String tag) {
        // Only tags under the mod prefix are parsed; any other tag gives null.
        if (tag == null || !tag.startsWith("gallifreys_legacy:")) {
            return null;
        }
        // The part after "gallifreys_legacy:" up to the next colon is the id. Example:
        // "gallifreys_legacy:<uuid>:left:entry" yields the UUID, and a bad UUID gives null.
        String rest = tag.substring("gallifreys_legacy".length() + 1);
        int leafSep = rest.indexOf(':');
        String uuidPart = leafSep >= 0 ? rest.substring(0, leafSep) : rest;
        try {
            return UUID.fromString(uuidPart);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Builds a portal whose plane follows any yaw, not only the four axis facings. Setters go
     * through tryInvoke, so a missing setter leaves that property unset without an error.
     */
    private static Object createDiagonalPortal(ServerLevel from, ResourceKey<Level> destDim, float yawDeg,
                                               PortalProfile profile, Vec3 center, Vec3 destPos,
                                               @Nullable Object rotation) throws Exception {
        Object portal = newPortal(from);
        // Portal plane normal from the yaw.
        double rad = Math.toRadians(yawDeg);
        // Example: yaw 0 gives normal (0, 0, 1). Yaw 45 gives (-0.707, 0, 0.707).
        Vec3 normal = new Vec3(-Math.sin(rad), 0.0, Math.cos(rad));

        // Width axis lies horizontal and perpendicular to the normal; height axis points up.
        Vec3 axisW = new Vec3(normal.z, 0.0, -normal.x);
        Vec3 axisH = new Vec3(0.0, 1.0, 0.0);

        tryInvoke(portal, "setOrientationAndSize",
            new Class<?>[]{Vec3.class, Vec3.class, double.class, double.class},
            axisW, axisH, profile.width(), profile.height());
        tryInvoke(portal, "setOriginPos", new Class<?>[]{Vec3.class}, center);
        Method setTransform = findStatic(portalApiClass, "setPortalTransformation",
            portalClass, ResourceKey.class, Vec3.class, dQuaternionClass, double.class);
        // Without the static transformation API the portal keeps its default destination.
        if (setTransform != null) {
            setTransform.invoke(null, portal, destDim, destPos, rotation, 1.0D);
        }
        return portal;
    }

    /**
     * Rotation quaternion about the Y axis by {@code degrees}; null for no rotation or when it
     * cannot be built.
     */
    @Nullable
    private static Object yawQuaternion(double degrees) {
        // No rotation is represented by null. Only exactly 0 or 360 count; 720 or -360 still build
        // a quaternion.
        if (degrees == 0.0 || degrees == 360.0) {
            return null;
        }
        try {
            Method rot = dQuaternionClass.getMethod("rotationByDegrees", Vec3.class, double.class);
            return rot.invoke(null, new Vec3(0, 1, 0), degrees);
        } catch (Throwable t) {
            TardisMod.LOGGER.debug("DQuaternion.rotationByDegrees unavailable ({}). Falling back to identity rotation.", t.getMessage());
            return null;
        }
    }

    /**
     * Only profiles read from a model are cached. When reading fails the configured defaults are
     * returned uncached, so the model is tried again on the next call.
     */
    private static PortalProfile geoProfile(ResourceLocation geo) {
        PortalProfile cached = PROFILE_CACHE.get(geo);
        if (cached != null) {
            return cached;
        }
        PortalProfile profile = readGeckoGeoProfile(geo);
        if (profile != null) {
            TardisMod.LOGGER.debug("TARDIS portal profile for {}: width={}, height={}, offset=({}, {}, {}), modelNormal={}",
                geo, profile.width(), profile.height(), profile.offsetX(), profile.offsetY(), profile.offsetZ(), profile.modelNormal());
            PROFILE_CACHE.put(geo, profile);
            return profile;
        }
        return configuredProfile();
    }

    /**
     * Read the Gecko .geo.json model for {@code geo} and derive a portal profile from its portal
     * or door bones; null when none can be derived.
     */
    private static PortalProfile readGeckoGeoProfile(ResourceLocation geo) {
        try {
            // Prefer the composed geo; fall back to the raw host geo.
            JsonObject root = null;
            // The composed geo is preferred. A failed compose is logged and the raw host geo is
            // loaded instead.
            try {
                root = TardisDoorsGeoComposer.composeMergedJson(geo);
            } catch (Throwable composeFailed) {
                TardisMod.LOGGER.warn("Geo compose failed for {} ({}); falling back to raw host geo",
                    geo, composeFailed.toString());
            }
            if (root == null) {
                root = TardisDoorsGeoComposer.loadGeoJsonPublic(geo);
                if (root == null) {
                    return null;
                }
            }

            JsonArray geometries = root.getAsJsonArray("minecraft:geometry");
            if (geometries == null || geometries.isEmpty()) {
                return null;
            }

            // Bones with the same name, across every geometry, merge into one BoneInfo: later
            // parent, pivot and rotation values overwrite earlier ones, and cube bounds
            // accumulate.
            Map<String, BoneInfo> bonesByName = new HashMap<>();
            for (JsonElement geometryEl : geometries) {
                JsonObject geometry = geometryEl.getAsJsonObject();
                JsonArray bones = geometry.getAsJsonArray("bones");
                if (bones == null) {
                    continue;
                }
                for (JsonElement boneEl : bones) {
                    JsonObject bone = boneEl.getAsJsonObject();
                    String name = bone.has("name") ? bone.get("name").getAsString() : "";
                    String parent = bone.has("parent") ? bone.get("parent").getAsString() : null;
                    BoneInfo info = bonesByName.computeIfAbsent(name, BoneInfo::new);
                    if (parent != null) {
                        info.parent = parent;
                    }
                    if (bone.has("pivot")) {
                        info.pivot = vec3Array(bone.getAsJsonArray("pivot"));
                    }
                    if (bone.has("rotation")) {
                        info.rotation = vec3Array(bone.getAsJsonArray("rotation"));
                    }
                    JsonArray cubes = bone.getAsJsonArray("cubes");
                    if (cubes != null) {
                        for (JsonElement cubeEl : cubes) {
                            addCube(info.bounds, cubeEl.getAsJsonObject());
                        }
                    }
                }
            }

            // A bone under a "portal" name counts as a portal bone even when it is also under a
            // door. Door bones under "door_left" or "door_right" also feed that leaf's bounds.
            Bounds portal = new Bounds();
            Bounds door = new Bounds();
            Bounds doorLeft = new Bounds();
            Bounds doorRight = new Bounds();
            for (BoneInfo bone : bonesByName.values()) {
                if (!bone.bounds.hasValues()) {
                    continue;
                }
                // Bounds are rotated through every rotated ancestor before they are combined.
                Bounds resolved = applyParentRotations(bone, bonesByName);
                if (isPortalBone(bone, bonesByName)) {
                    portal.union(resolved);
                } else if (isDoorBone(bone, bonesByName)) {
                    door.union(resolved);
                    if (isDoorSideBone(bone, bonesByName, "door_left")) {
                        doorLeft.union(resolved);
                    } else if (isDoorSideBone(bone, bonesByName, "door_right")) {
                        doorRight.union(resolved);
                    }
                }
            }

            // Without a portal bone the door bone bounds size the portal.
            boolean havePortal = portal.hasValues();
            boolean haveDoor = door.hasValues();
            if (!havePortal && !haveDoor) {
                TardisMod.LOGGER.debug("Geo {} has no portal/door bone; falling back to configured defaults.", geo);
                return null;
            }

            // Interior door variants with door bones are sized from the doors.
            boolean interiorVariant = TardisDoorsGeoComposer.isInteriorDoorVariant(geo);
            // Interior door variants with door bones size from the doors; otherwise a portal bone
            // wins over the doors.
            Bounds sizingSource = interiorVariant && haveDoor ? door : havePortal ? portal : door;
            // Model units are sixteenths of a block, and model X is negated. Example: minX 0, maxX
            // 8, minY 0, maxY 32 give width 0.5, offsetX -0.25, height 2.0 and offsetY 1.0.
            double width = (sizingSource.maxX - sizingSource.minX) / 16.0;
            double height = (sizingSource.maxY - sizingSource.minY) / 16.0;
            double offsetX = -(sizingSource.minX + sizingSource.maxX) / 32.0;
            double offsetY = (sizingSource.minY + sizingSource.maxY) / 32.0;
            double sizingCentreZ = (sizingSource.minZ + sizingSource.maxZ) / 32.0;
            // The normal comes from the sign of the sizing box's Z centre, and is then flipped for
            // interior door variants.
            Direction modelNormal = sizingCentreZ > 0.0 ? Direction.SOUTH : Direction.NORTH;
            // Interior door variants face the opposite way.
            if (TardisDoorsGeoComposer.isInteriorDoorVariant(geo)) {
                modelNormal = modelNormal == Direction.SOUTH ? Direction.NORTH : Direction.SOUTH;
            }
            // The door face on the normal's side: maxZ for a north normal, minZ for a south
            // normal. It is used only on paths where door bounds exist.
            double doorInnerFace = modelNormal == Direction.NORTH ? door.maxZ / 16.0 : door.minZ / 16.0;
            double depthPlane;
            if (interiorVariant && haveDoor) {
                // Interior doors take height, vertical centre and depth from the doors mount when present.
                TardisDoorsGeoComposer.DoorsMount mount = TardisDoorsGeoComposer.doorsMountOf(geo);
                TardisDoorsGeoComposer.TemplateMetrics tm =
                    TardisDoorsGeoComposer.metricsOf(TardisDoorsGeoComposer.doorsGeoFor(geo));
                if (mount != null) {
                    // The panel height is the template height times the mount's Y scale. Example:
                    // 32 units at scale 1 gives 2 blocks. A non-positive result keeps the bone
                    // height.
                    double panelH = tm.height() * mount.scaleY() / 16.0;
                    if (panelH > 0.0) height = panelH;
                    // The centre sits half the height above the mount anchor, so the portal's
                    // bottom edge rests on the anchor.
                    offsetY = mount.anchorY() / 16.0 + height / 2.0;
                    depthPlane = interiorPortalWallPlaneZ(mount, tm);
                } else {
                    depthPlane = doorInnerFace;
                }
            } else if (havePortal) {
                // With a portal bone the plane sits at the portal bone's Z centre.
                depthPlane = (portal.minZ + portal.maxZ) / 32.0;
            } else {
                depthPlane = doorInnerFace;
            }
            // Shift the plane by the configured depth offset, towards +Z for a north-facing normal.
            double out = modelNormal == Direction.NORTH ? 1.0 : -1.0;
            // The configured depth offset moves the plane towards +Z for a north normal and
            // towards -Z for a south normal.
            double offsetZ = depthPlane + out * TardisConfig.PORTAL_DEPTH_OFFSET.get();
            // A degenerate box falls back to the configured width or height.
            if (width <= 0.0) {
                width = TardisConfig.PORTAL_WIDTH.get();
            }
            if (height <= 0.0) {
                height = TardisConfig.PORTAL_HEIGHT.get();
            }
            if (havePortal && (!interiorVariant || !haveDoor)) {
                TardisMod.LOGGER.debug("Geo {} uses dedicated portal bone for portal sizing.", geo);
            } else {
                TardisMod.LOGGER.debug("Geo {} has no portal bone; deriving portal from door bone bounds.", geo);
            }

            // Per-leaf widths and offsets; without leaf bones each leaf takes half the width.
            boolean haveLeftLeaf = doorLeft.hasValues();
            boolean haveRightLeaf = doorRight.hasValues();
            double leftWidth;
            double leftOffsetX;
            double rightWidth;
            double rightOffsetX;
            // With both leaf bones each leaf is sized from its own bones. With one, the other leaf
            // has zero width. With none, the opening splits into halves.
            if (haveLeftLeaf && haveRightLeaf) {
                leftWidth = (doorLeft.maxX - doorLeft.minX) / 16.0;
                leftOffsetX = -(doorLeft.minX + doorLeft.maxX) / 32.0;
                rightWidth = (doorRight.maxX - doorRight.minX) / 16.0;
                rightOffsetX = -(doorRight.minX + doorRight.maxX) / 32.0;
            } else if (haveLeftLeaf) {
                leftWidth = (doorLeft.maxX - doorLeft.minX) / 16.0;
                leftOffsetX = -(doorLeft.minX + doorLeft.maxX) / 32.0;
                rightWidth = 0;
                rightOffsetX = 0;
            } else if (haveRightLeaf) {
                rightWidth = (doorRight.maxX - doorRight.minX) / 16.0;
                rightOffsetX = -(doorRight.minX + doorRight.maxX) / 32.0;
                leftWidth = 0;
                leftOffsetX = 0;
            } else {
                // Example: width 1.0 and offsetX 0 give two 0.5-wide leaves, left at +0.25 and
                // right at -0.25.
                leftWidth = rightWidth = width / 2.0;
                leftOffsetX = offsetX + width / 4.0;
                rightOffsetX = offsetX - width / 4.0;
            }
            if (haveLeftLeaf && haveRightLeaf) {
                // A leaf bone with zero width falls back to half of the opening.
                if (leftWidth <= 0.0) {
                    leftWidth = width / 2.0;
                }
                if (rightWidth <= 0.0) {
                    rightWidth = width / 2.0;
                }
            }
            return new PortalProfile(width, height, offsetX, offsetY, offsetZ, modelNormal,
                leftWidth, leftOffsetX, rightWidth, rightOffsetX);
        } catch (Throwable t) {
            TardisMod.LOGGER.warn("Failed to read TARDIS geo {} for portal sizing: {}", geo, t.getMessage());
            return null;
        }
    }

    /**
     * Merged data for one bone name: its parent, its pivot and rotation in degrees, and the union
     * of its cube boxes.
     */
    private static final class BoneInfo {
        final String name;
        String parent;
        double[] pivot;
        double[] rotation;
        final Bounds bounds = new Bounds();

        BoneInfo(String name) {
            this.name = name;
        }
    }

    /**
     * A block hit found in the level on the far side of a portal, together with that level.
     */
    public record PortalAwareBlockHit(ServerLevel level, BlockHitResult hit) {
    }

    private static void bindTardisPortalRayTrace() {
        // Binds once. A later call returns early when the ray-trace method is already bound.
        if (portalGeneralRayTrace != null || !isAvailable() || portalClass == null) {
            return;
        }
        try {
            portalGeneralRayTrace = portalClass.getMethod("generalRayTrace", Vec3.class, Vec3.class, double.class);
            portalTransformPoint = portalClass.getMethod("transformPoint", Vec3.class);
            portalTransformLocalVec = portalClass.getMethod("transformLocalVecNonScale", Vec3.class);
            portalGetDestDim = portalClass.getMethod("getDestDim");
            Class<?> rtClass = Class.forName("qouteall.q_misc_util.my_util.RayTraceResult");
            rayTraceHitPos = rtClass.getMethod("hitPos");
            rayTraceSurfaceNormal = rtClass.getMethod("surfaceNormal");
        } catch (Throwable t) {
            TardisMod.LOGGER.warn("Could not bind TARDIS portal ray trace: {}", t.getMessage());
        }
    }

    @Nullable
    public static PortalAwareBlockHit portalAwareBlockHit(Player player, double maxDistance) {
        if (!(player.level() instanceof ServerLevel startLevel) || !isAvailable()) {
            return null;
        }
        DoorwayPortalLook look = resolveDoorToggleLook(player);
        if (!isDoorTogglePortalLook(look)) {
            return null;
        }
        bindTardisPortalRayTrace();
        if (portalGeneralRayTrace == null || look == null) {
            return null;
        }
        Entity portalEntity = look.portal();
        if (!portalClass.isInstance(portalEntity)) {
            return null;
        }
        Vec3 eye = player.getEyePosition(1.0f);
        Vec3 view = player.getViewVector(1.0f);
        Vec3 end = eye.add(view.scale(maxDistance));
        try {
            // Finds where the look segment crosses the portal surface; null means it does not
            // cross.
            Object portalHit = portalGeneralRayTrace.invoke(portalEntity, eye, end, 0.001);
            if (portalHit == null) {
                return null;
            }
            Vec3 hitOnPortal = (Vec3) rayTraceHitPos.invoke(portalHit);
            Vec3 portalNormal = (Vec3) rayTraceSurfaceNormal.invoke(portalHit);
            double portalDist = hitOnPortal.distanceTo(eye);
            BlockHitResult blockInStart = startLevel.clip(new ClipContext(
                    eye, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
            // A block in the start level that is hit before the portal, with a tolerance of 1e-4,
            // blocks the trace, so nothing on the far side counts.
            if (blockInStart.getType() == HitResult.Type.BLOCK
                    && blockInStart.getLocation().distanceTo(eye) + 1e-4 < portalDist) {
                return null;
            }
            ResourceKey<Level> destDim = (ResourceKey<Level>) portalGetDestDim.invoke(portalEntity);
            if (player.getServer() == null) {
                return null;
            }
            ServerLevel destLevel = player.getServer().getLevel(destDim);
            if (destLevel == null) {
                return null;
            }
            // The crossing point is mapped into the destination and nudged 0.001 against the
            // surface normal, so the trace starts past the portal plane.
            Vec3 destEye = (Vec3) portalTransformPoint.invoke(portalEntity, hitOnPortal);
            destEye = destEye.add(portalNormal.scale(-0.001));
            Vec3 destView = (Vec3) portalTransformLocalVec.invoke(portalEntity, view);
            // The far-side ray gets only the unused reach. Example: reach 5 with the portal at 2
            // leaves 3 blocks beyond.
            double rest = maxDistance - portalDist;
            if (rest <= 0) {
                return null;
            }
            Vec3 destEnd = destEye.add(destView.scale(rest));
            BlockHitResult destHit = destLevel.clip(new ClipContext(
                    destEye, destEnd, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
            if (destHit.getType() != HitResult.Type.BLOCK) {
                return null;
            }
            return new PortalAwareBlockHit(destLevel, destHit);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Example: template depth 4, Z scale 1 and anchor Z 6 give (6 + 2) / 16 = 0.5 blocks.
     */
    private static double interiorPortalWallPlaneZ(TardisDoorsGeoComposer.DoorsMount mount,
                                                   TardisDoorsGeoComposer.TemplateMetrics tm) {
        double halfDepth = tm.depth() * mount.scaleZ() / 2.0;
        return (mount.anchorZ() + halfDepth) / 16.0;
    }

    /**
     * A portal counts when its tag has the mod prefix, or, on the server, when it is the same
     * object as a value in the level's index.
     */
    public static boolean isTardisPortalEntity(Entity entity) {
        if (!isAvailable() || entity == null || !portalClass.isInstance(entity)) {
            return false;
        }
        String tag = getPortalTag(entity);
        if (tag.startsWith("gallifreys_legacy:")) {
            return true;
        }
        if (entity.level() instanceof ServerLevel level) {
            Map<String, Object> map = PORTAL_INDEX.get(level.dimension());
            if (map != null) {
                for (Object portal : map.values()) {
                    if (portal == entity) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Null for entities that are not TARDIS portals.
     */
    @Nullable
    public static String portalTagOf(Entity entity) {
        return isTardisPortalEntity(entity) ? getPortalTag(entity) : null;
    }

    /**
     * INTERIOR_CABIN is a portal leading out from inside, EXTERIOR_MAIN is the front doorway seen
     * from outside, and VESTIBULE_DOORS is an entry portal seen from inside.
     */
    public enum DoorwayPortalLookKind {
        INTERIOR_CABIN,
        EXTERIOR_MAIN,
        VESTIBULE_DOORS
    }

    public record DoorwayPortalLook(Entity portal, TardisData data, DoorwayPortalLookKind kind) {
    }

    /**
     * Tries a strict ray hit within 4 blocks first, then boxes inflated by 2.5. On the client
     * there is no saved data, so it reports INTERIOR_CABIN with null data.
     */
    @Nullable
    public static DoorwayPortalLook doorwayPortalOnLookRay(Level level, Player player) {
        Level viewLevel = player.level();
        double reach = 4.0;
        Entity portal = findTardisPortalOnLookRay(viewLevel, player, reach, 0.0);
        if (portal == null) {
            portal = findTardisPortalOnLookRay(viewLevel, player, reach, 2.5);
        }
        if (portal == null) {
            return null;
        }
        if (!(viewLevel instanceof ServerLevel server)) {
            return new DoorwayPortalLook(portal, null, DoorwayPortalLookKind.INTERIOR_CABIN);
        }
        String tag = portalTagOf(portal);
        UUID tardisId = tardisIdFromPortalTag(tag);
        if (tardisId == null) {
            return null;
        }
        TardisData data = TardisSavedData.get(server.getServer().overworld()).get(tardisId).orElse(null);
        if (data == null) {
            return null;
        }
        DoorwayPortalLookKind kind = classifyDoorwayPortalLook(portal, tag, data, viewLevel.dimension());
        if (kind == null) {
            return null;
        }
        return new DoorwayPortalLook(portal, data, kind);
    }

    @Nullable
    private static DoorwayPortalLookKind classifyDoorwayPortalLook(Entity portal, @Nullable String tag, TardisData data,
                                                                   ResourceKey<Level> viewDim) {
        // Which side the viewer is on decides entry portals. Tags with other endings fall back to
        // how close the portal is to the door anchors.
        boolean onInterior = viewDim.equals(data.interiorDimension());
        boolean onExterior = data.exteriorDimension() != null && viewDim.equals(data.exteriorDimension());
        // Vestibule-ending tags are always treated as the cabin exit.
        if (tag != null && tag.endsWith(":vestibule")) {
            return DoorwayPortalLookKind.INTERIOR_CABIN;
        }
        // Both the shared ":entry" tag and the per-leaf ":left:entry" tags match this ending.
        if (tag != null && tag.endsWith(":entry")) {
            if (onExterior) {
                return DoorwayPortalLookKind.EXTERIOR_MAIN;
            }
            if (onInterior) {
                return DoorwayPortalLookKind.VESTIBULE_DOORS;
            }
            return null;
        }
        // On the interior side, a portal near the interior door is the cabin exit. On the exterior
        // side, one near the exterior block is the main doorway.
        if (onInterior) {
            BlockPos interiorDoor = data.interiorDoorPos();
            if (interiorDoor != null && portalNearDoorAnchor(portal, interiorDoor)) {
                return DoorwayPortalLookKind.INTERIOR_CABIN;
            }
        }
        if (onExterior && data.exteriorPos() != null && portalNearDoorAnchor(portal, data.exteriorPos())) {
            return DoorwayPortalLookKind.EXTERIOR_MAIN;
        }
        return null;
    }

    private static double portalAnchorDistanceSqr(Entity portal, BlockPos anchor) {
        return portal.getBoundingBox().getCenter().distanceToSqr(Vec3.atCenterOf(anchor));
    }

    /**
     * Falls back to the tucked exterior entry check when the look does not hit a door-toggle
     * portal.
     */
    @Nullable
    public static DoorwayPortalLook resolveDoorToggleLook(Player player) {
        DoorwayPortalLook look = doorwayPortalOnLookRay(player.level(), player);
        if (isDoorTogglePortalLook(look)) {
            return look;
        }
        return tuckedExteriorEntryLookForTrace(player);
    }

    /**
     * Uses only the 2.5-inflated search, accepts only entry tags and requires the player to stand
     * in the TARDIS's exterior dimension.
     */
    @Nullable
    private static DoorwayPortalLook tuckedExteriorEntryLookForTrace(Player player) {
        if (!(player.level() instanceof ServerLevel standing)) {
            return null;
        }
        double reach = 4.0;
        Entity portal = findTardisPortalOnLookRay(standing, player, reach, 2.5);
        if (portal == null) {
            return null;
        }
        String tag = portalTagOf(portal);
        if (tag == null || !tag.endsWith(":entry")) {
            return null;
        }
        UUID tardisId = tardisIdFromPortalTag(tag);
        if (tardisId == null) {
            return null;
        }
        TardisData data = TardisSavedData.get(standing.getServer().overworld()).get(tardisId).orElse(null);
        if (data == null || data.exteriorDimension() == null
                || !standing.dimension().equals(data.exteriorDimension())) {
            return null;
        }
        return new DoorwayPortalLook(portal, data, DoorwayPortalLookKind.EXTERIOR_MAIN);
    }

    /**
     * Look ray hits an interior door (or vestibule) portal of a known TARDIS.
     */
    public static boolean playerLookTargetsInteriorTraversePortal(Level level, Player player) {
        DoorwayPortalLook look = doorwayPortalOnLookRay(level, player);
        // False on the client, where data is null, because only server looks carry TARDIS data.
        if (look == null || look.data() == null) {
            return false;
        }
        return look.kind() == DoorwayPortalLookKind.INTERIOR_CABIN;
    }

    /** Look ray lands on the main exterior ({@code :entry}) doorway portal. */
    public static boolean playerLookTargetsMainExteriorDoorwayPortal(Level level, Player player) {
        DoorwayPortalLook look = doorwayPortalOnLookRay(level, player);
        return look != null && look.kind() == DoorwayPortalLookKind.EXTERIOR_MAIN;
    }

    /** Front or inner-vestibule doors portal of a known TARDIS. */
    public static boolean isDoorTogglePortalLook(@Nullable DoorwayPortalLook look) {
        return look != null
                && look.data() != null
                && (look.kind() == DoorwayPortalLookKind.EXTERIOR_MAIN
                || look.kind() == DoorwayPortalLookKind.VESTIBULE_DOORS);
    }

    /**
     * Front-door or vestibule-door portal hit by the player's look.
     */
    public static boolean playerLookTargetsDoorTogglePortal(Player player) {
        return isDoorTogglePortalLook(doorwayPortalOnLookRay(player.level(), player));
    }

    public static boolean playerLookTargetsDoorwayPortal(Level level, Player player) {
        return doorwayPortalOnLookRay(level, player) != null;
    }

    /**
     * Kept as an alias of playerLookTargetsDoorwayPortal.
     */
    @Deprecated
    public static boolean playerLookTargetsInteriorDoorwayPortal(Level level, Player player) {
        return playerLookTargetsDoorwayPortal(level, player);
    }

    @Nullable
    public static Entity findTardisPortalOnLookRay(Level level, Player player, double maxDistance) {
        return findTardisPortalOnLookRay(level, player, maxDistance, 0.0);
    }

    /**
     * Uses a 0.35 inflation, so thin scanner screens are easier to hit.
     */
    public static boolean lookHitsScannerPortal(Level level, Player player, double maxDistance) {
        Entity portal = findTardisPortalOnLookRay(level, player, maxDistance, 0.35);
        String tag = portalTagOf(portal);
        return tag != null && tag.contains(":scanner:");
    }

    @Nullable
    private static Entity findTardisPortalOnLookRay(Level level, Player player, double maxDistance, double bboxInflate) {
        Vec3 eye = player.getEyePosition(1.0f);
        Vec3 end = eye.add(player.getViewVector(1.0f).scale(maxDistance));
        // The search area is the player's box swept along the look ray and grown by 1 block.
        AABB sweep = player.getBoundingBox()
                .expandTowards(end.subtract(eye))
                .inflate(1.0);
        Entity best = null;
        // Starting at maxDistance means clip points beyond the reach are never chosen.
        double bestDist = maxDistance;
        for (Entity entity : level.getEntities(player, sweep, TardisPortalManager::isTardisPortalEntity)) {
            AABB portalBox = entity.getBoundingBox();
            if (bboxInflate > 0) {
                portalBox = portalBox.inflate(bboxInflate);
            }
            Optional<Vec3> clip = portalBox.clip(eye, end);
            if (clip.isEmpty()) {
                continue;
            }
            double dist = eye.distanceTo(clip.get());
            if (dist < bestDist) {
                bestDist = dist;
                best = entity;
            }
        }
        return best;
    }

    public static boolean portalOverlapsDoorAnchor(Entity portal, BlockPos anchor) {
        AABB portalBox = portal.getBoundingBox();
        // The block box is grown by 1.05 horizontally and 2.75 vertically, giving about 3.1 by 6.5
        // by 3.1 blocks around the anchor.
        AABB doorVolume = new AABB(anchor).inflate(1.05, 2.75, 1.05);
        return portalBox.intersects(doorVolume);
    }

    public static boolean portalNearDoorAnchor(Entity portal, BlockPos anchor) {
        if (portalOverlapsDoorAnchor(portal, anchor)) {
            return true;
        }
        // 20 is the squared distance, so a portal box centre within about 4.47 blocks of the
        // anchor's centre also counts.
        return portalAnchorDistanceSqr(portal, anchor) <= 20.0;
    }

    /**
     * Case-insensitive match on the bone or any ancestor. The 32-level cap stops the walk on
     * parent cycles.
     */
    private static boolean isDoorBone(BoneInfo bone, Map<String, BoneInfo> bonesByName) {
        BoneInfo cursor = bone;
        for (int depth = 0; cursor != null && depth < 32; depth++) {
            if (cursor.name != null && cursor.name.toLowerCase().contains("door")) {
                return true;
            }
            cursor = cursor.parent == null ? null : bonesByName.get(cursor.parent);
        }
        return false;
    }

    /**
     * Same walk as isDoorBone, with the given name fragment.
     */
    private static boolean isDoorSideBone(BoneInfo bone, Map<String, BoneInfo> bonesByName, String needle) {
        BoneInfo cursor = bone;
        for (int depth = 0; cursor != null && depth < 32; depth++) {
            if (cursor.name != null && cursor.name.toLowerCase().contains(needle)) {
                return true;
            }
            cursor = cursor.parent == null ? null : bonesByName.get(cursor.parent);
        }
        return false;
    }

    /**
     * Same walk, matching "portal".
     */
    private static boolean isPortalBone(BoneInfo bone, Map<String, BoneInfo> bonesByName) {
        BoneInfo cursor = bone;
        for (int depth = 0; cursor != null && depth < 32; depth++) {
            if (cursor.name != null && cursor.name.toLowerCase().contains("portal")) {
                return true;
            }
            cursor = cursor.parent == null ? null : bonesByName.get(cursor.parent);
        }
        return false;
    }

    /**
     * With no rotation anywhere up the chain the raw bounds are returned. Otherwise all eight
     * corners are rotated through each rotated ancestor that has a pivot, and the box around the
     * results is returned.
     */
    private static Bounds applyParentRotations(BoneInfo bone, Map<String, BoneInfo> bonesByName) {
        boolean anyRotation = false;
        BoneInfo c = bone;
        while (c != null) {
            if (c.rotation != null && (c.rotation[0] != 0.0 || c.rotation[1] != 0.0 || c.rotation[2] != 0.0)) {
                anyRotation = true;
                break;
            }
            c = c.parent == null ? null : bonesByName.get(c.parent);
        }
        if (!anyRotation) {
            return bone.bounds;
        }
        double[][] corners = new double[][]{
                {bone.bounds.minX, bone.bounds.minY, bone.bounds.minZ},
                {bone.bounds.maxX, bone.bounds.minY, bone.bounds.minZ},
                {bone.bounds.minX, bone.bounds.maxY, bone.bounds.minZ},
                {bone.bounds.maxX, bone.bounds.maxY, bone.bounds.minZ},
                {bone.bounds.minX, bone.bounds.minY, bone.bounds.maxZ},
                {bone.bounds.maxX, bone.bounds.minY, bone.bounds.maxZ},
                {bone.bounds.minX, bone.bounds.maxY, bone.bounds.maxZ},
                {bone.bounds.maxX, bone.bounds.maxY, bone.bounds.maxZ}
        };
        Bounds out = new Bounds();
        for (double[] corner : corners) {
            double[] p = corner;
            BoneInfo cur = bone;
            while (cur != null) {
                if (cur.rotation != null && cur.pivot != null
                        && (cur.rotation[0] != 0.0 || cur.rotation[1] != 0.0 || cur.rotation[2] != 0.0)) {
                    // Each rotation is applied from the bone outward to its root, in turn, about
                    // that bone's own pivot.
                    p = rotatePointAround(p, cur.pivot, cur.rotation);
                }
                cur = cur.parent == null ? null : bonesByName.get(cur.parent);
            }
            out.include(p[0], p[1], p[2], p[0], p[1], p[2]);
        }
        return out;
    }

    /**
     * Rotates about the pivot by X, then Y, then Z, in degrees. Example: point (1, 0, 0), pivot at
     * the origin, rotation (0, 90, 0) gives (0, 0, -1).
     */
    private static double[] rotatePointAround(double[] p, double[] pivot, double[] rotDeg) {
        double rx = Math.toRadians(rotDeg[0]);
        double ry = Math.toRadians(rotDeg[1]);
        double rz = Math.toRadians(rotDeg[2]);
        double cosX = Math.cos(rx);
        double sinX = Math.sin(rx);
        double cosY = Math.cos(ry);
        double sinY = Math.sin(ry);
        double cosZ = Math.cos(rz);
        double sinZ = Math.sin(rz);
        double dx = p[0] - pivot[0];
        double dy = p[1] - pivot[1];
        double dz = p[2] - pivot[2];
        double y1 = dy * cosX - dz * sinX;
        double z1 = dy * sinX + dz * cosX;
        double x2 = dx * cosY + z1 * sinY;
        double z2 = -dx * sinY + z1 * cosY;
        double x3 = x2 * cosZ - y1 * sinZ;
        double y3 = x2 * sinZ + y1 * cosZ;
        return new double[]{x3 + pivot[0], y3 + pivot[1], z2 + pivot[2]};
    }

    @Nullable
    private static double[] vec3Array(JsonArray arr) {
        // Arrays shorter than three give null, so the bone keeps no pivot or rotation.
        if (arr == null || arr.size() < 3) {
            return null;
        }
        return new double[]{
                arr.get(0).getAsDouble(),
                arr.get(1).getAsDouble(),
                arr.get(2).getAsDouble()
        };
    }

    /**
     * A cube spans from its origin to origin plus size. Cubes lacking either array are skipped.
     */
    private static void addCube(Bounds bounds, JsonObject cube) {
        JsonArray origin = cube.getAsJsonArray("origin");
        JsonArray size = cube.getAsJsonArray("size");
        if (origin == null || size == null || origin.size() < 3 || size.size() < 3) {
            return;
        }
        double minX = origin.get(0).getAsDouble();
        double minY = origin.get(1).getAsDouble();
        double minZ = origin.get(2).getAsDouble();
        double maxX = minX + size.get(0).getAsDouble();
        double maxY = minY + size.get(1).getAsDouble();
        double maxZ = minZ + size.get(2).getAsDouble();
        bounds.include(minX, minY, minZ, maxX, maxY, maxZ);
    }

    /**
     * Example with width 1.0 and height 2.0: centred in X, centre 1.0 up, plane at -0.5 plus the
     * depth offset, north normal, and leaves 0.5 wide at +0.25 and -0.25.
     */
    private static PortalProfile configuredProfile() {
        double w = TardisConfig.PORTAL_WIDTH.get();
        return new PortalProfile(w, TardisConfig.PORTAL_HEIGHT.get(), 0.0,
                TardisConfig.PORTAL_HEIGHT.get() / 2.0, -0.5 + TardisConfig.PORTAL_DEPTH_OFFSET.get(),
                Direction.NORTH, w / 2.0, w / 4.0, w / 2.0, -w / 4.0);
    }

    private static String portalTag(TardisData data) {
        return portalTag(data.id());
    }

    /**
     * Bare tag "gallifreys_legacy:<uuid>". Every other tag extends it, which is why prefix scans
     * on it match them all.
     */
    private static String portalTag(UUID tardisId) {
        return "gallifreys_legacy:" + tardisId;
    }

    private static String portalLeafTag(UUID tardisId, DoorLeaf leaf) {
        // Example: "gallifreys_legacy:<uuid>:left".
        return portalTag(tardisId) + ":" + leaf.name().toLowerCase();
    }

    private static String portalEntryTag(UUID tardisId) {
        // Shared entry tag "gallifreys_legacy:<uuid>:entry", used for tucked doorways and the
        // single full-width entry portal.
        return portalTag(tardisId) + ":entry";
    }

    private static String portalEntryTag(UUID tardisId, DoorLeaf leaf) {
        // Per-leaf entry tag, for example "gallifreys_legacy:<uuid>:left:entry".
        return portalLeafTag(tardisId, leaf) + ":entry";
    }

    private static String portalVestibuleTag(UUID tardisId) {
        // Shared vestibule tag "gallifreys_legacy:<uuid>:vestibule".
        return portalTag(tardisId) + ":vestibule";
    }

    private static String portalVestibuleLeafTag(UUID tardisId, DoorLeaf leaf) {
        // Per-leaf vestibule tag, for example "gallifreys_legacy:<uuid>:right:vestibule".
        return portalLeafTag(tardisId, leaf) + ":vestibule";
    }

    private static List<String> leafPortalTags(UUID tardisId, DoorLeaf leaf) {
        // All three per-leaf tags, in the order hop, entry, vestibule.
        return List.of(portalLeafTag(tardisId, leaf), portalEntryTag(tardisId, leaf),
                portalVestibuleLeafTag(tardisId, leaf));
    }

    // With a tucked doorway the exterior end of a leaf is its entry portal.
    private static List<String> exteriorBoundPortalTags(UUID tardisId, DoorLeaf leaf, TardisData data) {
        // A tucked doorway's exterior end of a leaf is its per-leaf entry portal. Otherwise it is
        // the leaf hop portal.
        if (data != null && data.tuckedDoorway()) {
            return List.of(portalEntryTag(tardisId, leaf));
        }
        return List.of(portalLeafTag(tardisId, leaf));
    }

    /**
     * Tucked doorways follow the per-leaf entry tag, others the leaf hop tag.
     */
    private static String exteriorFollowTag(TardisData data, DoorLeaf leaf) {
        if (data.tuckedDoorway()) {
            return portalEntryTag(data.id(), leaf);
        }
        return portalLeafTag(data.id(), leaf);
    }

    @Nullable
    private static Entity findExteriorFollowPortal(Level level, UUID tardisId, DoorLeaf leaf, Vec3 center) {
        // The cache is checked for the entry tag and then the leaf tag. Only when neither holds a
        // live entity are the same tags searched near center.
        Entity cached = CLIENT_RENDER_PORTAL_CACHE.get(portalEntryTag(tardisId, leaf));
        if (cached == null || !cached.isAlive()) {
            cached = CLIENT_RENDER_PORTAL_CACHE.get(portalLeafTag(tardisId, leaf));
        }
        if (cached != null && cached.isAlive()) {
            return cached;
        }
        Entity entry = findClientRenderPortal(level, portalEntryTag(tardisId, leaf), center);
        if (entry != null) {
            return entry;
        }
        return findClientRenderPortal(level, portalLeafTag(tardisId, leaf), center);
    }

    /**
     * Never null: entities that are not portals, and portals without a tag, give an empty string.
     */
    private static String getPortalTag(Entity entity) {
        if (entity instanceof Portal portal) {
            String tag = portal.portalTag;
            return tag == null ? "" : tag;
        }
        return "";
    }

    @SuppressWarnings("unchecked")
    private static EntityType<Entity> getEntityType() throws Exception {
        if (cachedPortalEntityType != null) {
            return cachedPortalEntityType;
        }
        Field field = portalClass.getField("ENTITY_TYPE");
        cachedPortalEntityType = (EntityType<Entity>) field.get(null);
        return cachedPortalEntityType;
    }

    @Nullable
    private static Method findStatic(Class<?> owner, String name, Class<?>... sig) {
        if (owner == null) {
            return null;
        }
        try {
            Method m = owner.getMethod(name, sig);
            m.setAccessible(true);
            return m;
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    /**
     * Uncached lookup of a public static method; reflective failures propagate to the caller.
     */
    private static Object invokeStatic(Class<?> owner, String method, Class<?>[] sig, Object... args) throws Exception {
        Method m = owner.getMethod(method, sig);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    /**
     * Cached by runtime class, method name and parameter types. putIfAbsent keeps whichever Method
     * was stored first when two threads race.
     */
    private static Object invoke(Object target, String method, Class<?>[] sig, Object... args) throws Exception {
        Class<?> type = target.getClass();
        String key = invokeKey(type, method, sig);
        Method cached = INVOKE_CACHE.get(key);
        if (cached == null) {
            cached = type.getMethod(method, sig);
            cached.setAccessible(true);
            Method raced = INVOKE_CACHE.putIfAbsent(key, cached);
            if (raced != null) {
                cached = raced;
            }
        }
        return cached.invoke(target, args);
    }

    /**
     * Example key: "qouteall.imm_ptl.core.portal.Portal#setIsVisible,boolean".
     */
    private static String invokeKey(Class<?> type, String method, Class<?>[] sig) {
        StringBuilder key = new StringBuilder(type.getName().length() + method.length() + sig.length * 16);
        key.append(type.getName()).append('#').append(method);
        for (Class<?> param : sig) {
            key.append(',').append(param.getName());
        }
        return key.toString();
    }

    /**
     * Reports success as a boolean and swallows every failure, so callers can try a setter and
     * then fall back to a field.
     */
    private static boolean tryInvoke(Object target, String method, Class<?>[] sig, Object... args) {
        try {
            invoke(target, method, sig, args);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Walks declared fields up the class chain, so private fields of superclasses are found. It
     * stops at Object and returns null.
     */
    @Nullable
    private static Object readField(Object target, String fieldName) {
        if (target == null) {
            return null;
        }
        Class<?> type = target.getClass();
        while (type != null && type != Object.class) {
            try {
                Field field = type.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException e) {
                type = type.getSuperclass();
            } catch (Throwable ignored) {
                return null;
            }
        }
        return null;
    }

    /**
     * getField finds only public fields, inherited ones included. Any failure returns false.
     */
    private static boolean trySet(Object target, String fieldName, Object value) {
        try {
            Field field = target.getClass().getField(fieldName);
            field.setAccessible(true);
            field.set(target, value);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Empty until the first include: mins start at +infinity and maxes at -infinity.
     */
    private static final class Bounds {
        private double minX = Double.POSITIVE_INFINITY;
        private double minY = Double.POSITIVE_INFINITY;
        private double minZ = Double.POSITIVE_INFINITY;
        private double maxX = Double.NEGATIVE_INFINITY;
        private double maxY = Double.NEGATIVE_INFINITY;
        private double maxZ = Double.NEGATIVE_INFINITY;

        private void include(double x1, double y1, double z1, double x2, double y2, double z2) {
            minX = Math.min(minX, x1);
            minY = Math.min(minY, y1);
            minZ = Math.min(minZ, z1);
            maxX = Math.max(maxX, x2);
            maxY = Math.max(maxY, y2);
            maxZ = Math.max(maxZ, z2);
        }

        /**
         * An empty other box is ignored, so it cannot widen this one to infinity.
         */
        private void union(Bounds other) {
            if (other.hasValues()) {
                include(other.minX, other.minY, other.minZ, other.maxX, other.maxY, other.maxZ);
            }
        }

        /**
         * Checking minX alone is enough because include always lowers all three mins together.
         */
        private boolean hasValues() {
            return minX != Double.POSITIVE_INFINITY;
        }
    }

    /** Public access to the private static portal helpers for the other portal classes. */
    public static final class Bridge {
        private Bridge() {}

        /**
         * Same interior and exterior profile pair that the follow methods use.
         */
        public static ProfilePair resolveProfiles(TardisData data, ServerLevel interior) {
            return TardisPortalManager.resolveProfiles(data, interior);
        }

        public static PortalProfile shellMainProfile(ResourceLocation exteriorType) {
            return TardisShellPortal.exteriorPortalProfile(exteriorType);
        }

        public static Vec3 portalCenter(BlockPos pos, Direction facing, PortalProfile profile) {
            return TardisPortalManager.portalCenter(pos, facing, profile);
        }

        public static Vec3 portalCenter(BlockPos pos, Direction facing, boolean diagonal,
                PortalProfile profile, Vec3 gridWorldShift) {
            return TardisPortalManager.portalCenter(pos, facing, diagonal, profile, gridWorldShift);
        }

        public static AABB portalArea(BlockPos pos, Direction modelFacing, Direction portalFacing,
                PortalProfile profile) {
            return TardisPortalManager.portalArea(pos, modelFacing, portalFacing, profile);
        }

        public static AABB portalArea(BlockPos pos, Direction modelFacing, Direction portalFacing,
                PortalProfile profile, Vec3 gridWorldShift) {
            return TardisPortalManager.portalArea(pos, modelFacing, portalFacing, profile, gridWorldShift);
        }

        /** World area of the interior leaf portal: the model-aligned area from
         *  {@link TardisExteriorShapes#interiorPortalWorldArea} when it has one, otherwise the
         *  profile's area moved down by {@code lift}. */
        public static AABB interiorPortalArea(BlockPos pos, Direction facing, Direction portalFacing,
                ResourceLocation geo, PortalProfile leafProfile, double lift) {
            // Uses the model-aligned area when TardisExteriorShapes can give one. Otherwise it
            // uses the profile's box moved down by lift.
            AABB aligned = TardisExteriorShapes.interiorPortalWorldArea(
                    pos, facing, portalFacing, geo, leafProfile.width(), leafProfile.height(),
                    leafProfile.offsetX(), lift);
            if (aligned != null) return aligned;
            return portalArea(pos, facing, portalFacing, leafProfile).move(0, -lift, 0);
        }

        /** Centre of {@link #interiorPortalArea}. */
        public static Vec3 interiorPortalCenter(BlockPos pos, Direction facing, Direction portalFacing,
                ResourceLocation geo, PortalProfile leafProfile, double lift) {
            // The centre of the same box, so the centre and the area always agree.
            return interiorPortalArea(pos, facing, portalFacing, geo, leafProfile, lift).getCenter();
        }

        public static Direction rotateModelDirection(Direction modelDirection, Direction facing) {
            return TardisPortalManager.rotateModelDirection(modelDirection, facing);
        }

        public static double yawRotationBetween(float sourceYaw, float destYaw) {
            return TardisPortalManager.yawRotationBetween(sourceYaw, destYaw);
        }

        @Nullable public static Object yawQuaternion(double degrees) {
            return TardisPortalManager.yawQuaternion(degrees);
        }

        public static Object createPortal(ServerLevel from, ResourceKey<Level> destDim,
                Direction facing, AABB area, Vec3 destPos, @Nullable Object rotation) throws Exception {
            return TardisPortalManager.createPortal(from, destDim, facing, area, destPos, rotation);
        }

        public static Object createPortal(ServerLevel from, ResourceKey<Level> destDim,
                Direction facing, AABB area, Vec3 destPos, @Nullable Object rotation, double scale) throws Exception {
            return TardisPortalManager.createPortal(from, destDim, facing, area, destPos, rotation, scale);
        }

        public static Object createDiagonalPortal(ServerLevel from, ResourceKey<Level> destDim,
                float yawDeg, PortalProfile profile, Vec3 center, Vec3 destPos, @Nullable Object rotation) throws Exception {
            return TardisPortalManager.createDiagonalPortal(from, destDim, yawDeg, profile, center, destPos, rotation);
        }

        public static void configurePortal(Object portal, String tag) {
            TardisPortalManager.configurePortal(portal, tag);
        }

        public static void configurePortal(Object portal, String tag, boolean interactable) {
            TardisPortalManager.configurePortal(portal, tag, interactable);
        }

        public static void registerPortal(ResourceKey<Level> dim, String tag, Object portal) {
            TardisPortalManager.registerPortal(dim, tag, portal);
        }

        /**
         * Unlike the internal tryInvoke calls, this one throws when the reload method is missing.
         */
        public static void reloadPortal(Object portal) throws Exception {
            TardisPortalManager.invoke(portal, "reloadAndSyncToClientNextTick", new Class[0]);
        }

        public static String portalLeafTag(UUID tardisId, DoorLeaf leaf) {
            return TardisPortalManager.portalLeafTag(tardisId, leaf);
        }

        public static String portalEntryTag(UUID tardisId) {
            return TardisPortalManager.portalEntryTag(tardisId);
        }

        public static String portalEntryTag(UUID tardisId, DoorLeaf leaf) {
            return TardisPortalManager.portalEntryTag(tardisId, leaf);
        }

        public static String portalVestibuleTag(UUID tardisId) {
            return TardisPortalManager.portalVestibuleTag(tardisId);
        }

        public static String portalVestibuleLeafTag(UUID tardisId, DoorLeaf leaf) {
            return TardisPortalManager.portalVestibuleLeafTag(tardisId, leaf);
        }

        public static void removeVestibuleLeafPortals(ServerLevel interior, UUID tardisId, DoorLeaf leaf) {
            // Index-only removal of one leaf's vestibule portal in the interior.
            TardisPortalManager.removeTaggedPortals(interior, portalVestibuleLeafTag(tardisId, leaf));
        }

        public static void removeEntryLeafPortals(@Nullable ServerLevel exterior,
                @Nullable ServerLevel interior, UUID tardisId, DoorLeaf leaf) {
            // Removes the per-leaf entry portal from each level that is not null.
            String tag = portalEntryTag(tardisId, leaf);
            if (exterior != null) TardisPortalManager.removeTaggedPortals(exterior, tag);
            if (interior != null) TardisPortalManager.removeTaggedPortals(interior, tag);
        }

        public static void addChunkLoaderForPlayer(ServerPlayer player, ServerLevel interior,
                UUID tardisId, BlockPos anchor) {
            TardisPortalManager.addChunkLoaderForPlayer(player, interior, tardisId, anchor);
        }

        public static void ensureDoorwayChunkLoaders(ServerPlayer player, TardisData data) {
            TardisPortalManager.ensureDoorwayChunkLoaders(player, data);
        }

        public static void removeTaggedPortals(ServerLevel level, String tag) {
            TardisPortalManager.removeTaggedPortals(level, tag);
        }

        @Nullable public static Object findTaggedPortal(ServerLevel level, String tag) {
            return TardisPortalManager.findTaggedPortal(level, tag);
        }

        /** Turns off the portal's default animation, if the portal supports it. */
        public static void disableAnimation(Object portal) {
            TardisPortalManager.tryInvoke(portal, "disableDefaultAnimation", new Class[0]);
        }

        /** Points an already-spawned portal at a new destination and rotation. */
        public static void retarget(Object portal, ResourceKey<Level> destDim, Vec3 destPos,
                @Nullable Object rotation) throws Exception {
            retarget(portal, destDim, destPos, rotation, 1.0);
        }

        public static void retarget(Object portal, ResourceKey<Level> destDim, Vec3 destPos,
                @Nullable Object rotation, double scaling) throws Exception {
            retarget(portal, destDim, destPos, rotation, scaling, true);
        }

        /**
         * Retarget with control over the client sync. With {@code syncToClient} false only the
         * transformation is set; the caller syncs later, for example with {@link #reloadPortal}.
         */
        public static void retarget(Object portal, ResourceKey<Level> destDim, Vec3 destPos,
                @Nullable Object rotation, double scaling, boolean syncToClient) throws Exception {
            // Without the static transformation API nothing is changed. A reload is queued only
            // when syncToClient is true.
            Method transform = findStatic(portalApiClass, "setPortalTransformation",
                    portalClass, ResourceKey.class, Vec3.class, dQuaternionClass, double.class);
            if (transform != null) {
                transform.invoke(null, portal, destDim, destPos, rotation, scaling);
            }
            if (syncToClient) {
                tryInvoke(portal, "reloadAndSyncToClientNextTick", new Class[0]);
            }
        }

        /**
         * Yaw rotation tilted by {@code pitchDegrees} about the screen's width axis (reversed,
         * then turned by the yaw). Below 0.05 degrees of pitch the plain yaw is returned.
         *
         * @param screenWidth the screen's width axis; when missing or zero the X axis is used.
         * @return the composed quaternion, the yaw alone if the pitch cannot be built, or
         *     {@code null} if the quaternion API is missing.
         */
        @Nullable
        public static Object viewQuaternion(double yawDegrees, double pitchDegrees,
                Vec3 screenWidth) {
            Object yaw = yawQuaternion(yawDegrees);
            // Below 0.05 degrees the pitch is ignored and only the yaw quaternion, possibly null,
            // is returned.
            if (Math.abs(pitchDegrees) < 0.05) return yaw;
            try {
                Method rot = dQuaternionClass.getMethod("rotationByDegrees", Vec3.class, double.class);
                Vec3 axisRight = new Vec3(1, 0, 0);
                if (screenWidth != null && screenWidth.lengthSqr() > 1.0E-8) {
                    // The pitch axis is the screen width axis reversed, or X when no usable width
                    // is given.
                    axisRight = screenWidth.normalize().scale(-1.0);
                }
                if (yaw != null) {
                    // The axis is turned by the yaw first, so the pitch tilts about the already
                    // turned screen axis.
                    Method rotate = dQuaternionClass.getMethod("rotate", Vec3.class);
                    Object rotated = rotate.invoke(yaw, axisRight);
                    if (rotated instanceof Vec3 v) axisRight = v;
                }
                Object pitch = rot.invoke(null, axisRight, pitchDegrees);
                if (yaw == null) return pitch;
                // Hamilton product pitch∘yaw (apply yaw first, then pitch).
                Method mul = dQuaternionClass.getMethod("hamiltonProduct", dQuaternionClass);
                // The yaw is applied first, then the pitch. Any reflective failure returns the yaw
                // alone.
                return mul.invoke(pitch, yaw);
            } catch (Throwable ignored) {
                return yaw;
            }
        }

        /**
         * Makes a portal display-only: not teleportable, not interactable, no cross-portal
         * collision; the entity itself gets no physics and is invulnerable.
         */
        public static void silenceDisplay(Object portal) {
            // Each flag is set through the setter and also through the public field, so either API
            // shape ends up display-only.
            tryInvoke(portal, "setTeleportable", new Class[]{boolean.class}, false);
            trySet(portal, "teleportable", false);
            tryInvoke(portal, "setInteractable", new Class[]{boolean.class}, false);
            trySet(portal, "interactable", false);
            tryInvoke(portal, "setCrossPortalCollisionEnabled", new Class[]{boolean.class}, false);
            trySet(portal, "crossPortalCollisionEnabled", false);
            if (portal instanceof Entity entity) {
                entity.noPhysics = true;
                entity.setInvulnerable(true);
            }
        }

        /**
         * Sets the portal's origin, plane axes and size, then moves the entity to the origin.
         */
        public static void placeSurface(Object portal, Vec3 localOrigin, Vec3 axisW, Vec3 axisH,
                double width, double height) {
            // The origin and the plane go through portal setters. The entity position is then set
            // to match the origin.
            tryInvoke(portal, "setOriginPos", new Class[]{Vec3.class}, localOrigin);
            tryInvoke(portal, "setOrientationAndSize",
                    new Class[]{Vec3.class, Vec3.class, double.class, double.class},
                    axisW, axisH, width, height);
            if (portal instanceof Entity entity) {
                entity.setPos(localOrigin.x, localOrigin.y, localOrigin.z);
            }
        }

        /**
         * Gives the portal an axis-aligned shape over {@code size}, facing {@code planeNormal}.
         */
        public static void applyShape(Object portal, Direction planeNormal, AABB size) throws Exception {
            // No-op when the orthodox-shape API is not present.
            Method orthodox = findStatic(portalApiClass, "setPortalOrthodoxShape",
                    portalClass, Direction.class, AABB.class);
            if (orthodox != null) orthodox.invoke(null, portal, planeNormal, size);
        }
    }
}
