package com.garnelia.gallifreyslegacy.portal;
import com.garnelia.gallifreyslegacy.TardisMod;
import com.garnelia.gallifreyslegacy.block.TardisExteriorBlock;
import com.garnelia.gallifreyslegacy.block.TardisInteriorDoorBlock;
import com.garnelia.gallifreyslegacy.blockentity.TardisExteriorBlockEntity;
import com.garnelia.gallifreyslegacy.blockentity.TardisInteriorDoorBlockEntity;
import com.garnelia.gallifreyslegacy.config.TardisConfig;
import com.garnelia.gallifreyslegacy.data.TardisData;
import com.garnelia.gallifreyslegacy.integration.ImmersivePortalsIntegration;
import com.garnelia.gallifreyslegacy.model.TardisDoorsGeoComposer;
import com.garnelia.gallifreyslegacy.model.TardisExteriorShapes;
import com.garnelia.gallifreyslegacy.model.TardisGeoResources;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;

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
            // The leaf fields are copied through unchanged, so a leaf profile can still produce
            // the other leaf's profile.
            double width = leftBone ? leftWidth : rightWidth;
            return new PortalProfile(width, height,
                    leftBone ? leftOffsetX : rightOffsetX, offsetY, offsetZ, modelNormal,
                    leftWidth, leftOffsetX, rightWidth, rightOffsetX);
        }

        /** This profile resized to the given aperture, keeping its own X center and bottom edge;
         *  the leaf offsets are shifted by the difference in X. */
        PortalProfile sizedLike(PortalProfile aperture) {
            // Shifts the leaf offsets so they stay in the same place relative to this profile's X
            // center. For example, with offsetX 0.2 and aperture.offsetX -0.3, the shift is 0.5,
            // so an aperture leaf at -0.6 lands at -0.1.
            double shift = offsetX - aperture.offsetX;
            // Keeps this profile's bottom edge fixed while taking the aperture's height. For
            // example, offsetY 1.5 and height 3 put the bottom at 0; an aperture height of 2 then
            // gives centerY 1.0.
            double centerY = offsetY - height / 2 + aperture.height / 2;
            return new PortalProfile(aperture.width, aperture.height,
                    offsetX, centerY, offsetZ, modelNormal,
                    aperture.leftWidth, aperture.leftOffsetX + shift,
                    aperture.rightWidth, aperture.rightOffsetX + shift);
        }
    }

    private TardisPortalManager() {}

    private static final ThreadLocal<Integer> PORTAL_REMOVAL_DEPTH = ThreadLocal.withInitial(() -> 0);

    /**
     * Null means availability has not been checked yet. Once set, the value stands for the rest of
     * the process.
     */
    private static Boolean cachedAvailable;

    // Cached reflective handles (only resolved after isAvailable() confirms presence).
    private static Class<?> portalClass, portalApiClass, portalManipulationClass,
            chunkLoaderClass, dimChunkPosClass, dQuaternionClass;

    /**
     * True only while this thread is inside withPortalRemovalAllowed.
     */
    public static boolean isAllowingPortalRemoval() { return PORTAL_REMOVAL_DEPTH.get() > 0; }

    /**
     * Nestable: each call raises a per-thread depth and the finally block lowers it again, so an
     * inner call can't end an outer call's permission early. Other threads never see it.
     */
    private static void withPortalRemovalAllowed(Runnable action) {
        PORTAL_REMOVAL_DEPTH.set(PORTAL_REMOVAL_DEPTH.get() + 1);
        try { action.run(); } finally {
            int depth = PORTAL_REMOVAL_DEPTH.get() - 1;
            // Clamped at zero so the depth can never go negative and leave later checks off
            // balance.
            PORTAL_REMOVAL_DEPTH.set(Math.max(0, depth));
        }
    }

    // Cleared whenever the geo resources reload.
    private static final Map<ResourceLocation, PortalProfile> PROFILE_CACHE = new ConcurrentHashMap<>();
    static { TardisGeoResources.onReload(PROFILE_CACHE::clear); }

    private static final Map<UUID, Map<String, Object>> ACTIVE_LOADERS = new ConcurrentHashMap<>();
    private static final Map<UUID, FlightView> FLIGHT_VIEWS = new ConcurrentHashMap<>();
    private static final Map<UUID, Map<String, ForcedChunkRegion>> ACTIVE_FORCED_CHUNKS = new ConcurrentHashMap<>();
    // TARDIS ids whose doorway opens straight away instead of holding for the first view.
    private static final Set<UUID> INSTANT_DOOR_VIEW = ConcurrentHashMap.newKeySet();
    private static final int FIRST_VIEW_CHUNK_RADIUS = 2;
    private static final String GLOBAL_LOADER_PREFIX = "global@";
    private static final int DOORWAY_FORCE_PAD_CHUNKS = 1;
    /**
     * This is a squared distance: 256 means a jump of more than 16 blocks.
     */
    private static final double INTERIOR_HOP_DETECT_DIST_SQR = 256.0;
    private static final Map<UUID, Vec3> LAST_INTERIOR_PLAYER_POS = new ConcurrentHashMap<>();

    private static final Queue<Runnable> DEFERRED_CHUNK_TICKET_TASKS = new ConcurrentLinkedQueue<>();
    private static final AtomicBoolean APPLYING_DEFERRED_CHUNK_TICKET_WORK = new AtomicBoolean(false);
    private static final AtomicBoolean LEVELS_TICKING = new AtomicBoolean(false);
    private static final ThreadLocal<Integer> DISTANCE_MANAGER_UPDATE_DEPTH = ThreadLocal.withInitial(() -> 0);

    /** Per-dimension index of our live TARDIS portals. */
    private static final Map<ResourceKey<Level>, Map<String, Object>> PORTAL_INDEX = new ConcurrentHashMap<>();

    /** Our portals we've already hardened. Weak so removed entities don't accumulate. */
    private static final Set<Entity> HARDENED_PORTALS = Collections.newSetFromMap(new WeakHashMap<>());

    /** Last followed render origin, per portal. */
    private static final Map<String, Vec3> LAST_FOLLOW_ORIGIN = new ConcurrentHashMap<>();

    /** Last visibility state derived while following, per portal. */
    private static final Map<String, Boolean> LAST_FOLLOW_VISIBLE = new ConcurrentHashMap<>();

    private static final Map<String, Entity> CLIENT_RENDER_PORTAL_CACHE = new ConcurrentHashMap<>();

    private static final String TAG_PREFIX = "gallifreys_legacy:";

    // Reflective method lookups, keyed by name.
    private static final ConcurrentHashMap<String, Method> INVOKE_CACHE = new ConcurrentHashMap<>();

    @Nullable private static EntityType<Entity> cachedPortalEntityType;

    private static final double FOLLOW_MOVE_EPSILON_SQR = 0.0025;  // render origin moved > 0.05 block
    private static final int FOLLOW_VISIBILITY_INTERVAL = 4;
    private static final int FOLLOW_RELOAD_INTERVAL = 3;
    private static final int FOLLOW_FLIGHT_RELOAD_INTERVAL = 20;

    public static final int DOOR_ANIMATION_TICKS = 12;

    // Delayed leaf closes and opens, kept as cancelable records rather than anonymous closures.
    private static final Map<String, PendingClose> PENDING_CLOSES = new ConcurrentHashMap<>();
    private static final Map<String, PendingOpen> PENDING_OPENS = new ConcurrentHashMap<>();

    private static final Set<Object> DEST_WALL_OFF = Collections.newSetFromMap(new WeakHashMap<>());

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

    private record FlightView(ResourceKey<Level> dimension, int x, int z) {}
    private record ForcedChunkRegion(ResourceKey<Level> dimension, Set<Long> chunkKeys) {}

    public enum DoorLeaf {
        LEFT,
        RIGHT;

        public boolean isLeftBone() {
            return this == LEFT;
        }

        public static DoorLeaf fromOpenLeft(boolean openLeft) {
            // true gives LEFT, false gives RIGHT.
            return openLeft ? LEFT : RIGHT;
        }
    }

    private record PendingClose(UUID tardisId, DoorLeaf leaf,
            ResourceKey<Level> exteriorDim, ResourceKey<Level> interiorDim, long fireAtTick) {}

    private record PendingOpen(UUID tardisId, DoorLeaf leaf,
            ResourceKey<Level> exteriorDim, BlockPos extPos, Direction extFacing, boolean extDiagonal,
            ResourceKey<Level> interiorDim, @Nullable UUID triggerPlayerId, long fireAtTick) {}

    /** Whether Immersive Portals is loaded, its classes resolve and visible portals are enabled.
     *  The result is cached after the first call. */
    public static boolean isAvailable() {
        if (cachedAvailable != null) {
            return cachedAvailable;
        }
        boolean immersivePortalsLoaded = ModList.get().isLoaded("immersive_portals_core")
                || ModList.get().isLoaded("imm_ptl") || ModList.get().isLoaded("imm_ptl_core");
        // The config is read only on the first call. Toggling USE_VISIBLE_PORTALS later has no
        // effect while the cached result stands.
        if (immersivePortalsLoaded && TardisConfig.USE_VISIBLE_PORTALS.get()) {
            try {
                portalClass = Class.forName("qouteall.imm_ptl.core.portal.Portal");
                portalApiClass = Class.forName("qouteall.imm_ptl.core.api.PortalAPI");
                portalManipulationClass = Class.forName("qouteall.imm_ptl.core.portal.PortalManipulation");
                chunkLoaderClass = Class.forName("qouteall.imm_ptl.core.chunk_loading.ChunkLoader");
                dimChunkPosClass = Class.forName("qouteall.imm_ptl.core.chunk_loading.DimensionalChunkPos");
                dQuaternionClass = Class.forName("qouteall.q_misc_util.my_util.DQuaternion");
                cachedAvailable = true;
                TardisMod.LOGGER.info("Immersive Portals detected - visible TARDIS portals enabled");
                // Runs once, because later calls return from the cache above.
                ImmersivePortalsIntegration.ensureCrossPortalInteractionEnabled();
                return true;
            } catch (Throwable t) {
                cachedAvailable = false;
                TardisMod.LOGGER.warn("Immersive Portals classes not found, falling back to teleport: {}",
                        t.getMessage());
                return false;
            }
        }
        cachedAvailable = false;
        return false;
    }

    public static void linkExteriorAndInterior(ServerLevel exterior, BlockPos extPos, Direction extFacing,
            ServerLevel interior, TardisData data) {
        // Defaults to a non-diagonal exterior with no triggering player.
        linkExteriorAndInterior(exterior, extPos, extFacing, false, interior, data, null);
    }

    /** Links every open leaf the exterior type has. The first view of a doorway is held until it
     *  is ready; later opens are scheduled, the right leaf a tick after the left. */
    public static void linkExteriorAndInterior(ServerLevel exterior, BlockPos extPos, Direction extFacing,
            boolean extDiagonal, ServerLevel interior, TardisData data, @Nullable ServerPlayer trigger) {
        if (!isAvailable()) {
            return;
        }
        // getValue throws if the block at extPos lacks these properties, so extPos must hold a
        // TardisExteriorBlock.
        boolean leftOpen = exterior.getBlockState(extPos).getValue(TardisExteriorBlock.OPEN_LEFT);
        boolean rightOpen = exterior.getBlockState(extPos).getValue(TardisExteriorBlock.OPEN_RIGHT);
        TardisExteriorShapes.DoorLeafPresence leaves = TardisExteriorShapes.doorLeafPresence(data.exteriorType());
        // && binds tighter than ||, so this needs at least one leaf that is both open and present
        // on the exterior type. A null id, an id in INSTANT_DOOR_VIEW, or a phasing exterior skips
        // the hold.
        boolean firstView = data.id() != null && !INSTANT_DOOR_VIEW.contains(data.id())
                && !isExteriorPhasing(exterior, extPos) && (leftOpen && leaves.left() || rightOpen && leaves.right());
        if (firstView) {
            // Both leaves are linked in the same callback, with no one-tick stagger between them.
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
        if (leftOpen && leaves.left()) {
            scheduleOpenLeaf(exterior, extPos, extFacing, extDiagonal, interior, data, DoorLeaf.LEFT, trigger, 1);
        }
        if (rightOpen && leaves.right()) {
            // The right leaf fires a tick after the left only when the left is also being opened;
            // on its own it uses a one-tick delay.
            scheduleOpenLeaf(exterior, extPos, extFacing, extDiagonal, interior, data, DoorLeaf.RIGHT, trigger,
                    leftOpen && leaves.left() ? 2 : 1);
        }
    }

    public static void linkDoorLeaf(ServerLevel exterior, BlockPos extPos, Direction extFacing, boolean extDiagonal,
            ServerLevel interior, TardisData data, DoorLeaf leaf, @Nullable ServerPlayer trigger) {
        if (!isAvailable()) {
            return;
        }
        if (isExteriorPhasing(exterior, extPos)) {
            return;
        }
        try {
            // Pending timers for this leaf are dropped first, so a queued close can't remove the
            // portal made here and a queued open can't create a second one.
            cancelScheduledClose(data.id(), leaf);
            cancelScheduledOpen(data.id(), leaf);
            // Refreshes the index around both doorways before the existing-portal checks below.
            reindexPortalsNear(exterior, extPos);
            if (interior != null && data.interiorDoorPos() != null) {
                reindexPortalsNear(interior, data.interiorDoorPos());
            }
            // A tucked doorway takes the shared vestibule path and never gets per-leaf portals.
            if (data.tuckedDoorway()) {
                ensureVestibuleDoor(exterior, extPos, extFacing, extDiagonal, interior, data, trigger);
                syncPortalsLinkedState(exterior.getServer(), data);
                return;
            }
            // Already linked: only re-seat it on the resting exterior.
            if (hasDoorLeafPortal(exterior, data.id(), leaf)) {
                BlockState seated = exterior.getBlockState(extPos);
                if (seated.getBlock() instanceof TardisExteriorBlock
                        && exterior.getBlockEntity(extPos) instanceof TardisExteriorBlockEntity seatedBe) {
                    followRestingExterior(exterior, interior, data, extPos, seated, seatedBe.renderLift());
                }
                syncPortalsLinkedState(exterior.getServer(), data);
                return;
            }
            // Clears any leftover portal carrying this leaf's tag before creating a new one, so a
            // leaf never ends up with two.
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
        // Per-leaf entry portals are removed before the shared one is checked, so the two kinds
        // never coexist.
        dropLeafEntryPortals(exterior, interior, data);
        // An existing shared entry portal is reused and only re-seated on the resting exterior.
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

    private static void dropLeafEntryPortals(@Nullable ServerLevel exterior, @Nullable ServerLevel interior,
            TardisData data) {
        for (DoorLeaf side : DoorLeaf.values()) {
            String tag = portalEntryTag(data.id(), side);
            // A null level is skipped, so either side can be absent.
            if (exterior != null) {
                removeTaggedPortals(exterior, tag);
            }
            if (interior != null) {
                removeTaggedPortals(interior, tag);
            }
        }
    }

    record ProfilePair(PortalProfile exterior, PortalProfile interior) {}

    private static ProfilePair resolveProfiles(TardisData data, ServerLevel interior) {
        PortalProfile exteriorProfile = TardisShellPortal.exteriorPortalProfile(data.exteriorType());
        int doorAlign = data.interiorDoorAlign();
        // The placed interior door's own alignment wins over the stored one.
        if (interior.getBlockEntity(data.interiorDoorPos()) instanceof TardisInteriorDoorBlockEntity doorBe) {
            doorAlign = doorBe.doorAlign();
        }
        PortalProfile interiorProfile = geoProfile(TardisDoorsGeoComposer.interiorVariantId(TardisInteriorDoorBlock.geoType(),
                data.exteriorType(), doorAlign));
        return new ProfilePair(exteriorProfile, interiorProfile);
    }

    public static void scheduleClose(ServerLevel exterior, @Nullable ServerLevel interior, TardisData data,
            int delayTicks) {
        // Both leaves close after the same delay.
        scheduleCloseLeaf(exterior, interior, data, DoorLeaf.LEFT, delayTicks);
        scheduleCloseLeaf(exterior, interior, data, DoorLeaf.RIGHT, delayTicks);
    }

    /** Opening cancels a pending close or links the leaf; closing schedules the leaf's close after
     *  the door animation. */
    public static void onDoorLeafChanged(ServerLevel exterior, BlockPos extPos, Direction extFacing,
            boolean extDiagonal, ServerLevel interior, TardisData data, DoorLeaf leaf, boolean nowOpen,
            @Nullable ServerPlayer trigger) {
        if (!isAvailable()) {
            return;
        }
        TardisExteriorShapes.DoorLeafPresence leaves = TardisExteriorShapes.doorLeafPresence(data.exteriorType());
        // Changes to a leaf the exterior type doesn't have are ignored.
        if (leaf == DoorLeaf.LEFT && !leaves.left()) {
            return;
        }
        if (leaf == DoorLeaf.RIGHT && !leaves.right()) {
            return;
        }
        if (nowOpen) {
            // A pending close means the portal is still alive, so cancelling that close is all
            // opening needs to do.
            if (!cancelScheduledClose(data.id(), leaf)) {
                reindexPortalsNear(exterior, extPos);
                if (interior != null && data.interiorDoorPos() != null) {
                    reindexPortalsNear(interior, data.interiorDoorPos());
                }
                // A leaf that already has a world-hop or door-leaf portal is left alone.
                if (!hasWorldHopPortal(exterior, data.id(), leaf) && !hasDoorLeafPortal(exterior, data.id(), leaf)) {
                    openDoorLeaf(exterior, extPos, extFacing, extDiagonal, interior, data, leaf, trigger,
                            leaf == DoorLeaf.RIGHT ? 2 : 1);
                }
            }
        } else {
            cancelScheduledOpen(data.id(), leaf);
            // The close waits DOOR_ANIMATION_TICKS (12) so the portal stays until the leaf
            // finishes closing.
            scheduleCloseLeaf(exterior, interior, data, leaf, DOOR_ANIMATION_TICKS);
        }
    }

    private static void openDoorLeaf(ServerLevel exterior, BlockPos extPos, Direction extFacing, boolean extDiagonal,
            ServerLevel interior, TardisData data, DoorLeaf leaf, @Nullable ServerPlayer trigger, int laterDelayTicks) {
        // Same first-view test as linkExteriorAndInterior, minus the leaf check, which
        // onDoorLeafChanged has already made.
        if (data.id() != null && !INSTANT_DOOR_VIEW.contains(data.id()) && !isExteriorPhasing(exterior, extPos)) {
            holdFirstDoorway(exterior.getServer(), interior, data, trigger,
                    () -> linkDoorLeaf(exterior, extPos, extFacing, extDiagonal, interior, data, leaf, trigger));
            return;
        }
        scheduleOpenLeaf(exterior, extPos, extFacing, extDiagonal, interior, data, leaf, trigger, laterDelayTicks);
    }
}
