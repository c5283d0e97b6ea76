package com.garnelia.gallifreyslegacy.client.light;

import com.garnelia.gallifreyslegacy.TardisMod;
import com.garnelia.gallifreyslegacy.block.TardisDoorInserterBlock;
import com.garnelia.gallifreyslegacy.block.TardisDoorProxyBlock;
import com.garnelia.gallifreyslegacy.block.TardisExteriorBlock;
import com.garnelia.gallifreyslegacy.block.TardisInteriorDoorBlock;
import com.garnelia.gallifreyslegacy.block.TardisInteriorPortalFrameBlock;
import com.garnelia.gallifreyslegacy.client.ClientTardisPortals;
import com.garnelia.gallifreyslegacy.client.TardisClientScan;
import com.garnelia.gallifreyslegacy.config.TardisConfig;
import com.garnelia.gallifreyslegacy.integration.ImmersivePortalsIntegration;
import com.garnelia.gallifreyslegacy.portal.TardisPortalManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import qouteall.imm_ptl.core.ClientWorldLoader;
import qouteall.imm_ptl.core.portal.Portal;

/**
 * Carries light from the far side of open TARDIS portals onto the blocks around the near side
 * of the doorway.
 */
public final class PortalLightBridge {

    /** How far around the player to look for TARDIS portals. */
    private static final double SEARCH_RANGE = 96;
    /** Search range around a portal's far end. */
    private static final double PAIR_RANGE = 8;
    /** Depths in front of the portal plane probed for the threshold block, nearest first. */
    private static final double[] NEAR_DEPTHS = {0.6, 1.4, 2.4};
    /** How far beyond the aperture plane to look for the light that falls through it. */
    private static final double FAR_DEPTH = 0.8;
    /** Half-extent of the emitter scan around the far-side anchor. */
    private static final int SCAN = 15;
    /** Most light sources carried across one portal. */
    private static final int MAX_SOURCES = 48;
    /** Client ticks between recomputes. */
    private static final int REFRESH_INTERVAL = 10;
    /** Farthest a source may project onto the near side and still seed light there. */
    private static final double MAX_PROJECT_DISTANCE = 20;

    /** Set while this class samples real light, so the carried light does not feed back into itself. */
    private static final ThreadLocal<Boolean> BYPASS = ThreadLocal.withInitial(() -> Boolean.FALSE);

    /** A light carried through a portal, placed on the near side with its colour. */
    public record DoorGlow(int portalId, ResourceKey<Level> dimension, double x, double y, double z,
                           int level, float red, float green, float blue) {}

    /** A far-side light source's block state, marked where its light lands on the near side. */
    public record ShadowMark(ResourceKey<Level> dimension, BlockPos pos, BlockState state) {}

    /**
     * Carried light per level: block light in the low nibble and sky light in the next nibble,
     * keyed by block position.
     */
    private static volatile Map<Level, Map<Long, Integer>> spill = Map.of();

    /** Shadow marks from the last sample. */
    private static volatile List<ShadowMark> marks = List.of();

    /** Dirty boxes owed to renderers that were not ready when the spill changed. */
    private static final Map<ResourceKey<Level>, int[]> PENDING_REBUILD = new ConcurrentHashMap<>();

    private static boolean loggedFailure;
    private static boolean announced;
    private static int refreshTick;
    /** Whether only vestibule portals were near at the last tick. */
    private static boolean porchLightHeld;

    private PortalLightBridge() {}

    /** True while this class samples light, so we pass real light through untouched. */
    public static boolean bypass() {
        return Boolean.TRUE.equals(BYPASS.get());
    }

    /** Block light at {@code pos} carried in by an open portal. */
    public static int blockLight(Level level, BlockPos pos) {
        return channel(level, pos, false);
    }

    /** Sky light at {@code pos} carried in by an open portal that looks onto open sky. */
    public static int skyLight(Level level, BlockPos pos) {
        return channel(level, pos, true);
    }

    /** A packed lightmap value with the carried light folded in. */
    public static int shadePacked(Level level, BlockPos pos, int packed) {
        // The vanilla packed lightmap holds block light in bits 4 to 7 and sky light in bits 20 to
        // 23. For example, 0x00F00050 reads as block 5 and sky 15, and LightTexture.pack puts them
        // back in the same places.
        int block = PortalLightSpread.brighter((packed >> 4) & 15, blockLight(level, pos));
        int sky = PortalLightSpread.brighter((packed >> 20) & 15, skyLight(level, pos));
        return LightTexture.pack(block, sky);
    }

    /** Shadow marks from the last sample. */
    public static List<ShadowMark> shadowMarks() {
        return marks;
    }

    /**
     * Resets published light, marks, owed rebuilds and the porch flag. The log flags are kept.
     */
    public static void clear() {
        spill = Map.of();
        marks = List.of();
        PENDING_REBUILD.clear();
        porchLightHeld = false;
        PortalLightVeil.clear();
    }

    /** Recompute the carried light and schedule the blocks it touches for rebuild. */
    public static void clientTick(Minecraft minecraft) {
        if (minecraft == null || minecraft.level == null || minecraft.player == null) {
            // Without a level or player, all published state is dropped.
            clear();
            return;
        }
        if (!enabled()) {
            porchLightHeld = false;
            // Publishing empty maps marks every previously lit cell dirty, so turning the bridge
            // off darkens the doorway.
            publish(Map.of(), List.of(), List.of());
            flushRebuild(minecraft.level);
            return;
        }
        refreshTick++;
        // With nothing carried and no doorway known, sampling is skipped, but owed rebuild boxes
        // are still flushed.
        if (!doorwayLit() && !nearbyDoorway(minecraft)) {
            porchLightHeld = false;
            flushRebuild(minecraft.level);
            return;
        }
        DoorwayPresence presence = doorwayPresence(minecraft);
        if (!presence.worldDoor && presence.porch) {
            // Porch-only light is sampled on the first tick it is seen, then only every
            // REFRESH_INTERVAL ticks while it stays porch-only.
            boolean due = !porchLightHeld || refreshTick % REFRESH_INTERVAL == 0;
            porchLightHeld = true;
            if (!due) {
                flushRebuild(minecraft.level);
                return;
            }
            sampleAndPublish(minecraft);
            return;
        }
        porchLightHeld = false;
        // On ticks between refreshes, a doorway still lit with no world door near is cleared at
        // once. Any other lit state, or no world door at all, only flushes. With nothing lit and a
        // world door near, the tick falls through and samples at once, so a door that has just
        // come near does not wait for the interval.
        if (refreshTick % REFRESH_INTERVAL != 0) {
            if (doorwayLit() && !presence.worldDoor) {
                // No world door is near any more: drop the carried light right away.
                publish(Map.of(), List.of(), List.of());
                flushRebuild(minecraft.level);
                return;
            }
            if (doorwayLit() || !presence.worldDoor) {
                flushRebuild(minecraft.level);
                return;
            }
        }
        sampleAndPublish(minecraft);
    }

    private static void sampleAndPublish(Minecraft minecraft) {
        // While set, channel() returns 0, so the light read during sampling is the world's own and
        // not last sample's carried light fed back in.
        BYPASS.set(Boolean.TRUE);
        Sample sample;
        try {
            sample = compute(minecraft);
        } catch (Throwable failure) {
            // Only the first failure is logged. clear() never resets this flag.
            if (!loggedFailure) {
                loggedFailure = true;
                TardisMod.LOGGER.warn("Portal light bridge failed; keeping the last doorway light", failure);
            }
            // Keep the last good spill rather than flashing the doorway to dark.
            BYPASS.set(Boolean.FALSE);
            flushRebuild(minecraft.level);
            return;
        } finally {
            BYPASS.set(Boolean.FALSE);
        }
        if (!announced && !sample.glows.isEmpty()) {
            announced = true;
            TardisMod.LOGGER.info("Doorway light is carrying {} source(s) through open TARDIS portals",
                    sample.glows.size());
        }
        publish(sample.spill, sample.glows, sample.marks);
        flushRebuild(minecraft.level);
    }

    /**
     * Marks the pending dirty box of the current client level for rebuild. The box is kept until
     * a rebuild has been scheduled.
     */
    public static void flushRebuild(Level level) {
        // Only the current client level is flushed. Boxes for other dimensions stay pending until
        // that level is current.
        if (level == null || Minecraft.getInstance().level != level) {
            return;
        }
        int[] box = PENDING_REBUILD.get(level.dimension());
        if (box == null) return;
        // Under Sodium, vanilla dirty marking alone does not count; the Sodium rebuild must be scheduled.
        boolean sodium = SodiumLightRebuild.present();
        boolean scheduled = false;
        LevelRenderer renderer = rendererFor(level);
        if (renderer != null) {
            try {
                renderer.setBlocksDirty(box[0], box[1], box[2], box[3], box[4], box[5]);
                scheduled = !sodium;   // report false under Sodium so the real rebuild runs
            } catch (Throwable ignored) {
                scheduled = false;
            }
        }
        if (sodium) {
            if (SodiumLightRebuild.schedule(level, box)) scheduled = true;
        }
        // The box is dropped only once a rebuild was scheduled. Under Sodium, that means only when
        // SodiumLightRebuild.schedule returned true; otherwise it is retried on the next flush.
        if (scheduled) PENDING_REBUILD.remove(level.dimension());
    }

    /** The light this mod is carrying across an open doorway, if it is carrying any. */
    private static boolean doorwayLit() {
        return !spill.isEmpty() || !marks.isEmpty();
    }

    /** Whether any open exterior, interior door or TARDIS portal within the search range is known. */
    private static boolean nearbyDoorway(Minecraft minecraft) {
        if (!TardisClientScan.openExteriors().isEmpty() || !TardisClientScan.interiorDoors().isEmpty()) {
            return true;
        }
        if (minecraft.player == null || minecraft.level == null) return false;
        double rangeSq = SEARCH_RANGE * SEARCH_RANGE;
        Vec3 player = minecraft.player.position();
        // A one-element array lets the lambda set the flag. Iteration does not stop early.
        final boolean[] near = {false};
        ClientTardisPortals.forEach(minecraft.level, portal -> {
            if (!near[0] && portal.position().distanceToSqr(player) <= rangeSq) near[0] = true;
        });
        return near[0];
    }

    /** Which kinds of TARDIS portal are near: vestibule (porch) portals, or any other. */
    private static DoorwayPresence doorwayPresence(Minecraft minecraft) {
        List<Portal> portals = new ArrayList<>();
        collect(minecraft.level, minecraft.player.position(), SEARCH_RANGE, portals);
        includeFarEnds(portals);
        boolean worldDoor = false;
        boolean porch = false;
        for (Portal portal : portals) {
            String tag = portal.portalTag;
            // A tag ending ":vestibule" marks a porch; every other portal, including an untagged
            // one, counts as a world door.
            if (tag != null && tag.endsWith(":vestibule")) porch = true;
            else worldDoor = true;
        }
        return new DoorwayPresence(worldDoor, porch);
    }

    private record DoorwayPresence(boolean worldDoor, boolean porch) {}

    /** Adds the portals near the far end of each found portal (the first 32 only). */
    private static void includeFarEnds(List<Portal> portals) {
        // The cap counts list positions and the list grows as far ends are collected, so portals
        // appended here are also visited while they fall within the first 32.
        for (int i = 0; i < portals.size() && i < 32; i++) {
            Portal portal = portals.get(i);
            Level dest = destination(portal);
            if (dest == null) continue;
            collect(dest, portal.getDestPos(), PAIR_RANGE, portals);
        }
    }

    private static boolean enabled() {
        try {
            // Treated as disabled when the config value cannot be read yet.
            return TardisConfig.PORTAL_LIGHT_BRIDGE.get();
        } catch (IllegalStateException ex) {
            return false;
        }
    }

    private static int channel(Level level, BlockPos pos, boolean sky) {
        // Returns 0 during sampling, for a null level or position, and on any non-client level.
        if (bypass() || level == null || pos == null || !level.isClientSide()) {
            return 0;
        }
        Map<Long, Integer> cells = spill.get(level);
        if (cells == null) {
            return 0;
        }
        int packed = cells.getOrDefault(pos.asLong(), 0);
        // A spill cell holds block light in bits 0 to 3 and sky light in bits 4 to 7. For example,
        // 0x3A reads as block 10 and sky 3.
        int value = sky ? (packed >> 4) & 15 : packed & 15;
        if (value <= 0 && isDoorStructure(level.getBlockState(pos))) {
            // A door block without carried light of its own takes the brightest neighbouring cell.
            for (Direction direction : Direction.values()) {
                int neighbor = cells.getOrDefault(pos.relative(direction).asLong(), 0);
                int c = sky ? (neighbor >> 4) & 15 : neighbor & 15;
                if (c > value) value = c;
            }
        }
        return value;
    }

    private static Sample compute(Minecraft minecraft) {
        Vec3 camera = minecraft.player.position();
        List<Portal> portals = new ArrayList<>();
        collect(minecraft.level, camera, SEARCH_RANGE, portals);
        includeFarEnds(portals);

        Map<Level, Map<Long, Integer>> built = new HashMap<>();
        List<DoorGlow> glows = new ArrayList<>();
        List<ShadowMark> builtMarks = new ArrayList<>();

        // Cross-dimension portals first, so the others can read the light they carried.
        portals.sort(Comparator.comparingInt(p -> crossesDimension(p) ? 0 : 1));
        for (Portal portal : portals) {
            contribute(portal, built, glows, builtMarks);
        }

        // Levels with no lit cells are dropped. The immutable copies are swapped in whole, so
        // readers of the volatile field see either the old map or the new one, never a map being
        // filled.
        Map<Level, Map<Long, Integer>> frozen = new HashMap<>();
        for (Map.Entry<Level, Map<Long, Integer>> entry : built.entrySet()) {
            if (entry.getValue().isEmpty()) {
                continue;
            }
            frozen.put(entry.getKey(), Map.copyOf(entry.getValue()));
        }
        return new Sample(frozen.isEmpty() ? Map.of() : Map.copyOf(frozen), List.copyOf(glows), List.copyOf(builtMarks));
    }

    /** The result of one sample: the carried light, its glows and its shadow marks. */
    private record Sample(Map<Level, Map<Long, Integer>> spill, List<DoorGlow> glows,
                          List<ShadowMark> marks) {}

    /** The visible TARDIS portals within range, skipping scanner portals. */
    private static void collect(Level level, Vec3 center, double range, List<Portal> out) {
        if (level == null || center == null || !level.isClientSide()) return;
        double rangeSq = range * range;
        // Set as soon as the index yields any portal for this level, even one filtered out. The
        // entity query below runs only when the index yielded none.
        final boolean[] indexed = {false};
        ClientTardisPortals.forEach(level, portal -> {
            indexed[0] = true;
            if (!portal.isAlive() || !portal.isVisible() || contains(out, portal)) return;
            if (portal.position().distanceToSqr(center) > rangeSq) return;
            String tag = portal.portalTag;
            // Portals tagged as scanners carry no light.
            if (tag != null && tag.contains(":scanner:")) return;
            out.add(portal);
        });
        if (indexed[0]) return;
        AABB box = new AABB(center, center).inflate(range);
        for (Portal portal : level.getEntitiesOfClass(Portal.class, box, TardisPortalManager::isTardisPortalEntity)) {
            if (!portal.isAlive() || !portal.isVisible() || contains(out, portal)) continue;
            String tag = portal.portalTag;
            if (tag != null && tag.contains(":scanner:")) continue;
            out.add(portal);
        }
    }

    private static boolean contains(List<Portal> portals, Portal portal) {
        // Compares identity, not equals.
        for (Portal existing : portals) if (existing == portal) return true;
        return false;
    }

    private static void contribute(Portal portal, Map<Level, Map<Long, Integer>> built,
                                   List<DoorGlow> glows, List<ShadowMark> builtMarks) {
        Level near = portal.level();
        Level dest = destination(portal);
        Vec3 normal = portal.getNormal();
        // A zero-length normal cannot give a facing.
        if (near == null || dest == null || normal == null || normal.lengthSqr() < 1.0e-8) {
            return;   // nothing to carry
        }
        Vec3 facing = normal.normalize();
        // Each half-size is at least 0.05, so a degenerate portal still has an aperture.
        double halfW = Math.max(0.05, portal.getWidth() * 0.5);
        double halfH = Math.max(0.05, portal.getHeight() * 0.5);
        Vec3 origin = portal.getOriginPos();

        // Null when none of the probe depths is in a loaded chunk.
        BlockPos threshold = firstPassable(near, origin, facing);
        if (threshold == null || !chunkLoaded(near, threshold)) {
            return;
        }

        List<Found> sources = new ArrayList<>();
        int bestSky = sampleAperture(portal, dest, facing, halfW, halfH, sources, built);
        scanEmitters(portal, dest, origin, facing, sources);
        // Nothing is carried without a source or sky light above 1.
        if (sources.isEmpty() && bestSky <= 1) {
            return;
        }
        // Brightest first, then nearest. Only the first MAX_SOURCES are kept.
        sources.sort(Comparator.comparingInt(Found::level).reversed().thenComparingInt(Found::manhattan));
        if (sources.size() > MAX_SOURCES) {
            sources.subList(MAX_SOURCES, sources.size()).clear();
        }

        Vec3 axisW = portal.getAxisW();
        Vec3 axisH = portal.getAxisH();
        // Cells in unloaded chunks block, and door structure never blocks. Otherwise a cell blocks
        // when PortalAperture.behindOpening reports it.
        PortalLightSpread.Blocked blocked = pos -> {
            if (!chunkLoaded(near, pos)) {
                return true;   // carry nothing that cannot be followed
            }
            if (isDoorStructure(near.getBlockState(pos))) {
                return false;
            }
            return PortalAperture.behindOpening(pos, origin, facing, axisW, axisH, halfW, halfH);
        };
        // Unloaded cells are fully opaque, and door structure is clear.
        PortalLightSpread.Opacity opacity = pos -> {
            if (!chunkLoaded(near, pos)) {
                return 15;
            }
            if (isDoorStructure(near.getBlockState(pos))) {
                // A doorway's structure and leaf receive the light instead of blocking it.
                return 0;
            }
            return near.getBlockState(pos).getLightBlock(near, pos);
        };

        Map<Long, Integer> blockMap = new HashMap<>();
        Map<Long, Integer> skyMap = new HashMap<>();
        int bestArriving = 0;
        Map<Long, ShadowMark> markAt = new HashMap<>();
        for (Found source : sources) {
            Placement place = place(portal, origin, facing, axisW, axisH, halfW, halfH, threshold, source);
            // The strongest source after distance loss. For example, level 14 at manhattan 5 gives
            // 9.
            bestArriving = Math.max(bestArriving, Math.max(0, source.level - source.manhattan));
            if (place.level <= 0) {
                continue;
            }
            // Held lights mark only their seed cell; block and aperture sources flood outward.
            if (!source.flood) {
                blockMap.merge(place.pos().asLong(), place.level, Math::max);
            } else {
                PortalLightSpread.spread(place.pos(), place.level, opacity, blocked, blockMap);
            }
            Vec3 at = Vec3.atCenterOf(place.pos());
            glows.add(new DoorGlow(lightId(portal.getId(), source.pos.asLong()), near.dimension(),
                    at.x, at.y, at.z, place.level, source.color[0], source.color[1], source.color[2]));
            if (source.state != null && !source.state.isAir()) {
                long key = place.pos().asLong();
                ShadowMark existing = markAt.get(key);
                // Sources are sorted brightest first, so the first mark at a place stays.
                if (existing == null) {
                    markAt.put(key, new ShadowMark(near.dimension(), place.pos(), source.state));
                }
            }
        }
        // The threshold is also flooded with the strongest arriving light, so the doorway is lit
        // even when every source seeded elsewhere.
        if (bestArriving > 1) {
            PortalLightSpread.spread(threshold, bestArriving, opacity, blocked, blockMap);
        }
        if (bestSky > 1) {
            // Sky light seeds one level below the brightest sky seen, so sky 15 enters the
            // threshold at 14. The glow itself keeps the full level.
            PortalLightSpread.spread(threshold, bestSky - 1, opacity, blocked, skyMap);
            Vec3 at = Vec3.atCenterOf(threshold);
            // A fixed salt gives the daylight glow an id apart from the portal's source glows.
            glows.add(new DoorGlow(lightId(portal.getId(), 5370206L), near.dimension(),
                    at.x, at.y, at.z, bestSky, EmitterColor.DAYLIGHT[0],
                    EmitterColor.DAYLIGHT[1], EmitterColor.DAYLIGHT[2]));
        }
        // Door blocks around the threshold get the carried light too, so the frame is not left dark.
        stainStructure(near, threshold, bestArriving, Math.max(0, bestSky - 1), blockMap, skyMap);
        builtMarks.addAll(markAt.values());
        merge(built, near, blockMap, skyMap);
    }

    /** Gives nearby door blocks the carried light, falling off with manhattan distance. */
    private static void stainStructure(Level level, BlockPos around, int blockLevel, int skyLevel,
                                       Map<Long, Integer> blockMap, Map<Long, Integer> skyMap) {
        if (blockLevel <= 0 && skyLevel <= 0) return;
        // The box reaches 3 blocks sideways, 1 below and 5 above the threshold.
        BlockPos min = around.offset(-3, -1, -3);
        BlockPos max = around.offset(3, 5, 3);
        for (BlockPos cursor : BlockPos.betweenClosed(min, max)) {
            if (!chunkLoaded(level, cursor) || !isDoorStructure(level.getBlockState(cursor))) continue;
            int dist = around.distManhattan(cursor);
            long key = cursor.asLong();
            // Falls off one level per manhattan step. For example, block 9 at distance 4 gives 5.
            // Cells at or beyond the level's distance get nothing.
            if (blockLevel > dist) blockMap.merge(key, blockLevel - dist, Math::max);
            if (skyLevel > dist) skyMap.merge(key, skyLevel - dist, Math::max);
        }
    }

    /** Every lamp visible through the opening, plus the strongest sky falling through it. */
    private static int sampleAperture(Portal portal, Level dest, Vec3 facing, double halfW, double halfH,
                                      List<Found> sources, Map<Level, Map<Long, Integer>> built) {
        // Sample steps: 1 to 4 across and 1 to 6 up, one per started block of size.
        int stepsW = Mth.clamp((int) Math.ceil(portal.getWidth()), 1, 4);
        int stepsH = Mth.clamp((int) Math.ceil(portal.getHeight()), 1, 6);
        int bestSky = 0;
        int bestBlock = 0;
        // The brightest emitter seen through the opening and where it was seen.
        BlockState brightest = null;
        BlockPos brightestPos = null;

        for (int ix = 0; ix < stepsW; ix++) {
            for (int iy = 0; iy < stepsH; iy++) {
                double u = stepsW == 1
                        ? 0.0
                        : Mth.lerp((ix + 0.5) / stepsW, -halfW + 0.12, halfW - 0.12);
                double v = stepsH == 1
                        ? 0.0
                        : Mth.lerp((iy + 0.5) / stepsH, -halfH + 0.12, halfH - 0.12);
                // A point on the aperture, pushed FAR_DEPTH along the facing and carried to the
                // far side. With width 1.5, stepsW is 2 and u takes the values -0.315 and 0.315,
                // inset 0.12 from each edge. A single step samples the centre.
                Vec3 farPoint = portal.transformPoint(portal.getPointInPlane(u, v).add(facing.scale(FAR_DEPTH)));
                BlockPos farPos = BlockPos.containing(farPoint);
                if (chunkLoaded(dest, farPos)) {
                    bestSky = Math.max(bestSky, dest.getBrightness(LightLayer.SKY, farPos));
                    Emission emission = emissionAt(dest, farPos);
                    // The state is recorded only when its emission beats the brightest light
                    // counted so far.
                    if (emission.level > bestBlock && emission.state != null) {
                        brightest = emission.state;
                        brightestPos = farPos.immutable();
                    }
                    int block = Math.max(dest.getBrightness(LightLayer.BLOCK, farPos), emission.level);
                    block = Math.max(block, carried(dest, farPos, false, built));
                    // Dynamic light is absent from vanilla's block channel.
                    block = Math.max(block, DynamicLightCompat.luminance(dest, farPos));
                    if (block > bestBlock) {
                        bestBlock = block;
                        if (brightestPos == null) brightestPos = farPos.immutable();
                    }
                    if (emission.level > 0 && emission.state != null) {
                        sources.add(new Found(farPos.immutable(), emission.state, emission.level, 1,
                                EmitterColor.rgb(emission.state, dest, farPos), true));
                    }
                }
                // Carried light is read even where the far chunk is not loaded, because it comes
                // from built and not from the world.
                bestSky = Math.max(bestSky, carried(dest, farPos, true, built));
                int carriedBlock = carried(dest, farPos, false, built);
                if (carriedBlock > bestBlock) {
                    bestBlock = carriedBlock;
                    if (brightestPos == null) brightestPos = farPos.immutable();
                }
            }
        }
        // Light carried into the cells around the far end by portals already processed is picked
        // up here, so light can chain through several doorways.
        BlockPos destAnchor = BlockPos.containing(portal.getDestPos());
        BlockPos min = destAnchor.offset(-2, -1, -2);
        BlockPos max = destAnchor.offset(2, 3, 2);
        for (BlockPos cursor : BlockPos.betweenClosed(min, max)) {
            bestSky = Math.max(bestSky, carried(dest, cursor, true, built));
            int carriedBlock = carried(dest, cursor, false, built);
            if (carriedBlock > bestBlock) {
                bestBlock = carriedBlock;
                if (brightestPos == null) brightestPos = cursor.immutable();
            }
        }
        // One combined source at the brightest level seen, at manhattan 1. It uses the warm colour
        // when no emitting state was found.
        if (bestBlock > 1 && brightestPos != null) {
            float[] color = brightest != null ? EmitterColor.rgb(brightest, dest, brightestPos)
                    : EmitterColor.WARM;
            sources.add(new Found(brightestPos, brightest, bestBlock, 1, color, true));
        }
        return bestSky;
    }

    /**
     * Every emitter within manhattan distance {@link #SCAN} of the far-side anchor, plus lights
     * held by entities near it.
     */
    private static void scanEmitters(Portal portal, Level dest, Vec3 origin, Vec3 facing, List<Found> sources) {
        Vec3 farPoint = portal.transformPoint(origin.add(facing.scale(FAR_DEPTH)));
        BlockPos anchor = BlockPos.containing(farPoint);
        // Emitters well behind the far-side direction of the portal are skipped.
        Vec3 farForward = portal.transformPoint(origin.add(facing))
                .subtract(portal.transformPoint(origin));
        // When the transformed direction vanishes, no cell is filtered.
        boolean filterHemisphere = farForward.lengthSqr() > 1.0e-6;
        if (filterHemisphere) farForward = farForward.normalize();
        Vec3 anchorCenter = Vec3.atCenterOf(anchor);
        BlockPos min = anchor.offset(-SCAN, -SCAN, -SCAN);
        BlockPos max = anchor.offset(SCAN, SCAN, SCAN);

        if (dest instanceof ClientLevel client) {
            // Sections whose palette cannot hold an emitter are skipped without visiting their blocks.
            int minCx = min.getX() >> 4;
            int maxCx = max.getX() >> 4;
            int minCz = min.getZ() >> 4;
            int maxCz = max.getZ() >> 4;
            int minSy = SectionPos.blockToSectionCoord(min.getY());
            int maxSy = SectionPos.blockToSectionCoord(max.getY());
            BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
            for (int cx = minCx; cx <= maxCx; cx++) {
                for (int cz = minCz; cz <= maxCz; cz++) {
                    LevelChunk chunk = client.getChunkSource().getChunkNow(cx, cz);
                    if (chunk == null) continue;
                    for (int sy = minSy; sy <= maxSy; sy++) {
                        if (sy < chunk.getMinSection() || sy >= chunk.getMaxSection()) continue;
                        LevelChunkSection section = chunk.getSection(chunk.getSectionIndexFromSectionY(sy));
                        // maybeHas checks the section palette, so a section is visited when any
                        // palette state passes couldEmit.
                        if (section.hasOnlyAir() || !section.getStates().maybeHas(PortalLightBridge::couldEmit)) {
                            continue;
                        }
                        // Clips the section to the scan cube.
                        int x0 = Math.max(min.getX(), cx << 4);
                        int y0 = Math.max(min.getY(), SectionPos.sectionToBlockCoord(sy));
                        int z0 = Math.max(min.getZ(), cz << 4);
                        int x1 = Math.min(max.getX(), (cx << 4) + 15);
                        int y1 = Math.min(max.getY(), SectionPos.sectionToBlockCoord(sy) + 15);
                        int z1 = Math.min(max.getZ(), (cz << 4) + 15);
                        for (int y = y0; y <= y1; y++) for (int z = z0; z <= z1; z++) cells:
                            for (int x = x0; x <= x1; x++) {
                            cursor.set(x, y, z);
                            int manhattan = anchor.distManhattan(cursor);
                            // The cube is cut down to a manhattan diamond of radius SCAN, and the
                            // anchor cell itself is skipped.
                            if (manhattan == 0 || manhattan > SCAN) continue;
                            if (filterHemisphere) {
                                Vec3 rel = Vec3.atCenterOf(cursor).subtract(anchorCenter);
                                // rel is not normalised, so this skips cells whose centre lies
                                // more than 0.35 block behind the anchor along farForward. Face
                                // neighbours, with lengthSqr exactly 1, are never skipped.
                                if (rel.lengthSqr() > 1.0 && rel.dot(farForward) < -0.35) continue cells;
                            }
                            Emission emission = emissionAt(dest, cursor);
                            if (emission.level <= 0 || emission.state == null) continue;
                            sources.add(new Found(cursor.immutable(), emission.state, emission.level, manhattan,
                                    EmitterColor.rgb(emission.state, dest, cursor), true));
                        }
                    }
                }
            }
        }
        scanHeldLights(dest, anchor, sources);
    }

    /** Conservative gate for the section scan: any state that could emit light. */
    private static boolean couldEmit(BlockState state) {
        // Emission is evaluated without world context, at the origin of an empty getter.
        return !state.isAir() && state.getLightEmission(EmptyBlockGetter.INSTANCE,
                BlockPos.ZERO) > 0;
    }

    /** Light held by entities near the anchor, and dynamic light at their positions. */
    private static void scanHeldLights(Level dest, BlockPos anchor, List<Found> sources) {
        // The block's unit box grown by SCAN on every side.
        AABB box = new AABB(anchor).inflate(SCAN);
        List<Entity> entities;
        try {
            // A failed entity query contributes no held lights.
            entities = dest.getEntities((Entity) null, box, Entity::isAlive);
        } catch (Throwable ignored) {
            return;
        }
        for (Entity entity : entities) {
            if (entity instanceof Portal) continue;
            BlockPos pos = entity.blockPosition();
            // Capped at SCAN, so distance can cost a held light at most 15 levels in place().
            int manhattan = Math.min(SCAN, anchor.distManhattan(pos));
            int dynamic = DynamicLightCompat.luminance(dest, pos);
            ItemStack stack = heldLight(entity);
            BlockState state = null;
            int held = 0;
            float[] color = EmitterColor.WARM;
            if (!stack.isEmpty() && stack.getItem() instanceof BlockItem blockItem) {
                state = blockItem.getBlock().defaultBlockState();
                held = Mth.clamp(state.getLightEmission(dest, pos), 0, 15);
                // Treated like emissionAt: an emissive-rendered block with no emission counts as
                // 12.
                if (held <= 0 && state.emissiveRendering(dest, pos)) held = 12;
                if (held > 0) color = EmitterColor.rgb(state, dest, pos);
            }
            int level = Math.max(dynamic, held);
            if (level <= 0) continue;
            sources.add(new Found(pos.immutable(), state, level, manhattan, color, false));
        }
    }

    private static ItemStack heldLight(Entity entity) {
        // An item frame lights by its displayed item. A living entity lights by its main hand, or
        // its off hand when the main hand is empty.
        if (entity instanceof ItemFrame frame) return frame.getItem();
        if (entity instanceof LivingEntity living) {
            ItemStack main = living.getMainHandItem();
            if (!main.isEmpty()) return main;
            return living.getOffhandItem();
        }
        return ItemStack.EMPTY;
    }

    private static Placement place(Portal portal, Vec3 origin, Vec3 facing, Vec3 axisW, Vec3 axisH,
                                   double halfW, double halfH, BlockPos threshold, Found source) {
        // Falls back to the threshold at level minus manhattan. For example, level 14 at manhattan
        // 5 arrives at 9.
        int arriving = Math.max(0, source.level - source.manhattan);
        BlockPos seed = threshold;
        int level = arriving;
        try {
            Vec3 near = portal.inverseTransformPoint(Vec3.atCenterOf(source.pos));
            // A source that maps back within 20 blocks of the origin, and not behind the opening,
            // seeds where it projects at its full level.
            if (near.distanceToSqr(origin) <= MAX_PROJECT_DISTANCE * MAX_PROJECT_DISTANCE) {
                BlockPos projected = BlockPos.containing(near);
                if (!PortalAperture.behindOpening(projected, origin, facing, axisW, axisH, halfW, halfH)) {
                    seed = projected;
                    level = source.level;
                }
            }
        } catch (Throwable ignored) {
            seed = threshold;
            level = arriving;
        }

        // Step an opaque seed toward the door, losing one level per step.
        Level nearLevel = portal.level();
        int guard = 0;
        // At most 4 steps, and only while the seed is fully opaque. Each step moves one block
        // toward the origin and costs one level, so 13 buried two blocks deep seeds at 11. A step
        // that lands behind the opening reverts to the threshold and the arriving level.
        while (guard++ < 4 && level > 1 && nearLevel != null && chunkLoaded(nearLevel, seed)) {
            BlockState state = nearLevel.getBlockState(seed);
            if (state.getLightBlock(nearLevel, seed) < 15) {
                break;
            }
            Vec3 towardDoor = origin.subtract(Vec3.atCenterOf(seed));
            if (towardDoor.lengthSqr() < 1.0e-4) {
                break;
            }
            seed = BlockPos.containing(Vec3.atCenterOf(seed).add(towardDoor.normalize()));
            if (PortalAperture.behindOpening(seed, origin, facing, axisW, axisH, halfW, halfH)) {
                seed = threshold;
                level = arriving;
                break;
            }
            level--;
        }
        return new Placement(seed.immutable(), Mth.clamp(level, 0, 15));
    }

    private static int lightId(int portalId, long salt) {
        // The multiplication may overflow and wrap. The result only tells glows apart.
        return portalId * 73244475 ^ Long.hashCode(salt);
    }

    private static void merge(Map<Level, Map<Long, Integer>> built, Level level,
                              Map<Long, Integer> blockMap, Map<Long, Integer> skyMap) {
        if (blockMap.isEmpty() && skyMap.isEmpty()) return;
        Map<Long, Integer> cells = built.computeIfAbsent(level, key -> new HashMap<>());
        Set<Long> keys = new HashSet<>(blockMap.keySet());
        keys.addAll(skyMap.keySet());
        for (long key : keys) {
            int block = blockMap.getOrDefault(key, 0);
            int sky = skyMap.getOrDefault(key, 0);
            // Packs one cell. For example, block 12 and sky 7 give 12 | (7 << 4) = 0x7C.
            int packed = (block & 15) | ((sky & 15) << 4);
            // Cells with no light are never stored, so every key in a spill map is lit and a
            // missing key reads as 0.
            if (packed == 0) continue;
            int previous = cells.getOrDefault(key, 0);
            // Each channel keeps the brighter of this portal's value and what earlier portals
            // left, so overlapping doorways never darken each other.
            int merged = (Math.max(block, previous & 15) & 15)
                    | ((Math.max(sky, (previous >> 4) & 15) & 15) << 4);
            cells.put(key, merged);
        }
    }

    @Nullable
    private static BlockPos firstPassable(Level level, Vec3 origin, Vec3 normal) {
        // Probes 0.6, 1.4 and 2.4 blocks out and returns the first loaded cell with light block of
        // at most 1. If none qualifies, it returns the first loaded cell; if none is loaded, null.
        BlockPos fallback = null;
        for (double depth : NEAR_DEPTHS) {
            BlockPos pos = BlockPos.containing(origin.add(normal.scale(depth)));
            if (!chunkLoaded(level, pos)) continue;
            if (fallback == null) fallback = pos;
            BlockState state = level.getBlockState(pos);
            if (state.getLightBlock(level, pos) <= 1) {
                return pos;
            }
        }
        return fallback;
    }

    /** Emitted light and the state that produces it, when it is a real block at all. */
    private static Emission emissionAt(Level level, BlockPos pos) {
        if (!chunkLoaded(level, pos)) {
            return Emission.NONE;
        }
        BlockState state = level.getBlockState(pos);
        // Door structure never counts as an emitter.
        if (isDoorStructure(state)) {
            return Emission.NONE;
        }
        int emission = Mth.clamp(state.getLightEmission(level, pos), 0, 15);
        if (emission <= 0 && state.emissiveRendering(level, pos)) {
            // Emissive-rendered blocks without light emission count as 12.
            emission = 12;
        }
        if (emission <= 0) {
            return Emission.NONE;
        }
        return new Emission(emission, state);
    }

    private record Emission(int level, @Nullable BlockState state) {
        private static final Emission NONE = new Emission(0, null);
    }

    private static boolean isDoorStructure(BlockState state) {
        Block block = state.getBlock();
        return block instanceof TardisExteriorBlock
                || block instanceof TardisInteriorDoorBlock
                || block instanceof TardisDoorProxyBlock
                || block instanceof TardisInteriorPortalFrameBlock
                || block instanceof TardisDoorInserterBlock;
    }

    /** Light answers only for loaded chunks; we carry nothing through walls we cannot follow. */
    private static boolean chunkLoaded(Level level, BlockPos pos) {
        return level.hasChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    /** Whether the portal leads into another dimension. */
    private static boolean crossesDimension(Portal portal) {
        Level near = portal.level();
        return near != null && portal.getDestDim() != null && !near.dimension().equals(portal.getDestDim());
    }

    /** Carried light at a cell, or the brightest of it and its six neighbours. */
    private static int carried(Level level, BlockPos pos, boolean sky, @Nullable Map<Level, Map<Long, Integer>> built) {
        if (built == null) return 0;
        Map<Long, Integer> cells = built.get(level);
        int best = stored(cells, pos, sky);
        if (best >= 14) return best;
        for (Direction direction : Direction.values()) {
            best = Math.max(best, stored(cells, pos.relative(direction), sky));
        }
        return best;
    }

    private static int stored(@Nullable Map<Long, Integer> cells, BlockPos pos, boolean sky) {
        if (cells == null) return 0;
        int packed = cells.getOrDefault(pos.asLong(), 0);
        return sky ? (packed >> 4) & 15 : packed & 15;
    }

    /** The world on the other side, loaded client-side or not at all. */
    @Nullable
    private static Level destination(Portal portal) {
        try {
            // The portal's own destination world is used when it is client-side. Otherwise the
            // dimension is resolved through the integration, and null comes back when neither
            // gives a client world.
            Level dest = portal.getDestWorld();
            if (dest != null && dest.isClientSide()) {
                return dest;
            }
        } catch (Throwable ignored) {
            // no client world for that dimension; fall through
        }
        try {
            if (portal.getDestDim() == null) {
                return null;
            }
            var resolved = ImmersivePortalsIntegration.clientWorldForDimension(portal.getDestDim());
            return resolved != null && resolved.isClientSide() ? resolved : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static void publish(Map<Level, Map<Long, Integer>> next, List<DoorGlow> glows,
                                List<ShadowMark> nextMarks) {
        // The diff must read the previous spill before the field is replaced below. Levels present
        // only in next are diffed against an empty map.
        Map<Level, Map<Long, Integer>> previous = spill;
        for (var entry : previous.entrySet()) {
            diff(entry.getKey(), entry.getValue(), next.get(entry.getKey()));
        }
        for (var entry : next.entrySet()) {
            if (!previous.containsKey(entry.getKey())) {
                diff(entry.getKey(), Map.of(), entry.getValue());
            }
        }
        spill = next;
        marks = nextMarks;
        PortalLightVeil.sync(glows);
    }

    /** Marks every cell whose carried light changed for rebuild. */
    private static void diff(Level level, Map<Long, Integer> oldCells, @Nullable Map<Long, Integer> newCells) {
        // A missing new map marks every old cell dirty.
        Map<Long, Integer> incoming = newCells == null ? Map.of() : newCells;
        Set<Long> keys = new HashSet<>(oldCells.keySet());
        keys.addAll(incoming.keySet());
        for (long key : keys) {
            int before = oldCells.getOrDefault(key, 0);
            int after = incoming.getOrDefault(key, 0);
            if (before == after) continue;
            noteDirty(level, BlockPos.of(key));
        }
    }

    private static void noteDirty(Level level, BlockPos pos) {
        int x = pos.getX(), y = pos.getY(), z = pos.getZ();
        PENDING_REBUILD.compute(level.dimension(), (dimension, box) -> {
            // Each changed cell widens the dirty box by one block on every side, because a cell's
            // light shows on its neighbours' faces. For example, a change at (10, 64, -3) gives x
            // 9..11, y 63..65, z -4..-2. Further cells extend the same box.
            if (box == null) return new int[] {x - 1, y - 1, z - 1, x + 1, y + 1, z + 1};
            box[0] = Math.min(box[0], x - 1); box[1] = Math.min(box[1], y - 1); box[2] = Math.min(box[2], z - 1);
            box[3] = Math.max(box[3], x + 1); box[4] = Math.max(box[4], y + 1); box[5] = Math.max(box[5], z + 1);
            return box;
        });
    }

    @Nullable
    private static LevelRenderer rendererFor(Level level) {
        try {
            // A per-dimension renderer is tried first. The vanilla renderer is used only for the
            // current level.
            LevelRenderer renderer = ClientWorldLoader.getWorldRenderer(level.dimension());
            if (renderer != null) return renderer;
        } catch (Throwable ignored) {
            // not a layered world
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == level) {
            return minecraft.levelRenderer;
        }
        return null;
    }

    /** A light source inside the scan: where it rests, what renders it, and how strongly it travels. */
    private record Found(BlockPos pos, @Nullable BlockState state, int level, int manhattan,
                         float[] color, boolean flood) {}

    /** Where a source's light seeds on the near side, and at which level. */
    private record Placement(BlockPos pos, int level) {}
}
