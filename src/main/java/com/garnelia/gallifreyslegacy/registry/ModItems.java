/*
 * Registers the mod's items in one deferred item register. Two block items use their own item
 * classes and two use a plain BlockItem; each reuses the id of its block from ModBlocks. Keys and
 * keyrings stack to one, while capacitors stack to sixteen. As in ModEntities, register(modBus)
 * passes the register to LegacyAliases first and then attaches it to the mod bus.
 */
package com.garnelia.gallifreyslegacy.registry;

import com.garnelia.gallifreyslegacy.item.ArtronCapacitorItem;
import com.garnelia.gallifreyslegacy.item.TardisDoorInserterBlockItem;
import com.garnelia.gallifreyslegacy.item.TardisExteriorBlockItem;
import com.garnelia.gallifreyslegacy.item.TardisKeyItem;
import com.garnelia.gallifreyslegacy.item.TardisKeyringItem;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Static holder class; the fields are read directly and nothing is instantiated.
 */
public final class ModItems {
    /**
     * The namespace must match the block register's namespace, because the block items below reuse
     * the bare block ids.
     */
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("gallifreys_legacy");

    /** Block-items registered under the block's own id, using their dedicated item classes. */
    public static final DeferredItem<TardisExteriorBlockItem> TARDIS_EXTERIOR_ITEM =
            ITEMS.<TardisExteriorBlockItem>registerItem("tardis_exterior", p -> new TardisExteriorBlockItem((Block) ModBlocks.TARDIS_EXTERIOR.get(), p));
    /**
     * ModBlocks is read only inside the factory, which runs during item registration. Blocks are
     * registered before items, so the holder is bound by then. The cast narrows the holder's value
     * to Block for the item constructor.
     */
    public static final DeferredItem<TardisDoorInserterBlockItem> TARDIS_DOOR_INSERTER_ITEM =
            ITEMS.<TardisDoorInserterBlockItem>registerItem("tardis_door_inserter", p -> new TardisDoorInserterBlockItem((Block) ModBlocks.TARDIS_DOOR_INSERTER.get(), p));
    /**
     * registerSimpleBlockItem takes the item id from the block holder's own id and wraps the block
     * in a plain BlockItem.
     */
    public static final DeferredItem<BlockItem> TARDIS_CONSOLE_ITEM = ITEMS.registerSimpleBlockItem(ModBlocks.TARDIS_CONSOLE);
    /**
     * Same pattern as the console item, applied to the display screen block.
     */
    public static final DeferredItem<BlockItem> TARDIS_DISPLAY_SCREEN_ITEM = ITEMS.registerSimpleBlockItem(ModBlocks.TARDIS_DISPLAY_SCREEN);

    /**
     * Each key occupies its own inventory slot, since stacksTo(1) prevents stacking.
     */
    public static final DeferredItem<TardisKeyItem> TARDIS_KEY = ITEMS.register("tardis_key",
            () -> new TardisKeyItem(new Item.Properties().stacksTo(1)));
    /**
     * Keyrings also stack to one.
     */
    public static final DeferredItem<TardisKeyringItem> TARDIS_KEYRING = ITEMS.register("tardis_keyring",
            () -> new TardisKeyringItem(new Item.Properties().stacksTo(1)));

    /**
     * Capacitors stack up to 16 per slot.
     */
    public static final DeferredItem<ArtronCapacitorItem> ARTRON_CAPACITOR = ITEMS.register("artron_capacitor",
            () -> new ArtronCapacitorItem(new Item.Properties().stacksTo(16)));

    /**
     * Call once with the mod event bus. The item holders stay unbound until the item registry
     * event has run.
     */
    public static void register(IEventBus modBus) {
        // The aliases are added before the register joins the bus, in the same order ModEntities
        // uses.
        LegacyAliases.addFor(ITEMS);
        // Attaching to the bus is what runs the item suppliers during the item registry event.
        ITEMS.register(modBus);
    }

    /**
     * Private constructor, so the class can't be instantiated.
     */
    private ModItems() {}
}
