package com.garnelia.gallifreyslegacy.compat.portal.immptl;

import com.garnelia.gallifreyslegacy.compat.portal.MicImmPtl;
import com.garnelia.gallifreyslegacy.dimension.TardisDimensionHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import qouteall.imm_ptl.core.chunk_loading.ChunkLoader;
import qouteall.imm_ptl.core.chunk_loading.ImmPtlChunkTracking;
import qouteall.imm_ptl.core.portal.Portal;
import qouteall.imm_ptl.core.portal.global_portals.GlobalPortalStorage;

/**
 * <p>Server half of the rendered-portal tether: turns the client's
 * {@link RenderedPortalReportPayload view reports} into short-lived per
 * player chunk loaders on the portals' destination dimensions, so the
 * far side of any visible portal stays loaded and keeps ticking.</p>
 *
 * <ul>
 *   <li>A report that falls inside an existing loader of the same
 *       dimension reuses that loader instead of allocating a new one, so
 *       several portals can share one loader.</li>
 *   <li>Every received report refreshes a per-portal timestamp; the
 *       periodic sweep drops anything not re-reported for
 *       {@link #KEEP_TICKS}.</li>
 *   <li>Pin-count and chunk budgets are enforced per player, evicting the
 *       most expendable pins first.</li>
 * </ul>
 *
 * <p>While a player has pins, {@code shouldUpdateImmediately} is set on the
 * player's Immersive Portals tracking info periodically so the added
 * loaders are picked up.</p>
 */
public final class RenderedPortalChunkPinning {

    private RenderedPortalChunkPinning() {
    }

    /** How long a pin survives without a fresh report: 15 seconds. */
    private static final int KEEP_TICKS = 6 * 50;

    /** Hard cap on an individual chunk loader's radius, regardless of what the client reports. */
    private static final int MAX_RADIUS = 32;

    /** Radius floor for a reported view window. */
    private static final int MIN_RADIUS = 2;

    /** Radius cap when the portal leads into a TARDIS interior dimension. */
    private static final int INTERIOR_VIEW_CHUNKS = 8;

    /** Per-player pin count ceiling. */
    private static final int MAX_PINS_PER_PLAYER = 16;

    /** Ceiling on the number of distinct pinned chunks per player, across all pins. */
    private static final int MAX_PINNED_CHUNKS_PER_PLAYER = 14_000;

    /** Interval in ticks at which players with pins get their chunk tracking re-triggered. */
    private static final int WATCH_REFRESH_TICKS = 5;

    /** Prefix for this feature's log lines. */
    private static final String LOG_PREFIX = "[Make it Compatible: Immersive Portals / Immersive Portals chunk stability] ";

    /** playerUUID -> portalUUID -> pin bookkeeping for that portal. */
    private static final Map<UUID, Map<UUID, Pin>> PINS = new HashMap<>();

    public static void register() {
        // Both timers read overworld game time, so every dimension shares one schedule.
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post event) -> {
            MinecraftServer server = event.getServer();
            long time = server.overworld().getGameTime();
            if (time % WATCH_REFRESH_TICKS == 0L) {
                refreshWatch(server);
            }
            // Once per second at 20 ticks per second. Expiry is therefore checked at one-second
            // granularity.
            if (time % 20L == 0L) {
                sweep(server);
            }
        });
        // Only the bookkeeping is dropped here; no loader is removed from the tracker.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent event) ->
                PINS.remove(event.getEntity().getUUID()));
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> PINS.clear());
        // KEEP_TICKS / 20 prints 15 for the current value.
        MicImmPtl.LOGGER.info(LOG_PREFIX + "rendered-portal chunk pinning enabled - while a portal is on screen its far side loads and ticks out to the view distance ({} chunks max, interior views {}), released {} s after it leaves view.",
                MAX_RADIUS, INTERIOR_VIEW_CHUNKS, KEEP_TICKS / 20);
    }

    public static void handleReport(ServerPlayer player, List<RenderedPortalReportPayload.Entry> entries) {
        MinecraftServer server = player.getServer();
        if (server == null) {
            return;
        }
        long now = server.overworld().getGameTime();
        // An empty map created here is discarded by the next sweep.
        Map<UUID, Pin> pins = PINS.computeIfAbsent(player.getUUID(), k -> new HashMap<>());
        if (entries.isEmpty()) {
            // An empty report means nothing is visible: drop that player's
            // pins now instead of waiting for the keep-alive to lapse.
            HashSet<ChunkLoader> unique = new HashSet<>();
            for (Pin pin : pins.values()) {
                unique.add(pin.loader);
            }
            for (ChunkLoader loader : unique) {
                ImmPtlChunkTracking.removePerPlayerAdditionalChunkLoader(player, loader);
            }
            pins.clear();
            return;
        }
        HashSet<UUID> reported = new HashSet<>();
        for (RenderedPortalReportPayload.Entry entry : entries) {
            // If a report names the same portal twice, only the first entry counts.
            if (!reported.add(entry.portalId())) {
                continue;
            }
            ServerLevel originLevel = server.getLevel(entry.dimension());
            if (originLevel == null) {
                continue;
            }
            Portal portal = resolvePortal(originLevel, entry.portalId());
            // A client may advertise any portal id; only honour ones that
            // actually exist, face this player, and lead somewhere loadable.
            if (portal == null || !portal.isPortalValid() || !portal.broadcastToPlayer(player)) {
                continue;
            }
            if (portal.getDestPos() == null) {
                continue;
            }
            ServerLevel destLevel = server.getLevel(portal.getDestDim());
            if (destLevel == null) {
                continue;
            }
            int view = viewRadius(portal, entry.radius());
            // The destination position is floored to a block and then to its chunk.
            ChunkPos center = new ChunkPos(BlockPos.containing(portal.getDestPos()));
            Pin existing = pins.get(entry.portalId());

            // Shared tether: a loader already pinned in this dimension that
            // covers the requested window serves this portal too.
            ChunkLoader covered = findCovering(pins, portal.getDestDim(), center, view);
            // Reusing a covering loader still writes a new Pin, which refreshes the timestamp and
            // takes the newest layer.
            if (covered != null) {
                // The pin must leave the map before detach runs. Otherwise anyPinUses would find
                // it and keep its old loader attached.
                if (existing != null && !existing.loader.equals(covered)) {
                    pins.remove(entry.portalId());
                    detach(player, pins, existing.loader);
                }
                // The reused loader keeps its own centre and radius. Only this portal's pin now
                // points at it.
                pins.put(entry.portalId(), new Pin(covered, now, entry.layer()));
                continue;
            }
            if (existing != null) {
                // The old window no longer fits: release it rather than
                // leave it loaded alongside a new one.
                pins.remove(entry.portalId());
                detach(player, pins, existing.loader);
            }
            // New loaders extend one chunk past the requested view (up to the
            // cap), so small movements of the far side stay covered.
            int load = Math.min(MAX_RADIUS, view + (view < MAX_RADIUS ? 1 : 0));
            ChunkLoader loader = new ChunkLoader(portal.getDestDim(), center.x, center.z, load);
            ImmPtlChunkTracking.addPerPlayerAdditionalChunkLoader(player, loader);
            pins.put(entry.portalId(), new Pin(loader, now, entry.layer()));
        }
        // Budgets are checked after every non-empty report, so newly added pins can be evicted at
        // once.
        enforceBudgets(player, pins);
    }

    /**
     * Keep a player's pins within the budgets, evicting the most-expendable
     * pins first (deepest portal layer, then oldest report). At least one pin
     * always survives.
     */
    private static void enforceBudgets(ServerPlayer player, Map<UUID, Pin> pins) {
        if (pins.size() <= MAX_PINS_PER_PLAYER && totalChunks(pins) <= MAX_PINNED_CHUNKS_PER_PLAYER) {
            return;
        }
        // Sort order is layer ascending, then report time newest first. Shedding from the tail
        // therefore drops the highest layer first and, within a layer, the oldest report.
        ArrayList<Map.Entry<UUID, Pin>> byExpendability = new ArrayList<>(pins.entrySet());
        byExpendability.sort(Comparator.<Map.Entry<UUID, Pin>>comparingInt(e -> e.getValue().layer)
                .thenComparing(e -> e.getValue().lastReportTime, Comparator.reverseOrder()));
        // The size-greater-than-1 guard keeps one pin even when that pin alone is over the chunk
        // budget.
        while ((byExpendability.size() > MAX_PINS_PER_PLAYER
                || totalChunks(pins) > MAX_PINNED_CHUNKS_PER_PLAYER)
                && byExpendability.size() > 1) {
            Map.Entry<UUID, Pin> shed = byExpendability.remove(byExpendability.size() - 1);
            ChunkLoader shedLoader = shed.getValue().loader;
            // The pin is removed before detach so the shared-use check sees only the remaining
            // pins.
            pins.remove(shed.getKey());
            detach(player, pins, shedLoader);
        }
    }

    private static int totalChunks(Map<UUID, Pin> pins) {
        HashSet<Long> distinct = new HashSet<>();
        int total = 0;
        // Loaders are deduplicated by a key built from centre, radius and dimension.
        for (Pin pin : pins.values()) {
            // Shared tethers count once, not once per portal referencing them.
            long key = ((long) pin.loader.x() << 40)
                    ^ ((long) pin.loader.z() << 16)
                    ^ (pin.loader.radius() << 8)
                    ^ pin.loader.dimension().location().hashCode();
            if (distinct.add(key)) {
                total += pin.loader.getChunkNum();
            }
        }
        return total;
    }

    /**
     * Drop pins whose reports stopped arriving. A shared tether is kept
     * while any other portal still references it.
     */
    private static void sweep(MinecraftServer server) {
        long now = server.overworld().getGameTime();
        // A player not found in the player list loses their bookkeeping without any tracker call.
        PINS.entrySet().removeIf(playerEntry -> {
            ServerPlayer player = server.getPlayerList().getPlayer(playerEntry.getKey());
            if (player == null) {
                return true; // player gone - drop bookkeeping
            }
            Map<UUID, Pin> playerPins = playerEntry.getValue();
            playerPins.entrySet().removeIf(pinEntry -> {
                Pin pin = pinEntry.getValue();
                if (now - pin.lastReportTime <= KEEP_TICKS) {
                    return false;
                }
                // Each expired entry is removed regardless of the return value. Removal only
                // decides whether the loader is also released.
                return expirePin(player, playerPins, pinEntry.getKey(), pin.loader);
            });
            // A player with no pins left is dropped from PINS entirely.
            return playerEntry.getValue().isEmpty();
        });
    }

    /**
     * Whether one of {@code player}'s pins covers the chunk
     * {@code (chunkX, chunkZ)} in {@code dimension}.
     */
    public static boolean isChunkPinnedFor(ServerPlayer player, ResourceKey<Level> dimension,
                                           int chunkX, int chunkZ) {
        Map<UUID, Pin> pins = PINS.get(player.getUUID());
        if (pins == null) {
            return false;
        }
        for (Pin pin : pins.values()) {
            ChunkLoader loader = pin.loader;
            if (loader.dimension() == dimension
                    && Math.max(Math.abs(chunkX - loader.x()), Math.abs(chunkZ - loader.z())) <= loader.radius()) {
                return true;
            }
        }
        return false;
    }

    // Ask Immersive Portals to re-evaluate chunk tracking for every player with pins
    private static void refreshWatch(MinecraftServer server) {
        for (Map.Entry<UUID, Map<UUID, Pin>> playerEntry : PINS.entrySet()) {
            if (playerEntry.getValue().isEmpty()) {
                continue;
            }
            ServerPlayer player = server.getPlayerList().getPlayer(playerEntry.getKey());
            if (player == null) {
                continue;
            }
            // Runs every WATCH_REFRESH_TICKS ticks while pins exist, so loaders that were just
            // added or removed get picked up.
            ImmPtlChunkTracking.getPlayerInfo(player).shouldUpdateImmediately = true;
        }
    }

    /** The view window a report asks for, floored, capped, and interior-clamped. */
    private static int viewRadius(Portal portal, int reported) {
        // Example: a reported 1 becomes 2, and a reported 40 becomes 32.
        int radius = Math.max(MIN_RADIUS, Math.min(MAX_RADIUS, reported));
        // An interior destination is then capped again. Example: 20 becomes 8.
        if (TardisDimensionHelper.isInteriorDimension(portal.getDestDim())) {
            radius = Math.min(radius, INTERIOR_VIEW_CHUNKS);
        }
        return radius;
    }

    /**
     * An existing pin in the same dimension that, centered here, covers the
     * whole requested window.
     */
    private static ChunkLoader findCovering(Map<UUID, Pin> pins, ResourceKey<Level> dimension,
                                            ChunkPos center, int view) {
        for (Pin pin : pins.values()) {
            ChunkLoader loader = pin.loader;
            // A loader smaller than the requested view cannot contain the window.
            if (loader.dimension() != dimension || loader.radius() < view) {
                continue;
            }
            int offset = Math.max(Math.abs(center.x - loader.x()), Math.abs(center.z - loader.z()));
            // The requested square must fit inside the loader's square. Example: loader radius 9
            // at (0,0) and view 8 at (1,0) give offset 1 <= 1, so it is covered.
            if (offset <= loader.radius() - view) {
                return loader;
            }
        }
        return null;
    }

    /** Remove a loader from the player's tracker when no pin still points at it. */
    private static void detach(ServerPlayer player, Map<UUID, Pin> pins, ChunkLoader loader) {
        // The caller must have removed the pin being dropped first, or the loader always looks in
        // use.
        if (anyPinUses(pins, loader)) {
            return;
        }
        ImmPtlChunkTracking.removePerPlayerAdditionalChunkLoader(player, loader);
    }

    /** A pin timed out: release its shared tether if nothing else leans on it. */
    private static boolean expirePin(ServerPlayer player, Map<UUID, Pin> pins, UUID self, ChunkLoader loader) {
        // This runs inside removeIf, while the expiring entry is still in the map. That is why
        // self is skipped. Pins already removed earlier in the same sweep are no longer seen.
        for (Map.Entry<UUID, Pin> entry : pins.entrySet()) {
            if (entry.getKey().equals(self)) {
                continue;
            }
            if (entry.getValue().loader.equals(loader)) {
                // If two expired pins share a loader, the first leaves it alone. The last one to
                // go releases it.
                return true; // another portal still shares this tether
            }
        }
        ImmPtlChunkTracking.removePerPlayerAdditionalChunkLoader(player, loader);
        // Always true, so the pin is removed whether or not the loader is released.
        return true;
    }

    private static boolean anyPinUses(Map<UUID, Pin> pins, ChunkLoader loader) {
        for (Pin pin : pins.values()) {
            if (pin.loader.equals(loader)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Resolves a portal by UUID, first as an entity in the level, then among
     * the level's global portals.
     */
    private static Portal resolvePortal(ServerLevel level, UUID portalId) {
        Entity entity = level.getEntity(portalId);
        if (entity instanceof Portal portal) {
            return portal;
        }
        // This is a linear scan over the level's global portals on each miss.
        for (Portal global : GlobalPortalStorage.getGlobalPortals(level)) {
            if (portalId.equals(global.getUUID())) {
                return global;
            }
        }
        return null;
    }

    /** Bookkeeping for one reported portal's current pin. */
    static final class Pin {
        final ChunkLoader loader;
        long lastReportTime;
        int layer;

        Pin(ChunkLoader loader, long lastReportTime, int layer) {
            this.loader = loader;
            this.lastReportTime = lastReportTime;
            this.layer = layer;
        }
    }
}
