// Stand-in for Iris's WorldRenderingSettings: a plain holder of the settings this mod reads and writes back.
package net.irisshaders.iris.shaderpack.materialmap;

import it.unimi.dsi.fastutil.objects.Object2IntFunction;
import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.util.Map;

import net.caffeinemc.mods.sodium.client.render.chunk.vertex.format.ChunkVertexType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class WorldRenderingSettings {
    public static final WorldRenderingSettings INSTANCE = new WorldRenderingSettings();

    private Object2IntMap<BlockState> blockStateIds;
    private Map<Block, BlockRenderType> blockTypeIds;
    private Object2IntFunction<NamespacedId> entityIds;
    private Object2IntFunction<NamespacedId> itemIds;
    private float ambientOcclusionLevel = 1.0F;
    private boolean disableDirectionalShading;
    private boolean useSeparateAo;
    private ChunkVertexType vertexFormat;
    private boolean voxelizeLightBlocks;
    private boolean separateEntityDraws;

    public Object2IntMap<BlockState> getBlockStateIds() { return blockStateIds; }
    public void setBlockStateIds(Object2IntMap<BlockState> v) { blockStateIds = v; }
    public Map<Block, BlockRenderType> getBlockTypeIds() { return blockTypeIds; }
    public void setBlockTypeIds(Map<Block, BlockRenderType> v) { blockTypeIds = v; }
    public Object2IntFunction<NamespacedId> getEntityIds() { return entityIds; }
    public void setEntityIds(Object2IntFunction<NamespacedId> v) { entityIds = v; }
    public Object2IntFunction<NamespacedId> getItemIds() { return itemIds; }
    public void setItemIds(Object2IntFunction<NamespacedId> v) { itemIds = v; }
    public float getAmbientOcclusionLevel() { return ambientOcclusionLevel; }
    public void setAmbientOcclusionLevel(float v) { ambientOcclusionLevel = v; }
    public boolean shouldDisableDirectionalShading() { return disableDirectionalShading; }
    public void setDisableDirectionalShading(boolean v) { disableDirectionalShading = v; }
    public boolean shouldUseSeparateAo() { return useSeparateAo; }
    public void setUseSeparateAo(boolean v) { useSeparateAo = v; }
    public ChunkVertexType getVertexFormat() { return vertexFormat; }
    public void setVertexFormat(ChunkVertexType v) { vertexFormat = v; }
    public boolean shouldVoxelizeLightBlocks() { return voxelizeLightBlocks; }
    public void setVoxelizeLightBlocks(boolean v) { voxelizeLightBlocks = v; }
    public boolean shouldSeparateEntityDraws() { return separateEntityDraws; }
    public void setSeparateEntityDraws(boolean v) { separateEntityDraws = v; }

    /**
     * Does nothing, and each setter above only stores its value; Iris's setters mark a reload as
     * required when they change a value, and this call clears that flag.
     */
    public void clearReloadRequired() {}
}
