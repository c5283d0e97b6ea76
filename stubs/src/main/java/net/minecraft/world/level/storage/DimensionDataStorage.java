// Stand-in for Minecraft's DimensionDataStorage: keeps each SavedData by name; when given a folder it
// reads <name>.dat from there on first use and writes the dirty ones back on save().
package net.minecraft.world.level.storage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new HashMap<>();
    private final Path dataFolder;
    private final HolderLookup.Provider registries;

    public DimensionDataStorage(Path dataFolder, HolderLookup.Provider registries) { this.dataFolder = dataFolder; this.registries = registries; }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T get(SavedData.Factory<T> factory, String name) {
        SavedData d = cache.get(name);
        if (d == null && dataFolder != null) {
            Path file = dataFolder.resolve(name + ".dat");
            if (Files.exists(file)) {
                try {
                    // No data-version upgrade is run, and a read failure throws here, where
                    // Minecraft logs it and returns null.
                    CompoundTag root = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
                    d = factory.deserializer().apply(root.getCompound("data"), registries);
                    cache.put(name, d);
                } catch (Exception e) { throw new IllegalStateException("Could not read saved data " + file, e); }
            }
        }
        return (T) d;
    }
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        T d = get(factory, name);
        if (d == null) { d = factory.constructor().get(); cache.put(name, d); }
        return d;
    }
    public void set(String name, SavedData data) { cache.put(name, data); }

    public void save() {
        if (dataFolder == null) return;
        cache.forEach((name, d) -> {
            if (!d.isDirty()) return;
            try {
                Files.createDirectories(dataFolder);
                CompoundTag root = new CompoundTag();
                // Only the data tag is written, without the data version Minecraft adds, and a
                // failed write throws instead of being logged.
                root.put("data", d.save(new CompoundTag(), registries));
                NbtIo.writeCompressed(root, dataFolder.resolve(name + ".dat"));
                d.setDirty(false);
            } catch (Exception e) { throw new IllegalStateException("Could not save data " + name, e); }
        });
    }
}
