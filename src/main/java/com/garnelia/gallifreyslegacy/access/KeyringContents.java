package com.garnelia.gallifreyslegacy.access;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;

/**
 * Immutable ring of at most CAPACITY keys through inserted(); the constructor itself does not cap,
 * so trimOverflow() handles larger lists. selectedIndex is always a valid index or -1.
 */
public record KeyringContents(List<ItemStack> keys, int selectedIndex) {
    public static final int CAPACITY = 4;

    /**
     * A missing "selected" field decodes as -1, meaning no selection.
     */
    public static final Codec<KeyringContents> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            ItemStack.CODEC.listOf().fieldOf("keys").forGetter(KeyringContents::keys),
            Codec.INT.optionalFieldOf("selected", -1).forGetter(KeyringContents::selectedIndex),
            // Legacy "active" index: read if present, never written back.
            Codec.INT.optionalFieldOf("active").forGetter(k -> Optional.empty())
    ).apply(instance, (keys, selected, legacyActive) -> fromSaved(keys, selected, legacyActive.orElse(-1))));

    /**
     * Decoding goes through the canonical constructor, so an out-of-range index from the buffer
     * becomes -1.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, KeyringContents> STREAM_CODEC = StreamCodec.composite(
            ItemStack.LIST_STREAM_CODEC,
            KeyringContents::keys,
            ByteBufCodecs.VAR_INT,
            KeyringContents::selectedIndex,
            KeyringContents::new
    );

    public KeyringContents {
        List<ItemStack> copy = new ArrayList<>(keys.size());
        for (ItemStack key : keys) {
            if (key != null && !key.isEmpty()) {
                // Every stored key has count 1, e.g. a stack of 3 is kept as a single key.
                ItemStack singleCopy = key.copyWithCount(1);
                KeyMaterial.copyProgress(key, singleCopy);
                copy.add(singleCopy);
            }
        }
        // Unmodifiable, so callers must build a new list to change the ring.
        keys = List.copyOf(copy);
        // Checked against the filtered list, so an index that pointed past dropped empty stacks
        // also clears to -1.
        if (selectedIndex < 0 || selectedIndex >= keys.size()) {
            selectedIndex = -1;
        }
    }

    public static KeyringContents empty() {
        return new KeyringContents(List.of(), -1);
    }

    /**
     * The active key: the selected key, or — when nothing is selected — the most recently
     * inserted one. Empty if the ring is empty.
     */
    public ItemStack activeKey() {
        int index = activeIndex();
        if (index < 0) {
            return ItemStack.EMPTY;
        }
        return keys.get(index).copy();
    }

    public int activeIndex() {
        if (keys.isEmpty()) {
            return -1;
        }
        if (selectedIndex >= 0 && selectedIndex < keys.size()) {
            return selectedIndex;
        }
        // With no selection the newest key, at the end, is active.
        return keys.size() - 1;
    }

    public KeyringContents withSelected(int index) {
        if (index < 0 || index >= keys.size()) {
            // Any out-of-range index clears the selection instead of failing.
            return selectedIndex < 0 ? this : new KeyringContents(keys, -1);
        }
        return index == selectedIndex ? this : new KeyringContents(keys, index);
    }

    /**
     * Inserts a key onto the end of the ring without disturbing the current selection.
     */
    public KeyringContents inserted(ItemStack key) {
        // An empty key or a full ring returns this unchanged, so the caller still holds the key.
        if (key.isEmpty() || keys.size() >= CAPACITY) {
            return this;
        }
        List<ItemStack> next = new ArrayList<>(keys);
        next.add(key.copyWithCount(1));
        return new KeyringContents(next, selectedIndex);
    }

    /**
     * The selected key, or the most recently inserted one when nothing is selected;
     * empty if the ring is empty.
     */
    public ItemStack peekSelected() {
        int index = resolve(selectedIndex);
        if (index < 0) {
            return ItemStack.EMPTY;
        }
        return keys.get(index).copy();
    }

    /**
     * Removes the selected (or most recently inserted) key from the ring and clears the
     * selection.
     */
    public Take takeSelected() {
        int index = resolve(selectedIndex);
        if (index < 0) {
            return new Take(this, ItemStack.EMPTY);
        }
        List<ItemStack> next = new ArrayList<>(keys);
        ItemStack taken = next.remove(index);
        return new Take(new KeyringContents(next, -1), taken);
    }

    /**
     * Replaces the active key. An empty replacement removes the key from the ring.
     */
    public KeyringContents replacingActive(ItemStack replacement) {
        int index = activeIndex();
        if (index < 0) {
            return this;
        }

        List<ItemStack> next = new ArrayList<>(keys);
        if (replacement.isEmpty()) {
            next.remove(index);
            // Later keys shift down one place, e.g. selected 3 after removing 1 becomes 2.
            int nextSelected = selectedIndex;
            if (nextSelected == index) {
                nextSelected = -1;
            } else if (nextSelected > index) {
                nextSelected--;
            }
            if (nextSelected < 0 || nextSelected >= next.size()) {
                nextSelected = -1;
            }
            return new KeyringContents(next, nextSelected);
        }
        next.set(index, replacement.copyWithCount(1));
        // The replacement becomes an explicit selection even when the active key was only the
        // newest-key fallback.
        return new KeyringContents(next, index);
    }

    /**
     * Trims the ring down to {@link #CAPACITY}, shedding from the oldest end (lowest
     * indices) so the most recently inserted keys survive.
     *
     * <p>Shedding the oldest shifts every remaining key's index, so the selection is cleared.
     */
    public Overflow trimOverflow() {
        if (keys.size() <= CAPACITY) {
            return new Overflow(this, List.of());
        }

        // Drops the lowest indices, e.g. 6 keys lose indices 0 and 1.
        int overflow = keys.size() - CAPACITY;
        List<ItemStack> dropped = new ArrayList<>(keys.subList(0, overflow));
        List<ItemStack> kept = new ArrayList<>(keys.subList(overflow, keys.size()));
        return new Overflow(new KeyringContents(kept, -1), List.copyOf(dropped));
    }

    /**
     * Same rule as activeIndex(), applied to any index.
     */
    private int resolve(int index) {
        if (keys.isEmpty()) {
            return -1;
        }
        if (index < 0 || index >= keys.size()) {
            return keys.size() - 1;
        }
        return index;
    }

    /**
     * Builds the ring from saved state. A legacy "active" index is honoured by moving that
     * key to the end, so it stays active until a selection is made.
     */
    private static KeyringContents fromSaved(List<ItemStack> keys, int selected, int legacyActive) {
        List<ItemStack> ordered = new ArrayList<>();
        for (ItemStack key : keys) {
            if (key != null && !key.isEmpty()) {
                ordered.add(key);
            }
        }
        // Only used when no selection was saved. Moving the key to the end makes it the fallback
        // active key, e.g. [A,B,C] with active 0 becomes [B,C,A].
        if (selected < 0 && legacyActive >= 0 && legacyActive < ordered.size()) {
            ordered.add(ordered.remove(legacyActive));
        }
        return new KeyringContents(ordered, selected);
    }

    /**
     * Result of {@link #takeSelected()}: the ring with the selected key removed, and that key.
     */
    public record Take(KeyringContents contents, ItemStack taken) {}

    /** Result of {@link #trimOverflow()}: the kept ring and the oldest keys it shed. */
    public record Overflow(KeyringContents kept, List<ItemStack> dropped) {}
}
