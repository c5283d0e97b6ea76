// Stand-in for NeoForge's DataComponentIngredient: an ingredient matching the given stack's item with
// its components. Here both forms match strictly (same item, same components); the mod only shows it.
package net.neoforged.neoforge.common.crafting;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;

public class DataComponentIngredient {
    public static Ingredient of(boolean strict, ItemStack stack) {
        return Ingredient.of(stack);
    }
}
