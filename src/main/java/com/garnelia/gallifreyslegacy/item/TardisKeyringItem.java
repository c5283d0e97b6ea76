package com.garnelia.gallifreyslegacy.item;

import com.garnelia.gallifreyslegacy.access.KeyMaterial;
import com.garnelia.gallifreyslegacy.access.KeyMigration;
import com.garnelia.gallifreyslegacy.access.KeyringContents;
import com.garnelia.gallifreyslegacy.registry.ModDataComponents;
import com.garnelia.gallifreyslegacy.registry.ModItems;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.SlotAccess;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickAction;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUtils;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

/**
 * A small bundle that holds TARDIS keys and only ever <em>offers</em> one at a time.
 *
 * <p>Keys are packed in and taken out like a bundle in an inventory grid. When the ring is
 * used, the key it is offering is lent to the hand, acts as a normal TARDIS key, and is then
 * stored back on the ring.
 */
public class TardisKeyringItem extends Item {
    public TardisKeyringItem(Properties properties) {
        super(properties);
    }

    /**
     * Only a slot change or a different item restarts the swing; changing the ring's contents
     * does not.
     */
    @Override
    public boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack, boolean slotChanged) {
        return slotChanged || oldStack.getItem() != newStack.getItem();
    }

    /** The ring's contents, or empty contents when the component is absent. */
    public static KeyringContents contentsOf(ItemStack ring) {
        KeyringContents contents = ring.get(ModDataComponents.KEYRING.get());
        return contents != null ? contents : KeyringContents.empty();
    }

    /** The key the ring is offering right now, or empty. */
    public static ItemStack activeKey(ItemStack ring) {
        return contentsOf(ring).activeKey();
    }

    // --- Take-in / take-out in an inventory grid -------------------------------------------

    /** Clicking the carried ring <em>onto</em> a slot in an inventory grid. */
    @Override
    public boolean overrideStackedOnOther(ItemStack ring, Slot slot, ClickAction action, Player player) {
        if (action == ClickAction.PRIMARY) {
            // Take-in: pack the key sitting in the slot onto the ring.
            ItemStack carried = slot.getItem();
            if (carried.isEmpty() || !(carried.getItem() instanceof TardisKeyItem)) {
                return false;
            }
            if (!slot.mayPickup(player)) {
                return false;
            }
            return insertInto(ring, carried, player, () -> {
                // The slot's stack was shrunk in place. A zero count clears the slot, and a
                // partial stack only needs the slot marked changed.
                if (carried.isEmpty()) {
                    slot.set(ItemStack.EMPTY);
                } else {
                    // Part of the stack is still in the slot.
                    slot.setChanged();
                }
            });
        }
        // Take-out only fires on an empty slot, so a key is never dropped on top of another item.
        if (action == ClickAction.SECONDARY && slot.getItem().isEmpty()) {
            // Take-out: put the selected key into the empty slot.
            ItemStack offered = contentsOf(ring).peekSelected();
            if (offered.isEmpty()) {
                return false;
            }
            // A slot that will not accept the key still consumes the click, and the key stays on
            // the ring.
            if (!slot.mayPlace(offered)) {
                return true;
            }
            ItemStack pulled = pull(ring);
            if (pulled.isEmpty()) {
                return false;
            }
            slot.set(pulled);
            play(player, SoundEvents.BUNDLE_REMOVE_ONE);
            return true;
        }
        return false;
    }

    /** Clicking a carried stack <em>onto</em> the slotted ring. */
    @Override
    public boolean overrideOtherStackedOnMe(ItemStack ring, ItemStack carried, Slot slot, ClickAction action,
            Player player, SlotAccess cursor) {
        if (action == ClickAction.PRIMARY && !carried.isEmpty()) {
            if (!(carried.getItem() instanceof TardisKeyItem)) {
                // Anything that is not a key is refused, with the failure sound.
                play(player, SoundEvents.VAULT_INSERT_ITEM_FAIL);
                return true;
            }
            // The cursor is cleared once the carried stack reaches zero. Otherwise it keeps the
            // shrunk stack.
            return insertInto(ring, carried, player, () -> cursor.set(carried.isEmpty() ? ItemStack.EMPTY : carried));
        }
        if (action == ClickAction.SECONDARY && carried.isEmpty()) {
            ItemStack pulled = pull(ring);
            if (pulled.isEmpty()) {
                return false;
            }
            cursor.set(pulled);
            play(player, SoundEvents.BUNDLE_REMOVE_ONE);
            return true;
        }
        return false;
    }

    // --- Using the offered key -------------------------------------------------------------

    /**
     * Right-click <em>on a block</em>: the offered key is lent to the hand and used on the
     * block, then stored back on the ring. The key's result is returned as is.
     */
    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        Level level = ctx.getLevel();
        net.minecraft.world.entity.player.Player player = ctx.getPlayer();
        if (player == null) {
            return InteractionResult.PASS;
        }
        ItemStack ring = ctx.getItemInHand();
        ItemStack chosen = activeKey(ring);
        if (chosen.isEmpty()) {
            // The empty-ring message is sent from the server only, but FAIL is returned on both
            // sides.
            if (!level.isClientSide && player instanceof ServerPlayer sp) {
                sp.displayClientMessage(Component.translatable("gallifreys_legacy.message.keyring.empty")
                                .withStyle(ChatFormatting.GRAY), true);
            }
            return InteractionResult.FAIL;
        }
        // The client answers SUCCESS without touching the hand, so the arm swings. Swapping the
        // stacks is left to the server.
        if (level.isClientSide) {
            // The server does the actual work.
            return InteractionResult.SUCCESS;
        }
        if (player instanceof ServerPlayer sp) {
            KeyringContents contents = contentsOf(ring);
            // Remember which key was picked before lending it out, so the ring points at the same
            // slot again after the key is stored back. The explicit selection wins, and the active
            // index is the fallback.
            int keep = contents.selectedIndex() >= 0 ? contents.selectedIndex() : contents.activeIndex();
            // This copy is taken before the hand is overwritten with the key. It becomes the ring
            // that goes back into the hand, so the live ring stack is never the one rewritten.
            ItemStack heldBackup = ring.copy();
            BlockHitResult hit = new BlockHitResult(ctx.getClickLocation(), ctx.getClickedFace(),
                    ctx.getClickedPos(), ctx.isInside());
            // A fresh context around the lent key, so the key sees itself as the held item.
            UseOnContext keyCtx = new UseOnContext(level, sp, ctx.getHand(), chosen, hit);
            // The key has to be in the hand while its own useOn runs. Its code reads the held item
            // from the player, not only from the context.
            sp.setItemInHand(ctx.getHand(), chosen);
            InteractionResult result = ModItems.TARDIS_KEY.get().useOn(keyCtx);
            // Read the hand again rather than reusing the chosen stack. Whatever the key left
            // there, changed or replaced, is what gets stored.
            ItemStack used = sp.getItemInHand(ctx.getHand());
            putBack(sp, ctx.getHand(), heldBackup, contents, keep, used);
            return result;
        }
        return InteractionResult.PASS;
    }

    /**
     * Right-click <em>in the air</em>: the offered key is lent to the hand and used, then
     * stored back on the ring.
     */
    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack ring = player.getItemInHand(hand);
        ItemStack chosen = activeKey(ring);
        if (chosen.isEmpty()) {
            return InteractionResultHolder.pass(ring);
        }
        if (level.isClientSide) {
            return InteractionResultHolder.success(ring);
        }
        if (player instanceof ServerPlayer sp) {
            KeyringContents contents = contentsOf(ring);
            int keep = contents.selectedIndex() >= 0 ? contents.selectedIndex() : contents.activeIndex();
            ItemStack heldBackup = ring.copy();
            // Same lending as in useOn: the key sits in the hand only while its use runs.
            sp.setItemInHand(hand, chosen);
            ModItems.TARDIS_KEY.get().use(level, sp, hand);
            // Whatever happened, the ring goes back into the hand with the used key stored.
            putBack(sp, hand, heldBackup, contents, keep, sp.getItemInHand(hand));
            // This returns the same stack that putBack just placed in the hand, so the hand ends
            // up holding the ring and not the lent key.
            return InteractionResultHolder.success(heldBackup);
        }
        return InteractionResultHolder.pass(ring);
    }

    private static void putBack(ServerPlayer player, InteractionHand hand, ItemStack heldBackup,
            KeyringContents contents, int keep, ItemStack used) {
        // The used key takes the active key's place. The stored selection is then restored only if
        // a key came back and that index still exists.
        KeyringContents updated = contents.replacingActive(used);
        if (!used.isEmpty() && keep >= 0 && keep < updated.keys().size()) {
            updated = updated.withSelected(keep);
        }
        heldBackup.set(ModDataComponents.KEYRING.get(), updated);
        player.setItemInHand(hand, heldBackup);
    }

    // --- Containment, lifecycle, render ----------------------------------------------------

    /**
     * Server side, for rings carried by a player: updates the stored keys and drops any keys
     * beyond the ring's capacity.
     */
    @Override
    public void inventoryTick(ItemStack ring, Level level, Entity entity, int slot, boolean selected) {
        if (level.isClientSide || !(entity instanceof Player player)) {
            return;
        }
        if (level instanceof ServerLevel serverLevel) {
            // This runs every tick for every carried ring, before the contained keys are ticked.
            markContainedDestroyed(serverLevel.getServer(), ring);
        }
        KeyMaterial.tickContained(ring, level);
        // Over-stuffed rings drop the extra keys at the player.
        KeyringContents.Overflow overflow = contentsOf(ring).trimOverflow();
        if (overflow.dropped().isEmpty()) {
            return;
        }
        ring.set(ModDataComponents.KEYRING.get(), overflow.kept());
        for (ItemStack dropped : overflow.dropped()) {
            // Copies are dropped, so the dropped entities never share a stack with the overflow
            // list.
            player.drop(dropped.copy(), false);
        }
        level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.BUNDLE_DROP_CONTENTS,
                net.minecraft.sounds.SoundSource.PLAYERS, 0.8F, 1.0F);
    }

    /** A keyring is a bundle on this score: {@code ItemUtils.onContainerDestroyed}. */
    @Override
    public void onDestroyed(ItemEntity entity) {
        KeyringContents contents = contentsOf(entity.getItem());
        if (contents.keys().isEmpty()) {
            return;
        }
        // The ring is emptied before its keys are spilled, so the destroyed entity no longer holds
        // what it scatters.
        entity.getItem().set(ModDataComponents.KEYRING.get(), KeyringContents.empty());
        ItemUtils.onContainerDestroyed(entity, contents.keys());
    }

    /**
     * Runs {@link TardisKeyItem#markDestroyedIfMissing} on every stored key and writes the
     * contents back only when at least one key was changed.
     */
    private static void markContainedDestroyed(net.minecraft.server.MinecraftServer server, ItemStack ring) {
        KeyringContents contents = contentsOf(ring);
        if (contents.keys().isEmpty()) {
            return;
        }
        java.util.List<ItemStack> keys = contents.keys();
        java.util.List<ItemStack> next = null;
        for (int i = 0; i < keys.size(); i++) {
            // Each key is copied so the stored stack is never changed in place. A changed copy
            // reaches the ring only through the final set.
            ItemStack key = keys.get(i).copy();
            if (!TardisKeyItem.markDestroyedIfMissing(server, key)) {
                // Only allocate the replacement list once something actually changed — this
                // runs every tick for every carried ring.
                if (next != null) {
                    next.add(key);
                }
                continue;
            }
            if (next == null) {
                next = new java.util.ArrayList<>(keys.size());
                // On the first change, the keys before it are copied in as they were, so the new
                // list keeps the order.
                for (int j = 0; j < i; j++) {
                    next.add(keys.get(j).copy());
                }
            }
            next.add(key);
        }
        if (next == null) {
            return;
        }
        // The selection index carries over unchanged, since the number of keys does not change
        // here.
        ring.set(ModDataComponents.KEYRING.get(), new KeyringContents(next, contents.selectedIndex()));
    }

    @Override
    public boolean isBarVisible(ItemStack ring) {
        return !contentsOf(ring).keys().isEmpty();
    }

    @Override
    public int getBarWidth(ItemStack ring) {
        // The full bar is 13 pixels at 4 keys. For example, 1 key gives round(3.25) = 3, 2 keys
        // give round(6.5) = 7, and 3 keys give round(9.75) = 10.
        return Math.round(contentsOf(ring).keys().size() * 13.0F / 4.0F);
    }

    @Override
    public int getBarColor(ItemStack ring) {
        // The bar turns red at capacity and is blue below it.
        return contentsOf(ring).keys().size() >= 4 ? 0xFF5555 : 0x5555FF;
    }

    @Override
    public Optional<TooltipComponent> getTooltipImage(ItemStack ring) {
        KeyringContents contents = contentsOf(ring);
        if (contents.keys().isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(new KeyringTooltip(contents.keys(), contents.selectedIndex()));
    }

    @Override
    public void appendHoverText(ItemStack ring, TooltipContext context, java.util.List<Component> tooltip,
            TooltipFlag flag) {
        int count = contentsOf(ring).keys().size();
        // The count line is worded for empty, full (4 or more), or "count of 4".
        if (count <= 0) {
            tooltip.add(Component.translatable("gallifreys_legacy.tooltip.keyring.empty")
                    .withStyle(ChatFormatting.GRAY));
        } else if (count >= 4) {
            tooltip.add(Component.translatable("gallifreys_legacy.tooltip.keyring.full").withStyle(ChatFormatting.RED));
        } else {
            tooltip.add(Component.translatable("gallifreys_legacy.tooltip.keyring.count", count, 4)
                    .withStyle(ChatFormatting.GRAY));
        }
        // The slots render above; the manipulation is invisible, so say it.
        tooltip.add(Component.empty());
        tooltip.add(guideLine("gallifreys_legacy.tooltip.keyring.hint.pack"));
        tooltip.add(Component.empty());
        tooltip.add(guideLine("gallifreys_legacy.tooltip.keyring.hint.scroll"));
        tooltip.add(Component.empty());
        tooltip.add(guideLine("gallifreys_legacy.tooltip.keyring.hint.take"));
    }

    private static Component guideLine(String key) {
        return Component.translatable(key).withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC);
    }

    // --- The shared take-in / take-out / use transactions -----------------------------------

    /** Stow one of {@code carried} on the ring; {@code afterTake} updates whatever held the stack. */
    private static boolean insertInto(ItemStack ring, ItemStack carried, Player player, Runnable afterTake) {
        // Migration may change the stack's item, so the key type is checked again afterwards.
        KeyMigration.migrateIfNeeded(carried);
        if (!(carried.getItem() instanceof TardisKeyItem)) {
            play(player, SoundEvents.VAULT_INSERT_ITEM_FAIL);
            // A refusal still returns true, so the click is consumed and the normal slot swap does
            // not run.
            return true;
        }
        KeyringContents contents = contentsOf(ring);
        int before = contents.keys().size();
        // The capacity is 4 keys. The same number sets the bar, its colour and the tooltip.
        if (before >= 4) {
            play(player, SoundEvents.VAULT_INSERT_ITEM_FAIL);
            return true;
        }
        ring.set(ModDataComponents.KEYRING.get(), contents.inserted(carried));
        // Only one key is taken per click. What is left of the stack stays with its holder, which
        // afterTake updates.
        carried.shrink(1);
        afterTake.run();
        play(player, SoundEvents.BUNDLE_INSERT);
        return true;
    }

    /** Pull the selected key off the ring; empty means nothing was taken. */
    private static ItemStack pull(ItemStack ring) {
        // An empty take leaves the ring's component untouched.
        KeyringContents.Take take = contentsOf(ring).takeSelected();
        if (take.taken().isEmpty()) {
            return ItemStack.EMPTY;
        }
        ring.set(ModDataComponents.KEYRING.get(), take.contents());
        return take.taken();
    }

    /**
     * Plays a sound at the player, server side only, with the pitch rolled from the player's
     * own RandomSource.
     */
    private static void play(Player player, SoundEvent sound) {
        if (player.level().isClientSide) {
            return;
        }
        // The pitch falls in the range 0.8 up to 1.2. The sound is heard by everyone nearby
        // because no player is excluded.
        float pitch = 0.8F + player.getRandom().nextFloat() * 0.4F;
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(), sound,
                SoundSource.PLAYERS, 0.8F, pitch);
    }

    /**
     * The keyring's tooltip data: single copies of the non-empty keys, and the highlighted
     * index, or -1 when it is out of range.
     */
    public record KeyringTooltip(java.util.List<ItemStack> keys, int highlight) implements TooltipComponent {
        /**
         * Empty and null entries are dropped, and each key is cut to a count of 1. The stored list
         * is unmodifiable.
         */
        public KeyringTooltip {
            java.util.List<ItemStack> copy = new java.util.ArrayList<>(keys.size());
            for (ItemStack key : keys) {
                if (key != null && !key.isEmpty()) {
                    copy.add(key.copyWithCount(1));
                }
            }
            keys = java.util.List.copyOf(copy);
            // The highlight is checked against the filtered list's size, not the ring's.
            if (highlight < 0 || highlight >= keys.size()) {
                highlight = -1;
            }
        }
    }
}
