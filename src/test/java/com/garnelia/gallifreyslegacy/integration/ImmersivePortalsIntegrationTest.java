/*
 * Tests how the mod behaves once a mod with the id "imm_ptl" is in the loading mod list. It checks
 * that joining players are sent the interior dimension and that players inside get the overworld's
 * state. It also checks that a portal entity payload hurts whoever stands past the interior door,
 * and that stopping the server clears the interior's portal chunk tickets. Before each test the id
 * is added and two cached availability flags are cleared by reflection. After each test the id is
 * removed and the flags are cleared again, so no test inherits another's cached answer.
 */
package com.garnelia.gallifreyslegacy.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnelia.gallifreyslegacy.console.TestShip;
import com.garnelia.gallifreyslegacy.network.PortalEntityPayload;
import com.garnelia.gallifreyslegacy.network.TardisDimensionPayload;
import com.garnelia.gallifreyslegacy.network.TardisWorldStatePayload;
import com.garnelia.gallifreyslegacy.portal.TardisPortalManager;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import de.nick1st.imm_ptl.events.ServerCleanupEvent;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.LoadingModList;
import net.neoforged.fml.loading.moddiscovery.ModFileInfo;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import qouteall.imm_ptl.core.chunk_loading.ImmPtlChunkTickets;

/** With Immersive Portals loaded, clients are told of interior dimensions and mirror the world outside an open door. */
class ImmersivePortalsIntegrationTest {
    @TempDir
    Path world;

    @BeforeEach
    void loadImmersivePortals() throws Exception {
        // Registers the id with version "1" so the integration's loaded check finds it; the caches
        // are cleared next so that check runs again.
        LoadingModList.get().addMod("imm_ptl", "1", null);
        // Without this, a flag cached by an earlier test without the mod would keep saying it is
        // absent.
        forgetAvailability();
    }

    @AfterEach
    void unloadImmersivePortals() throws Exception {
        // Undoes the registration in both places the list keeps mods: the by-id map and the file
        // list, where a file goes if any of its mods has the id.
        LoadingModList list = LoadingModList.get();
        ((Map<?, ?>) field(LoadingModList.class, "filesByModId").get(list)).remove("imm_ptl");
        ((List<?>) field(LoadingModList.class, "files").get(list)).removeIf(f -> ((ModFileInfo) f).getMods().stream().anyMatch(m -> m.getModId().equals("imm_ptl")));
        // Cleared again so tests that follow, without the mod, do not read a cached true.
        forgetAvailability();
    }

    @Test
    void aJoiningPlayerLearnsTheInteriorAndInsideAnOpenShipSeesTheWorldOutside() throws Exception {
        TestShip ship = TestShip.place(world);
        // The guest joins at (3, 64, 0), outside the shell; the dimension payload with the flag
        // true must already be among the packets sent on joining.
        ServerPlayer guest = ship.host.join("Guest", new BlockPos(3, 64, 0), false);
        assertTrue(guest.connection.sent.contains(new TardisDimensionPayload(ship.data.interiorDimension(), true)), guest.connection.sent.toString());

        // The pilot stands at z 2.4, just north of the shell, and clicks its north face, where the
        // doors are.
        ship.pilot.moveTo(0.5, 64, 2.4, 0F, 0F);
        ship.host.use(ship.pilot, ship.data.exteriorPos(), Direction.NORTH);
        // Three ticks pass before the guest enters the now open ship.
        ship.host.tick(3);
        ship.enter(guest);
        // Cleared after entering, so the world-state payload found below comes from the following
        // 21 ticks and not from the send on entry.
        guest.connection.sent.clear();
        ship.host.tick(21);
        assertTrue(guest.connection.sent.stream().anyMatch(p -> p instanceof TardisWorldStatePayload s && s.dimension().equals(Level.OVERWORLD)),
                guest.connection.sent.toString());
    }

    @Test
    void enteringTheInteriorSendsTheWorldOutsideAtOnce() throws Exception {
        TestShip ship = TestShip.place(world);
        ServerPlayer guest = ship.host.join("Guest", new BlockPos(3, 64, 0), false);
        // Cleared after joining, so only packets caused by entering can satisfy the check.
        guest.connection.sent.clear();
        ship.enter(guest);
        assertTrue(guest.connection.sent.stream().anyMatch(p -> p instanceof TardisWorldStatePayload s && s.dimension().equals(Level.OVERWORLD)),
                guest.connection.sent.toString());
    }

    @Test
    void aBlowThroughTheOpenDoorLandsOnWhoeverStandsInside() throws Exception {
        TestShip ship = TestShip.place(world);
        ServerPlayer pilot = ship.pilot;
        pilot.moveTo(0.5, 64, 2.4, 0F, 0F);
        ship.host.use(pilot, ship.data.exteriorPos(), Direction.NORTH);
        ship.host.tick(3);
        ServerPlayer target = ship.host.join("Target", new BlockPos(3, 64, 0), false);
        BlockPos door = ship.data.interiorDoorPos();
        // Puts the target centred on the interior door in x and 2.0 blocks further along z, inside
        // the room behind the open doorway.
        target.teleportTo(ship.interior, door.getX() + 0.5, door.getY(), door.getZ() + 2.0, 0F, 0F);
        // One tick lets the server take in the teleport before the blow.
        ship.host.tick();
        // The pilot is set back to a known point right before the hit, so the last assertion can
        // compare against it exactly.
        pilot.moveTo(0.5, 64, 2.4, 0F, 0F);
        float health = target.getHealth();
        // Handled as if the pilot had sent it: interior dimension, target id and the flag true.
        NetworkRegistry.handle(new PortalEntityPayload(ship.data.interiorDimension(), target.getId(), true), pilot);
        assertTrue(target.getHealth() < health, "health " + health + " -> " + target.getHealth());
        // Whatever the handler does to strike through the portal, the pilot must end at (0.5, 64,
        // 2.4).
        assertEquals(new Vec3(0.5, 64, 2.4), pilot.position(), "the pilot is put back where they stood");
    }

    @Test
    void stoppingTheServerStripsThePortalChunkTicketsAndPostsTheCleanup() throws Exception {
        TestShip ship = TestShip.place(world);
        ship.pilot.moveTo(0.5, 64, 2.4, 0F, 0F);
        ship.host.use(ship.pilot, ship.data.exteriorPos(), Direction.NORTH);
        ship.host.tick(3);
        // Reads the private ticket map for the interior level by reflection; the same map object
        // is checked after the stop, so emptiness there shows it was cleared in place.
        Map<?, ?> tickets = (Map<?, ?>) field(ImmPtlChunkTickets.class, "chunkPosToTicketInfo").get(ImmPtlChunkTickets.get(ship.interior));
        assertFalse(tickets.isEmpty(), "the open doorway keeps the interior's chunks ticketed");

        AtomicReference<MinecraftServer> cleaned = new AtomicReference<>();
        // compareAndSet keeps only the server from the first cleanup event seen.
        NeoForge.EVENT_BUS.addListener(ServerCleanupEvent.class, e -> cleaned.compareAndSet(null, e.server));
        ship.host.stop();
        assertTrue(tickets.isEmpty());
        assertSame(ship.host.server, cleaned.get());
    }

    private static void forgetAvailability() throws Exception {
        // Both fields are static, so they are set with a null receiver.
        field(TardisPortalManager.class, "cachedAvailable").set(null, null);
        field(ImmersivePortalsIntegration.class, "ipLoaded").set(null, null);
    }

    /**
     * getDeclaredField finds only fields declared on the owner itself, not inherited ones;
     * setAccessible lets the private ones be read and written.
     */
    private static Field field(Class<?> owner, String name) throws Exception {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
