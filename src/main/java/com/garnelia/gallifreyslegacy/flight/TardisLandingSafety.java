/*
 * Chooses where and how an exterior shell may be placed, as a door position plus facing, diagonal
 * flag and grid offset. Every search funnels its candidate rest positions through pickBestFacing
 * or a sibling ranker. That ranker tries each horizontal facing, diagonal choice and grid offset,
 * keeps those that pass isSafeLanding and the doorway-clearance floor, then ranks them by
 * clearance, approach openness, pad uniformity and grid preference. Surface searches walk square
 * rings of columns around a hint, while volume searches also walk a vertical span outward from the
 * hint's height. Chunk loading is bounded by a caller-owned one-element int array, which
 * ensureColumnChunk counts upward against a maximum and loadChunkBudgeted counts downward to zero.
 * Structure classification, corridor and interior searches are delegated to helper classes, which
 * in turn rely on the support, hazard and passability predicates kept here.
 */
package com.garnelia.gallifreyslegacy.flight;

import com.garnelia.gallifreyslegacy.api.landing.LandingApiHooks;
import com.garnelia.gallifreyslegacy.blockentity.TardisExteriorBlockEntity;
import com.garnelia.gallifreyslegacy.flight.landing.CorridorLandingSearch;
import com.garnelia.gallifreyslegacy.flight.landing.InteriorLandingSearch;
import com.garnelia.gallifreyslegacy.flight.landing.RematerialiseLanding;
import com.garnelia.gallifreyslegacy.flight.landing.StructureHeuristics;
import com.garnelia.gallifreyslegacy.model.TardisExteriorGridOffset;
import com.garnelia.gallifreyslegacy.model.TardisExteriorShapes;

import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * Finds grounded exterior landing pads for dematerialise/rematerialise and safe door anchors for locate.
 */
public final class TardisLandingSafety {
    /**
     * Holds only static members, so the constructor is private and nothing instantiates the class.
     */
    private TardisLandingSafety() {}

    /**
     * STRUCTURE makes prepareLocateChunks and quickLocateLanding resolve a structure start and
     * consider subsurface, corridor and bounds-based searches. BIOME skips all of those and uses
     * only column and water searches.
     */
    public enum LocateTargetKind {
        STRUCTURE,
        BIOME
    }

    /**
     * pos is the position the safety checks treated as the door cell, facing is the door
     * direction, and diagonal selects the rotated placement. grid shifts the shell relative to
     * pos. Most builders store the landingRestPos result as pos, but tryPreferredRotationAt and
     * tryPlannedLandingAt store the caller's destination even though they check the rest position.
     */
    public record LandingSpot(BlockPos pos, Direction facing, boolean diagonal, TardisExteriorGridOffset.Offset grid) {
        /**
         * Convenience form for callers with no grid shift; it fills in Offset.ZERO.
         */
        public LandingSpot(BlockPos pos, Direction facing, boolean diagonal) {
            this(pos, facing, diagonal, TardisExteriorGridOffset.Offset.ZERO);
        }
    }

    /**
     * Ring radius for widenedSurfaceLanding. Thirty-two rings cover up to 65 by 65 columns, and
     * findSurfaceNear loads each column's chunk with no budget and no early exit.
     */
    private static final int SURFACE_SEARCH_RADIUS = 32;
    private static final int BIOME_SURFACE_RADIUS = 16;
    private static final int STRUCTURE_FALLBACK_SURFACE_RADIUS = 16;
    /**
     * Upper bound on the ring count in findSurfaceInStructureBoundsFast. It is also the radius of
     * the water fallback in quickLocateLanding.
     */
    public static final int LOCATE_FAST_SURFACE_RADIUS = 8;
    public static final int LOCATE_FAST_BIOME_RADIUS = 24;
    /**
     * Default chunk budget for the eight-argument findSurfaceInStructureBoundsFast overload.
     */
    private static final int LOCATE_FAST_MAX_CHUNK_LOADS = 16;
    /**
     * Budget for the water and structure-box fallbacks in quickLocateLanding. Those calls seed the
     * counter at 1, so at most 5 new chunks are loaded by each.
     */
    private static final int LOCATE_QUICK_MAX_CHUNK_LOADS = 6;
    /**
     * Chunk ring radius for resolveStructureStartForLocate. Eight rings span up to 17 by 17
     * chunks, and missing chunks in that area are loaded.
     */
    static final int LOCATE_STRUCTURE_START_CHUNK_RADIUS = 8;
    /**
     * Blocks added on each horizontal side of a structure box before the fast surface scan. A box
     * spanning x 100..120 is searched over x 95..125.
     */
    private static final int STRUCTURE_SURFACE_PAD = 5;
    private static final int SUBSURFACE_XZ_RADIUS = 24;
    private static final int STRUCTURE_LOCAL_XZ = 24;
    private static final int STRUCTURE_LOCAL_Y = 32;
    /**
     * Ring radius of 1 gives the 3 by 3 chunk block that ensureLandingChunks raises to FEATURES
     * status. ensureStructureSearchChunks adds one more ring, giving 5 by 5.
     */
    private static final int STRUCTURE_ENSURE_CHUNK_RADIUS = 1;
    /**
     * Pad scores returned by landingPadUniformityScore before add-on adjustment, where a higher
     * score is better. In order: full blocks 100, thinner supports 85, any stairs 25, full and
     * thin mixed 20, and tops that differ by more than 0.05 blocks 15.
     */
    public static final int LANDING_PAD_UNIFORM_FULL = 100;
    public static final int LANDING_PAD_UNIFORM_THIN = 85;
    public static final int LANDING_PAD_STAIRS = 25;
    public static final int LANDING_PAD_MIXED = 20;
    public static final int LANDING_PAD_UNEVEN = 15;
    static final int STRUCTURE_MAX_PIECES = 8;
    static final int STRUCTURE_INTERIOR_MAX_PIECES = 96;
    static final int LOCATE_SYNC_MAX_PIECES = 2;
    /**
     * Squared distance of 48 blocks, which is 2304. resolveStructureStart stops widening its chunk
     * rings once the best box is this close.
     */
    static final double LOCATE_SYNC_PIECE_MAX_DIST_SQR = 48.0D * 48.0D;
    private static final int LOCATE_SYNC_LOCAL_XZ = 8;
    private static final int LOCATE_SYNC_LOCAL_Y = 8;
    private static final int LOCATE_SYNC_CORRIDOR_XZ = 5;
    private static final int LOCATE_SYNC_CORRIDOR_Y = 5;
    private static final int LOCATE_SYNC_CORRIDOR_MAX_CHUNKS = 6;
    private static final int LOCATE_SYNC_CORRIDOR_MAX_CHUNK_LOADS = 18;
    private static final int LOCATE_SYNC_SEARCH_EARLY_RING = 1;
    /**
     * Cap on the vertical span that bestInColumnAnyFacing walks in locate-sync mode, so each
     * column tests at most 17 heights (the anchor plus 8 steps each way).
     */
    private static final int LOCATE_SYNC_INTERIOR_MAX_Y_ABOVE = 8;
    private static final int LOCATE_SYNC_INTERIOR_MAX_Y_BELOW = 16;
    public static final int LOCATE_SYNC_MAX_CHUNK_LOADS = 48;
    public static final int LOCATE_MAX_SYNC_ITERATIONS = 256;
    private static final int STRUCTURE_INTERIOR_SCAN_MAX_CHUNKS = 128;

    /** Minimum crafted blocks in a column band to count as room content for anchor detection. */
    private static final int STRUCTURE_INTERIOR_MIN_CRAFTED_BLOCKS = 5;
    private static final int STRUCTURE_FLAT_FLOOR_RADIUS = 1;
    /**
     * Squared distance limits of 64 blocks (4096) and 256 blocks (65536). They are package-visible
     * for the landing helpers, which use them to discard far pieces.
     */
    static final double STRUCTURE_PIECE_MAX_DIST_SQR = 64.0D * 64.0D;
    static final double STRUCTURE_INTERIOR_PIECE_MAX_DIST_SQR = 256.0D * 256.0D;
    /**
     * Chunk ring radius for resolveStructureStartNear and resolveStructureStart, covering up to 13
     * by 13 chunks.
     */
    private static final int STRUCTURE_START_CHUNK_RADIUS = 6;
    /** Max solid blocks below heightmap where hull rests on terrain (sand, dirt, etc.). */
    private static final int SURFACE_MAX_BELOW_HEIGHTMAP = 2;
    /** Max air (or friendly) blocks above heightmap — walk-up grass/flowers are OK. */
    private static final int SURFACE_MAX_ABOVE_HEIGHTMAP = 3;
    public static final int SUBSURFACE_THRESHOLD = 8;
    /**
     * Applied quadratically per block of vertical offset from the cell above the heightmap. One
     * block below costs 800 and two below cost 3200, while one block above costs 120 and three
     * above cost 1080. Any sinking outweighs a small horizontal move.
     */
    private static final double BELOW_SURFACE_PENALTY = 800.0D;
    private static final double Y_ABOVE_SURFACE_PENALTY = 120.0D;
    /**
     * Final acceptance cap for a nearest structure start: its box must lie within 256 blocks
     * (65536 squared), otherwise the resolvers return null.
     */
    static final double MAX_START_BOX_DIST_SQR = 256.0D * 256.0D;
    private static final int Y_BELOW_HINT = 48;
    private static final int Y_ABOVE_HINT = 24;
    /**
     * Panel state handed to every shell footprint and volume clearance check here. frontDoorDepth
     * builds an equal PanelStates locally.
     */
    private static final TardisExteriorShapes.PanelStates CLOSED_PANELS =
            new TardisExteriorShapes.PanelStates(true, true, false, false);

    private static final int REMATERIALISE_NUDGE_RADIUS = 4;
    private static final int REMATERIALISE_MAX_CHUNK_LOADS = 9;

    /** Minimum interior depth in front of the main entry door (soft quality on dematerialise). */
    private static final int MIN_DOORWAY_CLEARANCE = 2;
    /**
     * Middle tier of the clearance ladders {2, 1, 0} used by the rotation pickers. It is also the
     * threshold below which corridor scoring adds CORRIDOR_NO_CLEARANCE_PENALTY.
     */
    public static final int MIN_DOORWAY_CLEARANCE_SOFT = 1;
    /** Forward probe depth into the doorway (blocks in front of door). */
    private static final int DOORWAY_PROBE_DEPTH = 4;
    private static final int QUICK_CORRIDOR_XZ_RADIUS = 12;
    private static final int QUICK_CORRIDOR_Y_RADIUS = 10;
    private static final int QUICK_CORRIDOR_MAX_CHUNK_LOADS = 20;
    /**
     * Corridor scoring credits. Each clear doorway step subtracts 300, so four steps subtract up
     * to 1200. Each open neighbour column subtracts 20, so 24 columns subtract up to 480. Zero
     * clearance adds 10000, which effectively ranks such spots last.
     */
    private static final double CORRIDOR_CLEARANCE_WEIGHT = 300.0D;
    private static final double CORRIDOR_OPENNESS_WEIGHT = 20.0D;
    private static final double CORRIDOR_NO_CLEARANCE_PENALTY = 10000.0D;

    /**
     * Share of sampled cells that must hold water for isMostlyWaterColumn. With the usual 9
     * samples, that means ceil(4.95), which is 5 water cells.
     */
    private static final double WATER_COLUMN_FRACTION = 0.55D;
    /**
     * Added by subsurfaceCandidateScore when a candidate lies outside the preferred bounds. It is
     * large enough to outweigh roughly 89 blocks of horizontal offset.
     */
    private static final double INTERIOR_OUTSIDE_BOUNDS_PENALTY = 8000.0D;

    /**
     * Warms chunks before a locate landing. For a structure target it resolves the start near the
     * hint and passes that start's bounds to ensureLandingChunks, which decides between a 3 by 3
     * FEATURES load and the single hint chunk. An invalid or unresolved start leaves bounds null.
     */
    public static void prepareLocateChunks(
            ServerLevel level, BlockPos hint, LocateTargetKind kind, @Nullable Holder<Structure> locatedStructure) {
        StructureStart structureStart = null;
        if (kind == LocateTargetKind.STRUCTURE && locatedStructure != null) {
            structureStart = resolveStructureStart(level, hint, locatedStructure.value());
        }
        BoundingBox bounds =
                structureStart != null && structureStart.isValid() ? structureStart.getBoundingBox() : null;
        ensureLandingChunks(level, hint, kind, bounds);
    }

    /**
     * allowWater defaults to false, so candidates are scored by surfaceCandidateScore and water
     * columns are rejected.
     */
    private static @Nullable LandingSpot findSurfaceInStructureBoundsFast(
            ServerLevel level,
            BlockPos hint,
            ResourceLocation exteriorType,
            net.minecraft.core.Direction facing,
            boolean diagonal,
            BoundingBox box,
            int[] chunkLoads) {
        return findSurfaceInStructureBoundsFast(level, hint, exteriorType, facing, diagonal, box, chunkLoads, false);
    }

    /**
     * Supplies LOCATE_FAST_MAX_CHUNK_LOADS as the budget. chunkLoads is shared, so loads made by
     * earlier steps count against it.
     */
    @Nullable
    static LandingSpot findSurfaceInStructureBoundsFast(
            ServerLevel level,
            BlockPos hint,
            ResourceLocation exteriorType,
            net.minecraft.core.Direction facing,
            boolean diagonal,
            BoundingBox box,
            int[] chunkLoads,
            boolean allowWater) {
        return findSurfaceInStructureBoundsFast(
                level,
                hint,
                exteriorType,
                facing,
                diagonal,
                box,
                chunkLoads,
                allowWater,
                LOCATE_FAST_MAX_CHUNK_LOADS);
    }

    /**
     * Scans rings of columns around the hint, clamped into the padded structure box, and returns
     * the lowest-scoring surface spot. The search stops after ring 2 once anything is found.
     * Columns whose chunks exceed the budget are skipped rather than failing the search. With
     * allowWater the score is only horizontal distance; otherwise height deviation from the
     * surface is also penalised.
     */
    @Nullable
    public static LandingSpot findSurfaceInStructureBoundsFast(
            ServerLevel level,
            BlockPos hint,
            ResourceLocation exteriorType,
            net.minecraft.core.Direction facing,
            boolean diagonal,
            BoundingBox box,
            int[] chunkLoads,
            boolean allowWater,
            int maxChunkLoads) {
        int xMin = box.minX() - STRUCTURE_SURFACE_PAD;
        int xMax = box.maxX() + STRUCTURE_SURFACE_PAD;
        int zMin = box.minZ() - STRUCTURE_SURFACE_PAD;
        int zMax = box.maxZ() + STRUCTURE_SURFACE_PAD;
        // Clamping moves a hint that lies outside the box onto the padded edge. With xMin 95, xMax
        // 125 and hint x 90, the scan centres on x 95.
        int cx = net.minecraft.util.Mth.clamp(hint.getX(), xMin, xMax);
        int cz = net.minecraft.util.Mth.clamp(hint.getZ(), zMin, zMax);
        // The ring count is the farthest padded edge from the centre, capped at 8. For the centre
        // (95, 205) in x 95..125 and z 195..215, the farthest edge is 30 away, so 8 rings are
        // scanned.
        int maxRing = Math.min(
                LOCATE_FAST_SURFACE_RADIUS,
                Math.max(
                        Math.max(cx - xMin, xMax - cx),
                        Math.max(cz - zMin, zMax - cz)));

        LandingSpot best = null;
        double bestScore = Double.MAX_VALUE;
        for (int ring = 0; ring <= maxRing; ring++) {
            for (int dx = -ring; dx <= ring; dx++) {
                for (int dz = -ring; dz <= ring; dz++) {
                    // Inside ring r only cells on the square's border are visited, so each column
                    // is examined exactly once across rings.
                    if (ring > 0 && Math.abs(dx) != ring && Math.abs(dz) != ring) {
                        continue;
                    }
                    int x = cx + dx;
                    int z = cz + dz;
                    if (x < xMin || x > xMax || z < zMin || z > zMax) {
                        continue;
                    }
                    // An unloaded chunk beyond the budget drops only this column; the scan
                    // continues with columns in chunks that are already loaded.
                    if (!ensureColumnChunk(level, x, z, chunkLoads, maxChunkLoads)) {
                        continue;
                    }
                    LandingSpot candidate = bestSurfaceInColumn(
                            level, x, z, hint, exteriorType, facing, diagonal, allowWater);
                    if (candidate == null) {
                        continue;
                    }
                    // Score against this column's own surface, not the hint's, so a spot on a
                    // terrace is judged by its local ground level.
                    int columnSurface = surfaceY(level, x, z);
                    double score =
                            allowWater
                                    ? horizontalScore(candidate.pos(), hint)
                                    : surfaceCandidateScore(candidate.pos(), hint, columnSurface);
                    if (score < bestScore) {
                        bestScore = score;
                        best = candidate;
                    }
                }
            }
            // Stopping only from ring 2 onward lets a closer-scoring spot in rings 1 or 2 beat an
            // early hit at the centre before the scan ends.
            if (best != null && ring >= 2) {
                break;
            }
        }
        return best;
    }

    /**
     * Fixes allowWater to false for the dry surface path.
     */
    private static @Nullable LandingSpot findSurfaceNearWithBudget(
            ServerLevel level,
            BlockPos hint,
            ResourceLocation exteriorType,
            net.minecraft.core.Direction facing,
            boolean diagonal,
            int xzRadius,
            @Nullable Predicate<Holder<Biome>> targetBiome,
            int[] chunkLoads,
            int maxChunkLoads) {
        return findSurfaceNearWithBudget(
                level,
                hint,
                exteriorType,
                facing,
                diagonal,
                xzRadius,
                targetBiome,
                chunkLoads,
                maxChunkLoads,
                false);
    }

    /**
     * Same ring scan as the structure-bounds variant, but centred on the raw hint with no box
     * clamp and xzRadius as the ring limit. Columns whose biome fails targetBiome are skipped, and
     * a null predicate accepts every biome. Search stops after ring 2 once a candidate exists,
     * otherwise it continues to xzRadius.
     */
    @Nullable
    public static LandingSpot findSurfaceNearWithBudget(
            ServerLevel level,
            BlockPos hint,
            ResourceLocation exteriorType,
            net.minecraft.core.Direction facing,
            boolean diagonal,
            int xzRadius,
            @Nullable Predicate<Holder<Biome>> targetBiome,
            int[] chunkLoads,
            int maxChunkLoads,
            boolean allowWater) {
        LandingSpot best = null;
        double bestScore = Double.MAX_VALUE;
        for (int ring = 0; ring <= xzRadius; ring++) {
            for (int dx = -ring; dx <= ring; dx++) {
                for (int dz = -ring; dz <= ring; dz++) {
                    if (ring > 0 && Math.abs(dx) != ring && Math.abs(dz) != ring) {
                        continue;
                    }
                    int x = hint.getX() + dx;
                    int z = hint.getZ() + dz;
                    if (!ensureColumnChunk(level, x, z, chunkLoads, maxChunkLoads)) {
                        continue;
                    }
                    if (!columnBiomeMatches(level, x, z, targetBiome)) {
                        continue;
                    }
                    LandingSpot candidate = bestSurfaceInColumn(
                            level, x, z, hint, exteriorType, facing, diagonal, allowWater);
                    if (candidate == null) {
                        continue;
                    }
                    int columnSurface = surfaceY(level, x, z);
                    double score =
                            allowWater
                                    ? horizontalScore(candidate.pos(), hint)
                                    : surfaceCandidateScore(candidate.pos(), hint, columnSurface);
                    if (score < bestScore) {
                        bestScore = score;
                        best = candidate;
                    }
                }
            }
            if (best != null && ring >= 2) {
                break;
            }
        }
        return best;
    }

    /**
     * Returns true if the column's chunk is already loaded, which costs nothing. Otherwise it
     * loads the chunk synchronously and increments chunkLoads[0] while the count is below
     * maxChunkLoads. The arithmetic shift floors negative coordinates correctly, so x = -1 maps to
     * chunk -1.
     */
    private static boolean ensureColumnChunk(
            ServerLevel level, int x, int z, int[] chunkLoads, int maxChunkLoads) {
        int cx = x >> 4;
        int cz = z >> 4;
        if (level.hasChunk(cx, cz)) {
            return true;
        }
        if (chunkLoads[0] >= maxChunkLoads) {
            return false;
        }
        level.getChunk(cx, cz);
        chunkLoads[0]++;
        return true;
    }

    /**
     * Equivalent to the biome-filtered form with a null predicate, which accepts every column.
     */
    public static @Nullable LandingSpot widenedSurfaceLanding(
            ServerLevel level,
            BlockPos hint,
            ResourceLocation exteriorType,
            net.minecraft.core.Direction preferredFacing,
            boolean preferredDiagonal) {
        return widenedSurfaceLanding(level, hint, exteriorType, preferredFacing, preferredDiagonal, null);
    }

    /**
     * Lifts the hint to one block above the heightmap and scans up to 32 rings with no chunk
     * budget and no early exit. Every chunk in range may be loaded, so this is the most expensive
     * surface search here.
     */
    public static @Nullable LandingSpot widenedSurfaceLanding(
            ServerLevel level,
            BlockPos hint,
            ResourceLocation exteriorType,
            net.minecraft.core.Direction preferredFacing,
            boolean preferredDiagonal,
            @Nullable Predicate<Holder<Biome>> targetBiome) {
        BlockPos surfaceColumn = surfaceColumnHint(level, hint);
        return findSurfaceNear(
                level,
                surfaceColumn,
                exteriorType,
                preferredFacing,
                preferredDiagonal,
                SURFACE_SEARCH_RADIUS,
                targetBiome);
    }

    /**
     * Thin entry point that forwards the planned grid steps to RematerialiseLanding, which owns
     * the rematerialise search.
     */
    public static @Nullable LandingSpot resolveForRematerialise(
            ServerLevel level,
            BlockPos dest,
            ResourceLocation exteriorType,
            net.minecraft.core.Direction facing,
            boolean diagonal,
            int plannedPerpStep,
            int plannedDepthStep) {
        return RematerialiseLanding.resolve(
                level,
                dest,
                exteriorType,
                facing,
                diagonal,
                plannedPerpStep,
                plannedDepthStep);
    }

    /**
     * Finds any structure start near pos, loading each chunk up to 6 rings out. A start with a
     * piece that contains pos is returned at once. After each ring, a start whose overall box
     * contains pos wins; failing that, the nearest box within 32 blocks (1024 squared) wins. Once
     * all rings are done, the nearest is accepted only within 256 blocks.
     */
    public static @Nullable StructureStart resolveStructureStartNear(ServerLevel level, BlockPos pos) {
        ChunkPos center = new ChunkPos(pos);
        StructureStart insideBox = null;
        StructureStart nearest = null;
        double nearestDist = Double.MAX_VALUE;
        for (int ring = 0; ring <= STRUCTURE_START_CHUNK_RADIUS; ring++) {
            for (int dx = -ring; dx <= ring; dx++) {
                for (int dz = -ring; dz <= ring; dz++) {
                    if (ring > 0 && Math.abs(dx) != ring && Math.abs(dz) != ring) {
                        continue;
                    }
                    ChunkPos cp = new ChunkPos(center.x + dx, center.z + dz);
                    level.getChunk(cp.x, cp.z);
                    for (StructureStart candidate : level.structureManager().startsForStructure(cp, s -> true)) {
                        if (!candidate.isValid()) {
                            continue;
                        }
                        if (isInsideAnyPiece(pos, candidate)) {
                            return candidate;
                        }
                        BoundingBox box = candidate.getBoundingBox();
                        if (box.isInside(pos)) {
                            insideBox = candidate;
                        }
                        double dist = distSqrToBox(pos, box);
                        if (dist < nearestDist) {
                            nearestDist = dist;
                            nearest = candidate;
                        }
                    }
                }
            }
            if (insideBox != null) {
                return insideBox;
            }
            // 1024 is 32 squared. A box this close is taken before widening, so farther rings,
            // which cost more chunk loads, are not scanned.
            if (nearest != null && nearestDist <= 1024.0D) {
                return nearest;
            }
        }
        return nearest != null && nearestDist <= MAX_START_BOX_DIST_SQR ? nearest : null;
    }

    /**
     * Delegates with null bounds, so the underwater-structure and bounds-based checks are skipped.
     */
    public static LandingSpot quickLocateLanding(
            ServerLevel level,
            BlockPos hint,
            ResourceLocation exteriorType,
            net.minecraft.core.Direction preferredFacing,
            boolean preferredDiagonal,
            LocateTargetKind kind,
            @Nullable Holder<Structure> locatedStructure) {
        return quickLocateLanding(
                level,
                hint,
                exteriorType,
                preferredFacing,
                preferredDiagonal,
                kind,
                locatedStructure,
                null);
    }

    /**
     * Tries landing strategies in a fixed order and returns the first spot found, or null. The
     * order is an early corridor search for underground structures, the hint column, its four axis
     * neighbours, a late corridor search, a budgeted water search, a structure-box surface search,
     * and finally the rest position in the original column. Water context turns off the subsurface
     * path so aquatic sites use centre-only support.
     */
    public static LandingSpot quickLocateLanding(
            ServerLevel level,
            BlockPos hint,
            ResourceLocation exteriorType,
            net.minecraft.core.Direction preferredFacing,
            boolean preferredDiagonal,
            LocateTargetKind kind,
            @Nullable Holder<Structure> locatedStructure,
            @Nullable BoundingBox bounds) {
        // Loads the hint's own chunk first, because the aquatic test and the column checks below
        // read blocks there.
        level.getChunkAt(hint);
        boolean allowWater = isAquaticLandingContext(level, hint, locatedStructure, bounds);
        StructureStart structureStart = null;
        if (kind == LocateTargetKind.STRUCTURE && locatedStructure != null) {
            // Uses only the exact start at the hint; an invalid start is treated as no start, so
            // the corridor search is not constrained to pieces.
            structureStart = level.structureManager().getStructureAt(hint, locatedStructure.value());
            if (structureStart != null && !structureStart.isValid()) {
                structureStart = null;
            }
        }
        // A structure counts as subsurface only when it is not aquatic and the heuristic says it
        // is mainly underground. The result switches on centre-only support and the narrower
        // doorway probes.
        boolean subsurface =
                kind == LocateTargetKind.STRUCTURE
                        && !allowWater
                        && isPrimarilyUndergroundStructure(level, hint, bounds, structureStart);
        boolean corridorSearch =
                subsurface && CorridorLandingSearch.needsCorridorSearch(level, hint, structureStart, bounds);
        // The corridor search runs first only when the helper says the site needs it, and is
        // constrained to the structure's pieces when a start was resolved.
        if (subsurface && corridorSearch) {
            LandingSpot corridor = corridorVolumeSearch(
                    level, hint, exteriorType, preferredFacing, preferredDiagonal, true, structureStart);
            if (corridor != null) {
                return corridor;
            }
        }
        // Dry surface sites move the hint to one block above the heightmap. Subsurface and water
        // sites keep the hint's own height.
        BlockPos column = landingColumnHint(level, hint, subsurface, allowWater);
        LandingSpot spot =
                subsurface
                        ? tryColumnLandingForLocate(
                                level, column, exteriorType, preferredFacing, preferredDiagonal, true, allowWater)
                        : tryColumnLanding(
                                level,
                                column,
                                exteriorType,
                                preferredFacing,
                                preferredDiagonal,
                                0,
                                false,
                                allowWater);
        if (spot != null) {
            return spot;
        }
        // The neighbour columns are used only if their chunks are already loaded. Skipping them
        // avoids loads that the quick path has no budget for.
        for (int[] offset : QUICK_LOCATE_OFFSETS) {
            int x = hint.getX() + offset[0];
            int z = hint.getZ() + offset[1];
            if (!level.hasChunk(x >> 4, z >> 4)) {
                continue;
            }
            BlockPos tryHint = new BlockPos(x, hint.getY(), z);
            BlockPos tryColumn = landingColumnHint(level, tryHint, subsurface, allowWater);
            spot = tryColumnLanding(
                    level,
                    tryColumn,
                    exteriorType,
                    preferredFacing,
                    preferredDiagonal,
                    0,
                    subsurface,
                    allowWater);
            if (spot != null) {
                return spot;
            }
        }
        // A second, unconstrained corridor pass (locateSync false) for underground sites where the
        // column tries failed.
        if (subsurface) {
            LandingSpot corridor = corridorVolumeSearch(
                    level, hint, exteriorType, preferredFacing, preferredDiagonal, false, structureStart);
            if (corridor != null) {
                return corridor;
            }
        }
        if (allowWater) {
            // The counter starts at 1, so the budget of 6 allows 5 new chunk loads.
            int[] chunkLoads = {1};
            spot = findSurfaceNearWithBudget(
                    level,
                    hint,
                    exteriorType,
                    preferredFacing,
                    preferredDiagonal,
                    LOCATE_FAST_SURFACE_RADIUS,
                    null,
                    chunkLoads,
                    LOCATE_QUICK_MAX_CHUNK_LOADS,
                    true);
            if (spot != null) {
                return spot;
            }
        }
        // Searches around the structure box only for surface structures, because subsurface sites
        // were already handled by the corridor passes.
        if (kind == LocateTargetKind.STRUCTURE && bounds != null && !subsurface) {
            int[] chunkLoads = {1};
            spot = findSurfaceInStructureBoundsFast(
                    level,
                    hint,
                    exteriorType,
                    preferredFacing,
                    preferredDiagonal,
                    bounds,
                    chunkLoads,
                    allowWater,
                    LOCATE_QUICK_MAX_CHUNK_LOADS);
            if (spot != null) {
                return spot;
            }
        }
        // Last resort: the rest position in the original column with no clearance floor. This can
        // still fail and return null.
        BlockPos rest = TardisExteriorShapes.landingRestPos(level, column);
        spot =
                pickBestFacing(
                        level,
                        rest,
                        exteriorType,
                        preferredFacing,
                        preferredDiagonal,
                        0,
                        subsurface,
                        allowWater);
        if (spot != null) {
            return spot;
        }
        return null;
    }

    /**
     * The locate-sync flag and piece constraint are left to CorridorLandingSearch's own defaults.
     */
    @Nullable
    static LandingSpot corridorVolumeSearch(
            ServerLevel level,
            BlockPos hint,
            ResourceLocation exteriorType,
            net.minecraft.core.Direction preferredFacing,
            boolean preferredDiagonal) {
        return CorridorLandingSearch.find(level, hint, exteriorType, preferredFacing, preferredDiagonal);
    }

    @Nullable
    static LandingSpot corridorVolumeSearch(
            ServerLevel level,
            BlockPos hint,
            ResourceLocation exteriorType,
            net.minecraft.core.Direction preferredFacing,
            boolean preferredDiagonal,
            boolean locateSync) {
        return CorridorLandingSearch.find(
                level, hint, exteriorType, preferredFacing, preferredDiagonal, locateSync);
    }

    /**
     * Public form used by quickLocateLanding and interiorLandingFallback. A non-null start
     * restricts results to that start's pieces inside the helper.
     */
    @Nullable
    public static LandingSpot corridorVolumeSearch(
            ServerLevel level,
            BlockPos hint,
            ResourceLocation exteriorType,
            net.minecraft.core.Direction preferredFacing,
            boolean preferredDiagonal,
            boolean locateSync,
            @Nullable StructureStart constrainToPieces) {
        return CorridorLandingSearch.find(
                level,
                hint,
                exteriorType,
                preferredFacing,
                preferredDiagonal,
                locateSync,
                constrainToPieces);
    }

    /**
     * Returns the hint unchanged for subsurface and water searches, whose height comes from the
     * located target. Other searches get the surface column hint.
     */
    private static BlockPos landingColumnHint(
            ServerLevel level, BlockPos hint, boolean subsurface, boolean allowWater) {
        if (subsurface) {
            return hint;
        }
        if (allowWater) {
            return hint;
        }
        return surfaceColumnHint(level, hint);
    }

    /**
     * The four axis-adjacent columns, one block away, tried in order by quickLocateLanding.
     */
    private static final int[][] QUICK_LOCATE_OFFSETS = {
        {1, 0},
        {-1, 0},
        {0, 1},
        {0, -1}
    };

    /**
     * Returns the cell one block above the clamped heightmap top. A heightmap of 64 gives y 65 at
     * the same x and z.
     */
    public static BlockPos surfaceColumnHint(ServerLevel level, BlockPos hint) {
        int surface = surfaceY(level, hint.getX(), hint.getZ());
        return new BlockPos(hint.getX(), surface + 1, hint.getZ());
    }

    /**
     * allowWater defaults to false.
     */
    private static @Nullable LandingSpot tryColumnLanding(
            ServerLevel level,
            BlockPos columnHint,
            ResourceLocation exteriorType,
            net.minecraft.core.Direction preferredFacing,
            boolean preferredDiagonal,
            int minClearance,
            boolean subsurface) {
        return tryColumnLanding(
                level,
                columnHint,
                exteriorType,
                preferredFacing,
                preferredDiagonal,
                minClearance,
                subsurface,
                false);
    }

    /**
     * Resolves the column hint to a rest position with landingRestPos and ranks every rotation
     * there. minClearance is the doorway floor that pickBestFacingSubset enforces.
     */
    @Nullable
    public static LandingSpot tryColumnLanding(
            ServerLevel level,
            BlockPos columnHint,
            ResourceLocation exteriorType,
            net.minecraft.core.Direction preferredFacing,
            boolean preferredDiagonal,
            int minClearance,
            boolean subsurface,
            boolean allowWater) {
        BlockPos rest = TardisExteriorShapes.landingRestPos(level, columnHint);
        return pickBestFacing(
                level,
                rest,
                exteriorType,
                preferredFacing,
                preferredDiagonal,
                minClearance,
                subsurface,
                allowWater);
    }

    /**
     * Subsurface locate first tries the locate ranker with the clearance ladder 2, 1, 0, which
     * prefers cardinal facings. If that finds nothing, or the site is not subsurface, it falls
     * back to the general ranker with a floor of 1.
     */
    @Nullable
    static LandingSpot tryColumnLandingForLocate(
            ServerLevel level,
            BlockPos columnHint,
            ResourceLocation exteriorType,
            net.minecraft.core.Direction preferredFacing,
            boolean preferredDiagonal,
            boolean subsurface,
            boolean allowWater) {
        if (subsurface) {
            LandingSpot optimized =
                    optimizeRotationForLocate(
                            level, columnHint, exteriorType, preferredFacing, preferredDiagonal, allowWater);
            if (optimized != null) {
                return optimized;
            }
        }
        BlockPos rest = TardisExteriorShapes.landingRestPos(level, columnHint);
        return pickBestFacing(
                level,
                rest,
                exteriorType,
                preferredFacing,
                preferredDiagonal,
                1,
                subsurface,
                allowWater);
    }

    /**
     * Short form that treats the site as dry surface.
     */
    private static @Nullable LandingSpot tryColumnLanding(
            ServerLevel level,
            BlockPos columnHint,
            ResourceLocation exteriorType,
            net.minecraft.core.Direction preferredFacing,
            boolean preferredDiagonal,
            int minClearance) {
        return tryColumnLanding(
                level, columnHint, exteriorType, preferredFacing, preferredDiagonal, minClearance, false);
    }

    /**
     * Selects which diagonal flags a ranking pass tries for each facing.
     */
    private enum DiagonalFilter {
        CARDINAL_ONLY,
        DIAGONAL_ONLY,
        ALL
    }

    /**
     * Underground structure sites get a 3 by 3 block of chunks raised to FEATURES status, with a
     * forced load, around the centre. Every other case loads only the centre chunk. Aquatic sites
     * are excluded first because they use surface-style searches.
     */
    private static void ensureLandingChunks(
            ServerLevel level,
            BlockPos center,
            LocateTargetKind kind,
            @Nullable BoundingBox structureBounds) {
        if (kind == LocateTargetKind.STRUCTURE
                && !isAquaticLandingContext(level, center, null, structureBounds)
                && isSubsurfaceStructure(level, center, null, structureBounds)) {
            ChunkPos cp = new ChunkPos(center);
            for (int dx = -STRUCTURE_ENSURE_CHUNK_RADIUS; dx <= STRUCTURE_ENSURE_CHUNK_RADIUS; dx++) {
                for (int dz = -STRUCTURE_ENSURE_CHUNK_RADIUS; dz <= STRUCTURE_ENSURE_CHUNK_RADIUS; dz++) {
                    level.getChunkSource()
                            .getChunk(
                                    cp.x + dx,
                                    cp.z + dz,
                                    net.minecraft.world.level.chunk.status.ChunkStatus.FEATURES,
                                    true);
                }
            }
            return;
        }
        level.getChunkAt(center);
    }

    /**
     * Tries the exact start at the hint first. If that is invalid, it scans chunk rings up to 6
     * out for starts of the same structure. It returns one whose box contains the hint, or else
     * the nearest valid box. The rings stop early once the best is within 48 blocks, and the
     * result is discarded beyond 256 blocks.
     */
    @Nullable
    private static StructureStart resolveStructureStart(
            ServerLevel level, BlockPos hint, Structure structure) {
        StructureStart start = level.structureManager().getStructureAt(hint, structure);
        if (start.isValid()) {
            return start;
        }

        ChunkPos center = new ChunkPos(hint);
        StructureStart best = null;
        double bestDist = Double.MAX_VALUE;
        for (int ring = 0; ring <= STRUCTURE_START_CHUNK_RADIUS; ring++) {
            for (int dx = -ring; dx <= ring; dx++) {
                for (int dz = -ring; dz <= ring; dz++) {
                    if (ring > 0 && Math.abs(dx) != ring && Math.abs(dz) != ring) {
                        continue;
                    }
                    ChunkPos cp = new ChunkPos(center.x + dx, center.z + dz);
                    for (StructureStart candidate : level.structureManager()
                            .startsForStructure(cp, s -> matchesStructure(s, structure))) {
                        if (!candidate.isValid()) {
                            continue;
                        }
                        BoundingBox box = candidate.getBoundingBox();
                        if (box.isInside(hint)) {
                            return candidate;
                        }
                        double dist = distSqrToBox(hint, box);
                        if (dist < bestDist) {
                            bestDist = dist;
                            best = candidate;
                        }
                    }
                }
            }
            if (best != null && bestDist <= LOCATE_SYNC_PIECE_MAX_DIST_SQR) {
                break;
            }
        }
        return best != null && bestDist <= MAX_START_BOX_DIST_SQR
                ? best
                : null;
    }

    /**
     * Resolves a nearby structure instance without requiring {@code hint} to be inside one of the
     * piece boxes, loading missing chunks within the search radius.
     */
    @Nullable
    public static StructureStart resolveStructureStartForLocate(
            ServerLevel level, BlockPos hint, Structure structure) {
        StructureStart start = level.structureManager().getStructureAt(hint, structure);
        if (start.isValid()) {
            return start;
        }

        ChunkPos center = new ChunkPos(hint);
        StructureStart best = null;
        double bestDist = Double.MAX_VALUE;
        for (int ring = 0; ring <= LOCATE_STRUCTURE_START_CHUNK_RADIUS; ring++) {
            for (int dx = -ring; dx <= ring; dx++) {
                for (int dz = -ring; dz <= ring; dz++) {
                    if (ring > 0 && Math.abs(dx) != ring && Math.abs(dz) != ring) {
                        continue;
                    }
                    ChunkPos cp = new ChunkPos(center.x + dx, center.z + dz);
                    // Unlike resolveStructureStart, missing chunks are loaded here before asking
                    // for starts, so remote sites can be resolved at the cost of synchronous
                    // loads.
                    if (!level.hasChunk(cp.x, cp.z)) {
                        level.getChunk(cp.x, cp.z);
                    }
                    for (StructureStart candidate : level.structureManager()
                            .startsForStructure(cp, s -> matchesStructure(s, structure))) {
                        if (!candidate.isValid()) {
                            continue;
                        }
                        BoundingBox box = candidate.getBoundingBox();
                        if (box.isInside(hint)) {
                            return candidate;
                        }
                        double dist = distSqrToBox(hint, box);
                        if (dist < bestDist) {
                            bestDist = dist;
                            best = candidate;
                        }
                    }
                }
            }
            // This break uses the 256-block cap. Any valid start within that range ends the
            // widening after the ring where it appears, even if a closer one lies in a later ring.
            if (best != null && bestDist <= MAX_START_BOX_DIST_SQR) {
                break;
            }
        }
        return best != null && bestDist <= MAX_START_BOX_DIST_SQR
                ? best
                : null;
    }

    /**
     * Checks whether the start's bounding box centre still reports the same structure. For a box
     * spanning x 10..21, the probe x is (10 + 21) >> 1, which is 15. An invalid start fails
     * immediately.
     */
    public static boolean structureStartMatches(
            ServerLevel level, StructureStart start, Structure structure) {
        if (!start.isValid()) {
            return false;
        }
        BoundingBox box = start.getBoundingBox();
        BlockPos probe =
                new BlockPos(
                        (box.minX() + box.maxX()) >> 1,
                        net.minecraft.util.Mth.clamp(
                                (box.minY() + box.maxY()) >> 1, box.minY(), box.maxY()),
                        (box.minZ() + box.maxZ()) >> 1);
        return level.structureManager().getStructureAt(probe, structure).isValid();
    }

    /**
     * For a structure with interior rooms, corridor-style sites go to the corridor search first,
     * constrained to the start's pieces. Otherwise, or if that fails, it chooses a piece anchor by
     * the fortress-style heuristic and hands it to InteriorLandingSearch. It returns null when no
     * anchor exists.
     */
    @Nullable
    public static LandingSpot interiorLandingFallback(
            ServerLevel level,
            BlockPos hint,
            StructureStart start,
            ResourceLocation exteriorType,
            net.minecraft.core.Direction facing,
            boolean diagonal) {
        BoundingBox bounds = start.getBoundingBox();
        if (CorridorLandingSearch.needsCorridorSearch(level, hint, start, bounds)
                || StructureHeuristics.isCorridorNetworkStructure(start)) {
            LandingSpot corridor =
                    corridorVolumeSearch(
                            level, hint, exteriorType, facing, diagonal, true, start);
            if (corridor != null) {
                return corridor;
            }
        }

        int surface = surfaceY(level, hint.getX(), hint.getZ());
        BlockPos anchor;
        if (StructureHeuristics.usesFortressStyleAnchoring(level, start, surface)) {
            anchor = StructureHeuristics.nearestStructurePieceAnchor(start, hint);
        } else {
            anchor = StructureHeuristics.nearestInteriorPieceAnchor(level, start, hint);
        }
        if (anchor != null) {
            return InteriorLandingSearch.find(level, anchor, start, exteriorType, facing, diagonal);
        }
        return null;
    }

    /**
     * Identity covers the shared registry instance; equals covers any other instance that compares
     * equal.
     */
    private static boolean matchesStructure(Structure candidate, Structure target) {
        return candidate == target || candidate.equals(target);
    }

    public static BlockPos refineStructureHintForLocate(
            ServerLevel level,
            BlockPos locateHit,
            @Nullable Holder<Structure> structure,
            StructureStart start) {
        return StructureHeuristics.refineForLocate(level, locateHit, structure, start);
    }

    /**
     * Raises a 5 by 5 chunk block to FEATURES before interior searches read piece contents.
     */
    public static void prepareInteriorSearchChunks(ServerLevel level, BlockPos center) {
        ensureStructureSearchChunks(level, center);
    }

    /**
     * Interior locate safety, checked in order: full footprint support on dry ground, a passable
     * door cell, no lava or water in the shell cells, then both footprint and volume clearance
     * with closed panels. Unlike isSafeLanding there is no surface-grounding or vegetation step.
     */
    public static boolean isInteriorLocateSafe(
            ServerLevel level,
            BlockPos doorPos,
            ResourceLocation exteriorType,
            net.minecraft.core.Direction facing,
            boolean diagonal,
            TardisExteriorGridOffset.Offset grid) {
        if (!fullFootprintSupported(level, doorPos, facing, exteriorType, diagonal, grid, false)) {
            return false;
        }
        if (!cellPassable(level, doorPos)) {
            return false;
        }
        if (containsLava(level, doorPos, facing, exteriorType, diagonal, grid)) {
            return false;
        }
        if (containsWater(level, doorPos, facing, exteriorType, diagonal, grid)) {
            return false;
        }
        return TardisExteriorShapes.shellFootprintClearForLocate(
                        level, doorPos, facing, diagonal, exteriorType, grid, CLOSED_PANELS)
                && TardisExteriorShapes.shellGeoVolumeClearForLocate(
                        level, doorPos, facing, diagonal, exteriorType, grid, CLOSED_PANELS);
    }

    /** @deprecated Use {@link #isInteriorLocateSafe}. */
    @Deprecated
    public static boolean isBasicInteriorLocateSafe(
            ServerLevel level,
            BlockPos doorPos,
            ResourceLocation exteriorType,
            net.minecraft.core.Direction facing,
            boolean diagonal,
            TardisExteriorGridOffset.Offset grid) {
        return isInteriorLocateSafe(level, doorPos, exteriorType, facing, diagonal, grid);
    }

    /**
     * Ranks every rotation and grid offset at an interior rest position, relaxing the doorway
     * floor 2, then 1, then 0, and returning the best spot from the first tier that yields any.
     * Spots that fail isInteriorLocateSafe or are vetoed by add-ons are skipped. Clearance is
     * probed with the narrow subsurface cross-section.
     */
    public static @Nullable LandingSpot pickBasicInteriorRotation(
            ServerLevel level,
            BlockPos rest,
            ResourceLocation exteriorType,
            net.minecraft.core.Direction preferredFacing,
            boolean preferredDiagonal) {
        for (int minClearance : new int[] {MIN_DOORWAY_CLEARANCE, MIN_DOORWAY_CLEARANCE_SOFT, 0}) {
            LandingSpot best = null;
            int bestClearance = -1;
            int bestOpenness = -1;
            boolean bestAxisAligned = false;
            boolean bestPreferred = false;
            int bestPad = -1;
            int bestGridScore = Integer.MAX_VALUE;
            boolean bestCardinal = false;
            // Diagonals are tried only when diagonal placement is preferred. A cardinal preference
            // never produces a diagonal spot here.
            boolean[] diagonals =
                    preferredDiagonal ? new boolean[] {true, false} : new boolean[] {false};
            for (net.minecraft.core.Direction tryFacing : net.minecraft.core.Direction.Plane.HORIZONTAL) {
                for (boolean tryDiagonal : diagonals) {
                    for (TardisExteriorGridOffset.Offset tryGrid :
                            TardisExteriorGridOffset.landingSearchOrder()) {
                        if (!isInteriorLocateSafe(
                                level, rest, exteriorType, tryFacing, tryDiagonal, tryGrid)) {
                            continue;
                        }
                        int clearance =
                                doorwayClearance(
                                        level, rest, exteriorType, tryFacing, tryDiagonal, true, tryGrid);
                        if (clearance < minClearance) {
                            continue;
                        }
                        if (vetoedByAddons(level, rest, tryFacing, tryDiagonal)) {
                            continue;
                        }
                        int openness =
                                forwardApproachOpenness(
                                        level, rest, exteriorType, tryFacing, tryDiagonal, true, tryGrid);
                        int pad =
                                landingPadUniformityScore(
                                        level, rest, exteriorType, tryFacing, tryDiagonal, tryGrid);
                        int gridScore = gridPreferenceScore(tryGrid);
                        // An alignment bonus goes to the cardinal facing that matches the deepest
                        // doorway clearance at this grid offset, which approximates the corridor's
                        // direction.
                        boolean axisAligned =
                                tryFacing == dominantCorridorFacing(level, rest, exteriorType, tryGrid)
                                        && !tryDiagonal;
                        boolean preferred =
                                tryFacing == preferredFacing && tryDiagonal == preferredDiagonal;
                        boolean cardinal = !tryDiagonal;
                        // Lexicographic comparison: higher clearance, then higher openness, then
                        // higher pad score, then lower grid score, then cardinal over diagonal,
                        // then corridor-aligned, then the preferred rotation. Because each later
                        // test requires all earlier keys equal, the first candidate in iteration
                        // order wins every full tie.
                        if (clearance > bestClearance
                                || (clearance == bestClearance && openness > bestOpenness)
                                || (clearance == bestClearance
                                        && openness == bestOpenness
                                        && pad > bestPad)
                                || (clearance == bestClearance
                                        && openness == bestOpenness
                                        && pad == bestPad
                                        && gridScore < bestGridScore)
                                || (clearance == bestClearance
                                        && openness == bestOpenness
                                        && pad == bestPad
                                        && gridScore == bestGridScore
                                        && cardinal
                                        && !bestCardinal)
                                || (clearance == bestClearance
                                        && openness == bestOpenness
                                        && pad == bestPad
                                        && gridScore == bestGridScore
                                        && cardinal == bestCardinal
                                        && axisAligned
                                        && !bestAxisAligned)
                                || (clearance == bestClearance
                                        && openness == bestOpenness
                                        && pad == bestPad
                                        && gridScore == bestGridScore
                                        && cardinal == bestCardinal
                                        && axisAligned == bestAxisAligned
                                        && preferred
                                        && !bestPreferred)) {
                            best = new LandingSpot(rest, tryFacing, tryDiagonal, tryGrid);
                            bestClearance = clearance;
                            bestOpenness = openness;
                            bestPad = pad;
                            bestGridScore = gridScore;
                            bestAxisAligned = axisAligned;
                            bestPreferred = preferred;
                            bestCardinal = cardinal;
                        }
                    }
                }
            }
            if (best != null) {
                return best;
            }
        }
        return null;
    }

    public static boolean isInsideAnyStructurePiece(BlockPos pos, StructureStart start) {
        return isInsideAnyPiece(pos, start);
    }

    /**
     * Tests individual piece boxes rather than the overall start box, so positions in the gaps
     * between pieces are reported as outside.
     */
    private static boolean isInsideAnyPiece(BlockPos pos, StructureStart start) {
        for (StructurePiece piece : start.getPieces()) {
            if (piece.getBoundingBox().isInside(pos)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The decision rests on the hint and bounds only, through the two-argument underground
     * heuristic.
     */
    private static boolean isSubsurfaceStructure(
            ServerLevel level,
            BlockPos hint,
            @Nullable Holder<Structure> structure,
            @Nullable BoundingBox bounds) {
        return isPrimarilyUndergroundStructure(level, hint, bounds);
    }

    public static boolean isCorridorNetworkStructure(StructureStart start) {
        return StructureHeuristics.isCorridorNetworkStructure(start);
    }

    public static boolean isFortressStructure(StructureStart start, int surface) {
        return StructureHeuristics.isFortressStructure(start, surface);
    }

    public static boolean isFortressStructure(
            ServerLevel level, StructureStart start, int surface) {
        return StructureHeuristics.isFortressStructure(level, start, surface);
    }

    public static boolean isAlternateDimensionStructureLevel(ServerLevel level) {
        return StructureHeuristics.isAlternateDimensionStructureLevel(level);
    }

    public static boolean isNonOverworldStructureLevel(ServerLevel level) {
        return StructureHeuristics.isNonOverworldStructureLevel(level);
    }

    public static boolean isSurfaceSettlement(StructureStart start, int surface) {
        return StructureHeuristics.isSurfaceSettlement(start, surface);
    }

    public static boolean isSurfaceSettlement(
            ServerLevel level, StructureStart start, int surface) {
        return StructureHeuristics.isSurfaceSettlement(level, start, surface);
    }

    public static boolean isDeepInteriorStructure(StructureStart start, int surface) {
        return StructureHeuristics.isDeepInteriorStructure(start, surface);
    }

    public static boolean isDeepInteriorStructure(
            ServerLevel level, StructureStart start, int surface) {
        return StructureHeuristics.isDeepInteriorStructure(level, start, surface);
    }

    public static boolean isAtSurfaceBand(ServerLevel level, BlockPos pos) {
        return StructureHeuristics.isAtSurfaceBand(level, pos);
    }

    public static boolean isVanillaBogusStructureLocateY(
            BlockPos hint, BoundingBox bounds, int surface, @Nullable StructureStart start) {
        return StructureHeuristics.isVanillaBogusStructureLocateY(hint, bounds, surface, start);
    }

    static boolean isVanillaBogusStructureLocateY(BlockPos hint, BoundingBox bounds, int surface) {
        return isVanillaBogusStructureLocateY(hint, bounds, surface, null);
    }

    public static boolean isPrimarilyUndergroundStructure(
            ServerLevel level, BlockPos hint, @Nullable BoundingBox bounds) {
        return StructureHeuristics.isPrimarilyUndergroundStructure(level, hint, bounds);
    }

    public static boolean isSubsurfaceDestination(ServerLevel level, BlockPos pos) {
        return StructureHeuristics.isSubsurfaceDestination(level, pos);
    }

    public static boolean isPrimarilyUndergroundStructure(
            ServerLevel level,
            BlockPos hint,
            @Nullable BoundingBox bounds,
            @Nullable StructureStart start) {
        return StructureHeuristics.isPrimarilyUndergroundStructure(level, hint, bounds, start);
    }

    /**
     * Aquatic sites keep their located depth. Otherwise depth is kept only for underground
     * structures with known bounds, and null bounds means surface treatment.
     */
    static boolean shouldKeepStructureLocateDepth(
            ServerLevel level, BlockPos hit, @Nullable BoundingBox bounds) {
        if (isAquaticLandingContext(level, hit, null, bounds)) {
            return true;
        }
        if (bounds == null) {
            return false;
        }
        return isPrimarilyUndergroundStructure(level, hit, bounds);
    }

    public static boolean prefersInteriorLanding(
            ServerLevel level,
            BlockPos hint,
            @Nullable BoundingBox bounds,
            @Nullable StructureStart start) {
        return StructureHeuristics.prefersInteriorLanding(level, hint, bounds, start);
    }

    static boolean needsCorridorSearch(
            ServerLevel level,
            BlockPos hint,
            @Nullable StructureStart start,
            @Nullable BoundingBox bounds) {
        return CorridorLandingSearch.needsCorridorSearch(level, hint, start, bounds);
    }

    public static @Nullable BlockPos nearestStructurePieceAnchor(StructureStart start, BlockPos hint) {
        return StructureHeuristics.nearestStructurePieceAnchor(start, hint);
    }

    public static @Nullable BlockPos nearestInteriorPieceAnchor(
            ServerLevel level, StructureStart start, BlockPos hint) {
        return StructureHeuristics.nearestInteriorPieceAnchor(level, start, hint);
    }

    public static boolean isSurfacePrimaryStructure(BoundingBox bounds, int surface) {
        return StructureHeuristics.isSurfacePrimaryStructure(bounds, surface);
    }

    /**
     * Public entry to the fully parameterised volume search. chunkLoads accumulates against
     * maxChunkLoads, and earlyExit allows a stop after ring 2.
     */
    public static @Nullable LandingSpot searchLandingVolume(
            ServerLevel level,
            BlockPos hint,
            ResourceLocation exteriorType,
            net.minecraft.core.Direction facing,
            boolean diagonal,
            int xzRadius,
            int yMin,
            int yMax,
            int[] chunkLoads,
            int maxChunkLoads,
            boolean earlyExit,
            boolean corridorMode,
            @Nullable BoundingBox preferInside,
            @Nullable StructureStart constrainToPieces) {
        return searchVolumeWithBudget(
                level,
                hint,
                exteriorType,
                facing,
                diagonal,
                xzRadius,
                yMin,
                yMax,
                chunkLoads,
                maxChunkLoads,
                earlyExit,
                corridorMode,
                preferInside,
                constrainToPieces);
    }

    public static @Nullable LandingSpot pickBestFacingAt(
            ServerLevel level,
            BlockPos rest,
            ResourceLocation exteriorType,
            net.minecraft.core.Direction preferredFacing,
            boolean preferredDiagonal,
            int minClearance,
            boolean subsurface,
            boolean allowWater) {
        return pickBestFacing(
                level,
                rest,
                exteriorType,
                preferredFacing,
                preferredDiagonal,
                minClearance,
                subsurface,
                allowWater);
    }

    /**
     * Tests only the given facing and diagonal flag, trying each grid offset through the clearance
     * ladder 2, 1, 0. Within a tier it keeps the spot with the highest clearance, then pad score,
     * then lowest grid score. The returned spot holds dest, while validation ran at its rest
     * position.
     */
    public static @Nullable LandingSpot tryPreferredRotationAt(
            ServerLevel level,
            BlockPos dest,
            ResourceLocation exteriorType,
            net.minecraft.core.Direction facing,
            boolean diagonal,
            boolean allowWater) {
        BlockPos rest = TardisExteriorShapes.landingRestPos(level, dest);
        for (int minClearance : new int[] {MIN_DOORWAY_CLEARANCE, MIN_DOORWAY_CLEARANCE_SOFT, 0}) {
            LandingSpot best = null;
            int bestClearance = -1;
            int bestPad = -1;
            int bestGridScore = Integer.MAX_VALUE;
            for (TardisExteriorGridOffset.Offset tryGrid :
                    TardisExteriorGridOffset.landingSearchOrder()) {
                if (!isValidLandingGridOffset(
                        level,
                        rest,
                        exteriorType,
                        facing,
                        diagonal,
                        false,
                        allowWater,
                        tryGrid,
                        minClearance)) {
                    continue;
                }
                if (vetoedByAddons(level, rest, facing, diagonal)) {
                    continue;
                }
                int clearance =
                        doorwayClearance(level, rest, exteriorType, facing, diagonal, false, tryGrid);
                int pad =
                        landingPadUniformityScore(level, rest, exteriorType, facing, diagonal, tryGrid);
                int gridScore = gridPreferenceScore(tryGrid);
                if (best == null
                        || clearance > bestClearance
                        || (clearance == bestClearance && pad > bestPad)
                        || (clearance == bestClearance
                                && pad == bestPad
                                && gridScore < bestGridScore)) {
                    best = new LandingSpot(dest, facing, diagonal, tryGrid);
                    bestClearance = clearance;
                    bestPad = pad;
                    bestGridScore = gridScore;
                }
            }
            if (best != null) {
                return best;
            }
        }
        return null;
    }

    /**
     * Reports whether the shell would appear away from ground. Subsurface and aquatic destinations
     * report false. A destination above or off its ground rest height reports true, as does one
     * whose footprint lacks direct or overall support. Only a destination sitting exactly at a
     * supported rest reports false.
     */
    public static boolean rematerializeInOpenAir(
            ServerLevel level,
            BlockPos dest,
            ResourceLocation exteriorType,
            net.minecraft.core.Direction facing,
            boolean diagonal,
            TardisExteriorGridOffset.Offset grid) {
        if (isSubsurfaceDestination(level, dest)) {
            return false;
        }
        if (isAquaticLandingContext(level, dest, null, null)) {
            return false;
        }
        BlockPos groundRest = TardisExteriorShapes.landingRestPos(level, dest);
        if (dest.getY() > groundRest.getY()) {
            return true;
        }
        if (dest.getY() != groundRest.getY()) {
            return true;
        }
        if (!TardisExteriorBlockEntity.footprintDirectlySupported(
                level, dest, facing, diagonal, exteriorType, grid)) {
            return true;
        }
        return !TardisExteriorBlockEntity.footprintSupported(
                level, dest, facing, diagonal, exteriorType, grid);
    }

    /**
     * Checks a single planned placement, with the facing, diagonal flag and grid offset from the
     * perpendicular and depth steps, at the rest position. It relaxes only the doorway floor 2, 1,
     * 0. It returns a spot holding dest, or null if even zero clearance fails.
     */
    public static @Nullable LandingSpot tryPlannedLandingAt(
            ServerLevel level,
            BlockPos dest,
            ResourceLocation exteriorType,
            net.minecraft.core.Direction facing,
            boolean diagonal,
            boolean allowWater,
            boolean subsurface,
            int perpStep,
            int depthStep) {
        BlockPos rest = TardisExteriorShapes.landingRestPos(level, dest);
        TardisExteriorGridOffset.Offset grid =
                TardisExteriorGridOffset.fromSteps(perpStep, depthStep);
        for (int minClearance : new int[] {MIN_DOORWAY_CLEARANCE, MIN_DOORWAY_CLEARANCE_SOFT, 0}) {
            if (isValidLandingGridOffset(
                    level,
                    rest,
                    exteriorType,
                    facing,
                    diagonal,
                    subsurface,
                    allowWater,
                    grid,
                    minClearance)) {
                return new LandingSpot(dest, facing, diagonal, grid);
            }
        }
        return null;
    }

    /**
     * Forced FEATURES-status load of a 5 by 5 chunk block centred on the given position.
     */
    private static void ensureStructureSearchChunks(ServerLevel level, BlockPos center) {
        ChunkPos cp = new ChunkPos(center);
        int radius = STRUCTURE_ENSURE_CHUNK_RADIUS + 1;
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                level.getChunkSource()
                        .getChunk(
                                cp.x + dx,
                                cp.z + dz,
                                net.minecraft.world.level.chunk.status.ChunkStatus.FEATURES,
                                true);
            }
        }
    }

    /**
     * Bounds default to null, which skips the underwater-structure test.
     */
    static boolean isAquaticLandingContext(
            ServerLevel level, BlockPos pos, @Nullable Holder<Structure> structure) {
        return isAquaticLandingContext(level, pos, structure, null);
    }

    /**
     * Treats a site as aquatic if any of four tests holds: an ocean or river biome at pos, mostly
     * water around pos's height, a structure box lying below sea level over water, or water both
     * at the surface cell and the cell below it. The checks run cheapest first and return on the
     * first hit.
     */
    public static boolean isAquaticLandingContext(
            ServerLevel level,
            BlockPos pos,
            @Nullable Holder<Structure> structure,
            @Nullable BoundingBox bounds) {
        if (level.getBiome(pos).is(BiomeTags.IS_OCEAN) || level.getBiome(pos).is(BiomeTags.IS_RIVER)) {
            return true;
        }
        if (isMostlyWaterColumn(level, pos.getX(), pos.getZ(), pos.getY())) {
            return true;
        }
        if (bounds != null && isStructurePrimarilyUnderwater(level, bounds)) {
            return true;
        }
        int surface = surfaceY(level, pos.getX(), pos.getZ());
        BlockPos surfaceCell = new BlockPos(pos.getX(), surface, pos.getZ());
        return isWaterAt(level, surfaceCell) && isWaterAt(level, surfaceCell.below());
    }

    /**
     * Samples the column from 6 below to 2 above the anchor, up to 9 cells, skipping heights
     * outside the build range. Near a limit only 4 cells may be sampled, which then need
     * ceil(2.2), that is 3 water cells. With no samples it returns false.
     */
    private static boolean isMostlyWaterColumn(ServerLevel level, int x, int z, int anchorY) {
        int water = 0;
        int samples = 0;
        for (int y = anchorY - 6; y <= anchorY + 2; y++) {
            if (y < level.getMinBuildHeight() || y >= level.getMaxBuildHeight()) {
                continue;
            }
            samples++;
            if (isWaterAt(level, new BlockPos(x, y, z))) {
                water++;
            }
        }
        return samples > 0 && water >= (int) Math.ceil(samples * WATER_COLUMN_FRACTION);
    }

    /**
     * Only boxes whose top is below sea level qualify. The water sample is taken at the box's
     * horizontal centre, anchored at sea level minus one and clamped into the box. With sea level
     * 63 and a box spanning y 30..50, the anchor is 50, so cells 44..52 are sampled.
     */
    private static boolean isStructurePrimarilyUnderwater(ServerLevel level, BoundingBox bounds) {
        int sea = level.getSeaLevel();
        if (bounds.maxY() >= sea) {
            return false;
        }
        int cx = (bounds.minX() + bounds.maxX()) >> 1;
        int cz = (bounds.minZ() + bounds.maxZ()) >> 1;
        return isMostlyWaterColumn(level, cx, cz, net.minecraft.util.Mth.clamp(sea - 1, bounds.minY(), bounds.maxY()));
    }

    private static @Nullable LandingSpot findSurfaceNear(
            ServerLevel level,
            BlockPos hint,
            ResourceLocation exteriorType,
            net.minecraft.core.Direction facing,
            boolean diagonal,
            int xzRadius) {
        return findSurfaceNear(level, hint, exteriorType, facing, diagonal, xzRadius, null);
    }

    /**
     * Unbudgeted surface scan. Every chunk in every ring is loaded synchronously and all rings are
     * scanned with no early exit, so cost grows with the square of xzRadius. Only dry surface
     * candidates are considered.
     */
    private static @Nullable LandingSpot findSurfaceNear(
            ServerLevel level,
            BlockPos hint,
            ResourceLocation exteriorType,
            net.minecraft.core.Direction facing,
            boolean diagonal,
            int xzRadius,
            @Nullable Predicate<Holder<Biome>> targetBiome) {
        LandingSpot best = null;
        double bestScore = Double.MAX_VALUE;
        for (int ring = 0; ring <= xzRadius; ring++) {
            for (int dx = -ring; dx <= ring; dx++) {
                for (int dz = -ring; dz <= ring; dz++) {
                    if (ring > 0 && Math.abs(dx) != ring && Math.abs(dz) != ring) {
                        continue;
                    }
                    int x = hint.getX() + dx;
                    int z = hint.getZ() + dz;
                    level.getChunk(x >> 4, z >> 4);
                    if (!columnBiomeMatches(level, x, z, targetBiome)) {
                        continue;
                    }
                    LandingSpot candidate =
                            bestSurfaceInColumn(
                                    level, x, z, hint, exteriorType, facing, diagonal);
                    if (candidate == null) {
                        continue;
                    }
                    int columnSurface = surfaceY(level, x, z);
                    double score = surfaceCandidateScore(candidate.pos(), hint, columnSurface);
                    if (score < bestScore) {
                        bestScore = score;
                        best = candidate;
                    }
                }
            }
        }
        return best;
    }

    /**
     * A null predicate matches any column. Otherwise the biome is read at the unclamped heightmap
     * top of the column, which is the surface biome rather than one at the hint's height.
     */
    private static boolean columnBiomeMatches(
            ServerLevel level, int x, int z, @Nullable Predicate<Holder<Biome>> targetBiome) {
        if (targetBiome == null) {
            return true;
        }
        int surface = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        return targetBiome.test(level.getBiome(new BlockPos(x, surface, z)));
    }

    /**
     * Defaults earlyExit and corridorMode to true.
     */
    private static @Nullable LandingSpot searchVolumeWithBudget(
            ServerLevel level,
            BlockPos hint,
            ResourceLocation exteriorType,
            net.minecraft.core.Direction facing,
            boolean diagonal,
            int xzRadius,
            int yMin,
            int yMax,
            int[] chunkLoads,
            int maxChunkLoads) {
        return searchVolumeWithBudget(
                level,
                hint,
                exteriorType,
                facing,
                diagonal,
                xzRadius,
                yMin,
                yMax,
                chunkLoads,
                maxChunkLoads,
                true,
                true);
    }

    private static @Nullable LandingSpot searchVolumeWithBudget(
            ServerLevel level,
            BlockPos hint,
            ResourceLocation exteriorType,
            net.minecraft.core.Direction facing,
            boolean diagonal,
            int xzRadius,
            int yMin,
            int yMax,
            int[] chunkLoads,
            int maxChunkLoads,
            boolean earlyExit) {
        return searchVolumeWithBudget(
                level,
                hint,
                exteriorType,
                facing,
                diagonal,
                xzRadius,
                yMin,
                yMax,
                chunkLoads,
                maxChunkLoads,
                earlyExit,
                true);
    }

    private static @Nullable LandingSpot searchVolumeWithBudget(
            ServerLevel level,
            BlockPos hint,
            ResourceLocation exteriorType,
            net.minecraft.core.Direction facing,
            boolean diagonal,
            int xzRadius,
            int yMin,
            int yMax,
            int[] chunkLoads,
            int maxChunkLoads,
            boolean earlyExit,
            boolean corridorMode) {
        return searchVolumeWithBudget(
                level,
                hint,
                exteriorType,
                facing,
                diagonal,
                xzRadius,
                yMin,
                yMax,
                chunkLoads,
                maxChunkLoads,
                earlyExit,
                corridorMode,
                null);
    }

    private static @Nullable LandingSpot searchVolumeWithBudget(
            ServerLevel level,
            BlockPos hint,
            ResourceLocation exteriorType,
            net.minecraft.core.Direction facing,
            boolean diagonal,
            int xzRadius,
            int yMin,
            int yMax,
            int[] chunkLoads,
            int maxChunkLoads,
            boolean earlyExit,
            boolean corridorMode,
            @Nullable BoundingBox preferInside) {
        return searchVolumeWithBudget(
                level,
                hint,
                exteriorType,
                facing,
                diagonal,
                xzRadius,
                yMin,
                yMax,
                chunkLoads,
                maxChunkLoads,
                earlyExit,
                corridorMode,
                preferInside,
                null);
    }

    /**
     * Ring scan of columns around the hint. Each column contributes its best spot within
     * yMin..yMax. When constrainToPieces is set, the spot must lie inside one of its pieces. The
     * spot with the lowest subsurface score, including the optional out-of-bounds penalty, wins.
     * With earlyExit the scan stops after ring 2 once something is found.
     */
    private static @Nullable LandingSpot searchVolumeWithBudget(
            ServerLevel level,
            BlockPos hint,
            ResourceLocation exteriorType,
            net.minecraft.core.Direction facing,
            boolean diagonal,
            int xzRadius,
            int yMin,
            int yMax,
            int[] chunkLoads,
            int maxChunkLoads,
            boolean earlyExit,
            boolean corridorMode,
            @Nullable BoundingBox preferInside,
            @Nullable StructureStart constrainToPieces) {
        LandingSpot best = null;
        double bestScore = Double.MAX_VALUE;
        for (int ring = 0; ring <= xzRadius; ring++) {
            for (int dx = -ring; dx <= ring; dx++) {
                for (int dz = -ring; dz <= ring; dz++) {
                    if (ring > 0 && Math.abs(dx) != ring && Math.abs(dz) != ring) {
                        continue;
                    }
                    int x = hint.getX() + dx;
                    int z = hint.getZ() + dz;
                    if (!ensureColumnChunk(level, x, z, chunkLoads, maxChunkLoads)) {
                        continue;
                    }
                    LandingSpot candidate =
                            bestInColumnAnyFacing(
                                    level,
                                    x,
                                    z,
                                    hint,
                                    yMin,
                                    yMax,
                                    exteriorType,
                                    facing,
                                    diagonal,
                                    corridorMode);
                    // The piece constraint is applied after choosing the column's best spot, so a
                    // column whose best spot is outside every piece contributes nothing, even if a
                    // lower spot inside a piece was valid.
                    if (candidate != null
                            && (constrainToPieces == null
                                    || isInsideAnyStructurePiece(candidate.pos(), constrainToPieces))) {
                        double score =
                                subsurfaceCandidateScore(
                                        candidate, hint, level, exteriorType, corridorMode, preferInside);
                        if (score < bestScore) {
                            bestScore = score;
                            best = candidate;
                        }
                    }
                }
            }
            if (earlyExit && best != null && ring >= 2) {
                break;
            }
        }
        return best;
    }

    /**
     * corridorMode defaults to true.
     */
    private static @Nullable LandingSpot bestInColumnAnyFacing(
            ServerLevel level,
            int x,
            int z,
            BlockPos hint,
            int yMin,
            int yMax,
            ResourceLocation exteriorType,
            net.minecraft.core.Direction preferredFacing,
            boolean preferredDiagonal) {
        return bestInColumnAnyFacing(
                level, x, z, hint, yMin, yMax, exteriorType, preferredFacing, preferredDiagonal, true);
    }

    /**
     * locateSync defaults to false.
     */
    private static @Nullable LandingSpot bestInColumnAnyFacing(
            ServerLevel level,
            int x,
            int z,
            BlockPos hint,
            int yMin,
            int yMax,
            ResourceLocation exteriorType,
            net.minecraft.core.Direction preferredFacing,
            boolean preferredDiagonal,
            boolean corridorMode) {
        return bestInColumnAnyFacing(
                level,
                x,
                z,
                hint,
                yMin,
                yMax,
                exteriorType,
                preferredFacing,
                preferredDiagonal,
                corridorMode,
                false);
    }

    /**
     * Walks the column outward from the hint's height clamped into yMin..yMax, alternating above
     * and below. With hint y 40 and range 30..60, the order is 40, 41, 39, 42, 38 and so on, with
     * heights outside the range skipped. Each height is resolved to a rest position and ranked
     * with a mode-specific ladder of doorway floors, and the lowest subsurface score wins.
     */
    @Nullable
    private static LandingSpot bestInColumnAnyFacing(
            ServerLevel level,
            int x,
            int z,
            BlockPos hint,
            int yMin,
            int yMax,
            ResourceLocation exteriorType,
            net.minecraft.core.Direction preferredFacing,
            boolean preferredDiagonal,
            boolean corridorMode,
            boolean locateSync) {
        LandingSpot best = null;
        double bestScore = Double.MAX_VALUE;
        int anchor = net.minecraft.util.Mth.clamp(hint.getY(), yMin, yMax);
        // span is the distance to the farther end of the range, so every height in yMin..yMax is
        // reached.
        int span = Math.max(anchor - yMin, yMax - anchor);
        if (locateSync) {
            span = Math.min(span, LOCATE_SYNC_INTERIOR_MAX_Y_ABOVE);
        }
        for (int step = 0; step <= span; step++) {
            for (int sign : (step == 0 ? new int[] {0} : new int[] {1, -1})) {
                if (step == 0 && sign != 0) {
                    continue;
                }
                int y = anchor + sign * step;
                if (y < yMin || y > yMax) {
                    continue;
                }
                BlockPos rest = TardisExteriorShapes.landingRestPos(level, new BlockPos(x, y, z));
                LandingSpot candidate;
                // Locate-sync uses the cardinal-first locate ranker with floors 1 and then 0,
                // treating the site as dry.
                if (locateSync) {
                    candidate =
                            pickBestFacingForLocate(
                                    level, rest, exteriorType, preferredFacing, preferredDiagonal, 1, false);
                    if (candidate == null) {
                        candidate =
                                pickBestFacingForLocate(
                                        level, rest, exteriorType, preferredFacing, preferredDiagonal, 0, false);
                    }
                } else if (corridorMode) {
                    candidate =
                            pickBestFacing(
                                    level, rest, exteriorType, preferredFacing, preferredDiagonal, 2, true);
                    if (candidate == null) {
                        candidate =
                                pickBestFacing(
                                        level, rest, exteriorType, preferredFacing, preferredDiagonal, 1, true);
                    }
                    if (candidate == null) {
                        candidate =
                                pickBestFacing(
                                        level, rest, exteriorType, preferredFacing, preferredDiagonal, 0, true);
                    }
                } else {
                    candidate =
                            pickBestFacing(
                                    level,
                                    rest,
                                    exteriorType,
                                    preferredFacing,
                                    preferredDiagonal,
                                    corridorMode ? 1 : 0,
                                    true);
                    if (candidate == null) {
                        candidate =
                                pickBestFacing(
                                        level,
                                        rest,
                                        exteriorType,
                                        preferredFacing,
                                        preferredDiagonal,
                                        0,
                                        true);
                    }
                }
                if (candidate == null) {
                    continue;
                }
                double score = subsurfaceCandidateScore(candidate, hint, level, exteriorType, corridorMode);
                if (score < bestScore) {
                    bestScore = score;
                    best = candidate;
                }
            }
        }
        return best;
    }

    private static @Nullable LandingSpot bestSurfaceInColumn(
            ServerLevel level,
            int x,
            int z,
            BlockPos hint,
            ResourceLocation exteriorType,
            net.minecraft.core.Direction preferredFacing,
            boolean preferredDiagonal) {
        return bestSurfaceInColumn(
                level, x, z, hint, exteriorType, preferredFacing, preferredDiagonal, false);
    }

    /**
     * Dry mode first rejects columns with no dry supported cell near the surface. It then tests
     * rest positions from one to three blocks above the heightmap. Water mode instead tests 8
     * blocks either side of the hint's height. Each rest position is ranked with floor 1, then 0,
     * and scored by horizontal distance (water) or surface deviation (dry).
     */
    private static @Nullable LandingSpot bestSurfaceInColumn(
            ServerLevel level,
            int x,
            int z,
            BlockPos hint,
            ResourceLocation exteriorType,
            net.minecraft.core.Direction preferredFacing,
            boolean preferredDiagonal,
            boolean allowWater) {
        if (!allowWater && !isDrySurfaceColumn(level, x, z)) {
            return null;
        }
        int surface = surfaceY(level, x, z);
        int yMin;
        int yMax;
        if (allowWater) {
            int anchorY = hint.getY();
            yMin = Math.max(level.getMinBuildHeight(), anchorY - 8);
            yMax = Math.min(level.getMaxBuildHeight() - 1, anchorY + 8);
        } else {
            yMax = Math.min(level.getMaxBuildHeight() - 1, surface + SURFACE_MAX_ABOVE_HEIGHTMAP);
            yMin = Math.max(level.getMinBuildHeight(), surface + 1);
        }
        LandingSpot best = null;
        double bestScore = Double.MAX_VALUE;
        for (int y = yMin; y <= yMax; y++) {
            BlockPos rest = TardisExteriorShapes.landingRestPos(level, new BlockPos(x, y, z));
            // Rejects rest positions that settle too far down. With a surface of 64 the floor is
            // 63, so a landingRestPos result of 62 or lower is skipped.
            if (!allowWater && rest.getY() < surface + 1 - SURFACE_MAX_BELOW_HEIGHTMAP) {
                continue;
            }
            LandingSpot candidate =
                    pickBestFacing(
                            level,
                            rest,
                            exteriorType,
                            preferredFacing,
                            preferredDiagonal,
                            1,
                            false,
                            allowWater);
            if (candidate == null) {
                candidate =
                        pickBestFacing(
                                level,
                                rest,
                                exteriorType,
                                preferredFacing,
                                preferredDiagonal,
                                0,
                                false,
                                allowWater);
            }
            if (candidate == null) {
                continue;
            }
            double score =
                    allowWater
                            ? horizontalScore(candidate.pos(), hint)
                            : surfaceCandidateScore(candidate.pos(), hint, surface);
            if (score < bestScore) {
                bestScore = score;
                best = candidate;
            }
        }
        return best;
    }

    /**
     * Uses the hard floor MIN_DOORWAY_CLEARANCE and dry surface rules.
     */
    private static @Nullable LandingSpot pickBestFacing(
            ServerLevel level,
            BlockPos rest,
            ResourceLocation exteriorType,
            net.minecraft.core.Direction preferredFacing,
            boolean preferredDiagonal) {
        return pickBestFacing(
                level,
                rest,
                exteriorType,
                preferredFacing,
                preferredDiagonal,
                MIN_DOORWAY_CLEARANCE,
                false);
    }

    private static @Nullable LandingSpot pickBestFacing(
            ServerLevel level,
            BlockPos rest,
            ResourceLocation exteriorType,
            net.minecraft.core.Direction preferredFacing,
            boolean preferredDiagonal,
            int minClearance) {
        return pickBestFacing(
                level,
                rest,
                exteriorType,
                preferredFacing,
                preferredDiagonal,
                minClearance,
                false);
    }

    private static @Nullable LandingSpot pickBestFacing(
            ServerLevel level,
            BlockPos rest,
            ResourceLocation exteriorType,
            net.minecraft.core.Direction preferredFacing,
            boolean preferredDiagonal,
            int minClearance,
            boolean subsurface) {
        return pickBestFacing(
                level,
                rest,
                exteriorType,
                preferredFacing,
                preferredDiagonal,
                minClearance,
                subsurface,
                false);
    }

    /**
     * First ranks only the preferred diagonal class. A diagonal preference that finds nothing
     * widens to all classes, while a cardinal preference never falls back to diagonals.
     */
    @Nullable
    private static LandingSpot pickBestFacing(
            ServerLevel level,
            BlockPos rest,
            ResourceLocation exteriorType,
            net.minecraft.core.Direction preferredFacing,
            boolean preferredDiagonal,
            int minClearance,
            boolean subsurface,
            boolean allowWater) {
        DiagonalFilter primary =
                preferredDiagonal ? DiagonalFilter.DIAGONAL_ONLY : DiagonalFilter.CARDINAL_ONLY;
        LandingSpot spot =
                pickBestFacingSubset(
                        level,
                        rest,
                        exteriorType,
                        preferredFacing,
                        preferredDiagonal,
                        minClearance,
                        subsurface,
                        allowWater,
                        primary);
        if (spot == null && preferredDiagonal) {
            return pickBestFacingSubset(
                    level,
                    rest,
                    exteriorType,
                    preferredFacing,
                    preferredDiagonal,
                    minClearance,
                    subsurface,
                    allowWater,
                    DiagonalFilter.ALL);
        }
        return spot;
    }

    /**
     * Returns the cardinal facing with the most passable approach cells at zero grid offset, using
     * the wide surface probe. Strict comparison keeps the first facing in iteration order on ties.
     */
    private static net.minecraft.core.Direction dominantOpenFacing(
            ServerLevel level, BlockPos rest, ResourceLocation exteriorType) {
        net.minecraft.core.Direction best = net.minecraft.core.Direction.NORTH;
        int bestOpen = -1;
        for (net.minecraft.core.Direction facing : net.minecraft.core.Direction.Plane.HORIZONTAL) {
            int open =
                    forwardApproachOpenness(
                            level,
                            rest,
                            exteriorType,
                            facing,
                            false,
                            false,
                            TardisExteriorGridOffset.Offset.ZERO);
            if (open > bestOpen) {
                bestOpen = open;
                best = facing;
            }
        }
        return best;
    }

    /**
     * Returns the facing with the deepest subsurface doorway clearance at the given grid offset,
     * taken to be the corridor's direction. Strict comparison keeps the earliest facing on ties.
     */
    private static net.minecraft.core.Direction dominantCorridorFacing(
            ServerLevel level,
            BlockPos rest,
            ResourceLocation exteriorType,
            TardisExteriorGridOffset.Offset grid) {
        net.minecraft.core.Direction best = net.minecraft.core.Direction.NORTH;
        int bestDepth = -1;
        for (net.minecraft.core.Direction facing : net.minecraft.core.Direction.Plane.HORIZONTAL) {
            int depth = doorwayClearance(level, rest, exteriorType, facing, false, true, grid);
            if (depth > bestDepth) {
                bestDepth = depth;
                best = facing;
            }
        }
        return best;
    }

    /**
     * Cardinal, dry and zero-grid defaults.
     */
    private static int forwardApproachOpenness(
            ServerLevel level,
            BlockPos doorPos,
            ResourceLocation exteriorType,
            net.minecraft.core.Direction facing,
            boolean diagonal) {
        return forwardApproachOpenness(
                level,
                doorPos,
                exteriorType,
                facing,
                diagonal,
                false,
                TardisExteriorGridOffset.Offset.ZERO);
    }

    /**
     * Counts passable cells in a box in front of the door. The box runs 8 steps deep, 7 columns
     * wide for surface (3 for subsurface), and 3 high. The maximum count is 168 for surface and 72
     * for subsurface. Unlike doorway clearance it does not stop at the first blocked cell.
     */
    private static int forwardApproachOpenness(
            ServerLevel level,
            BlockPos doorPos,
            ResourceLocation exteriorType,
            net.minecraft.core.Direction facing,
            boolean diagonal,
            boolean subsurface,
            TardisExteriorGridOffset.Offset grid) {
        int frontDepth = frontDoorDepth(exteriorType, facing);
        int perpMin = subsurface ? -1 : -3;
        int perpMax = subsurface ? 1 : 3;
        int open = 0;
        for (int step = 1; step <= 8; step++) {
            for (int perp = perpMin; perp <= perpMax; perp++) {
                for (int yOff = 0; yOff <= 2; yOff++) {
                    BlockPos probe =
                            doorwayProbeCell(
                                            doorPos,
                                            exteriorType,
                                            facing,
                                            diagonal,
                                            grid,
                                            frontDepth,
                                            step,
                                            perp)
                                    .above(yOff);
                    if (cellPassable(level, probe)) {
                        open++;
                    }
                }
            }
        }
        return open;
    }

    /**
     * Relaxes the doorway floor 2, 1, 0 at one rest position and returns the first tier's best
     * rotation, or null if even zero clearance yields nothing.
     */
    public static @Nullable LandingSpot optimizeRotationAt(
            ServerLevel level,
            BlockPos dest,
            ResourceLocation exteriorType,
            net.minecraft.core.Direction preferredFacing,
            boolean preferredDiagonal,
            boolean subsurface,
            boolean allowWater) {
        BlockPos rest = TardisExteriorShapes.landingRestPos(level, dest);
        for (int minClearance : new int[] {MIN_DOORWAY_CLEARANCE, MIN_DOORWAY_CLEARANCE_SOFT, 0}) {
            LandingSpot spot =
                    pickBestFacing(
                            level,
                            rest,
                            exteriorType,
                            preferredFacing,
                            preferredDiagonal,
                            minClearance,
                            subsurface,
                            allowWater);
            if (spot != null) {
                return spot;
            }
        }
        return null;
    }

    /**
     * The same clearance ladder as optimizeRotationAt but through the locate ranker, which tries
     * cardinal facings before diagonal ones.
     */
    static @Nullable LandingSpot optimizeRotationForLocate(
            ServerLevel level,
            BlockPos dest,
            ResourceLocation exteriorType,
            net.minecraft.core.Direction preferredFacing,
            boolean preferredDiagonal,
            boolean allowWater) {
        BlockPos rest = TardisExteriorShapes.landingRestPos(level, dest);
        for (int minClearance : new int[] {MIN_DOORWAY_CLEARANCE, MIN_DOORWAY_CLEARANCE_SOFT, 0}) {
            LandingSpot spot =
                    pickBestFacingForLocate(
                            level,
                            rest,
                            exteriorType,
                            preferredFacing,
                            preferredDiagonal,
                            minClearance,
                            allowWater);
            if (spot != null) {
                return spot;
            }
        }
        return null;
    }

    /**
     * Always ranks cardinal facings first with subsurface probes. Only when those fail and a
     * diagonal is preferred does it try diagonal-only and then all classes. A cardinal preference
     * with no cardinal result returns null.
     */
    private static @Nullable LandingSpot pickBestFacingForLocate(
            ServerLevel level,
            BlockPos rest,
            ResourceLocation exteriorType,
            net.minecraft.core.Direction preferredFacing,
            boolean preferredDiagonal,
            int minClearance,
            boolean allowWater) {
        LandingSpot spot =
                pickBestFacingSubset(
                        level,
                        rest,
                        exteriorType,
                        preferredFacing,
                        preferredDiagonal,
                        minClearance,
                        true,
                        allowWater,
                        DiagonalFilter.CARDINAL_ONLY);
        if (spot == null && preferredDiagonal) {
            spot =
                    pickBestFacingSubset(
                            level,
                            rest,
                            exteriorType,
                            preferredFacing,
                            preferredDiagonal,
                            minClearance,
                            true,
                            allowWater,
                            DiagonalFilter.DIAGONAL_ONLY);
            if (spot != null) {
                return spot;
            }
            return pickBestFacingSubset(
                    level,
                    rest,
                    exteriorType,
                    preferredFacing,
                    preferredDiagonal,
                    minClearance,
                    true,
                    allowWater,
                    DiagonalFilter.ALL);
        }
        return spot;
    }

    /**
     * Core ranker for one rest position. It tries every horizontal facing, the filtered diagonal
     * flags and every grid offset in landingSearchOrder, and keeps candidates that are safe, meet
     * minClearance and are not vetoed. It ranks survivors by clearance, openness, pad score, grid
     * score, cardinal, axis alignment and preference, in that order.
     */
    private static @Nullable LandingSpot pickBestFacingSubset(
            ServerLevel level,
            BlockPos rest,
            ResourceLocation exteriorType,
            net.minecraft.core.Direction preferredFacing,
            boolean preferredDiagonal,
            int minClearance,
            boolean subsurface,
            boolean allowWater,
            DiagonalFilter diagonalFilter) {
        LandingSpot best = null;
        int bestClearance = -1;
        int bestOpenness = -1;
        int bestPad = -1;
        int bestGridScore = Integer.MAX_VALUE;
        boolean bestPreferred = false;
        boolean bestAxisAligned = false;
        boolean bestCardinal = false;
        // Surface sites compute the open facing once, with zero grid, for all candidates.
        // Subsurface sites compute the corridor facing per grid offset inside the loop instead.
        net.minecraft.core.Direction dominantFacing =
                subsurface ? null : dominantOpenFacing(level, rest, exteriorType);
        for (net.minecraft.core.Direction tryFacing : net.minecraft.core.Direction.Plane.HORIZONTAL) {
            boolean[] diagonals =
                    switch (diagonalFilter) {
                        case CARDINAL_ONLY -> new boolean[] {false};
                        case DIAGONAL_ONLY -> new boolean[] {true};
                        case ALL -> new boolean[] {false, true};
                    };
            for (boolean tryDiagonal : diagonals) {
                for (TardisExteriorGridOffset.Offset tryGrid :
                        TardisExteriorGridOffset.landingSearchOrder()) {
                    // Validity is checked with a zero clearance floor so that minClearance is
                    // applied once, below, with the clearance value already computed.
                    if (!isValidLandingGridOffset(
                            level,
                            rest,
                            exteriorType,
                            tryFacing,
                            tryDiagonal,
                            subsurface,
                            allowWater,
                            tryGrid,
                            0)) {
                        continue;
                    }
                    int clearance =
                            doorwayClearance(level, rest, exteriorType, tryFacing, tryDiagonal, subsurface, tryGrid);
                    if (clearance < minClearance) {
                        continue;
                    }
                    // Add-on veto is checked after the cheap local tests, so hook calls happen
                    // only for otherwise acceptable spots.
                    if (vetoedByAddons(level, rest, tryFacing, tryDiagonal)) {
                        continue;
                    }
                    int openness =
                            forwardApproachOpenness(
                                    level, rest, exteriorType, tryFacing, tryDiagonal, subsurface, tryGrid);
                    int pad =
                            landingPadUniformityScore(
                                    level, rest, exteriorType, tryFacing, tryDiagonal, tryGrid);
                    boolean preferred =
                            tryFacing == preferredFacing && tryDiagonal == preferredDiagonal;
                    net.minecraft.core.Direction corridorAxis =
                            subsurface
                                    ? dominantCorridorFacing(level, rest, exteriorType, tryGrid)
                                    : dominantFacing;
                    boolean axisAligned =
                            corridorAxis != null && tryFacing == corridorAxis && !tryDiagonal;
                    boolean cardinal = !tryDiagonal;
                    int gridScore = gridPreferenceScore(tryGrid);
                    // Each tie-break applies only when every earlier key is equal. With equal keys
                    // throughout, the earliest candidate in iteration order is kept.
                    if (clearance > bestClearance
                            || (clearance == bestClearance && openness > bestOpenness)
                            || (clearance == bestClearance && openness == bestOpenness && pad > bestPad)
                            || (clearance == bestClearance
                                    && openness == bestOpenness
                                    && pad == bestPad
                                    && gridScore < bestGridScore)
                            || (clearance == bestClearance
                                    && openness == bestOpenness
                                    && pad == bestPad
                                    && gridScore == bestGridScore
                                    && cardinal
                                    && !bestCardinal)
                            || (clearance == bestClearance
                                    && openness == bestOpenness
                                    && pad == bestPad
                                    && gridScore == bestGridScore
                                    && cardinal == bestCardinal
                                    && axisAligned
                                    && !bestAxisAligned)
                            || (clearance == bestClearance
                                    && openness == bestOpenness
                                    && pad == bestPad
                                    && gridScore == bestGridScore
                                    && cardinal == bestCardinal
                                    && axisAligned == bestAxisAligned
                                    && preferred
                                    && !bestPreferred)) {
                        bestClearance = clearance;
                        bestOpenness = openness;
                        bestPad = pad;
                        bestGridScore = gridScore;
                        bestPreferred = preferred;
                        bestAxisAligned = axisAligned;
                        bestCardinal = cardinal;
                        best = new LandingSpot(rest, tryFacing, tryDiagonal, tryGrid);
                    }
                }
            }
        }
        return best;
    }

    private static int gridPreferenceScore(TardisExteriorGridOffset.Offset grid) {
        return TardisExteriorGridOffset.landingPreferenceScore(grid);
    }

    /**
     * A safe landing whose doorway clearance also reaches the floor. A floor of 0 or less skips
     * the clearance probe.
     */
    private static boolean isValidLandingGridOffset(
            ServerLevel level,
            BlockPos doorPos,
            ResourceLocation exteriorType,
            net.minecraft.core.Direction facing,
            boolean diagonal,
            boolean subsurface,
            boolean allowWater,
            TardisExteriorGridOffset.Offset grid,
            int minDoorwayClearance) {
        if (!isSafeLanding(
                level, doorPos, exteriorType, facing, diagonal, subsurface, allowWater, grid)) {
            return false;
        }
        return minDoorwayClearance <= 0
                || doorwayClearance(level, doorPos, exteriorType, facing, diagonal, subsurface, grid)
                        >= minDoorwayClearance;
    }

    /**
     * Cardinal, dry and zero-grid defaults.
     */
    private static int doorwayClearance(
            ServerLevel level,
            BlockPos doorPos,
            ResourceLocation exteriorType,
            net.minecraft.core.Direction facing) {
        return doorwayClearance(level, doorPos, exteriorType, facing, false, false);
    }

    private static int doorwayClearance(
            ServerLevel level,
            BlockPos doorPos,
            ResourceLocation exteriorType,
            net.minecraft.core.Direction facing,
            boolean diagonal) {
        return doorwayClearance(level, doorPos, exteriorType, facing, diagonal, false);
    }

    private static int doorwayClearance(
            ServerLevel level,
            BlockPos doorPos,
            ResourceLocation exteriorType,
            net.minecraft.core.Direction facing,
            boolean diagonal,
            boolean subsurface) {
        return doorwayClearance(
                level,
                doorPos,
                exteriorType,
                facing,
                diagonal,
                subsurface,
                TardisExteriorGridOffset.Offset.ZERO);
    }

    /**
     * Counts consecutive clear steps out from the door, up to DOORWAY_PROBE_DEPTH. A step is clear
     * only if its whole cross-section is passable: 5 wide for surface or 3 for subsurface, 3 high.
     * If steps 1 and 2 are clear but step 3 has a block, the result is 2.
     */
    private static int doorwayClearance(
            ServerLevel level,
            BlockPos doorPos,
            ResourceLocation exteriorType,
            net.minecraft.core.Direction facing,
            boolean diagonal,
            boolean subsurface,
            TardisExteriorGridOffset.Offset grid) {
        int maxYOff = 2;
        if (diagonal) {
            return diagonalDoorwayClearance(
                    level, doorPos, exteriorType, facing, maxYOff, subsurface, grid);
        }
        int frontDepth = frontDoorDepth(exteriorType, facing);
        int perpMin = subsurface ? -1 : -2;
        int perpMax = subsurface ? 1 : 2;
        int clearance = 0;
        for (int step = 1; step <= DOORWAY_PROBE_DEPTH; step++) {
            if (!doorwayStepClear(
                    level,
                    doorPos,
                    exteriorType,
                    facing,
                    diagonal,
                    grid,
                    frontDepth,
                    step,
                    perpMin,
                    perpMax,
                    maxYOff)) {
                break;
            }
            clearance++;
        }
        return clearance;
    }

    /**
     * Returns false at the first impassable cell, so the rows are checked from perpMin upward and
     * bottom to top.
     */
    private static boolean doorwayStepClear(
            ServerLevel level,
            BlockPos doorPos,
            ResourceLocation exteriorType,
            net.minecraft.core.Direction facing,
            boolean diagonal,
            TardisExteriorGridOffset.Offset grid,
            int frontDepth,
            int step,
            int perpMin,
            int perpMax,
            int maxYOff) {
        for (int perp = perpMin; perp <= perpMax; perp++) {
            for (int yOff = 0; yOff <= maxYOff; yOff++) {
                BlockPos probe =
                        doorwayProbeCell(
                                doorPos, exteriorType, facing, diagonal, grid, frontDepth, step, perp)
                                .above(yOff);
                if (!cellPassable(level, probe)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Probe cells start frontDepth + step blocks in front of the door origin, shifted sideways by
     * perp toward the facing's clockwise side. A non-zero grid moves the origin to the shifted
     * shell centre at the door's height.
     */
    private static BlockPos doorwayProbeCell(
            BlockPos doorPos,
            ResourceLocation exteriorType,
            net.minecraft.core.Direction facing,
            boolean diagonal,
            TardisExteriorGridOffset.Offset grid,
            int frontDepth,
            int step,
            int perp) {
        net.minecraft.core.Direction side = facing.getClockWise();
        BlockPos origin = doorPos;
        if (!grid.isZero()) {
            net.minecraft.world.phys.Vec3 center =
                    TardisExteriorGridOffset.shellCenter(doorPos, facing, diagonal, grid);
            origin = BlockPos.containing(center.x, doorPos.getY(), center.z);
        }
        return origin.relative(facing, frontDepth + step).relative(side, perp);
    }

    private static int diagonalDoorwayClearance(
            ServerLevel level,
            BlockPos doorPos,
            ResourceLocation exteriorType,
            net.minecraft.core.Direction facing) {
        return diagonalDoorwayClearance(
                level,
                doorPos,
                exteriorType,
                facing,
                2,
                false,
                TardisExteriorGridOffset.Offset.ZERO);
    }

    private static int diagonalDoorwayClearance(
            ServerLevel level,
            BlockPos doorPos,
            ResourceLocation exteriorType,
            net.minecraft.core.Direction facing,
            int maxYOff) {
        return diagonalDoorwayClearance(
                level,
                doorPos,
                exteriorType,
                facing,
                maxYOff,
                false,
                TardisExteriorGridOffset.Offset.ZERO);
    }

    /**
     * Same counting loop as the cardinal probe, but passes diagonal true to doorwayProbeCell so
     * grid-shifted diagonal shells measure from their own centre.
     */
    private static int diagonalDoorwayClearance(
            ServerLevel level,
            BlockPos doorPos,
            ResourceLocation exteriorType,
            net.minecraft.core.Direction facing,
            int maxYOff,
            boolean subsurface,
            TardisExteriorGridOffset.Offset grid) {
        int frontDepth = frontDoorDepth(exteriorType, facing);
        int perpMin = subsurface ? -1 : -2;
        int perpMax = subsurface ? 1 : 2;
        int clearance = 0;
        for (int step = 1; step <= DOORWAY_PROBE_DEPTH; step++) {
            if (!doorwayStepClear(
                    level,
                    doorPos,
                    exteriorType,
                    facing,
                    true,
                    grid,
                    frontDepth,
                    step,
                    perpMin,
                    perpMax,
                    maxYOff)) {
                break;
            }
            clearance++;
        }
        return clearance;
    }

    /**
     * The deepest slot depth at which the closed door panels have any shape within the lowest
     * three layers. Doorway probes start beyond this depth so they do not test the shell's own
     * door slots. Returns 0 when no slot has door panels.
     */
    private static int frontDoorDepth(ResourceLocation exteriorType, net.minecraft.core.Direction facing) {
        TardisExteriorShapes.PanelStates closed =
                new TardisExteriorShapes.PanelStates(true, true, false, false);
        int frontDepth = 0;
        for (TardisExteriorShapes.SlotKey slot :
                TardisExteriorShapes.requiredSlots(exteriorType)) {
            for (int yOff = 0; yOff <= 2; yOff++) {
                if (!TardisExteriorShapes.doorPanels(
                                exteriorType, facing, closed, slot.perpOffset(), slot.depthOffset(), yOff)
                        .isEmpty()) {
                    frontDepth = Math.max(frontDepth, slot.depthOffset());
                }
            }
        }
        return frontDepth;
    }

    /**
     * Squared distance from a position to the nearest point of a box, zero inside it. Position (0,
     * 0, 0) and a box spanning x 3..5, y -1..1, z -4..-2 give 3² + 0² + 2², which is 13.
     */
    static double distSqrToBox(BlockPos pos, BoundingBox box) {
        int dx = axisDist(pos.getX(), box.minX(), box.maxX());
        int dy = axisDist(pos.getY(), box.minY(), box.maxY());
        int dz = axisDist(pos.getZ(), box.minZ(), box.maxZ());
        return dx * dx + dy * dy + dz * dz;
    }

    private static int axisDist(int coord, int min, int max) {
        if (coord < min) {
            return min - coord;
        }
        if (coord > max) {
            return coord - max;
        }
        return 0;
    }

    /**
     * The heightmap top clamped into the build range, so callers can add small offsets without
     * going out of range.
     */
    public static int surfaceY(ServerLevel level, int x, int z) {
        return net.minecraft.util.Mth.clamp(
                level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z),
                level.getMinBuildHeight(),
                level.getMaxBuildHeight() - 1);
    }

    /**
     * Horizontal squared distance plus a quadratic height penalty around one block above the
     * column surface. With hint (0, 0), candidate (3, 66, 4) and surface 64 the result is 25 +
     * 120, which is 145. More than 3 blocks above or 2 below returns Double.MAX_VALUE, which no
     * candidate can beat.
     */
    private static double surfaceCandidateScore(BlockPos candidate, BlockPos hint, int columnSurface) {
        double score = horizontalScore(candidate, hint);
        int above = candidate.getY() - (columnSurface + 1);
        if (above > SURFACE_MAX_ABOVE_HEIGHTMAP) {
            return Double.MAX_VALUE;
        }
        if (above > 0) {
            score += above * above * Y_ABOVE_SURFACE_PENALTY;
        }
        int below = (columnSurface + 1) - candidate.getY();
        if (below > SURFACE_MAX_BELOW_HEIGHTMAP) {
            return Double.MAX_VALUE;
        }
        if (below > 0) {
            score += below * below * BELOW_SURFACE_PENALTY;
        }
        return score;
    }

    /**
     * Distance-only score with no level, so the corridor terms are skipped.
     */
    private static double subsurfaceCandidateScore(
            LandingSpot candidate, BlockPos hint) {
        return subsurfaceCandidateScore(candidate, hint, null, null, false, null);
    }

    private static double subsurfaceCandidateScore(
            LandingSpot candidate,
            BlockPos hint,
            ServerLevel level,
            ResourceLocation exteriorType,
            boolean corridorMode) {
        return subsurfaceCandidateScore(
                candidate, hint, level, exteriorType, corridorMode, null);
    }

    /**
     * Squared distance with vertical offset weighted four times. dx 2, dz 1, dy 3 gives 4 + 1 +
     * 36, which is 41. Corridor mode subtracts clearance and openness credits, so with clearance 3
     * and openness 10 the score is 41 - 900 - 200, which is -1059. Scores may be negative, and
     * lower is better.
     */
    static double subsurfaceCandidateScore(
            LandingSpot candidate,
            BlockPos hint,
            ServerLevel level,
            ResourceLocation exteriorType,
            boolean corridorMode,
            @Nullable BoundingBox preferInside) {
        int dx = candidate.pos().getX() - hint.getX();
        int dz = candidate.pos().getZ() - hint.getZ();
        int dy = candidate.pos().getY() - hint.getY();
        double score = dx * dx + dz * dz + dy * dy * 4D;
        if (corridorMode && level != null && exteriorType != null) {
            int clearance =
                    doorwayClearance(
                            level,
                            candidate.pos(),
                            exteriorType,
                            candidate.facing(),
                            candidate.diagonal(),
                            true,
                            candidate.grid());
            score -= clearance * CORRIDOR_CLEARANCE_WEIGHT;
            score -= corridorOpennessScore(level, candidate.pos()) * CORRIDOR_OPENNESS_WEIGHT;
            if (clearance < MIN_DOORWAY_CLEARANCE_SOFT) {
                score += CORRIDOR_NO_CLEARANCE_PENALTY;
            }
        }
        if (preferInside != null && !isInsideBounds(candidate.pos(), preferInside)) {
            score += INTERIOR_OUTSIDE_BOUNDS_PENALTY;
        }
        return score;
    }

    /**
     * Inclusive on all six faces, matching BoundingBox coordinates.
     */
    private static boolean isInsideBounds(BlockPos pos, BoundingBox box) {
        return pos.getX() >= box.minX()
                && pos.getX() <= box.maxX()
                && pos.getY() >= box.minY()
                && pos.getY() <= box.maxY()
                && pos.getZ() >= box.minZ()
                && pos.getZ() <= box.maxZ();
    }

    /**
     * Counts the 24 columns around the door within two blocks where three stacked cells from the
     * door's height up are all passable.
     */
    private static int corridorOpennessScore(ServerLevel level, BlockPos doorPos) {
        int open = 0;
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                if (dx == 0 && dz == 0) {
                    continue;
                }
                BlockPos base = doorPos.offset(dx, 0, dz);
                if (cellPassable(level, base)
                        && cellPassable(level, base.above())
                        && cellPassable(level, base.above(2))) {
                    open++;
                }
            }
        }
        return open;
    }

    private static double horizontalScore(BlockPos candidate, BlockPos hint) {
        int dx = candidate.getX() - hint.getX();
        int dz = candidate.getZ() - hint.getZ();
        return dx * dx + dz * dz;
    }

    /**
     * Dry surface checks with cardinal-independent defaults and zero grid.
     */
    public static boolean isSafeLanding(
            ServerLevel level,
            BlockPos doorPos,
            ResourceLocation exteriorType,
            net.minecraft.core.Direction facing,
            boolean diagonal) {
        return isSafeLanding(level, doorPos, exteriorType, facing, diagonal, false);
    }

    private static boolean isSafeLanding(
            ServerLevel level,
            BlockPos doorPos,
            ResourceLocation exteriorType,
            net.minecraft.core.Direction facing,
            boolean diagonal,
            boolean subsurface) {
        return isSafeLanding(
                level, doorPos, exteriorType, facing, diagonal, subsurface, false);
    }

    private static boolean isSafeLanding(
            ServerLevel level,
            BlockPos doorPos,
            ResourceLocation exteriorType,
            net.minecraft.core.Direction facing,
            boolean diagonal,
            boolean subsurface,
            boolean allowWater) {
        return isSafeLanding(
                level,
                doorPos,
                exteriorType,
                facing,
                diagonal,
                subsurface,
                allowWater,
                TardisExteriorGridOffset.Offset.ZERO);
    }

    /**
     * Rejects the placement at the first failed check. The checks are: build range, passable door
     * cell, support, surface grounding (dry only), lava, water (dry only), leaves or logs, then
     * footprint clearance. Subsurface needs only the footprint centre supported. Water sites also
     * accept water as support. Dry surface needs every column supported.
     */
    private static boolean isSafeLanding(
            ServerLevel level,
            BlockPos doorPos,
            ResourceLocation exteriorType,
            net.minecraft.core.Direction facing,
            boolean diagonal,
            boolean subsurface,
            boolean allowWater,
            TardisExteriorGridOffset.Offset grid) {
        if (doorPos.getY() < level.getMinBuildHeight() || doorPos.getY() >= level.getMaxBuildHeight()) {
            return false;
        }
        if (!cellPassable(level, doorPos)) {
            return false;
        }
        boolean supported;
        if (subsurface) {
            supported = centerFootprintSupported(
                    level, doorPos, facing, exteriorType, diagonal, grid, false);
        } else if (allowWater) {
            supported = centerFootprintSupported(
                    level, doorPos, facing, exteriorType, diagonal, grid, true);
        } else {
            supported = fullFootprintSupported(
                    level, doorPos, facing, exteriorType, diagonal, grid, false);
        }
        if (!supported) {
            return false;
        }
        if (!subsurface && !allowWater && !isGroundedOnSurface(level, doorPos)) {
            return false;
        }
        if (containsLava(level, doorPos, facing, exteriorType, diagonal, grid)) {
            return false;
        }
        if (!allowWater && containsWater(level, doorPos, facing, exteriorType, diagonal, grid)) {
            return false;
        }
        if (obstructedByVegetation(level, doorPos, facing, exteriorType, diagonal, grid)) {
            return false;
        }
        return allowWater
                ? aquaticFootprintClear(level, doorPos, facing, exteriorType, diagonal, subsurface, grid)
                : TardisExteriorShapes.shellFootprintClearAt(
                        level, doorPos, facing, diagonal, exteriorType, grid, CLOSED_PANELS, false);
    }

    /**
     * Accepts a door up to three blocks above where the surface column's rest position lands, and
     * rejects anything below it. This keeps dry surface spots from hovering high on tall
     * obstacles.
     */
    private static boolean isGroundedOnSurface(ServerLevel level, BlockPos doorPos) {
        BlockPos column = surfaceColumnHint(level, doorPos);
        BlockPos expected = TardisExteriorShapes.landingRestPos(level, column);
        int delta = doorPos.getY() - expected.getY();
        return delta >= 0 && delta <= SURFACE_MAX_ABOVE_HEIGHTMAP;
    }

    /**
     * Requires support under the footprint centre, the door cell and every resting footprint
     * column, and fails on the first unsupported one.
     */
    private static boolean fullFootprintSupported(
            ServerLevel level,
            BlockPos doorPos,
            net.minecraft.core.Direction facing,
            ResourceLocation type,
            boolean diagonal,
            TardisExteriorGridOffset.Offset grid,
            boolean allowWater) {
        if (!centerFootprintSupported(level, doorPos, facing, type, diagonal, grid, allowWater)) {
            return false;
        }
        if (!cellHasSupport(level, doorPos, allowWater)) {
            return false;
        }
        for (BlockPos column : TardisExteriorShapes.restingFootprintColumns(
                doorPos, facing, diagonal, type, grid)) {
            if (!cellHasSupport(level, column, allowWater)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Asks the landing API hooks whether an add-on rejects this rest, facing and diagonal choice.
     * The grid offset is not part of the query.
     */
    private static boolean vetoedByAddons(
            ServerLevel level,
            BlockPos rest,
            net.minecraft.core.Direction facing,
            boolean diagonal) {
        return LandingApiHooks.acceptCandidate(level, rest, facing, diagonal).vetoed();
    }

    /**
     * Pad contact quality for dematerialise scoring (higher is better).
     */
    public static int landingPadUniformityScore(
            ServerLevel level,
            BlockPos doorPos,
            ResourceLocation exteriorType,
            net.minecraft.core.Direction facing,
            boolean diagonal,
            TardisExteriorGridOffset.Offset grid) {
        // A set merges the door cell, centre cell and footprint columns when they coincide, so
        // each column is evaluated once.
        java.util.HashSet<BlockPos> columns = new java.util.HashSet<>();
        columns.add(doorPos);
        columns.add(TardisExteriorShapes.restingFootprintCenterCell(
                doorPos, facing, diagonal, exteriorType, grid));
        columns.addAll(TardisExteriorShapes.restingFootprintColumns(
                doorPos, facing, diagonal, exteriorType, grid));
        Double uniformTop = null;
        boolean anyThin = false;
        boolean anyFull = false;
        boolean anyStairs = false;
        for (BlockPos column : columns) {
            BlockPos support = supportBlockBelowColumn(level, column);
            // Any column without a support block within two cells scores 0, below every named pad
            // score.
            if (support == null) {
                return 0;
            }
            BlockState state = level.getBlockState(support);
            if (state.is(BlockTags.STAIRS)) {
                anyStairs = true;
            }
            double top = TardisExteriorShapes.supportSurfaceWorldY(level, support);
            if (uniformTop == null) {
                uniformTop = top;
            } else if (Math.abs(top - uniformTop) > 0.05) {
                return LANDING_PAD_UNEVEN;
            }
            if (TardisExteriorShapes.shellRestsOnFullBlock(level, support)) {
                anyFull = true;
            } else if (TardisExteriorShapes.shellRestsOn(level, support)) {
                anyThin = true;
            }
        }
        int score;
        // Stairs outrank the material mix. A pad with any stair scores 25 even if the rest is full
        // blocks.
        if (anyStairs) {
            score = LANDING_PAD_STAIRS;
        } else if (anyThin && anyFull) {
            score = LANDING_PAD_MIXED;
        } else if (anyFull) {
            score = LANDING_PAD_UNIFORM_FULL;
        } else {
            score = LANDING_PAD_UNIFORM_THIN;
        }
        // Add-on hooks may adjust the final score, so callers compare adjusted values.
        return LandingApiHooks.adjustScore(level, doorPos, facing, diagonal, score);
    }

    /**
     * The block directly below counts if the shell rests on it. The block two below counts only if
     * it is full or tall, for example a supporting block under a thin layer. Otherwise it returns
     * null.
     */
    private static @Nullable BlockPos supportBlockBelowColumn(ServerLevel level, BlockPos column) {
        BlockPos below = column.below();
        if (below.getY() >= level.getMinBuildHeight()
                && TardisExteriorShapes.shellRestsOn(level, below)) {
            return below;
        }
        BlockPos below2 = column.below(2);
        if (below2.getY() >= level.getMinBuildHeight()
                && TardisExteriorShapes.shellRestsOnFullOrTall(level, below2)) {
            return below2;
        }
        return null;
    }

    /**
     * Support test on the single centre cell of the resting footprint.
     */
    private static boolean centerFootprintSupported(
            ServerLevel level,
            BlockPos doorPos,
            net.minecraft.core.Direction facing,
            ResourceLocation type,
            boolean diagonal,
            TardisExteriorGridOffset.Offset grid,
            boolean allowWater) {
        BlockPos center =
                TardisExteriorShapes.restingFootprintCenterCell(
                        doorPos, facing, diagonal, type, grid);
        return cellHasSupport(level, center, allowWater);
    }

    private static boolean cellHasSupport(ServerLevel level, BlockPos cell) {
        return cellHasSupport(level, cell, false);
    }

    /**
     * Below the build floor counts as supported. With allowWater, water in the cell or below it
     * counts too. Otherwise water there fails, a restable block directly below passes, and a
     * second look two blocks down accepts only a full or tall block. Water two down fails unless
     * water is allowed.
     */
    private static boolean cellHasSupport(ServerLevel level, BlockPos cell, boolean allowWater) {
        BlockPos below = cell.below();
        if (below.getY() < level.getMinBuildHeight()) {
            return true;
        }
        if (allowWater && (isWaterAt(level, below) || isWaterAt(level, cell))) {
            return true;
        }
        if (!isWaterAt(level, below) && !isWaterAt(level, cell)) {
            if (TardisExteriorShapes.shellRestsOn(level, below)) {
                return true;
            }
            BlockPos below2 = cell.below(2);
            if (below2.getY() < level.getMinBuildHeight()) {
                return true;
            }
            if (allowWater && isWaterAt(level, below2)) {
                return true;
            }
            if (isWaterAt(level, below2)) {
                return false;
            }
            return TardisExteriorShapes.shellRestsOnFullOrTall(level, below2);
        }
        return false;
    }

    /**
     * Leaves or logs anywhere in the four layers (0 to 3) of the shell's cells reject the spot, so
     * shells do not land inside trees.
     */
    private static boolean obstructedByVegetation(
            ServerLevel level,
            BlockPos doorPos,
            net.minecraft.core.Direction facing,
            ResourceLocation exteriorType,
            boolean diagonal,
            TardisExteriorGridOffset.Offset grid) {
        for (BlockPos cell : shellHazardCells(doorPos, facing, diagonal, exteriorType, grid, 3)) {
            BlockState state = level.getBlockState(cell);
            if (state.is(BlockTags.LEAVES) || state.is(BlockTags.LOGS)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks three layers of shell cells for lava fluid, fire or magma. It also checks for lava
     * directly under each footprint column; the door cell's column is not among those
     * below-checks.
     */
    private static boolean containsLava(
            ServerLevel level,
            BlockPos doorPos,
            net.minecraft.core.Direction facing,
            ResourceLocation exteriorType,
            boolean diagonal,
            TardisExteriorGridOffset.Offset grid) {
        for (BlockPos cell : shellHazardCells(doorPos, facing, diagonal, exteriorType, grid, 2)) {
            BlockState state = level.getBlockState(cell);
            if (state.getFluidState().is(FluidTags.LAVA)) {
                return true;
            }
            if (state.is(net.minecraft.tags.BlockTags.FIRE)
                    || state.is(net.minecraft.world.level.block.Blocks.MAGMA_BLOCK)) {
                return true;
            }
        }
        for (BlockPos column : TardisExteriorShapes.restingFootprintColumns(
                doorPos, facing, diagonal, exteriorType, grid)) {
            BlockPos below = column.below();
            if (below.getY() >= level.getMinBuildHeight()
                    && level.getFluidState(below).is(FluidTags.LAVA)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Positions outside the build range are treated as dry. Reading the fluid state means
     * waterlogged blocks count as water.
     */
    private static boolean isWaterAt(BlockGetter level, BlockPos pos) {
        if (pos.getY() < level.getMinBuildHeight() || pos.getY() >= level.getMaxBuildHeight()) {
            return false;
        }
        return level.getFluidState(pos).is(FluidTags.WATER);
    }

    /**
     * Same cell set and below-footprint check as containsLava, for water.
     */
    private static boolean containsWater(
            ServerLevel level,
            BlockPos doorPos,
            net.minecraft.core.Direction facing,
            ResourceLocation exteriorType,
            boolean diagonal,
            TardisExteriorGridOffset.Offset grid) {
        for (BlockPos cell : shellHazardCells(doorPos, facing, diagonal, exteriorType, grid, 2)) {
            if (isWaterAt(level, cell)) {
                return true;
            }
        }
        for (BlockPos column : TardisExteriorShapes.restingFootprintColumns(
                doorPos, facing, diagonal, exteriorType, grid)) {
            BlockPos below = column.below();
            if (below.getY() >= level.getMinBuildHeight() && isWaterAt(level, below)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Collects the footprint columns, the door column and, for diagonal placements, the extra
     * occupied cells, each from layer 0 up to maxYOffset. The set removes overlaps.
     */
    private static java.util.Set<BlockPos> shellHazardCells(
            BlockPos doorPos,
            net.minecraft.core.Direction facing,
            boolean diagonal,
            ResourceLocation type,
            TardisExteriorGridOffset.Offset grid,
            int maxYOffset) {
        java.util.Set<BlockPos> cells = new java.util.HashSet<>();
        for (BlockPos column : TardisExteriorShapes.restingFootprintColumns(
                doorPos, facing, diagonal, type, grid)) {
            for (int yOff = 0; yOff <= maxYOffset; yOff++) {
                cells.add(column.above(yOff));
            }
        }
        for (int yOff = 0; yOff <= maxYOffset; yOff++) {
            cells.add(doorPos.above(yOff));
        }
        if (diagonal) {
            for (BlockPos off : TardisExteriorShapes.diagonalOccupiedCells(
                    type, facing, doorPos, grid, true)) {
                for (int yOff = 0; yOff <= maxYOffset; yOff++) {
                    cells.add(off.above(yOff));
                }
            }
        }
        return cells;
    }

    /**
     * Requires the normal footprint clearance, then allows water, kelp and seagrass in the hazard
     * cells. Subsurface aquatic sites check only layer 0.
     */
    private static boolean aquaticFootprintClear(
            ServerLevel level,
            BlockPos doorPos,
            net.minecraft.core.Direction facing,
            ResourceLocation exteriorType,
            boolean diagonal,
            boolean subsurface,
            TardisExteriorGridOffset.Offset grid) {
        if (!TardisExteriorShapes.shellFootprintClearAt(
                level,
                doorPos,
                facing,
                diagonal,
                exteriorType,
                grid,
                CLOSED_PANELS,
                false)) {
            return false;
        }
        int maxYOffset = subsurface ? 0 : 2;
        for (BlockPos cell : shellHazardCells(doorPos, facing, diagonal, exteriorType, grid, maxYOffset)) {
            if (!cellPassableAquatic(level, cell)) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when the slot at this layer holds either body shape or, with the given panel states,
     * door panel shape.
     */
    private static boolean bodyOrDoorCell(
            ResourceLocation type,
            net.minecraft.core.Direction facing,
            TardisExteriorShapes.PanelStates panels,
            TardisExteriorShapes.SlotKey slot,
            int yOff) {
        if (!TardisExteriorShapes.bodySlice(type, facing, slot.perpOffset(), slot.depthOffset(), yOff)
                .isEmpty()) {
            return true;
        }
        return !TardisExteriorShapes.doorPanels(
                        type, facing, panels, slot.perpOffset(), slot.depthOffset(), yOff)
                .isEmpty();
    }

    public static boolean cellPassablePublic(ServerLevel level, BlockPos pos) {
        return cellPassable(level, pos);
    }

    public static boolean cellHasSupportPublic(ServerLevel level, BlockPos pos) {
        return cellHasSupport(level, pos, false);
    }

    public static int landingPadUniformityScorePublic(
            ServerLevel level, LandingSpot spot, ResourceLocation exteriorType) {
        return landingPadUniformityScore(
                level, spot.pos(), exteriorType, spot.facing(), spot.diagonal(), spot.grid());
    }

    /**
     * Counts passable cells straight above the resting roof, at the spot's x and z, capped at 6.
     * The small epsilon keeps a roof exactly on a block boundary in its own cell: roofY 68.0 gives
     * cell 67, so counting starts at 68.
     */
    public static int shellCeilingClearancePublic(
            ServerLevel level, LandingSpot spot, ResourceLocation exteriorType) {
        double roofY =
                TardisExteriorShapes.restingShellTopWorldY(
                        level,
                        spot.pos(),
                        spot.facing(),
                        spot.diagonal(),
                        exteriorType,
                        spot.grid(),
                        CLOSED_PANELS);
        int roofCell = net.minecraft.util.Mth.floor(roofY - 0.0001);
        int clearance = 0;
        BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();
        for (int y = roofCell + 1; y < level.getMaxBuildHeight(); y++) {
            probe.set(spot.pos().getX(), y, spot.pos().getZ());
            if (!cellPassable(level, probe)) {
                break;
            }
            clearance++;
            if (clearance >= 6) {
                break;
            }
        }
        return clearance;
    }

    public static int doorwayClearancePublic(
            ServerLevel level,
            BlockPos doorPos,
            ResourceLocation exteriorType,
            net.minecraft.core.Direction facing,
            boolean diagonal) {
        return doorwayClearance(level, doorPos, exteriorType, facing, diagonal, false);
    }

    public static int doorwayClearancePublic(
            ServerLevel level,
            BlockPos doorPos,
            ResourceLocation exteriorType,
            net.minecraft.core.Direction facing,
            boolean diagonal,
            boolean subsurface) {
        return doorwayClearance(level, doorPos, exteriorType, facing, diagonal, subsurface);
    }

    public static int forwardApproachOpennessPublic(
            ServerLevel level,
            BlockPos doorPos,
            ResourceLocation exteriorType,
            net.minecraft.core.Direction facing,
            boolean diagonal) {
        return forwardApproachOpenness(level, doorPos, exteriorType, facing, diagonal);
    }

    /**
     * The given position is passed through landingRestPos before ranking, so callers may pass an
     * unsettled position.
     */
    public static @Nullable LandingSpot pickRotationForLocate(
            ServerLevel level,
            BlockPos rest,
            ResourceLocation exteriorType,
            net.minecraft.core.Direction preferredFacing,
            boolean preferredDiagonal) {
        return pickBasicInteriorRotation(
                level,
                TardisExteriorShapes.landingRestPos(level, rest),
                exteriorType,
                preferredFacing,
                preferredDiagonal);
    }

    /**
     * Distance-only scoring, since a null exteriorType and corridorMode false skip the corridor
     * terms.
     */
    public static double subsurfaceCandidateScorePublic(
            LandingSpot candidate, BlockPos hint, ServerLevel level) {
        return subsurfaceCandidateScore(candidate, hint, level, null, false, null);
    }

    /**
     * Bedrock, leaves and logs are never passable. Otherwise a cell passes when the shape helper's
     * door-anchor rule allows it or its collision shape is empty. The explicit leaves test runs
     * before that rule, so foliage is blocked even if the rule would allow it.
     */
    private static boolean cellPassable(BlockGetter level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (state.is(Blocks.BEDROCK)) {
            return false;
        }
        if (state.is(BlockTags.LEAVES) || state.is(BlockTags.LOGS)) {
            return false;
        }
        if (TardisExteriorShapes.doorAnchorPassableForLanding(level, pos)) {
            return true;
        }
        VoxelShape shape = state.getCollisionShape(level, pos);
        return shape.isEmpty();
    }

    /**
     * Extends passability to water and the listed underwater plants, whose presence does not block
     * an aquatic landing.
     */
    private static boolean cellPassableAquatic(BlockGetter level, BlockPos pos) {
        if (cellPassable(level, pos)) {
            return true;
        }
        if (isWaterAt(level, pos)) {
            return true;
        }
        BlockState state = level.getBlockState(pos);
        return state.is(Blocks.KELP)
                || state.is(Blocks.KELP_PLANT)
                || state.is(Blocks.SEAGRASS)
                || state.is(Blocks.TALL_SEAGRASS);
    }

    /**
     * Scans from one below the surface up to four above it (y 63..68 for surface 64). It succeeds
     * at the first dry cell with a restable block below or a full or tall block two below. Columns
     * flooded near the surface fail.
     */
    private static boolean isDrySurfaceColumn(ServerLevel level, int x, int z) {
        int surface = surfaceY(level, x, z);
        for (int y = surface + 1 - SURFACE_MAX_BELOW_HEIGHTMAP;
                y <= surface + SURFACE_MAX_ABOVE_HEIGHTMAP + 1;
                y++) {
            if (y < level.getMinBuildHeight() || y >= level.getMaxBuildHeight()) {
                continue;
            }
            BlockPos pos = new BlockPos(x, y, z);
            if (isWaterAt(level, pos) || isWaterAt(level, pos.below())) {
                continue;
            }
            if (TardisExteriorShapes.shellRestsOn(level, pos.below())
                    || TardisExteriorShapes.shellRestsOnFullOrTall(level, pos.below(2))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts down: an already-loaded chunk is free, otherwise one unit of budget[0] is spent on a
     * synchronous load. It refuses once the budget reaches zero. This is the opposite convention
     * from ensureColumnChunk, so the two counters must not be mixed.
     */
    static boolean loadChunkBudgeted(
            ServerLevel level, int chunkX, int chunkZ, int[] budget) {
        if (level.hasChunk(chunkX, chunkZ)) {
            return true;
        }
        if (budget[0] <= 0) {
            return false;
        }
        level.getChunk(chunkX, chunkZ);
        budget[0]--;
        return true;
    }

    /**
     * A chunk that getChunkNow already returns costs nothing. Otherwise the chunk is forced to
     * FEATURES status and one unit of budget is spent, with the same countdown convention as
     * loadChunkBudgeted.
     */
    public static boolean loadChunkFeaturesBudgeted(
            ServerLevel level, int chunkX, int chunkZ, int[] budget) {
        if (level.getChunkSource().getChunkNow(chunkX, chunkZ) != null) {
            return true;
        }
        if (budget[0] <= 0) {
            return false;
        }
        level.getChunkSource()
                .getChunk(
                        chunkX,
                        chunkZ,
                        net.minecraft.world.level.chunk.status.ChunkStatus.FEATURES,
                        true);
        budget[0]--;
        return true;
    }
}
