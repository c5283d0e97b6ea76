// Stand-in for Minecraft's CraftingRecipe.
package net.minecraft.world.item.crafting;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

public interface CraftingRecipe extends Recipe<CraftingInput> {
    CraftingBookCategory category();
    @Override default RecipeType<?> getType() { return RecipeType.CRAFTING; }
    default NonNullList<ItemStack> getRemainingItems(CraftingInput input) {
        // This stub leaves every slot empty; Minecraft fills each one with its item's crafting
        // remainder.
        NonNullList<ItemStack> out = NonNullList.withSize(input.size(), ItemStack.EMPTY);
        return out;
    }
}
