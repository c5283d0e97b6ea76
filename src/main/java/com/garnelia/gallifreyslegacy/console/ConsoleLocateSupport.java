/*
 * Builds the structure and biome id lists that the console locate search offers, then filters and
 * pages them. resolveLocateSearch chooses which level and origin the search uses.
 * structureLocateIds and biomeLocateIds read the ids from that level's generator and fall back to
 * the full registries when it yields none. countFiltered and filteredLocateIds apply a
 * case-insensitive substring filter and offset/limit paging over those sorted lists.
 * locatePageCount turns a total into a count of LOCATE_PAGE_SIZE pages, and every list is rebuilt
 * on each call.
 */
package com.garnelia.gallifreyslegacy.console;

import com.garnelia.gallifreyslegacy.data.TardisData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;

import org.jetbrains.annotations.Nullable;

/** Registry id helpers for console waypoint locate search lists. */
public final class ConsoleLocateSupport {
    /** Fixed page size. */
    public static final int LOCATE_PAGE_SIZE = 10;

    private ConsoleLocateSupport() {}

    public record LocateSearch(ServerLevel level, BlockPos origin) {}

    /**
     * Where structure/biome locate should search from: outside the TARDIS interior → the player's position;
     * inside it → the exterior position, else the previous location, else the overworld spawn.
     */
    public static LocateSearch resolveLocateSearch(MinecraftServer server, TardisData data, ServerPlayer player) {
        ResourceKey<Level> cur = player.serverLevel().dimension();
        // Any dimension other than this TARDIS's interior counts as outside.
        if (!cur.equals(data.interiorDimension())) {
            return new LocateSearch(player.serverLevel(), player.blockPosition());
        }
        if (data.exteriorDimension() != null && data.exteriorPos() != null) {
            // getLevel gives null for a dimension that is not loaded, and the search then falls
            // through to the previous location.
            ServerLevel exLevel = server.getLevel(data.exteriorDimension());
            if (exLevel != null) {
                return new LocateSearch(exLevel, data.exteriorPos());
            }
        }
        if (data.hasPreviousLocation()) {
            ServerLevel prevLevel = server.getLevel(data.previousDimension());
            if (prevLevel != null) {
                return new LocateSearch(prevLevel, data.previousPos());
            }
        }
        ServerLevel overworld = server.overworld();
        return new LocateSearch(overworld, overworld.getSharedSpawnPos());
    }

    /**
     * Structures that can generate in {@code level} (structure sets), plus their tags.
     * Falls back to the full registry when empty or null level.
     */
    public static List<ResourceLocation> structureLocateIds(RegistryAccess access, @Nullable ServerLevel level) {
        Registry<Structure> registry = access.registryOrThrow(Registries.STRUCTURE);
        // The set removes duplicates across structure sets, and its order is later replaced by the
        // sort.
        Set<ResourceLocation> ids = new LinkedHashSet<>();
        if (level != null) {
            collectStructuresForLevel(level, ids);
        }
        // Empty when the level is null or its generator lists no keyed structures; every structure
        // id and every structure tag id is offered then.
        if (ids.isEmpty()) {
            ids.addAll(registry.keySet());
            registry.getTagNames().forEach(tag -> ids.add(tag.location()));
        } else {
            // A tag is added when at least one of its members is already in the set. For example,
            // a tag holding one generatable structure is listed, and a tag whose members cannot
            // generate here is not.
            registry.getTagNames().forEach(tag -> registry.getTag(tag).ifPresent(set -> {
                for (Holder<Structure> holder : set) {
                    holder.unwrapKey().ifPresent(k -> {
                        if (ids.contains(k.location())) {
                            ids.add(tag.location());
                        }
                    });
                }
            }));
        }
        // Sorted by the full namespace:path string, so entries group by namespace.
        return ids.stream().sorted(Comparator.comparing(ResourceLocation::toString)).toList();
    }

    /**
     * Biomes the chunk generator can place in {@code level}.
     * Falls back to the full {@link Registries#BIOME} registry when unavailable.
     */
    public static List<ResourceLocation> biomeLocateIds(RegistryAccess access, @Nullable ServerLevel level) {
        if (level != null) {
            Set<ResourceLocation> ids = new LinkedHashSet<>();
            for (Holder<Biome> holder : level.getChunkSource().getGenerator().getBiomeSource().possibleBiomes()) {
                // Holders without a registry key are skipped.
                holder.unwrapKey().ifPresent(k -> ids.add(k.location()));
            }
            if (!ids.isEmpty()) {
                return ids.stream().sorted(Comparator.comparing(ResourceLocation::toString)).toList();
            }
        }
        return access.registryOrThrow(Registries.BIOME).keySet().stream()
                .sorted(Comparator.comparing(ResourceLocation::toString))
                .toList();
    }

    public static void collectStructuresForLevel(ServerLevel level, Set<ResourceLocation> ids) {
        ChunkGeneratorStructureState state = level.getChunkSource().getGeneratorState();
        for (Holder<StructureSet> setHolder : state.possibleStructureSets()) {
            for (StructureSet.StructureSelectionEntry entry :
                    setHolder.value().structures()) {
                entry.structure().unwrapKey().ifPresent(k -> ids.add(k.location()));
            }
        }
    }

    public static boolean isBiomeMode(String mode) {
        // Null-safe, case-insensitive comparison.
        return mode != null && mode.equalsIgnoreCase("biome");
    }

    public static int countFiltered(RegistryAccess access, @Nullable ServerLevel level, boolean biome, String filter) {
        List<ResourceLocation> all = biome ? biomeLocateIds(access, level) : structureLocateIds(access, level);
        String f = normalizeFilter(filter);
        // A null or blank filter counts every id.
        if (f.isEmpty()) {
            return all.size();
        }
        int n = 0;
        for (ResourceLocation id : all) {
            if (id.toString().toLowerCase(Locale.ROOT).contains(f)) {
                n++;
            }
        }
        return n;
    }

    /**
     * The offset counts matching ids, not raw entries, and a negative offset counts as zero. For
     * example, offset 10 with limit 10 returns the 11th through 20th matches.
     */
    public static List<String> filteredLocateIds(RegistryAccess access, @Nullable ServerLevel level, boolean biome,
            String filter, int offset, int limit) {
        if (limit <= 0) {
            return List.of();
        }
        int skip = Math.max(0, offset);
        List<ResourceLocation> all = biome ? biomeLocateIds(access, level) : structureLocateIds(access, level);
        String f = normalizeFilter(filter);
        List<String> out = new ArrayList<>(Math.min(limit, all.size()));
        int skipped = 0;
        for (ResourceLocation id : all) {
            String s = id.toString();
            if (!f.isEmpty() && !s.toLowerCase(Locale.ROOT).contains(f)) {
                continue;
            }
            if (skipped < skip) {
                skipped++;
                continue;
            }
            out.add(s);
            if (out.size() >= limit) {
                break;
            }
        }
        return out;
    }

    public static int locatePageCount(int total) {
        // Zero or negative totals still give one page. Otherwise the result is ceiling division,
        // so 25 gives (25+9)/10 = 3.
        if (total <= 0) {
            return 1;
        }
        return Math.max(1, (total + LOCATE_PAGE_SIZE - 1) / LOCATE_PAGE_SIZE);
    }

    private static String normalizeFilter(String filter) {
        // Trims the filter and lowercases it in the ROOT locale, so matching does not vary with
        // the system locale.
        return filter == null ? "" : filter.trim().toLowerCase(Locale.ROOT);
    }
}
