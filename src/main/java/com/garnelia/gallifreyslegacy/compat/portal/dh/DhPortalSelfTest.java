/*
 * Runs a scripted client-side test, armed by an environment variable, that drives the integrated
 * server through commands to build a portal, logs how many Portal entities the client sees, takes
 * screenshots with the distantHorizonsInPortalViews option set, and then stops the game.
 * registerIfRequested hooks tick onto every client tick. tick counts ticks while a world is loaded
 * and either follows a fixed timeline or hands off to tickShot. Commands and the spot search are
 * queued onto the server thread, and the found spot comes back through the volatile shotSpot
 * field, which tickShot polls. All state is static.
 */
package com.garnelia.gallifreyslegacy.compat.portal.dh;

import com.garnelia.gallifreyslegacy.compat.portal.MicImmPtlConfig;
import com.mojang.logging.LogUtils;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;

import qouteall.imm_ptl.core.portal.Portal;

public final class DhPortalSelfTest {

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String LOG_PREFIX = "[Make it Compatible: Immersive Portals / DH portal self-test] ";

    /**
     * Client ticks since a world was last seen loaded; it drops to 0 whenever level or player is
     * null, so every stage below is timed from entering the world.
     */
    private static int ticks;
    /**
     * Counts ticks spent on a screen with no world loaded and is never reset, so the 40-tick
     * cadence in clickThroughScreens carries across screen changes.
     */
    private static int screenTicks;
    /**
     * These flags stay true once set, so the one-off steps they guard do not repeat when ticks
     * restarts after re-entering a world.
     */
    private static boolean portalMade;
    private static boolean shotTaken;

    private DhPortalSelfTest() {
    }

    /**
     * Does nothing unless MICIMMPTL_DH_PORTAL_SELF_TEST is non-blank; its trimmed, lower-cased
     * value becomes mode. The value "shot" selects tickShot; otherwise "on" sets the option true
     * and any other value sets it false.
     */
    public static void registerIfRequested() {
        String env = System.getenv("MICIMMPTL_DH_PORTAL_SELF_TEST");
        if (env == null || env.isBlank()) {
            return;
        }
        mode = env.trim().toLowerCase(Locale.ROOT);
        LOGGER.info(LOG_PREFIX + "ARMED, option forced {}.", mode);
        // Listens on the post phase of every client tick, and nothing removes the listener, so the
        // test runs until minecraft.stop().
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) -> tick());
    }

    private static void tick() {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        LocalPlayer player = minecraft.player;
        if (level == null || player == null) {
            ticks = 0; // restart the timeline for (re)entering the world
            clickThroughScreens(minecraft);
            return;
        }
        ticks++;

        // In shot mode the default timeline below is skipped entirely.
        if ("shot".equals(mode)) {
            tickShot(minecraft, level, player);
            return;
        }

        // The catch takes any Throwable, so a failed config write is only logged and the timeline
        // still goes on.
        if (ticks == 20) {
            try {
                MicImmPtlConfig.DISTANT_HORIZONS_IN_PORTAL_VIEWS.set("on".equals(mode));
                LOGGER.info(LOG_PREFIX + "distantHorizonsInPortalViews = {}",
                    MicImmPtlConfig.distantHorizonsInPortalViews());
            } catch (Throwable t) {
                LOGGER.warn(LOG_PREFIX + "could not set the option: {}", t.toString());
            }
        }

        // Lift the player to y 160 facing north and switch to spectator mode.
        int px = (int) Math.floor(player.getX());
        // Floor keeps negative coordinates on the player's block, e.g. x -0.3 gives -1 where an
        // int cast would give 0. Both values are recomputed every tick.
        int pz = (int) Math.floor(player.getZ());
        // In the tp arguments, yaw -180 faces north and pitch 5 tilts the view slightly downward.
        if (ticks == 60) {
            runServerCommand(player, String.format(Locale.ROOT,
                "tp @s %d 160 %d -180 5", px, pz));
            runServerCommand(player, "gamemode spectator");
        }

        // Two marker armor stands anchor the portal's ends; the destination lies 30 blocks
        // further north and 30 blocks higher.
        if (ticks == 100 && !portalMade) {
            // Example: with px 10 and pz 20, the source anchor sits at (10, 160, 14), six blocks
            // north of the player, and the destination at (10, 190, -16).
            portalMade = true;
            runServerCommand(player, String.format(Locale.ROOT,
                "summon armor_stand %d 160 %d {Rotation:[-180f,0f],Invisible:1b,NoGravity:1b,Marker:1b,"
                    + "Tags:[\"%s\"]}", px, pz - 6, FROM_TAG));
            runServerCommand(player, String.format(Locale.ROOT,
                "summon armor_stand %d 190 %d {Rotation:[-180f,0f],Invisible:1b,NoGravity:1b,Marker:1b,"
                    + "Tags:[\"%s\"]}", px, pz - 36, TO_TAG));
            // limit=1 makes each selector pick a single anchor even if several stands carry the
            // tag.
            String portalCmd = "portal cb_make_portal 12 7 @e[tag=" + FROM_TAG + ",limit=1] @e[tag="
                + TO_TAG + ",limit=1]";
            LOGGER.info(LOG_PREFIX + "making the portal: /{}", portalCmd);
            runServerCommand(player, portalCmd);
        }

        // Fires at ticks 200, 300, 400 and so on. The location list stops growing once it passes
        // 200 characters, while the count still covers every Portal entity.
        if (ticks > 100 && ticks % 100 == 0) {
            int portals = 0;
            StringBuilder where = new StringBuilder();
            for (Entity entity : level.entitiesForRendering()) {
                if (entity instanceof Portal portal) {
                    portals++;
                    if (where.length() < 200) {
                        where.append(' ').append(portal.getOriginPos())
                            .append("->").append(portal.getDestPos());
                    }
                }
            }
            LOGGER.info(LOG_PREFIX + "tick {}: {} portal entities{}; player at {} looking {}",
                ticks, portals, where, player.position(), player.getRotationVector());
        }

        // The single screenshot is named after mode, e.g. dh-portal-on.png, and is written under
        // the game directory; the callback logs the message that Screenshot.grab reports.
        if (ticks == 3100 && !shotTaken) {
            shotTaken = true;
            String name = "dh-portal-" + mode + ".png";
            Screenshot.grab(minecraft.gameDirectory, name, minecraft.getMainRenderTarget(),
                message -> LOGGER.info(LOG_PREFIX + "screenshot: {}", message.getString()));
            LOGGER.info(LOG_PREFIX + "screenshot requested: {}", name);
        }

        // Stops the game 60 ticks after the screenshot request.
        if (ticks == 3160) {
            LOGGER.info(LOG_PREFIX + "done; closing the game.");
            minecraft.stop();
        }
    }

    /**
     * Shot mode: with the option on and the GUI hidden, builds an obsidian frame with a portal
     * at a spot found by {@link #findShotSpot(LocalPlayer)}, points the player at it, takes two
     * screenshots and closes the game. If MICIMMPTL_DH_SHOT_CLEAR is set, that region is
     * filled with air first.
     */
    private static void tickShot(Minecraft minecraft, ClientLevel level, LocalPlayer player) {
        // Shot mode forces the option on regardless of the mode value, and hides the GUI so it
        // does not appear in the screenshots.
        if (ticks == 20) {
            try {
                MicImmPtlConfig.DISTANT_HORIZONS_IN_PORTAL_VIEWS.set(true);
            } catch (Throwable t) {
                LOGGER.warn(LOG_PREFIX + "could not set the option: {}", t.toString());
            }
            minecraft.options.hideGui = true;
        }
        // Fixes the time and weather so the view holds still between shots, and removes any tagged
        // anchor stands and all portal entities already present before a new portal is built.
        if (ticks == 40) {
            for (String command : new String[]{
                "gamemode spectator", "time set 4500", "weather clear",
                "gamerule doDaylightCycle false", "gamerule doWeatherCycle false",
                "kill @e[type=minecraft:armor_stand,tag=" + FROM_TAG + "]",
                "kill @e[type=minecraft:armor_stand,tag=" + TO_TAG + "]",
                "kill @e[type=immersive_portals:portal]"}) {
                runServerCommand(player, command);
            }
            // The value is appended verbatim to fill, so it must hold the six coordinates of a
            // region, e.g. "0 60 0 20 80 20".
            String clear = System.getenv("MICIMMPTL_DH_SHOT_CLEAR");
            if (clear != null && !clear.isBlank()) {
                runServerCommand(player, "fill " + clear.trim() + " minecraft:air");
            }
        }
        // Asks for the spot only once; the result arrives later from the server thread through
        // shotSpot.
        if (ticks == 80 && !shotSpotAsked) {
            shotSpotAsked = true;
            findShotSpot(player);
        }
        // Waits for both a found spot and tick 120. Setting shotPortalTick makes this block run
        // once and starts the shot timeline; if no spot ever arrives, nothing below runs.
        if (shotSpot != null && shotPortalTick < 0 && ticks >= 120) {
            shotPortalTick = ticks;
            final int gx = shotSpot[0];
            final int h = shotSpot[1];
            final int gz = shotSpot[2];
            // An obsidian frame in the x = gx plane, hollowed out inside.
            runServerCommand(player, String.format(Locale.ROOT, "fill %d %d %d %d %d %d minecraft:obsidian",
                gx, h, gz - 4, gx, h + 9, gz + 3));
            // The obsidian spans y h to h+9 and z gz-4 to gz+3, a 10 by 8 slab. Clearing y h+1 to
            // h+8 and z gz-3 to gz+2 leaves a one-block rim around an 8 tall, 6 wide opening.
            runServerCommand(player, String.format(Locale.ROOT, "fill %d %d %d %d %d %d minecraft:air",
                gx, h + 1, gz - 3, gx, h + 8, gz + 2));
            // Portal anchors: one in the frame, the other 60 blocks west at y 230.
            runServerCommand(player, String.format(Locale.ROOT,
                "summon minecraft:armor_stand %.1f %d %.1f {Rotation:[90f,0f],Invisible:1b,NoGravity:1b,"
                    + "Marker:1b,Tags:[\"%s\"]}", gx + 0.5, h + 5, gz + 0.0, FROM_TAG));
            // The source anchor (gx+0.5, h+5, gz) is the opening's centre, since the opening's
            // block edges run from y h+1 to h+9 and from z gz-3 to gz+3. Yaw 90 turns both anchors
            // to face west.
            runServerCommand(player, String.format(Locale.ROOT,
                "summon minecraft:armor_stand %.1f %d %.1f {Rotation:[90f,0f],Invisible:1b,NoGravity:1b,"
                    + "Marker:1b,Tags:[\"%s\"]}", gx - 60 + 0.5, 230, gz + 0.0, TO_TAG));
            // The arguments 6 and 8 equal the width and height of the opening cleared above.
            runServerCommand(player, "portal cb_make_portal 6 8 @e[tag=" + FROM_TAG
                + ",limit=1] @e[tag=" + TO_TAG + ",limit=1]");
            // Server tasks run in the order they were queued, so the portal command has already
            // seen the anchors before they are killed.
            runServerCommand(player, "kill @e[type=minecraft:armor_stand,tag=" + FROM_TAG + "]");
            runServerCommand(player, "kill @e[type=minecraft:armor_stand,tag=" + TO_TAG + "]");
            // Stand the player east of the frame, looking at the portal's centre from eye height.
            double vx = gx + 9.5;
            double vy = h + 2.0;
            double vz = gz + 2.0;
            double dx = (gx + 0.5) - vx;
            double dy = (h + 5.0) - (vy + 1.62);
            double dz = gz - vz;
            // With dx = -9 and dz = -2, yaw = atan2(9, -2) ≈ 102.5°, a little north of due west.
            // Here dy = 1.38 and the horizontal distance is about 9.22, so pitch ≈ -8.5°, looking
            // slightly upward.
            double viewYaw = Math.toDegrees(Math.atan2(-dx, dz));
            double viewPitch = -Math.toDegrees(Math.atan2(dy,
                Math.sqrt(dx * dx + dz * dz)));
            runServerCommand(player, String.format(Locale.ROOT, "tp @s %.2f %.2f %.2f %.1f %.1f",
                vx, vy, vz, viewYaw, viewPitch));
        }
        // Log the portal count every 200 ticks after the portal was made.
        if (shotPortalTick > 0 && (ticks - shotPortalTick) % 200 == 0) {
            int portals = 0;
            for (Entity entity : level.entitiesForRendering()) {
                if (entity instanceof Portal) {
                    portals++;
                }
            }
            LOGGER.info(LOG_PREFIX + "shot: tick {} after the portal, {} portal entities, player at {}",
                ticks - shotPortalTick, portals, player.position());
        }
        // Two screenshots, 800 and 1200 ticks after the portal, then close the game.
        if (shotPortalTick > 0) {
            int since = ticks - shotPortalTick;
            if (since == 800 || since == 1200) {
                String name = "dh-portal-shot-" + (since == 800 ? 1 : 2) + ".png";
                Screenshot.grab(minecraft.gameDirectory, name, minecraft.getMainRenderTarget(),
                    message -> LOGGER.info(LOG_PREFIX + "screenshot: {}", message.getString()));
            }
            if (since == 1260) {
                LOGGER.info(LOG_PREFIX + "done; closing the game.");
                minecraft.stop();
            }
        }
    }

    /**
     * Finds the frame spot on the server thread: searches rings of growing radius around the
     * player, up to 120 blocks in steps of 3, for level, open ground at heights 62 to 110.
     * The first two passes want sand, the last also takes grass; the first pass also wants
     * terrain at least seven blocks higher somewhere behind the frame. Without a hit, the
     * frame goes where the player stands.
     */
    private static void findShotSpot(LocalPlayer player) {
        // With no integrated server, shotSpot stays null and tickShot never builds the frame.
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            return;
        }
        // The search reads the server level, so it runs as a queued task on the server thread; the
        // LocalPlayer supplies only the UUID used to find the matching ServerPlayer.
        server.execute(() -> {
            ServerPlayer serverPlayer = server.getPlayerList().getPlayer(player.getUUID());
            if (serverPlayer == null) {
                return;
            }
            ServerLevel world = serverPlayer.serverLevel();
            int cx = serverPlayer.getBlockX();
            int cz = serverPlayer.getBlockZ();
            int[] found = null;
            // Optional area to skip, from MICIMMPTL_DH_SHOT_AVOID as x,z,radius.
            int[] avoid = null;
            try {
                String env = System.getenv("MICIMMPTL_DH_SHOT_AVOID");
                if (env != null && !env.isBlank()) {
                    String[] parts = env.split(",");
                    // Example: "100,-40,16" skips candidates within 15 blocks of (100, -40) on
                    // each axis. Because each axis is tested separately with a strict <, the
                    // skipped area is a square.
                    avoid = new int[]{Integer.parseInt(parts[0].trim()),
                        Integer.parseInt(parts[1].trim()), Integer.parseInt(parts[2].trim())};
                }
            } catch (RuntimeException ignored) {
                // An unparsable avoid list is no avoid list.
            }
            // Passes loosen step by step: pass 0 needs sand plus high terrain behind, pass 1 needs
            // sand only, and pass 2 takes sand or grass. The label lets a hit leave all four loops
            // at once.
            pass: for (int pass = 0; pass < 3 && found == null; pass++) {
                for (int r = 0; r <= 120; r += 3) {
                    for (int ox = -r; ox <= r; ox += 3) {
                        for (int oz = -r; oz <= r; oz += 3) {
                            // Only points on the square ring of radius r are tested, e.g. r = 3
                            // gives the 8 points around the centre and r = 0 gives the centre
                            // alone.
                            if (Math.max(Math.abs(ox), Math.abs(oz)) != r) {
                                continue; // ring interiors were tested at smaller radii
                            }
                            int gx = cx + ox;
                            int gz = cz + oz;
                            if (avoid != null && Math.abs(gx - avoid[0]) < avoid[2]
                                && Math.abs(gz - avoid[1]) < avoid[2]) {
                                continue;
                            }
                            // The heightmap gives the first free y above the ground, so isGround
                            // checks the block at h-1, and the frame's lowest row sits at h.
                            int h = groundHeight(world, gx, gz);
                            if (h < 62 || h > 110 || !isGround(world, gx, h, gz, pass < 2)) {
                                continue;
                            }
                            // Level along the frame, and no wall or drop in front of it.
                            boolean flat = true;
                            // Along the frame's plane, from gz-5 to gz+5, which is wider than the
                            // frame's 8 blocks, the ground may differ from h by at most one.
                            for (int d = -5; d <= 5 && flat; d++) {
                                flat = Math.abs(groundHeight(world, gx, gz + d) - h) <= 1;
                            }
                            // For 11 blocks east, where the viewer will stand at gx+9.5, the
                            // ground may rise at most one block or fall at most four.
                            for (int d = 1; d <= 11 && flat; d++) {
                                int ahead = groundHeight(world, gx + d, gz) - h;
                                flat = ahead <= 1 && ahead >= -4;
                            }
                            if (flat && pass == 0) {
                                flat = false;
                                // Pass 0 only: some column 8 to 30 blocks west, checked every 2
                                // blocks, must reach h+7 or more. MOTION_BLOCKING counts leaves
                                // here, unlike groundHeight.
                                for (int d = 8; d <= 30 && !flat; d += 2) {
                                    flat = world.getHeight(Heightmap.Types.MOTION_BLOCKING,
                                        gx - d, gz) >= h + 7;
                                }
                            }
                            if (flat) {
                                found = new int[]{gx, h, gz};
                                break pass;
                            }
                        }
                    }
                }
            }
            if (found == null) {
                // The fallback uses the player's block y, which need not be ground level.
                found = new int[]{cx, serverPlayer.getBlockY(), cz};
                LOGGER.info(LOG_PREFIX + "shot: no flat open ground within 120 blocks; "
                    + "the frame goes where the player is");
            }
            LOGGER.info(LOG_PREFIX + "shot: frame at {} {} {} (top block {})",
                found[0], found[1], found[2],
                world.getBlockState(new BlockPos(found[0], found[1] - 1, found[2])));
            // Assigned only once the array is complete; the volatile write makes it visible to the
            // client thread.
            shotSpot = found;
        });
    }

    /**
     * Leaves are left out, so tree canopies never count as ground.
     */
    private static int groundHeight(ServerLevel world, int x, int z) {
        return world.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
    }

    private static boolean isGround(ServerLevel world, int x, int h, int z, boolean sandOnly) {
        BlockState top = world.getBlockState(
            new BlockPos(x, h - 1, z));
        if (top.is(Blocks.SAND)) {
            return true;
        }
        // Sand always passes; grass passes only when sandOnly is false.
        return !sandOnly && top.is(Blocks.GRASS_BLOCK);
    }

    // Set from the server thread, read on the client thread.
    private static volatile int[] shotSpot;
    /**
     * shotSpotAsked, mode and shotPortalTick are used only on the client thread.
     */
    private static boolean shotSpotAsked;

    private static String mode;
    /**
     * -1 means the portal has not been built. It is later set to a tick of at least 120, so a
     * check for > 0 elsewhere means the portal was built.
     */
    private static int shotPortalTick = -1;

    /**
     * While no world is loaded, every 40 ticks logs the open screen and presses the first
     * button whose label looks like a confirmation.
     */
    private static void clickThroughScreens(Minecraft minecraft) {
        final int settleTicks = 40;
        Screen screen = minecraft.screen;
        // screenTicks advances only while a screen is open, so a press is tried on every 40th such
        // tick.
        if (screen == null || ++screenTicks % settleTicks != 0) {
            return;
        }
        LOGGER.info(LOG_PREFIX + "screen while waiting for the world: {} '{}'",
            screen.getClass().getName(), screen.getTitle().getString());
        for (GuiEventListener child : screen.children()) {
            if (child instanceof Button button) {
                String text = button.getMessage().getString().toLowerCase(Locale.ROOT);
                // Matching is by lower-cased substring, and the first match in children() order
                // wins.
                if (text.contains("proceed") || text.contains("yes")
                    || text.contains("continue") || text.contains("i know")
                    || text.contains("load") || text.contains("confirm")) {
                    LOGGER.info(LOG_PREFIX + "pressing '{}'", button.getMessage().getString());
                    button.onPress();
                    return; // one press per settle
                }
            }
        }
    }

    /** Tags of the armor stands that anchor the portal's ends. */
    private static final String FROM_TAG = "dhp_from";
    private static final String TO_TAG = "dhp_to";

    /**
     * Runs a command as the player on the integrated server with permission level 4, logging
     * its output.
     */
    private static void runServerCommand(LocalPlayer player, String command) {
        // Returns when no server is running in this process, after logging a warning.
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            LOGGER.warn(LOG_PREFIX + "no integrated server for /{}", command);
            return;
        }
        // Queued onto the server thread. The command is dropped silently if no ServerPlayer has
        // the client player's UUID.
        server.execute(() -> {
            ServerPlayer serverPlayer = server.getPlayerList().getPlayer(player.getUUID());
            if (serverPlayer == null) {
                return;
            }
            // Accepting both success and failure sends both kinds of feedback to the log, while
            // shouldInformAdmins false keeps the output from being broadcast to operators.
            CommandSource sink = new CommandSource() {
                @Override
                public void sendSystemMessage(Component message) {
                    LOGGER.info(LOG_PREFIX + "command output: {}", message.getString());
                }

                @Override
                public boolean acceptsSuccess() {
                    return true;
                }

                @Override
                public boolean acceptsFailure() {
                    return true;
                }

                @Override
                public boolean shouldInformAdmins() {
                    return false;
                }
            };
            // The source uses the player's position, rotation and level, so @s and relative
            // coordinates resolve to that player. Permission level 4 allows gamemode, gamerule,
            // fill and summon.
            CommandSourceStack source = new CommandSourceStack(sink, serverPlayer.position(),
                serverPlayer.getRotationVector(), serverPlayer.serverLevel(), 4,
                serverPlayer.getName().getString(), serverPlayer.getDisplayName(), server,
                serverPlayer);
            server.getCommands().performPrefixedCommand(source, command);
            // Logged after the command has run, whether it succeeded or failed.
            LOGGER.info(LOG_PREFIX + "ran /{}", command);
        });
    }
}
