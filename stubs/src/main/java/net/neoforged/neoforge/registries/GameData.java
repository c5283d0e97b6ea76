// Stand-in for NeoForge's GameData: posts the registration of everything. For each registry that a
// hooked DeferredRegister fills (blocks first, then items, then the rest in the order first seen), a
// RegisterEvent with that registry is posted once on each mod bus concerned.
package net.neoforged.neoforge.registries;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.neoforged.bus.api.IEventBus;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class GameData {
    public static void postRegisterEvents() {
        Set<ResourceKey<? extends Registry<?>>> keys = new LinkedHashSet<>();
        keys.add(Registries.BLOCK);
        keys.add(Registries.ITEM);
        for (DeferredRegister<?> dr : DeferredRegister.HOOKED) keys.add(dr.getRegistryKey());
        for (ResourceKey<? extends Registry<?>> key : keys) {
            List<IEventBus> buses = new ArrayList<>();
            for (DeferredRegister<?> dr : DeferredRegister.HOOKED)
                if (dr.getRegistryKey().equals(key) && !buses.contains(dr.bus())) buses.add(dr.bus());
            if (buses.isEmpty()) continue;
            Registry<?> registry = registryOf(key);
            if (registry == null) throw new IllegalStateException("No registry for " + key);
            for (IEventBus bus : buses) bus.post(new RegisterEvent(key, registry));
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Registry<?> registryOf(ResourceKey<? extends Registry<?>> key) {
        NeoForgeRegistries.ATTACHMENT_TYPES.key(); // NeoForge's registries join the root registry
        return BuiltInRegistries.byKey((ResourceKey) key);
    }
}
