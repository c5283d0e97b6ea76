/*
 * Tests the server-side helpers that the mod's mixins call, calling each helper directly with the
 * arguments its injection point would pass. Most tests build a world in a temporary folder, either
 * with a placed ship or a bare GameHost. While PortalPatchInstallTest.Mods marks "imm_ptl" as
 * loaded, they check the player's extra chunk loaders, posted events, entity positions or returned
 * values. Shared private helpers spawn Immersive Portals portals, feed rendered-portal reports
 * through the network registry, snapshot a player's additional chunk loaders and invoke a mixin's
 * private static handler by reflection. Tests that change global state (a config value,
 * FMLEnvironment.dist, the logger level, System.err) restore it in finally blocks.
 */
package com.garnelia.gallifreyslegacy.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnelia.gallifreyslegacy.console.TestShip;
import com.garnelia.gallifreyslegacy.TardisMod;
import com.garnelia.gallifreyslegacy.block.ShellProjectileStick;
import com.garnelia.gallifreyslegacy.compat.portal.MicImmPtlConfig;
import com.garnelia.gallifreyslegacy.compat.portal.dimensions.CrossingMarks;
import com.garnelia.gallifreyslegacy.compat.portal.dimensions.ImmersivePortalsDimensionBridge;
import com.garnelia.gallifreyslegacy.compat.portal.dimensions.PortalArrivalState;
import com.garnelia.gallifreyslegacy.compat.create.ImmersivePortalsCreateCompat;
import com.garnelia.gallifreyslegacy.compat.portal.dimensions.VanillaCrossingCleanup;
import com.garnelia.gallifreyslegacy.compat.portal.immptl.RenderedPortalReportPayload;
import com.garnelia.gallifreyslegacy.compat.portal.immptl.mixin.ChunkWatchGraceMixin;
import com.garnelia.gallifreyslegacy.compat.portal.immptl.mixin.PerformanceLevelFloorMixin;
import com.garnelia.gallifreyslegacy.compat.portal.immptl.mixin.PortalChunkTicketPaceMixin;
import com.garnelia.gallifreyslegacy.console.TestShip;
import com.garnelia.gallifreyslegacy.host.GameHost;
import com.garnelia.gallifreyslegacy.integration.ImmersivePortalsIntegration;
import com.garnelia.gallifreyslegacy.mixin.immptl.MixinPortalTardisInteractable;
import com.garnelia.gallifreyslegacy.portal.DoorwayPortalsTest;
import com.garnelia.gallifreyslegacy.portal.PortalExitUnstick;
import com.garnelia.gallifreyslegacy.portal.TardisImmPtlBreakGuard;
import com.garnelia.gallifreyslegacy.portal.TardisImmPtlCrossPortalHelper;
import com.garnelia.gallifreyslegacy.portal.TardisPortalEntityReach;
import com.garnelia.gallifreyslegacy.portal.TardisPortalManager;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PortalProcessor;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Portal;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import qouteall.imm_ptl.core.IPPerServerInfo;
import qouteall.imm_ptl.core.chunk_loading.ChunkLoader;
import qouteall.imm_ptl.core.chunk_loading.ImmPtlChunkTracking;
import qouteall.imm_ptl.core.portal.custom_portal_gen.CustomPortalGenManager;

/** The server-side helpers the gameplay mixins call, driven with what each mixin passes at its injection point. */
class PortalServerHelpersTest {
    /**
     * The far side for crossings: the pilot starts where isDimensionChange(player, OVERWORLD) is
     * false, so this key is the one that counts as a real change.
     */
    private static final ResourceKey<Level> INTERIOR =
            ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse("gallifreys_legacy:tardis_interior"));

    /** A block of the game's portal kind (a nether portal, say). */
    private static final class PortalBlock extends Block implements Portal {
        /**
         * Default block properties are enough; what matters is that the block implements the
         * vanilla Portal interface, which is what arrival cooldown checks test for.
         */
        PortalBlock() { super(BlockBehaviour.Properties.of()); }
    }

    @Test
    void anArrowThatHitsTheShellIsSeatedInsideItAndStopped(@TempDir Path world) throws Exception {
        try (TestShip t = TestShip.place(world)) {
            // AbstractArrow is abstract, hence the empty anonymous subclass, and the raw cast lets
            // the ITEM type pass the constructor's generic bound.
            @SuppressWarnings({"unchecked", "rawtypes"})
            AbstractArrow arrow = new AbstractArrow((EntityType) EntityType.ITEM, t.server.overworld()) {};
            // Moving 1.5 blocks per tick towards +z (south), so the nonzero motion shows whether
            // seat stopped the arrow.
            Vec3 flying = new Vec3(0, 0, 1.5);
            arrow.setPos(0.5, 64.5, 2.9);
            arrow.setDeltaMovement(flying);
            // Just short of the shell's north face: the struck point is in the block before it.
            ShellProjectileStick.seat(arrow, new BlockHitResult(new Vec3(0.5, 64.5, 2.97), Direction.NORTH, TestShip.SHELL, false));
            // Traced: the hit point z=2.97 lies in the block before the face, and seat moves the
            // arrow past z=3.0 but short of 3.1, then zeroes its motion.
            assertTrue(arrow.getZ() > 3.0 && arrow.getZ() < 3.1, "seated just inside the shell: " + arrow.position());
            assertEquals(Vec3.ZERO, arrow.getDeltaMovement());

            // Second case: a hit on the top of the grass block at (0,63,-2), not the shell, so
            // seat must leave both position and motion untouched.
            arrow.setPos(0.5, 64.0, -2.0);
            arrow.setDeltaMovement(flying);
            ShellProjectileStick.seat(arrow, new BlockHitResult(new Vec3(0.5, 64.0, -2.0), Direction.UP, new BlockPos(0, 63, -2), false));
            assertEquals(flying, arrow.getDeltaMovement(), "an arrow in the grass is vanilla's");
            assertEquals(-2.0, arrow.getZ());
        }
    }

    @Test
    void portalCrossingPostsTravelOnceACancelRefusesAndArrivalFiresTheChangeAndTidiesPortalState(@TempDir Path world) throws Exception {
        try (TestShip t = TestShip.place(world)) {
            ServerPlayer player = t.pilot;
            // The bridge is on under the default config; the last block of this test switches it
            // off.
            assertTrue(ImmersivePortalsDimensionBridge.enabled());
            // Only a target other than the player's current level counts as a change: INTERIOR
            // yes, OVERWORLD no.
            assertTrue(ImmersivePortalsDimensionBridge.isDimensionChange(player, INTERIOR));
            assertFalse(ImmersivePortalsDimensionBridge.isDimensionChange(player, Level.OVERWORLD));

            // The veto at validatePlayerTeleportationAndGetReason: a cancelling listener refuses the crossing.
            List<EntityTravelToDimensionEvent> refused = t.listen(EntityTravelToDimensionEvent.class, true);
            // The listener was registered with the cancel flag set, so postTravelToDimension
            // returns false, and exactly one event reaches the listener.
            assertFalse(ImmersivePortalsDimensionBridge.postTravelToDimension(player, INTERIOR));
            assertEquals(1, refused.size());
            t.close();

            // Approved: marked, so the change itself (changePlayerDimension HEAD) posts no second event.
            List<EntityTravelToDimensionEvent> travel = t.listen(EntityTravelToDimensionEvent.class);
            // No cancelling listener now, so the crossing is approved and the event names the
            // pilot as its entity.
            assertTrue(ImmersivePortalsDimensionBridge.postTravelToDimension(player, INTERIOR));
            assertSame(player, travel.get(0).getEntity());
            // Marks are per player and per target dimension: a mark for INTERIOR says nothing
            // about OVERWORLD.
            CrossingMarks.mark(player, INTERIOR);
            assertTrue(CrossingMarks.isPending(player, INTERIOR));
            assertFalse(CrossingMarks.isPending(player, Level.OVERWORLD));
            // consume is one-shot: the first call returns true and clears the mark, the second
            // finds nothing.
            assertTrue(CrossingMarks.consume(player, INTERIOR));
            assertFalse(CrossingMarks.consume(player, INTERIOR), "one crossing, one suppressed post");
            CrossingMarks.mark(player, INTERIOR);
            // Five ticks puts the fresh mark past the four-tick window, so consume treats it as
            // absent.
            t.host.tick(5);
            assertFalse(CrossingMarks.consume(player, INTERIOR), "a mark older than 4 ticks is stale");

            // At RETURN: the changed-dimension event, then the arrival hygiene.
            List<PlayerEvent.PlayerChangedDimensionEvent> changed = t.listen(PlayerEvent.PlayerChangedDimensionEvent.class);
            // Posted with the from and to keys passed straight through, which the two asserts
            // below read back.
            ImmersivePortalsDimensionBridge.postPlayerChangedDimension(player, Level.OVERWORLD, INTERIOR);
            assertEquals(Level.OVERWORLD, changed.get(0).getFrom());
            assertEquals(INTERIOR, changed.get(0).getTo());

            // Stands in for portal progress carried over from the level just left; onArrival must
            // clear it.
            player.portalProcess = new PortalProcessor();
            PortalArrivalState.onArrival(player);
            assertNull(player.portalProcess, "the left dimension's portal progress is dropped");
            assertFalse(player.isOnPortalCooldown(), "no cooldown outside a portal block");
            // Flag 2 sends the change to clients without neighbour updates; the portal block now
            // sits in the player's own block, and the second arrival must start the cooldown.
            t.server.overworld().setBlock(player.blockPosition(), new PortalBlock().defaultBlockState(), 2);
            PortalArrivalState.onArrival(player);
            assertTrue(player.isOnPortalCooldown(), "arriving inside a portal block starts the cooldown");

            // The config value is global, so it is reset in finally even if the assert fails,
            // keeping later tests on the enabled bridge.
            MicImmPtlConfig.BRIDGE_DIMENSION_CHANGE_EVENTS.set(false);
            try {
                assertFalse(ImmersivePortalsDimensionBridge.enabled(), "the config switches the bridge off");
            } finally {
                MicImmPtlConfig.BRIDGE_DIMENSION_CHANGE_EVENTS.set(true);
            }
        }
    }

    /**
     * An immutable copy, so the comparison ignores order and the snapshot does not change as
     * tracking changes later; duplicates collapse.
     */
    private static Set<ChunkLoader> loaders(ServerPlayer player) {
        return Set.copyOf(ImmPtlChunkTracking.getPlayerInfo(player).additionalChunkLoaders);
    }

    /**
     * Builds a 1-by-2 portal at (0.5,65,0.5) whose axes are x and y, so its plane is vertical and
     * faces along z. It is added to the level so lookups by UUID find it.
     */
    private static qouteall.imm_ptl.core.portal.Portal portal(ServerLevel level, ResourceKey<Level> to, Vec3 destination) {
        qouteall.imm_ptl.core.portal.Portal portal = new qouteall.imm_ptl.core.portal.Portal(qouteall.imm_ptl.core.portal.Portal.ENTITY_TYPE, level);
        portal.setOriginPos(new Vec3(0.5, 65, 0.5));
        portal.setOrientationAndSize(new Vec3(1, 0, 0), new Vec3(0, 1, 0), 1, 2);
        portal.setDestinationDimension(to);
        portal.setDestination(destination);
        level.addFreshEntity(portal);
        return portal;
    }

    /**
     * Handles the payload on the server as though the player's client had sent it, running the
     * same handler a real report would.
     */
    private static void report(ServerPlayer player, RenderedPortalReportPayload.Entry... entries) {
        NetworkRegistry.handle(new RenderedPortalReportPayload(List.of(entries)), player);
    }

    @Test
    void renderedPortalReportsPinTheFarSidesClampedUntilTheyLapseOrAnEmptyReport(@TempDir Path world) throws Exception {
        // The install step must run before the mod is marked loaded below, so the report handler
        // is wired.
        PortalPatchInstallTest.installWithImmersivePortals();
        try (PortalPatchInstallTest.Mods ignored = new PortalPatchInstallTest.Mods("imm_ptl")) {
            GameHost host = GameHost.start(world);
            ServerPlayer player = host.join("Viewer", new BlockPos(0, 64, 0), false);
            ServerLevel overworld = host.server.overworld();
            // Destination x=1000 lies in chunk 62 (1000 >> 4), z=0 in chunk 0, which is the loader
            // expected below.
            var far = portal(overworld, Level.OVERWORLD, new Vec3(1000, 65, 0));
            var inside = portal(overworld, INTERIOR, new Vec3(0, 65, 0));
            // A random UUID matches no portal, so its entry must be dropped rather than pin
            // anything.
            var bogus = java.util.UUID.randomUUID();

            report(player, new RenderedPortalReportPayload.Entry(Level.OVERWORLD, far.getUUID(), 40, 0),
                    new RenderedPortalReportPayload.Entry(Level.OVERWORLD, inside.getUUID(), 20, 1),
                    new RenderedPortalReportPayload.Entry(Level.OVERWORLD, bogus, 4, 0));
            // Traced: 40 is cut to the cap of 32; the INTERIOR portal's 20 becomes 9 (the interior
            // cap 8 plus 1), centred on chunk (0,0) of the destination dimension.
            assertEquals(Set.of(new ChunkLoader(Level.OVERWORLD, 62, 0, 32), new ChunkLoader(INTERIOR, 0, 0, 9)), loaders(player),
                    "radius capped at 32; an interior view at 8 (+1); an unknown portal pins nothing");

            // At tick 200 only the far portal is reported again. Its radius 1 fits inside the
            // existing 32 window, so no new loader appears, and the interior pin, unreported since
            // tick 0, is still held.
            host.tick(200);
            report(player, new RenderedPortalReportPayload.Entry(Level.OVERWORLD, far.getUUID(), 1, 0));
            assertEquals(Set.of(new ChunkLoader(Level.OVERWORLD, 62, 0, 32), new ChunkLoader(INTERIOR, 0, 0, 9)), loaders(player),
                    "a smaller window inside the pinned one reuses it");
            // At tick 320 the interior pin, last reported 320 ticks ago, is gone while the far
            // one, refreshed 120 ticks ago, stays. So a pin outlives 200 ticks but not 320.
            host.tick(120);
            assertEquals(Set.of(new ChunkLoader(Level.OVERWORLD, 62, 0, 32)), loaders(player), "the unreported pin lapsed");

            report(player);
            assertTrue(loaders(player).isEmpty(), "an empty report drops every pin");
        }
    }

    @Test
    void anEntityPressedIntoTheWallBehindATardisPortalIsSteppedOutButNotRightAfterItsHop(@TempDir Path world) throws Exception {
        try (PortalPatchInstallTest.Mods ignored = new PortalPatchInstallTest.Mods("imm_ptl")) {
            GameHost host = GameHost.start(world);
            ServerPlayer player = host.join("Walker", new BlockPos(0, 64, 0), false);
            ServerLevel overworld = host.server.overworld();
            // The destination is far away, and the origin is moved to (0.5,65,0), so the plane
            // lies at z=0. With axes x and y, its front (the normal) points towards +z.
            var mouth = portal(overworld, Level.OVERWORLD, new Vec3(0, 65, 100));
            mouth.setOriginPos(new Vec3(0.5, 65, 0));
            // The tag carries the mod's namespace, which is what lets the exit helper take this
            // portal as one of its own.
            mouth.portalTag = "gallifreys_legacy:test:left";
            // A stone column at z=-1, from y=64 to 66, is the wall directly behind the plane.
            for (int y = 64; y <= 66; y++) overworld.setBlock(new BlockPos(0, y, -1), Blocks.STONE.defaultBlockState(), 2);

            // Right after a hop through the portal (the teleport mixin's call) the entity is left alone.
            player.moveTo(0.5, 64, -0.5, 0f, 0f);
            // Records the hop, so the unstick right after it is inside the grace period and must
            // leave the player where they are.
            PortalExitUnstick.onPortalTeleport(player);
            PortalExitUnstick.unstick(player);
            assertEquals(-0.5, player.getZ(), "grace ticks after the hop");

            // Twenty ticks outlast the grace period, so the next unstick acts.
            host.tick(20);
            PortalExitUnstick.unstick(player);
            // The player, inside the stone at z=-0.5, is moved to the +z side of the plane. It
            // lands between 0.28 and 0.5, roughly half a player width in front of z=0.
            assertTrue(player.getZ() > 0.28 && player.getZ() < 0.5, "stepped out in front of the plane: " + player.position());
        }
    }

    /** A ship placed with Immersive Portals loaded (the caller's {@code Mods}), its doors opened by the pilot. */
    private static TestShip openShip(Path world) throws Exception {
        // The pilot opens the doors, and three ticks let the doorway portals spawn before callers
        // look for them.
        TestShip ship = TestShip.place(world);
        DoorwayPortalsTest.useDoor(ship.host, ship.pilot, ship.data);
        ship.host.tick(3);
        return ship;
    }

    private static qouteall.imm_ptl.core.portal.Portal doorway(TestShip ship) {
        // Takes the first of this ship's portals in the overworld; callers rely on openShip having
        // spawned at least one.
        return DoorwayPortalsTest.portalsOf(ship.host.server.overworld(), ship.data).get(0);
    }

    /** Runs the mixin's own static handler, as Mixin would at its injection point. */
    private static Object handler(Class<?> mixin, String name, Class<?> type, Object argument) throws Exception {
        // getDeclaredMethod finds private handlers, and setAccessible lets the test call them. The
        // null receiver works only because the handler is static; an exception it throws comes
        // back wrapped in InvocationTargetException.
        Method method = mixin.getDeclaredMethod(name, type);
        method.setAccessible(true);
        return method.invoke(null, argument);
    }

    @Test
    void chunkTicketWorkWaitsOutADistanceManagerUpdateAndTheLevelTicks(@TempDir Path world) throws Exception {
        try (PortalPatchInstallTest.Mods ignored = new PortalPatchInstallTest.Mods("imm_ptl")) {
            TestShip ship = openShip(world);
            ServerPlayer pilot = ship.pilot;
            // DistanceManager.runAllUpdates, wrapped: a release asked for inside it waits for the tick's flush.
            TardisPortalManager.onDistanceManagerUpdateBegin();
            TardisPortalManager.releaseChronologyChunkLoaders(ship.host.server, ship.data.id());
            TardisPortalManager.onDistanceManagerUpdateEnd();
            assertFalse(loaders(pilot).isEmpty(), "no ticket change inside the update");
            // The queued release is applied on the next server tick, which empties the pilot's
            // loaders.
            ship.host.tick();
            assertTrue(loaders(pilot).isEmpty());

            // MinecraftServer.tickChildren HEAD and RETURN: the same while the levels tick.
            TardisPortalManager.setLevelsTicking(true);
            TardisPortalManager.ensureDoorwayChunkLoaders(pilot, ship.data);
            TardisPortalManager.setLevelsTicking(false);
            assertTrue(loaders(pilot).isEmpty(), "no ticket change while the levels tick");
            ship.host.tick();
            assertFalse(loaders(pilot).isEmpty());
        }
    }

    @Test
    void theShutdownDrainPrepStripsPortalChunkLoadersOncePerServerRun(@TempDir Path world) throws Exception {
        try (PortalPatchInstallTest.Mods ignored = new PortalPatchInstallTest.Mods("imm_ptl")) {
            TestShip ship = openShip(world);
            assertFalse(loaders(ship.pilot).isEmpty());
            // stopServer, before its first drain check.
            ImmersivePortalsIntegration.forceChunkDrainPrep(ship.host.server);
            assertTrue(loaders(ship.pilot).isEmpty());
            // A loader is added by hand to see whether a second prep call strips again; it does
            // not, since the strip happens once per run.
            ImmPtlChunkTracking.addPerPlayerAdditionalChunkLoader(ship.pilot, new ChunkLoader(INTERIOR, 0, 0, 2));
            ImmersivePortalsIntegration.forceChunkDrainPrep(ship.host.server);
            assertFalse(loaders(ship.pilot).isEmpty(), "one strip until the next server start");
        }
    }

    @Test
    void tardisPortalsAreGuardedExceptWhileTheManagerRemovesThem(@TempDir Path world) throws Exception {
        try (PortalPatchInstallTest.Mods ignored = new PortalPatchInstallTest.Mods("imm_ptl")) {
            TestShip ship = openShip(world);
            // Entity.hurt / discard / remove HEAD: guarded for our portals, and removal is not allowed now.
            assertTrue(TardisPortalManager.isTardisPortalEntity(doorway(ship)));
            assertFalse(TardisPortalManager.isTardisPortalEntity(portal(ship.host.server.overworld(), Level.OVERWORLD, Vec3.ZERO)));
            // Outside the manager's own removal, the flag is false, so guarded portals refuse
            // hurt, discard and remove.
            assertFalse(TardisPortalManager.isAllowingPortalRemoval());

            List<Boolean> allowed = new ArrayList<>();
            // Records the removal flag at the moment each TARDIS portal leaves its level; other
            // entities leaving are ignored.
            java.util.function.Consumer<EntityLeaveLevelEvent> leave = e -> {
                if (TardisPortalManager.isTardisPortalEntity(e.getEntity())) allowed.add(TardisPortalManager.isAllowingPortalRemoval());
            };
            NeoForge.EVENT_BUS.addListener(EntityLeaveLevelEvent.class, leave);
            try {
                // The pilot uses the door again after 20 ticks to close it, then the animation
                // length plus two ticks lets the removal finish.
                ship.host.tick(20);
                DoorwayPortalsTest.useDoor(ship.host, ship.pilot, ship.data);
                ship.host.tick(TardisPortalManager.DOOR_ANIMATION_TICKS + 2);
            } finally {
                // The bus is static and shared, so the listener is removed even on failure,
                // keeping it out of other tests.
                NeoForge.EVENT_BUS.unregister(leave);
            }
            // Four portals left and every one saw the flag set, so each removal went through the
            // manager.
            assertEquals(List.of(true, true, true, true), allowed, "closing the doors removes all four portals itself");
        }
    }

    @Test
    void everyImmersivePortalIgnoresPistonsAndContraptions(@TempDir Path world) throws Exception {
        try (PortalPatchInstallTest.Mods ignored = new PortalPatchInstallTest.Mods("imm_ptl")) {
            GameHost host = GameHost.start(world);
            ServerPlayer player = host.join("Pusher", new BlockPos(0, 64, 0), false);
            // Entity.getPistonPushReaction and AbstractContraptionEntity.canCollideWith HEAD.
            assertTrue(ImmersivePortalsCreateCompat.isImmersivePortalEntity(portal(host.server.overworld(), Level.OVERWORLD, Vec3.ZERO)));
            assertFalse(ImmersivePortalsCreateCompat.isImmersivePortalEntity(player));
        }
    }

    @Test
    void aCrossPortalBreakOfTheShellOrTheInteriorDoorIsRefused(@TempDir Path world) throws Exception {
        // Unlike its neighbours, this test runs without the imm_ptl mod marked, so the guard is
        // checked on its own.
        TestShip ship = TestShip.place(world);
        // BlockManipulationServer.doProcessPlayerAction HEAD, with the redirected world and block.
        assertTrue(TardisImmPtlBreakGuard.shouldBlockCrossPortalBreak(ship.host.server.overworld(), ship.pilot, ship.data.exteriorPos()));
        assertTrue(TardisImmPtlBreakGuard.shouldBlockCrossPortalBreak(ship.interior, ship.pilot, ship.data.interiorDoorPos()));
        assertFalse(TardisImmPtlBreakGuard.shouldBlockCrossPortalBreak(ship.host.server.overworld(), ship.pilot, new BlockPos(0, 63, 0)));
    }

    @Test
    void reachIntoTheInteriorIsGrantedOnlyWhileTheDoorwayIsOpen(@TempDir Path world) throws Exception {
        try (PortalPatchInstallTest.Mods ignored = new PortalPatchInstallTest.Mods("imm_ptl")) {
            TestShip ship = openShip(world);
            // Two blocks south of the interior door, beyond the doorway as seen from outside.
            BlockPos inside = ship.data.interiorDoorPos().south(2);
            // BlockManipulationServer.canPlayerReach HEAD: the player outside, the block beyond the doorway.
            assertTrue(TardisImmPtlCrossPortalHelper.shouldAllowCrossPortalBlockAction(ship.pilot, ship.data.interiorDimension(), inside));
            // The door is used again after 20 ticks, and the wait for the closing animation
            // ensures the doorway is gone before reach is checked again.
            ship.host.tick(20);
            DoorwayPortalsTest.useDoor(ship.host, ship.pilot, ship.data);
            ship.host.tick(TardisPortalManager.DOOR_ANIMATION_TICKS + 2);
            assertFalse(TardisImmPtlCrossPortalHelper.shouldAllowCrossPortalBlockAction(ship.pilot, ship.data.interiorDimension(), inside));
        }
    }

    @Test
    void aUseAimedThroughTheDoorwayFacesThePlayerAlongTheirLookInside(@TempDir Path world) throws Exception {
        try (PortalPatchInstallTest.Mods ignored = new PortalPatchInstallTest.Mods("imm_ptl")) {
            GameHost host = GameHost.start(world);
            // The shell is set down facing east, towards its owner; the cabin door faces south.
            ServerPlayer owner = host.join("Owner", new BlockPos(4, 64, 3), true);
            // Yaw 90 faces west (-x), so the owner looks towards x=0, where the shell is placed.
            owner.moveTo(4.5, 64, 3.5, 90f, 0f);
            host.hold(owner, "gallifreys_legacy:tardis_exterior");
            host.use(owner, new BlockPos(0, 63, 3), Direction.UP);
            // Twenty-five ticks let the placed shell settle before it is used.
            host.tick(25);
            // Empty hands, so the use below opens the doors instead of placing something.
            host.hold(owner, "air");
            owner.moveTo(1.6, 64, 3.5, 90f, 0f);
            host.use(owner, TestShip.SHELL, Direction.EAST);
            host.tick(3);
            // ServerPlayerGameMode.useItemOn HEAD in the interior level: looking west outside is looking south inside.
            TardisPortalEntityReach.Aim aim = TardisPortalEntityReach.aim(owner, 5.5);
            assertTrue(aim.destDim().location().getPath().startsWith("tardis_"), aim.toString());
            // Yaw 0 is south (+z): the westward look outside becomes a southward look through the
            // south-facing cabin door.
            assertEquals(0f, TardisPortalEntityReach.yawOf(aim.destLook()), 1e-3);
        }
    }

    @Test
    void doorwayPortalsAreInteractableScannersAreNotAndNeitherCarriesItsOwnFallingShell(@TempDir Path world) throws Exception {
        try (PortalPatchInstallTest.Mods ignored = new PortalPatchInstallTest.Mods("imm_ptl")) {
            TestShip ship = openShip(world);
            var door = doorway(ship);
            // The handlers are private statics on the mixin class, so handler() reaches them by
            // reflection; results come back boxed, hence comparing with true and false.
            Class<?> flags = MixinPortalTardisInteractable.class;
            // Portal.isInteractable / isInteractableBy / canTeleportEntity HEAD.
            assertEquals(true, handler(flags, "isTardisDoorwayPortal", qouteall.imm_ptl.core.portal.Portal.class, door));
            var scanner = portal(ship.host.server.overworld(), Level.OVERWORLD, Vec3.ZERO);
            // The scanner tag is the mod's scanner prefix followed by this ship's id.
            scanner.portalTag = "gallifreys_legacy:scanner:" + ship.data.id();
            assertEquals(true, handler(flags, "isScannerPortal", qouteall.imm_ptl.core.portal.Portal.class, scanner));
            // A scanner is a portal of the ship but must not count as a doorway.
            assertEquals(false, handler(flags, "isTardisDoorwayPortal", qouteall.imm_ptl.core.portal.Portal.class, scanner));
        }
    }

    @Test
    void immersivePortalsChunkStabilityFloors() throws Exception {
        // The return values of getDelayUnloadGenerationForPlayer, the PerformanceLevel ranges and flushThrottling's 4.
        assertEquals(4, handler(ChunkWatchGraceMixin.class, "mic$floorUnloadGrace", int.class, 1));
        assertEquals(9, handler(ChunkWatchGraceMixin.class, "mic$floorUnloadGrace", int.class, 9));
        // A visible portal range of 3 is raised to 8, an indirect range of 0 to 2, and an indirect
        // loading cap of 16 to 32.
        assertEquals(8, handler(PerformanceLevelFloorMixin.class, "mic$floorVisiblePortalRange", int.class, 3));
        assertEquals(2, handler(PerformanceLevelFloorMixin.class, "mic$floorIndirectVisiblePortalRange", int.class, 0));
        assertEquals(32, handler(PerformanceLevelFloorMixin.class, "mic$floorIndirectLoadingRadiusCap", int.class, 16));
        // This handler is an instance method, so the empty anonymous subclass supplies an instance
        // to call it on.
        Method pace = PortalChunkTicketPaceMixin.class.getDeclaredMethod("gallifreys$loadViewedChunksFaster", int.class);
        pace.setAccessible(true);
        // The throttle of 4 comes back as 48, pacing loads of viewed chunks faster.
        assertEquals(48, pace.invoke(new PortalChunkTicketPaceMixin() {}, 4));
    }

    @Test
    void aVanillaDimensionChangeTakesThePlayerOffThePortalTrackersUnlessCustomPortalGenRuns(@TempDir Path world) throws Exception {
        try (PortalPatchInstallTest.Mods ignored = new PortalPatchInstallTest.Mods("imm_ptl")) {
            TestShip ship = openShip(world);
            IPPerServerInfo info = IPPerServerInfo.of(ship.host.server);
            // ServerPlayer.changeDimension HEAD.
            info.customPortalGenManager = new CustomPortalGenManager();
            VanillaCrossingCleanup.onBeforeVanillaDimensionChange(ship.pilot);
            assertFalse(loaders(ship.pilot).isEmpty(), "custom portal generation keeps its own trackers");
            // Once the manager is cleared, the same call removes the player from the portal
            // trackers. The order matters: the loaders must survive the first call for this check
            // to mean anything.
            info.customPortalGenManager = null;
            VanillaCrossingCleanup.onBeforeVanillaDimensionChange(ship.pilot);
            assertTrue(loaders(ship.pilot).isEmpty());
        }
    }

    @Test
    void aPlayerJoiningADedicatedServerIsLoggedWithTheRenderModsTheirClientMayLoad(@TempDir Path world) throws Exception {
        GameHost host = GameHost.start(world);
        // The logger's level is read and changed by reflection so debug output is printed. The old
        // level is saved first and restored below.
        Field logLevel = TardisMod.LOGGER.getClass().getDeclaredField("currentLogLevel");
        logLevel.setAccessible(true);
        int level = logLevel.getInt(TardisMod.LOGGER);
        // System.err and FMLEnvironment.dist are global, so both are saved before being replaced.
        PrintStream err = System.err;
        Dist dist = FMLEnvironment.dist;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Marking "create" as loaded makes it the only render compat mod named in the expected
        // line.
        try (PortalPatchInstallTest.Mods ignored = new PortalPatchInstallTest.Mods("create")) {
            logLevel.setInt(TardisMod.LOGGER, org.slf4j.event.Level.DEBUG.toInt());
            // Captures everything written to System.err during the join, where the debug line is
            // printed.
            System.setErr(new PrintStream(out, true, StandardCharsets.UTF_8));
            // The join line is only logged on a dedicated server.
            FMLEnvironment.dist = Dist.DEDICATED_SERVER;
            host.join("Remote", new BlockPos(0, 64, 0), false);
        } finally {
            System.setErr(err);
            FMLEnvironment.dist = dist;
            logLevel.setInt(TardisMod.LOGGER, level);
        }
        // Passing the whole captured output as the message shows what was logged if the expected
        // line is missing.
        assertTrue(out.toString(StandardCharsets.UTF_8).contains("Player Remote joined — client may load render compat mods: create"), out.toString(StandardCharsets.UTF_8));
    }
}
