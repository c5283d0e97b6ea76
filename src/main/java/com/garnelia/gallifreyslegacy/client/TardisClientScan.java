package com.garnelia.gallifreyslegacy.client;

import com.garnelia.gallifreyslegacy.block.TardisExteriorBlock;
import com.garnelia.gallifreyslegacy.blockentity.TardisExteriorBlockEntity;
import com.garnelia.gallifreyslegacy.blockentity.TardisInteriorDoorBlockEntity;
import com.garnelia.gallifreyslegacy.dimension.TardisDimensionHelper;
import com.garnelia.gallifreyslegacy.entity.TardisFallingExteriorEntity;
import com.garnelia.gallifreyslegacy.entity.TrackedShells;
import com.garnelia.gallifreyslegacy.integration.ImmersivePortalsIntegration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Client-side scanner: looks through loaded chunks around the player for
 * {@link TardisInteriorDoorBlockEntity}s and {@link TardisExteriorBlockEntity}s,
 * and through tracked {@link TardisFallingExteriorEntity} shells that are phasing.
 *
 * <p>Rescans periodically (not only on chunk change) so door state changes are
 * picked up even if the player never moves chunks.</p>
 */
public final class TardisClientScan {
    /** Chunk radius scanned while inside a TARDIS interior. */
    private static final int INTERIOR_RADIUS = 2;
    /** Chunk radius scanned while outside. */
    private static final int EXTERIOR_RADIUS = 3;
    /** Rescan interval while no flight is active (~250ms). */
    private static final int RESCAN_INTERVAL_IDLE = 5;
    /** Rescan interval for other flight states (~100ms). */
    private static final int RESCAN_INTERVAL_ACTIVE = 2;
    /** Rescan every tick for flight states 1 and 2. */
    private static final int RESCAN_INTERVAL_FLIGHT = 1;

    /** Last known interior door anchor. */
    @Nullable
    private static BlockPos stickyInteriorDoorPos;
    /**
     * Set together with the anchor position, either from a vestibule's synced door position or
     * from a scanned interior door.
     */
    @Nullable
    private static ResourceKey<Level> stickyInteriorDimension;
    /** Ticks left until the scheduled post-reload refresh runs. */
    private static int postReloadRefreshTicks;
    /** Set when the anchor chunks should be loaded on the next interior scan. */
    private static boolean tuckAnchorLoadPending;
    /**
     * Only interior scans can set this to true; exterior scans and clear() reset it to false.
     */
    private static boolean cachedDoorwayOpen;

    private TardisClientScan() {
    }

    /**
     * A phasing shell seen by the scan.
     *
     * @param exteriorType     registry id of the shell's exterior type
     * @param soundRoot        flight sound root
     * @param landSoundRoot    landing sound root
     * @param phaseProgress    progress through the current phase
     * @param phaseEndGameTime game time at which the phase ends
     * @param phaseDuration    total duration of the current phase in ticks
     */
    public record PhasingSource(Vec3 anchor, int phase, ResourceLocation exteriorType, ResourceLocation soundRoot,
            ResourceLocation landSoundRoot, float phaseProgress, long phaseEndGameTime, int phaseDuration) {
    }

    private static final List<TardisInteriorDoorBlockEntity> INTERIOR_DOORS = new ArrayList<>();
    private static final List<TardisExteriorBlockEntity> OPEN_EXTERIORS = new ArrayList<>();
    /**
     * Vestibule shells in the current scan area - may be several. Each one's
     * occupancy box is tested for pocket occupancy.
     */
    private static final List<TardisExteriorBlockEntity> VESTIBULES = new ArrayList<>();
    /** Margin added to each shell's occupancy box. */
    private static final double VESTIBULE_OCCUPANCY_INFLATE = 0.45;

    /** Live phasing sources this scan period, keyed by tardis id. */
    private static final java.util.Map<java.util.UUID, PhasingSource> PHASING = new java.util.HashMap<>();

    /** Phasing sources kept for a few ticks after they were last seen. */
    private static final java.util.Map<java.util.UUID, PhasingSource> STICKY_PHASING = new java.util.HashMap<>();
    /**
     * Deadlines are counted in clientAge ticks, not game time.
     */
    private static final java.util.Map<java.util.UUID, Integer> STICKY_UNTIL_TICK = new java.util.HashMap<>();
    /**
     * With clientAge 100 at the last sighting, the entry is kept through tick 140 and dropped at
     * tick 141.
     */
    private static final int PHASING_STICKY_EXTRA_TICKS = 40;
    /**
     * Advances only on ticks where a level and player exist, and is never reset, so deadlines stay
     * comparable across clear().
     */
    private static int clientAge;

    private static TardisInteriorDoorBlockEntity primaryFlightDoor;
    /**
     * A value of at least every interval forces a rescan on the first tick. With interval N and
     * the player staying in one chunk, a rescan runs every N+1 ticks, for example every 6 ticks
     * while idle.
     */
    private static int staleTicks = RESCAN_INTERVAL_IDLE;
    private static ChunkPos lastChunk = ChunkPos.ZERO;
    private static ResourceKey<Level> lastDimension;

    /** Run once per client tick. */
    public static void clientTick() {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        LocalPlayer player = mc.player;
        if (level == null || player == null) {
            clear();
            return;
        }
        clientAge++;
        expireStickyPhasing();
        tickPostReloadRefresh();
        ChunkPos chunk = player.chunkPosition();
        ResourceKey<Level> dim = level.dimension();
        // Must run before lastDimension is overwritten below, otherwise a dimension change would
        // go unnoticed.
        if (!dim.equals(lastDimension)) {
            tuckAnchorLoadPending = true;
        }
        // Uses the primary flight door from the previous scan.
        int interval = rescanInterval();
        if (!chunk.equals(lastChunk) || !dim.equals(lastDimension) || staleTicks >= interval) {
            staleTicks = 0;
            lastChunk = chunk;
            lastDimension = dim;
            rescan(mc, level, player);
        } else {
            staleTicks++;
        }
    }

    /** Schedules a refresh a few ticks from now and marks the anchor chunks for loading. */
    public static void schedulePostReloadRefresh() {
        postReloadRefreshTicks = 3;
        tuckAnchorLoadPending = true;
    }

    /** Marks the anchor chunks for loading and forces a rescan on the next tick. */
    public static void schedulePortalHopRefresh() {
        tuckAnchorLoadPending = true;
        staleTicks = RESCAN_INTERVAL_IDLE;
        // No real player chunk equals this sentinel, so the next clientTick always rescans.
        lastChunk = new ChunkPos(Integer.MIN_VALUE, Integer.MIN_VALUE);
    }

    /** The sticky interior door anchor, if any. */
    public static java.util.List<BlockPos> tuckedAnchorPositions() {
        // Holds at most one position and is a new list on every call.
        java.util.List<BlockPos> out = new ArrayList<>(1);
        if (stickyInteriorDoorPos != null) {
            out.add(stickyInteriorDoorPos);
        }
        return out;
    }

    private static void tickPostReloadRefresh() {
        if (postReloadRefreshTicks <= 0) {
            return;
        }
        postReloadRefreshTicks--;
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // Leaving the interior cancels the pending refresh instead of deferring it.
        if (level == null || !isTardisInterior(level.dimension())) {
            postReloadRefreshTicks = 0;
            return;
        }
        // Fires once, on the third tick after scheduling. Until then, interior rescans keep
        // loading the far anchor chunks.
        if (postReloadRefreshTicks == 0) {
            ImmersivePortalsIntegration.reapplyCachedExteriorWorldStates();
            forceRescan();
        }
    }
    /** Hull health of the nearest exterior shell seen outside an interior. */
    private static float nearbyHullPercent = 100f;
    /**
     * Squared distance, compared only against other squared distances.
     */
    private static double nearbyHullDist = Double.MAX_VALUE;
    private static boolean nearbyHullKnown;

    /**
     * Per-scan results are rebuilt from scratch. The sticky anchor and sticky phasing entries
     * survive and are merged back in at the end.
     */
    private static void rescan(Minecraft mc, ClientLevel level, LocalPlayer player) {
        INTERIOR_DOORS.clear();
        OPEN_EXTERIORS.clear();
        VESTIBULES.clear();
        PHASING.clear();
        primaryFlightDoor = null;
        nearbyHullPercent = 100f;
        nearbyHullDist = Double.MAX_VALUE;
        nearbyHullKnown = false;
        boolean inInterior = isTardisInterior(level.dimension());
        // Radius 2 scans 5x5 = 25 chunks; radius 3 scans 7x7 = 49.
        int radius = inInterior ? INTERIOR_RADIUS : EXTERIOR_RADIUS;
        ChunkPos center = player.chunkPosition();
        int bestFlight = 0;
        for (int cx = center.x - radius; cx <= center.x + radius; cx++) {
            for (int cz = center.z - radius; cz <= center.z + radius; cz++) {
                // getChunkNow never loads a chunk, so unloaded chunks are skipped.
                LevelChunk chunk = level.getChunkSource().getChunkNow(cx, cz);
                if (chunk == null) {
                    continue;
                }
                for (BlockEntity be : chunk.getBlockEntities().values()) {
                    if (be instanceof TardisInteriorDoorBlockEntity door) {
                        if (door.tardisId() == null) {
                            continue;
                        }
                        INTERIOR_DOORS.add(door);
                        // The door with the highest flight state wins; on a tie the first door
                        // found is kept.
                        if (primaryFlightDoor == null || door.flightState() > bestFlight) {
                            bestFlight = door.flightState();
                            primaryFlightDoor = door;
                        }
                    } else if (be instanceof TardisExteriorBlockEntity exterior) {
                        UUID id = exterior.tardisId();
                        if (id == null) {
                            continue;
                        }
                        // Vestibules are kept out of the open-exterior, hull and phasing results.
                        if (exterior.isVestibule()) {
                            VESTIBULES.add(exterior);
                            // Inside an interior, a vestibule's synced door position moves the
                            // sticky anchor.
                            if (inInterior && exterior.syncedInteriorDoorPos() != null) {
                                stickyInteriorDoorPos = exterior.syncedInteriorDoorPos();
                                stickyInteriorDimension = level.dimension();
                            }
                            continue;
                        }
                        if (TardisExteriorBlock.anyDoorOpen(exterior.getBlockState())) {
                            OPEN_EXTERIORS.add(exterior);
                        }
                        // Hull health comes from the nearest non-vestibule shell, and only outside
                        // an interior.
                        if (!inInterior) {
                            double dist = player.distanceToSqr(net.minecraft.world.phys.Vec3.atCenterOf(exterior.getBlockPos()));
                            if (!nearbyHullKnown || dist < nearbyHullDist) {
                                nearbyHullKnown = true;
                                nearbyHullDist = dist;
                                nearbyHullPercent = exterior.syncedHullHealthPercent();
                            }
                        }
                        int phase = exterior.phase();
                        // Phase 0 means not phasing.
                        if (phase != 0) {
                            PhasingSource src = new PhasingSource(Vec3.atCenterOf(exterior.getBlockPos()), phase,
                                    exterior.exteriorType(), exterior.flightSoundRoot(), exterior.landSoundRoot(),
                                    exterior.phaseProgress(0f), exterior.phaseEndGameTime(), exterior.phaseDuration());
                            PHASING.put(id, src);
                            rememberStickyPhasing(id, src);
                        }
                    }
                }
            }
        }
        if (inInterior) {
            // The anchor chunks must be loaded before scanAnchorChunk so that its chunk lookup
            // finds them.
            boolean loadFarAnchors = postReloadRefreshTicks > 0 || tuckAnchorLoadPending;
            if (loadFarAnchors) {
                ensureTuckedAnchorChunksLoaded(level);
                // The pending flag is consumed only by an interior scan; outside, it waits.
                tuckAnchorLoadPending = false;
            }
            // This reads the anchor before updateStickyTuckAnchors moves it to the doors found in
            // this scan. The doorway cache comes last so it sees the complete OPEN_EXTERIORS.
            scanAnchorChunk(level, stickyInteriorDoorPos, true);
            updateStickyTuckAnchors();
            refreshDoorwayCache(level);
        } else {
            cachedDoorwayOpen = false;
            CACHED_DOORWAY_INTERIOR_DOORS.clear();
            for (TardisExteriorBlockEntity exterior : OPEN_EXTERIORS) {
                // The last open exterior with a synced position wins. The anchor dimension is left
                // unchanged here.
                if (exterior.syncedInteriorDoorPos() != null) {
                    stickyInteriorDoorPos = exterior.syncedInteriorDoorPos();
                }
            }
        }

        // Tracked falling shells that are phasing; only scanned outside an interior.
        if (!inInterior) {
            TrackedShells.forEach(level, falling -> {
                if (falling.phase() == 0) {
                    return;
                }
                UUID fallingId = falling.tardisId();
                if (fallingId == null) {
                    return;
                }
                long phaseEnd = falling.phaseEndGameTime();
                // A non-positive end time means none was synced, so one is derived. Example: game
                // time 1000, duration 60, elapsed 20 gives 1040. Elapsed time beyond the duration
                // clamps to the current time.
                if (phaseEnd <= 0L) {
                    int dur = falling.phaseDuration();
                    int elapsed = falling.phaseElapsedTicks();
                    phaseEnd = level.getGameTime() + Math.max(0L, (long) dur - elapsed);
                }
                PHASING.put(fallingId, new PhasingSource(falling.position(), falling.phase(), falling.exteriorTypeId(),
                        falling.flightSoundRoot(), falling.landSoundRoot(),
                        falling.phaseProgress(0f), phaseEnd, falling.phaseDuration()));
                rememberStickyPhasing(fallingId, PHASING.get(fallingId));
            });
        }
        // Expired entries are dropped again before merging. putIfAbsent lets this scan's fresh
        // sources win over sticky copies, so sticky entries only fill in shells not seen this
        // time.
        expireStickyPhasing();
        for (var entry : STICKY_PHASING.entrySet()) {
            PHASING.putIfAbsent(entry.getKey(), entry.getValue());
        }
    }

    private static void rememberStickyPhasing(java.util.UUID id, PhasingSource src) {
        STICKY_PHASING.put(id, src);
        STICKY_UNTIL_TICK.put(id, clientAge + PHASING_STICKY_EXTRA_TICKS);
    }

    private static void expireStickyPhasing() {
        // Deadlines are removed first; the sources are then pruned to match, which keeps the two
        // maps holding the same keys.
        STICKY_UNTIL_TICK.entrySet().removeIf(e -> clientAge > e.getValue());
        STICKY_PHASING.keySet().removeIf(id -> !STICKY_UNTIL_TICK.containsKey(id));
    }

    /**
     * Flight states 1 and 2 rescan most often, 0 or no door least often, and any other state in
     * between.
     */
    private static int rescanInterval() {
        if (primaryFlightDoor == null) {
            return RESCAN_INTERVAL_IDLE;
        }
        return switch (primaryFlightDoor.flightState()) {
            case 1, 2 -> RESCAN_INTERVAL_FLIGHT;
            case 0 -> RESCAN_INTERVAL_IDLE;
            default -> RESCAN_INTERVAL_ACTIVE;
        };
    }

    private static void clear() {
        INTERIOR_DOORS.clear();
        OPEN_EXTERIORS.clear();
        VESTIBULES.clear();
        PHASING.clear();
        STICKY_PHASING.clear();
        STICKY_UNTIL_TICK.clear();
        CACHED_DOORWAY_INTERIOR_DOORS.clear();
        primaryFlightDoor = null;
        cachedDoorwayOpen = false;
        // Sticky anchors are kept here; clearClientState() resets them.
        staleTicks = RESCAN_INTERVAL_IDLE;
    }

    private static void updateStickyTuckAnchors() {
        for (TardisInteriorDoorBlockEntity door : INTERIOR_DOORS) {
            // When several doors were scanned, the last one in the list becomes the anchor.
            stickyInteriorDoorPos = door.getBlockPos();
            if (door.getLevel() != null) {
                stickyInteriorDimension = door.getLevel().dimension();
            }
        }
    }

    /** Caches the scanned interior doors and whether any exterior or door block shows open. */
    private static void refreshDoorwayCache(ClientLevel level) {
        CACHED_DOORWAY_INTERIOR_DOORS.clear();
        CACHED_DOORWAY_INTERIOR_DOORS.addAll(INTERIOR_DOORS);
        // The door blocks are checked against the level's current block state, not against state
        // cached on the block entity.
        boolean open = !OPEN_EXTERIORS.isEmpty();
        if (!open) {
            for (TardisInteriorDoorBlockEntity door : CACHED_DOORWAY_INTERIOR_DOORS) {
                if (TardisExteriorBlock.anyDoorOpen(level.getBlockState(door.getBlockPos()))) {
                    open = true;
                    break;
                }
            }
        }
        cachedDoorwayOpen = open;
    }

    /** Loads the chunks around the sticky interior anchor when a load is pending or an anchor is known. */
    public static void ensureTuckedAnchorChunksLoaded(ClientLevel level) {
        // Returns early only when nothing is pending and no anchor is known; without an anchor the
        // load does nothing.
        if (!tuckAnchorLoadPending && postReloadRefreshTicks <= 0 && stickyInteriorDoorPos == null) {
            return;
        }
        loadTuckedAnchorChunks(level);
    }

    /**
     * Loads the anchor chunks in the primary client level and in every
     * ImmersivePortals secondary client level that is a TARDIS interior.
     */
    public static void ensureTuckedAnchorChunksLoadedForLighting() {
        Minecraft mc = Minecraft.getInstance();
        if (stickyInteriorDoorPos == null) {
            return;
        }
        if (mc.level instanceof ClientLevel primary && isTardisInterior(primary.dimension())) {
            loadTuckedAnchorChunks(primary);
        }
        for (ClientLevel secondary : com.garnelia.gallifreyslegacy.compat.flywheel.ImmersivePortalsClientWorldHelper
                .secondaryClientLevels()) {
            if (isTardisInterior(secondary.dimension())) {
                loadTuckedAnchorChunks(secondary);
            }
        }
    }

    private static void loadTuckedAnchorChunks(ClientLevel level) {
        if (stickyInteriorDoorPos != null) {
            // getChunk loads the chunk if needed. The 2-block offsets only reach a neighbour chunk
            // when the anchor lies within 2 blocks of a chunk edge; x = 15 reaches chunk x 1
            // through x = 17.
            level.getChunk(stickyInteriorDoorPos);
            level.getChunk(stickyInteriorDoorPos.offset(2, 0, 0));
            level.getChunk(stickyInteriorDoorPos.offset(-2, 0, 0));
            level.getChunk(stickyInteriorDoorPos.offset(0, 0, 2));
            level.getChunk(stickyInteriorDoorPos.offset(0, 0, -2));
        }
    }

    /** Always false. */
    public static boolean isTuckedInterior(@Nullable ClientLevel level) {
        return false;
    }

    /**
     * True when the player's feet or eyes are inside the occupancy box of any
     * scanned vestibule shell in the player's dimension.
     */
    public static boolean playerInVestibulePocket(@Nullable LocalPlayer player) {
        if (player == null || VESTIBULES.isEmpty()) {
            return false;
        }
        Vec3 feet = player.position();
        Vec3 eye = player.getEyePosition();
        for (TardisExteriorBlockEntity shell : VESTIBULES) {
            // The list holds block entities from the last scan, which may have been removed since.
            if (shell.isRemoved() || shell.getLevel() == null) {
                continue;
            }
            if (player.level() == null
                    || !shell.getLevel().dimension().equals(player.level().dimension())) {
                continue;
            }
            AABB box = vestibuleOccupancy(shell);
            if (box.contains(feet) || box.contains(eye)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return {@code 0.0} when the local player is in a vestibule pocket,
     *         otherwise the straight-line distance from {@code ear} to
     *         {@code interiorAnchor}.
     */
    public static double interiorAcousticDistance(net.minecraft.world.phys.Vec3 ear,
                                                   net.minecraft.world.phys.Vec3 interiorAnchor) {
        if (playerInVestibulePocket(net.minecraft.client.Minecraft.getInstance().player)) {
            return 0.0;
        }
        return Math.sqrt(ear.distanceToSqr(interiorAnchor));
    }

    /** The shell's slot bounds for its facing and exterior type, inflated by {@link #VESTIBULE_OCCUPANCY_INFLATE}. */
    private static AABB vestibuleOccupancy(TardisExteriorBlockEntity shell) {
        net.minecraft.world.level.block.state.BlockState state = shell.getBlockState();
        // A state without FACING falls back to NORTH.
        net.minecraft.core.Direction facing = state.hasProperty(TardisExteriorBlock.FACING)
                ? state.getValue(TardisExteriorBlock.FACING) : net.minecraft.core.Direction.NORTH;
        return com.garnelia.gallifreyslegacy.model.TardisExteriorShapes
                .shellSlotBounds(shell.getBlockPos(), facing, shell.exteriorType()).inflate(VESTIBULE_OCCUPANCY_INFLATE);
    }

    /**
     * Scans the chunk holding {@code pos} for interior doors and open
     * exteriors that the area scan did not already find.
     */
    private static void scanAnchorChunk(ClientLevel level, @Nullable BlockPos pos, boolean loadChunk) {
        if (pos == null) {
            return;
        }
        LevelChunk chunk = chunkAt(level, pos, loadChunk);
        if (chunk == null) {
            return;
        }
        for (BlockEntity be : chunk.getBlockEntities().values()) {
            if (be instanceof TardisInteriorDoorBlockEntity door) {
                // Matched by block position, because the anchor chunk may already lie inside the
                // scan radius.
                if (door.tardisId() == null || containsInteriorDoor(door)) {
                    continue;
                }
                addInteriorDoor(door);
            } else if (be instanceof TardisExteriorBlockEntity exterior) {
                UUID id = exterior.tardisId();
                // Vestibules are skipped here and are not added to VESTIBULES either.
                if (id == null || exterior.isVestibule()) {
                    continue;
                }
                if (TardisExteriorBlock.anyDoorOpen(exterior.getBlockState())
                        && !containsOpenExterior(exterior)) {
                    OPEN_EXTERIORS.add(exterior);
                }
            }
        }
    }

    private static boolean containsInteriorDoor(TardisInteriorDoorBlockEntity door) {
        for (TardisInteriorDoorBlockEntity existing : INTERIOR_DOORS) {
            if (existing.getBlockPos().equals(door.getBlockPos())) {
                return true;
            }
        }
        return false;
    }

    private static boolean containsOpenExterior(TardisExteriorBlockEntity exterior) {
        for (TardisExteriorBlockEntity existing : OPEN_EXTERIORS) {
            if (existing.getBlockPos().equals(exterior.getBlockPos())) {
                return true;
            }
        }
        return false;
    }

    /** Resets all scan state, including the sticky anchors. */
    public static void clearClientState() {
        clear();
        // Together with the null dimension, this makes the next tick rescan.
        lastChunk = ChunkPos.ZERO;
        lastDimension = null;
        stickyInteriorDoorPos = null;
        stickyInteriorDimension = null;
        postReloadRefreshTicks = 0;
        tuckAnchorLoadPending = false;
        com.garnelia.gallifreyslegacy.portal.TardisPortalManager.clearClientRenderPortalCache();
    }

    /** Resets the rescan throttle and rescans immediately. */
    public static void forceRescan() {
        staleTicks = RESCAN_INTERVAL_IDLE;
        lastChunk = new ChunkPos(Integer.MIN_VALUE, Integer.MIN_VALUE);
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        LocalPlayer player = mc.player;
        if (level != null && player != null) {
            rescan(mc, level, player);
        }
    }

    private static final List<TardisInteriorDoorBlockEntity> CACHED_DOORWAY_INTERIOR_DOORS = new ArrayList<>();

    /** Whether the last interior scan found an open doorway. */
    public static boolean hasOpenDoorway(ClientLevel level) {
        return cachedDoorwayOpen;
    }

    /** Interior doors cached by the last interior scan. */
    public static List<TardisInteriorDoorBlockEntity> doorwayInteriorDoors(ClientLevel level) {
        // The returned view is backed by the cached list, so the next interior scan changes what
        // callers see.
        return CACHED_DOORWAY_INTERIOR_DOORS.isEmpty()
                ? List.of()
                : Collections.unmodifiableList(CACHED_DOORWAY_INTERIOR_DOORS);
    }

    @Nullable
    private static LevelChunk chunkAt(ClientLevel level, BlockPos pos, boolean loadChunk) {
        // An arithmetic shift floors negative coordinates, so x = -1 maps to chunk -1.
        int cx = pos.getX() >> 4;
        int cz = pos.getZ() >> 4;
        // With loadChunk false, an unloaded chunk yields null instead of being loaded.
        return loadChunk ? level.getChunk(cx, cz) : level.getChunkSource().getChunkNow(cx, cz);
    }

    public static boolean isTardisInterior(ResourceKey<Level> dimension) {
        if (ImmersivePortalsIntegration.isClientTardisDimension(dimension)) {
            return true;
        }
        return TardisDimensionHelper.isInteriorDimension(dimension);
    }

    public static boolean isPlayerInTardisInterior() {
        LocalPlayer player = Minecraft.getInstance().player;
        return player != null && player.level() != null && isTardisInterior(player.level().dimension());
    }

    public static List<TardisInteriorDoorBlockEntity> interiorDoors() {
        return INTERIOR_DOORS.isEmpty() ? List.of() : Collections.unmodifiableList(INTERIOR_DOORS);
    }

    public static List<TardisExteriorBlockEntity> openExteriors() {
        return OPEN_EXTERIORS.isEmpty() ? List.of() : Collections.unmodifiableList(OPEN_EXTERIORS);
    }

    public static java.util.Map<java.util.UUID, PhasingSource> phasingSources() {
        // The returned view is backed by PHASING and is cleared and refilled on every rescan.
        return PHASING.isEmpty() ? java.util.Map.of() : Collections.unmodifiableMap(PHASING);
    }

    /** Last known interior door anchor - outdoor scans never clear it. */
    @Nullable
    public static BlockPos stickyInteriorDoorPos() {
        return stickyInteriorDoorPos;
    }

    @Nullable
    public static ResourceKey<Level> stickyInteriorDimension() {
        return stickyInteriorDimension;
    }

    @Nullable
    public static TardisInteriorDoorBlockEntity primaryFlightDoor() {
        return primaryFlightDoor;
    }

    public static float hullHealthPercent() {
        // Inside: the primary flight door's synced value; otherwise the nearest scanned shell's.
        if (isPlayerInTardisInterior() && primaryFlightDoor != null) {
            return primaryFlightDoor.syncedHullHealthPercent();
        }
        return nearbyHullKnown ? nearbyHullPercent : 100f;
    }

    private static void addInteriorDoor(TardisInteriorDoorBlockEntity door) {
        INTERIOR_DOORS.add(door);
        // On a tie the existing primary door is kept.
        if (primaryFlightDoor == null || door.flightState() > primaryFlightDoor.flightState()) {
            primaryFlightDoor = door;
        }
    }
}
