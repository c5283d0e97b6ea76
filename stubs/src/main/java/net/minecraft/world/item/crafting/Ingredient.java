// Stand-in for Minecraft's Ingredient: a test on item stacks.
package net.minecraft.world.item.crafting;

import java.util.Arrays;
import java.util.function.Predicate;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public class Ingredient implements Predicate<ItemStack> {
    public static final Ingredient EMPTY = new Ingredient(s -> s.isEmpty());
    private final Predicate<ItemStack> test;

    protected Ingredient(Predicate<ItemStack> test) { this.test = test; }
    public static Ingredient of(ItemLike... items) { return new Ingredient(s -> Arrays.stream(items).anyMatch(i -> s.is(i.asItem()))); }
    /**
     * This stub compares item and components, where Minecraft's Ingredient.of stacks matches on
     * the item alone.
     */
    public static Ingredient of(ItemStack... stacks) { return new Ingredient(s -> Arrays.stream(stacks).anyMatch(x -> ItemStack.isSameItemSameComponents(x, s))); }
    @Override public boolean test(ItemStack stack) { return stack != null && test.test(stack); }
}
