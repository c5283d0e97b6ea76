// Stand-in for Minecraft's SoundType: the sound groups this mod compares against (identity only).
package net.minecraft.world.level.block;

public class SoundType {
    /**
     * Each group here has volume and pitch 1 and no sounds; Minecraft's groups carry break, step,
     * place, hit and fall sounds.
     */
    public static final SoundType AMETHYST = new SoundType(1.0F, 1.0F), AMETHYST_CLUSTER = new SoundType(1.0F, 1.0F), ANVIL = new SoundType(1.0F, 1.0F), BAMBOO_WOOD = new SoundType(1.0F, 1.0F), BASALT = new SoundType(1.0F, 1.0F), CALCITE = new SoundType(1.0F, 1.0F), CHAIN = new SoundType(1.0F, 1.0F), COPPER = new SoundType(1.0F, 1.0F), CORAL_BLOCK = new SoundType(1.0F, 1.0F), DEEPSLATE = new SoundType(1.0F, 1.0F), DRIPSTONE_BLOCK = new SoundType(1.0F, 1.0F), GLASS = new SoundType(1.0F, 1.0F), GRASS = new SoundType(1.0F, 1.0F), GRAVEL = new SoundType(1.0F, 1.0F), LANTERN = new SoundType(1.0F, 1.0F), METAL = new SoundType(1.0F, 1.0F), MOSS = new SoundType(1.0F, 1.0F), MOSS_CARPET = new SoundType(1.0F, 1.0F), MUD = new SoundType(1.0F, 1.0F), MUDDY_MANGROVE_ROOTS = new SoundType(1.0F, 1.0F), NETHER_WOOD = new SoundType(1.0F, 1.0F), NYLIUM = new SoundType(1.0F, 1.0F), POINTED_DRIPSTONE = new SoundType(1.0F, 1.0F), POWDER_SNOW = new SoundType(1.0F, 1.0F), ROOTED_DIRT = new SoundType(1.0F, 1.0F), SAND = new SoundType(1.0F, 1.0F), SNOW = new SoundType(1.0F, 1.0F), SOUL_SAND = new SoundType(1.0F, 1.0F), SOUL_SOIL = new SoundType(1.0F, 1.0F), STONE = new SoundType(1.0F, 1.0F), TUFF = new SoundType(1.0F, 1.0F), WOOD = new SoundType(1.0F, 1.0F), WOOL = new SoundType(1.0F, 1.0F);
    private final float volume, pitch;
    public SoundType(float volume, float pitch) { this.volume = volume; this.pitch = pitch; }
}
