package com.garnelia.gallifreyslegacy.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.garnelia.gallifreyslegacy.access.KeyringContents;
import com.garnelia.gallifreyslegacy.api.tardis.Click;
import com.garnelia.gallifreyslegacy.console.TestShip;
import com.garnelia.gallifreyslegacy.flight.RealWorldFlight;
import com.garnelia.gallifreyslegacy.item.TardisKeyringItem;
import com.garnelia.gallifreyslegacy.network.console.ScannerAimPayload;
import com.garnelia.gallifreyslegacy.network.flight.RealWorldFlightTogglePayload;
import com.garnelia.gallifreyslegacy.portal.ScannerViews;
import com.garnelia.gallifreyslegacy.registry.ModDataComponents;
import com.garnelia.gallifreyslegacy.registry.ModItems;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerBoundPayloadTest {
    @TempDir
    Path world;

    @Test
    void keyringSelectPicksTheKeyInTheNamedSlot() throws Exception {
        TestShip ship = TestShip.place(world);
        ServerPlayer pilot = ship.pilot;
        ItemStack ring = new ItemStack(ModItems.TARDIS_KEYRING.get());
        ring.set(ModDataComponents.KEYRING.get(), new KeyringContents(
                List.of(new ItemStack(ModItems.TARDIS_KEY.get()), new ItemStack(ModItems.TARDIS_KEY.get())), 0));
        pilot.getInventory().setItem(3, ring);
        NetworkRegistry.handle(new KeyringSelectPayload(-1, 3, 1), pilot);
        assertEquals(1, TardisKeyringItem.contentsOf(pilot.getInventory().getItem(3)).selectedIndex());
    }

    @Test
    void scannerAimAndRealWorldFlightFollowTheClient() throws Exception {
        TestShip ship = TestShip.place(world);
        ServerPlayer pilot = ship.pilot;
        ship.enter(pilot);
        ship.press("scanner", Click.PRIMARY, pilot);
        ship.host.tick();
        ship.press("aim", Click.PRIMARY, pilot);
        assertEquals(pilot.getUUID(), ScannerViews.aimer(ship.data.id()));
        NetworkRegistry.handle(RealWorldFlightTogglePayload.INSTANCE, pilot);
        assertNotNull(RealWorldFlight.find(ship.host.server, ship.data.id()));
        ship.host.tick(10);
        NetworkRegistry.handle(RealWorldFlightTogglePayload.INSTANCE, pilot);
        ship.host.tick(40);
        NetworkRegistry.handle(new ScannerAimPayload(0F, 0F, 1F, true), pilot);
        assertNull(ScannerViews.aimer(ship.data.id()));
    }
}
