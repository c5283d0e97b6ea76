// Stand-in for Minecraft's FluidState: which fluid a block holds; water and lava tags match by fluid name.
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class FluidState {
    private final Fluid type;
    private final boolean source;

    FluidState(Fluid type, boolean source) { this.type = type; this.source = source; }
    public Fluid getType() { return type; }
    public boolean isEmpty() { return type == Fluids.EMPTY; }
    public boolean isSource() { return source && !isEmpty(); }
    public int getAmount() { return isEmpty() ? 0 : source ? 8 : 7; }
    public float getOwnHeight() { return getAmount() / 9.0F; }
    /**
     * Level and position are ignored; Minecraft returns full height when the same fluid is above.
     */
    public float getHeight(net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos) { return getOwnHeight(); }
    public boolean is(Fluid fluid) { return type == fluid; }
    public boolean is(TagKey<Fluid> tag) { return !isEmpty() && tag.location().getPath().equals(type.name); }
    public float getExplosionResistance() { return isEmpty() ? 0.0F : 100.0F; }
    public BlockState createLegacyBlock() {
        return (type == Fluids.WATER ? Blocks.WATER : type == Fluids.LAVA ? Blocks.LAVA : Blocks.AIR).defaultBlockState();
    }
}
