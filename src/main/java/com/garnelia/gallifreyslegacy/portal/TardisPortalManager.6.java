package com.garnelia.gallifreyslegacy.portal;
import com.garnelia.gallifreyslegacy.TardisMod;
import com.garnelia.gallifreyslegacy.data.TardisData;
import com.garnelia.gallifreyslegacy.data.TardisSavedData;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class TardisPortalManager {
    private static Class<?> portalClass;
    private static Class<?> portalApiClass;
    private static Class<?> chunkLoaderClass;

    
    private static final Map<UUID, Map<String, Object>> ACTIVE_LOADERS;

    
    
    private static final Map<UUID, FlightView> FLIGHT_VIEWS;
    private static final Map<UUID, Map<String, ForcedChunkRegion>> ACTIVE_FORCED_CHUNKS;
    private static final Map<UUID, Vec3> LAST_INTERIOR_PLAYER_POS;
    private static final Queue<Runnable> DEFERRED_CHUNK_TICKET_TASKS;
    private static final AtomicBoolean APPLYING_DEFERRED_CHUNK_TICKET_WORK;
    private static final AtomicBoolean LEVELS_TICKING;
    private static final ThreadLocal<Integer> DISTANCE_MANAGER_UPDATE_DEPTH;

    

    
    private static final Map<ResourceKey<Level>, Map<String, Object>> PORTAL_INDEX;
    
    
    private static final Set<Entity> HARDENED_PORTALS;

    

    private record FlightView(ResourceKey<Level> dimension, int x, int z) {}
    private record ForcedChunkRegion(ResourceKey<Level> dimension, Set<Long> chunkKeys) {}

    

    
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

    
    
    private static void applyMotionAffinity(Object portal, double affinity) {
        // With zero affinity only the extension field is written; the portal's own setter or field
        // is left alone.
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
        // The setter is tried first. The field is written only when the setter call fails.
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
     * The interior argument is not used; loaders come from the TARDIS data.
     */
    private static void addChunkLoaderForPlayer(ServerPlayer player, ServerLevel interior, TardisData data) {
        ensureDoorwayChunkLoaders(player, data);
    }

    
    
    /**
     * The empty prefix gives slots distinct from the door:, porch: and ext: slots, even at the
     * same anchor.
     */
    private static void addChunkLoaderForPlayer(ServerPlayer player, ServerLevel interior, UUID tardisId, BlockPos anchor) {
        addChunkLoaderForPlayer(player, interior.dimension(), tardisId, anchor, "");
    }

    
    

    public static void pinDoorwayChunks(@Nullable MinecraftServer server, @Nullable TardisData data) {
        if (server == null || data == null) return;
        enqueueChunkTicketWork(server, () -> pinDoorwayChunksImmediate(server, data));
    }

    public static void flushDeferredChunkTicketWork() {
        // The flag lets only one caller drain the queue at a time; a second caller returns at once
        // and leaves the tasks to the drainer. While it is set, shouldDeferChunkTicketWork returns
        // false, so work enqueued by a running task runs inline instead of being queued again.
        if (!APPLYING_DEFERRED_CHUNK_TICKET_WORK.compareAndSet(false, true)) return;
        try {
            Runnable task;
            // Tasks added during the drain, including by other threads, are picked up by this loop
            // because it runs until poll finds the queue empty.
            while ((task = DEFERRED_CHUNK_TICKET_TASKS.poll()) != null) {
                task.run();
            }
        } finally {
            // Cleared in finally so a task that throws does not block every later flush.
            APPLYING_DEFERRED_CHUNK_TICKET_WORK.set(false);
        }
    }

    private static void enqueueChunkTicketWork(@Nullable MinecraftServer server, Runnable work) {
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
     * Runs the steps right away, so call it only from already-deferred work or when ticket changes
     * are allowed. The order is global loaders, then forced chunks, then per-player loaders for
     * everyone standing in the interior.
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
        enqueueChunkTicketWork(server, () -> ensureDoorwayChunkLoadersImmediate(player, data));
    }

    /**
     * Each anchor gets its own slot prefix, so door, porch and exterior loaders for the same
     * player never replace one another. The porch anchor is placed in the interior dimension.
     */
    private static void ensureDoorwayChunkLoadersImmediate(@Nullable ServerPlayer player, @Nullable TardisData data) {
        if (!isAvailable() || player == null || data == null) return;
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
        // Calls the Immediate variant because this already runs inside deferred or allowed ticket
        // work.
        for (ServerPlayer p : interior.players()) ensureDoorwayChunkLoadersImmediate(p, data);
    }

    
    
    
    
    public static void refreshAfterPortalHop(@Nullable ServerPlayer player, @Nullable TardisData data) {
        if (player == null || data == null) return;
        MinecraftServer server = player.server;
        if (server == null) return;
        ensureDoorwayChunkLoaders(player, data);
    }

    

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
        
        
        
        // Invulnerability is set again on every pass; only the steps below are limited to the
        // first sighting.
        entity.setInvulnerable(true);
        // The remaining setup runs only the first time a portal is seen.
        if (!HARDENED_PORTALS.add(entity)) return;
        
        tryInvoke(entity, "setInteractable", new Class[]{boolean.class}, true);
        trySet(entity, "interactable", true);
        tryInvoke(entity, "reloadAndSyncToClientNextTick", new Class[0]);
    }

    

    public static boolean hasLivePortals(ServerLevel level) {
        if (level == null) return false;
        Map<String, Object> map = PORTAL_INDEX.get(level.dimension());
        return map != null && !map.isEmpty();
    }

    
    
    public static void forEachLivePortal(ServerLevel level, java.util.function.Consumer<Entity> action) {
        if (level == null || action == null) return;
        Map<String, Object> map = PORTAL_INDEX.get(level.dimension());
        if (map == null || map.isEmpty()) return;
        // Works on a copy of the values, so the action may change the index without breaking the
        // iteration.
        for (Object value : java.util.List.copyOf(map.values())) {
            if (value instanceof Entity entity && entity.isAlive() && isTardisPortalEntity(entity))
                action.accept(entity);
        }
    }

    
    
    
    
    public static void tickDoorwayChunkPins(MinecraftServer server) {
        if (!isAvailable()) return;

        
        
        
        if ((server.getTickCount() & 0x13) == 0) hardenLivePortals(server);

        TardisSavedData saved = TardisSavedData.get(server.overworld());

        // Refresh a player's loaders once they have moved 16 blocks inside an interior.
        Set<UUID> stillInside = new java.util.HashSet<>();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // Only players whose current dimension is a TARDIS interior are tracked.
            saved.byInteriorDimension(player.level().dimension()).ifPresent(data -> {
                stillInside.add(player.getUUID());
                Vec3 now = player.position();
                // put returns the previous position, so the first tick inside only records a
                // baseline and loaders are not refreshed.
                Vec3 prev = LAST_INTERIOR_PLAYER_POS.put(player.getUUID(), now);
                if (prev == null) return;
                // The distance is compared squared, so the threshold is 256.
                if (prev.distanceToSqr(now) >= 16.0 * 16.0) ensureDoorwayChunkLoaders(player, data);
            });
        }
        // Players who left an interior lose their baseline, so coming back starts a new one and
        // does not compare against a stale position.
        LAST_INTERIOR_PLAYER_POS.keySet().removeIf(id -> !stillInside.contains(id));

        
        
        if (server.getTickCount() % 40 != 0) return;

        // The candidates are every TARDIS that already holds loaders or forced chunks, plus every
        // TARDIS with a player inside.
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
                // A TARDIS is pinned only while one of its portals exists on either side. A null
                // exterior level is passed through as is.
                if (!hasAnyLeafPortal(exterior, data.id()) && !hasAnyLeafPortal(interior, data.id())) return;
                // This goes through pinDoorwayChunks, so the pin is queued if levels are ticking.
                pinDoorwayChunks(server, data);
            });
        }
    }

    

    public static void attachExteriorChunkLoader(ServerPlayer player, ServerLevel exterior, UUID tardisId, BlockPos anchor) {
        if (!isAvailable()) return;
        MinecraftServer server = player.server;
        if (server == null) return;
        enqueueChunkTicketWork(server, () -> addChunkLoaderForPlayer(player, exterior.dimension(), tardisId, anchor, "ext:"));
    }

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

    
    
    
    private static void ensureDoorwayForcedChunks(MinecraftServer server, TardisData data) {
        if (data.exteriorPos() != null && data.exteriorDimension() != null) {
            ServerLevel exterior = server.getLevel(data.exteriorDimension());
            if (exterior != null) {
                forceChunkRegion(server, data.id(), "ext", exterior, corridorChunkKeys(data.exteriorPos(), data.exteriorPos(), 1));
            }
        }
        if (data.tuckedDoorway() && data.tuckedExteriorPos() != null) {
            ServerLevel interior = server.getLevel(data.interiorDimension());
            if (interior != null) {
                forceChunkRegion(server, data.id(), "porch", interior, corridorChunkKeys(data.tuckedExteriorPos(), data.tuckedExteriorPos(), 1));
            }
        }
    }

    // Forces the wanted chunks and unforces chunks of the previous region that are no longer wanted.
    private static void forceChunkRegion(MinecraftServer server, UUID tardisId, String region, ServerLevel level, Set<Long> wanted) {
        Map<String, ForcedChunkRegion> regions = ACTIVE_FORCED_CHUNKS.computeIfAbsent(tardisId, id -> new ConcurrentHashMap<>());
        ForcedChunkRegion previous = regions.get(region);

        // An unchanged dimension and key set returns early, so repeated pins do not call
        // setChunkForced again.
        if (previous != null
                && previous.dimension().equals(level.dimension())
                && previous.chunkKeys().equals(wanted)) {
            return;
        }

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

        // Old chunks are unforced before the new ones are forced. A chunk in both sets is skipped
        // by the unforce loop and stays forced throughout.
        for (long key : wanted) {
            var cp = new net.minecraft.world.level.ChunkPos(key);
            level.setChunkForced(cp.x, cp.z, true);
        }
        regions.put(region, new ForcedChunkRegion(level.dimension(), wanted));
    }

    /**
     * Builds the square of chunks covering both positions plus pad on every side. With a == b and
     * pad 1 the result is 3x3 = 9 chunk keys.
     */
    private static Set<Long> corridorChunkKeys(BlockPos a, BlockPos b, int pad) {
        var ca = new net.minecraft.world.level.ChunkPos(a);

        var cb = new net.minecraft.world.level.ChunkPos(b);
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

    private static @Nullable BlockPos midpoint(@Nullable BlockPos a, @Nullable BlockPos b) {
        if (a == null || b == null) return null;
        return new BlockPos((a.getX() + b.getX()) / 2, (a.getY() + b.getY()) / 2, (a.getZ() + b.getZ()) / 2);
    }

    
    
    
    private static void addChunkLoaderForPlayer(ServerPlayer player, ResourceKey<Level> dimension, UUID tardisId, BlockPos anchor, String slotPrefix) {
        try {
            // The slot is the player UUID, "@", the prefix and the packed anchor position. That
            // gives one loader per player, role and anchor for each TARDIS.
            String slot = player.getUUID() + "@" + slotPrefix + anchor.asLong();
            Map<String, Object> slots = ACTIVE_LOADERS.computeIfAbsent(tardisId, k -> new ConcurrentHashMap<>());
            Object existing = slots.get(slot);
            // If the tracker still holds this exact loader, nothing is added, which avoids
            // registering it twice.
            if (existing != null && playerStillHasLoader(player, existing)) return;
            // A slot that exists reuses its loader object, so the identity checks in
            // playerStillHasLoader keep matching after it is registered again.
            Object loader = existing != null ? existing : newChunkLoader(dimension, anchor);
            invokeStatic(portalApiClass, "addChunkLoaderForPlayer",
                    new Class[]{ServerPlayer.class, chunkLoaderClass}, player, loader);
            slots.put(slot, loader);
        } catch (Throwable t) {
            TardisMod.LOGGER.debug("Could not attach TARDIS chunk loader for {}: {}",
                    player.getGameProfile().getName(), t.getMessage());
        }
    }

    
    
    private static void addGlobalChunkLoader(MinecraftServer server, ResourceKey<Level> dimension, UUID tardisId, BlockPos anchor, String slotPrefix) {
        try {
            // Global slots use the "global@" prefix, so they share the per-TARDIS map with player
            // slots without colliding.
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

    
    private static boolean playerStillHasLoader(ServerPlayer player, Object loader) {
        try {
            Class<?> tracking = Class.forName("qouteall.imm_ptl.core.chunk_loading.ImmPtlChunkTracking");
            Object info = tracking.getMethod("getPlayerInfo", ServerPlayer.class).invoke(null, player);
            if (info == null) return false;
            java.util.ArrayList<?> list = (java.util.ArrayList<?>)
                    info.getClass().getField("additionalChunkLoaders").get(info);
            // The match uses identity, not equals, so only the same loader instance counts.
            for (Object entry : list) if (entry == loader) return true;
            return false;
        } catch (Throwable t) {
            // Any reflection failure counts as "not held", so the caller registers the loader
            // again.
            return false; 
        }
    }

    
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

    

    
    
    
    
    public static void followFlightChunks(ServerLevel level, ServerPlayer pilot, UUID tardisId, BlockPos ahead) {
        if (!isAvailable() || level == null || pilot == null || tardisId == null || ahead == null) return;
        ChunkPos want = new ChunkPos(ahead);
        FlightView had = FLIGHT_VIEWS.get(tardisId);
        // Reinstall the flight loader only after the view moves more than one chunk.
        if (had != null && had.dimension.equals(level.dimension())
                && Math.abs(had.x - want.x) <= 1 && Math.abs(had.z - want.z) <= 1) return;
        // The view is recorded before the deferred install runs, so further calls in the same tick
        // do not queue it again.
        FLIGHT_VIEWS.put(tardisId, new FlightView(level.dimension(), want.x, want.z));
        enqueueChunkTicketWork(level.getServer(), () -> installFlightLoader(level, pilot, tardisId));
    }

    
    public static void releaseFlightChunks(@Nullable MinecraftServer server, UUID tardisId) {
        if (tardisId == null) return;
        // The view is removed even without a server, so the next followFlightChunks call installs
        // a fresh loader.
        FLIGHT_VIEWS.remove(tardisId);
        if (server == null) return;
        enqueueChunkTicketWork(server, () -> detachFlightLoader(server, tardisId));
    }

}
