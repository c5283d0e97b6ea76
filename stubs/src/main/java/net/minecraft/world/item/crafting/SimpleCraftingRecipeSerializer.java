// Stand-in for Minecraft's SimpleCraftingRecipeSerializer: makes a special recipe from its category.
package net.minecraft.world.item.crafting;

import com.mojang.serialization.MapCodec;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public class SimpleCraftingRecipeSerializer<T extends CraftingRecipe> implements RecipeSerializer<T> {
    private final Factory<T> constructor;

    public SimpleCraftingRecipeSerializer(Factory<T> constructor) { this.constructor = constructor; }
    public T create(CraftingBookCategory category) { return constructor.create(category); }
    @Override public MapCodec<T> codec() { return null; }
    @Override public StreamCodec<RegistryFriendlyByteBuf, T> streamCodec() { return null; }

    @FunctionalInterface public interface Factory<T extends CraftingRecipe> { T create(CraftingBookCategory category); }
}
