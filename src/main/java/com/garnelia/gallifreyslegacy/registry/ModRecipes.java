/*
 * Registers two custom crafting recipe serializers, "key_wax" and "key_scrape", in a deferred
 * register that register(modBus) attaches to the mod bus.
 */
package com.garnelia.gallifreyslegacy.registry;

import com.garnelia.gallifreyslegacy.item.craft.KeyScrapeRecipe;
import com.garnelia.gallifreyslegacy.item.craft.KeyWaxRecipe;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.SimpleCraftingRecipeSerializer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Static holder class; the fields are read directly and nothing is instantiated.
 */
public final class ModRecipes {
    public static final DeferredRegister<RecipeSerializer<?>> SERIALIZERS =
            DeferredRegister.create(Registries.RECIPE_SERIALIZER, "gallifreys_legacy");

    /**
     * SimpleCraftingRecipeSerializer builds the recipe from its crafting category alone, so a
     * recipe JSON naming this serializer carries no ingredients. The matching logic lives in the
     * recipe class.
     */
    public static final DeferredHolder<RecipeSerializer<?>, RecipeSerializer<KeyWaxRecipe>> KEY_WAX =
            SERIALIZERS.register("key_wax", () -> new SimpleCraftingRecipeSerializer<>(KeyWaxRecipe::new));

    /**
     * Built the same way as KEY_WAX, with KeyScrapeRecipe as the factory.
     */
    public static final DeferredHolder<RecipeSerializer<?>, RecipeSerializer<KeyScrapeRecipe>> KEY_SCRAPE =
            SERIALIZERS.register("key_scrape", () -> new SimpleCraftingRecipeSerializer<>(KeyScrapeRecipe::new));

    /**
     * Call once with the mod event bus so that both serializers are registered.
     */
    public static void register(IEventBus modBus) {
        SERIALIZERS.register(modBus);
    }

    private ModRecipes() {}
}
