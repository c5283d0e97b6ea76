// Stand-in for Minecraft's LevelEntityGetter: lookup over a level's entities.
package net.minecraft.world.level.entity;

import java.util.UUID;

public interface LevelEntityGetter<T> {
    T get(int id);
    T get(UUID id);
    Iterable<T> getAll();
}
