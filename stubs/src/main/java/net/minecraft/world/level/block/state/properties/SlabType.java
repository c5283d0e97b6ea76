// Stand-in for Minecraft's SlabType.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.util.StringRepresentable;

public enum SlabType implements StringRepresentable {
    TOP("top"), BOTTOM("bottom"), DOUBLE("double");
    private final String name;
    SlabType(String name) { this.name = name; }
    @Override public String getSerializedName() { return name; }
}
