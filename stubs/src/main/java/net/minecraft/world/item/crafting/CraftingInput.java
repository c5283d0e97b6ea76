// Stand-in for Minecraft's CraftingInput: the grid of a crafting attempt.
package net.minecraft.world.item.crafting;

import java.util.List;
import net.minecraft.world.item.ItemStack;

public class CraftingInput {
    private final int width, height;
    private final List<ItemStack> items;

    private CraftingInput(int width, int height, List<ItemStack> items) { this.width = width; this.height = height; this.items = items; }
    /**
     * This stub keeps the grid as given; Minecraft's of first trims empty outer rows and columns.
     */
    public static CraftingInput of(int width, int height, List<ItemStack> items) { return new CraftingInput(width, height, items); }
    public ItemStack getItem(int i) { return items.get(i); }
    public int size() { return items.size(); }
    public int width() { return width; }
    public int height() { return height; }
}
