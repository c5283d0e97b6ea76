/*
 * Builds the mod's single creative tab, with an iron blank key as its icon. It fills the tab in a
 * fixed order: block items, copper keys, blank keys, the keyring and an empty capacitor. The
 * contents come from ModItems, KeyMaterial and ArtronCapacitorItem, so those items must be
 * registered by the time the tab is shown.
 */
package com.garnelia.gallifreyslegacy.registry;

import com.garnelia.gallifreyslegacy.access.CopperStage;
import com.garnelia.gallifreyslegacy.access.KeyMaterial;
import com.garnelia.gallifreyslegacy.access.KeyMetal;
import com.garnelia.gallifreyslegacy.item.ArtronCapacitorItem;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.level.ItemLike;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModCreativeTabs {
    public static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "gallifreys_legacy");

    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> MAIN_TAB =
            TABS.register("main", () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.gallifreys_legacy"))
                    .icon(() -> KeyMaterial.blank(KeyMetal.IRON))
                    .displayItems((params, output) -> {
                        // The order of the accept calls is the order in which entries appear in
                        // the tab. The ItemLike casts select the item overload of accept rather
                        // than the stack one.
                        output.accept((ItemLike) ModItems.TARDIS_EXTERIOR_ITEM.get());
                        output.accept((ItemLike) ModItems.TARDIS_DOOR_INSERTER_ITEM.get());
                        output.accept((ItemLike) ModItems.TARDIS_CONSOLE_ITEM.get());
                        output.accept((ItemLike) ModItems.TARDIS_DISPLAY_SCREEN_ITEM.get());
                        // Copper keys for every stage, first with false, then with true.
                        for (CopperStage stage : CopperStage.values()) {
                            output.accept(KeyMaterial.stack(KeyMetal.COPPER, stage, false));
                        }
                        // With N copper stages, the two loops add 2N copper keys; for example, 3
                        // stages would give 6 keys, with all the false variants placed before any
                        // true one.
                        for (CopperStage stage : CopperStage.values()) {
                            output.accept(KeyMaterial.stack(KeyMetal.COPPER, stage, true));
                        }
                        output.accept(KeyMaterial.blank(KeyMetal.IRON));
                        output.accept(KeyMaterial.blank(KeyMetal.GOLD));
                        output.accept(KeyMaterial.blank(KeyMetal.NETHERITE));
                        output.accept((ItemLike) ModItems.TARDIS_KEYRING.get());
                        // A single empty capacitor.
                        output.accept(ArtronCapacitorItem.createEmpty());
                    })
                    .build());

    public static void register(IEventBus modBus) {
        // This maps tardismod:main to this tab before the register is attached to the bus.
        LegacyAliases.addFor(TABS);
        TABS.register(modBus);
    }

    private ModCreativeTabs() {}
}
