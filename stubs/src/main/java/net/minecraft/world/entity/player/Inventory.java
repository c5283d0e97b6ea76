// Stand-in for Minecraft's Inventory: 36 main slots, armour and an offhand, with the selected hotbar slot; its
// tick runs each carried item's inventory tick.
package net.minecraft.world.entity.player;

import java.util.List;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

public class Inventory {
    public final NonNullList<ItemStack> items = NonNullList.withSize(36, ItemStack.EMPTY);
    public final NonNullList<ItemStack> armor = NonNullList.withSize(4, ItemStack.EMPTY);
    public final NonNullList<ItemStack> offhand = NonNullList.withSize(1, ItemStack.EMPTY);
    public final Player player;
    public int selected;

    public Inventory(Player player) { this.player = player; }

    public int getContainerSize() { return items.size() + armor.size() + offhand.size(); }
    public ItemStack getItem(int slot) {
        if (slot < items.size()) return items.get(slot);
        slot -= items.size();
        if (slot < armor.size()) return armor.get(slot);
        slot -= armor.size();
        return slot < offhand.size() ? offhand.get(slot) : ItemStack.EMPTY;
    }
    public void setItem(int slot, ItemStack stack) {
        if (slot < items.size()) { items.set(slot, stack); return; }
        slot -= items.size();
        if (slot < armor.size()) { armor.set(slot, stack); return; }
        slot -= armor.size();
        if (slot < offhand.size()) offhand.set(slot, stack);
    }
    public ItemStack getSelected() { return selected >= 0 && selected < 9 ? items.get(selected) : ItemStack.EMPTY; }

    /** Merges into matching stacks, then the first free slot; returns whether all of it went in. */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) return false;
        for (int i = 0; i < items.size() && !stack.isEmpty(); i++) {
            ItemStack s = items.get(i);
            if (!s.isEmpty() && ItemStack.isSameItemSameComponents(s, stack) && s.getCount() < s.getMaxStackSize()) {
                int n = Math.min(stack.getCount(), s.getMaxStackSize() - s.getCount());
                s.grow(n); stack.shrink(n);
            }
        }
        for (int i = 0; i < items.size() && !stack.isEmpty(); i++) {
            if (items.get(i).isEmpty()) { items.set(i, stack.copyAndClear()); }
        }
        return stack.isEmpty();
    }
    public void setChanged() {}
    /** Each carried stack's inventory tick, as the player's tick runs it. */
    public void tick() {
        for (List<ItemStack> part : List.of(items, armor, offhand))
            for (int i = 0; i < part.size(); i++)
                if (!part.get(i).isEmpty()) part.get(i).getItem().inventoryTick(part.get(i), player.level(), player, i, selected == i);
    }
}
