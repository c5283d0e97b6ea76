// Stand-in for Minecraft's RegistryAccess: the set of registries of a running game. ImmutableRegistryAccess keeps the registries it is given, answers the built-in ones, and makes an empty registry for any other key asked for.
package net.minecraft.core;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

public interface RegistryAccess extends HolderLookup.Provider {
    <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key);
    default <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        return this.<E>registry(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key));
    }
    Stream<Registry<?>> registries();
    @Override default <T> Optional<HolderLookup.RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> key) {
        return this.<T>registry(key).map(Registry::asLookup);
    }

    interface Frozen extends RegistryAccess {}

    Frozen EMPTY = new ImmutableRegistryAccess(java.util.List.of());

    class ImmutableRegistryAccess implements Frozen {
        private final Map<ResourceKey<?>, Registry<?>> registries = new LinkedHashMap<>();
        public ImmutableRegistryAccess(java.util.List<? extends Registry<?>> registries) { for (Registry<?> r : registries) this.registries.put(r.key(), r); }

        @SuppressWarnings({"unchecked", "rawtypes"})
        @Override public synchronized <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key) {
            Registry<?> r = registries.get(key);
            if (r == null) r = BuiltInRegistries.REGISTRY.get((ResourceKey) key);
            // Minecraft's ImmutableRegistryAccess gives an empty Optional for a key it was not
            // given, so registryOrThrow throws there but never throws here.
            if (r == null) { r = new MappedRegistry<>((ResourceKey) key); registries.put(key, r); }
            return Optional.of((Registry<E>) r);
        }
        @Override public synchronized Stream<Registry<?>> registries() { return new java.util.ArrayList<>(registries.values()).stream(); }
    }
}
