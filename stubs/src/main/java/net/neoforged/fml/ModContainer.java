// Stand-in for FML's ModContainer: a mod's info, its own event bus (built as FML builds mod buses)
// and its configs. A host builds one per mod and hands it, with getEventBus(), to the @Mod constructor.
package net.neoforged.fml;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.config.ConfigTracker;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.loading.LoadingModList;
import net.neoforged.fml.loading.moddiscovery.ModFileInfo;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforgespi.language.IModInfo;

import java.util.ArrayList;
import java.util.List;

public class ModContainer {
    private final IModInfo modInfo;
    private final IEventBus eventBus;
    private final List<ModConfig> configs = new ArrayList<>();

    /** The container of a mod found in the LoadingModList. */
    public ModContainer(String modId) { this(infoOf(modId)); }

    public ModContainer(IModInfo modInfo) {
        this.modInfo = modInfo;
        this.eventBus = BusBuilder.builder().markerType(IModBusEvent.class).allowPerPhasePost().checkTypesOnDispatch().build();
        ModList.get().addContainer(this);
    }

    private static IModInfo infoOf(String modId) {
        ModFileInfo file = LoadingModList.get().getModFileById(modId);
        if (file == null) file = LoadingModList.get().addMod(modId, "0.0NONE", null);
        for (IModInfo info : file.getMods()) if (info.getModId().equals(modId)) return info;
        throw new IllegalStateException("No mod info for " + modId);
    }

    public String getModId() { return modInfo.getModId(); }
    public IModInfo getModInfo() { return modInfo; }
    public IEventBus getEventBus() { return eventBus; }

    public void registerConfig(ModConfig.Type type, ModConfigSpec spec) {
        registerConfig(type, spec, getModId() + "-" + type.extension() + ".toml");
    }

    public void registerConfig(ModConfig.Type type, ModConfigSpec spec, String fileName) {
        ModConfig config = new ModConfig(type, spec, this, fileName);
        configs.add(config);
        ConfigTracker.INSTANCE.trackConfig(config);
    }
}
