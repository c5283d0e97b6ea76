/*
 * Checks the guards that /tardis handlers share. A player who is neither owner nor pilot is
 * refused, a non-player source is refused, and a TARDIS that is out of reach is handled.
 * Operator-only nodes stay out of the owner's hands, and locking is refused while the doors are
 * open.
 */
package com.garnelia.gallifreyslegacy.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnelia.gallifreyslegacy.api.TardisApi;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** The checks every /tardis handler rests on: target, ownership, pilot rights, operator nodes, open doors. */
class TardisCommandGatesTest extends CommandFixture {
    @Test
    void strangerNearTheShellIsRefusedAsNotOwner() {
        // The stranger stands right beside the shell, so the refusal comes from ownership and not
        // from distance.
        ServerPlayer stranger = host.join("Stranger", new BlockPos(1, 64, 1), false);
        assertSaid(run(stranger, "/tardis lock"), "command.error.not_owner");
        assertFalse(data().locked());
    }

    @Test
    void strangerIsRefusedFlightControlsAsNotPilot() {
        ServerPlayer stranger = host.join("Stranger", new BlockPos(1, 64, 1), false);
        // A destination is set first, so the flight refusal can only come from the missing pilot
        // rights.
        run("/tardis controls travel 10 64 10 minecraft:overworld");
        assertSaid(run(stranger, "/tardis controls flight"), "command.error.not_pilot");
        assertFalse(data().isFlying());
    }

    @Test
    void flightCommandsFallBackToTheOwnedTardisFromAfar() {
        // At 25 blocks away there is no nearby target: status reports no_target, while chameleon
        // falls back to the owned TARDIS.
        owner.moveTo(25.5, 64, 25.5, 0f, 0f);
        assertSaid(run("/tardis status"), "command.error.no_target");
        assertSaid(run("/tardis chameleon status"), "command.chameleon.status.off");
    }

    @Test
    void aCommandFromANonPlayerSourceIsRefused() {
        // A server source has no player, so the command returns 0 and the lock is left alone.
        assertEquals(0, host.server.getCommands().performPrefixedCommand(host.server.createCommandSourceStack(), "tardis lock"));
        assertFalse(data().locked());
    }

    @Test
    void operatorNodesAreHiddenFromTheOwner() {
        // The non-op owner's capacity set leaves the tiers at 0.
        run("/tardis artron capacity set 2");
        assertEquals(0, data().artronCapacityTiers());
    }

    @Test
    void lockingIsRefusedWithTheDoorsOpen() {
        openDoors();
        assertTrue(TardisApi.areAnyDoorsOpen(host.server, id));
        assertSaid(run("/tardis lock"), "command.lock.doors_open");
        assertFalse(data().locked());
    }
}
