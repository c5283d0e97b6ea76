/*
 * Checks that the mod starts up correctly. The first test starts a full host on a temporary world
 * folder and confirms that blocks, items, block entities, entities, data components, recipe
 * serializers, the command and the interior dimension are registered. The other two tests only
 * load the mod. One checks that each network payload is registered for its send direction, and the
 * other checks the creative tab's contents, icon and title.
 */
package com.garnelia.gallifreyslegacy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnelia.gallifreyslegacy.access.KeyMaterial;
import com.garnelia.gallifreyslegacy.access.KeyMetal;
import com.garnelia.gallifreyslegacy.host.GameHost;
import com.garnelia.gallifreyslegacy.item.ArtronCapacitorItem;
import com.garnelia.gallifreyslegacy.network.*;
import com.garnelia.gallifreyslegacy.network.console.*;
import com.garnelia.gallifreyslegacy.network.flight.*;
import com.garnelia.gallifreyslegacy.registry.ModItems;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModStartTest {
    /**
     * JUnit makes a new empty directory for each test and injects it here, so every start writes
     * its world to a fresh folder.
     */
    @TempDir
    Path world;

    @Test
    void startRegistersContentLoadsConfigsAndCommands() throws Exception {
        // Only the returned host's server is used later, to read the command tree and look up the
        // interior dimension.
        GameHost host = GameHost.start(world);
        for (String block : new String[] {"tardis_exterior", "tardis_interior_door", "tardis_door_proxy", "tardis_door_inserter",
                "tardis_interior_portal_frame", "tardis_console", "tardis_display_screen", "tardis_flight_lamp",
                "tardis_console_proxy", "cabin_fire"}) {
            // The entry name is the failure message, so a failed run names the missing
            // registration instead of just reporting false.
            assertTrue(BuiltInRegistries.BLOCK.containsKey(TardisMod.id(block)), block);
        }
        for (String item : new String[] {"tardis_exterior", "tardis_door_inserter", "tardis_console", "tardis_display_screen",
                "tardis_key", "tardis_keyring", "artron_capacitor"}) {
            assertTrue(BuiltInRegistries.ITEM.containsKey(TardisMod.id(item)), item);
        }
        for (String type : new String[] {"tardis_exterior", "tardis_interior_door", "tardis_door_inserter",
                "tardis_interior_portal_frame", "tardis_console"}) {
            assertTrue(BuiltInRegistries.BLOCK_ENTITY_TYPE.containsKey(TardisMod.id(type)), type);
        }
        for (String entity : new String[] {"falling_exterior", "piloted_exterior", "console_control", "scanner_screen_hitbox"}) {
            assertTrue(BuiltInRegistries.ENTITY_TYPE.containsKey(TardisMod.id(entity)), entity);
        }
        for (String component : new String[] {"key_credential", "key_link", "key_material", "keyring", "artron_charge"}) {
            assertTrue(BuiltInRegistries.DATA_COMPONENT_TYPE.containsKey(TardisMod.id(component)), component);
        }
        // Saved data from the old mod id finds the current entries.
        assertSame(BuiltInRegistries.ITEM.get(TardisMod.id("tardis_key")),
                BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("tardismod", "tardis_key")));
        assertSame(BuiltInRegistries.BLOCK.get(TardisMod.id("tardis_console")),
                BuiltInRegistries.BLOCK.get(ResourceLocation.fromNamespaceAndPath("tardismod", "tardis_console")));
        // The key_wax and key_scrape serializers are checked one at a time because they are not in
        // any of the name arrays above.
        assertTrue(BuiltInRegistries.RECIPE_SERIALIZER.containsKey(TardisMod.id("key_wax")));
        assertTrue(BuiltInRegistries.RECIPE_SERIALIZER.containsKey(TardisMod.id("key_scrape")));

        // Only the top-level literal names under the dispatcher root are checked, so this proves
        // that the tardis command exists, not that its subcommands do.
        assertTrue(host.server.getCommands().getDispatcher().getRoot().getChildren().stream().anyMatch(n -> n.getName().equals("tardis")));
        // Server.getLevel returns null for a dimension the server has not loaded, so this
        // assertion fails unless the tardis_interior level was created during start.
        assertNotNull(host.server.getLevel(net.minecraft.resources.ResourceKey.create(
                net.minecraft.core.registries.Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath(TardisMod.MOD_ID, "tardis_interior"))));
    }

    @Test
    void everyPayloadIsRegisteredForItsDirection() {
        // No server is needed here; loading the mod is enough for NetworkRegistry to hold the
        // payload registrations looked up below.
        GameHost.loadMod();
        List<CustomPacketPayload.Type<?>> toClient = List.of(TardisDimensionPayload.TYPE, TardisWorldStatePayload.TYPE,
                TardisImpactShakePayload.TYPE, PortalViewParticlePayload.TYPE, LocalSoundPayload.TYPE, CabinCalmPayload.TYPE,
                MonitorPagePayload.TYPE, ChronologySyncPayload.TYPE, ConsoleOpenPayload.TYPE, ScannerAimStatePayload.TYPE,
                RealWorldFlightStatePayload.TYPE);
        List<CustomPacketPayload.Type<?>> toServer = List.of(ConsoleActionPayload.TYPE, ScannerAimPayload.TYPE,
                ScannerPortalAimPayload.TYPE, RealWorldFlightTogglePayload.TYPE, RealWorldFlightInputPayload.TYPE,
                RealWorldFlightActionPayload.TYPE, PortalEntityPayload.TYPE, KeyringSelectPayload.TYPE);
        // Each payload's id string is the failure message, so a payload registered for the wrong
        // direction is named in the report.
        toClient.forEach(type -> assertEquals(NetworkRegistry.Direction.TO_CLIENT, NetworkRegistry.getRegistration(type.id()).direction(), type.id().toString()));
        toServer.forEach(type -> assertEquals(NetworkRegistry.Direction.TO_SERVER, NetworkRegistry.getRegistration(type.id()).direction(), type.id().toString()));
    }

    @Test
    void creativeTabListsTheModsItemsUnderItsTitleAndIcon() {
        GameHost.loadMod();
        // The creative menu finds the tab in its registry and builds its contents when it opens.
        CreativeModeTab tab = BuiltInRegistries.CREATIVE_MODE_TAB.get(TardisMod.id("main"));
        tab.buildContents(new CreativeModeTab.ItemDisplayParameters() {});
        List<ItemStack> items = new ArrayList<>(tab.getDisplayItems());
        // 4 block items, 4 copper stages unwaxed and waxed, 3 blanks, the keyring and an empty capacitor.
        assertEquals(17, items.size());
        assertSame(ModItems.TARDIS_EXTERIOR_ITEM.get(), items.get(0).getItem());
        // The count comment works out as 4 + 4 × 2 + 3 + 1 + 1 = 17, so index 16 is the last
        // entry, the empty capacitor.
        ItemStack last = items.get(16);
        assertSame(ModItems.ARTRON_CAPACITOR.get(), last.getItem());
        // A capacitor added to the tab must hold no charge, so the stored amount read from its
        // charge component must be exactly zero.
        assertEquals(0D, ArtronCapacitorItem.chargeOf(last).stored());
        assertSame(ModItems.TARDIS_KEY.get(), tab.getIconItem().getItem());
        // The tab icon must be a key whose key material reports iron as its metal, not just any
        // tardis_key stack.
        assertEquals(KeyMetal.IRON, KeyMaterial.of(tab.getIconItem()).metal());
        assertEquals(Component.translatable("itemGroup.gallifreys_legacy"), tab.getDisplayName());
    }
}
