/*
 * Drives the client's input handling and reads back what it would send to the server. Key
 * mappings, keyboard and mouse events and movement input are posted on the NeoForge bus, and
 * outgoing payloads are taken from PacketDistributor's queue of messages to the server. Scanner
 * aiming and real-world flight are switched on by handing state payloads to the network registry,
 * as the server would. Most input is ignored unless aiming is on, and some flight actions also
 * need the flight state. Each take drains the queue, so setup, teardown and the tests drain it
 * before a check to see only payloads from the step under test.
 */
package com.garnelia.gallifreyslegacy.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnelia.gallifreyslegacy.access.KeyringContents;
import com.garnelia.gallifreyslegacy.host.GameHost;
import com.garnelia.gallifreyslegacy.integration.ImmersivePortalsIntegration;
import com.garnelia.gallifreyslegacy.item.TardisKeyringItem;
import com.garnelia.gallifreyslegacy.network.KeyringSelectPayload;
import com.garnelia.gallifreyslegacy.network.console.ScannerAimPayload;
import com.garnelia.gallifreyslegacy.network.console.ScannerAimStatePayload;
import com.garnelia.gallifreyslegacy.network.flight.RealWorldFlightActionPayload;
import com.garnelia.gallifreyslegacy.network.flight.RealWorldFlightInputPayload;
import com.garnelia.gallifreyslegacy.network.flight.RealWorldFlightStatePayload;
import com.garnelia.gallifreyslegacy.network.flight.RealWorldFlightTogglePayload;
import com.garnelia.gallifreyslegacy.portal.TardisPortalManager;
import com.garnelia.gallifreyslegacy.registry.ModDataComponents;
import com.garnelia.gallifreyslegacy.registry.ModItems;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.InputConstants;

import java.lang.reflect.Field;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Camera;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.LoadingModList;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import qouteall.imm_ptl.core.portal.Portal;

/** Key mappings and the input the client turns into payloads for the server. */
class ClientInputTest {
    private final Minecraft mc = Minecraft.getInstance();
    private LocalPlayer player;

    @BeforeEach
    void client() {
        GameHost.loadMod();
        mc.level = new ClientLevel(Level.OVERWORLD, DimensionType.DEFAULT);
        player = new LocalPlayer(mc.level, new GameProfile(UUID.randomUUID(), "Pilot"));
        mc.player = player;
        // Drains anything sent while loading, so tests start with an empty queue.
        PacketDistributor.takeSentToServer();
    }

    @AfterEach
    void reset() {
        // Every flight key and the forward key are released, and one Pre tick clears the held
        // state. State payloads then switch aiming and flight off before the level and player are
        // cleared.
        for (KeyMapping key : List.of(RealWorldFlightClient.TOGGLE, RealWorldFlightClient.DOORS,
                RealWorldFlightClient.ANTIGRAV, RealWorldFlightClient.SPIN, RealWorldFlightClient.CLOAK)) {
            key.setDown(false);
        }
        mc.options.keyUp.setDown(false);
        tickPre();
        NetworkRegistry.handle(new RealWorldFlightStatePayload(false), player);
        NetworkRegistry.handle(new ScannerAimStatePayload(false, 0f, 0f, 1f), player);
        mc.player = null;
        mc.level = null;
        PacketDistributor.takeSentToServer();
    }

    private static void tickPre() {
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
    }

    @Test
    void flightKeysAreRegisteredOnTheModBus() {
        RegisterKeyMappingsEvent event = GameHost.loadMod().getEventBus().post(new RegisterKeyMappingsEvent());
        // Each mapping becomes name, input type and code; the list is compared in order, so
        // registration order is part of what is checked.
        List<String> keys = event.getKeyMappings().stream()
                .map(k -> k.getName() + "=" + k.getKey().getType() + ":" + k.getKey().getValue()).toList();
        assertEquals(List.of(
                "key.gallifreys_legacy.real_world_flight=KEYSYM:82",
                "key.gallifreys_legacy.real_world_flight_doors=KEYSYM:70",
                "key.gallifreys_legacy.real_world_flight_antigrav=KEYSYM:84",
                "key.gallifreys_legacy.real_world_flight_spin=MOUSE:1",
                "key.gallifreys_legacy.real_world_flight_cloak=MOUSE:2"), keys);
        assertTrue(event.getKeyMappings().stream().allMatch(k -> k.getCategory().equals("key.categories.gallifreys_legacy")));
    }

    @Test
    void flightKeysSendTheirPayloadsOnlyWhileAimingAndOnAnEdge() {
        RealWorldFlightClient.DOORS.setDown(true);
        // Without aiming, a pressed doors key sends nothing; releasing it and ticking again clears
        // it, so the later press counts as a new edge.
        tickPre();
        assertEquals(List.of(), PacketDistributor.takeSentToServer(), "not aiming: nothing is sent");
        RealWorldFlightClient.DOORS.setDown(false);
        tickPre();

        // Aiming starts at yaw 10, pitch 5 and zoom 1; whatever the start sends is drained.
        NetworkRegistry.handle(new ScannerAimStatePayload(true, 10f, 5f, 1f), player);
        assertTrue(ScannerAimClient.isAiming());
        PacketDistributor.takeSentToServer();

        RealWorldFlightClient.DOORS.setDown(true);
        tickPre();
        // A press sends once, on the tick it goes down; in this test the doors key maps to action
        // 2, antigrav to 3 and spin to 1.
        assertTrue(PacketDistributor.takeSentToServer().contains(new RealWorldFlightActionPayload(2)));
        tickPre();
        assertFalse(PacketDistributor.takeSentToServer().stream().anyMatch(p -> p instanceof RealWorldFlightActionPayload),
                "a held key sends once");
        RealWorldFlightClient.DOORS.setDown(false);

        // Antigrav only works in flight.
        RealWorldFlightClient.ANTIGRAV.setDown(true);
        tickPre();
        // Before the flight state arrives, the antigrav press sends no action 3.
        assertFalse(PacketDistributor.takeSentToServer().contains(new RealWorldFlightActionPayload(3)));
        RealWorldFlightClient.ANTIGRAV.setDown(false);
        tickPre();
        NetworkRegistry.handle(new RealWorldFlightStatePayload(true), player);
        assertTrue(RealWorldFlightClient.isFlying());
        RealWorldFlightClient.ANTIGRAV.setDown(true);
        tickPre();
        assertTrue(PacketDistributor.takeSentToServer().contains(new RealWorldFlightActionPayload(3)));

        // The toggle alone is sent; together with an action edge the action wins.
        RealWorldFlightClient.TOGGLE.setDown(true);
        tickPre();
        assertTrue(PacketDistributor.takeSentToServer().contains(RealWorldFlightTogglePayload.INSTANCE));
        RealWorldFlightClient.TOGGLE.setDown(false);
        // Releasing the toggle for one tick makes the next press a fresh edge.
        tickPre();
        RealWorldFlightClient.TOGGLE.setDown(true);
        RealWorldFlightClient.SPIN.setDown(true);
        tickPre();
        // With toggle and spin both going down on the same tick, only the spin action is sent.
        List<CustomPacketPayload> sent = PacketDistributor.takeSentToServer();
        assertTrue(sent.contains(new RealWorldFlightActionPayload(1)));
        assertFalse(sent.contains(RealWorldFlightTogglePayload.INSTANCE));
    }

    @Test
    void scannerAimSendsTheAimZoomsByWheelAndReleasesOnMovement() throws InterruptedException {
        NetworkRegistry.handle(new ScannerAimStatePayload(true, 30f, 120f, 2f), player);
        tickPre();
        // A pitch of 120 is above the limit and goes out as 89.
        assertTrue(PacketDistributor.takeSentToServer().contains(new ScannerAimPayload(30f, 89f, 2f, false)),
                "the first tick sends the aim, pitch clamped to 89");
        tickPre();
        assertFalse(PacketDistributor.takeSentToServer().stream().anyMatch(p -> p instanceof ScannerAimPayload),
                "an unchanged aim is not resent");

        Thread.sleep(60); // a wheel notch comes at least 50 ms after the last scroll
        // A vertical scroll of 1 while aiming is swallowed and multiplies the zoom by 1.35, so 2
        // becomes 2.7; the new zoom is sent at once with the same yaw and pitch.
        InputEvent.MouseScrollingEvent wheel = NeoForge.EVENT_BUS.post(new InputEvent.MouseScrollingEvent(0.0, 1.0));
        assertTrue(wheel.isCanceled());
        assertEquals(2f * 1.35f, ScannerAimClient.aimZoom(), 1e-4);
        assertTrue(PacketDistributor.takeSentToServer().contains(new ScannerAimPayload(30f, 89f, 2f * 1.35f, false)));

        // Holding forward and ticking ends aiming, and the last aim payload carries the release
        // flag.
        mc.options.keyUp.setDown(true);
        tickPre();
        assertFalse(ScannerAimClient.isAiming());
        assertTrue(PacketDistributor.takeSentToServer().stream()
                .anyMatch(p -> p instanceof ScannerAimPayload aim && aim.release()), "moving ends the aim and tells the server");
    }

    @Test
    void inFlightMovementAttackUseAndChatAreBlockedAndTheCloakClickPicksNoBlock() {
        // Both aiming and flight are on for the checks below.
        NetworkRegistry.handle(new ScannerAimStatePayload(true, 0f, 0f, 1f), player);
        NetworkRegistry.handle(new RealWorldFlightStatePayload(true), player);
        Input input = new Input();
        // All four movement values are set, so the handler must clear each one.
        input.forwardImpulse = 1f;
        input.leftImpulse = -1f;
        input.jumping = true;
        input.shiftKeyDown = true;
        NeoForge.EVENT_BUS.post(new MovementInputUpdateEvent(input));
        assertTrue(input.forwardImpulse == 0f && input.leftImpulse == 0f && !input.jumping && !input.shiftKeyDown, "the shell steers, not the feet");
        assertTrue(NeoForge.EVENT_BUS.post(new InputEvent.InteractionKeyMappingTriggered(0)).isCanceled(), "no attack");
        assertTrue(NeoForge.EVENT_BUS.post(new InputEvent.InteractionKeyMappingTriggered(1)).isCanceled(), "no use");
        mc.setScreen(new ChatScreen(""));
        assertNull(mc.screen, "chat on T stays shut while T is antigrav");

        // Middle mouse is the cloak key in the mapping list above; setting and clicking it mirrors
        // what the game does on a press.
        InputConstants.Key middle = InputConstants.Type.MOUSE.getOrCreate(2);
        KeyMapping.set(middle, true);
        KeyMapping.click(middle);
        tickPre();
        KeyMapping.set(middle, false);
        // consumeClick on pick-block finding nothing shows the click was taken before pick-block
        // could read it.
        assertFalse(mc.options.keyPickItem.consumeClick(), "the cloak click is swallowed before pick-block sees it");
    }

    @Test
    void scannerAimTurnsWithTheMouseAndTheTrackpadWhileThePlayersViewHolds() {
        player.setYRot(90f);
        player.setXRot(10f);
        // Aiming starts at yaw 30, pitch 5 while the player faces yaw 90, pitch 10.
        NetworkRegistry.handle(new ScannerAimStatePayload(true, 30f, 5f, 1f), player);
        // The mouse turn, as the Entity.turn hook hands it over: vanilla's 0.15 degrees a unit.
        assertTrue(ScannerAimClient.absorbTurn(player, 100.0, 20.0));
        assertEquals(45f, ScannerAimClient.aimYaw(), 1e-4);
        assertEquals(8f, ScannerAimClient.aimPitch(), 1e-4);
        // A trackpad's analog scroll turns at 6.4 degrees a unit at the default sensitivity.
        assertTrue(NeoForge.EVENT_BUS.post(new InputEvent.MouseScrollingEvent(0.5, 0.25)).isCanceled());
        assertEquals(48.2f, ScannerAimClient.aimYaw(), 1e-4);
        assertEquals(6.4f, ScannerAimClient.aimPitch(), 1e-4);
        assertEquals(1f, ScannerAimClient.aimZoom(), "no zoom from a trackpad");
        // The event starts at zero angles, so the 90 and 10 read back are set by a handler; they
        // equal the player's rotation, which the absorbed turns left untouched.
        var angles = NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeCameraAngles(null, 0.5, 0f, 0f, 0f));
        assertEquals(90f, angles.getYaw());
        assertEquals(10f, angles.getPitch(), "the view stays where aiming began");
        assertEquals(90f, player.getYRot());
    }

    @Test
    void thePerspectiveKeyWhileAimingShowsTheLookedAtScannerFullscreenJustBeforeTheEye() throws Exception {
        // Adding the mod to the loading list and clearing the stored checks makes the integration
        // see Immersive Portals for this test only; the finally block undoes both.
        LoadingModList.get().addMod("imm_ptl", "1", null); // the scanner's portals are Immersive Portals'
        forgetPortalsAvailability();
        try {
            player.setPos(0.5, 64, 0.5);
            Vec3 eye = player.getEyePosition();
            Portal scanner = new Portal(Portal.ENTITY_TYPE, mc.level);
            // The tag marks the portal as the TARDIS's scanner 0, the kind of portal the look-at
            // search must pick.
            scanner.portalTag = "gallifreys_legacy:tardis:scanner:0";
            scanner.setOriginPos(eye.add(0, 0, 3));
            // The axes -x and up give a normal pointing back along -z toward the player, 2 by 2 in
            // size, three blocks ahead of the eye.
            scanner.setOrientationAndSize(new Vec3(-1, 0, 0), new Vec3(0, 1, 0), 2, 2);
            scanner.setDestinationDimension(Level.OVERWORLD);
            scanner.setDestination(new Vec3(100, 70, 100));
            mc.level.addEntity(scanner);
            NetworkRegistry.handle(new ScannerAimStatePayload(true, 0f, 0f, 1f), player);
            // Key code 294 is pressed and then released; one Pre tick then lets the handler pick
            // the looked-at scanner.
            keys(1, 294); // F5
            keys(0, 294);
            tickPre();
            assertSame(scanner, ScannerFullscreenClient.sourcePortal());

            Camera camera = mc.gameRenderer.getMainCamera();
            // Setting up the camera places it at the player's eye before the angles event
            // positions the cover.
            camera.setup(mc.level, player, false, false, 1.0F);
            NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeCameraAngles(camera, 1.0, 0f, 0f, 0f));
            // The cover is read by the fixed entity id the test expects the client to use for it.
            Portal cover = (Portal) mc.level.getEntity(-1196181075);
            // An origin at eye + (0, 0, 0.45) puts the cover between the eye and the scanner,
            // which sits at +3.
            assertEquals(eye.add(0, 0, 0.45), cover.getOriginPos(), "the cover stands 0.45 before the eye, across the view");
            // The destination is the eye mapped through the scanner, plus the same 0.45 offset
            // carried through the scanner's rotation.
            assertEquals(scanner.transformPoint(eye).subtract(scanner.transformLocalVec(new Vec3(0, 0, -0.45))), cover.getDestPos(),
                    "and looks out where the eye would through the scanner");
        } finally {
            NetworkRegistry.handle(new ScannerAimStatePayload(false, 0f, 0f, 1f), player);
            LoadingModList.get().removeMod("imm_ptl");
            forgetPortalsAvailability();
        }
    }

    private static void forgetPortalsAvailability() throws Exception {
        // Both static fields are set back to null, so no value from an earlier check remains.
        for (Class<?> owner : List.of(TardisPortalManager.class, ImmersivePortalsIntegration.class)) {
            Field cached = owner.getDeclaredField(owner == TardisPortalManager.class ? "cachedAvailable" : "ipLoaded");
            cached.setAccessible(true);
            cached.set(null, null);
        }
    }

    private void keys(int action, int... codes) {
        // Action 1 is a press and 0 a release, as the GLFW key callback takes them; the scancode
        // and modifiers are 0.
        for (int code : codes) mc.keyboardHandler.keyPress(mc.getWindow().getWindow(), code, 0, action, 0);
    }

    @Test
    void flightSteeringSendsTheMaskOfTheMovementKeysHeld() {
        NetworkRegistry.handle(new ScannerAimStatePayload(true, 0f, 0f, 1f), player);
        NetworkRegistry.handle(new RealWorldFlightStatePayload(true), player);
        PacketDistributor.takeSentToServer();
        try {
            // Movement keys are read on the Post tick; W with space must give mask 17, and A with
            // left shift must give 68.
            keys(1, 87, 32); // W + space
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
            assertTrue(PacketDistributor.takeSentToServer().contains(new RealWorldFlightInputPayload(17)));
            keys(0, 87, 32);
            keys(1, 65, 340); // A + left shift
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
            assertTrue(PacketDistributor.takeSentToServer().contains(new RealWorldFlightInputPayload(68)));
        } finally {
            // Keys are released even if an assertion fails, so held state cannot leak into later
            // tests.
            keys(0, 65, 340);
        }
    }

    @Test
    void scrollingOverAHoveredKeyringCyclesItsSelectionAndTellsTheServer() {
        ItemStack ring = threeKeyRing();
        player.getInventory().setItem(0, ring);
        // A menu with one slot over inventory slot 0 lets the screen report the ring as hovered.
        AbstractContainerMenu menu = new AbstractContainerMenu() {
            { addSlot(new Slot(player.getInventory(), 0, 8, 142)); }
        };
        AbstractContainerScreen<?> screen = new AbstractContainerScreen<>(menu, Component.empty()) {};
        screen.hoveredSlot = menu.getSlot(0);
        // Scrolling up from index 0 over three keys wraps to 2; the payload carries 0, 0 for this
        // slot and then the new index.
        assertTrue(NeoForge.EVENT_BUS.post(new ScreenEvent.MouseScrolled.Pre(screen, 1.0)).isCanceled());
        assertEquals(2, TardisKeyringItem.contentsOf(ring).selectedIndex(), "up from the first key wraps to the last");
        assertEquals(List.of(new KeyringSelectPayload(0, 0, 2)), PacketDistributor.takeSentToServer());
        screen.hoveredSlot = null;
        // With no hovered slot and nothing on the cursor, the scroll is left for the screen.
        assertFalse(NeoForge.EVENT_BUS.post(new ScreenEvent.MouseScrolled.Pre(screen, 1.0)).isCanceled(), "nothing hovered or carried");
    }

    @Test
    void scrollingWithAKeyringOnTheCursorAndNoSlotHoveredCyclesItAndTellsTheServer() {
        ItemStack ring = threeKeyRing();
        AbstractContainerMenu menu = new AbstractContainerMenu() {};
        menu.setCarried(ring);
        AbstractContainerScreen<?> screen = new AbstractContainerScreen<>(menu, Component.empty()) {};
        // Scrolling down moves 0 to 1; for a carried ring, the payload's first two values are -1.
        assertTrue(NeoForge.EVENT_BUS.post(new ScreenEvent.MouseScrolled.Pre(screen, -1.0)).isCanceled());
        assertEquals(1, TardisKeyringItem.contentsOf(ring).selectedIndex(), "down from the first key");
        assertEquals(List.of(new KeyringSelectPayload(-1, -1, 1)), PacketDistributor.takeSentToServer());
    }

    private static ItemStack threeKeyRing() {
        ItemStack ring = new ItemStack(ModItems.TARDIS_KEYRING.get());
        ItemStack key = new ItemStack(ModItems.TARDIS_KEY.get());
        // Three copies of one unlinked key, with the first selected.
        ring.set(ModDataComponents.KEYRING.get(), new KeyringContents(List.of(key.copy(), key.copy(), key.copy()), 0));
        return ring;
    }
}
