// Stand-in for Minecraft's ClientLevel: only the members this mod calls. An in-memory client-side Level (block
// states, block entities and entities it is given); sky colour and dimension effects stay plain.
package net.minecraft.client.multiplayer;

import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.phys.Vec3;

public class ClientLevel extends Level {
    private final ClientChunkCache chunkSource = new ClientChunkCache(this);
    private final DimensionSpecialEffects effects = new DimensionSpecialEffects();

    public ClientLevel(ResourceKey<Level> dimension, DimensionType dimensionType) {
        super(dimension, dimensionType, true);
    }

    public ClientChunkCache getChunkSource() { return chunkSource; }
    public DimensionSpecialEffects effects() { return effects; }
    public Iterable<Entity> entitiesForRendering() { return getAllEntities(); }
    public void addEntity(Entity entity) { addFreshEntity(entity); }
    public Vec3 getSkyColor(Vec3 cameraPos, float partialTick) { return Vec3.ZERO; }
}
