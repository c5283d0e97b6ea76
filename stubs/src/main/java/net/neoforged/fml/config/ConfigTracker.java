// Stand-in for FML's ConfigTracker: keeps the registered configs and loads them from their TOML files in a
// config folder (night-config): a file absent is written with the defaults and comments, a file present is
// read, and values missing, of the wrong kind or out of range are put back to their defaults in it. Then
// ModConfigEvent.Loading is posted on the mod's bus.
package net.neoforged.fml.config;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.toml.TomlFormat;
import net.neoforged.fml.event.config.ModConfigEvent;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ConfigTracker {
    public static final ConfigTracker INSTANCE = new ConfigTracker();
    private final List<ModConfig> configs = new CopyOnWriteArrayList<>();

    public void trackConfig(ModConfig config) { configs.add(config); }

    public List<ModConfig> configs() { return configs; }

    public void loadConfigs(ModConfig.Type type, Path configBasePath) {
        for (ModConfig config : configs) {
            if (config.getType() != type) continue;
            Path file = configBasePath.resolve(config.getFileName());
            try {
                Files.createDirectories(file.getParent());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            try (CommentedFileConfig toml = CommentedFileConfig.builder(file, TomlFormat.instance()).sync().preserveInsertionOrder().build()) {
                toml.load();
                if (config.getSpec().acceptConfig(toml)) toml.save();
            }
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
