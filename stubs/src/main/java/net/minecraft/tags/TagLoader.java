// Stand-in for Minecraft's TagLoader: reads each registry's tag files (data/<ns>/tags/<registry>/*.json) from the
// server's data, adds the vanilla tags of the stand-in's own entries (the game ships those in its own data pack),
// and binds them to the registries.
package net.minecraft.tags;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;
import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

public final class TagLoader {
    private TagLoader() {}

    /** Vanilla tags of the stand-in's own blocks, items and damage types: registry path -> tag -> entries. */
    private static final Map<String, Map<String, List<String>>> VANILLA = Map.of(
            "block", Map.ofEntries(
                    Map.entry("base_stone_overworld", List.of("stone", "granite", "diorite", "andesite", "tuff", "deepslate")),
                    Map.entry("base_stone_nether", List.of("netherrack", "basalt", "blackstone")),
                    Map.entry("stone_ore_replaceables", List.of("stone", "granite", "diorite", "andesite")),
                    Map.entry("deepslate_ore_replaceables", List.of("deepslate", "tuff")),
                    Map.entry("dirt", List.of("grass_block", "moss_block")),
                    Map.entry("sand", List.of("sand")),
                    Map.entry("snow", List.of("snow", "snow_block", "powder_snow")),
                    Map.entry("fire", List.of("fire")),
                    Map.entry("planks", List.of("spruce_planks")),
                    Map.entry("slabs", List.of("spruce_slab")),
                    Map.entry("wool_carpets", List.of("white_carpet"))),
            "item", Map.of("axes", List.of("iron_axe")),
            "damage_type", Map.of(
                    "is_explosion", List.of("fireworks", "explosion", "player_explosion"),
                    "is_projectile", List.of("arrow", "trident", "mob_projectile", "unattributed_fireball", "fireball", "wither_skull", "thrown"),
                    "is_player_attack", List.of("player_attack")));

    /** Loads and binds the tags of every registry given (those that are not MappedRegistry are left alone). */
    public static void loadAndBind(ResourceManager manager, Stream<? extends Registry<?>> registries) {
        registries.forEach(r -> { if (r instanceof MappedRegistry<?> mapped) bind(manager, mapped); });
    }

    private static <T> void bind(ResourceManager manager, MappedRegistry<T> registry) {
        ResourceLocation name = registry.key().location();
        String dir = name.getNamespace().equals(ResourceLocation.DEFAULT_NAMESPACE) ? name.getPath() : name.getNamespace() + "/" + name.getPath();
        String folder = "tags/" + dir;
        Map<ResourceLocation, List<String>> entries = new LinkedHashMap<>();
        VANILLA.getOrDefault(dir, Map.of())
                .forEach((tag, ids) -> entries.put(ResourceLocation.withDefaultNamespace(tag), new ArrayList<>(ids)));
        manager.listResources(folder, id -> id.getPath().endsWith(".json")).forEach((file, resource) -> {
            String path = file.getPath();
            ResourceLocation tag = ResourceLocation.fromNamespaceAndPath(file.getNamespace(), path.substring(folder.length() + 1, path.length() - ".json".length()));
            JsonObject json = read(resource);
            List<String> values = entries.computeIfAbsent(tag, t -> new ArrayList<>());
            if (json.has("replace") && json.get("replace").getAsBoolean()) values.clear();
            for (JsonElement value : json.getAsJsonArray("values")) {
                // An object entry counts by its id alone and its required flag is ignored, so a
                // missing optional entry fails the whole tag, where the game skips entries marked
                // required false.
                values.add(value.isJsonObject() ? value.getAsJsonObject().get("id").getAsString() : value.getAsString());
            }
        });
        Map<TagKey<T>, List<Holder<T>>> bound = new LinkedHashMap<>();
        Map<ResourceLocation, Optional<List<Holder<T>>>> resolved = new HashMap<>();
        for (ResourceLocation tag : entries.keySet()) {
            resolve(tag, entries, registry, resolved, new LinkedHashSet<>()).ifPresentOrElse(
                    holders -> bound.put(TagKey.create(registry.key(), tag), holders),
                    () -> LogUtils.getLogger().error("Couldn't load tag {} of {}: it names entries or tags that are missing", tag, name));
        }
        registry.bindTags(bound);
    }

    /** The entries of a tag, its "#tag" references followed; empty when one of them is missing. */
    private static <T> Optional<List<Holder<T>>> resolve(ResourceLocation tag, Map<ResourceLocation, List<String>> entries, Registry<T> registry,
                                                         Map<ResourceLocation, Optional<List<Holder<T>>>> resolved, Set<ResourceLocation> visiting) {
        if (resolved.containsKey(tag)) return resolved.get(tag);
        if (!entries.containsKey(tag) || !visiting.add(tag)) return Optional.empty();
        Set<Holder<T>> out = new LinkedHashSet<>();
        for (String entry : entries.get(tag)) {
            Optional<? extends List<Holder<T>>> holders = entry.startsWith("#")
                    ? resolve(ResourceLocation.parse(entry.substring(1)), entries, registry, resolved, visiting)
                    : registry.getHolder(ResourceLocation.parse(entry)).map(List::<Holder<T>>of);
            if (holders.isEmpty()) { resolved.put(tag, Optional.empty()); return Optional.empty(); }
            out.addAll(holders.get());
        }
        Optional<List<Holder<T>>> result = Optional.of(List.copyOf(out));
        resolved.put(tag, result);
        return result;
    }

    /**
     * A file that can't be read or parsed throws and stops the whole load, where the game logs
     * that file and goes on.
     */
    private static JsonObject read(Resource resource) {
        try (Reader reader = resource.openAsReader()) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
