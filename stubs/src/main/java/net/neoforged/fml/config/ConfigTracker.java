// Stand-in for FML's ConfigTracker: keeps the registered configs and loads them. Loading here fills
// every value of the spec with its default and posts ModConfigEvent.Loading on the mod's bus.
package net.neoforged.fml.config;

import net.neoforged.fml.event.config.ModConfigEvent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ConfigTracker {
    public static final ConfigTracker INSTANCE = new ConfigTracker();
    private final List<ModConfig> configs = new CopyOnWriteArrayList<>();

    public void trackConfig(ModConfig config) { configs.add(config); }

    public List<ModConfig> configs() { return configs; }

    public void loadConfigs(ModConfig.Type type) {
        for (ModConfig config : configs) {
            if (config.getType() != type) continue;
            config.getSpec().loadDefaults();
            config.getContainer().getEventBus().post(new ModConfigEvent.Loading(config));
        }
    }

    public void unloadConfigs(ModConfig.Type type) {
        for (ModConfig config : configs) {
            if (config.getType() != type || !config.getSpec().isLoaded()) continue;
            config.getContainer().getEventBus().post(new ModConfigEvent.Unloading(config));
            config.getSpec().unload();
        }
    }
}
