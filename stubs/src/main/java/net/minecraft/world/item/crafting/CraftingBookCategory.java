// Stand-in for Minecraft's CraftingBookCategory.
package net.minecraft.world.item.crafting;

public enum CraftingBookCategory implements net.minecraft.util.StringRepresentable {
    BUILDING, REDSTONE, EQUIPMENT, MISC;
    public static final com.mojang.serialization.Codec<CraftingBookCategory> CODEC = net.minecraft.util.StringRepresentable.fromEnum(CraftingBookCategory::values);
    @Override public String getSerializedName() { return name().toLowerCase(java.util.Locale.ROOT); }
}
