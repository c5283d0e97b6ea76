/*
 * JUnit tests that work a placed test ship's console controls and check the ship's TardisData
 * flags, destination, hull and sent packets. Controls are reached in several ways: through the
 * control entities found by ship.control, through use and attack on the console block and its
 * proxy, and through press calls that take a serialized control name and a Click side. Each test
 * builds its own ship in a fresh temporary world directory with TestShip.place. Host ticks
 * separate most presses so that a repeated press does not land on the same tick.
 */
package com.garnelia.gallifreyslegacy.console;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnelia.gallifreyslegacy.api.TardisApi;
import com.garnelia.gallifreyslegacy.api.tardis.Click;
import com.garnelia.gallifreyslegacy.api.tardis.Gallifrey;
import com.garnelia.gallifreyslegacy.api.tardis.Outcome;
import com.garnelia.gallifreyslegacy.api.tardis.ShipEvents;
import com.garnelia.gallifreyslegacy.console.physical.ConsoleControlEntity;
import com.garnelia.gallifreyslegacy.console.physical.ConsoleControlId;
import com.garnelia.gallifreyslegacy.console.physical.ConsoleSequenceActions;
import com.garnelia.gallifreyslegacy.console.physical.Type40ConsoleLayout;
import com.garnelia.gallifreyslegacy.data.TardisData;
import com.garnelia.gallifreyslegacy.network.console.ConsoleOpenPayload;
import com.garnelia.gallifreyslegacy.registry.ModBlocks;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConsoleControlTest {
    /**
     * JUnit creates a new test instance for each method, so each test gets its own empty directory
     * to pass to TestShip.place.
     */
    @TempDir
    Path world;

    @Test
    void rightClickLatchesAControlAndLeftClickReleasesIt() throws Exception {
        TestShip ship = TestShip.place(world);
        ship.enter(ship.pilot);
        ConsoleControlEntity alarms = ship.control(ConsoleControlId.ALARMS);
        // A main-hand right click on the ALARMS entity latches the alarms on.
        alarms.interact(ship.pilot, InteractionHand.MAIN_HAND);
        assertTrue(ship.data.consoleAlarms());
        // The tick keeps the release from landing on the same tick as the latch.
        ship.host.tick();
        // A left click on the control is simulated by posting the attack event. post returns the
        // event, so the test can check that the console cancelled it.
        AttackEntityEvent punch = NeoForge.EVENT_BUS.post(new AttackEntityEvent(ship.pilot, alarms));
        assertTrue(punch.isCanceled());
        assertFalse(ship.data.consoleAlarms());
    }

    @Test
    void theConsoleBlockPressesTheAimedControlAPunchOnAProxyReleasesItAndAFailedTakeOffIsReported() throws Exception {
        TestShip ship = TestShip.place(world);
        ConsoleControlEntity alarms = ship.control(ConsoleControlId.ALARMS);
        BlockPos console = alarms.consolePos();
        Vec3 aim = alarms.getBoundingBox().getCenter();
        // This is the horizontal unit vector from the console block's center out through the
        // control. y is zeroed before normalising, so the direction points straight out from the
        // console and not up or down.
        Vec3 out = aim.subtract(Vec3.atCenterOf(console)).multiply(1, 0, 1).normalize();
        // The eye point sits 1.5 blocks further out and 0.4 blocks above the control's center, so
        // the look ray comes down onto the control.
        Vec3 eye = aim.add(out.scale(1.5)).add(0, 0.4, 0);
        Vec3 look = aim.subtract(eye);
        // Yaw follows Minecraft's convention, where 0 faces +Z and 90 faces -X. For example, look
        // (0,0,1) gives atan2(0,1) = 0°, and look (-1,0,0) gives atan2(1,0) = 90°.
        float yaw = (float) Math.toDegrees(Math.atan2(-look.x, look.z));
        // The eye is above the aim, so look.y is negative and the negated angle is positive, which
        // means looking down.
        float pitch = (float) -Math.toDegrees(Math.atan2(look.y, Math.hypot(look.x, look.z)));
        // teleportTo takes the feet position, so the eye height is subtracted to put the eyes
        // exactly on the computed eye point.
        ship.pilot.teleportTo(ship.interior, eye.x, eye.y - ship.pilot.getEyeHeight(), eye.z, yaw, pitch);
        ship.host.tick();
        // The use is on the console block itself, not on a control entity. The assertion requires
        // the press to reach the aimed ALARMS control.
        ship.host.use(ship.pilot, console, Direction.UP);
        assertTrue(ship.data.consoleAlarms());

        ship.host.tick();
        BlockPos proxy = null;
        // The scan covers a 5×5×3 box from the console up. The last proxy block found wins, and
        // proxy stays null if there is none.
        for (BlockPos q : BlockPos.betweenClosed(console.offset(-2, 0, -2), console.offset(2, 2, 2))) {
            if (ship.interior.getBlockState(q).is(ModBlocks.TARDIS_CONSOLE_PROXY.get())) proxy = q.immutable();
        }
        // Attacking the proxy must return false and must still turn ALARMS back off.
        assertFalse(ship.host.attack(ship.pilot, proxy, Direction.UP));
        assertFalse(ship.data.consoleAlarms());

        // No destination has been set, so running the takeoff sequence action must fail and send
        // the pilot the no_destination message.
        assertFalse(ConsoleSequenceActions.execute(ship.host.server, ship.pilot, ship.data, "takeoff"));
        assertTrue(TestShip.heard(ship.pilot, "command.flight.no_destination"));
    }

    @Test
    void aPressOfEachShipSystemControlChangesItsState() throws Exception {
        TestShip ship = TestShip.place(world);
        TardisData d = ship.data;
        ship.enter(ship.pilot);
        // LinkedHashMap keeps insertion order, so the controls are pressed exactly in the order
        // they are put.
        Map<ConsoleControlId, Predicate<TardisData>> latches = new LinkedHashMap<>();
        latches.put(ConsoleControlId.ALARMS, TardisData::consoleAlarms);
        latches.put(ConsoleControlId.PHYSLOCK, TardisData::physLock);
        latches.put(ConsoleControlId.VORTEX, TardisData::vortexFlightEnabled);
        latches.put(ConsoleControlId.SHIELDS, TardisData::consoleShields);
        latches.put(ConsoleControlId.HADS, TardisData::consoleHads);
        latches.put(ConsoleControlId.CLOAK, TardisData::consoleCloak);
        latches.put(ConsoleControlId.LIFE_SUPPORT, TardisData::consoleLifeSupport);
        latches.put(ConsoleControlId.TRANSLATOR, TardisData::consoleTranslator);
        latches.put(ConsoleControlId.ADVENTURE, TardisData::adventureMode);
        // DOOR has no flag on TardisData, so its state is read through the API as whether any door
        // of this ship is open.
        latches.put(ConsoleControlId.DOOR, x -> TardisApi.areAnyDoorsOpen(ship.host.server, x.id()));
        latches.put(ConsoleControlId.LOCK, TardisData::locked);
        for (Map.Entry<ConsoleControlId, Predicate<TardisData>> latch : latches.entrySet()) {
            boolean before = latch.getValue().test(d);
            // The side is picked to flip the current state: PRIMARY when the predicate is false
            // and SECONDARY when it is true. For example, an already locked ship gets SECONDARY on
            // LOCK.
            Outcome<Void> out = ship.press(latch.getKey().getSerializedName(), before ? Click.SECONDARY : Click.PRIMARY, ship.pilot);
            // The control's name is the assertion message, so a failure names the control that did
            // not respond.
            assertInstanceOf(Outcome.Ok.class, out, latch.getKey().name());
            assertNotEquals(before, latch.getValue().test(d), latch.getKey().name());
            // The extra tick keeps the second door press off the tick of the first one.
            if (latch.getKey() == ConsoleControlId.DOOR) ship.host.tick();
            if (latch.getKey() == ConsoleControlId.DOOR) ship.press("door", Click.SECONDARY, ship.pilot); // shut again for LOCK
            ship.host.tick();
        }
        // REPAIR primes the repair of a dead hull (and darkens the console); its other side cancels it.
        d.hull().health = 0F;
        // Health was set to 0 just above, so the hull counts as dead for this press.
        ship.press("repair", Click.PRIMARY, ship.pilot);
        assertTrue(d.hull().repairPrimed);
        ship.host.tick();
        ship.press("repair", Click.SECONDARY, ship.pilot);
        assertFalse(d.hull().repairPrimed);
        d.hull().health = 600F;
        // MASTER_POWER with the console dark opens power_up; its TRANSLATOR step restores power.
        ship.host.tick(2);
        d.setConsolePowerOn(false);
        d.setConsoleTranslator(false);
        ship.press("master_power", Click.PRIMARY, ship.pilot);
        ship.host.tick();
        ship.press("translator", Click.PRIMARY, ship.pilot);
        assertTrue(d.consolePowerOn());
        ship.press("adventure", Click.SECONDARY, ship.pilot); // back to free travel
        // SPATIAL_DRIVE takes off for the set destination.
        d.setDestination(ship.host.server.overworld().dimension(), new BlockPos(10, 64, 10));
        ship.press("spatial_drive", Click.PRIMARY, ship.pilot);
        assertTrue(d.isFlying());
    }

    @Test
    void anApiPressByAPilotOutsideReachesTheInteriorControl() throws Exception {
        TestShip ship = TestShip.place(world); // the pilot stands in the overworld
        ConsoleControlEntity alarms = ship.control(ConsoleControlId.ALARMS);
        // The pilot is still in the overworld, yet the press returns Ok and changes the interior
        // flag.
        assertInstanceOf(Outcome.Ok.class, ship.press("alarms", Click.PRIMARY, ship.pilot));
        assertTrue(ship.data.consoleAlarms());
        // The interior control entity stays alive after the remote press.
        assertTrue(alarms.isAlive());
    }

    @Test
    void aClickOnOneControlGoesToTheControlThePlayerAimsAt() throws Exception {
        TestShip ship = TestShip.place(world);
        ship.enter(ship.pilot);
        ship.host.tick(5); // off the tick other tests press ALARMS on (the duplicate-press guard spans the process)
        ConsoleControlEntity alarms = ship.control(ConsoleControlId.ALARMS);
        // This is the unit vector from the pilot's eye to the ALARMS control's center.
        Vec3 to = alarms.getBoundingBox().getCenter().subtract(ship.pilot.getEyePosition()).normalize();
        ship.pilot.setYRot((float) Math.toDegrees(Math.atan2(-to.x, to.z)));
        // For a unit vector, pitch is -asin(y). A target below the eye (y < 0) gives a positive
        // pitch, which means looking down.
        ship.pilot.setXRot((float) Math.toDegrees(-Math.asin(to.y)));
        // The interaction goes to the HANDBRAKE entity, but the pilot is aiming at ALARMS, and the
        // assertion requires ALARMS to change.
        ship.control(ConsoleControlId.HANDBRAKE).interact(ship.pilot, InteractionHand.MAIN_HAND);
        assertTrue(ship.data.consoleAlarms());
    }

    @Test
    void aControlWhoseConsoleIsGoneDespawns() throws Exception {
        TestShip ship = TestShip.place(world);
        ConsoleControlEntity alarms = ship.control(ConsoleControlId.ALARMS);
        // Only the console's block entity is removed. The control entity is left in place.
        ship.interior.removeBlockEntity(alarms.consolePos());
        // After 41 ticks the orphaned control must no longer be alive.
        ship.host.tick(41);
        assertFalse(alarms.isAlive());
    }

    @Test
    void theConsoleRefusesStrangersAndAConsoleOutsideAnyTardis() throws Exception {
        TestShip ship = TestShip.place(world);
        ServerPlayer stranger = ship.host.join("Stranger", new BlockPos(2, 64, 0), false);
        // The stranger is inside but is not the pilot, so the first press is refused with
        // not_pilot.
        ship.enter(stranger);
        ship.control(ConsoleControlId.ALARMS).interact(stranger, InteractionHand.MAIN_HAND);
        assertTrue(TestShip.heard(stranger, "command.error.not_pilot"));
        // With the isomorphic flag set, the refusal changes to the isomorphic message.
        ship.data.setIsomorphic(true);
        ship.host.tick();
        ship.control(ConsoleControlId.ALARMS).interact(stranger, InteractionHand.MAIN_HAND);
        assertTrue(TestShip.heard(stranger, "message.console.isomorphic"));
        // Neither refused press changed the ALARMS state.
        assertFalse(ship.data.consoleAlarms());
        // A console set down in the overworld belongs to no TARDIS.
        ship.host.hold(ship.pilot, "gallifreys_legacy:tardis_console");
        // The pilot places the held console on top of the block at (-8,63,-8), and 25 ticks pass
        // before the controls are looked for.
        ship.host.use(ship.pilot, new BlockPos(-8, 63, -8), Direction.UP);
        ship.host.tick(25);
        // get(0) throws, and so fails the test, if no control entity is within 4 blocks of the
        // placed console.
        ConsoleControlEntity loose = ship.host.server.overworld().getEntitiesOfClass(ConsoleControlEntity.class,
                new net.minecraft.world.phys.AABB(new BlockPos(-8, 64, -8)).inflate(4)).get(0);
        loose.interact(ship.pilot, InteractionHand.MAIN_HAND);
        assertTrue(TestShip.heard(ship.pilot, "message.console.unbound"));
    }

    @Test
    void aDryRunFollowsThePowerGateAndAListenerCanVetoAPress() throws Exception {
        TestShip ship = TestShip.place(world);
        // The ship is looked up through the Gallifrey API. orElseThrow fails the test if the id is
        // unknown.
        var console = Gallifrey.tardises().get(ship.host.server, ship.data.id()).orElseThrow().console();
        // allowed only asks whether a press would go through. ALARMS is still off at the end, so
        // these calls press nothing.
        assertEquals(Outcome.ok(true), console.allowed("alarms", Click.PRIMARY));
        ship.data.setConsolePowerOn(false);
        // With power off, ALARMS is refused but master_power is still allowed, since it is the
        // control that brings power back.
        assertEquals(Outcome.ok(false), console.allowed("alarms", Click.PRIMARY));
        assertEquals(Outcome.ok(true), console.allowed("master_power", Click.PRIMARY));
        ship.data.setConsolePowerOn(true);
        // This listener cancels every ConsolePressBefore event.
        Consumer<ShipEvents.ConsolePressBefore> veto = e -> e.setCanceled(true);
        NeoForge.EVENT_BUS.addListener(ShipEvents.ConsolePressBefore.class, veto);
        // The finally block removes the listener so it cannot veto presses in later tests that
        // share the global bus.
        try {
            ship.enter(ship.pilot);
            ship.control(ConsoleControlId.ALARMS).interact(ship.pilot, InteractionHand.MAIN_HAND);
            // An API press with a null player is also vetoed. The entity interaction just before
            // is covered by the final ALARMS check.
            assertInstanceOf(Outcome.Vetoed.class, ship.press("alarms", Click.PRIMARY, null));
        } finally {
            NeoForge.EVENT_BUS.unregister(veto);
        }
        assertFalse(ship.data.consoleAlarms());
    }

    @Test
    void navigationControlsMoveAndTurnTheDestination() throws Exception {
        TestShip ship = TestShip.place(world);
        ship.data.setDestination(ship.host.server.overworld().dimension(), new BlockPos(10, 64, 10));
        // Only a change in the increment is checked, not its new value.
        int increment = ship.data.consoleIncrement();
        ship.press("increment", Click.PRIMARY, ship.pilot);
        assertNotEquals(increment, ship.data.consoleIncrement());
        ship.host.tick();
        ship.press("coord_x", Click.PRIMARY, ship.pilot);
        // COORD_X adds the current increment to x. With increment n, (10,64,10) becomes
        // (10+n,64,10).
        assertEquals(new BlockPos(10 + ship.data.consoleIncrement(), 64, 10), ship.data.destinationPos());
        int facing = ship.data.destinationFacing();
        ship.host.tick();
        // DIRECTION is pressed twice, with ticks between, and the facing must end up different
        // from the start.
        ship.press("direction", Click.PRIMARY, ship.pilot);
        ship.host.tick();
        ship.press("direction", Click.PRIMARY, ship.pilot);
        assertNotEquals(facing, ship.data.destinationFacing());
    }

    @Test
    void aDuplicateControlEntityIsDiscardedAtTheNextReconcile() throws Exception {
        TestShip ship = TestShip.place(world);
        ConsoleControlEntity alarms = ship.control(ConsoleControlId.ALARMS);
        // The ALARMS slot from the Type40 layout is used to build a second ALARMS entity on the
        // same console.
        Type40ConsoleLayout.Slot slot = Type40ConsoleLayout.slots().stream().filter(s -> s.id() == ConsoleControlId.ALARMS).findFirst().orElseThrow();
        ship.interior.addFreshEntity(ConsoleControlEntity.create(ship.interior, alarms.consolePos(), slot,
                new ConsoleControlEntity.DirectionFacing(Direction.SOUTH)));
        // The 20 ticks give the reconcile time to run.
        ship.host.tick(20);
        // This counts the ALARMS entities within 4 blocks of the console. Exactly one must be
        // left.
        assertEquals(1, ship.interior.getEntitiesOfClass(ConsoleControlEntity.class, new AABB(alarms.consolePos()).inflate(4))
                .stream().filter(e -> e.control() == ConsoleControlId.ALARMS).count());
    }

    @Test
    void flightControlsSetTheirLevers() throws Exception {
        TestShip ship = TestShip.place(world);
        int throttle = ship.data.spaceTimeThrottle();
        ship.press("throttle", Click.PRIMARY, ship.pilot);
        // One primary press raises the throttle by exactly one.
        assertEquals(throttle + 1, ship.data.spaceTimeThrottle());
        for (String lever : new String[] {"handbrake", "locking_down", "demat_circuit"}) {
            // Each lever is pressed on its own tick.
            ship.host.tick();
            ship.press(lever, Click.PRIMARY, ship.pilot);
        }
        assertTrue(ship.data.consoleHandbrake() && ship.data.consoleLockingDown() && ship.data.consoleDematPrimed());
    }

    @Test
    void panelControlsOpenTheirMonitorPanel() throws Exception {
        TestShip ship = TestShip.place(world);
        // TELEPATHIC last: it also opens the telepathic take-off sequence.
        String[] controls = {"waypoint", "audio", "chameleon", "telepathic"};
        // panels[i] is the panel that controls[i] must open.
        ConsolePanel[] panels = {ConsolePanel.WAYPOINTS, ConsolePanel.SOUNDS, ConsolePanel.SYSTEMS, ConsolePanel.SCANNER};
        for (int i = 0; i < controls.length; i++) {
            ship.host.tick(3);
            // This drains packets already queued, so the next read holds only what this press
            // sent.
            PacketDistributor.takeSentTo(ship.pilot);
            ship.press(controls[i], Click.PRIMARY, ship.pilot);
            // The panel bytes of every ConsoleOpenPayload are collected into a set, so repeated
            // sends of one panel count once.
            Set<Byte> opened = PacketDistributor.takeSentTo(ship.pilot).stream()
                    .filter(p -> p instanceof ConsoleOpenPayload).map(p -> ((ConsoleOpenPayload) p).panel()).collect(Collectors.toSet());
            // Exactly one panel must open, matched by its ordinal as a byte.
            assertEquals(Set.of((byte) panels[i].ordinal()), opened, controls[i]);
        }
    }
}
