// Stand-in for Minecraft's ClientLevel: only the members this mod calls. An in-memory client-side Level (block
// states, block entities and entities it is given); sky light falls straight down from the top of a dimension with
// sky light, less what each block on the way holds back (no light engine spreads it); sky colour and dimension
// effects stay plain.
package net.minecraft.client.multiplayer;

import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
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
    @Override public int getBrightness(LightLayer layer, BlockPos pos) {
        if (layer != LightLayer.SKY) return super.getBrightness(layer, pos);
        int sky = dimensionType().hasSkyLight() ? 15 : 0;
        for (int y = getMaxBuildHeight() - 1; y >= pos.getY() && sky > 0; y--) {
            BlockPos at = new BlockPos(pos.getX(), y, pos.getZ());
            sky -= getBlockState(at).getLightBlock(this, at);
        }
        return Math.max(0, sky);
    }
}
