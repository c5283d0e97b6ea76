// Stand-in for Minecraft's MappedRegistry: keeps its entries in the private maps the mod reaches by reflection (frozen, byKey, byLocation, byValue, byId, toId, registrationInfos, unregisteredIntrusiveHolders); an id aliased with NeoForge's addAlias finds the entry it names.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class MappedRegistry<T> implements WritableRegistry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final List<Holder.Reference<T>> byId = new ArrayList<>();
    private final Map<T, Integer> toId = new IdentityHashMap<>();
    private final Map<ResourceLocation, Holder.Reference<T>> byLocation = new HashMap<>();
    private final Map<ResourceKey<T>, Holder.Reference<T>> byKey = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final Map<ResourceKey<T>, RegistrationInfo> registrationInfos = new IdentityHashMap<>();
    private final Map<TagKey<T>, HolderSet.Named<T>> tags = new LinkedHashMap<>();
    private final Map<ResourceLocation, ResourceLocation> aliases = new HashMap<>();
    private boolean frozen;
    private Map<T, Holder.Reference<T>> unregisteredIntrusiveHolders;

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) { this.key = key; }

    @Override public ResourceKey<? extends Registry<T>> key() { return key; }

    @Override public Holder.Reference<T> register(ResourceKey<T> k, T value, RegistrationInfo info) {
        if (frozen) throw new IllegalStateException("Registry is already frozen (trying to add key " + k + ")");
        if (byLocation.containsKey(k.location())) throw new IllegalStateException("Adding duplicate key '" + k + "' to registry");
        Holder.Reference<T> ref = new Holder.Reference<>(k, value);
        byKey.put(k, ref);
        byLocation.put(k.location(), ref);
        byValue.put(value, ref);
        toId.put(value, byId.size());
        byId.add(ref);
        registrationInfos.put(k, info);
        return ref;
    }
    /**
     * Only sets the flag; Minecraft's freeze also checks that every entry has a bound value and
     * that no intrusive holders are left unregistered, and throws if either check fails.
     */
    public Registry<T> freeze() { frozen = true; return this; }
    public void addAlias(ResourceLocation from, ResourceLocation to) { aliases.put(from, to); }

    /** Replaces the registry's tags with these, and tells each entry the tags it is in. */
    public void bindTags(Map<TagKey<T>, List<Holder<T>>> newTags) {
        Map<Holder.Reference<T>, List<TagKey<T>>> byHolder = new IdentityHashMap<>();
        byId.forEach(r -> byHolder.put(r, new ArrayList<>()));
        tags.clear();
        newTags.forEach((tag, holders) -> {
            tags.put(tag, new HolderSet.Named<>(tag, holders));
            // A holder that is not one of this registry's references still goes into the tag's set
            // but gets no tag bound to it; Minecraft's bindTags throws for a holder from outside
            // the registry.
            for (Holder<T> h : holders) if (h instanceof Holder.Reference<T> r && byHolder.containsKey(r)) byHolder.get(r).add(tag);
        });
        byHolder.forEach(Holder.Reference::bindTags);
    }

    @Override public ResourceLocation getKey(T value) { Holder.Reference<T> r = byValue.get(value); return r == null ? null : r.key().location(); }
    @Override public T get(ResourceKey<T> k) { Holder.Reference<T> r = byKey.get(k); return r == null ? null : r.value(); }
    @Override public T get(ResourceLocation id) { Holder.Reference<T> r = byLocation.get(aliases.getOrDefault(id, id)); return r == null ? null : r.value(); }
    @Override public Optional<Holder.Reference<T>> getHolder(ResourceKey<T> k) { return Optional.ofNullable(byKey.get(k)); }
    @Override public Optional<Holder.Reference<T>> getHolder(ResourceLocation id) { return Optional.ofNullable(byLocation.get(aliases.getOrDefault(id, id))); }
    @Override public Holder<T> wrapAsHolder(T value) { Holder.Reference<T> r = byValue.get(value); return r != null ? r : Holder.direct(value); }
    @Override public boolean containsKey(ResourceLocation id) { return byLocation.containsKey(id); }
    @Override public boolean containsKey(ResourceKey<T> k) { return byKey.containsKey(k); }
    @Override public Set<ResourceLocation> keySet() { return java.util.Collections.unmodifiableSet(byLocation.keySet()); }
    @Override public Set<ResourceKey<T>> registryKeySet() { return java.util.Collections.unmodifiableSet(byKey.keySet()); }
    @Override public int size() { return byKey.size(); }
    @Override public Stream<Holder.Reference<T>> holders() { return new ArrayList<>(byId).stream(); }
    @Override public Optional<HolderSet.Named<T>> getTag(TagKey<T> tag) { return Optional.ofNullable(tags.get(tag)); }
    @Override public Stream<TagKey<T>> getTagNames() { return tags.keySet().stream(); }
    @Override public Iterator<T> iterator() { return byId.stream().map(Holder.Reference::value).iterator(); }
    @Override public String toString() { return "Registry[" + key + "]"; }
}
