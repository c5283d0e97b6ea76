/*
 * JUnit tests for console sound cues. They pick a cue's sound through the SOUNDS panel action, and
 * they check which players receive LocalSoundPayloads for the cloister bell and the doors, judged
 * by their distance from the shell.
 */
package com.garnelia.gallifreyslegacy.console;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnelia.gallifreyslegacy.network.LocalSoundPayload;
import com.garnelia.gallifreyslegacy.network.console.ConsoleActionPayload;

import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConsoleSoundCueTest {
    @TempDir
    Path world;

    @Test
    void eachControlStateIsACueTheSoundsPanelCanRepick() throws Exception {
        TestShip ship = TestShip.place(world);
        for (String cue : new String[] {"handbrake_on", "throttle_inc", "refueler_use", "flight_dance_fail", "power_up_use"}) {
            // The audio_pick argument is "cue:choice". Here every cue listed is set to mute.
            NetworkRegistry.handle(new ConsoleActionPayload(ship.data.id(), (byte) ConsolePanel.SOUNDS.ordinal(), "audio_pick", cue + ":mute"), ship.pilot);
            assertEquals("mute", ship.data.audioChoice(cue), cue);
        }
        NetworkRegistry.handle(new ConsoleActionPayload(ship.data.id(), (byte) ConsolePanel.SOUNDS.ordinal(), "audio_pick", "monitor_use:mute"), ship.pilot);
        // monitor_use is not a valid cue, so its choice must not become mute.
        assertNotEquals("mute", ship.data.audioChoice("monitor_use"), "a control with no console slot has no cue");
    }

    private static boolean heardSound(ServerPlayer player, String path) {
        // This drains the player's queue and reports whether any local sound's path contains the
        // given fragment.
        return PacketDistributor.takeSentTo(player).stream()
                .anyMatch(p -> p instanceof LocalSoundPayload s && s.sound().getPath().contains(path));
    }

    @Test
    void theCloisterBellAndTheDoorsAreHeardInsideAndNearTheShellOnly() throws Exception {
        TestShip ship = TestShip.place(world);
        // Crew joins at the origin and is then moved inside the ship.
        ServerPlayer crew = ship.host.join("Crew", new BlockPos(0, 64, 0), false);
        ship.enter(crew);
        // Near stands 6 blocks east of the shell and Far stands 30 blocks east. Only Near is
        // expected to be in earshot.
        ServerPlayer near = ship.host.join("Near", new BlockPos(6, 64, 3), false);
        ServerPlayer far = ship.host.join("Far", new BlockPos(30, 64, 3), false);
        ship.data.setConsoleAlarms(true);
        // Two ticks after the alarms go on, the bell must reach Crew and Near but not Far.
        ship.host.tick(2);
        assertTrue(heardSound(crew, "tardis/cloister"));
        assertTrue(heardSound(near, "tardis/cloister"));
        assertFalse(heardSound(far, "tardis/cloister"));
        ship.data.setConsoleAlarms(false);
        ship.host.tick();
        // Near's queue is drained so that only sounds from the door use are read next.
        PacketDistributor.takeSentTo(near);
        ship.pilot.moveTo(0.5, 64, 1.5, 0F, 0F); // at the doors
        // The pilot uses the exterior from its north face.
        ship.host.use(ship.pilot, ship.data.exteriorPos(), Direction.NORTH);
        assertTrue(PacketDistributor.takeSentTo(near).stream().anyMatch(p -> p instanceof LocalSoundPayload));
        assertFalse(PacketDistributor.takeSentTo(far).stream().anyMatch(p -> p instanceof LocalSoundPayload));
    }
}
