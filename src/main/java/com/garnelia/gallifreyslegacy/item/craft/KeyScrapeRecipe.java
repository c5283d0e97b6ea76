package com.garnelia.gallifreyslegacy.item.craft;

import com.garnelia.gallifreyslegacy.access.KeyMaterial;
import com.garnelia.gallifreyslegacy.access.KeyMetal;
import com.garnelia.gallifreyslegacy.item.TardisKeyItem;
import com.garnelia.gallifreyslegacy.registry.ModItems;
import com.garnelia.gallifreyslegacy.registry.ModRecipes;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * An axe scrapes a TARDIS key's material one step back. Like the vanilla wax-remover recipe, the
 * axe survives: it is handed back as the remaining item.
 */
public class KeyScrapeRecipe implements CraftingRecipe
{
    /**
     * Stored only so category() can report it; the grid match does not depend on it.
     */
    private final CraftingBookCategory category;

    public KeyScrapeRecipe(CraftingBookCategory category)
    {
        this.category = category;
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
        // The scraped material is computed from the input key; the input stack itself is not
        // changed.
        KeyMaterial.apply(result, KeyMaterial.of(key).scraped());
        return result;
    }

    @Override
    public NonNullList<ItemStack> getRemainingItems(CraftingInput input)
    {
        // keep the axe: return a copy of it; the key is consumed by the scrape
        NonNullList<ItemStack> remaining = NonNullList.withSize(input.size(), ItemStack.EMPTY);
        for (int i = 0; i < input.size(); i++)
        {
            ItemStack stack = input.getItem(i);
            // The axe goes back to the same slot unchanged, so crafting spends no durability.
            // Every other slot, including the key's, stays EMPTY and is consumed.
            if (stack.is(ItemTags.AXES)) remaining.set(i, stack.copy());
        }
        return remaining;
    }

    @Override
    public boolean canCraftInDimensions(int width, int height)
    {
        // Any grid with at least two slots fits, e.g. 1x2, 2x1 or 3x3, because find needs exactly
        // two filled slots in any position.
        return width * height >= 2;
    }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries)
    {
        // Used only for display. The real output comes from assemble and depends on the key in the
        // grid.
        return KeyMaterial.blank(KeyMetal.COPPER);
    }

    @Override
    public boolean isSpecial()
    {
        // Output material depends on which key is scraped.
        return true;
    }

    @Override
    public RecipeSerializer<?> getSerializer()
    {
        return ModRecipes.KEY_SCRAPE.get();
    }

    /**
     * Apply the axe-scrape to {@code target} using an axe in {@code axe}: scrape the material one
     * step, spend one axe durability outside creative mode, and play the vanilla wax-off puff + sound
     * near {@code player}. Returns true when it applied — i.e. {@code target} is a waxed key and
     * {@code axe} is an axe — so the caller can leave the interaction to vanilla when it's not.
     */
    public static boolean unwax(Player player, ItemStack target, ItemStack axe)
    {
        if (player == null || target.isEmpty() || axe.isEmpty()) return false;
        if (!target.is(ModItems.TARDIS_KEY.get()) || !axe.is(ItemTags.AXES)) return false;
        KeyMaterial material = KeyMaterial.of(target);
        // By hand, only waxed() counts. The grid in find accepts any key whose material
        // canScrape().
        if (!material.waxed()) return false;  // only a waxed key can be scraped by hand

        // Applying the wax-scrape only matters on the server; the client just needs to know it would.
        if (player.level().isClientSide) return true;

        KeyMaterial.apply(target, material.scraped());
        // This compares object identity. unwaxHeld passes the held stacks themselves, so only the
        // exact main-hand stack counts as MAIN_HAND.
        InteractionHand targetHand = player.getMainHandItem() == target
                ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
        if (!player.getAbilities().instabuild)
        {
            // The axe is in the hand opposite the key, so the damage, and any break, is charged to
            // that slot.
            EquipmentSlot slot = targetHand == InteractionHand.MAIN_HAND
                    ? EquipmentSlot.OFFHAND : EquipmentSlot.MAINHAND;
            axe.hurtAndBreak(1, player, slot);
        }
        if (player.level() instanceof ServerLevel server)
            spawnWaxOff(server, player, targetHand);
        return true;
    }

    /**
     * While a waxed key is held in one hand and an axe in the other, "Use" (right-click) scrapes the
     * wax off, run from {@code RightClickItem} / {@code RightClickBlock} and cancelling vanilla's
     * handling for the combo.
     */
    @EventBusSubscriber(modid = "gallifreys_legacy")
    public static final class Use
    {
        private Use() {}

        @SubscribeEvent
        public static void onUseAxe(PlayerInteractEvent.RightClickItem event)
        {
            if (!unwaxHeld(event.getEntity())) return;
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS); // report the use as handled
        }

        @SubscribeEvent(priority = EventPriority.HIGHEST) // beat vanilla's axe block-interaction
        public static void onUseAxeOnBlock(PlayerInteractEvent.RightClickBlock event)
        {
            if (!unwaxHeld(event.getEntity())) return;
            event.setCanceled(true);                          // don't strip the log / etc.
            event.setCancellationResult(InteractionResult.SUCCESS);
        }
    }

    /** Try the axe-scrape in either hand slot, skipping while sneaking so placement is untouched. */
    private static boolean unwaxHeld(Player player)
    {
        if (player == null || player.isShiftKeyDown()) return false;
        ItemStack main = player.getMainHandItem();
        ItemStack off = player.getOffhandItem();
        // Key in the main hand with the axe in the off hand is tried first, then the swapped
        // pairing.
        if (unwax(player, main, off)) return true;
        return unwax(player, off, main);
    }

    /** Axe wax-off puff + sound near the scraped key. */
    private static void spawnWaxOff(ServerLevel level, Player player, InteractionHand targetHand)
    {
        Vec3 look = player.getViewVector(1.0F);
        Vec3 right = look.cross(new Vec3(0.0, 1.0, 0.0));
        // Looking straight up or down gives a near-zero cross product. Falling back to +X avoids
        // normalizing a zero vector.
        right = right.lengthSqr() < 1.0e-6 ? new Vec3(1.0, 0.0, 0.0) : right.normalize();
        boolean targetHeldOnRightBodySide = targetHand == InteractionHand.MAIN_HAND;
        // For a left-handed player the main hand is on the left side, so the side is flipped.
        if (player.getMainArm() == HumanoidArm.LEFT) targetHeldOnRightBodySide = !targetHeldOnRightBodySide;
        // The puff lands 0.45 ahead along the look, 0.45 below the eyes, and 0.4 toward the key's
        // side, e.g. eye at y=1.62 looking level gives y=1.17.
        Vec3 at = player.getEyePosition()
                .add(look.scale(0.45))
                .add(0.0, -0.45, 0.0)
                .add(right.scale(targetHeldOnRightBodySide ? 0.4 : -0.4));
        // This sends 20 particles spread 0.15 on each axis at speed 0.02.
        level.sendParticles(ParticleTypes.WAX_OFF, at.x, at.y, at.z, 20, 0.15, 0.15, 0.15, 0.02);
        // A null player means everyone nearby hears it, including the user.
        level.playSound(null, at.x, at.y, at.z,
                SoundEvents.AXE_WAX_OFF, SoundSource.PLAYERS, 1.0F, 1.0F);
    }

    /** The scrapable key when the grid holds exactly that TARDIS key + an axe. */
    private static ItemStack find(CraftingInput input)
    {
        ItemStack key = ItemStack.EMPTY;
        boolean axe = false;
        int filled = 0;
        for (int i = 0; i < input.size(); i++)
        {
            ItemStack stack = input.getItem(i);
            if (stack.isEmpty()) continue;
            filled++;
            // A key that cannot be scraped falls to the axe check and fails it. That makes the
            // whole grid not match; it is not ignored.
            if (stack.getItem() instanceof TardisKeyItem && KeyMaterial.of(stack).canScrape())
            {
                // A second scrapable key rejects the grid.
                if (!key.isEmpty()) return null;
                key = stack;
            }
            else if (stack.is(ItemTags.AXES))
            {
                axe = true;
            }
            else return null;
        }
        // This needs exactly two filled slots: one scrapable key and one axe. Two axes with no key
        // fail, and so does a key alone.
        return (filled == 2 && !key.isEmpty() && axe) ? key : null;
    }
}
