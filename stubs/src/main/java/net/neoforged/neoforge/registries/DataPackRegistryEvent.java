// Stand-in for NeoForge's DataPackRegistryEvent: NewRegistry keeps the datapack registries (key and
// codec) mods declare, and process() hands them to DataPackRegistriesHooks.
package net.neoforged.neoforge.registries;

import com.mojang.serialization.Codec;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

import java.util.ArrayList;
import java.util.List;

public abstract class DataPackRegistryEvent extends Event implements IModBusEvent {
    public static class NewRegistry extends DataPackRegistryEvent {
        private final List<DataPackRegistryData<?>> registries = new ArrayList<>();

        public <T> void dataPackRegistry(ResourceKey<Registry<T>> registryKey, Codec<T> codec) {
            registries.add(new DataPackRegistryData<>(registryKey, codec));
        }

        /** After the event is posted: the declared registries are kept for the server to fill. */
        public void process() { registries.forEach(DataPackRegistriesHooks::add); }
    }

    public record DataPackRegistryData<T>(ResourceKey<Registry<T>> key, Codec<T> codec) {}
}
