// Stand-in for Minecraft's LevelStorageSource: the saves folder and one world's access to it.
package net.minecraft.world.level.storage;

import java.nio.file.Path;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class LevelStorageSource {
    public class LevelStorageAccess implements AutoCloseable {
        private final Path levelDirectory;
        public LevelStorageAccess(Path levelDirectory) { this.levelDirectory = levelDirectory; }
        public Path getLevelPath(LevelResource resource) { return levelDirectory.resolve(resource.getId()).normalize(); }
        public Path getDimensionPath(ResourceKey<Level> dimension) {
            if (dimension == Level.OVERWORLD) return levelDirectory;
            // The nether and end also land here, unlike Minecraft, which keeps them in DIM-1 and
            // DIM1.
            return levelDirectory.resolve("dimensions").resolve(dimension.location().getNamespace()).resolve(dimension.location().getPath());
        }
        @Override public void close() {}
    }
}
