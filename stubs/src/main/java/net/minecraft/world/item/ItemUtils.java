// Stand-in for Minecraft's ItemUtils: drops a destroyed container's contents where its item lay.
package net.minecraft.world.item;

import net.minecraft.world.entity.item.ItemEntity;

public class ItemUtils {
    public static void onContainerDestroyed(ItemEntity container, Iterable<ItemStack> contents) {
        var level = container.level();
        if (level.isClientSide) return;
        for (ItemStack s : contents) level.addFreshEntity(new ItemEntity(level, container.getX(), container.getY(), container.getZ(), s));
    }
}
