// Stand-in for Minecraft's Slot: one slot of a container.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

public class Slot {
    public final Inventory container;
    public final int index;
    private final int slot;

    /**
     * The x and y arguments are ignored in this stub; Minecraft's Slot keeps them as the slot's
     * screen position.
     */
    public Slot(Inventory container, int slot, int x, int y) { this.container = container; this.slot = slot; this.index = slot; }
    public ItemStack getItem() { return container.getItem(slot); }
    public int getContainerSlot() { return slot; }
    public boolean mayPickup(net.minecraft.world.entity.player.Player player) { return true; }
    public void set(ItemStack stack) { container.setItem(slot, stack); setChanged(); }
    public void setChanged() { container.setChanged(); }
    public boolean mayPlace(ItemStack stack) { return true; }
}
