package com.garnelia.gallifreyslegacy.console;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnelia.gallifreyslegacy.api.TardisApi;
import com.garnelia.gallifreyslegacy.api.tardis.Click;
import com.garnelia.gallifreyslegacy.api.tardis.Outcome;
import com.garnelia.gallifreyslegacy.console.physical.ConsoleControlEntity;
import com.garnelia.gallifreyslegacy.console.physical.ConsoleSequenceActions;
import com.garnelia.gallifreyslegacy.console.physical.ConsoleControlId;
import com.garnelia.gallifreyslegacy.data.TardisData;
import com.garnelia.gallifreyslegacy.registry.ModBlocks;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConsoleControlTest {
    @TempDir
    Path world;

    @Test
    void rightClickLatchesAControlAndLeftClickReleasesIt() throws Exception {
        TestShip ship = TestShip.place(world);
        ship.enter(ship.pilot);
        ConsoleControlEntity alarms = ship.control(ConsoleControlId.ALARMS);
        alarms.interact(ship.pilot, InteractionHand.MAIN_HAND);
        assertTrue(ship.data.consoleAlarms());
        ship.host.tick();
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
        Vec3 out = aim.subtract(Vec3.atCenterOf(console)).multiply(1, 0, 1).normalize();
        Vec3 eye = aim.add(out.scale(1.5)).add(0, 0.4, 0);
        Vec3 look = aim.subtract(eye);
        float yaw = (float) Math.toDegrees(Math.atan2(-look.x, look.z));
        float pitch = (float) -Math.toDegrees(Math.atan2(look.y, Math.hypot(look.x, look.z)));
        ship.pilot.teleportTo(ship.interior, eye.x, eye.y - ship.pilot.getEyeHeight(), eye.z, yaw, pitch);
        ship.host.tick();
        ship.host.use(ship.pilot, console, Direction.UP);
        assertTrue(ship.data.consoleAlarms());

        ship.host.tick();
        BlockPos proxy = null;
        for (BlockPos q : BlockPos.betweenClosed(console.offset(-2, 0, -2), console.offset(2, 2, 2))) {
            if (ship.interior.getBlockState(q).is(ModBlocks.TARDIS_CONSOLE_PROXY.get())) proxy = q.immutable();
        }
        assertFalse(ship.host.attack(ship.pilot, proxy, Direction.UP));
        assertFalse(ship.data.consoleAlarms());

        assertFalse(ConsoleSequenceActions.execute(ship.host.server, ship.pilot, ship.data, "takeoff"));
        assertTrue(TestShip.heard(ship.pilot, "command.flight.no_destination"));
    }

    @Test
    void aPressOfEachShipSystemControlChangesItsState() throws Exception {
        TestShip ship = TestShip.place(world);
        TardisData d = ship.data;
        ship.enter(ship.pilot);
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
        latches.put(ConsoleControlId.DOOR, x -> TardisApi.areAnyDoorsOpen(ship.host.server, x.id()));
        latches.put(ConsoleControlId.LOCK, TardisData::locked);
        for (Map.Entry<ConsoleControlId, Predicate<TardisData>> latch : latches.entrySet()) {
            boolean before = latch.getValue().test(d);
            Outcome<Void> out = ship.press(latch.getKey().getSerializedName(), before ? Click.SECONDARY : Click.PRIMARY, ship.pilot);
            assertInstanceOf(Outcome.Ok.class, out, latch.getKey().name());
            assertNotEquals(before, latch.getValue().test(d), latch.getKey().name());
            if (latch.getKey() == ConsoleControlId.DOOR) ship.host.tick();
            if (latch.getKey() == ConsoleControlId.DOOR) ship.press("door", Click.SECONDARY, ship.pilot); // shut again for LOCK
            ship.host.tick();
        }
        // REPAIR primes the repair of a dead hull (and darkens the console); its other side cancels it.
        d.hull().health = 0F;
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
        ship.press("adventure", Click.PRIMARY, ship.pilot); // back to free travel
        // SPATIAL_DRIVE takes off for the set destination.
        d.setDestination(ship.host.server.overworld().dimension(), new BlockPos(10, 64, 10));
        ship.press("spatial_drive", Click.PRIMARY, ship.pilot);
        assertTrue(d.isFlying());
    }

    @Test
    void anApiPressByAPilotOutsideReachesTheInteriorControl() throws Exception {
        TestShip ship = TestShip.place(world); // the pilot stands in the overworld
        ConsoleControlEntity alarms = ship.control(ConsoleControlId.ALARMS);
        assertInstanceOf(Outcome.Ok.class, ship.press("alarms", Click.PRIMARY, ship.pilot));
        assertTrue(ship.data.consoleAlarms());
        assertTrue(alarms.isAlive());
    }
}
