// Stand-in for Minecraft's FlatLevelGeneratorSettings: the layer list over one biome.
package net.minecraft.world.level.levelgen.flat;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.structure.StructureSet;

public class FlatLevelGeneratorSettings {
    private final Holder<Biome> biome;
    private final List<FlatLayerInfo> layersInfo = new ArrayList<>();

    public FlatLevelGeneratorSettings(Optional<HolderSet<StructureSet>> structureOverrides, Holder<Biome> biome, List<Holder<?>> lakes) { this.biome = biome; }
    public List<FlatLayerInfo> getLayersInfo() { return layersInfo; }
    /**
     * Empty here, unlike Minecraft, which rebuilds its per-height block list from the layers.
     */
    public void updateLayers() {}
}
