/*
 * Runs each /tardis controls and /tardis artron subcommand as the owner. Each reply key is
 * compared with the TardisData the command leaves: destination, rotation, flight mode, throttle,
 * waypoints, adventure samples, toggles, sequence overrides and the artron pools. Commands that
 * work over time (locating, flight, landing) are stepped forward with host.tick before their
 * effect is checked. One test also makes sure no command leaves an action source bound in
 * SessionGate afterwards.
 */
package com.garnelia.gallifreyslegacy.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnelia.gallifreyslegacy.api.tardis.ActionSource;
import com.garnelia.gallifreyslegacy.api.tardis.Click;
import com.garnelia.gallifreyslegacy.api.tardis.Gallifrey;
import com.garnelia.gallifreyslegacy.api.tardis.internal.SessionGate;
import com.garnelia.gallifreyslegacy.console.physical.ControlSequenceEngine;
import com.garnelia.gallifreyslegacy.flight.FastReturnScheduler;
import com.garnelia.gallifreyslegacy.flight.FlightControlMode;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;

import org.junit.jupiter.api.Test;

/** /tardis controls: travel, flight, mode, return, throttle, waypoints, adventure, toggles, locate, sequences, chrono help/status. */
class TardisControlsCommandsTest extends CommandFixture {
    /**
     * A valid overworld destination, reused wherever a test needs a destination set before flying
     * or before a change of waypoint.
     */
    private static final String TRAVEL = "/tardis controls travel 10 64 10 minecraft:overworld";

    @Test
    void helpListsSixLines() {
        List<String> said = run("/tardis controls");
        // The count is exact: a seventh line, or a missing one, fails even if all six keys are
        // present.
        assertEquals(6, said.size());
        for (String part : new String[] {"header", "travel", "systems", "locate", "chrono", "sequence"}) {
            assertSaid(said, "command.controls.help." + part);
        }
    }

    @Test
    void travelSetsTheTypedDestination() {
        List<String> said = run(TRAVEL);
        // Both the set reply, echoing coordinates and dimension, and the cost reply must appear.
        assertSaid(said, "command.travel.set[10, 64, 10, minecraft:overworld");
        assertSaid(said, "command.travel.cost");
        assertEquals(new BlockPos(10, 64, 10), data().destinationPos());
        assertEquals(Level.OVERWORLD, data().destinationDimension());
    }

    @Test
    void travelTakesARotation() {
        List<String> said = run("/tardis controls travel 5 64 5 minecraft:overworld ne");
        // The rotation is the last argument of the set reply: "ne" sets the diagonal flag, the
        // dimension may be left out, and "up" is rejected with the bad token echoed back.
        assertTrue(said.get(0).startsWith("gallifreys_legacy.command.travel.set[5, 64, 5, minecraft:overworld") && said.get(0).endsWith(", ne]"), said::toString);
        assertTrue(data().destinationDiagonal());
        assertTrue(run("/tardis controls travel 5 64 5 north").get(0).endsWith(", north]"), "the rotation without a dimension");
        assertSaid(run("/tardis controls travel 5 64 5 minecraft:overworld up"), "command.travel.bad_rotation[up]");
    }

    @Test
    void travelRefusesInteriorsAndDestinationsBeyondCapacity() {
        // Targeting the TARDIS's own interior dimension is refused, and so is x = 100000, which is
        // beyond capacity; neither sets a destination, so it stays null.
        assertSaid(run("/tardis controls travel 0 64 0 " + data().interiorDimension().location()), "command.travel.interior_blacklisted");
        assertSaid(run("/tardis controls travel 100000 64 0 minecraft:overworld"), "command.travel.beyond_capacity");
        assertNull(data().destinationPos());
    }

    @Test
    void flightModeIsSetWhileGroundedOnly() {
        assertSaid(run("/tardis controls flight mode manual"), "command.flight.mode.set");
        // The word "manual" sets UNSTABILISED, and that value must survive the refused change made
        // in flight.
        assertEquals(FlightControlMode.UNSTABILISED, data().flightControlMode());
        run(TRAVEL);
        run("/tardis controls flight");
        // After takeoff a mode change is refused with in_flight.
        assertSaid(run("/tardis controls flight mode stabilised"), "command.flight.mode.in_flight");
        assertEquals(FlightControlMode.UNSTABILISED, data().flightControlMode());
    }

    @Test
    void returnNeedsAPreviousLocation() {
        assertSaid(run("/tardis controls return"), "command.return.none");
        // With no previous location, nothing is queued for a fast return.
        assertFalse(FastReturnScheduler.isPending(id));
    }

    @Test
    void throttleSetsTheSetting() {
        assertSaid(run("/tardis controls throttle warp"), "command.throttle.set");
        // The throttle word "warp" is stored as throttle level 4.
        assertEquals(4, data().spaceTimeThrottle());
    }

    @Test
    void commandsLeaveNoActorBoundOnTheServerThread() {
        // Each command is bracketed by reads of SessionGate.source(), and the assertion message
        // names the command that left it changed.
        for (String command : new String[] {"/tardis controls throttle rapid", "/tardis controls flight mode manual",
                "/tardis controls vortex off", TRAVEL, "/tardis controls flight", "/tardis controls return"}) {
            ActionSource before = SessionGate.source();
            run(command);
            assertEquals(before, SessionGate.source(), command);
        }
    }

    @Test
    void waypointSaveAndList() {
        // The name is stored in lowercase, so "Home" becomes "home", and the recorded position 0,
        // 64, 3 is echoed by both save and list.
        assertSaid(run("/tardis controls waypoint save Home"), "command.waypoint.saved[home, 0, 64, 3");
        assertNotNull(data().waypoint("home"));
        assertSaid(run("/tardis controls waypoint list"), "command.waypoint.list.line[home, minecraft:overworld, 0, 64, 3]");
    }

    @Test
    void waypointGoSetsItAsDestination() {
        run("/tardis controls waypoint save home");
        // A different destination is set first, so the assertion proves that go overwrote it with
        // the waypoint's position.
        run(TRAVEL);
        assertSaid(run("/tardis controls waypoint go home"), "command.waypoint.go[home]");
        assertEquals(new BlockPos(0, 64, 3), data().destinationPos());
    }

    @Test
    void waypointDelete() {
        run("/tardis controls waypoint save home");
        assertSaid(run("/tardis controls waypoint delete home"), "command.waypoint.deleted[home]");
        assertTrue(data().waypoints().isEmpty());
        // A second delete of the same name reports missing.
        assertSaid(run("/tardis controls waypoint delete home"), "command.waypoint.missing");
    }

    @Test
    void waypointNamesAreSuggestedToTheirOwnerOnly() {
        run("/tardis controls waypoint save home");
        run("/tardis controls waypoint save hangar");
        run("/tardis controls waypoint save work");
        // Suggestions are filtered by the typed prefix "h", which drops "work", and come back in
        // the order hangar, home; the stranger gets an empty list even with no prefix.
        assertEquals(List.of("hangar", "home"), host.suggest(owner, "/tardis controls waypoint go h"));
        ServerPlayer stranger = host.join("Stranger", new BlockPos(1, 64, 1), false);
        assertEquals(List.of(), host.suggest(stranger, "/tardis controls waypoint go "));
    }

    @Test
    void adventureModeLimitsTravelToSampledDimensions() {
        assertSaid(run("/tardis controls adventure on"), "command.adventure.on");
        assertTrue(data().adventureMode());
        // With adventure mode on, travel to a dimension not yet sampled is refused; sampling
        // records the current dimension, overworld, and after that TRAVEL succeeds.
        assertSaid(run(TRAVEL), "command.adventure.not_sampled");
        assertSaid(run("/tardis controls adventure sample"), "command.adventure.sampled[minecraft:overworld]");
        assertTrue(data().sampledDimensions().contains(Level.OVERWORLD));
        // This is an exact line match through List.contains, including the leading " - ".
        assertTrue(run("/tardis controls adventure status").contains(" - minecraft:overworld"));
        assertSaid(run(TRAVEL), "command.travel.set");
        assertSaid(run("/tardis controls adventure off"), "command.adventure.off");
        assertFalse(data().adventureMode());
    }

    @Test
    void adventureClearForgetsSamples() {
        run("/tardis controls adventure sample");
        // Clearing empties the set of sampled dimensions.
        assertSaid(run("/tardis controls adventure clear"), "command.adventure.cleared");
        assertTrue(data().sampledDimensions().isEmpty());
    }

    @Test
    void physLockOnOffAndStatus() {
        assertSaid(run("/tardis controls physlock on"), "command.physlock.on");
        assertTrue(data().physLock());
        // Only the status reply key is checked here, not its arguments.
        assertSaid(run("/tardis controls physlock status"), "command.physlock.status");
        assertSaid(run("/tardis controls physlock off"), "command.physlock.off");
        assertFalse(data().physLock());
    }

    @Test
    void antiGravOnOffAndStatus() {
        assertSaid(run("/tardis controls antigrav on"), "command.antigrav.on");
        assertTrue(data().antiGrav());
        assertSaid(run("/tardis controls antigrav status"), "command.antigrav.status");
        assertSaid(run("/tardis controls antigrav off"), "command.antigrav.off");
        assertFalse(data().antiGrav());
    }

    @Test
    void vortexFlightOnOffAndStatus() {
        // The test turns vortex flight off first, so that both transitions are observed.
        assertSaid(run("/tardis controls vortex off"), "command.vortex.off");
        assertFalse(data().vortexFlightEnabled());
        assertSaid(run("/tardis controls vortex status"), "command.vortex.status");
        assertSaid(run("/tardis controls vortex on"), "command.vortex.on");
        assertTrue(data().vortexFlightEnabled());
    }

    @Test
    void locateBiomeSchedulesALandingThere() {
        // Locating replies with a first step at once and finishes later; after 40 ticks a
        // destination is set, and the found message is read from the owner's full history because
        // it arrives after run has returned.
        assertSaid(run("/tardis controls locate biome minecraft:the_void"), "command.locate.step1");
        host.tick(40);
        assertNotNull(data().destinationPos());
        assertSaid(owner.received.stream().map(c -> c.getString()).toList(), "command.locate.found");
    }

    @Test
    void locateStructureFindsAStartTheWorldHoldsAndFliesThere() {
        // An empty anonymous Structure is registered as minecraft:village_plains, with one start
        // whose piece spans x 16–26, y 64–70, z 16–26.
        Structure village = new Structure() {};
        Registry.register(host.server.registryAccess().registryOrThrow(Registries.STRUCTURE), ResourceLocation.withDefaultNamespace("village_plains"), village);
        host.server.overworld().structureManager().addStart(new StructureStart(village, List.of(new StructurePiece(new BoundingBox(16, 64, 16, 26, 70, 26)) {})));
        assertSaid(run("/tardis controls locate structure minecraft:village_plains"), "command.locate.step1");
        host.tick(40);
        // Take off, give the flight 100 ticks, then ask for landing.
        assertSaid(run("/tardis controls flight"), "command.flight.takeoff");
        host.tick(100);
        assertSaid(run("/tardis controls flight"), "command.flight.landing");
        // Ticks 20 at a time, up to 30 times (600 ticks), until the TARDIS stops flying.
        for (int i = 0; i < 30 && data().isFlying(); i++) host.tick(20);
        // Inflating the box by 8 accepts a landing within x 8–34, y 56–78, z 8–34.
        assertTrue(new BoundingBox(16, 64, 16, 26, 70, 26).inflatedBy(8).isInside(data().exteriorPos()), "landed by the structure");
    }

    @Test
    void sequenceOverridesAreSetListedAndCleared() {
        String takeoff = "gallifreys_legacy:programmed_demat";
        // The control list "throttle, handbrake" is echoed without the space and stored as 2
        // entries; list marks overridden sequences with "* ", and the unknown control "wand" is
        // rejected by name.
        assertSaid(run("/tardis controls sequence set " + takeoff + " throttle, handbrake"), "command.sequence.override_set[" + takeoff + ", throttle,handbrake]");
        assertEquals(2, data().consoleSequenceOverride(takeoff).size());
        assertTrue(run("/tardis controls sequence list").stream().anyMatch(l -> l.startsWith("* " + takeoff)));
        assertSaid(run("/tardis controls sequence set " + takeoff + " throttle, wand"), "command.sequence.unknown_control[wand]");
        assertSaid(run("/tardis controls sequence clear " + takeoff), "command.sequence.override_cleared");
        assertNull(data().consoleSequenceOverride(takeoff));
    }

    @Test
    void sequenceClearDropsTheSequenceInProgress() {
        // Pressing the refueler through the API with a system source starts a sequence, which
        // clear with no sequence id then drops.
        Gallifrey.tardises().get(host.server, id).orElseThrow().console().press("refueler", Click.PRIMARY, ActionSource.system());
        assertTrue(ControlSequenceEngine.isActive(data()));
        assertSaid(run("/tardis controls sequence clear"), "command.sequence.cleared");
        assertFalse(ControlSequenceEngine.isActive(data()));
    }

    @Test
    void chronoHelpAndStatus() {
        List<String> help = run("/tardis controls chrono help");
        // Help is exactly seven lines; with no destination, status shows the unset placeholder key
        // as its argument.
        assertEquals(7, help.size());
        assertSaid(help, "chrono.help.line6");
        List<String> status = run("/tardis controls chrono status");
        assertSaid(status, "chrono.status.destination[gallifreys_legacy.chrono.status.unset]");
        assertSaid(status, "chrono.status.hint_beginner");
    }

    @Test
    void artronStatusAndCapacityStatus() {
        // A fresh TARDIS reports its pool as 100.0/100.0, and the capacity lines start with tier 0
        // and the next tier 1.
        assertSaid(run("/tardis artron status"), "command.artron.pools[100.0/100.0");
        List<String> capacity = run("/tardis artron capacity status");
        assertSaid(capacity, "command.artron.capacity.line[0, 4");
        assertSaid(capacity, "command.artron.capacity.next[1");
    }

    @Test
    void artronUpgradeBuysACapacityTier() {
        // Unlike the operator-only set node, upgrade is open to the owner and moves the tiers from
        // 0 to 1.
        List<String> said = run("/tardis artron upgrade");
        assertSaid(said, "command.artron.upgrade.ok");
        assertEquals(1, data().artronCapacityTiers());
    }

    @Test
    void artronEjectWithoutACapacitorGivesNothing() {
        // With no capacitor present, eject reports empty.
        assertSaid(run("/tardis artron eject"), "command.artron.eject.empty");
    }
}
