package com.garnelia.gallifreyslegacy.item.craft;

import com.garnelia.gallifreyslegacy.access.KeyMaterial;
import com.garnelia.gallifreyslegacy.access.KeyMetal;
import com.garnelia.gallifreyslegacy.registry.ModItems;
import com.garnelia.gallifreyslegacy.registry.ModRecipes;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.crafting.DataComponentIngredient;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Honeycomb waxes a TARDIS key, locking its material in (like vanilla's wax-on). The result is a
 * single copy of the key with its material waxed. Reverse it with an axe ({@code KeyScrapeRecipe}).
 */
public class KeyWaxRecipe implements CraftingRecipe
{
    private final CraftingBookCategory category;
    /**
     * Used for recipe-book display and placement. matches() never reads this list; find does all
     * the matching.
     */
    private final NonNullList<Ingredient> ingredients;

    public KeyWaxRecipe(CraftingBookCategory category)
    {
        this.category = category;
        // The key entry is non-strict, matched against a blank copper key's components.
        this.ingredients = NonNullList.of(Ingredient.EMPTY,
                Ingredient.of(Items.HONEYCOMB),
                DataComponentIngredient.of(false, KeyMaterial.blank(KeyMetal.COPPER)));
    }

    @Override
    public CraftingBookCategory category()
    {
        return category;
    }

    @Override
    public boolean matches(CraftingInput input, Level level)
    {
        return find(input) != null;
    }

    @Override
    public ItemStack assemble(CraftingInput input, HolderLookup.Provider registries)
    {
        ItemStack key = find(input);
        if (key == null) return ItemStack.EMPTY;
        // The output is always a single key, however many keys the slot holds.
        ItemStack result = key.copyWithCount(1);
        KeyMaterial.apply(result, KeyMaterial.of(key).withWax());
        return result;
    }

    @Override
    public boolean canCraftInDimensions(int width, int height)
    {
        // Any grid with at least two slots fits, because find needs exactly two filled slots in
        // any position.
        return width * height >= 2;
    }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries)
    {
        // Placeholder result for recipe-book display: a natural-copper key, waxed.
        ItemStack stack = KeyMaterial.blank(KeyMetal.COPPER);
        KeyMaterial.apply(stack, KeyMaterial.of(stack).withWax());
        return stack;
    }

    @Override
    public NonNullList<Ingredient> getIngredients()
    {
        return ingredients;
    }

    @Override
    public boolean isSpecial()
    {
        // Shown in the recipe book like a normal recipe.
        return false;
    }

    /**
     * Apply the honeycomb-wax to {@code target} using a honeycomb held in {@code honeycomb}: locks
     * the key's material in (spends one honeycomb outside creative mode, plays vanilla's wax-on sound
     * at {@code player}). Returns true when it applied — i.e. {@code target} is a key that can still
     * be waxed and {@code honeycomb} is honeycomb — so the caller can leave the interaction to
     * vanilla when it's not.
     */
    public static boolean wax(Player player, ItemStack target, ItemStack honeycomb)
    {
        if (player == null || target.isEmpty() || honeycomb.isEmpty()) return false;
        if (!target.is(ModItems.TARDIS_KEY.get()) || !honeycomb.is(Items.HONEYCOMB)) return false;
        // Keys that fail canWax are left to vanilla handling.
        if (!KeyMaterial.of(target).canWax()) return false;

        // Applying the wax only matters on the server; the client just needs to know it would.
        if (player.level().isClientSide) return true;

        // The material is read again from target, which is unchanged since the canWax check.
        KeyMaterial.apply(target, KeyMaterial.of(target).withWax());
        // Creative players keep their honeycomb.
        if (!player.getAbilities().instabuild) honeycomb.shrink(1);
        // The sound plays at the player's block position. A null player means the user hears it
        // too.
        player.level().playSound(null, player.blockPosition(),
                SoundEvents.HONEYCOMB_WAX_ON, SoundSource.PLAYERS, 1.0F, 1.0F);
        return true;
    }

    /**
     * While a waxable key is held in one hand and honeycomb in the other, "Use" waxes it. We run from
     * {@link PlayerInteractEvent.RightClickItem} / {@link PlayerInteractEvent.RightClickBlock} so we
     * can cancel vanilla here (honeycomb's use on a block would otherwise swallow the wax).
     */
    @EventBusSubscriber(modid = "gallifreys_legacy")
    public static final class Use
    {
        private Use() {}

        @SubscribeEvent
        public static void onUseHoneycomb(PlayerInteractEvent.RightClickItem event)
        {
            // On the client, wax returns true without changing anything, so both sides cancel
            // vanilla's handling.
            if (!waxHeld(event.getEntity())) return;
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS); // report the use as handled
        }

        @SubscribeEvent(priority = EventPriority.HIGHEST) // beat vanilla's honeycomb block-interaction
        public static void onUseHoneycombOnBlock(PlayerInteractEvent.RightClickBlock event)
        {
            if (!waxHeld(event.getEntity())) return;
            event.setCanceled(true);                          // don't open the crafting table / etc.
            event.setCancellationResult(InteractionResult.SUCCESS);
        }
    }

    /** Try the wax in either hand slot, skipping while sneaking so placement/storage is untouched. */
    private static boolean waxHeld(Player player)
    {
        // Sneaking always falls through to vanilla.
        if (player == null || player.isShiftKeyDown()) return false;
        ItemStack main = player.getMainHandItem();
        ItemStack off = player.getOffhandItem();
        // Key in the main hand with honeycomb in the off hand is tried first, then the swapped
        // pairing.
        if (wax(player, main, off)) return true;
        return wax(player, off, main);
    }

    @Override
    public RecipeSerializer<?> getSerializer()
    {
        return ModRecipes.KEY_WAX.get();
    }

    /** The waxable key when the grid holds exactly that TARDIS key + honeycomb. */
    private static ItemStack find(CraftingInput input)
    {
        ItemStack key = ItemStack.EMPTY;
        boolean honeycomb = false;
        int filled = 0;
        for (int i = 0; i < input.size(); i++)
        {
            ItemStack stack = input.getItem(i);
            if (stack.isEmpty()) continue;
            filled++;
            // A key that fails canWax is not treated as the key here. It then fails the honeycomb
            // check, so the grid does not match.
            if (stack.is(ModItems.TARDIS_KEY.get()) && KeyMaterial.of(stack).canWax())
            {
                // A second waxable key rejects the grid.
                if (!key.isEmpty()) return null;
                key = stack;
            }
            else if (stack.is(Items.HONEYCOMB))
            {
                honeycomb = true;
            }
            else return null;
        }
        // This needs exactly two filled slots: one waxable key and one honeycomb. Extra honeycomb
        // or any other item fails.
        return (filled == 2 && !key.isEmpty() && honeycomb) ? key : null;
    }
}
