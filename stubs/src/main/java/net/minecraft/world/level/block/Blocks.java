// Stand-in for Minecraft's Blocks: the vanilla blocks this mod's code, schematic and data name, as plain blocks (air is
// air, fire is fire, slabs, snow layers and carpets have their shapes),
// registered under minecraft:<field name in lower case> as the game registers them.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour.Properties;

public class Blocks {
    public static final Block AIR = new Block(Properties.of().air().noCollission().replaceable());
    public static final Block VOID_AIR = new Block(Properties.of().air().noCollission().replaceable());
    public static final Block WATER = new LiquidBlock(net.minecraft.world.level.material.Fluids.WATER, Properties.of().noCollission().replaceable().strength(100.0F));
    public static final Block LAVA = new LiquidBlock(net.minecraft.world.level.material.Fluids.LAVA, Properties.of().noCollission().replaceable().strength(100.0F));
    public static final Block FIRE = new FireBlock(Properties.of().noCollission().replaceable().instabreak());
    public static final Block STONE = new Block(Properties.of().strength(1.5F, 6.0F));
    public static final Block ANDESITE = new Block(Properties.of().strength(1.5F, 6.0F));
    /**
     * Barrier and bedrock break like stone here; in Minecraft neither can be broken.
     */
    public static final Block BARRIER = new Block(Properties.of().strength(1.5F, 6.0F));
    public static final Block BASALT = new Block(Properties.of().strength(1.5F, 6.0F));
    public static final Block BEDROCK = new Block(Properties.of().strength(1.5F, 6.0F));
    public static final Block BLACKSTONE = new Block(Properties.of().strength(1.5F, 6.0F));
    public static final Block CALCITE = new Block(Properties.of().strength(1.5F, 6.0F));
    /**
     * Plants such as this are plain solid Blocks here, while Minecraft gives them their own plant
     * classes and no collision, so instanceof tests on them differ.
     */
    public static final Block DEAD_BUSH = new Block(Properties.of().strength(1.5F, 6.0F));
    public static final Block DEEPSLATE = new Block(Properties.of().strength(1.5F, 6.0F));
    public static final Block DIORITE = new Block(Properties.of().strength(1.5F, 6.0F));
    public static final Block DRIPSTONE_BLOCK = new Block(Properties.of().strength(1.5F, 6.0F));
    public static final Block END_STONE = new Block(Properties.of().strength(1.5F, 6.0F));
    public static final Block FERN = new Block(Properties.of().strength(1.5F, 6.0F));
    public static final Block GRANITE = new Block(Properties.of().strength(1.5F, 6.0F));
    public static final Block GRASS_BLOCK = new Block(Properties.of().strength(1.5F, 6.0F));
    public static final Block GRAVEL = new Block(Properties.of().strength(1.5F, 6.0F));
    public static final Block INFESTED_COBBLESTONE = new Block(Properties.of().strength(1.5F, 6.0F));
    public static final Block INFESTED_DEEPSLATE = new Block(Properties.of().strength(1.5F, 6.0F));
    public static final Block INFESTED_STONE = new Block(Properties.of().strength(1.5F, 6.0F));
    public static final Block KELP = new Block(Properties.of().strength(1.5F, 6.0F));
    public static final Block KELP_PLANT = new Block(Properties.of().strength(1.5F, 6.0F));
    public static final Block LARGE_FERN = new Block(Properties.of().strength(1.5F, 6.0F));
    public static final Block MAGMA_BLOCK = new Block(Properties.of().strength(1.5F, 6.0F));
    public static final Block MOSS_BLOCK = new Block(Properties.of().strength(1.5F, 6.0F));
    public static final Block NETHERRACK = new Block(Properties.of().strength(1.5F, 6.0F));
    public static final Block POWDER_SNOW = new Block(Properties.of().strength(1.5F, 6.0F));
    public static final Block REDSTONE_TORCH = new Block(Properties.of().strength(1.5F, 6.0F));
    public static final Block REDSTONE_WALL_TORCH = new Block(Properties.of().strength(1.5F, 6.0F));
    public static final Block REDSTONE_WIRE = new Block(Properties.of().strength(1.5F, 6.0F));
    /**
     * Sand and gravel never fall here, unlike Minecraft, where both are falling blocks.
     */
    public static final Block SAND = new Block(Properties.of().strength(1.5F, 6.0F));
    public static final Block SEAGRASS = new Block(Properties.of().strength(1.5F, 6.0F));
    public static final Block SHORT_GRASS = new Block(Properties.of().strength(1.5F, 6.0F));
    public static final Block SNOW_BLOCK = new Block(Properties.of().strength(1.5F, 6.0F));
    public static final Block SOUL_TORCH = new Block(Properties.of().strength(1.5F, 6.0F));
    public static final Block SOUL_WALL_TORCH = new Block(Properties.of().strength(1.5F, 6.0F));
    public static final Block TALL_GRASS = new Block(Properties.of().strength(1.5F, 6.0F));
    public static final Block TALL_SEAGRASS = new Block(Properties.of().strength(1.5F, 6.0F));
    /**
     * A plain Block here, not a TorchBlock as in Minecraft, so torch type tests miss it.
     */
    public static final Block TORCH = new Block(Properties.of().strength(1.5F, 6.0F));
    public static final Block TUFF = new Block(Properties.of().strength(1.5F, 6.0F));
    public static final Block WALL_TORCH = new Block(Properties.of().strength(1.5F, 6.0F));
    public static final Block STONE_BRICKS = new Block(Properties.of().strength(1.5F, 6.0F));
    public static final Block SPRUCE_PLANKS = new Block(Properties.of().strength(2.0F, 3.0F));
    public static final Block SPRUCE_SLAB = new SlabBlock(Properties.of().strength(2.0F, 3.0F));
    public static final Block SNOW = new SnowLayerBlock(Properties.of().strength(0.1F));
    public static final Block WHITE_CARPET = new CarpetBlock(Properties.of().strength(0.1F));

    static { net.minecraft.core.registries.BuiltInRegistries.registerFields(net.minecraft.core.registries.BuiltInRegistries.BLOCK, Blocks.class); }
}
