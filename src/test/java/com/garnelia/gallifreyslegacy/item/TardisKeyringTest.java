/*
 * Tests the keyring item. Keys are clicked onto a ring in the selected hotbar slot through
 * overrideOtherStackedOnMe with a hand-built cursor, up to four and only keys. The ring's offered
 * key is used on the doors, and a KeyringSelectPayload changes which key is offered. A copy of the
 * ring works for another player, and a JSON codec round trip keeps the keys' credentials. A
 * secondary click takes the selected key off, and destroying the ring spills the rest as item
 * entities.
 */
package com.garnelia.gallifreyslegacy.item;

import static org.junit.jupiter.api.Assertions.*;

import com.garnelia.gallifreyslegacy.block.TardisExteriorBlock;
import com.garnelia.gallifreyslegacy.console.TestShip;
import com.garnelia.gallifreyslegacy.data.TardisData;
import com.garnelia.gallifreyslegacy.host.GameHost;
import com.garnelia.gallifreyslegacy.network.KeyringSelectPayload;
import com.garnelia.gallifreyslegacy.registry.ModItems;

import com.garnelia.gallifreyslegacy.access.KeyAuth;
import com.garnelia.gallifreyslegacy.api.access.KeyValidity;
import com.mojang.serialization.JsonOps;

import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.SlotAccess;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.ClickAction;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The keyring: keys packed on in the inventory grid, the offered key selected, the ring used on the doors, saved and loaded. */
class TardisKeyringTest {
    @TempDir
    Path world;

    private static ItemStack clickOntoRing(ServerPlayer player, ItemStack carried) {
        // A plain click is the primary action.
        return clickOntoRing(player, carried, ClickAction.PRIMARY);
    }

    /** Clicks the carried stack onto the ring lying in the player's selected hotbar slot; returns the cursor. */
    private static ItemStack clickOntoRing(ServerPlayer player, ItemStack carried, ClickAction action) {
        int hand = player.getInventory().selected;
        // A one-element array lets the anonymous SlotAccess replace the cursor stack; its final
        // content is what the click left on the cursor.
        ItemStack[] cursor = {carried};
        SlotAccess access = new SlotAccess() {
            public ItemStack get() { return cursor[0]; }
            public boolean set(ItemStack stack) { cursor[0] = stack; return true; }
        };
        ItemStack ring = player.getInventory().getItem(hand);
        // The slot wraps the player's inventory at the selected index, and its screen position 0,
        // 0 is not used here; the assertion requires the ring to take the click over.
        assertTrue(ring.getItem().overrideOtherStackedOnMe(ring, carried, new Slot(player.getInventory(), hand, 0, 0),
                action, player, access));
        return cursor[0];
    }

    @Test
    void aRingPacksUpToFourKeysAndItsSelectedKeyLocksAndOpensTheDoors() throws Exception {
        GameHost host = GameHost.start(world);
        ServerPlayer owner = host.join("Owner", new BlockPos(0, 64, 0), true);
        TardisData data = TestShip.place(host, owner);
        host.hold(owner, "gallifreys_legacy:tardis_key");
        owner.setShiftKeyDown(true);
        owner.getMainHandItem().getItem().use(owner.serverLevel(), owner, InteractionHand.MAIN_HAND);
        ItemStack bound = owner.getMainHandItem().copy();

        host.hold(owner, "gallifreys_legacy:tardis_keyring");
        // The bound key goes on first, so it sits at index 0, and the cursor comes back empty.
        assertTrue(clickOntoRing(owner, bound.copy()).isEmpty());
        ItemStack blanks = new ItemStack(ModItems.TARDIS_KEY.get(), 4);
        // Three clicks take one blank each from the stack of four, filling the ring to 4 (bound
        // plus three) and leaving 1 in the cursor stack.
        clickOntoRing(owner, blanks);
        clickOntoRing(owner, blanks);
        clickOntoRing(owner, blanks);
        assertEquals(1, blanks.getCount(), "one key is taken per click");
        assertEquals(1, clickOntoRing(owner, blanks).getCount(), "a full ring refuses a fifth key");
        assertEquals(1, clickOntoRing(owner, new ItemStack(ModItems.ARTRON_CAPACITOR.get())).getCount(), "only keys go on the ring");
        assertEquals(4, TardisKeyringItem.contentsOf(owner.getMainHandItem()).keys().size());

        // The ring offers its newest key, a blank one, which cannot lock; the bound one must be selected.
        owner.moveTo(0.5, 64, 1.5, 0f, 0f);
        // The owner is still sneaking from binding, but the newest key offered is blank, so the
        // doors stay unlocked.
        host.use(owner, data.exteriorPos(), Direction.NORTH);
        assertFalse(data.locked());
        // Selects index 0, the bound key, for the ring in the owner's selected slot.
        NetworkRegistry.handle(new KeyringSelectPayload(-1, owner.getInventory().selected, 0), owner);
        host.use(owner, data.exteriorPos(), Direction.NORTH);
        assertTrue(data.locked());
        ItemStack ring = owner.getMainHandItem();
        assertSame(ModItems.TARDIS_KEYRING.get(), ring.getItem(), "the lent key went back on the ring");
        assertEquals(4, TardisKeyringItem.contentsOf(ring).keys().size());
        assertEquals(0, TardisKeyringItem.contentsOf(ring).selectedIndex());

        // Another player holding the ring walks through the locked doors with its offered key.
        ServerPlayer friend = host.join("Friend", new BlockPos(0, 64, 0), false);
        // The copy keeps the selection at index 0, so the friend's use offers the bound key.
        friend.setItemInHand(InteractionHand.MAIN_HAND, ring.copy());
        friend.moveTo(0.5, 64, 1.5, 0f, 0f);
        host.use(friend, data.exteriorPos(), Direction.NORTH);
        assertTrue(host.server.overworld().getBlockState(data.exteriorPos()).getValue(TardisExteriorBlock.OPEN_LEFT));

        // Saved and loaded as the game stores a stack, the ring keeps its keys with their credentials.
        ItemStack loaded = ItemStack.CODEC.parse(JsonOps.INSTANCE, ItemStack.CODEC.encodeStart(JsonOps.INSTANCE, ring).getOrThrow()).getOrThrow();
        // Index 0 must still be the bound key after the round trip.
        assertEquals(KeyValidity.VALID, KeyAuth.validate(TardisKeyringItem.contentsOf(loaded).keys().get(0), data));
    }

    @Test
    void aRightClickTakesTheSelectedKeyOffAndADestroyedRingSpillsTheRest() throws Exception {
        GameHost host = GameHost.start(world);
        ServerPlayer owner = host.join("Owner", new BlockPos(0, 64, 0), true);
        host.hold(owner, "gallifreys_legacy:tardis_keyring");
        ItemStack blanks = new ItemStack(ModItems.TARDIS_KEY.get(), 3);
        // Three blanks go on; a secondary click with an empty cursor then hands back one key.
        for (int i = 0; i < 3; i++) clickOntoRing(owner, blanks);
        assertSame(ModItems.TARDIS_KEY.get(), clickOntoRing(owner, ItemStack.EMPTY, ClickAction.SECONDARY).getItem());
        ItemStack ring = owner.getMainHandItem();
        // Three keys less the one taken off leaves two.
        assertEquals(2, TardisKeyringItem.contentsOf(ring).keys().size());

        // The entity is built around the ring but not added to the level; onDestroyed is called on
        // it directly.
        ItemEntity dropped = new ItemEntity(owner.serverLevel(), 5, 64, 5, ring);
        ring.getItem().onDestroyed(dropped);
        // Counts key item entities within one block of (5, 64, 5), where the ring's entity stood.
        assertEquals(2, owner.serverLevel().getEntitiesOfClass(ItemEntity.class, new AABB(new BlockPos(5, 64, 5)).inflate(1),
                e -> e.getItem().is(ModItems.TARDIS_KEY.get())).size());
        // After spilling, the ring itself holds no keys.
        assertTrue(TardisKeyringItem.contentsOf(ring).keys().isEmpty());
    }
}
