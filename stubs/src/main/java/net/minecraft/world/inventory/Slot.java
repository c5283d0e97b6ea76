// Stand-in for Minecraft's Slot: one slot of a container.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

public class Slot {
    public final Inventory container;
    public final int index;
    private final int slot;

    public Slot(Inventory container, int slot, int x, int y) { this.container = container; this.slot = slot; this.index = slot; }
    public ItemStack getItem() { return container.getItem(slot); }
    public int getContainerSlot() { return slot; }
    public boolean mayPickup(net.minecraft.world.entity.player.Player player) { return true; }
    public boolean hasItem() { return !getItem().isEmpty(); }
    public void set(ItemStack stack) { container.setItem(slot, stack); setChanged(); }
    public void setChanged() { container.setChanged(); }
    public boolean mayPlace(ItemStack stack) { return true; }
    public ItemStack safeInsert(ItemStack stack) {
        if (stack.isEmpty() || !mayPlace(stack)) return stack;
        ItemStack cur = getItem();
        if (cur.isEmpty()) { set(stack.split(Math.min(stack.getCount(), stack.getMaxStackSize()))); }
        else if (ItemStack.isSameItemSameComponents(cur, stack)) { int n = Math.min(stack.getCount(), cur.getMaxStackSize() - cur.getCount()); cur.grow(n); stack.shrink(n); setChanged(); }
        return stack;
    }
}
