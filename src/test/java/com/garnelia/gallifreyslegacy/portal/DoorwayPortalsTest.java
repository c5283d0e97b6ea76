/*
 * Integration tests for the TARDIS doorway portals that Immersive Portals shows. Before each test
 * an imm_ptl entry is added to the mod loading list and the cached availability checks are reset.
 * After each test the entry is removed and the caches are reset again. Most tests start a game
 * host, join an op player, place a TARDIS, open its doors with useDoor and tick, then inspect the
 * portal entities that portalsOf finds by the TARDIS id in their tags. The static helpers are
 * public because VestibuleAndScannerPortalsTest reuses them.
 */
package com.garnelia.gallifreyslegacy.portal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnelia.gallifreyslegacy.block.TardisExteriorBlock;
import com.garnelia.gallifreyslegacy.client.ClientTardisPortals;
import com.garnelia.gallifreyslegacy.client.light.PortalLightBridge;
import com.garnelia.gallifreyslegacy.compat.portalclip.LocalPlayerPortalClip;
import com.garnelia.gallifreyslegacy.console.TestShip;
import com.garnelia.gallifreyslegacy.block.TardisInteriorDoorBlock;
import com.garnelia.gallifreyslegacy.data.TardisData;
import com.garnelia.gallifreyslegacy.host.GameHost;
import com.garnelia.gallifreyslegacy.integration.ImmersivePortalsIntegration;
import com.garnelia.gallifreyslegacy.registry.ModBlocks;
import com.mojang.authlib.GameProfile;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.LoadingModList;
import net.neoforged.fml.loading.moddiscovery.ModFileInfo;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import qouteall.imm_ptl.core.block_manipulation.BlockManipulationServer;
import qouteall.imm_ptl.core.chunk_loading.ImmPtlChunkTracking;
import qouteall.imm_ptl.core.portal.Portal;

/** Visible doorway portals, as Immersive Portals shows them: they run only with that mod loaded. */
public class DoorwayPortalsTest {
    /**
     * JUnit gives each test its own world directory, and GameHost.start or TestShip.place uses it.
     */
    @TempDir
    Path world;

    @BeforeEach
    void loadImmersivePortals() throws Exception {
        // The fake imm_ptl entry is registered with version "1". The caches are cleared afterwards
        // so the next availability query sees the mod instead of an answer kept from an earlier
        // test.
        LoadingModList.get().addMod("imm_ptl", "1", null);
        forgetPortalAvailability();
    }

    @AfterEach
    void unloadImmersivePortals() throws Exception {
        // The fake entry is removed by reflection from both the by-id map and the file list, so
        // later tests in the same JVM find the mod absent. The caches are then cleared so that
        // absence is noticed.
        LoadingModList list = LoadingModList.get();
        ((Map<?, ?>) field(LoadingModList.class, "filesByModId").get(list)).remove("imm_ptl");
        ((List<?>) field(LoadingModList.class, "files").get(list)).removeIf(f -> ((ModFileInfo) f).getMods().stream().anyMatch(m -> m.getModId().equals("imm_ptl")));
        forgetPortalAvailability();
    }

    @Test
    void openingTheDoorLinksAPortalPairAndClosingItRemovesThem() throws Exception {
        GameHost host = GameHost.start(world);
        ServerPlayer player = host.join("Opener", new BlockPos(0, 64, 0), true);
        TardisData data = TestShip.place(host, player);
        ServerLevel interior = host.server.getLevel(data.interiorDimension());

        // consumesAction means the use on the shell was handled.
        assertTrue(useDoor(host, player, data).consumesAction());
        // A few ticks give the manager time to spawn and link the portals after the use.
        host.tick(3);
        List<Portal> outside = portalsOf(host.server.overworld(), data), inside = portalsOf(interior, data);
        // Each of the two door leaves has one portal outside and one inside, so the doorway makes
        // four portals in all.
        assertEquals(2, outside.size(), "one exterior portal per leaf");
        assertEquals(2, inside.size(), "one interior portal per leaf");
        // Leaf portals are told apart by their tag suffix; the ":left" one leads into the interior
        // dimension.
        Portal left = outside.stream().filter(p -> p.portalTag.endsWith(":left")).findFirst().orElseThrow();
        assertEquals(data.interiorDimension(), left.getDestDim());
        // The client helpers find the TARDIS from a portal's tag alone.
        assertEquals(data.id(), TardisPortalManager.tardisIdFromPortalTag(left.portalTag));
        // A tag that is not the mod's yields null rather than an error.
        assertNull(TardisPortalManager.tardisIdFromPortalTag("other_mod:portal"));
        // The opener's view of the interior is kept loaded while the doorway is open.
        assertFalse(ImmPtlChunkTracking.getPlayerInfo(player).additionalChunkLoaders.isEmpty());

        host.tick(20);
        assertTrue(useDoor(host, player, data).consumesAction());
        host.tick(2);
        // Two ticks after the closing use, the portals are still present for the door animation.
        assertEquals(2, portalsOf(host.server.overworld(), data).size(), "the portals stay while the doors swing shut");
        // Waiting the animation length plus two ticks of margin, both sides must be empty.
        host.tick(TardisPortalManager.DOOR_ANIMATION_TICKS + 2);
        assertTrue(portalsOf(host.server.overworld(), data).isEmpty());
        assertTrue(portalsOf(interior, data).isEmpty());
    }

    @Test
    void aLeavingPlayersChunkLoadersAreDetached() throws Exception {
        GameHost host = GameHost.start(world);
        ServerPlayer player = host.join("Leaver", new BlockPos(0, 64, 0), true);
        // A second, non-op player stays online while the first one leaves.
        host.join("Stayer", new BlockPos(5, 64, 0), false);
        TardisData data = TestShip.place(host, player);
        useDoor(host, player, data);
        host.tick(3);
        assertFalse(ImmPtlChunkTracking.getPlayerInfo(player).additionalChunkLoaders.isEmpty());

        // The logout event is posted before the player is dropped from the player list, in the
        // order a real disconnect would follow.
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        host.server.getPlayerList().remove(player);
        host.tick(2);
        // The player's chunk tracking info is still readable after removal, and its extra loaders
        // must now be gone.
        assertTrue(ImmPtlChunkTracking.getPlayerInfo(player).additionalChunkLoaders.isEmpty());
    }

    @Test
    void tuckedDoorwayPlacesAPorchWithEntryPortalsAndMainTakesItAway() throws Exception {
        openDoorway("Tucker");
        ServerLevel interior = host.server.getLevel(data.interiorDimension());

        // The command returns 1 when the mode is accepted and 0 when it is refused, as the crew
        // and flight test shows.
        assertEquals(1, host.command(player, "/tardis doorway tucked"));
        host.tick(3);
        // tuckedExteriorPos holds the porch position inside the interior, and it returns to null
        // in main mode.
        BlockPos porch = data.tuckedExteriorPos();
        assertNotNull(porch);
        assertTrue(interior.getBlockState(porch).getBlock() instanceof TardisExteriorBlock, "porch shell in the interior");
        // Tucked mode adds ":entry" portals on both sides. The interior one sits within 3 blocks
        // of the porch's centre.
        assertTrue(portalsOf(host.server.overworld(), data).stream().anyMatch(p -> p.portalTag.endsWith(":entry")));
        assertTrue(portalsOf(interior, data).stream().anyMatch(p -> p.portalTag.endsWith(":entry")
                && p.position().distanceTo(porch.getCenter()) < 3));

        assertEquals(1, host.command(player, "/tardis doorway main"));
        host.tick(3);
        // Switching back to main clears the porch position, its shell block and the interior entry
        // portal.
        assertNull(data.tuckedExteriorPos());
        assertFalse(interior.getBlockState(porch).getBlock() instanceof TardisExteriorBlock);
        assertTrue(portalsOf(interior, data).stream().noneMatch(p -> p.portalTag.endsWith(":entry")));
    }

    @Test
    void theLookRayFindsTheOpenDoorwayOnlyWhenThePlayerLooksAtIt() throws Exception {
        openDoorway("Looker");
        // With yaw 0 the player faces +z (south), from z 1.5 toward the shell at z 3, so the ray
        // meets the exterior's main doorway.
        player.moveTo(0.5, 64, 1.5, 0f, 0f);
        assertEquals(TardisPortalManager.DoorwayPortalLookKind.EXTERIOR_MAIN, TardisPortalManager.doorwayPortalOnLookRay(player.level(), player).kind());
        // Right at the doorway (within the 2.5-block near-miss margin), looking away from it.
        player.moveTo(0.5, 64, 2.4, 180f, 0f);
        assertNull(TardisPortalManager.doorwayPortalOnLookRay(player.level(), player));
    }

    @Test
    void aPlayerStraddlingTheDoorwayKeepsCollidingWithItsPortalUntilClearOfTheSlab() throws Exception {
        openDoorway("Straddler");
        Portal portal = portalsOf(host.server.overworld(), data).get(0);
        // A zero-size box at the portal origin, inflated by 0.3, 0.9 and 0.3, becomes a 0.6 x 1.8
        // x 0.6 player-sized box centred on the portal plane, so it straddles it.
        AABB straddling = new AABB(portal.getOriginPos(), portal.getOriginPos()).inflate(0.3, 0.9, 0.3);
        assertTrue(LocalPlayerPortalClip.shouldKeepCollisionForClip(player, portal, straddling));
        // Shifted 1.5 blocks along the portal normal, the box's 0.3 half-depth leaves it well
        // clear of the slab, so collision is no longer kept.
        assertFalse(LocalPlayerPortalClip.shouldKeepCollisionForClip(player, portal, straddling.move(portal.getNormal().scale(1.5))));
    }

    @Test
    void theDoorwayPortalsWeldToAFallingShellAndAreFoundBesideIt() throws Exception {
        openDoorway("Watcher");
        ServerLevel level = host.server.overworld();
        Portal left = portalsOf(level, data).stream().filter(p -> p.portalTag.endsWith(":left")).findFirst().orElseThrow();
        // The first call rests the shell at y 64 and records where the left portal sits. The
        // second call lifts the shell to y 74, and the portal must move by exactly those ten
        // blocks.
        TardisPortalManager.renderFollowFallingExterior(level, data.id(), data.exteriorType(), Direction.NORTH, false, 0.5, 64, 3.5, 0F);
        Vec3 resting = left.getOriginPos();
        TardisPortalManager.renderFollowFallingExterior(level, data.id(), data.exteriorType(), Direction.NORTH, false, 0.5, 74, 3.5, 0F);
        assertEquals(resting.add(0, 10, 0), left.getOriginPos(), "the portal rides ten blocks up with the shell");

        // The cache is cleared so that the nearby search below cannot lean on entries recorded
        // before the move.
        TardisPortalManager.clearClientRenderPortalCache();
        List<Entity> near = new ArrayList<>();
        // The search uses a one-block radius around the raised origin, so the portal is found only
        // if it really moved.
        TardisPortalManager.forEachNearbyTardisPortal(level, resting.add(0, 10, 0), 1.0, near::add);
        assertTrue(near.contains(left));
    }

    @Test
    void lampLightBeyondAnOpenDoorwayIsCarriedToItsNearSide() {
        // No server is started. The mod is loaded and client objects are built directly.
        GameHost.loadMod();
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = new ClientLevel(Level.OVERWORLD, DimensionType.DEFAULT);
        Portal portal = new Portal(Portal.ENTITY_TYPE, level);
        // The tag follows the mod's "gallifreys_legacy:<uuid>:left" form, as used by
        // tardisIdFromPortalTag, so this client portal reads as a TARDIS doorway.
        portal.portalTag = "gallifreys_legacy:" + UUID.randomUUID() + ":left";
        // The portal is 1 wide and 2 tall in the x/y plane, with its origin at z 0. Its
        // destination lies 40 blocks further along z in the same level, next to where the lamp is
        // placed.
        portal.setOrientationAndSize(new Vec3(1, 0, 0), new Vec3(0, 1, 0), 1, 2);
        portal.setOriginPos(new Vec3(0.5, 65, 0));
        portal.setDestination(new Vec3(0.5, 65, 40));
        level.addFreshEntity(portal);
        ClientTardisPortals.note(portal); // as the portal's first client tick does (index mixin)
        // The cabin fire is put at the far end of the portal, at z 40, far from the player.
        level.setBlock(new BlockPos(0, 65, 40), ModBlocks.CABIN_FIRE.get().defaultBlockState(), 3);
        // The client singletons are set for the light bridge and reset in finally, so a failure
        // cannot leave them for other tests.
        try {
            mc.level = level;
            mc.player = new LocalPlayer(level, new GameProfile(UUID.randomUUID(), "Watcher"));
            // The player stands at z 3, on the positive-z side of the opening at z 0.
            mc.player.setPos(0.5, 64, 3);
            PortalLightBridge.clientTick(mc);
            // The block at z 1 is on the player's side of the opening and must receive carried
            // light; the block at z -1 behind the plane must stay at 0.
            assertTrue(PortalLightBridge.blockLight(level, new BlockPos(0, 65, 1)) > 0, "lit in front of the doorway");
            assertEquals(0, PortalLightBridge.blockLight(level, new BlockPos(0, 65, -1)), "nothing leaks behind the opening");
        } finally {
            mc.level = null;
            mc.player = null;
            PortalLightBridge.clear();
            ClientTardisPortals.forget(portal);
        }
    }

    @Test
    void theDoorwayPortalsFollowAFallingShellAndAreThereWhereItLands() throws Exception {
        openDoorway("Faller");
        ServerLevel level = host.server.overworld();
        // For x from -2 to 2 and z from 1 to 5, the layer under the shell at y 63 is removed and
        // stone is placed at y 59, giving the shell a floor to fall onto.
        for (int x = -2; x <= 2; x++) for (int z = 1; z <= 5; z++) {
            level.setBlock(new BlockPos(x, 63, z), Blocks.AIR.defaultBlockState(), 3);
            level.setBlock(new BlockPos(x, 59, z), Blocks.STONE.defaultBlockState(), 3);
        }
        // The player stands in the opened pit, at y 60 in front of the shell.
        player.moveTo(0.5, 60, 1.5, 0f, 0f);
        // 200 ticks allow the fall to finish.
        host.tick(200);
        // The shell lands at y 60, just above the stone at y 59, still at x 0 and z 3.
        assertEquals(new BlockPos(0, 60, 3), data.exteriorPos());
        List<Portal> outside = portalsOf(level, data);
        assertFalse(outside.isEmpty());
        // Every outside portal must lie within 2 blocks of the landed shell's centre.
        assertTrue(outside.stream().allMatch(p -> p.position().distanceTo(data.exteriorPos().getCenter()) < 2), "portals at the landed shell");
    }

    @Test
    void crossPortalBlockActionsNeedAnOpenDoorway() throws Exception {
        // The TARDIS is placed with its doors still shut.
        place("Builder");
        ServerLevel interior = host.server.getLevel(data.interiorDimension());
        BlockPos door = data.interiorDoorPos();
        // The builder stands inside, 2.5 blocks south of the cabin door with yaw 180, facing north
        // toward it.
        player.teleportTo(interior, door.getX() + 0.5, door.getY(), door.getZ() + 2.5, 180f, 0f);
        // post returns the event it was given, so canDo reads the outcome decided by the
        // listeners.
        assertFalse(NeoForge.EVENT_BUS.post(new BlockManipulationServer.CrossPortalInteractionEvent(player)).canDo(), "doors shut");
        // A different op player opens the doors from outside, so the builder stays inside.
        useDoor(host, host.join("Opener", new BlockPos(0, 64, 0), true), data);
        host.tick(3);
        assertTrue(NeoForge.EVENT_BUS.post(new BlockManipulationServer.CrossPortalInteractionEvent(player)).canDo(), "doors open, from inside");
        // At x 5.5 outside, the player is away from the doorway, and no doorway is found for them.
        player.teleportTo(host.server.overworld(), 5.5, 64, 0.5, 0f, 0f);
        assertFalse(NeoForge.EVENT_BUS.post(new BlockManipulationServer.CrossPortalInteractionEvent(player)).canDo(), "from outside no doorway is known");
    }

    @Test
    void doorwayBlocksCannotBeBrokenFromTheFarSide() throws Exception {
        place("Breaker");
        ServerLevel overworld = host.server.overworld();
        // The doors are never opened here. The exterior block is still guarded against a break
        // from across a portal, while an unrelated block at (5, 63, 5) is not.
        assertTrue(TardisImmPtlBreakGuard.shouldBlockCrossPortalBreak(overworld, player, data.exteriorPos()));
        assertFalse(TardisImmPtlBreakGuard.shouldBlockCrossPortalBreak(overworld, player, new BlockPos(5, 63, 5)));
    }

    @Test
    void aUseOnTheCabinDoorSeenThroughItsOpenDoorwayFromBeyondItsReachIsRefused() throws Exception {
        openDoorway("User");
        ServerLevel interior = host.server.getLevel(data.interiorDimension());
        // floor is three blocks south of the cabin door and one block down.
        BlockPos door = data.interiorDoorPos(), floor = door.south(3).below();
        // The hit is on the door's upper block, on its south face.
        BlockHitResult onDoor = new BlockHitResult(Vec3.atCenterOf(door.above()), Direction.SOUTH, door.above(), false);
        // Four blocks south of the door is outside reach, yet the door is still visible through
        // the open doorway.
        player.teleportTo(interior, door.getX() + 0.5, door.getY(), door.getZ() + 4, 180f, 0f);
        assertTrue(TardisImmPtlDoorGuard.shouldBlockDoorUse(interior, player, onDoor));
        // A use on a block other than the door is not refused, even from the same spot.
        assertFalse(TardisImmPtlDoorGuard.shouldBlockDoorUse(interior, player, new BlockHitResult(Vec3.atCenterOf(floor), Direction.UP, floor, false)));
        player.teleportTo(interior, door.getX() + 0.5, door.getY(), door.getZ() + 2.5, 180f, 0f);
        assertFalse(TardisImmPtlDoorGuard.shouldBlockDoorUse(interior, player, onDoor), "within reach the door's panels take the use");
    }

    @Test
    void discardedDoorwayPortalsAreRelinkedWithTheCabinDoorRestoredAndAnAttackOnOneIsCancelled() throws Exception {
        openDoorway("Striker");
        Portal left = portalsOf(host.server.overworld(), data).stream().filter(p -> p.portalTag.endsWith(":left")).findFirst().orElseThrow();
        // Attacking a doorway portal entity is cancelled.
        assertTrue(NeoForge.EVENT_BUS.post(new AttackEntityEvent(player, left)).isCanceled());
        ServerLevel interior = host.server.getLevel(data.interiorDimension());
        // The cabin door block and every portal on both sides are removed together. After three
        // ticks the left portal must exist again and the door block must be back.
        interior.removeBlock(data.interiorDoorPos(), false); // the cabin door lost as well
        portalsOf(interior, data).forEach(Portal::discard);
        portalsOf(host.server.overworld(), data).forEach(Portal::discard);
        host.tick(3);
        assertTrue(portalsOf(host.server.overworld(), data).stream().anyMatch(p -> p.portalTag.endsWith(":left")));
        assertTrue(interior.getBlockState(data.interiorDoorPos()).getBlock() instanceof TardisInteriorDoorBlock, "the purge put the cabin door back");
    }

    @Test
    void thePorchMirrorsTheWorldShellAndItsDoorsWorkTheShell() throws Exception {
        openDoorway("Porcher");
        ServerLevel interior = host.server.getLevel(data.interiorDimension());
        assertEquals(1, host.command(player, "/tardis doorway tucked"));
        host.tick(3);
        BlockPos porch = data.tuckedExteriorPos();
        // The porch shell takes its OPEN_LEFT state from the world shell, which is open at this
        // point.
        assertTrue(interior.getBlockState(porch).getValue(TardisExteriorBlock.OPEN_LEFT), "open like the world shell");
        host.tick(20);
        useDoor(host, player, data); // shut from outside
        host.tick(TardisPortalManager.DOOR_ANIMATION_TICKS + 2);
        assertFalse(interior.getBlockState(porch).getValue(TardisExteriorBlock.OPEN_LEFT));
        // A click on the porch's doors opens the world shell again.
        host.tick(20);
        // The player stands 0.6 blocks north of the porch, facing south with yaw 0, and uses the
        // porch's north face.
        player.teleportTo(interior, porch.getX() + 0.5, porch.getY(), porch.getZ() - 0.6, 0f, 0f);
        host.use(player, porch, Direction.NORTH);
        host.tick(3);
        // The use inside the interior opens the shell in the overworld.
        assertTrue(TardisExteriorBlock.anyDoorOpen(host.server.overworld().getBlockState(data.exteriorPos())));
    }

    @Test
    void theDoorwayModeIsRefusedWithCrewAboardOrInFlight() throws Exception {
        place("Mover");
        ServerLevel interior = host.server.getLevel(data.interiorDimension());
        // The second player is not an op and is moved into the interior, two and a half blocks
        // from the cabin door, so the ship counts as occupied.
        ServerPlayer crew = host.join("Crew", new BlockPos(2, 64, 0), false);
        BlockPos door = data.interiorDoorPos();
        crew.teleportTo(interior, door.getX() + 0.5, door.getY(), door.getZ() + 2.5, 0f, 0f);
        // The refusal returns 0, and the reason reaches the player as a message containing
        // "occupied".
        assertEquals(0, host.command(player, "/tardis doorway tucked"));
        assertTrue(player.received.stream().anyMatch(c -> c.getString().contains("occupied")));
        // The crew member leaves, a destination is set and flight starts, so the next refusal
        // gives "flying" as its reason.
        crew.teleportTo(host.server.overworld(), 2.5, 64, 0.5, 0f, 0f);
        host.command(player, "/tardis controls travel 10 64 10 minecraft:overworld");
        host.command(player, "/tardis controls flight");
        assertEquals(0, host.command(player, "/tardis doorway tucked"));
        assertTrue(player.received.stream().anyMatch(c -> c.getString().contains("flying")));
    }

    @Test
    void aRepeatedTuckedCommandRebuildsABrokenPorch() throws Exception {
        place("Mender");
        ServerLevel interior = host.server.getLevel(data.interiorDimension());
        assertEquals(1, host.command(player, "/tardis doorway tucked"));
        BlockPos porch = data.tuckedExteriorPos();
        // The porch block is deleted while the data still records its position.
        interior.removeBlock(porch, false);
        // Running the tucked command again succeeds and puts the shell block back at the same
        // spot.
        assertEquals(1, host.command(player, "/tardis doorway tucked"));
        assertTrue(interior.getBlockState(porch).getBlock() instanceof TardisExteriorBlock);
    }

    @Test
    void theDoorwayPortalsTakeTheirSizeFromTheShellsPortalMarker() throws Exception {
        openDoorway("Measurer");
        // The factory shell's "main" marker is 12 x 32 px: the two leaves share 0.75 blocks, 2 tall (not the 0.95 x 1.95 config size).
        List<Portal> leaves = portalsOf(host.server.overworld(), data);
        // The widths of both leaves are summed and the heights checked per leaf, each to within
        // 1e-6.
        assertEquals(0.75, leaves.stream().mapToDouble(Portal::getWidth).sum(), 1e-6);
        assertTrue(leaves.stream().allMatch(p -> Math.abs(p.getHeight() - 2.0) < 1e-6));
    }

    /**
     * These fields are set only by place and openDoorway; tests that start their own host keep
     * locals instead.
     */
    private GameHost host;
    private ServerPlayer player;
    private TardisData data;

    /** Starts a server whose op player places a TARDIS. */
    private void place(String name) throws Exception {
        host = GameHost.start(world);
        player = host.join(name, new BlockPos(0, 64, 0), true);
        data = TestShip.place(host, player);
    }

    /** {@link #place}, then the player opens its doors. */
    private void openDoorway(String name) throws Exception {
        place(name);
        useDoor(host, player, data);
        host.tick(3);
    }

    /** The player steps up to the door and right-clicks its upper half. */
    public static InteractionResult useDoor(GameHost host, ServerPlayer player, TardisData data) {
        // The player stands at z 2.4, facing south with yaw 0 toward the shell, and uses its north
        // face. One tick then runs so the use takes effect before the caller ticks further.
        player.moveTo(0.5, 64, 2.4, 0f, 0f);
        InteractionResult result = host.use(player, data.exteriorPos(), Direction.NORTH);
        host.tick();
        return result;
    }

    /**
     * A portal matches when its tag contains the TARDIS id, so ":left", ":entry", ":vestibule" and
     * ":scanner:" portals are all included. Removed portals and untagged ones are skipped, so
     * discarded portals are not counted.
     */
    public static List<Portal> portalsOf(ServerLevel level, TardisData data) {
        List<Portal> out = new ArrayList<>();
        for (Entity e : level.getAllEntities()) {
            if (e instanceof Portal p && !p.isRemoved() && p.portalTag != null && p.portalTag.contains(data.id().toString())) out.add(p);
        }
        return out;
    }

    /**
     * Both static caches are set back to null, so the next availability check is worked out again
     * against the current mod list.
     */
    public static void forgetPortalAvailability() throws Exception {
        field(TardisPortalManager.class, "cachedAvailable").set(null, null);
        field(ImmersivePortalsIntegration.class, "ipLoaded").set(null, null);
    }

    /**
     * getDeclaredField finds only fields declared on owner itself, and throws if the name is not
     * there.
     */
    public static Field field(Class<?> owner, String name) throws Exception {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
