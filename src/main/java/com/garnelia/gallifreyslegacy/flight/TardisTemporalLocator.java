/*
 * Turns a structure or biome id into a target position using the vanilla nearest-structure and
 * nearest-biome searches. Each id is tried first as a registry entry and then as a tag of the same
 * name, whose label gets a '#' prefix. Hits come back as LocateResult records with FOUND status
 * and no landing facing. Misses of any kind come back from notFound with a null position.
 * biomePredicateFor exposes the same biome matching as a predicate for later filtering.
 */
package com.garnelia.gallifreyslegacy.flight;

import com.mojang.datafixers.util.Pair;

import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;

import org.jetbrains.annotations.Nullable;

/**
 * Finds target coordinates for structure/biome locate using the vanilla search.
 */
public final class TardisTemporalLocator {
    /**
     * Radius in chunks handed to the structure search.
     */
    private static final int STRUCTURE_SEARCH_CHUNKS = 24;
    /**
     * Biome search radius in blocks, sampled every 32 blocks across and every 64 blocks up and
     * down.
     */
    private static final int BIOME_SEARCH_RADIUS = 6400;
    private static final int BIOME_SAMPLE_RESOLUTION_HORIZONTAL = 32;
    private static final int BIOME_SAMPLE_RESOLUTION_VERTICAL = 64;

    private TardisTemporalLocator() {
    }

    /**
     * Results built in this class pair a null position only with NOT_FOUND.
     */
    public record LocateResult(
        @Nullable BlockPos pos,
        ResourceKey<Level> dimension,
        String label,
        boolean adjusted,
        Status status,
        /** 0–3 horizontal facing for landing, or -1 when unused. */
        int landingFacing,
        boolean landingDiagonal,
        int landingPerpStep,
        int landingDepthStep,
        @Nullable Holder<Structure> locatedStructure
    ) {
        /**
         * Shorter form that sets both landing step fields to 1.
         */
        public LocateResult(
            @Nullable BlockPos pos,
            ResourceKey<Level> dimension,
            String label,
            boolean adjusted,
            Status status,
            int landingFacing,
            boolean landingDiagonal,
            @Nullable Holder<Structure> locatedStructure
        ) {
            this(
                pos,
                dimension,
                label,
                adjusted,
                status,
                landingFacing,
                landingDiagonal,
                1,
                1,
                locatedStructure
            );
        }

        /**
         * Copies every field except the structure holder, which it replaces.
         */
        public LocateResult withStructure(@Nullable Holder<Structure> structure) {
            return new LocateResult(
                pos,
                dimension,
                label,
                adjusted,
                status,
                landingFacing,
                landingDiagonal,
                landingPerpStep,
                landingDepthStep,
                structure
            );
        }

        public enum Status {
            FOUND,
            NOT_FOUND,
            NO_SAFE_LANDING
        }
    }

    /** Structure pick only; loads the chunk at the hit. */
    public static LocateResult findNearestStructureOnly(ServerLevel level, ResourceLocation structureId, BlockPos origin) {
        // Worlds generated without structures give NOT_FOUND at once, labelled with the raw id.
        if (!level.getServer().getWorldData().worldGenOptions().generateStructures()) {
            return notFound(level, structureId.toString());
        }
        Registry<Structure> registry = level.registryAccess().registryOrThrow(Registries.STRUCTURE);
        Optional<StructureQuery> query = resolveStructureQuery(registry, structureId);
        if (query.isEmpty()) {
            return notFound(level, structureId.toString());
        }
        StructureQuery q = query.get();
        // The final false keeps structures that were already generated in the search.
        Pair<BlockPos, Holder<Structure>> pair = level.getChunkSource().getGenerator().findNearestMapStructure(
            level,
            q.holders(),
            origin,
            STRUCTURE_SEARCH_CHUNKS,
            false
        );
        if (pair == null) {
            return notFound(level, q.label());
        }
        BlockPos hit = pair.getFirst();
        Holder<Structure> structure = pair.getSecond();
        // Loading the hit's chunk here means it is generated before any landing check reads its
        // blocks.
        level.getChunkAt(hit);
        return new LocateResult(hit, level.dimension(), q.label(), false, LocateResult.Status.FOUND, -1, false, structure);
    }

    /** Biome pick only; loads the chunk at the hit and grounds the position. */
    public static LocateResult findNearestBiomeOnly(ServerLevel level, ResourceLocation biomeId, BlockPos origin) {
        // There is no generator check here; an unknown biome id or tag gives NOT_FOUND.
        Optional<BiomeQuery> query = resolveBiomeQuery(level.registryAccess().registryOrThrow(Registries.BIOME), biomeId);
        if (query.isEmpty()) {
            return notFound(level, biomeId.toString());
        }
        BiomeQuery q = query.get();
        // The hit is a sample point whose Y comes from the vertical sampling rather than the
        // terrain, hence the grounding below.
        Pair<BlockPos, Holder<Biome>> pair = level.findClosestBiome3d(
            q.predicate(),
            origin,
            BIOME_SEARCH_RADIUS,
            BIOME_SAMPLE_RESOLUTION_HORIZONTAL,
            BIOME_SAMPLE_RESOLUTION_VERTICAL
        );
        if (pair == null) {
            return notFound(level, q.label());
        }
        BlockPos hit = pair.getFirst();
        level.getChunkAt(hit);
        BlockPos grounded;
        // Aquatic hits are set to sea level; others go one above the MOTION_BLOCKING_NO_LEAVES
        // heightmap value, so a hit at (100, 40, -20) with a heightmap of 72 becomes (100, 73,
        // -20).
        if (TardisLandingSafety.isAquaticLandingContext(level, hit, null, null)) {
            grounded = new BlockPos(hit.getX(), level.getSeaLevel(), hit.getZ());
        } else {
            int hitSurface = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, hit.getX(), hit.getZ());
            grounded = new BlockPos(hit.getX(), hitSurface + 1, hit.getZ());
        }
        // adjusted is true whenever grounding moved the point, as in the example above; no
        // structure holder applies to biomes.
        return new LocateResult(grounded, level.dimension(), q.label(), !grounded.equals(hit), LocateResult.Status.FOUND, -1, false, null);
    }

    /**
     * Returns null rather than an empty Optional when the id matches neither a biome nor a biome
     * tag.
     */
    @Nullable
    public static java.util.function.Predicate<Holder<Biome>> biomePredicateFor(ServerLevel level, ResourceLocation biomeId) {
        return resolveBiomeQuery(level.registryAccess().registryOrThrow(Registries.BIOME), biomeId)
            .map(BiomeQuery::predicate)
            .orElse(null);
    }

    /**
     * Used for every miss; -1 marks the landing facing as unused.
     */
    private static LocateResult notFound(ServerLevel level, String label) {
        return new LocateResult(
            null,
            level.dimension(),
            label,
            false,
            LocateResult.Status.NOT_FOUND,
            -1,
            false,
            null
        );
    }

    private record StructureQuery(HolderSet<Structure> holders, String label) {
    }

    private record BiomeQuery(java.util.function.Predicate<Holder<Biome>> predicate, String label) {
    }

    /**
     * An exact registry entry wins over a tag with the same id; for a tag, the whole holder set is
     * searched.
     */
    private static Optional<StructureQuery> resolveStructureQuery(Registry<Structure> registry, ResourceLocation structureId) {
        ResourceKey<Structure> key = ResourceKey.create(Registries.STRUCTURE, structureId);
        Optional<Holder.Reference<Structure>> direct = registry.getHolder(key);
        if (direct.isPresent()) {
            return Optional.of(new StructureQuery(HolderSet.direct(direct.get()), structureId.toString()));
        }

        TagKey<Structure> tag = TagKey.create(Registries.STRUCTURE, structureId);
        return registry.getTag(tag)
            .map(set -> new StructureQuery(set, "#" + structureId));
    }

    private static Optional<BiomeQuery> resolveBiomeQuery(Registry<Biome> registry, ResourceLocation biomeId) {
        ResourceKey<Biome> key = ResourceKey.create(Registries.BIOME, biomeId);
        Optional<Holder.Reference<Biome>> direct = registry.getHolder(key);
        if (direct.isPresent()) {
            HolderSet<Biome> holders = HolderSet.direct(direct.get());
            // Both branches test membership in a holder set, so a single biome and a tag are
            // matched the same way.
            return Optional.of(new BiomeQuery(holders::contains, biomeId.toString()));
        }

        TagKey<Biome> tag = TagKey.create(Registries.BIOME, biomeId);
        Optional<HolderSet.Named<Biome>> tagSet = registry.getTag(tag);
        if (tagSet.isEmpty()) {
            return Optional.empty();
        }

        HolderSet.Named<Biome> set = tagSet.get();
        return Optional.of(new BiomeQuery(set::contains, "#" + biomeId));
    }
}
