/*
 * Tests the TARDIS key item. It covers binding a key to its holder's owned ship (sneak-use in the
 * air or on the shell's side), the validity tooltip, and sneak-locking closed doors. It also
 * covers opening locked doors with a valid copy, keys going stale after a rekey, waxing and
 * scraping by recipe and by off-hand item, the name colour per metal, and oxidation while carried.
 * Most tests start a game host on a temporary world, place a ship for an owner and act through
 * host.use or direct item calls. Two helpers read the doors' open state and stand a player at the
 * doors to use them.
 */
package com.garnelia.gallifreyslegacy.item;

import static org.junit.jupiter.api.Assertions.*;

import com.garnelia.gallifreyslegacy.access.KeyMaterial;
import com.garnelia.gallifreyslegacy.access.KeyMetal;
import com.garnelia.gallifreyslegacy.access.CopperStage;
import com.garnelia.gallifreyslegacy.access.KeyAuth;
import com.garnelia.gallifreyslegacy.api.access.KeyValidity;
import com.garnelia.gallifreyslegacy.block.TardisExteriorBlock;
import com.garnelia.gallifreyslegacy.console.TestShip;
import com.garnelia.gallifreyslegacy.data.TardisData;
import com.garnelia.gallifreyslegacy.host.GameHost;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.TextColor;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.Items;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.GameRules;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The TARDIS key: binding (mint), its tooltip, sneak-locking, opening a locked door, staleness after a rekey, waxing and scraping (hand and recipe), and the name colour of its metal. */
class TardisKeyTest {
    @TempDir
    Path world;

    /**
     * Reads only the left leaf's flag; the tests take it as the doors' open state.
     */
    private static boolean doorsOpen(GameHost host, TardisData data) {
        return host.server.overworld().getBlockState(data.exteriorPos()).getValue(TardisExteriorBlock.OPEN_LEFT);
    }

    private static void useOnDoors(GameHost host, ServerPlayer player, TardisData data) {
        // Yaw 0 faces south, toward the shell, from z 1.5; the click lands on the exterior's north
        // face, where the doors are.
        player.moveTo(0.5, 64, 1.5, 0f, 0f);
        host.use(player, data.exteriorPos(), Direction.NORTH);
    }

    @Test
    void aBoundKeySneakLocksTheDoorsAndLetsItsHolderIn() throws Exception {
        GameHost host = GameHost.start(world);
        ServerPlayer owner = host.join("Owner", new BlockPos(0, 64, 0), true);
        ServerPlayer nobody = host.join("Nobody", new BlockPos(5, 64, 0), false);
        host.hold(nobody, "gallifreys_legacy:tardis_key");
        nobody.setShiftKeyDown(true);
        // Calls the item's use directly, like a right-click in the air; Nobody owns no ship, so a
        // no_owned_tardis message is expected.
        nobody.getMainHandItem().getItem().use(nobody.serverLevel(), nobody, InteractionHand.MAIN_HAND);
        assertTrue(nobody.received.stream().anyMatch(c -> c.getString().contains("message.key.no_owned_tardis")));

        // Once the owner has a ship, the same sneaking use binds the held blank key to it.
        TardisData data = TestShip.place(host, owner);
        host.hold(owner, "gallifreys_legacy:tardis_key");
        owner.setShiftKeyDown(true);
        owner.getMainHandItem().getItem().use(owner.serverLevel(), owner, InteractionHand.MAIN_HAND);
        ItemStack key = owner.getMainHandItem();
        assertEquals(KeyValidity.VALID, KeyAuth.validate(key, data));
        List<Component> tooltip = new ArrayList<>();
        // An empty tooltip context is passed, since the tooltip's validity line is all that is
        // checked.
        key.getItem().appendHoverText(key, Item.TooltipContext.EMPTY, tooltip, TooltipFlag.NORMAL);
        assertTrue(tooltip.stream().anyMatch(c -> c.getString().contains("tooltip.key.valid")), tooltip.toString());

        // The owner is still sneaking, so using the closed doors locks them rather than opening
        // them.
        useOnDoors(host, owner, data);
        assertTrue(data.locked());
        assertFalse(doorsOpen(host, data));

        // Another player carrying a copy of the key opens the locked doors with it.
        owner.setShiftKeyDown(false);
        nobody.setShiftKeyDown(false);
        // The copy carries the same binding, so it counts as valid for another player.
        nobody.setItemInHand(InteractionHand.MAIN_HAND, key.copy());
        useOnDoors(host, nobody, data);
        assertTrue(doorsOpen(host, data));
    }

    @Test
    void aBlankKeyUsedOnTheShellIsBoundAndCannotLockOpenDoors() throws Exception {
        GameHost host = GameHost.start(world);
        ServerPlayer owner = host.join("Owner", new BlockPos(0, 64, 0), true);
        TardisData data = TestShip.place(host, owner);
        host.hold(owner, "gallifreys_legacy:tardis_key");
        owner.setShiftKeyDown(true);
        // On the shell's side, away from the doors.
        owner.moveTo(2.5, 64, 3.5, 90f, 0f);
        host.use(owner, data.exteriorPos(), Direction.EAST);
        assertEquals(KeyValidity.VALID, KeyAuth.validate(owner.getMainHandItem(), data));
        owner.setShiftKeyDown(false);
        // No longer sneaking: the bound key opens the unlocked doors.
        useOnDoors(host, owner, data);
        assertTrue(doorsOpen(host, data));
        owner.setShiftKeyDown(true);
        // Sneak-using while the doors stand open does not lock them and sends lock_doors_open
        // instead.
        useOnDoors(host, owner, data);
        assertFalse(data.locked());
        assertTrue(owner.received.stream().anyMatch(c -> c.getString().contains("message.key.lock_doors_open")));
    }

    @Test
    void aRekeyMakesOldKeysStaleAndTheyNoLongerOpenTheDoors() throws Exception {
        GameHost host = GameHost.start(world);
        ServerPlayer owner = host.join("Owner", new BlockPos(0, 64, 0), true);
        TardisData data = TestShip.place(host, owner);
        host.hold(owner, "gallifreys_legacy:tardis_key");
        owner.setShiftKeyDown(true);
        owner.getMainHandItem().getItem().use(owner.serverLevel(), owner, InteractionHand.MAIN_HAND);
        owner.setShiftKeyDown(false);
        // Copied before the rekey, so it keeps the old credentials.
        ItemStack oldKey = owner.getMainHandItem().copy();
        // The doors are locked before the rekey, so the stale key below faces locked doors.
        host.command(owner, "/tardis lock");
        host.command(owner, "/tardis key rekey");
        assertEquals(KeyValidity.STALE, KeyAuth.validate(oldKey, data));

        ServerPlayer holder = host.join("Holder", new BlockPos(0, 64, 0), false);
        holder.setItemInHand(InteractionHand.MAIN_HAND, oldKey);
        useOnDoors(host, holder, data);
        // The stale key is not accepted, so the locked doors stay shut.
        assertFalse(doorsOpen(host, data));
    }

    @Test
    void theServersCraftingLookupWaxesWithHoneycombAndScrapesWithAnAxeKeepingTheAxe() throws Exception {
        GameHost host = GameHost.start(world);
        RecipeManager recipes = host.server.getRecipeManager();
        // A copper key at the first copper stage, with the last flag false; waxing is then checked
        // on the result.
        ItemStack key = KeyMaterial.stack(KeyMetal.COPPER, CopperStage.values()[0], false);
        CraftingInput waxGrid = grid(key, new ItemStack(Items.HONEYCOMB));
        // Asks the server's recipe manager for a match on this grid, as a crafting table would;
        // orElseThrow fails the test if none matches.
        RecipeHolder<CraftingRecipe> wax = recipes.getRecipeFor(RecipeType.CRAFTING, waxGrid, host.server.overworld()).orElseThrow();
        assertEquals(ResourceLocation.parse("gallifreys_legacy:key_wax"), wax.id());
        ItemStack waxed = wax.value().assemble(waxGrid, host.server.registryAccess());
        assertTrue(KeyMaterial.of(waxed).waxed());

        ItemStack axe = new ItemStack(Items.IRON_AXE);
        CraftingInput scrapeGrid = grid(waxed, axe);
        RecipeHolder<CraftingRecipe> scrape = recipes.getRecipeFor(RecipeType.CRAFTING, scrapeGrid, host.server.overworld()).orElseThrow();
        assertEquals(ResourceLocation.parse("gallifreys_legacy:key_scrape"), scrape.id());
        assertFalse(KeyMaterial.of(scrape.value().assemble(scrapeGrid, host.server.registryAccess())).waxed());
        // The grid puts stacks in order, so the axe is in slot 1 and its remainder is the axe
        // itself.
        assertTrue(scrape.value().getRemainingItems(scrapeGrid).get(1).is(Items.IRON_AXE));
    }

    /** A crafting table's 3x3 grid with these stacks in its first slots. */
    private static CraftingInput grid(ItemStack... stacks) {
        // Nine empty slots, the first ones replaced in order; more than nine stacks would throw.
        List<ItemStack> slots = new ArrayList<>(Collections.nCopies(9, ItemStack.EMPTY));
        for (int i = 0; i < stacks.length; i++) slots.set(i, stacks[i]);
        return CraftingInput.of(3, 3, slots);
    }

    @Test
    void honeycombInTheOtherHandWaxesTheHeldKeyAndAnAxeScrapesItAgain() throws Exception {
        GameHost host = GameHost.start(world);
        ServerPlayer player = host.join("Player", new BlockPos(0, 64, 0), false);
        player.setItemInHand(InteractionHand.MAIN_HAND, KeyMaterial.stack(KeyMetal.COPPER, CopperStage.values()[0], false));
        player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.HONEYCOMB, 2));
        // Uses the held key on the top face of the ground at (0, 63, 3); one of the two honeycombs
        // is spent.
        host.use(player, new BlockPos(0, 63, 3), Direction.UP);
        assertTrue(KeyMaterial.of(player.getMainHandItem()).waxed());
        assertEquals(1, player.getOffhandItem().getCount());

        player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.IRON_AXE));
        // With an axe in the off hand, the same use scrapes the wax off.
        host.use(player, new BlockPos(0, 63, 3), Direction.UP);
        assertFalse(KeyMaterial.of(player.getMainHandItem()).waxed());
    }

    @Test
    void aKeysNameTakesTheColourOfItsMetal() {
        // Only loads the mod; no world is needed to read a stack's style.
        GameHost.loadMod();
        // A weathered copper key shows RGB 0x55AA55, and a blank iron key shows the legacy white.
        assertEquals(TextColor.fromRgb(0x55AA55), KeyMaterial.of(KeyMaterial.stack(KeyMetal.COPPER, CopperStage.WEATHERED, false)).metalStyle().getColor());
        assertEquals(TextColor.fromLegacyFormat(ChatFormatting.WHITE), KeyMaterial.of(KeyMaterial.blank(KeyMetal.IRON)).metalStyle().getColor());
    }

    @Test
    void aCarriedCopperKeyOxidisesOverInventoryTicks() throws Exception {
        GameHost host = GameHost.start(world);
        ServerPlayer carrier = host.join("Carrier", new BlockPos(0, 64, 0), false);
        // The key sits in inventory slot 5, and the same slot is read after the tick.
        carrier.getInventory().setItem(5, KeyMaterial.stack(KeyMetal.COPPER, CopperStage.values()[0], false));
        // Three days' worth of random ticks in one tick: one stage.
        host.server.overworld().getGameRules().getRule(GameRules.RULE_RANDOMTICKING).set(72000, host.server);
        host.tick();
        // Exactly one step, to the second copper stage, is expected from that single tick.
        assertEquals(CopperStage.values()[1], KeyMaterial.of(carrier.getInventory().getItem(5)).stage());
    }
}
