/*
 * Exercises the screens that client-side payload handling opens, and drives them as a player
 * would. A monitor page payload is handled directly. Console screens come from a real server round
 * trip: openConsole lazily starts a game host, places a TARDIS and asks the server to open its
 * GUI. It then hands the resulting open payload to the client handler. The helpers find widgets by
 * label or compute click points from the console's scaled layout, and tests check what the screen
 * shows and which action payloads it queued for the server. The shared client instance, its open
 * screen and the distributor's packet queues carry over between tests, so each test ends by
 * clearing them.
 */
package com.garnelia.gallifreyslegacy.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnelia.gallifreyslegacy.TardisMod;
import com.garnelia.gallifreyslegacy.client.console.CompassRoseWidget;
import com.garnelia.gallifreyslegacy.client.console.CoordinateProgrammerWidget;
import com.garnelia.gallifreyslegacy.client.console.MonitorButton;
import com.garnelia.gallifreyslegacy.client.console.TardisConsoleScreen;
import com.garnelia.gallifreyslegacy.client.sound.TardisAudioPreview;
import com.garnelia.gallifreyslegacy.console.ConsoleMonitor;
import com.garnelia.gallifreyslegacy.console.ConsolePanel;
import com.garnelia.gallifreyslegacy.console.TestShip;
import com.garnelia.gallifreyslegacy.content.TardisConsoleRegistry;
import com.garnelia.gallifreyslegacy.data.TardisData;
import com.garnelia.gallifreyslegacy.host.GameHost;
import com.garnelia.gallifreyslegacy.network.MonitorPagePayload;
import com.garnelia.gallifreyslegacy.network.console.ConsoleActionPayload;
import com.garnelia.gallifreyslegacy.network.console.ConsoleOpenPayload;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Screens the server opens on the client through payloads. */
class ClientScreensTest {
    /**
     * World folder for the game host that openConsole starts; JUnit gives each test instance its
     * own fresh directory.
     */
    @TempDir
    Path world;

    /**
     * The single client instance shared by every test, so its open screen must be reset after each
     * one.
     */
    private final Minecraft mc = Minecraft.getInstance();
    /**
     * Host, owner and ship data stay null until the first openConsole call in a test fills them;
     * later calls in the same test reuse them.
     */
    private GameHost host;
    private ServerPlayer owner;
    private TardisData data;

    /**
     * Runs after every test so no screen or queued server-bound packet leaks into the next test.
     */
    @AfterEach
    void closeScreen() {
        // Dropping the screen outright skips any close logic, so a console left open sends nothing
        // further.
        mc.screen = null;
        // Draining the server-bound queue means each test's takeSentToServer calls see only its
        // own packets.
        PacketDistributor.takeSentToServer();
    }

    @Test
    void monitorPagePayloadOpensThePageWithItsTitleAndADoneButton() {
        // The mod is loaded before the payload is handled; the handler receives no context (null).
        GameHost.loadMod();
        NetworkRegistry.handle(new MonitorPagePayload("Gallifrey archive"), null);
        MonitorPageScreen page = assertInstanceOf(MonitorPageScreen.class, mc.screen);
        assertEquals("Gallifrey archive", page.getTitle().getString());
        assertFalse(page.isPauseScreen());
        // The page's first child is a Button, the Done button that is clicked below.
        assertInstanceOf(Button.class, page.children().get(0));
        click(widget("gui.done"));
        assertNull(mc.screen, "Done closes the page");
    }

    /** The first widget on the open screen with this label. */
    private AbstractWidget widget(String label) {
        // Every child is cast to AbstractWidget, so a screen with another kind of child fails
        // here. A label with no match fails with an AssertionError naming it.
        return mc.screen.children().stream().map(c -> (AbstractWidget) c)
                .filter(w -> w.getMessage().getString().equals(label)).findFirst().orElseThrow(() -> new AssertionError(label));
    }

    /** A left click at the widget's centre, pressed and released, as the game's mouse handler gives it to the open screen. */
    private void click(AbstractWidget widget) {
        // The centre is computed in doubles, so odd sizes land on half pixels: x 10 and width 21
        // give 20.5.
        click(widget.getX() + widget.getWidth() / 2.0, widget.getY() + widget.getHeight() / 2.0);
    }

    private void click(double x, double y) {
        // Button 0 is the left mouse button.
        mc.screen.mouseClicked(x, y, 0);
        // The release goes only to a screen that is still open, because a press such as Done's can
        // set the screen to null.
        if (mc.screen != null) mc.screen.mouseReleased(x, y, 0);
    }

    private void type(String text) {
        // Each character is delivered separately with no modifiers, as typed keys reach a focused
        // text field.
        for (char c : text.toCharArray()) mc.screen.charTyped(c, 0);
    }

    /**
     * Clicks the coordinate programmer where it draws its parts: {@code x}, {@code y}, {@code z} its axis displays, any
     * other character the keypad key with that label. Its layout is in design pixels scaled as the console fits its
     * 680x440 design into 88% by 85% of the screen.
     */
    private void clickProgrammer(CoordinateProgrammerWidget p, String keys) {
        // The smaller of the two ratios keeps the whole design on screen. On a 1000x600 screen,
        // 880/680 ≈ 1.29 and 510/440 ≈ 1.16, so the scale is 1.16.
        float scale = Math.min(mc.screen.width * 0.88f / 680, mc.screen.height * 0.85f / 440);
        // Design pixels are rounded to screen pixels and never drop below 1, so a 2 px gap still
        // exists at tiny scales.
        java.util.function.IntUnaryOperator ly = px -> Math.max(1, Math.round(px * scale));
        // The three axis displays share the width left after 12 design pixels of margins and gaps.
        int dispY = p.getY() + ly.applyAsInt(4), dispW = (p.getWidth() - ly.applyAsInt(12)) / 3;
        // A display is one text line tall plus 2 and 18 design pixels.
        int dispH = mc.font.lineHeight + ly.applyAsInt(2) + ly.applyAsInt(18);
        // Keys form three columns within the width minus 16 design pixels, each 18 design pixels
        // tall with 2 px gaps.
        int keyW = (p.getWidth() - ly.applyAsInt(16)) / 3, keyH = ly.applyAsInt(18), gap = ly.applyAsInt(2);
        int keyTop = dispY + dispH + ly.applyAsInt(4);
        // Keypad labels in reading order, three per row: index 10 ('0') is row 3 (10/3), column 1
        // (10%3); '±' is row 3, column 0.
        String pad = "123456789±0⌫";
        for (char k : keys.toCharArray()) {
            // Each character is either an axis name (index 0 to 2 in "xyz") or a keypad label.
            int axis = "xyz".indexOf(k), key = pad.indexOf(k);
            // Display n starts after n display widths plus its 2 + 2n design pixel offset; for y
            // (n = 1) that is 4 design pixels plus one display width.
            if (axis >= 0) click(p.getX() + ly.applyAsInt(2 + 2 * axis) + axis * dispW + dispW / 2.0, dispY + dispH / 2.0);
            else click(p.getX() + ly.applyAsInt(4) + key % 3 * (keyW + gap) + keyW / 2.0, keyTop + key / 3 * (keyH + gap) + keyH / 2.0);
        }
    }

    /** Places a TARDIS (once a test) and opens its console on {@code panel} as the server does; the client handles the payload. */
    private ConsoleOpenPayload openConsole(ConsolePanel panel) throws Exception {
        // Only the first call in a test starts the host, joins the owner at (0, 64, 0) and places
        // the ship.
        if (host == null) {
            host = GameHost.start(world);
            owner = host.join("Owner", new BlockPos(0, 64, 0), true);
            data = TestShip.place(host, owner);
        }
        // Discards packets already sent to the owner, so the next take holds only what openGui
        // sends.
        PacketDistributor.takeSentTo(owner);
        ConsoleMonitor.openGui(host.server, owner, data, panel);
        // Picks the first console-open payload among the owner's packets; if none was sent, the
        // test fails with NoSuchElementException.
        ConsoleOpenPayload open = PacketDistributor.takeSentTo(owner).stream()
                .filter(p -> p instanceof ConsoleOpenPayload).map(p -> (ConsoleOpenPayload) p).findFirst().orElseThrow();
        // Handling the payload with no context stands in for its arrival on the client, which
        // opens or updates the console screen.
        NetworkRegistry.handle(open, null);
        return open;
    }

    @Test
    void consoleOpenPayloadOpensTheConsoleScreenUpdatesItInPlaceAndCloseTellsTheServer() throws Exception {
        ConsoleOpenPayload open = openConsole(ConsolePanel.FLIGHT);
        TardisConsoleScreen screen = assertInstanceOf(TardisConsoleScreen.class, mc.screen);
        assertEquals(open.tardisId(), screen.tardisId());
        assertTrue(screen.children().size() > 3, "the panel's widgets are laid out");
        // Only visible widgets must fit; hidden ones may lie off screen.
        for (var child : screen.children()) {
            if (child instanceof AbstractWidget w && w.visible) {
                assertTrue(w.getX() >= 0 && w.getX() + w.getWidth() <= screen.width
                        && w.getY() >= 0 && w.getY() + w.getHeight() <= screen.height, "on screen: " + w.getMessage().getString());
            }
        }

        // Re-handling the very same payload must reuse the open screen rather than build a new
        // one.
        NetworkRegistry.handle(open, null);
        assertSame(screen, mc.screen, "a push for the same TARDIS updates the open screen");

        // 256 is GLFW's escape key code.
        screen.keyPressed(256, 0, 0);
        assertNull(mc.screen, "ESC closes the console");
        List<CustomPacketPayload> sent = PacketDistributor.takeSentToServer();
        // Closing reports console_close for the same TARDIS and panel, with an empty argument.
        assertTrue(sent.contains(new ConsoleActionPayload(open.tardisId(), open.panel(), "console_close", "")), sent.toString());
    }

    @Test
    void theSoundsPanelListsTheDefaultPackAndPreviewsItsCue() throws Exception {
        ConsoleOpenPayload open = openConsole(ConsolePanel.SOUNDS);
        TardisConsoleScreen screen = assertInstanceOf(TardisConsoleScreen.class, mc.screen);
        // Labels here are the untranslated translation keys, so the cue picker is found by key
        // prefix and the mute suffix.
        List<String> picker = screen.children().stream().map(c -> ((AbstractWidget) c).getMessage().getString())
                .filter(m -> m.startsWith("gallifreys_legacy.console.gui.audio.variant.") || m.endsWith(".choice.mute")).toList();
        assertEquals(List.of("gallifreys_legacy.console.gui.audio.variant.default", "gallifreys_legacy.console.gui.audio.choice.mute"),
                picker, "the door-open cue offers the default pack, then mute");

        while (TardisAudioPreview.onCooldown()) Thread.sleep(50);
        // After waiting out any preview cooldown, playing sounds are drained so the next take
        // holds only the preview's sound.
        mc.getSoundManager().takePlaying();
        click(widget("gallifreys_legacy.console.gui.audio.preview"));
        assertEquals(List.of(TardisMod.id("sound_packs/default/open")),
                mc.getSoundManager().takePlaying().stream().map(SoundInstance::getLocation).toList(), "the preview plays the cue from its pack");
        // The pick argument joins the cue and the choice with a colon: "open:mute".
        click(widget("gallifreys_legacy.console.gui.audio.choice.mute"));
        assertEquals(List.of(new ConsoleActionPayload(open.tardisId(), open.panel(), "audio_pick", "open:mute")),
                PacketDistributor.takeSentToServer(), "picking mute for the door-open cue");

        // The Volumes tab swaps the cue library for the volume rows; the first row's + raises the doors.
        click(widget("Volumes"));
        // The first "+" in child order belongs to the first volume row, which the expected payload
        // shows is the doors row.
        click(widget("+"));
        assertEquals(List.of(new ConsoleActionPayload(open.tardisId(), open.panel(), "audio_volume", "doors:+")),
                PacketDistributor.takeSentToServer());
    }

    @Test
    void aSectionHeaderScrolledUpUnderTheReadoutIsHiddenAndTakesNoClick() throws Exception {
        openConsole(ConsolePanel.FLIGHT);
        // The ▼ prefix marks a section header that is unfolded.
        String label = "\u25bc gallifreys_legacy.console.gui.flight_instruments";
        AbstractWidget header = widget(label);
        int sectionsTop = header.getY();
        // Three notches of downward vertical scroll at the screen centre move the sections up.
        for (int i = 0; i < 3; i++) mc.screen.mouseScrolled(mc.screen.width / 2.0, mc.screen.height / 2.0, 0, -1);
        assertTrue(header.getY() + header.getHeight() <= sectionsTop, "scrolled wholly above the sections' top");
        assertFalse(header.visible);
        // A click where the hidden header now sits falls on the readout.
        click(header);
        // The same header object still carrying the ▼ label shows no section was folded.
        assertSame(header, widget(label), "a click on the readout there folds no section");
    }

    @Test
    void thePowerGaugeDrawsItsTrackAsAFullRing() throws Exception {
        openConsole(ConsolePanel.POWER);
        AbstractWidget gauges = widget("gallifreys_legacy.console.gui.power_instruments");
        java.util.IntSummaryStatistics xs = new java.util.IntSummaryStatistics(), ys = new java.util.IntSummaryStatistics();
        // A GuiGraphics subclass that only records fills; nothing is drawn.
        gauges.render(new GuiGraphics(mc, mc.renderBuffers().bufferSource()) {
            @Override public void fill(int minX, int minY, int maxX, int maxY, int color) {
                // The track pixels of the first of the three gauges (at a quarter of the width).
                if (color == 0xFF141820 && minX < gauges.getX() + gauges.getWidth() * 3 / 8) { xs.accept(minX); ys.accept(minY); }
            }
        }, 0, 0, 0F);
        // A full ring spans well over 10 px horizontally; a partial arc near one side would not.
        assertTrue(xs.getMax() - xs.getMin() > 10, "the track ring goes all round: " + xs);
        // A round ring has equal horizontal and vertical extents, within 1 px.
        assertEquals(xs.getMax() - xs.getMin(), ys.getMax() - ys.getMin(), 1, "as wide as tall");
    }

    @Test
    void eachPanelsButtonsSendTheirActionsToTheServer() throws Exception {
        // Each entry is "PANEL action arg", in panel order and then in click order.
        List<String> sent = new java.util.ArrayList<>();
        for (ConsolePanel panel : ConsolePanel.values()) {
            // The sound panel's page tabs and cues lay it out anew; the test above clicks through it.
            if (panel == ConsolePanel.SOUNDS) continue;
            // After the first iteration, openConsole reuses the same host, so each panel opens on
            // the same TARDIS.
            openConsole(panel);
            // Select X and enter 120, select Y and enter 70, select Z and enter 35, then ± negates
            // it, giving the set_coords 120,70,-35 expected below.
            if (panel == ConsolePanel.DESTINATION) {
                // 120 on X, 70 on Y, -35 on Z from the keypad; the compass up and right of its centre is north-east.
                clickProgrammer(mc.screen.children().stream().filter(c -> c instanceof CoordinateProgrammerWidget)
                        .map(c -> (CoordinateProgrammerWidget) c).findFirst().orElseThrow(), "x120y70z35±");
                AbstractWidget compass = mc.screen.children().stream().filter(c -> c instanceof CompassRoseWidget)
                        .map(c -> (AbstractWidget) c).findFirst().orElseThrow();
                // Three quarters across and a quarter down is up and right of the centre; it sends
                // facing 45.
                click(compass.getX() + compass.getWidth() * 3 / 4.0, compass.getY() + compass.getHeight() / 4.0);
            }
            if (panel == ConsolePanel.WAYPOINTS) {
                // Focuses the name field; "Homw", then backspace (GLFW 259) and "e" leave "Home"
                // for the save actions.
                click(widget("gallifreys_legacy.console.gui.waypoint_name"));
                type("Homw");
                mc.screen.keyPressed(259, 0, 0);
                type("e");
            }
            // The child list is copied because clicks can re-lay out the screen's widgets.
            for (var child : List.copyOf(mc.screen.children())) {
                // Every button on show but Done (which closes the screen) and the section toggles (which fold their
                // section away), clicked once.
                String label = child instanceof MonitorButton b ? b.getMessage().getString() : "";
                if (child instanceof MonitorButton b && b.active && b.visible && !label.equals("gui.done") && !label.startsWith("▼")) click(b);
            }
            // Every server-bound packet is cast to ConsoleActionPayload, so any other kind fails
            // the test.
            for (CustomPacketPayload p : PacketDistributor.takeSentToServer()) {
                ConsoleActionPayload action = (ConsoleActionPayload) p;
                assertEquals(data.id(), action.tardisId());
                sent.add(panel + " " + action.action() + " " + action.arg());
            }
        }
        // The order matters: entries must match panel enumeration order and then widget order
        // exactly.
        List<String> expected = new java.util.ArrayList<>(List.of("DESTINATION facing 45", "DESTINATION set_here ", "DESTINATION clear ",
                "DESTINATION set_coords 120,70,-35", "POWER repair ", "POWER open_panel power", "WAYPOINTS save Home", "WAYPOINTS save_here Home"));
        // A button for each registered console (other tests may have discovered more than the Hartnell).
        for (var console : TardisConsoleRegistry.ids()) expected.add("SYSTEMS console_type " + console);
        expected.add("SCANNER locate_mode biome");
        assertEquals(expected, sent);
    }
}
