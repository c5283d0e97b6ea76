// Stand-in for Minecraft's Items: the vanilla items this mod names, registered under minecraft:<field name in lower
// case> as the game registers them.
package net.minecraft.world.item;

public class Items {
    public static final Item AIR = new Item(new Item.Properties());
    public static final Item HONEYCOMB = new Item(new Item.Properties());
    public static final Item IRON_AXE = new Item(new Item.Properties().durability(250));

    static { net.minecraft.core.registries.BuiltInRegistries.registerFields(net.minecraft.core.registries.BuiltInRegistries.ITEM, Items.class); }
}
