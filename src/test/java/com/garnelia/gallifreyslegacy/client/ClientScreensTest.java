package com.garnelia.gallifreyslegacy.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnelia.gallifreyslegacy.TardisMod;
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
    @TempDir
    Path world;

    private final Minecraft mc = Minecraft.getInstance();
    private GameHost host;
    private ServerPlayer owner;
    private TardisData data;

    @AfterEach
    void closeScreen() {
        mc.screen = null;
        PacketDistributor.takeSentToServer();
    }

    @Test
    void monitorPagePayloadOpensThePageWithItsTitleAndADoneButton() {
        GameHost.loadMod();
        NetworkRegistry.handle(new MonitorPagePayload("Gallifrey archive"), null);
        MonitorPageScreen page = assertInstanceOf(MonitorPageScreen.class, mc.screen);
        assertEquals("Gallifrey archive", page.getTitle().getString());
        assertFalse(page.isPauseScreen());
        Button done = assertInstanceOf(Button.class, page.children().get(0));
        done.onPress();
        assertNull(mc.screen, "Done closes the page");
    }

    /** Places a TARDIS (once a test) and opens its console on {@code panel} as the server does; the client handles the payload. */
    private ConsoleOpenPayload openConsole(ConsolePanel panel) throws Exception {
        if (host == null) {
            host = GameHost.start(world);
            owner = host.join("Owner", new BlockPos(0, 64, 0), true);
            data = TestShip.place(host, owner);
        }
        PacketDistributor.takeSentTo(owner);
        ConsoleMonitor.openGui(host.server, owner, data, panel);
        ConsoleOpenPayload open = PacketDistributor.takeSentTo(owner).stream()
                .filter(p -> p instanceof ConsoleOpenPayload).map(p -> (ConsoleOpenPayload) p).findFirst().orElseThrow();
        NetworkRegistry.handle(open, null);
        return open;
    }

    @Test
    void consoleOpenPayloadOpensTheConsoleScreenUpdatesItInPlaceAndCloseTellsTheServer() throws Exception {
        ConsoleOpenPayload open = openConsole(ConsolePanel.FLIGHT);
        TardisConsoleScreen screen = assertInstanceOf(TardisConsoleScreen.class, mc.screen);
        assertEquals(open.tardisId(), screen.tardisId());
        assertTrue(screen.children().size() > 3, "the panel's widgets are laid out");
        for (var child : screen.children()) {
            if (child instanceof AbstractWidget w && w.visible) {
                assertTrue(w.getX() >= 0 && w.getX() + w.getWidth() <= screen.width
                        && w.getY() >= 0 && w.getY() + w.getHeight() <= screen.height, "on screen: " + w.getMessage().getString());
            }
        }

        NetworkRegistry.handle(open, null);
        assertSame(screen, mc.screen, "a push for the same TARDIS updates the open screen");

        screen.onClose();
        assertNull(mc.screen);
        List<CustomPacketPayload> sent = PacketDistributor.takeSentToServer();
        assertTrue(sent.contains(new ConsoleActionPayload(open.tardisId(), open.panel(), "console_close", "")), sent.toString());
    }

    @Test
    void theSoundsPanelListsTheDefaultPackAndPreviewsItsCue() throws Exception {
        openConsole(ConsolePanel.SOUNDS);
        TardisConsoleScreen screen = assertInstanceOf(TardisConsoleScreen.class, mc.screen);
        List<String> picker = screen.children().stream().map(c -> ((AbstractWidget) c).getMessage().getString())
                .filter(m -> m.startsWith("gallifreys_legacy.console.gui.audio.variant.") || m.endsWith(".choice.mute")).toList();
        assertEquals(List.of("gallifreys_legacy.console.gui.audio.variant.default", "gallifreys_legacy.console.gui.audio.choice.mute"),
                picker, "the door-open cue offers the default pack, then mute");

        while (TardisAudioPreview.onCooldown()) Thread.sleep(50);
        mc.getSoundManager().takePlaying();
        screen.children().stream().map(c -> (MonitorButton) c)
                .filter(b -> b.getMessage().getString().equals("gallifreys_legacy.console.gui.audio.preview")).findFirst().orElseThrow().onPress();
        assertEquals(List.of(TardisMod.id("sound_packs/default/open")),
                mc.getSoundManager().takePlaying().stream().map(SoundInstance::getLocation).toList(), "the preview plays the cue from its pack");
    }

    @Test
    void eachPanelsButtonsSendTheirActionsToTheServer() throws Exception {
        List<String> sent = new java.util.ArrayList<>();
        for (ConsolePanel panel : ConsolePanel.values()) {
            openConsole(panel);
            for (var child : List.copyOf(mc.screen.children())) {
                // Every active button but Done (which closes the screen), pressed once.
                if (child instanceof MonitorButton button && button.active && !button.getMessage().getString().equals("gui.done")) button.onPress();
            }
            for (CustomPacketPayload p : PacketDistributor.takeSentToServer()) {
                ConsoleActionPayload action = (ConsoleActionPayload) p;
                assertEquals(data.id(), action.tardisId());
                sent.add(panel + " " + action.action() + " " + action.arg());
            }
        }
        List<String> expected = new java.util.ArrayList<>(List.of("DESTINATION set_here ", "DESTINATION clear ", "DESTINATION set_coords ",
                "POWER repair ", "POWER open_panel power", "WAYPOINTS save ", "WAYPOINTS save_here "));
        // A button for each registered console (other tests may have discovered more than the Hartnell).
        for (var console : TardisConsoleRegistry.ids()) expected.add("SYSTEMS console_type " + console);
        expected.addAll(List.of("SYSTEMS chameleon_engage gallifreys_legacy:exteriors/factory",
                "SCANNER locate_mode biome", "SCANNER open_panel scanner", "SOUNDS audio_pick open:mute", "SOUNDS audio_apply_all default"));
        assertEquals(expected, sent);
    }
}
