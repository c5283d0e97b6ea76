// Stand-in for NeoForge's DataPackRegistriesHooks: the datapack registries mods declared (kept when the
// NewRegistry event is processed), which the server fills from its data packs.
package net.neoforged.neoforge.registries;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class DataPackRegistriesHooks {
    private static final List<DataPackRegistryEvent.DataPackRegistryData<?>> REGISTRIES = new ArrayList<>();

    private DataPackRegistriesHooks() {}

    static void add(DataPackRegistryEvent.DataPackRegistryData<?> data) { REGISTRIES.add(data); }

    public static List<DataPackRegistryEvent.DataPackRegistryData<?>> getDataPackRegistries() { return Collections.unmodifiableList(REGISTRIES); }
}
