// Stand-in for Minecraft's ItemTags: the vanilla tag keys this mod names (tags hold nothing unless bound).
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public final class ItemTags {
    private ItemTags() {}
    private static TagKey<Item> create(String name) { return TagKey.create(Registries.ITEM, ResourceLocation.withDefaultNamespace(name)); }
    public static final TagKey<Item> AXES = create("axes");
}
