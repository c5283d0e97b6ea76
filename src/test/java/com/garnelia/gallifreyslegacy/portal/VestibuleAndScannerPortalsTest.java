/*
 * Tests portals inside the interior: the vestibule hops that tucked doorway mode adds, and the
 * scanner's picture portals. The same fake Immersive Portals setup and teardown is used as in
 * DoorwayPortalsTest, and its static helpers are reused. The scanner tests use a TestShip, toggle
 * the scanner control, find pictures by the ":scanner:" tag, and drive the aim through network
 * payload handling and the screen hitbox.
 */
package com.garnelia.gallifreyslegacy.portal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnelia.gallifreyslegacy.api.tardis.Click;
import com.garnelia.gallifreyslegacy.api.tardis.Outcome;
import com.garnelia.gallifreyslegacy.console.TestShip;
import com.garnelia.gallifreyslegacy.data.TardisData;
import com.garnelia.gallifreyslegacy.host.GameHost;
import com.garnelia.gallifreyslegacy.network.console.ScannerAimPayload;
import com.garnelia.gallifreyslegacy.network.console.ScannerPortalAimPayload;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.fml.loading.LoadingModList;
import net.neoforged.fml.loading.moddiscovery.ModFileInfo;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import qouteall.imm_ptl.core.portal.Portal;

/** Portals inside the interior that need the baked geo: the tucked doorway's vestibule hop and the scanner pictures. */
class VestibuleAndScannerPortalsTest {
    @TempDir
    Path world;

    /**
     * The fake imm_ptl entry is added and the cached availability is cleared so this test sees the
     * mod as loaded.
     */
    @BeforeEach
    void loadImmersivePortals() throws Exception {
        LoadingModList.get().addMod("imm_ptl", "1", null);
        DoorwayPortalsTest.forgetPortalAvailability();
    }

    @AfterEach
    void unloadImmersivePortals() throws Exception {
        // The fake entry is removed from the map and the file list by reflection, then the caches
        // are reset.
        LoadingModList list = LoadingModList.get();
        ((Map<?, ?>) DoorwayPortalsTest.field(LoadingModList.class, "filesByModId").get(list)).remove("imm_ptl");
        ((List<?>) DoorwayPortalsTest.field(LoadingModList.class, "files").get(list)).removeIf(f -> ((ModFileInfo) f).getMods().stream().anyMatch(m -> m.getModId().equals("imm_ptl")));
        DoorwayPortalsTest.forgetPortalAvailability();
    }

    @Test
    void tuckedDoorwayHopsFromThePorchBackToTheCabinDoorThroughTheBakedFrameOpening() throws Exception {
        GameHost host = GameHost.start(world);
        ServerPlayer player = host.join("Hopper", new BlockPos(0, 64, 0), true);
        TardisData data = TestShip.place(host, player);
        ServerLevel interior = host.server.getLevel(data.interiorDimension());
        DoorwayPortalsTest.useDoor(host, player, data);
        host.tick(3);
        // The doors are opened first, then the doorway is switched to tucked mode.
        assertEquals(1, host.command(player, "/tardis doorway tucked"));
        host.tick(3);

        // Vestibule hops are the interior portals whose tags end in ":vestibule".
        List<Portal> hops = DoorwayPortalsTest.portalsOf(interior, data).stream().filter(p -> p.portalTag.endsWith(":vestibule")).toList();
        assertEquals(2, hops.size(), "one hop at the cabin door, one at the porch back");
        BlockPos porch = data.tuckedExteriorPos(), cabin = data.interiorDoorPos();
        // The two checks cover both directions: a hop at the cabin door leading to the porch, and
        // one at the porch leading to the cabin door, each within 3 blocks.
        assertTrue(hops.stream().anyMatch(p -> p.position().distanceTo(cabin.getCenter()) < 3 && p.getDestPos().distanceTo(porch.getCenter()) < 3));
        assertTrue(hops.stream().anyMatch(p -> p.position().distanceTo(porch.getCenter()) < 3 && p.getDestPos().distanceTo(cabin.getCenter()) < 3));
    }

    @Test
    void theScannerControlPutsPicturesOfTheShellOnTheGlassAndOnPlacedScreensAndTakesThemAway() throws Exception {
        TestShip ship = TestShip.place(world);
        ship.enter(ship.pilot);
        // The first press turns the scanner view on, and exactly one picture appears on the
        // console glass.
        assertTrue(ship.press("scanner", Click.PRIMARY, ship.pilot) instanceof Outcome.Ok);
        assertTrue(ship.data.scannerView());
        List<Portal> glass = scannerPictures(ship);
        assertEquals(1, glass.size());
        // The console's picture is tagged ":scanner:console". It looks into the overworld within
        // 16 blocks of the exterior.
        assertTrue(glass.get(0).portalTag.endsWith(":scanner:console"));
        assertEquals(Level.OVERWORLD, glass.get(0).getDestDim());
        assertTrue(glass.get(0).getDestPos().distanceTo(ship.data.exteriorPos().getCenter()) < 16, "the picture looks at the shell");

        // A display screen placed in the interior gets its own picture on the console's next refresh.
        ship.host.hold(ship.pilot, "gallifreys_legacy:tardis_display_screen");
        ship.host.use(ship.pilot, ship.data.interiorDoorPos().offset(2, -1, 2), Direction.UP);
        ship.host.tick(10);
        BlockPos placed = ship.data.displayScreens().iterator().next();
        // Screen pictures are tagged ":scanner:screen:" followed by the screen's block position
        // packed as a long.
        assertTrue(scannerPictures(ship).stream().anyMatch(p -> p.portalTag.endsWith(":scanner:screen:" + placed.asLong())));

        // A second press turns the view off and removes every scanner picture.
        assertTrue(ship.press("scanner", Click.PRIMARY, ship.pilot) instanceof Outcome.Ok);
        assertTrue(scannerPictures(ship).isEmpty());
    }

    /** The pilot inside, scanner on, looking at the console's picture. */
    private static Portal lookAtTheScanner(TestShip ship) {
        ship.enter(ship.pilot);
        ship.press("scanner", Click.PRIMARY, null); // no player: the per-player duplicate-press guard spans tests
        Portal glass = scannerPictures(ship).get(0);
        Vec3 to = glass.position().subtract(ship.pilot.getEyePosition()).normalize();
        ship.pilot.setYRot((float) Math.toDegrees(Math.atan2(-to.x, to.z)));
        ship.pilot.setXRot((float) Math.toDegrees(-Math.asin(to.y)));
        return glass;
    }

    @Test
    void aClickOnThePictureOrItsHitboxTakesTheAimAndTheClientSteersIt() throws Exception {
        TestShip ship = TestShip.place(world);
        lookAtTheScanner(ship);
        // The field-less payload stands for the click on the picture, sent after the pilot was
        // turned toward it, and makes the pilot the aimer.
        NetworkRegistry.handle(new ScannerPortalAimPayload(), ship.pilot);
        assertEquals(ship.pilot.getUUID(), ScannerViews.aimer(ship.data.id()));
        float yaw = ship.data.scannerYaw();
        // The false flag keeps the aim, and the 40-degree offset must move the stored scanner yaw.
        NetworkRegistry.handle(new ScannerAimPayload(yaw + 40F, 10F, 2F, false), ship.pilot);
        assertNotEquals(yaw, ship.data.scannerYaw());
        // The first scanner hitbox within 16 blocks of the cabin door is used.
        ScannerScreenHitbox hitbox = ship.interior.getEntitiesOfClass(ScannerScreenHitbox.class,
                new AABB(ship.data.interiorDoorPos()).inflate(16)).get(0);
        // A sneaking interaction with the hitbox releases the aim.
        ship.pilot.setShiftKeyDown(true);
        hitbox.interact(ship.pilot, InteractionHand.MAIN_HAND);
        assertNull(ScannerViews.aimer(ship.data.id()));
    }

    @Test
    void thePictureIsRePlacedAfterALandingAndGoesWithTheConsole() throws Exception {
        TestShip ship = TestShip.place(world);
        lookAtTheScanner(ship);
        // A destination is set and flight starts. After 100 ticks the second flight toggle lands
        // the ship.
        ship.host.command(ship.pilot, "/tardis controls travel 10 64 10 minecraft:overworld");
        ship.host.command(ship.pilot, "/tardis controls flight");
        ship.host.tick(100);
        ship.host.command(ship.pilot, "/tardis controls flight"); // land
        // The loop waits in 20-tick steps, up to 1200 ticks, until the ship stops flying, then 20
        // more ticks pass for the picture to be placed again.
        for (int i = 0; i < 60 && ship.data.isFlying(); i++) ship.host.tick(20);
        ship.host.tick(20);
        Portal glass = scannerPictures(ship).get(0);
        assertTrue(glass.getDestPos().distanceTo(ship.data.exteriorPos().getCenter()) < 16, "the picture looks at the landed shell");
        // With the console anchor block gone, its ":scanner:console" picture must be gone too.
        ship.interior.removeBlock(ship.data.consoleAnchor(), false);
        assertTrue(scannerPictures(ship).stream().noneMatch(p -> p.portalTag.endsWith(":scanner:console")));
    }

    /**
     * ":scanner:" matches both the console picture and the screen pictures.
     */
    private static List<Portal> scannerPictures(TestShip ship) {
        return DoorwayPortalsTest.portalsOf(ship.interior, ship.data).stream().filter(p -> p.portalTag.contains(":scanner:")).toList();
    }
}
