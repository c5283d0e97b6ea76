// Stand-in for Minecraft's Fluid: empty, water or lava, with its source state.
package net.minecraft.world.level.material;

import net.minecraft.world.level.LevelReader;

public class Fluid {
    final String name;
    private final FluidState source;

    Fluid(String name) { this.name = name; source = new FluidState(this, true); }
    public FluidState defaultFluidState() { return source; }
    public FluidState getSource(boolean falling) { return source; }
    public int getTickDelay(LevelReader level) { return this == Fluids.LAVA ? 30 : 5; }
    @Override public String toString() { return "minecraft:" + name; }
}
