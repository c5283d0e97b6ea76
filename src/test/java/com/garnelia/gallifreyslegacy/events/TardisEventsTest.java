/*
 * Checks the mod's game-event handlers against a ship that TestShip places in a temporary world.
 * The tests cover breaking and placing blocks at the shell and the interior doorway, a trapdoor
 * under the shell, empty-hand door clicks sent from client to server, blasts against the hull,
 * rescue of a player on login, server start and stop, datapack reloads and config reloads. Each
 * test posts events straight onto NeoForge.EVENT_BUS or the mod bus, then reads blocks, saved data
 * or static caches to see the result. Process-wide state that a test adds, such as console actions
 * or the door depth setting, is undone in a finally block.
 */
package com.garnelia.gallifreyslegacy.events;

import static org.junit.jupiter.api.Assertions.*;

import com.garnelia.gallifreyslegacy.TardisMod;
import com.garnelia.gallifreyslegacy.console.TestShip;
import com.garnelia.gallifreyslegacy.api.TardisApi;
import com.garnelia.gallifreyslegacy.api.TardisHandle;
import com.garnelia.gallifreyslegacy.api.console.ConsoleAction;
import com.garnelia.gallifreyslegacy.api.console.TardisConsoleApi;
import com.garnelia.gallifreyslegacy.api.spi.TardisExtensions;
import com.garnelia.gallifreyslegacy.api.tardis.Tardis;
import com.garnelia.gallifreyslegacy.block.TardisExteriorBlock;
import com.garnelia.gallifreyslegacy.config.TardisConfig;
import com.garnelia.gallifreyslegacy.content.TardisExteriorRegistry;
import com.garnelia.gallifreyslegacy.data.TardisData;
import com.garnelia.gallifreyslegacy.data.TardisSavedData;
import com.garnelia.gallifreyslegacy.flight.FastReturnScheduler;
import com.garnelia.gallifreyslegacy.hull.HullState;
import com.garnelia.gallifreyslegacy.model.TardisDoorsGeoComposer;
import com.garnelia.gallifreyslegacy.portal.TardisPortalManager;
import com.garnelia.gallifreyslegacy.registry.ModAttachments;
import com.garnelia.gallifreyslegacy.host.GameHost;
import com.mojang.authlib.GameProfile;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.ExplosionDamageCalculator;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.config.ConfigTracker;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TardisEventsTest {
    @TempDir
    Path world;
    /**
     * Fixture that holds the server, host, pilot and ship id for the ship placed for this test;
     * every test reaches the world through it.
     */
    TestShip t;
    TardisHandle handle;
    ServerLevel interior;

    @BeforeEach
    void place() throws Exception {
        t = TestShip.place(world);
        // orElseThrow makes setup fail at once if the placed ship cannot be found through the
        // public API. The interior level is then found from the handle's dimension.
        handle = TardisApi.getTardis(t.server, t.id).orElseThrow();
        interior = t.server.getLevel(handle.interiorDimension());
    }

    @AfterEach
    void close() {
        t.close();
    }

    /**
     * The pilot stands inside, half a block into the door column and three blocks south of it.
     * breakBlock must report failure and the door must keep the very same BlockState instance. A
     * grass block broken by a fresh player two blocks away must not be cancelled, so the guard
     * only covers the ship's own blocks.
     */
    @Test
    void doorwayPartsAndShellsCannotBeBrokenButOtherBlocksCan() {
        BlockPos door = handle.interiorDoorPos();
        BlockState doorState = interior.getBlockState(door);
        t.pilot.teleportTo(interior, door.getX() + 0.5, door.getY(), door.getZ() + 3.5, 0f, 0f);
        assertFalse(t.host.breakBlock(t.pilot, door));
        assertSame(doorState, interior.getBlockState(door));
        BlockState shell = t.server.overworld().getBlockState(TestShip.SHELL);
        // The shell break is posted directly as an event rather than through breakBlock, and its
        // cancelled flag is the result checked.
        assertTrue(NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(t.server.overworld(), TestShip.SHELL, shell, t.pilot)).isCanceled(),
                "a shell cannot be broken from its interior");
        BlockPos grass = new BlockPos(10, 63, 10);
        assertFalse(NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(t.server.overworld(), grass,
                t.server.overworld().getBlockState(grass), t.host.join("Digger", new BlockPos(10, 64, 12), false))).isCanceled());
    }

    /**
     * The trapdoor takes the place of the block directly beneath the shell. Using its top face
     * must return FAIL.
     */
    @Test
    void aTrapdoorUnderARestingShellDoesNotOpen() {
        BlockPos ground = TestShip.SHELL.below();
        t.server.overworld().setBlock(ground, new TrapDoorBlock(BlockBehaviour.Properties.of()).defaultBlockState(), 2);
        assertEquals(InteractionResult.FAIL, t.host.use(t.pilot, ground, Direction.UP));
    }

    @Test
    void anEmptyHandRightClickOnAirAtTheShellDoorOpensItOnTheServer() {
        // The game posts RightClickEmpty on the client only; what the client sends reaches the server.
        t.pilot.moveTo(0.5, 64, 2.4, 0f, 0f);
        // A separate client-side player shares the server pilot's UUID and position, because
        // RightClickEmpty is only posted for a LocalPlayer.
        LocalPlayer client = new LocalPlayer(new ClientLevel(Level.OVERWORLD, DimensionType.DEFAULT), new GameProfile(t.pilot.getUUID(), "Pilot"));
        client.moveTo(0.5, 64, 2.4, 0f, 0f);
        // Drains anything already queued for the server, so the loop below handles only the
        // payloads this click produced.
        PacketDistributor.takeSentToServer();
        NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickEmpty(client, InteractionHand.MAIN_HAND));
        // Each captured payload is handled as if the server pilot had sent it, which mimics its
        // arrival on the server.
        for (CustomPacketPayload sent : PacketDistributor.takeSentToServer()) NetworkRegistry.handle(sent, t.pilot);
        // One host tick runs before the shell's door state is read.
        t.host.tick();
        assertTrue(TardisExteriorBlock.anyDoorOpen(t.server.overworld().getBlockState(TestShip.SHELL)));
    }

    /**
     * The cell above the shell holds a proxy block. A slab used on the west face of the stone to
     * its east would land in that cell. The use must FAIL and the proxy's state instance must be
     * untouched.
     */
    @Test
    void aSlabPlacedAgainstTheShellIntoItsCellIsRefused() {
        BlockPos cell = TestShip.SHELL.above(), beside = cell.east();
        t.server.overworld().setBlock(beside, Blocks.STONE.defaultBlockState(), 3);
        BlockState proxy = t.server.overworld().getBlockState(cell);
        t.pilot.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(new BlockItem(Blocks.SPRUCE_SLAB, new Item.Properties())));
        assertEquals(InteractionResult.FAIL, t.host.use(t.pilot, beside, Direction.WEST));
        assertSame(proxy, t.server.overworld().getBlockState(cell));
    }

    @Test
    void aBlockPlacedOnTopOfTheShellGoesAboveItAndTheTardisStays() {
        // Two blocks above the shell; its state is captured before the use so the assertion can
        // check that the clicked block itself was not replaced.
        BlockPos top = TestShip.SHELL.above(2);
        BlockState proxy = t.server.overworld().getBlockState(top);
        t.pilot.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(new BlockItem(Blocks.STONE, new Item.Properties())));
        t.host.use(t.pilot, top, Direction.UP);
        assertSame(proxy, t.server.overworld().getBlockState(top));
        // The ship's saved record must still exist after the placement.
        assertTrue(TardisSavedData.get(t.server.overworld()).get(t.id).isPresent());
    }

    @Test
    void aBlockAPlayerPlacesIntoTheDoorwayIsTakenBackOut() {
        // The proxy sits one block above the interior door. The pilot stands at door height, three
        // blocks south of it, within reach.
        BlockPos proxy = handle.interiorDoorPos().above();
        BlockState proxyState = interior.getBlockState(proxy);
        t.pilot.teleportTo(interior, proxy.getX() + 0.5, proxy.getY() - 1, proxy.getZ() + 3.5, 0f, 0f);
        t.pilot.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(new BlockItem(Blocks.STONE, new Item.Properties())));
        // Against the wall beside it, so the stone would go into the proxy's own cell.
        assertEquals(InteractionResult.FAIL, t.host.use(t.pilot, proxy.west(), Direction.EAST));
        // The same state instance means no stone was left in the proxy's cell.
        assertSame(proxyState, interior.getBlockState(proxy));
    }

    @Test
    void explosionsDamageTheHullAndSpareDoorwayParts() {
        // The HullState object is read once, and its fields are read again after each blast. The
        // checks therefore depend on the saved data updating this same instance. Health and
        // shields are summed, so damage counts whichever of the two absorbs it.
        HullState hull = TardisSavedData.get(t.server.overworld()).get(t.id).orElseThrow().hull();
        float before = hull.health + hull.shields;
        // A power 4 blast at (2, 64, 3), a few blocks from the shell.
        t.server.overworld().explode(null, null, null, 2, 64, 3, 4f, false, Level.ExplosionInteraction.TNT);
        assertTrue(hull.health + hull.shields < before, "a nearby blast damages the hull");
        float far = hull.health + hull.shields;
        // At (30, 64, 30) the blast leaves the hull sum equal. The block below it still turns to
        // air, so only the hull handling ignores far blasts, not ordinary block damage.
        t.server.overworld().explode(null, null, null, 30, 64, 30, 4f, false, Level.ExplosionInteraction.TNT);
        assertEquals(far, hull.health + hull.shields, "a far blast does not");
        assertTrue(t.server.overworld().getBlockState(new BlockPos(30, 63, 30)).isAir(), "but breaks the floor under it");

        // A blast inside the cabin whose calculator lets every block explode (as some mods' do) spares the doorway.
        BlockPos door = handle.interiorDoorPos();
        BlockState doorState = interior.getBlockState(door);
        ExplosionDamageCalculator everything = new ExplosionDamageCalculator() {
            @Override public Optional<Float> getBlockExplosionResistance(Explosion e, BlockGetter l, BlockPos p, BlockState s, FluidState f) { return Optional.empty(); }
        };
        float cabin = hull.health + hull.shields;
        // The power 2 blast sits 2.5 blocks south of the door inside the cabin. The door state
        // must survive, yet the hull sum must still drop.
        interior.explode(null, null, everything, door.getX() + 0.5, door.getY(), door.getZ() + 2.5, 2f, false, Level.ExplosionInteraction.TNT);
        assertSame(doorState, interior.getBlockState(door));
        assertTrue(hull.health + hull.shields < cabin, "a blast inside the cabin reaches the hull");
    }

    @Test
    void joinClearsAStaleOwnedTardisAndRescuesFromTheVoid() {
        // The fresh player carries an owned-ship id that matches no ship and starts 20 blocks
        // below the interior's minimum build height.
        GameProfile profile = new GameProfile(UUID.randomUUID(), "Faller");
        ServerPlayer faller = new ServerPlayer(t.server, interior, profile);
        faller.setData(ModAttachments.OWNED_TARDIS, UUID.randomUUID());
        faller.moveTo(0.5, interior.getMinBuildHeight() - 20, 0.5, 0f, 0f);
        t.server.getPlayerList().placeNewPlayer(faller);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(faller));
        // The stale owned id is reset to the empty UUID marker on login.
        assertEquals(ModAttachments.EMPTY_UUID, faller.getData(ModAttachments.OWNED_TARDIS));
        assertTrue(faller.getY() >= interior.getMinBuildHeight(), "rescued on join");
        // The rescue puts the player exactly at the door's Y, to within 1e-6, and more than one
        // block south of the door.
        assertEquals(handle.interiorDoorPos().getY(), faller.getY(), 1e-6);
        assertTrue(faller.getZ() > handle.interiorDoorPos().getZ() + 1, "rescued in front of the south-facing door, on the console's side");

        // A second fall, 5 blocks below the floor, is corrected within ten ticks with no login
        // event. fallDistance is reset to 0 as well.
        faller.teleportTo(interior, 0.5, interior.getMinBuildHeight() - 5, 0.5, 0f, 0f);
        t.host.tick(10);
        assertEquals(handle.interiorDoorPos().getY(), faller.getY(), 1e-6, "rescued by the tick check");
        assertEquals(0f, faller.fallDistance);
    }

    @Test
    void serverStartWritesTheDefaultInteriorAndStopResetsConsoleCycles() throws Exception {
        // The default interior file is written under the world folder at server start, before any
        // test code runs.
        assertTrue(Files.exists(world.resolve("generated/gallifreys_legacy/structures/interiors/defaults/classic.nbt")));
        List<ResourceLocation> ids = List.of(TardisMod.id("test/cycle_a"), TardisMod.id("test/cycle_b"));
        for (ResourceLocation id : ids) {
            // Two throwaway actions that always succeed. The assertions below expect cycleNext to
            // return them in registration order.
            TardisConsoleApi.register(new ConsoleAction() {
                public ResourceLocation id() { return id; }
                public Component displayName() { return Component.literal(id.getPath()); }
                public boolean execute(MinecraftServer server, Tardis tardis, ServerPlayer player) { return true; }
            });
        }
        try {
            assertEquals(ids.get(0), TardisConsoleApi.cycleNext(t.server, t.id, t.pilot).orElse(null).id());
            assertEquals(ids.get(1), TardisConsoleApi.cycleNext(t.server, t.id, t.pilot).orElse(null).id());
            // Stopping and stopped events are both posted. The next cycle then starts again at
            // cycle_a instead of going on past cycle_b.
            NeoForge.EVENT_BUS.post(new ServerStoppingEvent(t.server));
            NeoForge.EVENT_BUS.post(new ServerStoppedEvent(t.server));
            assertEquals(ids.get(0), TardisConsoleApi.cycleNext(t.server, t.id, t.pilot).orElse(null).id());
        } finally {
            // Unregisters through the extensions registry in finally, so a failed assertion does
            // not leave these actions registered for later tests.
            ids.forEach(TardisExtensions.CONSOLE_ACTIONS::unregister);
        }
    }

    /**
     * The first stopping event clears a pending fast return. A second stopping event in the same
     * server run leaves a newly scheduled one pending. The explicit cancel at the end removes it,
     * because no later stop will.
     */
    @Test
    void stoppingReleasesTheRuntimeStateOnceARun() {
        TardisData data = TardisSavedData.get(t.server.overworld()).get(t.id).orElseThrow();
        FastReturnScheduler.schedule(t.server, data, t.pilot);
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(t.server));
        assertFalse(FastReturnScheduler.isPending(t.id));
        FastReturnScheduler.schedule(t.server, data, t.pilot);
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(t.server));
        assertTrue(FastReturnScheduler.isPending(t.id), "a second stop in the same run releases nothing");
        FastReturnScheduler.cancel(t.id);
    }

    @Test
    void reloadListenerRegistersDatapackExteriorsAndDropsThemAgain() throws Exception {
        Path pack = world.resolve("pack");
        // An empty JSON object is enough to define the exterior testpack:police in this folder
        // pack.
        Files.createDirectories(pack.resolve("data/testpack/tardis_exteriors"));
        Files.writeString(pack.resolve("data/testpack/tardis_exteriors/police.json"), "{}");
        // The folder or archive the mod's classes load from. It is included in both reloads so the
        // mod's own data stays present and only the test pack changes between them.
        Path classes = Path.of(TardisMod.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        ResourceLocation police = ResourceLocation.fromNamespaceAndPath("testpack", "police");
        reload(ResourceManager.ofFolders(PackType.SERVER_DATA, List.of(classes, pack)));
        assertTrue(TardisExteriorRegistry.get(police).isPresent());
        reload(ResourceManager.ofFolders(PackType.SERVER_DATA, List.of(classes)));
        // The second reload, without the pack, must remove the exterior the first one added.
        assertTrue(TardisExteriorRegistry.get(police).isEmpty());
    }

    /**
     * Posts AddReloadListenerEvent to collect the listeners the mod adds, then runs each
     * ResourceManagerReloadListener synchronously on the given data. Listeners of any other kind
     * are skipped, so only simple listeners take part in these reloads.
     */
    private void reload(ResourceManager data) {
        AddReloadListenerEvent event = NeoForge.EVENT_BUS.post(new AddReloadListenerEvent(t.server.registryAccess()));
        for (var listener : event.getListeners()) {
            if (listener instanceof ResourceManagerReloadListener simple) simple.onResourceManagerReload(data);
        }
    }

    /**
     * Gets the portal profile cache and the door geometry cache through reflection and seeds each
     * with a stale entry. Only a server-config reload that sees a changed door depth may clear
     * them. For example, depth d stays d, so the entries stay; depth d becomes d + 1.0 with a
     * common-config event, so they stay; the server-config event that follows clears both.
     */
    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    void doorDepthChangeDropsDoorGeometryAndPortalProfileCaches() throws Exception {
        Map profiles = staticMap(TardisPortalManager.class, "PROFILE_CACHE");
        Map bakes = staticMap(TardisDoorsGeoComposer.class, "BAKE_CACHE");
        ModConfig server = ConfigTracker.INSTANCE.configs().stream().filter(c -> c.getSpec() == TardisConfig.SERVER_SPEC).findFirst().orElseThrow();
        ModConfig common = ConfigTracker.INSTANCE.configs().stream().filter(c -> c.getSpec() == TardisConfig.COMMON_SPEC).findFirst().orElseThrow();
        double depth = TardisConfig.INTERIOR_DOOR_DEPTH.get();
        var modBus = GameHost.loadMod().getEventBus();
        try {
            // Posted before the stale entries go in, so whatever this reload does to the caches
            // cannot affect the check that follows.
            modBus.post(new ModConfigEvent.Reloading(server));
            profiles.put(TardisMod.id("test"), "stale");
            bakes.put(TardisMod.id("test"), "stale");
            modBus.post(new ModConfigEvent.Reloading(server));
            assertTrue(profiles.containsKey(TardisMod.id("test")), "an unchanged depth keeps the caches");
            TardisConfig.INTERIOR_DOOR_DEPTH.set(depth + 1.0);
            modBus.post(new ModConfigEvent.Reloading(common));
            assertTrue(profiles.containsKey(TardisMod.id("test")), "other configs are ignored");
            modBus.post(new ModConfigEvent.Reloading(server));
            assertFalse(profiles.containsKey(TardisMod.id("test")));
            assertFalse(bakes.containsKey(TardisMod.id("test")));
        } finally {
            // Restores the depth and reloads once more, so the handler has seen the original value
            // again before other tests run.
            TardisConfig.INTERIOR_DOOR_DEPTH.set(depth);
            modBus.post(new ModConfigEvent.Reloading(server));
        }
    }

    /**
     * getDeclaredField looks only at fields declared on owner itself, not inherited ones.
     * get(null) works because the field is static. The cast is unchecked, and a field that is not
     * a Map throws ClassCastException.
     */
    private static Map<?, ?> staticMap(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return (Map<?, ?>) field.get(null);
    }
}
