// Stand-in for Voidscape's ModBiomes: only the two biome keys this mod compares against.
package tamaized.voidscape.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;

public class ModBiomes {
    public static final ResourceKey<Biome> THUNDER_FOREST = key("thunder_forest");
    public static final ResourceKey<Biome> THUNDERSPIRES = key("thunderspires");

    private static ResourceKey<Biome> key(String path) {
        return ResourceKey.create(Registries.BIOME, ResourceLocation.fromNamespaceAndPath("voidscape", path));
    }
}
