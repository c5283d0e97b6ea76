/*
 * Tests the collision shapes the shell, door and console blocks take from their geo models. It
 * covers the proxy blocks stacked above a placed shell for its height, door leaves that fill the
 * doorway closed and swing out when open, and shapes turning with the facing. It also covers an
 * API-registered exterior with its own geo, console proxies, and the shell's lift on thin covers.
 * Further tests cover the half-block grid shift of an edge click, walking into closed and open
 * shells, and a data pack's shell geo taking over on reload and going away with it. Shapes are
 * tested through the block-local helpers at the end.
 */
package com.garnelia.gallifreyslegacy.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnelia.gallifreyslegacy.TardisMod;
import com.garnelia.gallifreyslegacy.api.TardisApi;
import com.garnelia.gallifreyslegacy.block.TardisConsoleBlock;
import com.garnelia.gallifreyslegacy.block.TardisConsoleProxyBlock;
import com.garnelia.gallifreyslegacy.block.TardisDoorProxyBlock;
import com.garnelia.gallifreyslegacy.block.TardisExteriorBlock;
import com.garnelia.gallifreyslegacy.console.TestShip;
import com.garnelia.gallifreyslegacy.content.TardisExteriorRegistry;
import com.garnelia.gallifreyslegacy.data.TardisData;
import com.garnelia.gallifreyslegacy.host.GameHost;

import com.garnelia.gallifreyslegacy.TardisMod;
import com.garnelia.gallifreyslegacy.content.TardisContentLoaderTest;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The shell, door and console geometry read from the geo files, as the placed blocks use it, and the shell's rest on thin covers. */
class ShellGeometryTest {
    @TempDir
    Path world;

    @Test
    void placedShellGetsItsProxiesAndTheDoorwayOpensWithTheDoors() throws Exception {
        GameHost host = GameHost.start(world);
        ServerPlayer player = host.join("Builder", new BlockPos(0, 64, 0), true);
        // The ground is at y 63, so the shell's door block stands at y 64 facing the player.
        TardisData data = TestShip.place(host, player, new BlockPos(0, 63, 3));
        ServerLevel level = host.server.overworld();
        BlockPos door = data.exteriorPos();
        assertEquals(Direction.NORTH, level.getBlockState(door).getValue(TardisExteriorBlock.FACING), "door faces the placer");
        // The factory shell is three blocks tall: two proxies stand on the door block.
        assertTrue(level.getBlockState(door.above()).getBlock() instanceof TardisDoorProxyBlock);
        assertTrue(level.getBlockState(door.above(2)).getBlock() instanceof TardisDoorProxyBlock);
        // A fourth block up is not a proxy, so the shell is exactly three blocks tall.
        assertFalse(level.getBlockState(door.above(3)).getBlock() instanceof TardisDoorProxyBlock);

        // Closed, the door leaves (grafted from the doors template at the shell's doors bone) fill the front.
        Vec3 inDoorway = new Vec3(0.5, 0.5, 0.06);
        assertTrue(contains(collision(level, door), inDoorway));
        assertTrue(contains(collision(level, door), new Vec3(0.5, 0.5, 0.95)), "back wall");

        // Stands at z 2.4, just north of the shell's block row, to click the doors.
        player.moveTo(0.5, 64, 2.4, 0f, 0f);
        // consumesAction shows the click was taken as a door use.
        assertTrue(host.use(player, door, Direction.NORTH).consumesAction());
        // One tick passes before the open state and shape are read.
        host.tick();
        BlockState open = level.getBlockState(door);
        assertTrue(open.getValue(TardisExteriorBlock.OPEN_LEFT) && open.getValue(TardisExteriorBlock.OPEN_RIGHT));
        assertFalse(contains(collision(level, door), inDoorway), "open leaves swing out of the doorway");
        assertTrue(contains(collision(level, door), new Vec3(0.5, 0.5, 0.95)), "back wall");
    }

    @Test
    void anApiExteriorWithItsOwnGeoIsHitAndOpensLikeTheFactoryShell() throws Exception {
        GameHost host = GameHost.start(world);
        ServerPlayer player = host.join("Builder", new BlockPos(0, 64, 0), true);
        TardisData data = TestShip.place(host, player, new BlockPos(0, 63, 3));
        // Registers a new exterior id that points at the factory shell's own geo file.
        ResourceLocation own = TardisApi.exteriorBuilder(TardisMod.id("exteriors/test_own_geo"))
                .geo(TardisMod.id("geo/exteriors/factory/shell.geo.json")).register();
        try {
            // setExterior reports true when the ship's exterior was switched.
            assertTrue(TardisApi.setExterior(host.server, data.id(), own));
            ServerLevel level = host.server.overworld();
            BlockPos door = data.exteriorPos();
            assertTrue(contains(collision(level, door), new Vec3(0.5, 0.5, 0.95)), "back wall");
            player.moveTo(0.5, 64, 2.4, 0f, 0f);
            assertTrue(host.use(player, door, Direction.NORTH).consumesAction());
            assertTrue(level.getBlockState(door).getValue(TardisExteriorBlock.OPEN_LEFT));
        } finally {
            // Unregistered in finally, so a failed assertion still leaves no test exterior behind.
            TardisExteriorRegistry.unregister(own);
        }
    }

    @Test
    void shellPlacedFacingWestTurnsItsGeometryWithIt() throws Exception {
        GameHost host = GameHost.start(world);
        ServerPlayer player = host.join("Builder", new BlockPos(0, 64, 0), true);
        // Yaw -90 faces east; the shell placed at x 3 turns its door west, back toward the player.
        player.moveTo(0.5, 64, 0.5, -90f, 0f); // looking east
        TardisData data = TestShip.place(host, player, new BlockPos(3, 63, 0));
        ServerLevel level = host.server.overworld();
        BlockPos door = data.exteriorPos();
        assertEquals(Direction.WEST, level.getBlockState(door).getValue(TardisExteriorBlock.FACING));
        VoxelShape shape = collision(level, door);
        // Facing west, the door sits at local x 0.06, the back wall at x 0.95 and a side wall at z
        // 0.06, with nothing in the middle.
        assertTrue(contains(shape, new Vec3(0.06, 0.5, 0.5)), "door on the west side");
        assertTrue(contains(shape, new Vec3(0.95, 0.5, 0.5)), "back wall on the east side");
        assertTrue(contains(shape, new Vec3(0.5, 0.5, 0.06)), "side wall on the north side");
        assertFalse(contains(shape, new Vec3(0.5, 0.5, 0.5)), "hollow inside");
    }

    @Test
    void interiorConsoleTakesItsCollisionAndCellsFromItsModel() throws Exception {
        GameHost host = GameHost.start(world);
        ServerPlayer player = host.join("Pilot", new BlockPos(0, 64, 0), true);
        TardisData data = TestShip.place(host, player, new BlockPos(0, 63, 3));
        ServerLevel interior = host.server.getLevel(data.interiorDimension());
        BlockPos console = null;
        // Scans a box around the interior's origin; if several consoles were found, the last one
        // would be kept.
        for (BlockPos p : BlockPos.betweenClosed(new BlockPos(-8, 55, -12), new BlockPos(8, 70, 8))) {
            if (interior.getBlockState(p).getBlock() instanceof TardisConsoleBlock) console = p.immutable();
        }
        assertTrue(console != null, "the interior has a console");
        VoxelShape shape = collision(interior, console);
        assertFalse(shape.isEmpty());
        // The console model is wider and taller than one block (an empty model gives one full
        // block and no more): proxies carry the rest.
        assertTrue(interior.getBlockState(console.east()).getBlock() instanceof TardisConsoleProxyBlock);
        assertTrue(interior.getBlockState(console.above(2)).getBlock() instanceof TardisConsoleProxyBlock);
    }

    @Test
    void aShellPlacedOnCarpetRestsOnItsTopAndDeepSnowUnderItIsCapped() throws Exception {
        GameHost host = GameHost.start(world);
        ServerPlayer player = host.join("Builder", new BlockPos(0, 64, 0), true);
        // Covers y 64 from x -2 to 2 and z 1 to 5, then places the shell on top of the cover at
        // (0, 64, 3).
        cover(host, Blocks.WHITE_CARPET.defaultBlockState());
        TardisData data = TestShip.place(host, player, new BlockPos(0, 64, 3));
        // The expected lift is one minus the cover's height: carpet is 1/16 tall, giving 15/16;
        // below, seven snow layers are 7/8, giving 1/8.
        assertEquals(15.0 / 16.0, TardisExteriorShapes.restLift(host.server.overworld(), data.exteriorPos()), 1e-9);

        // A second host in its own folder, so its world is kept apart from the first.
        host = GameHost.start(world.resolve("snowy"));
        player = host.join("Builder", new BlockPos(0, 64, 0), true);
        // Eight layers of snow make a full block.
        cover(host, Blocks.SNOW.defaultBlockState().setValue(SnowLayerBlock.LAYERS, 8));
        data = TestShip.place(host, player, new BlockPos(0, 64, 3));
        // Under the shell the snow is cut to seven layers.
        assertEquals(7, host.server.overworld().getBlockState(data.exteriorPos().below()).getValue(SnowLayerBlock.LAYERS));
        assertEquals(1.0 / 8.0, TardisExteriorShapes.restLift(host.server.overworld(), data.exteriorPos()), 1e-9);
    }

    /** A right-click of the exterior item on the top of the ground at {@code at}: where on the face decides the grid step. */
    private static String placeAt(GameHost host, ServerPlayer player, Vec3 at) {
        host.hold(player, "gallifreys_legacy:tardis_exterior");
        // The hit block is half a block below the clicked point, so a click at y 64 names the
        // ground block at y 63.
        BlockHitResult hit = new BlockHitResult(at, Direction.UP, BlockPos.containing(at.x, at.y - 0.5, at.z), false);
        var stack = player.getItemInHand(InteractionHand.MAIN_HAND);
        stack.getItem().useOn(new UseOnContext(host.server.overworld(), player, InteractionHand.MAIN_HAND, stack, hit));
        // Returns the player's last chat message; callers match the translation key at its end.
        return player.received.get(player.received.size() - 1).getString();
    }

    @Test
    void anEdgeClickShiftsTheShellHalfABlockUnlessTheShiftedShellWouldClipABlock() throws Exception {
        GameHost host = GameHost.start(world);
        ServerPlayer player = host.join("Builder", new BlockPos(0, 64, 0), true);
        // A click at x 0.95, near the edge of block 0, places the shell shifted left.
        assertTrue(placeAt(host, player, new Vec3(0.95, 64, 3.5)).endsWith("exterior_grid.left]"));
        ServerPlayer other = host.join("Other", new BlockPos(10, 64, 0), true);
        // Stone at (11, 64, 3) sits where the shifted shell would reach, so the same edge click at
        // x 10.95 places it centred.
        host.server.overworld().setBlock(new BlockPos(11, 64, 3), Blocks.STONE.defaultBlockState(), 3);
        assertTrue(placeAt(host, other, new Vec3(10.95, 64, 3.5)).endsWith("exterior_grid.centred]"), "the clear spot instead");
    }

    @Test
    void aClosedShellStopsSomeoneWalkingIntoItAndAnOpenOneLetsThemIn() throws Exception {
        GameHost host = GameHost.start(world);
        ServerPlayer player = host.join("Walker", new BlockPos(0, 64, 0), true);
        TardisData data = TestShip.place(host, player, new BlockPos(0, 63, 3));
        player.moveTo(0.5, 64, 1.5, 0f, 0f);
        // Without the shell, moving 2.5 from z 1.5 would reach z 4.0; the closed doors stop the
        // player short of z 3.
        player.move(MoverType.SELF, new Vec3(0, 0, 2.5));
        assertTrue(player.getZ() < 3, "stopped at the doors: " + player.getZ());
        player.moveTo(0.5, 64, 2.4, 0f, 0f);
        host.use(player, data.exteriorPos(), Direction.NORTH);
        host.tick();
        player.moveTo(0.5, 64, 1.5, 0f, 0f);
        player.move(MoverType.SELF, new Vec3(0, 0, 2.5));
        // Past z 3.2 means the player entered the shell's block through the open doorway.
        assertTrue(player.getZ() > 3.2, "in through the doorway: " + player.getZ());
    }

    @Test
    void aDataPackShellGeoTakesOverOnReloadWithItsUvWarningsAndGoesWithThePack(@TempDir Path pack) throws Exception {
        GameHost host = GameHost.start(world);
        ServerPlayer player = host.join("Builder", new BlockPos(0, 64, 0), true);
        // Locates the classes folder on disk to read the shell geo file shipped under assets.
        Path classes = Path.of(TardisMod.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        String shell = "gallifreys_legacy/geo/exteriors/factory/shell.geo.json";
        // The pack's shell is a block taller (64 px), and one cube reads its UVs past the 64 x 64 texture.
        String json = Files.readString(classes.resolve("assets/" + shell))
                .replace("48", "64").replaceFirst("\\[\\s*0,\\s*0\\s*\\]", "[200, 0]");
        // Written under data/ in the pack, the path the reload reads it from.
        Files.createDirectories(pack.resolve("data/" + shell).getParent());
        Files.writeString(pack.resolve("data/" + shell), json);
        TardisContentLoaderTest.reload(host, pack);
        assertTrue(TardisGeoValidator.validate().stream().anyMatch(f -> f.level() == TardisGeoValidator.Level.WARN
                && f.geo().getPath().startsWith("exteriors/factory")), "the validator warns of the UVs");
        BlockPos door = TestShip.place(host, player, new BlockPos(0, 63, 3)).exteriorPos();
        // A proxy three blocks above the door means the pack's shell is four blocks tall.
        assertTrue(host.server.overworld().getBlockState(door.above(3)).getBlock() instanceof TardisDoorProxyBlock, "four blocks tall");

        // Reloading without the pack brings back the shipped geo.
        TardisContentLoaderTest.reload(host);
        ServerPlayer other = host.join("Other", new BlockPos(10, 64, 0), true);
        TestShip.place(host, other, new BlockPos(10, 63, 3));
        // y 67 is three blocks above the new shell's door block (ground at y 63), so no proxy
        // there means three blocks tall again.
        assertFalse(host.server.overworld().getBlockState(new BlockPos(10, 67, 3)).getBlock() instanceof TardisDoorProxyBlock, "three again");
    }

    /** Lays this cover on the grass around the spot where the shell goes. */
    private static void cover(GameHost host, BlockState state) {
        // Sets the 5 x 5 blocks at y 64 with flag 3, which updates neighbours and sends the change
        // to clients.
        for (BlockPos p : BlockPos.betweenClosed(-2, 64, 1, 2, 64, 5)) host.server.overworld().setBlock(p, state, 3);
    }


    private static VoxelShape collision(ServerLevel level, BlockPos pos) {
        // The shape is in block-local coordinates, so callers test points between 0 and 1.
        return level.getBlockState(pos).getCollisionShape(level, pos);
    }

    private static boolean contains(VoxelShape shape, Vec3 local) {
        // AABB.contains treats each box's maximum faces as outside, so points are kept off the box
        // edges.
        return shape.toAabbs().stream().anyMatch(b -> b.contains(local));
    }

}
