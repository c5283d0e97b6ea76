/*
 * Tests the artron capacitor against a placed ship's artron store. It checks that a charged cell
 * sneak-used on the console is installed into the buffer and adds to flyable charge. It checks
 * that a cell is refused once the configured slot count is reached, and that the eject command
 * hands back a cell holding what the buffer can give it. A console outside any TARDIS is shown to
 * refuse the cell with an unbound message.
 */
package com.garnelia.gallifreyslegacy.item;

import static org.junit.jupiter.api.Assertions.*;

import com.garnelia.gallifreyslegacy.access.ArtronCharge;
import com.garnelia.gallifreyslegacy.config.TardisConfig;
import com.garnelia.gallifreyslegacy.console.TestShip;
import com.garnelia.gallifreyslegacy.host.GameHost;
import com.garnelia.gallifreyslegacy.registry.ModItems;

import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The artron capacitor: sneak-installed on the console as a buffer cell, refused when the slots are full, ejected by command. */
class ArtronCapacitorTest {
    @TempDir
    Path world;

    @Test
    void aCellInstalledOnTheConsoleFeedsTheBufferAndComesBackOutByCommand() throws Exception {
        TestShip ship = TestShip.place(world);
        ServerPlayer pilot = ship.pilot;
        ship.enter(pilot);
        BlockPos console = ship.data.consoleAnchor();
        // Sneaking is held for all the console uses below.
        pilot.setShiftKeyDown(true);
        double flyable = ship.data.artron().flyable();

        // Read by the checks below as a cell of capacity 50 holding 30.
        pilot.setItemInHand(InteractionHand.MAIN_HAND, ArtronCapacitorItem.create(50, 30));
        ship.host.use(pilot, console, Direction.UP);
        assertTrue(pilot.getMainHandItem().isEmpty(), "the cell was used up");
        assertEquals(30, ship.data.artron().buffer(), 1e-9);
        // The 30 from the cell is added on top of whatever flyable charge the ship had before.
        assertEquals(flyable + 30, ship.data.artron().flyable(), 1e-9);
        assertTrue(TestShip.heard(pilot, "message.artron.capacitor_installed"));

        // Starts at 1 because the first cell already holds a slot; with a slot limit of 4, say,
        // three more empty cells of capacity 50 fill the console.
        for (int i = 1; i < TardisConfig.ARTRON_MAX_CAPACITOR_SLOTS.get(); i++) ship.data.artron().installCapacitor(50, 0);
        pilot.setItemInHand(InteractionHand.MAIN_HAND, ArtronCapacitorItem.createEmpty());
        ship.host.use(pilot, console, Direction.UP);
        assertFalse(pilot.getMainHandItem().isEmpty(), "a full console leaves the cell in hand");
        assertTrue(TestShip.heard(pilot, "message.artron.capacitor_full"));

        // Eject takes the last cell out with the charge its capacity can hold from the buffer.
        pilot.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // The command reports 1 on success.
        assertEquals(1, ship.host.command(pilot, "/tardis artron eject"));
        // The ejected cell is read from the selected hotbar slot, which was emptied just above.
        ItemStack cell = pilot.getInventory().getItem(pilot.getInventory().selected);
        assertSame(ModItems.ARTRON_CAPACITOR.get(), cell.getItem());
        ArtronCharge charge = ArtronCapacitorItem.chargeOf(cell);
        assertEquals(50, charge.capacity(), 1e-9);
        // The buffer held only the first cell's 30 (the fillers were installed empty), and all of
        // it fits in capacity 50, so it moves wholly into the cell and leaves the buffer at 0.
        assertEquals(30, charge.stored(), 1e-9);
        assertEquals(0, ship.data.artron().buffer(), 1e-9);
    }

    @Test
    void aConsoleOutsideAnyTardisRefusesTheCell() throws Exception {
        GameHost host = GameHost.start(world);
        ServerPlayer builder = host.join("Builder", new BlockPos(0, 64, -6), true);
        // Places a console with the item on the ground at (0, 63, 0), with no ship around it; the
        // cell is then used on the console at (0, 64, 0).
        host.hold(builder, "gallifreys_legacy:tardis_console");
        host.use(builder, new BlockPos(0, 63, 0), Direction.UP);
        builder.setShiftKeyDown(true);
        builder.setItemInHand(InteractionHand.MAIN_HAND, ArtronCapacitorItem.create(50, 30));
        host.use(builder, new BlockPos(0, 64, 0), Direction.UP);
        // The cell stays in hand because the console belongs to no TARDIS.
        assertFalse(builder.getMainHandItem().isEmpty());
        assertTrue(TestShip.heard(builder, "message.console.unbound"));
    }
}
