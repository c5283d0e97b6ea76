// Stand-in for Minecraft's SimpleCraftingRecipeSerializer: makes a special recipe from its category (read from the
// recipe's "category", misc when absent).
package net.minecraft.world.item.crafting;

import com.mojang.serialization.MapCodec;

public class SimpleCraftingRecipeSerializer<T extends CraftingRecipe> implements RecipeSerializer<T> {
    private final Factory<T> constructor;
    private final MapCodec<T> codec;

    public SimpleCraftingRecipeSerializer(Factory<T> constructor) {
        this.constructor = constructor;
        this.codec = com.mojang.serialization.codecs.RecordCodecBuilder.mapCodec(i -> i.group(
                CraftingBookCategory.CODEC.optionalFieldOf("category", CraftingBookCategory.MISC).forGetter(CraftingRecipe::category)).apply(i, constructor::create));
    }
    public T create(CraftingBookCategory category) { return constructor.create(category); }
    @Override public MapCodec<T> codec() { return codec; }

    @FunctionalInterface public interface Factory<T extends CraftingRecipe> { T create(CraftingBookCategory category); }
}
